/*
 * Supplies the two column heights the road planner reads: the top motion-blocking block and the
 * top non-air block. The noise implementation takes them from the world generator's base column,
 * so the chunk does not have to be generated, and it caches each XZ result after the first lookup.
 * The default water test compares the two heights with the same rule the planner uses.
 */
package com.veltera.overgrownvegetation.base.road;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * 道路立案 ({@link RoadPlanner}) 用の地形の高さ。
 */
public interface RoadTerrain {

    /** 動きを遮る最上ブロックの Y。 */
    int ground(int x, int z);

    /** 空気でない最上ブロックの Y (水面を含む)。 */
    int surface(int x, int z);
    

    /**
     * 地面より上に水などがあるか。
     */
    default boolean water(int x, int z) {
        return surface(x, z) > ground(x, z);
    }

    /** {@link ServerLevel} のワールド生成ノイズから列を作って高さを求めます。
     *  結果は XZ ごとにキャッシュします。 */
    static RoadTerrain noise(ServerLevel level) {
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        RandomState rs = level.getChunkSource().randomState();
        // This accessor spans the level's full build height, so the column scan covers every
        // buildable Y.
        LevelHeightAccessor heights = LevelHeightAccessor.create(level.getMinBuildHeight(), level.getHeight());
        ConcurrentHashMap<Long, int[]> cache = new ConcurrentHashMap<>();
        return new RoadTerrain() {
            private int[] at(int x, int z) {
                // Because the low 32 bits of the shifted x are zero, this XOR gives the same value
                // as the planner's OR key.
                long k = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
                int[] v = cache.get(k);
                if (v != null) return v;
                NoiseColumn col = gen.getBaseColumn(x, z, heights, rs);
                int min = heights.getMinBuildHeight(), max = heights.getMaxBuildHeight();
                // min - 1 marks "not found", so an all-air column reports both heights below the
                // build range.
                int surface = min - 1, ground = min - 1;
                for (int y = max - 1; y >= min; y--) {
                    BlockState s = col.getBlock(y);
                    // The first non-air block from the top may be water or some other block that
                    // does not block motion.
                    if (surface < min && !s.isAir()) surface = y;
                    // The scan stops at the first blocking block, and surface is set at or before
                    // that block, so surface is never below ground.
                    if (s.blocksMotion()) {
                        ground = y;
                        break;
                    }
                }
                v = new int[]{ground, surface};
                // Two threads may both compute the same column, but putIfAbsent makes every caller
                // return the array stored first.
                int[] prev = cache.putIfAbsent(k, v);
                return prev != null ? prev : v;
            }

            @Override
            public int ground(int x, int z) { return at(x, z)[0]; }

            @Override
            public int surface(int x, int z) { return at(x, z)[1]; }
        };
    }
}
