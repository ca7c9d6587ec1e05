package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import it.unimi.dsi.fastutil.ints.IntHeapPriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Spreads an invader's spore corruption across the ground over time, rather than all at once.
 *
 * <p>Applied progressively: each {@link #spread} call places at most a single corruption.
 *
 * <p>Positions are fixed relative to the starting point at construction time, so the field stays
 * centered there even if the invader walks away mid-spread.
 */
public final class InvaderSporeField {

    /** Vertical span of the field: this many blocks below to this many above the origin. */
    private static final int DEPTH_BELOW = 3;
    private static final int HEIGHT_ABOVE = 1;

    private static final int TRIES_PER_TICK = 48;
    private static final int[] NO_OFFSETS = new int[0];

    private final BlockPos origin;
    /** Candidate offsets; the queue hands them out nearest first, with noise keeping rings irregular. */
    private final int[] offsetX;
    private final int[] offsetY;
    private final int[] offsetZ;
    private final IntHeapPriorityQueue queue;
    /** Number of candidate offsets. */
    private final int total;
    private final int intervalTicks;

    /** Ticks counting down to the next application; fires immediately on the first spread. */
    private int timer;
    private boolean finished;
    private int corrupted;

    public InvaderSporeField(BlockPos origin, int radius, int intervalTicks, RandomSource random) {
        // The interval is clamped to at least 1, so a zero or negative interval spreads on every
        // call.
        this.intervalTicks = Math.max(1, intervalTicks);
        this.origin = origin.immutable();
        // A radius of zero or less finishes the field at once, with no candidates.
        if (radius <= 0) {
            this.finished = true;
            this.offsetX = NO_OFFSETS;
            this.offsetY = NO_OFFSETS;
            this.offsetZ = NO_OFFSETS;
            this.queue = new IntHeapPriorityQueue(0);
            this.total = 0;
            return;
        }

        // This first pass only sizes the arrays, so it must use the same disc test as the fill
        // loop below.
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // The disc test allows half a block of slack. Example: radius 2 takes (2, 1) at
                // 2.24 but not (2, 2) at 2.83. Radius 1 takes all 9 columns, giving 45 candidates.
                if (Math.sqrt(dx * dx + dz * dz) > radius + 0.5) {
                    continue;
                }
                count += DEPTH_BELOW + HEIGHT_ABOVE + 1;
            }
        }
        int[] xs = new int[count];
        int[] ys = new int[count];
        int[] zs = new int[count];
        double[] dist = new double[count];
        int i = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double planar = Math.sqrt(dx * dx + dz * dz);
                if (planar > radius + 0.5) {
                    continue;
                }
                for (int dy = -DEPTH_BELOW; dy <= HEIGHT_ABOVE; dy++) {
                    xs[i] = dx;
                    ys[i] = dy;
                    zs[i] = dz;
                    // The sort key is planar distance, plus half the vertical distance, plus noise
                    // in [0, 1.5). Example: planar 2, dy -2 and noise 0.3 give 3.3.
                    dist[i] = planar + Math.abs(dy) * 0.5 + random.nextDouble() * 1.5;
                    i++;
                }
            }
        }
        this.offsetX = xs;
        this.offsetY = ys;
        this.offsetZ = zs;
        this.total = i;

        int[] order = new int[i];
        for (int k = 0; k < i; k++) {
            order[k] = k;
        }
        // Ties broken by index so that the order is deterministic.
        this.queue = new IntHeapPriorityQueue(order, i, (a, b) -> {
            int cmp = Double.compare(dist[a], dist[b]);
            return cmp != 0 ? cmp : Integer.compare(a, b);
        });
    }

    public boolean isFinished() {
        return finished;
    }

    public int corruptedCount() {
        return corrupted;
    }

    /**
     * Every {@link #intervalTicks} calls, tries the next queued positions until one is corrupted,
     * trying at most {@link #TRIES_PER_TICK} positions per call.
     */
    public void spread(ServerLevel level, BlockPos from) {
        if (finished) {
            return;
        }
        if (total == 0) {
            finished = true;
            return;
        }
        // The timer starts at 0, so the first call goes straight through. After that it fires
        // every intervalTicks calls.
        if (--timer > 0) {
            return;
        }
        timer = intervalTicks;
        // An inhibiting device near the source ends the spread.
        if (SporeDeviceData.inhibits(level, from, SporeDeviceData.Inhibit.CORRUPTION)) {
            finished = true;
            return;
        }
        // Dequeued positions are never requeued, so a position that failed is not tried again.
        // After 48 misses the next batch waits a full interval.
        for (int k = 0; k < TRIES_PER_TICK; k++) {
            if (queue.isEmpty()) {
                finished = true;
                return;
            }
            int i = queue.dequeueInt();
            BlockPos pos = origin.offset(offsetX[i], offsetY[i], offsetZ[i]);
            if (NoisyCorruptionBurst.single(level, pos)) {
                corrupted++;
                return;
            }
        }
    }

    public static int defaultInterval() {
        return OvergrownVegetationConfig.COMMON.invaderSporeCorruptionIntervalTicks.get();
    }
}
