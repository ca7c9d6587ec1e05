/*
 * Decides whether a chunk counts as sea at the nether lava surface height, and finds the nearest
 * such chunk. isSea reads block states when the chunk source returns a loaded chunk. Otherwise it
 * asks the chunk generator for noise columns at five fixed sample columns. nearestSea walks square
 * rings of growing radius around a centre chunk and tests each chunk through a predicate. Within
 * the first ring that has any match, it returns the match closest by squared Euclidean distance.
 */
package com.veltera.overgrownvegetation.corruption;

import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public final class NetherTerrain {
    /**
     * The number of qualifying columns a loaded chunk needs before it counts as sea; the scan
     * returns as soon as it reaches this count.
     */
    static final int MIN_CELLS = 4;

    private NetherTerrain() {}

    /**
     * Whether a chunk holds sea at the lava surface level. Loaded chunks are read directly; unloaded
     * chunks are sampled from the generator alone.
     */
    public static boolean isSea(ServerLevel level, int chunkX, int chunkZ) {
        LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
        return chunk != null ? isSeaLoaded(level, chunk) : isSeaByGenerator(level, chunkX, chunkZ);
    }

    static boolean isSeaLoaded(ServerLevel level, LevelChunk chunk) {
        int y = NetherLava.surfaceY(level);
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        int minX = chunk.m_7697_().m_45604_();
        int minZ = chunk.m_7697_().m_45605_();

        int cells = 0;
        for (int i = 0; i < 256; i++) {
            // The index covers the 16 by 16 columns, with the low four bits giving x and the high
            // bits giving z; for example, i = 37 gives x offset 5 and z offset 2.
            int x = minX + (i & 15), z = minZ + (i >> 4);
            BlockState state = chunk.m_8055_(mpos.m_122178_(x, y, z));
            if (NetherLava.isLava(state) || NetherLava.isCrust(state) || NetherLava.isWater(state)) {
                // Only y changes here, so the position moves one block up in the same column.
                BlockState above = chunk.m_8055_(mpos.m_142448_(y + 1));
                if (above.m_60795_() || NetherSurface.isOpen(above)) {
                    if (++cells >= MIN_CELLS) return true;
                }
            }
        }
        return false;
    }

    static boolean isSeaByGenerator(ServerLevel level, int chunkX, int chunkZ) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        int y = NetherLava.surfaceY(level);

        for (int[] at : SAMPLES) {
            NoiseColumn column = generator.m_214184_((chunkX << 4) + at[0], (chunkZ << 4) + at[1],
                    level, level.m_7726_().m_214994_());
            // Unlike the loaded check, a single matching sample is enough here, and only the one
            // tested block type with air above qualifies.
            if (column.m_183556_(y).m_60713_(Blocks.f_49991_) && column.m_183556_(y + 1).m_60795_())
                return true;
        }
        return false;
    }

    private static final int[][] SAMPLES = {{8, 8}, {2, 2}, {13, 2}, {2, 13}, {13, 13}};

    /**
     * The nearest chunk the predicate accepts, scanned ring by ring outward.
     */
    @Nullable
    public static ChunkPos nearestSea(ServerLevel level, ChunkPos around, int radius) {
        return nearestSea(around, radius, (cx, cz) -> isSea(level, cx, cz));
    }

    @Nullable
    public static ChunkPos nearestSea(ChunkPos around, int radius, BiPredicate<Integer, Integer> isSea) {
        for (int r = 0; r <= radius; r++) {
            ChunkPos best = null;
            double bestDistance = Double.MAX_VALUE;

            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only cells on the ring's border, where the larger offset equals r; for
                    // r = 0 this is the centre alone.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;

                    double distance = dx * dx + dz * dz;
                    // Skips the predicate for cells no closer than the current best, so ties keep
                    // the first match in scan order; once a cell at distance 4 has matched,
                    // corners at distance 8 are not tested.
                    if (distance >= bestDistance) continue;
                    if (!isSea.test(around.f_45578_ + dx, around.f_45579_ + dz)) continue;

                    best = new ChunkPos(around.f_45578_ + dx, around.f_45579_ + dz);
                    bestDistance = distance;
                }
            }
            /* the first ring with a hit wins */
            if (best != null) return best;
        }
        // No chunk within the radius passed the predicate.
        return null;
    }
}
