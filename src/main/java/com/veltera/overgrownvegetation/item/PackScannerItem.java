/*
 * Finds a swarm pack near a creative player and makes it visible. On the server, use picks the
 * nearest living swarm-capable mob within 48 blocks as the seed and looks up its swarm through
 * SwarmManager. It gathers the seed and the other members into a capped list, gives each one a
 * glowing effect and prints a report built from that same list. Shift-use only removes glowing
 * from swarm-capable mobs in a larger box. The client side just returns a success result.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmRole;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A creative-only debug tool: it finds the nearest living
 * {@linkplain SwarmRole swarm-capable} mob within 48 blocks and reveals
 * its whole pack — every member of that mob's swarm gets a 30-second glow.
 *
 * <p>Right-click to glow the pack and print a chat report (member count
 * per type, kind / origin / mode / peak, the vanguard's spread).
 * Shift-right-click clears the glow from every swarm-capable mob within
 * 96 blocks. Outside creative the tool fails with a red actionbar
 * message.</p>
 */
public class PackScannerItem extends Item {

    /**
     * Search radius for the seed mob; the clear action uses twice this, 96 blocks.
     */
    private static final double SEED_RANGE = 48.0;
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    private static final int GLOW_TICKS = 600;
    /** Cap on how many members one scan collects. */
    private static final int MAX_MEMBERS = 256;

    public PackScannerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Nothing is searched on the client; the sided success result lets the use register there
        // while the server does the work.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }

        // This check comes before the shift check, so a non-creative player cannot clear glow
        // either.
        if (!player.isCreative()) {
            // Creative-only tool.
            player.displayClientMessage(
                    Component.translatable("item.overgrown_vegetation.pack_scanner.creative_only")
                            .withStyle(ChatFormatting.RED),
                    true);
            return InteractionResultHolder.fail(stack);
        }

        if (player.isShiftKeyDown()) {
            int cleared = clearGlow(serverLevel, player);
            player.displayClientMessage(
                    Component.translatable(
                            "item.overgrown_vegetation.pack_scanner.cleared", cleared)
                            .withStyle(ChatFormatting.GRAY),
                    true);
            return InteractionResultHolder.sidedSuccess(stack, false);
        }

        Mob seed = nearestMember(serverLevel, player);
        if (seed == null) {
            player.displayClientMessage(
                    Component.translatable("item.overgrown_vegetation.pack_scanner.none",
                            (int) SEED_RANGE).withStyle(ChatFormatting.GRAY),
                    true);
            return InteractionResultHolder.fail(stack);
        }

