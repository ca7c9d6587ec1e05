package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

/**
 * Edge filter over the 3×3 chunk window around an origin chunk: each chunk gets a score (1 for
 * overgrown-like biomes or germinated field cells, otherwise the weighted spore deposit), the scores are
 * bilinearly interpolated per block, and seeded smooth noise is added before comparing with a threshold,
 * so the edge of the growth does not follow chunk borders.
 */
public final class EdgeGate {

    private final ServerLevel level;
    private final int originChunkX;
    private final int originChunkZ;
    // Scores of the 3×3 chunks around the origin, indexed (dz + 1) * 3 + (dx + 1).
    private final double[] score = new double[9];
    private final double amp;
    private final double noiseScale;
    private final double threshold;
    private final long seed;

    private EdgeGate(ServerLevel level, ChunkPos origin) {
        this.level = level;
        this.originChunkX = origin.f_45578_;
        this.originChunkZ = origin.f_45579_;
        SporeFieldTable sporeField = DesignData.sporeField();
        this.amp = sporeField.edgeNoiseAmp();
        this.noiseScale = sporeField.edgeNoiseBlocks();
        this.threshold = sporeField.edgeThreshold();
        // Fixed per world, so a column's noise and its open verdict are the same for every gate
        // and across restarts.
        this.seed = level.m_7328_() ^ 0xED6E6A7EL;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // For example, dx = 1 and dz = -1 land at index 2, and the origin chunk sits at
                // index 4.
                score[(dz + 1) * 3 + (dx + 1)] = chunkScore(level, origin.f_45578_ + dx, origin.f_45579_ + dz, sporeField);
            }
        }
    }

    public static EdgeGate of(ServerLevel level, ChunkPos origin) {
        return new EdgeGate(level, origin);
    }

    /**
     * The score of one chunk: 1 for an overgrown-like biome at its center or a field cell past stage 0,
     * 0 without a field cell, otherwise the deposit relative to the germination threshold (capped at 1)
     * times the edge deposit weight.
     */
    static double chunkScore(ServerLevel level, int chunkX, int chunkZ, SporeFieldTable sporeField) {
        // Sampled at the chunk's center column, block offset 8 on both axes.
        if (ModBiomes.isOvergrownLike(level.m_204166_(new BlockPos((chunkX << 4) + 8,
                level.m_5736_(), (chunkZ << 4) + 8)))) {
            return 1.0;
        }
        SporeFieldServer.Cell cell = SporeFieldServer.cell(level, chunkX, chunkZ);
        if (cell == null) {
            return 0.0; // No field cell: no deposit.
        }
        if (cell.stage() > 0) {
            return 1.0;
        }
        // The 1e-9 floor keeps the divisor positive. For example, deposit 3 with threshold 6 and
        // weight 0.8 scores 0.5 × 0.8 = 0.4.
        return Math.min(1.0, cell.dep() / Math.max(1e-9, sporeField.field().germThreshold))
                * sporeField.edgeDepositWeight();
    }

    /** Bilinear interpolation of the window (cell centers in the block coordinate → coordinate/16 − 0.5 chunk space). */
    public double blended(int x, int z) {
        // Chunk c's center block 16c + 8 maps to u = c, so x = 8 reads chunk 0's score alone and x
        // = 16 sits halfway between chunks 0 and 1.
        double u = x / 16.0 - 0.5;
        double v = z / 16.0 - 0.5;
        int u0 = Mth.m_14107_(u);
        int v0 = Mth.m_14107_(v);
        double fu = u - u0;
        double fv = v - v0;
        double row0 = at(u0, v0) * (1 - fu) + at(u0 + 1, v0) * fu;
        double row1 = at(u0, v0 + 1) * (1 - fu) + at(u0 + 1, v0 + 1) * fu;
        return row0 * (1 - fv) + row1 * fv;
    }

    private double at(int chunkU, int chunkV) {
        // Clamped to the window, so chunks beyond it reuse the nearest edge score. Blocks inside
        // the origin chunk only reach offsets -1 to 1.
        int dx = Mth.m_14045_(chunkU - originChunkX, -1, 1);
        int dz = Mth.m_14045_(chunkV - originChunkZ, -1, 1);
        return score[(dz + 1) * 3 + (dx + 1)];
    }

    /** Whether the column at the given block coordinates passes the edge threshold. */
    public boolean open(int x, int z) {
        // Strictly greater, so a value exactly at the threshold stays closed.
        return blended(x, z) + amp * noise(seed, x, z, noiseScale) > threshold;
    }

    /** Smooth value noise in [−1, 1] on a lattice of {@code scale}-block cells, smoothstep-interpolated. */
    public static double noise(long seed, int x, int z, double scale) {
        double fx = x / scale;
        double fz = z / scale;
        // Floor rather than truncation keeps the lattice continuous across negative coordinates.
        int x0 = Mth.m_14107_(fx);
        int z0 = Mth.m_14107_(fz);
        double tx = Mth.m_14197_(fx - x0);
        double tz = Mth.m_14197_(fz - z0);
        return Mth.m_14139_(tz,
                Mth.m_14139_(tx, lattice(seed, x0, z0), lattice(seed, x0 + 1, z0)),
                Mth.m_14139_(tx, lattice(seed, x0, z0 + 1), lattice(seed, x0 + 1, z0 + 1)));
    }

    private static double lattice(long seed, int x0, int z0) {
        long h = seed ^ (x0 * 0x9E3779B97F4A7C15L) ^ (z0 * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = h ^ (h >>> 29);
        // The top 53 bits become a double in [0, 1), which is then mapped to [-1, 1).
        return (h >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
    }

    /** Whether the chunk itself or one of its four direct neighbors has an overgrown-like biome. */
    public static boolean nearOvergrown(ServerLevel level, int chunkX, int chunkZ) {
        // Diagonal neighbors are not checked.
        return like(level, chunkX, chunkZ) || like(level, chunkX + 1, chunkZ)
                || like(level, chunkX - 1, chunkZ) || like(level, chunkX, chunkZ + 1)
                || like(level, chunkX, chunkZ - 1);
    }

    private static boolean like(ServerLevel level, int chunkX, int chunkZ) {
        // Missing chunks count as not overgrown-like.
        if (!ChunkEdgeGuard.hasChunk(level, chunkX, chunkZ)) {
            return false; // No chunk there.
        }
        return ModBiomes.isOvergrownLike(level.m_204166_(new BlockPos((chunkX << 4) + 8,
                level.m_5736_(), (chunkZ << 4) + 8)));
    }
}
