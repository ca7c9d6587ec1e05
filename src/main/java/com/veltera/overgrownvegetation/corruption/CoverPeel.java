/*
 * Lets shears strip growth from covered positions and keeps the cover data in step with changes to
 * the world. The right-click handler checks CoveredInteractions.covered and, on the server only,
 * calls peel. Peel uncovers the position and the other half of a door, damages the tool, and plays
 * a sound, particles and a game event. The break, place, piston and explosion handlers call
 * OvergrownLayerData.uncover on each position they touch. Breaks also queue covered neighbours in
 * a static per-dimension map, which the next tick of that level checks and empties and which
 * server stop clears.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.CoverTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Right-click with shears on a covered block to peel the growth off. It is the player face of
 * {@link OvergrownLayerData#uncover}; the remaining handlers uncover positions that are broken,
 * built over, moved by pistons or hit by explosions.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CoverPeel {

    private CoverPeel() {}

    /**
     * HIGH priority lets this claim the click before normal-priority handlers. Any item outside
     * the shears tag returns at once, leaving the click to CoveredInteractions.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
        final ItemStack stack = event.getItemStack();
        if (!stack.m_204117_(Tags.Items.SHEARS)) return;
        final Level level = event.getLevel();
        final BlockPos pos = event.getPos();
        final BlockState state = level.m_8055_(pos);
        if (!CoveredInteractions.covered(level, pos, state)) return;
        // The event is canceled on both sides, so the client also skips the normal block use, but
        // only the server changes data.
        event.setCanceled(true);
        // The sided result gives SUCCESS on the client, so the hand swings, and CONSUME on the
        // server.
        event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));
        if (level instanceof ServerLevel server) {
            peel(server, pos, stack, event.getEntity(),
                    event.getHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
    }

    /** Strips the growth at {@code pos} and damages {@code tool}. */
    public static boolean peel(final ServerLevel level, final BlockPos pos, final ItemStack tool,
                               @Nullable final LivingEntity user, final EquipmentSlot slot) {
        final BlockState state = level.m_8055_(pos);
        boolean changed = OvergrownLayerData.uncover(level, pos);
        // A door half that is not covered itself can still be peeled through its other half. LOWER
        // looks one block up and UPPER looks one block down, the same way covered() resolves
        // doors.
        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52730_)) {
            changed |= OvergrownLayerData.uncover(level, state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                    ? pos.m_7494_() : pos.m_7495_());
        }
        // Tool damage, sound and particles happen only when some position actually lost its cover,
        // so shearing bare blocks costs nothing.
        if (!changed) return false;
        final CoverTable cover = DesignData.cover();
        final int damage = cover.peelDamage();
        // A peelDamage of zero or less leaves the tool untouched.
        if (damage > 0) {
            if (user != null) {
                tool.m_41622_(damage, user, holder -> holder.m_21166_(slot));
            } else if (tool.m_220157_(damage, level.f_46441_, null)) {
                tool.m_41774_(1);
                tool.m_41721_(0);
            }
        }
        level.m_5594_(null, pos, SoundEvents.f_184217_, SoundSource.BLOCKS, 1.0F, 1.0F);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152544_.m_49966_()),
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                cover.peelParticles(), cover.peelSpread(), cover.peelSpread(), cover.peelSpread(), cover.peelSpeed());
        // The user may be null here, for callers that peel without an entity.
        level.m_142346_(user, GameEvent.f_157781_, pos);
        return true;
    }

    /** Covered neighbours of broken blocks, per dimension; rechecked on the next level tick. */
    private static final Map<ResourceKey<Level>, LongArrayList> LINKED = new HashMap<>();

    /**
     * LOWEST priority plus the isCanceled check means only breaks that really go through change
     * cover data.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(final BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel server)) return;
        OvergrownLayerData.uncover(server, event.getPos());
        // All six neighbours are tested, but only covered ones are queued. Their state is read on
        // the tick after the break, once any block that depended on the broken one has had its
        // chance to turn to air.
        for (final Direction direction : Direction.values()) {
            final BlockPos neighbour = event.getPos().m_121945_(direction);
            if (OvergrownLayerData.isCovered(server, neighbour)) {
                LINKED.computeIfAbsent(server.m_46472_(), k -> new LongArrayList())
                      .add(neighbour.m_121878_());
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel server)) return;
        // Each dimension has its own list, so a tick of one level never handles positions queued
        // in another.
        final LongArrayList list = LINKED.get(server.m_46472_());
        if (list == null || list.isEmpty()) return;
        final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int i = 0; i < list.size(); i++) {
            probe.m_122188_(list.getLong(i));
            // The chunk lookup only returns chunks that are already loaded. A position whose chunk
            // has unloaded is skipped rather than loaded, and it is dropped when the list is
            // cleared.
            final LevelChunk chunk =
                    server.m_7726_().m_7131_(probe.m_123341_() >> 4, probe.m_123343_() >> 4);
            // A neighbour that has become air loses its cover.
            if (chunk != null && chunk.m_8055_(probe).m_60795_()) OvergrownLayerData.uncover(server, probe.m_7949_());
        }
        // The list is emptied every tick, so each queued position is checked exactly once.
        list.clear();
    }
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // The map is static, so it would otherwise keep positions from a stopped server into the
        // next one.
        LINKED.clear();
    }

    /** Placing blocks over covered positions uncovers them. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel server)) return;
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (final BlockSnapshot snap : multi.getReplacedBlockSnapshots()) {
                OvergrownLayerData.uncover(server, snap.getPos());
            }
        } else {
            OvergrownLayerData.uncover(server, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPiston(final PistonEvent.Pre event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel server)) return;
        final PistonStructureResolver helper = event.getStructureHelper();
        // Blocks are only uncovered when the resolver reports that the push can happen. Both the
        // blocks that move and the blocks the piston will destroy lose their cover.
        if (helper == null || !helper.m_60422_()) return;
        helper.m_60436_().forEach(p -> OvergrownLayerData.uncover(server, p));
        helper.m_60437_().forEach(p -> OvergrownLayerData.uncover(server, p));
    }

    /** Explosions that affect blocks uncover every affected position. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(final ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel server)) return;
        // Explosions that leave blocks alone return here, so their affected positions keep their
        // cover.
        if (!event.getExplosion().m_254884_()) return;
        event.getAffectedBlocks().forEach(p -> OvergrownLayerData.uncover(server, p));
    }
}
