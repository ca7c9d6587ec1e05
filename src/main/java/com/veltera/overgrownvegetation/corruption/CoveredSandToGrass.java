package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.CoverTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns covered settling blocks into overgrown grass blocks after a randomized seconds-scale delay.
 *
 * <p>Pending timers live in the chunk's {@link ModAttachments#COVER_SETTLE} map (position to due game
 * tick). A throttled sweep converts timers that have come due, drops the ones whose block is no longer
 * covered, and a backfill pass schedules timers for loaded chunks whose OVERGROWN_LAYER still holds
 * covered settling blocks.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CoveredSandToGrass {

    /** Sweep interval in ticks. */
    private static final int SWEEP_TICKS = 20;

    private CoveredSandToGrass() {
    }

    /** Blocks that can settle into grass once covered. */
    public static boolean settles(BlockState state) {
        return state.m_204336_(BlockTags.f_13029_) || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_50062_)
                || state.m_60713_(Blocks.f_50394_);
    }

    /**
     * Called when a block gets covered: schedules a timer with a random delay between the cover table's
     * minimum and maximum seconds, if the block is a settling block.
     */
    static void onCovered(ServerLevel level, BlockPos pos) {
        if (!settles(level.m_8055_(pos))) {
            return;
        }
        CoverTable cover = DesignData.cover();
        // Delay is uniform between the table's min and max seconds, with SWEEP_TICKS used as ticks
        // per second. For example, min 5, max 15 and random 0.5 give 10 s, which is 200 ticks
        // after now.
        double seconds = cover.settleMinSeconds()
                + level.f_46441_.m_188500_() * (cover.settleMaxSeconds() - cover.settleMinSeconds());
        schedule(level, pos, level.m_46467_() + Math.round(seconds * SWEEP_TICKS));
    }

    /** Puts the due tick of a cover timer in the chunk's attachment map. */
    public static void schedule(ServerLevel level, BlockPos pos, long dueTick) {
        LevelChunk chunk = level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Overwrites any earlier timer for the position, so rescheduling moves the due tick
        // instead of adding a second one.
        OvAttach.getData(chunk, ModAttachments.COVER_SETTLE.get()).put(pos.m_121878_(), dueTick);
        chunk.m_8092_(true);
        // The sweep only visits chunks listed in CHUNKS, so a timer put without registering its
        // chunk would never be checked.
        CHUNKS.computeIfAbsent(level.m_46472_(), dimension -> new LongOpenHashSet())
                .add(chunk.m_7697_().m_45588_());
    }

    // Long.MIN_VALUE if that position has no cover timer or its chunk isn't loaded
    public static long dueTick(Level level, BlockPos pos) {
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Long2LongOpenHashMap timers = chunk == null ? null
                : OvAttach.getExistingData(chunk, ModAttachments.COVER_SETTLE.get()).orElse(null);
        return timers == null ? Long.MIN_VALUE : timers.getOrDefault(pos.m_121878_(), Long.MIN_VALUE);
    }

    /** Called when a block gets uncovered: cancels its timer. */
    static void onUncovered(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Long2LongOpenHashMap timers = chunk == null ? null
                : OvAttach.getExistingData(chunk, ModAttachments.COVER_SETTLE.get()).orElse(null);
        // remove returns the map's default return value when no timer existed, so the chunk is
        // only marked when a timer was actually removed.
        if (timers != null && timers.remove(pos.m_121878_()) != timers.defaultReturnValue()) {
            chunk.m_8092_(true);
        }
    }

    // ---------------- Sweep + backfill ----------------

    /** Loaded chunks per dimension that carry cover timers. */
    private static final Map<ResourceKey<Level>, LongOpenHashSet> CHUNKS = new HashMap<>();

    /**
     * CHUNKS and BACKFILL exist only in memory, so each load rebuilds this chunk's entries from
     * its saved attachments.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // Track chunks that were saved with pending timers.
        boolean hasTimers = OvAttach.getExistingData(chunk, ModAttachments.COVER_SETTLE.get()).map(m -> !m.isEmpty())
                .orElse(false);
        if (hasTimers) {
            CHUNKS.computeIfAbsent(level.m_46472_(), dimension -> new LongOpenHashSet())
                    .add(chunk.m_7697_().m_45588_());
        }
        if (OvergrownLayerData.size(chunk) > 0) {
            BACKFILL.computeIfAbsent(level.m_46472_(), dimension -> new LongOpenHashSet())
                    .add(chunk.m_7697_().m_45588_());
        }
    }

    /**
     * Loaded chunks per dimension whose OVERGROWN_LAYER cells still need checking: every cell holding a
     * settling block gets a cover timer if it has none yet. A few chunks are processed per tick.
     */
    private static final Map<ResourceKey<Level>, LongOpenHashSet> BACKFILL = new HashMap<>();
    /**
     * Caps per-tick backfill cost: many freshly loaded chunks drain four per tick over several
     * ticks.
     */
    private static final int BACKFILL_PER_TICK = 4;

    private static void backfill(ServerLevel level) {
        LongOpenHashSet queue = BACKFILL.get(level.m_46472_());
        if (queue == null || queue.isEmpty()) {
            return;
        }
        CoverTable cover = DesignData.cover();
        long now = level.m_46467_();
        for (int done = 0; done < BACKFILL_PER_TICK && !queue.isEmpty(); done++) {
            // Takes any queued chunk and drops it first, so it is checked once per queue entry
            // even when it yields no timers.
            long chunkLong = queue.iterator().nextLong();
            queue.remove(chunkLong);
            LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(chunkLong),
                    ChunkPos.m_45602_(chunkLong));
            LongOpenHashSet layer = chunk == null ? null
                    : OvAttach.getExistingData(chunk, ModAttachments.OVERGROWN_LAYER.get()).orElse(null);
            if (layer == null || layer.isEmpty()) {
                continue; // Chunk not loaded or no layer cells.
            }
            // Created lazily, so chunks without settling cells get no timer map.
            Long2LongOpenHashMap timers = null;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // Iterates a copy of the layer set, so changes to it during the loop do not affect
            // this pass.
            for (long posLong : layer.toLongArray()) {
                if (!settles(chunk.m_8055_(cursor.m_122188_(posLong)))) {
                    continue;
                }
                if (timers == null) {
                    timers = OvAttach.getData(chunk, ModAttachments.COVER_SETTLE.get());
                }
                if (!timers.containsKey(posLong)) {
                    // Existing timers are kept.
                    timers.put(posLong, now + Math.round((cover.settleMinSeconds() + level.f_46441_.m_188500_()
                            * (cover.settleMaxSeconds() - cover.settleMinSeconds())) * SWEEP_TICKS));
                    chunk.m_8092_(true);
                }
            }
            // Only chunks that end up holding timers are handed to the sweep.
            if (timers != null && !timers.isEmpty()) {
                CHUNKS.computeIfAbsent(level.m_46472_(), dimension -> new LongOpenHashSet()).add(chunkLong);
            }
        }
    }

    /**
     * Unloaded chunks leave both sets, and their saved timers come back through onChunkLoad.
     */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            LongOpenHashSet chunks = CHUNKS.get(level.m_46472_());
            if (chunks != null) {
                chunks.remove(event.getChunk().m_7697_().m_45588_());
            }
            LongOpenHashSet pending = BACKFILL.get(level.m_46472_());
            if (pending != null) {
                pending.remove(event.getChunk().m_7697_().m_45588_());
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || CorruptionSwitch.isOff()) {
            return;
        }
        backfill(level); // Schedule timers for covered layer cells that have none.
        // Backfill runs every tick. Sweeps run only on game ticks divisible by 20, about once a
        // second.
        if (level.m_46467_() % SWEEP_TICKS == 0) {
            sweep(level);
        }
    }

    /**
     * The static maps outlive any level, so clearing them keeps chunk keys from one server run out
     * of the next.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CHUNKS.clear();
        BACKFILL.clear();
    }

    /**
     * Processes the timers that have come due. Returns the number of blocks turned into overgrown grass.
     */
    public static int sweep(ServerLevel level) {
        LongOpenHashSet chunks = CHUNKS.get(level.m_46472_());
        // The switch is checked again because sweep is public and can be called outside the tick
        // handler.
        if (chunks == null || chunks.isEmpty() || CorruptionSwitch.isOff()) {
            return 0;
        }
        long now = level.m_46467_();
        int settled = 0;
        // Iterates a copy because chunks without timers are removed from the set inside the loop.
        for (long chunkLong : chunks.toLongArray()) {
            LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(chunkLong),
                    ChunkPos.m_45602_(chunkLong));
            Long2LongOpenHashMap timers = chunk == null ? null
                    : OvAttach.getExistingData(chunk, ModAttachments.COVER_SETTLE.get()).orElse(null);
            if (timers == null || timers.isEmpty()) {
                chunks.remove(chunkLong); // No timers left: stop tracking the chunk.
                continue;
            }
            // Due keys are collected first because removing from timers while iterating its entry
            // set would disturb the iteration.
            LongArrayList due = new LongArrayList();
            for (Long2LongMap.Entry entry : timers.long2LongEntrySet()) {
                if (entry.getLongValue() <= now) {
                    due.add(entry.getLongKey());
                }
            }
            for (long posLong : due) {
                BlockPos pos = BlockPos.m_122022_(posLong);
                if (!settles(level.m_8055_(pos)) || !OvergrownLayerData.isCovered(level, pos)) {
                    timers.remove(posLong); // It was uncovered or replaced. The timer has become stale.
                    chunk.m_8092_(true);
                    continue;
                }
                // A blocked timer stays due and is retried on every sweep until the space opens or
                // the block stops qualifying.
                if (!openAbove(level, pos.m_7494_())) {
                    continue; // Blocked above: retried on a later sweep.
                }
                timers.remove(posLong);
                chunk.m_8092_(true);
                OvergrownLayerData.uncover(level, pos);
                level.m_7731_(pos, ModBlocks.OVERGROWN_GRASS_BLOCK.get().m_49966_(), 3);
                settled++;
            }
        }
        return settled;
    }

    /** Whether the block above leaves room for grass: air, non-motion-blocking, or water without a full collision shape. */
    private static boolean openAbove(ServerLevel level, BlockPos above) {
        BlockState state = level.m_8055_(above);
        // && binds tighter than ||, so the water case needs both a water fluid and no full
        // collision shape.
        return state.m_60795_() || !state.m_280555_()
                || state.m_60819_().m_205070_(FluidTags.f_13131_) && !state.m_60838_(level, above);
    }
}
