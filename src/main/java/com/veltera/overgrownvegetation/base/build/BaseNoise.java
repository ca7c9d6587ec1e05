/*
 * Samples terrain heights for a base site before its chunks exist, by reading the chunk
 * generator's base noise column at each site-local column. sampler builds a lazily filled cache
 * that several threads can share, keyed by local coordinates, and worldOf maps local offsets to
 * world positions by quarter turns around the center. gridPoints and warm let callers pre-fill
 * that cache in parallel on an 8-block grid. sampleCore wraps a sampler so reads beyond the grid's
 * outer boundary return the boundary column's values.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.base.plan.BaseTerrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinWorkerThread;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * 未生成チャンクの地形を、{@link ChunkGenerator#getBaseColumn} の地形ノイズから標本する
 * (生成前に呼ばれるため高さマップやブロックの走査は使えない)。
 */
public final class BaseNoise {

    /** サイト中心まわりの地形標本。 */
    public static BaseTerrain sample(ChunkGenerator gen, RandomState rs, LevelHeightAccessor h, BlockPos center, int rotation) {
        return BaseTerrain.sample(sampler(gen, rs, h, center, rotation));
    }

    /** サイト座標の列ごとに {地面, 地表} を読み、結果をキャッシュする。 */
    public static BaseTerrain.Sampler sampler(ChunkGenerator gen, RandomState rs, LevelHeightAccessor h, BlockPos center, int rotation) {
        // A concurrent map because warm reads the sampler from parallel stream threads.
        Map<Long, int[]> cache = new ConcurrentHashMap<>();
        return new BaseTerrain.Sampler() {
            private int[] at(int origX, int origZ) {
                // X fills the high 32 bits and Z, masked to unsigned, the low 32, so every (x, z)
                // pair gets its own key; for example (1, -1) becomes 0x00000001FFFFFFFF.
                long key = ((long) origX << 32) ^ (origZ & 0xFFFFFFFFL);
                int[] v = cache.get(key);
                if (v != null) {
                    return v;
                }
                v = read(origX, origZ);
                // Two threads may compute the same column at once; putIfAbsent keeps the first
                // array stored so all callers share one result.
                int[] prev = cache.putIfAbsent(key, v);
                return prev != null ? prev : v;
            }

            private int[] read(int origX, int origZ) {
                BlockPos w = worldOf(center, rotation, origX, origZ);
                NoiseColumn col = gen.getBaseColumn(w.getX(), w.getZ(), h, rs);
                int minY = h.getMinBuildHeight();
                // Both values start one below the minimum build height, so a column with no
                // motion-blocking block reports minY - 1 for ground, and for top as well when the
                // column is all air.
                int ground = minY - 1;
                int top = minY - 1;
                for (int y = h.getMaxBuildHeight() - 1; y >= minY; y--) {
                    BlockState s = col.getBlock(y);
                    // top is the first non-air block from above and ground the first
                    // motion-blocking one. top is set before the break at the same y, so top is
                    // never below ground.
                    if (top < minY && !s.isAir()) {
                        top = y;
                    }
                    if (s.blocksMotion()) {
                        ground = y;
                        break;
                    }
                }
                return new int[] {ground, top};
            }

            @Override
            public int groundY(int origX, int origZ) {
                return at(origX, origZ)[0];
            }

            @Override
            public int surfaceY(int origX, int origZ) {
                return at(origX, origZ)[1];
            }
        };
    }

    /** 座標を半径以下で最大の格子境界 [-limit, limit] にクランプして標本する。 */
    public static BaseTerrain sampleCore(BaseTerrain.Sampler sampler, int radius) {
        return BaseTerrain.sample(new BaseTerrain.Sampler() {
            @Override
            public int groundY(int x, int z) {
                return sampler.groundY(clamp(x, radius), clamp(z, radius));
            }

            @Override
            public int surfaceY(int x, int z) {
                return sampler.surfaceY(clamp(x, radius), clamp(z, radius));
            }
        });
    }

    /** 半径 radius を覆う 8 ブロック間隔の地形標本点 (半径以下で最大の格子境界まで)。 */
    public static List<int[]> gridPoints(int radius) {
        // Rounds the radius down to a multiple of 8; radius 20 gives limit 16, so the grid runs
        // -16, -8, 0, 8, 16 on each axis for 25 points.
        int limit = Math.floorDiv(radius, 8) * 8;
        List<int[]> points = new ArrayList<>();
        for (int ox = -limit; ox <= limit; ox += 8) {
            for (int oz = -limit; oz <= limit; oz += 8) {
                points.add(new int[] {ox, oz});
            }
        }
        return points;
    }

    /** 格子点の地形標本を並列に先読みしてキャッシュに載せる。ForkJoin ワーカー上では何もしない。 */
    public static void warm(BaseTerrain.Sampler sampler, List<int[]> points) {
        // On a fork-join worker the prefetch is skipped, and later reads then fill the cache one
        // column at a time.
        if (Thread.currentThread() instanceof ForkJoinWorkerThread) {
            return;
        }
        // Only groundY is called, but at caches both heights for the column, so surfaceY reads hit
        // the cache too.
        points.parallelStream().forEach(p -> sampler.groundY(p[0], p[1]));
    }

    private static int clamp(int v, int radius) {
        // Uses the same limit as gridPoints so clamped reads land on grid points; radius 20 and v
        // = 30 give 16.
        int limit = Math.floorDiv(radius, 8) * 8;
        return Math.max(-limit, Math.min(limit, v));
    }

    static BlockPos worldOf(BlockPos center, int rotation, int origX, int origZ) {
        int dx = origX;
        int dz = origZ;
        // Each step turns (dx, dz) into (-dz, dx), so rotation 1 maps (5, 0) to (0, 5); floorMod
        // makes rotation -1 act as three steps. Only X and Z matter, so Y is 0.
        for (int i = 0, n = Math.floorMod(rotation, 4); i < n; i++) {
            int t = dx;
            dx = -dz;
            dz = t;
        }
        return new BlockPos(center.getX() + dx, 0, center.getZ() + dz);
    }

    private BaseNoise() {
    }
}
