package com.veltera.overgrownvegetation.corpse;

import com.veltera.overgrownvegetation.block.CorruptedCorpseBlockEntity;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.ecosystem.map.MapSync;
import com.veltera.overgrownvegetation.network.CorpseCollapsePayload;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The collapse of a body that turns into a placed corpse block.
 *
 * <ol>
 *   <li>{@link #begin}: remember the corpse block, yaw and looks in the entity's persistent data and
 *       tell tracking clients ({@link CorpseCollapsePayload}).</li>
 *   <li>Reaching {@link #COLLAPSE_TICKS}: place the corpse block at the nearest free spot
 *       ({@link CorruptedCorpseBlockEntity} receives yaw, wool colour, held item and offset). If no
 *       spot is found, no block is placed.</li>
 *   <li>At {@link #COLLAPSE_TICKS} + {@link #HANDOFF_TICKS} the live entity is removed.</li>
 * </ol>
 *
 * <p>Server side only.</p>
 */
public final class CorpseCollapse {

    private CorpseCollapse() {}

    /** Death ticks until the corpse block is placed. */
    public static final int COLLAPSE_TICKS = 19;
    /**
     * Extra ticks the live entity stays in the world after {@link #COLLAPSE_TICKS} before it is
     * removed.
     */
    public static final int HANDOFF_TICKS = 20;

    /** Persistent-data key holding the collapse state. */
    private static final String TAG = "ov_corpse_collapse";

    /**
     * Finds a free block position for a corpse: the position itself when a body can rest there,
     * otherwise the closest free spot with a solid floor under it within {@link #SPOT_RADIUS}.
     * {@code null} when nothing is close enough.
     */
    public static BlockPos findCorpseSpot(ServerLevel level, BlockPos deathPos) {
        // The death position itself needs no solid floor; only spots found by the search below are
        // checked for one.
        if (canHoldCorpse(level, deathPos)) return deathPos;
        // same level first, then one up, then one down
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        // Each layer returns as soon as it has a hit, so a spot one block up wins over any spot at
        // a lower layer. Within a layer only dx² + dz² decides; for example (1, 0) scores 1 and
        // beats the corner (2, 2) at 8.
        for (int dy : new int[] {0, SPOT_UP, -SPOT_DOWN}) {
            for (int dx = -SPOT_RADIUS; dx <= SPOT_RADIUS; dx++) {
                for (int dz = -SPOT_RADIUS; dz <= SPOT_RADIUS; dz++) {
                    // The centre of the death layer already failed the check above.
                    if (dx == 0 && dz == 0 && dy == 0) continue;
                    int score = dx * dx + dz * dz + dy * dy * 2;
                    // A tie keeps the earlier hit in dx-then-dz order. Pruning by score first also
                    // skips the block reads for candidates that cannot win.
                    if (score >= bestScore) continue;
                    BlockPos candidate = deathPos.m_7918_(dx, dy, dz);
                    // Checked before any block state is read, so the search never reads positions
                    // outside loaded ground.
                    if (!level.m_46749_(candidate) || !canHoldCorpse(level, candidate)) continue;
                    BlockPos floor = candidate.m_7495_();
                    if (level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) {
                        best = candidate;
                        bestScore = score;
                    }
                }
            }
            // per height layer: the closest supported spot wins, layers are tried in order
            if (best != null) return best;
        }
        return null;
    }

    /** The horizontal search radius around the death position for {@link #findCorpseSpot}. */
    static final int SPOT_RADIUS = 2;
    /** How far up a body may be moved. */
    static final int SPOT_UP = 1;
    /** How far down a body may be moved. */
    static final int SPOT_DOWN = 1;

    /** A block a corpse can take over: replaceable, not a block entity, not unbreakable. */
    private static boolean canHoldCorpse(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_247087_() && !state.m_155947_() && state.m_60734_().m_155943_() >= 0f;
    }

    /**
     * Starts the collapse for a corpse-block body: stores the corpse block, the yaw and the looks in
     * the entity's persistent data and notifies tracking clients. Does nothing when the body is in a
     * loaded position without a free spot nearby. Server side only.
     */
    /**
     * {@link #begin(LivingEntity, G1Species)} for a corpse block state: true when the collapse
     * started. A block that is no G1 species' corpse, or a loaded body without a free spot nearby,
     * starts nothing, and the caller places the corpse itself.
     */
    public static boolean begin(LivingEntity entity, BlockState corpse) {
        G1Species species = G1Species.ofCorpse(corpse.m_60734_());
        if (species == null) {
            return false;
        }
        if (entity.m_9236_() instanceof ServerLevel level
                && level.m_46749_(entity.m_20183_())
                && findCorpseSpot(level, entity.m_20183_()) == null) {
            return false;
        }
        begin(entity, species);
        return true;
    }

    public static void begin(LivingEntity entity, G1Species species) {
        // Only a loaded position with no free spot stops the collapse. A non-server level or an
        // unloaded position still starts it; place() then finds no spot and the body is only
        // removed.
        if (entity.m_9236_() instanceof ServerLevel level
                && level.m_46749_(entity.m_20183_())
                && findCorpseSpot(level, entity.m_20183_()) == null) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        // Stored as the registry key string; place() parses it back into the block.
        tag.m_128359_("Block", BuiltInRegistries.f_256975_.m_7981_(species.corpseBlock()).toString());
        // The same yaw goes to clients below, so the placed block matches the client-side
        // animation.
        tag.m_128350_("Yaw", entity.f_20883_);
        // visuals the placed block has to reproduce from stored data
        if (entity instanceof Sheep sheep) {
            tag.m_128405_("Color", sheep.m_29874_().m_41060_());
        }
        if (species == G1Species.SKELETON && entity instanceof Mob mob) {
            ItemStack held = mob.m_21205_();
            // An empty held item is not stored, so place() then sets no held item.
            if (!held.m_41619_()) tag.m_128365_("Held", held.m_41739_(new CompoundTag()));
        }
        // Replaces any earlier state under the key, including a Placed flag.
        entity.getPersistentData().m_128365_(TAG, tag);
        PacketDistributor.sendToPlayersTrackingEntity(entity, new CorpseCollapsePayload(
                entity.m_19879_(), species.assetName(), entity.f_20883_));
    }

    /** @param entity a live body started via {@link #begin} that has not been removed yet. */
    public static boolean isCollapsing(Entity entity) {
        // The key being present is the whole state; tickDeath clears it just before removal.
        return entity.getPersistentData().m_128441_(TAG);
    }

    /**
     * One death-animation tick of a {@link #begin}-started body. At {@link #COLLAPSE_TICKS} the
     * corpse block gets placed; from {@link #COLLAPSE_TICKS} + {@link #HANDOFF_TICKS} on the live
     * entity is removed.
     */
    public static void tickDeath(LivingEntity entity) {
        // This method advances the death time itself. With 19 and 20 the block is placed at death
        // tick 19 and the entity removed at tick 39.
        entity.f_20919_++;
        CompoundTag tag = entity.getPersistentData().m_128469_(TAG);
        // The Placed flag keeps placement to once, although the tick condition holds on every tick
        // from 19 on.
        if (entity.f_20919_ >= COLLAPSE_TICKS && !tag.m_128471_("Placed")) {
            tag.m_128379_("Placed", true);
            place(entity, tag);
        }
        // The removed check makes removal and clearing of the key happen once.
        if (entity.f_20919_ >= COLLAPSE_TICKS + HANDOFF_TICKS && !entity.m_213877_()) {
            entity.getPersistentData().m_128473_(TAG);
            entity.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    private static void place(LivingEntity entity, CompoundTag tag) {
        // Placed is already set, so a non-server level never places and never retries.
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.parse(tag.m_128461_("Block")));
        BlockPos deathPos = entity.m_20183_();
        // the body's offset is only kept when the corpse stays at the death position; a moved
        // corpse sits centred on its new spot
        BlockPos spot = level.m_46749_(deathPos) ? findCorpseSpot(level, deathPos) : null;
        if (spot != null) {
            // Yaw, colour, held item and offset all depend on the block entity lookup that
            // follows.
            level.m_7731_(spot, block.m_49966_(), Block.UPDATE_ALL);
            // The infection hooks run only when a block was actually placed.
            ForestEconomy.onInfected(level, entity);
            MapSync.onRealInfected(level, entity);
            // Without a CorruptedCorpseBlockEntity at the spot, no looks or offset are applied and
            // the body is not moved.
            if (level.m_7702_(spot) instanceof CorruptedCorpseBlockEntity be) {
                if (tag.m_128441_("Color")) be.setWoolColor(tag.m_128451_("Color"));
                if (tag.m_128441_("Held")) {
                    be.setHeldItem(ItemStack.m_41712_(tag.m_128469_("Held")));
                }
                boolean samePos = spot.equals(deathPos);
                // Offsets are taken from the block centre horizontally and from the block bottom
                // vertically. For example, x 10.8 on spot x 10 gives 0.3.
                be.setPlacement(tag.m_128457_("Yaw"),
                        samePos ? entity.m_20185_() - (spot.m_123341_() + 0.5) : 0,
                        samePos ? entity.m_20186_() - spot.m_123342_() : 0,
                        samePos ? entity.m_20189_() - (spot.m_123343_() + 0.5) : 0);
                // The live body is moved to the centre of the new spot for its remaining handoff
                // ticks; its rotation is kept.
                if (!samePos) entity.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                        entity.m_146908_(), entity.m_146909_());
            }
        }
        // no spot = no block; the live body is removed by tickDeath
    }
}
