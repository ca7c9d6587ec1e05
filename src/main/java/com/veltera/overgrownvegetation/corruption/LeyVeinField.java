package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Ley veins as a pure function of the world seed: a strand runs wherever the two nearest
 * jittered Voronoi cell sites nearly tie. Cost per column: 9 hash evaluations.
 *
 * <p>The input is first displaced by a separately salted {@code SimplexNoise} so the strands
 * curve instead of running straight.
 */
public final class LeyVeinField {
    /**
     * One noise instance per salted seed is kept. computeIfAbsent lets concurrent callers share
     * it. Entries are never removed.
     */
    private static final Map<Long, SimplexNoise> WARP_NOISE = new ConcurrentHashMap<>();
    /** Salts both the warp noise seed and the cell hash. */
    private static final long SALT = 0x1E4A1E17L;

    private LeyVeinField() {
    }

    /** > 0 inside a vein (1.0 centreline, fading to the edge of the width); a hard 0 elsewhere. */
    public static double strengthAt(long worldSeed, int x, int z) {
        ClimaxTable.LeyVein config = DesignData.climax().leyVein();
        // A zero width or cell size turns veins off. It also keeps cellSize out of a division
        // below.
        if (config.width() <= 0 || config.cellSize() <= 0) {
            return 0;
        }
        double[] warped = warp(worldSeed, x, z, config);
        // The border distance is measured in cell units, then scaled back to blocks.
        double distance =
                distanceToBorder(worldSeed, warped[0] / config.cellSize(), warped[1] / config.cellSize())
                        * config.cellSize();
        double halfWidth = config.width() * 0.5;
        // Worked example: width 4 gives halfWidth 2. A distance of 0.5 gives strength 0.75, and 2
        // or more gives 0.
        return distance >= halfWidth ? 0 : 1 - distance / halfWidth;
    }

    public static boolean isVeinAt(long worldSeed, int x, int z) {
        return strengthAt(worldSeed, x, z) > 0;
    }

    /** Any vein column inside the chunk — sampled every other column once the vein is at least 3 wide. */
    public static boolean hasVeinInChunk(long worldSeed, int chunkX, int chunkZ) {
        ClimaxTable.LeyVein config = DesignData.climax().leyVein();
        if (config.width() <= 0 || config.cellSize() <= 0) {
            return false;
        }
        // dx and dz run to 16 and are clamped to 15, so with step 2 the last column 15 is still
        // sampled.
        int step = config.width() >= 3 ? 2 : 1;
        int originX = chunkX << 4;
        int originZ = chunkZ << 4;
        for (int dz = 0; dz <= 16; dz += step) {
            int z = originZ + Math.min(dz, 15);
            for (int dx = 0; dx <= 16; dx += step) {
                if (isVeinAt(worldSeed, originX + Math.min(dx, 15), z)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Nearest vein column at even offset from (x, z), searched ring by ring out to
     * {@code radius}; (x, z) itself first. Null when no vein lies within the radius.
     */
    public static int[] nearestVein(long worldSeed, int x, int z, int radius) {
        if (isVeinAt(worldSeed, x, z)) {
            return new int[]{x, z};
        }
        // Only even offsets are tested, so a vein occupying only odd offsets is not found. Each t
        // probes the four sides of the ring, and corners are probed twice.
        for (int r = 2; r <= radius; r += 2) {
            for (int t = -r; t <= r; t += 2) {
                int[] hit = firstHit(worldSeed,
                        new int[]{x + t, x + t, x - r, x + r},
                        new int[]{z - r, z + r, z + t, z + t});
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private static int[] firstHit(long worldSeed, int[] xs, int[] zs) {
        for (int i = 0; i < xs.length; i++) {
            if (isVeinAt(worldSeed, xs[i], zs[i])) {
                return new int[]{xs[i], zs[i]};
            }
        }
        return null;
    }

    private static double[] warp(long worldSeed, int x, int z, ClimaxTable.LeyVein config) {
        double warpedX = x;
        double warpedZ = z;
        if (config.warp() > 0) {
            SimplexNoise noise = WARP_NOISE.computeIfAbsent(worldSeed ^ SALT,
                    seed -> new SimplexNoise(RandomSource.create(seed)));
            // The warp period is never shorter than 16 blocks. For example, cellSize 64 gives
            // frequency 1/48.
            double frequency = 1.0 / Math.max(16.0, config.cellSize() * 0.75);
            double amplitude = config.cellSize() * config.warp();
            warpedX += noise.getValue(x * frequency, z * frequency) * amplitude;
            // The second sample uses swapped, offset coordinates so the x and z displacements do
            // not move together.
            warpedZ += noise.getValue(z * frequency + 1337.0, x * frequency - 911.0) * amplitude;
        }
        return new double[]{warpedX, warpedZ};
    }

    /** Distance to the bisector of the two nearest jittered sites among the 3x3 cell neighbourhood. */
    private static double distanceToBorder(long worldSeed, double cellX, double cellZ) {
        int baseX = Mth.floor(cellX);
        int baseZ = Mth.floor(cellZ);
        double nearest = Double.MAX_VALUE;
        double siteNearestX = 0;
        double siteNearestZ = 0;
        double second = Double.MAX_VALUE;
        double siteSecondX = 0;
        double siteSecondZ = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cx = baseX + dx;
                int cz = baseZ + dz;
                long hash = hash(worldSeed, cx, cz);
                // 16 hash bits per axis place each site somewhere in [0,1) inside its own cell.
                double siteX = cx + ((hash >>> 16) & 0xFFFFL) / 65536.0;
                double siteZ = cz + ((hash >>> 32) & 0xFFFFL) / 65536.0;
                double diffX = siteX - cellX;
                double diffZ = siteZ - cellZ;
                double distance = diffX * diffX + diffZ * diffZ;
                // Only the two smallest squared distances, and their sites, are kept.
                if (distance < nearest) {
                    second = nearest;
                    siteSecondX = siteNearestX;
                    siteSecondZ = siteNearestZ;
                    nearest = distance;
                    siteNearestX = siteX;
                    siteNearestZ = siteZ;
                } else if (distance < second) {
                    second = distance;
                    siteSecondX = siteX;
                    siteSecondZ = siteZ;
                }
            }
        }
        // MAX_VALUE is never below halfWidth, so this sentinel always reads as no vein.
        if (second == Double.MAX_VALUE) {
            return Double.MAX_VALUE; // no second site found
        }
        double siteSpacing =
                Math.sqrt((siteSecondX - siteNearestX) * (siteSecondX - siteNearestX)
                        + (siteSecondZ - siteNearestZ) * (siteSecondZ - siteNearestZ));
        if (siteSpacing < 1e-6) {
            return Double.MAX_VALUE; // the two sites coincide: no border between them
        }
        // (d2² − d1²) / (2·spacing) is the distance to the perpendicular bisector. With sites at 0
        // and 1 and the point at 0.25, (0.5625 − 0.0625) / 2 = 0.25, and the border lies at 0.5.
        return (second - nearest) / (2.0 * siteSpacing);
    }

    /** A splitmix-style mix of the salted seed and the cell coordinates. */
    private static long hash(long worldSeed, int x, int z) {
        long h = worldSeed ^ SALT;
        h ^= x * 0x9E3779B97F4A7C15L;
        h ^= z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 32)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 29);
    }
}
