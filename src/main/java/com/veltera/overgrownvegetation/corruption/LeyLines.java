package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.LeySpec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Ley lines: a pure function of (world seed, coordinate).
 *
 * <p>The lines are the borders of a jittered cell grid: a point lies on a
 * line where its two nearest cell seeds are equally far away. A low-frequency
 * warp bends the borders into curves instead of straight cell walls.
 */
public final class LeyLines {

    /** Mixed into the seed for the warp noise and the cell hashes. */
    private static final long SALT = 0x1E4A_1E17L;

    /** The current ley settings. */
    private static LeySpec spec() {
        return DesignData.sporeField().ley();
    }

    /** The warp noise per salted seed, built once. */
    private static final Map<Long, SimplexNoise> WARP_NOISE = new ConcurrentHashMap<>();

    private LeyLines() {
    }

    /**
     * Blocks to the nearest line, approximately — the distance is measured in
     * the warped coordinates.
     */
    public static double distanceToLine(long seed, int x, int z) {
        // One noise per salted seed, kept for the life of the map. The concurrent map lets callers
        // on different threads share it.
        SimplexNoise noise = WARP_NOISE.computeIfAbsent(seed ^ SALT,
                s -> new SimplexNoise(RandomSource.m_216335_(s)));
        LeySpec spec = spec();
        double cell = spec.cellSize();
        // The warp wavelength never drops below 16 blocks. A cell of 64 gives freq 1/48.
        double freq = 1.0 / Math.max(16.0, cell * 0.75);
        double amp = cell * spec.warp();
        double wx = x + noise.m_75464_(x * freq, z * freq) * amp;
        // Offset and swapped inputs give the z warp a sample independent of the x warp.
        double wz = z + noise.m_75464_(z * freq + 1337.0, x * freq - 911.0) * amp;
        // The border search works in cell units; multiplying by cell brings the result back to
        // blocks.
        return distanceToBorder(seed, wx / cell, wz / cell) * cell;
    }

    /**
     * Pumping efficiency: 1.0 on the line, falling linearly to the minimum
     * efficiency at {@code pump-reach}.
     */
    public static double efficiency(long seed, int x, int z) {
        LeySpec spec = spec();
        double d = distanceToLine(seed, x, z);
        // With pumpReach 32 and d 8, t is 0.75. A minimum of 0.2 then gives 0.2 + 0.8 * 0.75 =
        // 0.8. From d at pumpReach on, the result is the minimum.
        double t = 1.0 - Math.min(1.0, d / spec.pumpReach());
        return spec.pumpMinEfficiency() + (1.0 - spec.pumpMinEfficiency()) * t;
    }

    /** Inside the flower band around a line. */
    public static boolean inFlowerBand(long seed, int x, int z) {
        return distanceToLine(seed, x, z) <= spec().flowerBand();
    }

    /**
     * Distance to the cell border in cell units: the distance to the bisector
     * between the nearest and second-nearest jittered seeds.
     */
    private static double distanceToBorder(long seed, double fx, double fz) {
        int ix = Mth.m_14107_(fx);
        int iz = Mth.m_14107_(fz);
        double best = Double.MAX_VALUE;
        double bx = 0;
        double bz = 0;
        double second = Double.MAX_VALUE;
        double sx = 0;
        double sz = 0;
        // Each cell holds one seed offset into [0, 1), so the 3x3 block around the point's cell
        // holds the candidates.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cx = ix + dx;
                int cz = iz + dz;
                long h = hash(seed, cx, cz);
                // Sixteen hash bits per axis give a jitter in [0, 1) with 1/65536 steps.
                double px = cx + (((h >>> 16) & 0xFFFFL) / 65536.0);
                double pz = cz + (((h >>> 32) & 0xFFFFL) / 65536.0);
                double d = (px - fx) * (px - fx) + (pz - fz) * (pz - fz);
                if (d < best) {
                    second = best;
                    sx = bx;
                    sz = bz;
                    best = d;
                    bx = px;
                    bz = pz;
                } else if (d < second) {
                    second = d;
                    sx = px;
                    sz = pz;
                }
            }
        }
        if (second == Double.MAX_VALUE) {
            return Double.MAX_VALUE;
        }
        // With squared distances to both seeds, their difference over twice
        // the seed gap is the distance to the bisector.
        double dist = Math.sqrt((sx - bx) * (sx - bx) + (sz - bz) * (sz - bz));
        // With seeds at (0,0) and (2,0) and the point at (0.5,0): best is 0.25, second is 2.25 and
        // dist is 2, so (2.25 - 0.25) / 4 = 0.5. Coinciding seeds count as no border.
        return dist < 1.0e-6 ? Double.MAX_VALUE : (second - best) / (2.0 * dist);
    }

    /** A seed mix per cell. */
    private static long hash(long seed, int cx, int cz) {
        // Each axis gets its own multiplier, so (cx, cz) and (cz, cx) hash differently.
        long h = seed ^ SALT ^ ((long) cx * 0x9E3779B97F4A7C15L) ^ ((long) cz * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 32)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 29);
    }
}
