/*
 * Queues vine spans per dimension and builds them a little at a time on each server level tick, so
 * that a large span is spread over many ticks. Each span job walks its cell order twice: a
 * spanning pass sets the vine block at every cell a ring ward does not block, then a decorating
 * pass hands each cell to VineSpan.decorateCell. All jobs in a dimension share one budget of cells
 * and nanoseconds per tick. A job that reaches a cell in an unloaded chunk goes to the back of the
 * queue, and it is dropped after waiting too long. Stopping the server discards all queued work.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VineSpanPlacer {
    /** Hard per-tick ceiling on processed cells */
    public static final int CELLS_PER_TICK = 64;
    /** Per-tick nanosecond budget */
    public static final long NANOS_PER_TICK = 2_000_000L;
    /** Auto-cancel after this many ticks of an unloaded-chunk wait */
    public static final int WAIT_LIMIT_TICKS = 6000;
    /** Runtime telemetry: { totalNanos, worstTickNanos } */
    public static final long[] NANOS = new long[2];
    /** Completed and auto-cancelled span counters */
    public static int DONE;
    public static int DROPPED;

    /**
     * One queued span, mutated in place across ticks; index, decorating and waited carry its
     * progress from one tick to the next.
     */
    private static final class Job {
        final long[] order;
        /**
         * Membership set built from order and passed to decorateCell, so decoration can test
         * whether a neighbouring position belongs to the same span.
         */
        final LongOpenHashSet cells;
        final LongOpenHashSet tuftTips;
        final boolean cave;
        final RandomSource random;
        /**
         * Position in order for the current pass; it restarts at 0 when decorating flips to true.
         */
        int index;
        boolean decorating;
        /**
         * Counts the ticks on which this job was found stuck at the head of the queue; it rises at
         * most once per tick because a rotated job is not revisited in the same tick.
         */
        int waited;

        Job(long[] order, LongOpenHashSet tuftTips,
                boolean cave, long seed) {
            this.order = order;
            this.cells = new LongOpenHashSet(order);
            this.tuftTips = tuftTips;
            this.cave = cave;
            // Each job owns its generator seeded from the enqueue seed, so its decoration draws do
            // not depend on other jobs.
            this.random = RandomSource.m_216335_(seed);
        }
    }

    /**
     * Queues keyed by dimension, created lazily by enqueue and emptied only by onServerStopped.
     */
    private static final Map<ResourceKey<Level>, ArrayDeque<Job>> QUEUES =
            new HashMap<>();

    private VineSpanPlacer() {}

    static void enqueue(ServerLevel level, long[] order,
            LongOpenHashSet tuftTips, boolean cave, long seed) {
        // tuftTips is copied into a new set here, but the order array is kept as passed.
        QUEUES.computeIfAbsent(level.m_46472_(),
                key -> new ArrayDeque<>())
                .add(new Job(order, new LongOpenHashSet(tuftTips),
                        cave, seed));
    }

    /** Pending span count for one dimension */
    public static int pending(ServerLevel level) {
        ArrayDeque<Job> queue = QUEUES.get(level.m_46472_());
        return queue == null ? 0 : queue.size();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ArrayDeque<Job> queue = QUEUES.get(level.m_46472_());
        if (queue == null || queue.isEmpty()) {
            return;
        }

        long start = System.nanoTime();
        // Example with no time limit hit: a 100-cell span uses 64 spanning cells on the first
        // tick, 36 spanning plus 28 decorating on the second, 64 decorating on the third, and 8 on
        // the fourth, leaving 56 cells of budget for the next job.
        int budget = CELLS_PER_TICK;
        BlockState vine = ModBlocks.OVERGROWN_LEAVES.get()
                .m_49966_();
        List<Job> reinsert = new ArrayList<>();

        while (budget > 0 && !queue.isEmpty()
                && System.nanoTime() - start < NANOS_PER_TICK) {
            // The head job is only peeked; it leaves the queue when it finishes or is rotated,
            // otherwise it stays first and resumes next tick.
            Job job = queue.peekFirst();
            boolean unloaded = false;
            while (budget > 0
                    && System.nanoTime() - start < NANOS_PER_TICK) {
                // The end of the spanning pass restarts the same order as the decorating pass, so
                // every cell has its vine placed before any cell is decorated.
                if (job.index >= job.order.length) {
                    if (job.decorating) {
                        break; // span complete
                    }
                    job.decorating = true;
                    job.index = 0;
                }
                long cell = job.order[job.index];
                BlockPos pos = BlockPos.m_122022_(cell);
                // Wait until the cell's chunk is loaded
                if (level.m_7726_().m_7131_(
                        BlockPos.m_121983_(cell) >> 4,
                        BlockPos.m_122015_(cell) >> 4) == null) {
                    // index is not advanced, so the job retries this same cell once the chunk is
                    // present.
                    unloaded = true;
                    break;
                }
                if (job.decorating) {
                    VineSpan.decorateCell(level, cell, job.cells,
                            job.tuftTips, job.cave, job.random);
                } else if (!RingWards.blocks(level, pos)) {
                    // Spanning pass: place vine material unless warded
                    level.m_7731_(pos, vine, 2);
                }
                job.index++;
                budget--;
            }
            // Only a finished decorating pass counts as done; a job whose spanning pass ended
            // exactly on the budget still has decorating left.
            if (job.decorating && job.index >= job.order.length) {
                queue.pollFirst();
                DONE++;
                continue;
            }
            if (unloaded) {
                // Rotate so one stuck job never starves the rest
                queue.pollFirst();
                // With a limit of 6000 the job is dropped on its 6001st stuck tick.
                if (++job.waited > WAIT_LIMIT_TICKS) {
                    DROPPED++; // auto-cancel: chunks never arrived
                    continue;
                }
                reinsert.add(job);
                continue;
            }
            // Leaving the job at the head keeps its place for the next tick.
            break; // budget or time limit hit
        }
        // Rotated jobs are appended only after the loop, so a stuck job cannot come back to the
        // head and be retried within the same tick.
        queue.addAll(reinsert);

        // Timing is recorded only on ticks where this dimension had queued work.
        long spent = System.nanoTime() - start;
        NANOS[0] += spent;
        NANOS[1] = Math.max(NANOS[1], spent);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Pending jobs are not saved anywhere, so spans still queued at shutdown are lost.
        QUEUES.clear();
    }
}
