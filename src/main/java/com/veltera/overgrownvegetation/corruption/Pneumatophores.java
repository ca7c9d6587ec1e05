package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.worldgen.GiantTreeFeature;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Knee root (pneumatophore) placement around a trunk.
 */
public final class Pneumatophores {
    private Pneumatophores() {}

    /** Receives one knee from {@link #cluster}: column, height and whether it is two blocks wide. */
    public interface Sink {
        void knee(int x, int z, int h, boolean wideTop);
    }

    /** Number of knees in a cluster: 3 to 7. */
    public static int rollCount(RandomSource rand) {
        // nextInt(5) yields 0 to 4.
        return 3 + rand.m_188503_(5);
    }

    /**
     * Rolls {@code count} knees at random positions within {@code radius} of the trunk and passes them to the sink.
     */
    public static void cluster(RandomSource rand, int trunkX, int trunkZ, int count, int radius, Sink sink) {
        for (int i = 0; i < count; i++) {
            double angle = rand.m_188500_() * Math.PI * 2.0D;
            // sqrt spreads the knees evenly over the disk instead of bunching them at the centre.
            double dist = Math.sqrt(rand.m_188500_()) * radius;
            int x = trunkX + (int) Math.round(Math.cos(angle) * dist);
            int z = trunkZ + (int) Math.round(Math.sin(angle) * dist);
            // Heights are 1 to 3.
            int h = 1 + rand.m_188503_(3);
            // Only knees of height 2 or more may be wide.
            sink.knee(x, z, h, h >= 2 && rand.m_188499_());
        }
    }

    /**
     * Whether there is water within 2 blocks horizontally, at the given height or one above.
     */
    public static boolean isWet(BlockGetter level, int x, int y, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = 0; dy <= 1; dy++) {
                    if (level.m_6425_(p.m_122178_(x + dx, y + dy, z + dz)).m_205070_(FluidTags.f_13131_)) return true;
                }
            }
        }
        return false;
    }

    /** Receives one block cell of a knee. */
    public static interface CellSink { void cell(int x, int y, int z); }

    /**
     * Emits the cells of a knee from {@code baseY} to {@code baseY + h}; a wide knee is 2x2 below its top block.
     */
    public static void kneeCells(int x, int baseY, int z, int h, boolean wideTop, CellSink sink) {
        // The range is inclusive and baseY is the ground block itself, so a knee covers h + 1
        // cells. The bottom cell is placed only where the ground is root terrain.
        for (int y = baseY; y <= baseY + h; y++) {
            sink.cell(x, y, z);
            if (wideTop && y < baseY + h) {
                sink.cell(x + 1, y, z);
                sink.cell(x, y, z + 1);
                sink.cell(x + 1, y, z + 1);
            }
        }
    }

    /**
     * Places a cluster of knees within radius 4 of {@code pos} using {@code state}, recording the chunks
     * and positions it changed. Returns whether any block was placed.
     */
    public static boolean place(ServerLevel level, RandomSource rand, BlockPos pos, BlockState state,
                                LongOpenHashSet tracked, List<BlockPos> snapshot) {
        // A one-element array, so the lambdas can set the flag.
        boolean[] placed = {false};
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        cluster(rand, pos.m_123341_(), pos.m_123343_(), rollCount(rand), 4, (x, z, h, wideTop) -> {
            int baseY = kneeBaseY(level, x, pos.m_123342_(), z);
            if (baseY == Integer.MIN_VALUE) return; // no usable ground near the trunk's height
            kneeCells(x, baseY, z, h, wideTop, (bx, by, bz) -> {
                cur.m_122178_(bx, by, bz);
                // Unloaded cells are skipped one by one; the rest of the knee is still placed.
                if (!ChunkEdgeGuard.isLoaded(level, cur)) return;
                BlockState existing = level.m_8055_(cur);
                // Only air and replaceable blocks, plus root terrain at the base, are overwritten.
                if (!existing.m_60795_() && !existing.m_247087_()
                        && !(by == baseY && GiantTreeFeature.isRootTerrain(existing))) return;
                // A negative destroy speed marks blocks that cannot be broken.
                if (existing.m_60734_().m_155943_() < 0.0F) return; // unbreakable
                // cur is reused for every cell, so an immutable copy is stored and tracked.
                BlockPos target = cur.m_7949_();
                // Flag 3 both updates neighbours and sends the change to clients.
                level.m_7731_(target, state, 3);
                tracked.add(new ChunkPos(target).m_45588_());
                snapshot.add(target);
                placed[0] = true;
            });
        });
        return placed[0];
    }

    /**
     * Topmost solid block from {@code y + 2} down to {@code y - 2} whose block above is air or replaceable;
     * {@link Integer#MIN_VALUE} if there is none or a checked position is not loaded.
     */
    private static int kneeBaseY(ServerLevel level, int x, int y, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scans top-down, so the highest ground within the window wins.
        for (int dy = 2; dy >= -2; dy--) {
            p.m_122178_(x, y + dy, z);
            // An unloaded position ends the scan instead of skipping to lower ones.
            if (!ChunkEdgeGuard.isLoaded(level, p)) return Integer.MIN_VALUE;
            BlockState below = level.m_8055_(p);
            if (below.m_60795_() || below.m_247087_()) continue;
            BlockState above = level.m_8055_(p.m_122178_(x, y + dy + 1, z));
            // Solid ground with a solid block on top rejects the knee; lower ground is not
            // searched.
            if (!above.m_60795_() && !above.m_247087_()) return Integer.MIN_VALUE; // capped
            return y + dy;
        }
        return Integer.MIN_VALUE;
    }
}