        // Can be null for a swarm-capable mob that is not in a swarm; collectPack and report both
        // handle that case.
        Swarm swarm = SwarmManager.get(seed);
        List<Mob> pack = collectPack(seed, swarm);
        for (Mob mob : pack) {
            // Amplifier 0 and the three false flags give a non-ambient effect with no particles
            // and no icon.
            mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, GLOW_TICKS, 0, false, false, false));
        }
        report(player, seed, swarm, pack);
        serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.8F, 1.8F);
        return InteractionResultHolder.sidedSuccess(stack, false);
    }

    private static boolean isSwarmSpecies(Mob mob) {
        // Only the entity type's SwarmRole is checked here, not whether the mob is in an actual
        // swarm.
        return mob.isAlive() && SwarmRole.of(mob.getType()) != null;
    }

    @Nullable
    private static Mob nearestMember(ServerLevel level, Player player) {
        AABB box = player.getBoundingBox().inflate(SEED_RANGE);
        Mob best = null;
        // Starting at 48 squared (2304) cuts the box down to a sphere: a mob 30 blocks away gives
        // 900 and is taken, while one 40 by 40 blocks away horizontally gives 3200 and is skipped.
        // With <=, a tie goes to the mob listed later.
        double bestDist = SEED_RANGE * SEED_RANGE;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box, PackScannerItem::isSwarmSpecies)) {
            double d = player.distanceToSqr(mob);
            if (d <= bestDist) {
                best = mob;
                bestDist = d;
            }
        }
        return best;
    }

    /** The seed first, then the other swarm members, up to {@link #MAX_MEMBERS}. */
    private static List<Mob> collectPack(Mob seed, @Nullable Swarm swarm) {
        List<Mob> pack = new ArrayList<>();
        // The seed is added whether or not there is a swarm, so the list is never empty and the
        // header count is at least 1.
        pack.add(seed);
        if (swarm == null) return pack;
        for (Mob m : swarm.members()) {
            // The seed was already added first, so skipping it here keeps it from being counted
            // twice.
            if (m == seed) continue;
            // This is checked before each add, so the list stops at 256 entries, seed included.
            if (pack.size() >= MAX_MEMBERS) break;
            pack.add(m);
        }
        return pack;
    }

    private static int clearGlow(ServerLevel level, Player player) {
        // Counts only the mobs that actually had glowing removed, whatever gave them the effect.
        AABB box = player.getBoundingBox().inflate(SEED_RANGE * 2);
        int cleared = 0;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box, PackScannerItem::isSwarmSpecies)) {
            if (mob.removeEffect(MobEffects.GLOWING)) cleared++;
        }
        return cleared;
    }

    private static void report(Player player, Mob seed, @Nullable Swarm swarm, List<Mob> pack) {
        // The header shows the pack size, the swarm's short id (or a dash if there is none) and
        // the seed's distance cut down to whole blocks.
        player.displayClientMessage(
                Component.translatable(
                        "item.overgrown_vegetation.pack_scanner.header",
                        pack.size(),
                        swarm != null ? swarm.shortId() : "-",
                        (int) player.distanceTo(seed))
                        .withStyle(ChatFormatting.GREEN),
                false);

        // A mob with no swarm gets only the header and this note.
        if (swarm == null) {
            player.displayClientMessage(
                    Component.translatable("item.overgrown_vegetation.pack_scanner.individual")
                            .withStyle(ChatFormatting.YELLOW),
                    false);
            return;
        }

        // Per-type member counts, in first-seen order.
        Map<EntityType<?>, Integer> byType = new LinkedHashMap<>();
        for (Mob m : pack) {
            // A type starts at 1 and goes up by 1 on each repeat. Three of the seed's type and one
            // other give 3 then 1, with the seed's type listed first.
            byType.merge(m.getType(), 1, Integer::sum);
        }
        for (Map.Entry<EntityType<?>, Integer> e : byType.entrySet()) {
            player.displayClientMessage(
                    Component.translatable(
                            "item.overgrown_vegetation.pack_scanner.count",
                            Component.translatable(e.getKey().getDescriptionId()),
                            e.getValue())
                            .withStyle(ChatFormatting.GRAY),
                    false);
        }

        player.displayClientMessage(
                Component.translatable(
                        "item.overgrown_vegetation.pack_scanner.info",
                        swarm.kind().name(),
                        swarm.origin().name(),
                        swarm.mode().name(),
                        swarm.peak())
                        .withStyle(ChatFormatting.AQUA),
                false);

        Mob vanguard = swarm.vanguard();
        if (vanguard != null) {
            // This is the largest distance from the vanguard to any member in the capped list. It
            // stays 0 if the vanguard is the only member in it.
            double spread = 0.0;
            for (Mob m : pack) {
                if (m == vanguard) continue;
                double d = vanguard.distanceTo(m);
                if (d > spread) spread = d;
            }
            // %.0f rounds the spread to whole blocks, so 12.6 is shown as 13.
            player.displayClientMessage(
                    Component.translatable(
                            "item.overgrown_vegetation.pack_scanner.spread",
                            Component.translatable(vanguard.getType().getDescriptionId()),
                            String.format("%.0f", spread))
                            .withStyle(ChatFormatting.GRAY),
                    false);
        } else {
            player.displayClientMessage(
                    Component.translatable("item.overgrown_vegetation.pack_scanner.no_point")
                            .withStyle(ChatFormatting.YELLOW),
                    false);
        }
    }
}
