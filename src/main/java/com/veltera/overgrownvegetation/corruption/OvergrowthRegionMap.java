package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * Deterministic, seed-driven regional map of overgrowth variants: a domain-warped Voronoi map whose
 * cells each pick a variant by the configured weights, optionally blended across cell borders.
 */
public final class OvergrowthRegionMap {
    /** Warp noise per world seed. */
    private static final Map<Long, SimplexNoise> WARP_NOISE =
            new ConcurrentHashMap<>();

    /**
     * Per-seed memo of the unblended variant of each chunk, sampled at the chunk centre.
     * Cleared completely once it reaches {@code CHUNK_CACHE_LIMIT} entries.
     */
    private static final Map<Long, Long2ObjectOpenHashMap<OvergrowthVariant>> CHUNK_CACHE = new ConcurrentHashMap<>();
    private static final int CHUNK_CACHE_LIMIT = 65536;

    public static OvergrowthVariant variantAt(ServerLevel level, ChunkPos pos) {
        return variantAtChunk(level.m_7328_(), pos.f_45578_, pos.f_45579_);
    }

    public static OvergrowthVariant variantAt(ServerLevel level, int x, int z) {
        // The shift by 4 rounds towards negative infinity, so block -1 maps to chunk -1, and block
        // 16 to chunk 1.
        return variantAtChunk(level.m_7328_(), x >> 4, z >> 4);
    }

    public static boolean isSwampAt(ServerLevel level, int x, int z) {
        return variantAt(level, x, z).isSwamp();
    }

    private static OvergrowthVariant variantAtChunk(long seed, int chunkX, int chunkZ) {
        Long2ObjectOpenHashMap<OvergrowthVariant> cache =
                CHUNK_CACHE.computeIfAbsent(seed, ignored -> new Long2ObjectOpenHashMap<>());
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        // The value is computed outside the lock; a concurrent miss only computes it twice.
        synchronized (cache) {
            OvergrowthVariant hit = cache.get(key);
            if (hit != null) return hit;
        }
        // The chunk is sampled at its centre: chunk 2 maps to block 40 (2 * 16 + 8).
        OvergrowthVariant v = variantAt(seed, (chunkX << 4) + 8, (chunkZ << 4) + 8);
        synchronized (cache) {
            // Clearing the whole map keeps it at 65536 entries or fewer. Values are deterministic,
            // so cleared chunks compute the same variant again.
            if (cache.size() >= CHUNK_CACHE_LIMIT) cache.clear();
            cache.put(key, v);
        }
        return v;
    }

    /**
     * Drops the per-chunk memo and invalidates every per-thread column cache.
     */
    public static void invalidateCache() {
        CHUNK_CACHE.clear();
        // Column caches are thread-local and cannot be reached from here. Bumping the generation
        // makes each one clear itself on its next ensureFresh.
        COLUMN_CACHE_GENERATION++;
    }

    /** Variant lookup by ordinal for the byte-packed column cache. */
    private static final OvergrowthVariant[] VARIANTS = OvergrowthVariant.values();
    /** Bumped by {@link #invalidateCache} so column caches drop their entries. */
    private static volatile int COLUMN_CACHE_GENERATION;

    /**
     * Per-thread, direct-mapped cache of the blend inputs of a column, keyed by (seed, x, z).
     */
    private static final class ColumnCache {
        /**
         * 16384 slots per thread. A colliding column overwrites the slot, which only costs a
         * recomputation.
         */
        static final int SIZE = 1 << 14;
        static final int MASK = SIZE - 1;
        final long[] keys = new long[SIZE];
        final long[] seeds = new long[SIZE];     // seed the entry was computed with
        final byte[] first = new byte[SIZE];     // nearest region variant (used without a blend)
        final byte[] second = new byte[SIZE];    // second-nearest region variant
        final double[] other = new double[SIZE]; // chance of picking the second variant instead of the first
        final boolean[] valid = new boolean[SIZE];
        int generation = -1;
        int regionSize;
        double warp, blend, weightJungle, weightSwamp, weightFungal;

        /** Clears all entries when the generation or any config value the entries depend on has changed. */
        void ensureFresh(OvergrownVegetationConfig.Common cfg, double blend) {
            int regionSize = cfg.overgrowthRegionSize.get();
            double warp = cfg.overgrowthRegionWarp.get();
            double weightJungle = cfg.overgrowthVariantWeightJungle.get();
            double weightSwamp = cfg.overgrowthVariantWeightSwamp.get();
            double weightFungal = cfg.overgrowthVariantWeightFungalSwamp.get();
            int generation = COLUMN_CACHE_GENERATION;
            if (this.generation == generation && this.regionSize == regionSize
                    && this.warp == warp && this.blend == blend
                    && this.weightJungle == weightJungle && this.weightSwamp == weightSwamp
                    && this.weightFungal == weightFungal) {
                return;
            }
            Arrays.fill(valid, false);
            this.generation = generation;
            this.regionSize = regionSize;
            this.warp = warp;
            this.blend = blend;
            this.weightJungle = weightJungle;
            this.weightSwamp = weightSwamp;
            this.weightFungal = weightFungal;
        }
    }

    private static final ThreadLocal<ColumnCache> COLUMN_CACHE = ThreadLocal.withInitial(ColumnCache::new);

    /** Last known world spawn, around which the map is forced to jungle. */
    private static volatile int spawnX, spawnZ;
    private static volatile boolean spawnKnown;

    /**
     * Records the level's spawn position and invalidates the caches when it changed.
     */
    public static void rememberSpawn(ServerLevel level) {
        BlockPos spawn = level.m_220360_();
        // The first call always records the spawn. After that, only a change in x or z invalidates
        // the caches; y is ignored.
        if (!spawnKnown || spawnX != spawn.m_123341_() || spawnZ != spawn.m_123343_()) {
            spawnX = spawn.m_123341_();
            spawnZ = spawn.m_123343_();
            spawnKnown = true;
            invalidateCache();
        }
    }

    /**
     * True inside the jungle area around spawn: always within 0.8 x {@code spawnJungleRadius}, never
     * beyond 1.2 x, and in between up to a seed-dependent wavy boundary.
     */
    private static boolean forcedJungle(long seed, int x, int z) {
        if (!spawnKnown) return false;
        double radius = OvergrownVegetationConfig.COMMON.spawnJungleRadius.get();
        if (radius <= 0) return false;
        double dx = (double) x - spawnX;
        double dz = (double) z - spawnZ;
        double distSq = dx * dx + dz * dz;
        double outer = radius * 1.2;
        if (distSq > outer * outer) return false;
        double inner = radius * 0.8;
        if (distSq < inner * inner) return true;
        // Boundary radius modulated by 3rd and 5th angular harmonics with seed-derived phases.
        double angle = Math.atan2(dz, dx);
        // The low 16 bits of the seed set the 3rd-harmonic phase and bits 16 to 31 set the 5th,
        // each mapped to [0, 2π).
        double phase = (seed & 0xFFFFL) / 65536.0 * Math.PI * 2.0;
        // The amplitudes add up to at most 0.20, so the boundary stays between 0.8 and 1.2 times
        // the radius, matching the inner and outer cutoffs.
        double mod = 0.13 * Math.sin(angle * 3 + phase)
                   + 0.07 * Math.sin(angle * 5 + (seed >>> 16 & 0xFFFFL) / 65536.0 * Math.PI * 2.0);
        double boundary = radius * (1.0 + mod);
        return distSq <= boundary * boundary;
    }

    /** Unblended variant of the region containing the block column. */
    public static OvergrowthVariant variantAt(long seed, int x, int z) {
        if (forcedJungle(seed, x, z)) return OvergrowthVariant.JUNGLE;
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        double[] warped = warp(seed, x, z, cfg);
        double cell = warped[2];
        // Dividing by the cell size gives cell units, in which each cell's jittered point lies
        // inside its own unit square.
        double[] cells = nearestCells(seed, warped[0] / cell, warped[1] / cell);
        return pickVariant(seed, (long) cells[0], cfg);
    }

    /**
     * Variant of a block column with the region blend applied: near a border between two variants, each
     * layer picks the neighbouring variant with a chance that grows towards the border.
     */
    public static OvergrowthVariant blendedVariantAt(ServerLevel level, int x, int z, int layer) {
        return blendedVariantAt(level.m_7328_(), x, z, layer);
    }

    public static OvergrowthVariant blendedVariantAt(long seed, int x, int z, int layer) {
        if (forcedJungle(seed, x, z)) return OvergrowthVariant.JUNGLE;
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        double blend = cfg.overgrowthRegionBlend.get();
        ColumnCache cache = COLUMN_CACHE.get();
        cache.ensureFresh(cfg, blend);

        long col = ChunkPos.m_45589_(x, z);
        // The mix spreads (column, seed) over the table, and the mask keeps the low 14 bits as the
        // slot.
        int idx = (int) HashCommon.mix(col ^ seed) & ColumnCache.MASK;
        OvergrowthVariant first, second;
        double other;
        // The stored seed guards against entries computed for another world.
        if (cache.valid[idx] && cache.keys[idx] == col && cache.seeds[idx] == seed) {
            first = VARIANTS[cache.first[idx]];
            second = VARIANTS[cache.second[idx]];
            other = cache.other[idx];
        } else {
            double[] warped = warp(seed, x, z, cfg);
            double cell = warped[2];
            double[] cells = nearestCells(seed, warped[0] / cell, warped[1] / cell);
            first = pickVariant(seed, (long) cells[0], cfg);
            second = pickVariant(seed, (long) cells[1], cfg);
            other = 0.0D;
            if (blend > 0.0D && first != second) {
                // (d2 - d1) / (2 * edge) is the distance to the bisector of the two cell points in
                // cell units; times cell it is in blocks. The chance is 0.5 at the border and
                // reaches 0 at blend blocks from it. Example: cell 256, blend 32, 16 blocks in
                // gives 0.5 * (1 - 0.5) = 0.25. The max() guards against two coinciding points.
                other = 0.5D * (1.0D - Mth.m_14008_((cells[3] - cells[2]) / (2.0D * Math.max(1.0E-6D, cells[4])) * cell / blend, 0.0D, 1.0D));
            }
            cache.keys[idx] = col;
            cache.seeds[idx] = seed;
            cache.first[idx] = (byte) first.ordinal();
            cache.second[idx] = (byte) second.ordinal();
            cache.other[idx] = other;
            cache.valid[idx] = true;
        }
        if (blend <= 0.0D || first == second) return first;
        // Deterministic roll per column and layer.
        return unit(hash(seed, x, z, 100 + layer)) < other ? second : first;
    }

    public static boolean isSwampAtBlended(ServerLevel level, int x, int z, int layer) {
        return blendedVariantAt(level, x, z, layer).isSwamp();
    }

    /** Domain-warps a block column; returns {warped x, warped z, region cell size}. */
    private static double[] warp(long seed, int x, int z, OvergrownVegetationConfig.Common cfg) {
        // Cells are at least 64 blocks, whatever the configured size.
        double cell = Math.max(64, cfg.overgrowthRegionSize.get());
        double amplitude = cfg.overgrowthRegionWarp.get() * cell;
        double nx = x;
        double nz = z;
        // A near-zero warp skips the noise, so no noise instance is created for this seed.
        if (amplitude > 1.0E-6D) {
            SimplexNoise noise = WARP_NOISE.computeIfAbsent(
                    seed, s -> new SimplexNoise(
                            RandomSource.m_216335_(s ^ 0x5EEDC0DEL)));
            // About 1.7 noise units per cell; for a 256-block cell the scale is about 0.00664.
            double warpScale = 1.7D / cell;
            double wx = noise.m_75464_(x * warpScale, z * warpScale)
                      + 0.35D * noise.m_75464_(x * warpScale * 3.1D + 91.0D, z * warpScale * 3.1D - 47.0D);
            double wz = noise.m_75464_(x * warpScale + 173.0D, z * warpScale + 59.0D)
                      + 0.35D * noise.m_75464_(x * warpScale * 3.1D - 233.0D, z * warpScale * 3.1D + 127.0D);
            nx += wx * amplitude;
            nz += wz * amplitude;
        }
        return new double[] {nx, nz, cell};
    }

    /**
     * Finds the nearest and second-nearest jittered cell points around (nx, nz) in cell space.
     * Returns {nearest cell key, second cell key, squared distance to nearest, squared distance
     * to second, distance between the two points}.
     */
    private static double[] nearestCells(long seed, double nx, double nz) {
        int ixA = Mth.m_14107_(nx);
        int izA = Mth.m_14107_(nz);
        long c1 = 0L, c2 = 0L;
        double d1 = Double.MAX_VALUE, d2 = Double.MAX_VALUE;
        double wx1 = 0.0D, wz1 = 0.0D, wx2 = 0.0D, wz2 = 0.0D;

        // Searches the 3x3 cells around the point's cell. Each point stays inside its own cell, so
        // the nearest one is always among these.
        for (int ix = ixA - 1; ix <= ixA + 1; ix++) {
            for (int iz = izA - 1; iz <= izA + 1; iz++) {
                long h = hash(seed, ix, iz, 0);
                double fx = ix + unit(h);
                // The z jitter uses hash bits 24 to 47 and the x jitter bits 0 to 23, so the two
                // are independent.
                double fy = iz + unit(h >>> 24);
                double ddx = fx - nx;
                double ddy = fy - nz;
                double distance = ddx * ddx + ddy * ddy;
                // Packs ix into the high 32 bits and iz into the low 32 bits; pickVariant splits
                // the key the same way.
                long key = ((long) ix << 32) ^ (iz & 0xFFFFFFFFL);
                if (distance < d1) {
                    // A new nearest point moves the previous nearest into second place.
                    d2 = d1; c2 = c1; wx2 = wx1; wz2 = wz1;
                    d1 = distance; c1 = key; wx1 = fx; wz1 = fy;
                } else if (distance < d2) {
                    d2 = distance; c2 = key; wx2 = fx; wz2 = fy;
                }
            }
        }
        double edge = Math.sqrt((wx2 - wx1) * (wx2 - wx1) + (wz2 - wz1) * (wz2 - wz1));
        return new double[] {c1, c2, d1, d2, edge};
    }

    /**
     * Picks the variant of a region cell by the configured weights; always jungle while swamps are sealed
     * or all weights are zero.
     */
    private static OvergrowthVariant pickVariant(long seed, long cellKey, OvergrownVegetationConfig.Common cfg) {
        if (SealedBiomes.swampSealed()) return OvergrowthVariant.JUNGLE;
        double jungle = Math.max(0.0D, cfg.overgrowthVariantWeightJungle.get());
        double swamp = Math.max(0.0D, cfg.overgrowthVariantWeightSwamp.get());
        double fungal = Math.max(0.0D, cfg.overgrowthVariantWeightFungalSwamp.get());
        double total = jungle + swamp + fungal;
        if (total <= 0.0D) return OvergrowthVariant.JUNGLE;
        // The roll lies in [0, total). Example: weights 2, 1, 1 give total 4; below 2 is jungle,
        // below 3 is swamp, the rest fungal swamp.
        double roll = unit(hash(seed, (int) (cellKey >>> 32), (int) cellKey, 7)) * total;
        if (roll < jungle) return OvergrowthVariant.JUNGLE;
        if (roll < jungle + swamp) return OvergrowthVariant.SWAMP;
        return OvergrowthVariant.FUNGAL_SWAMP;
    }

    private static long hash(long seed, int x, int z, int salt) {
        long h = Long.rotateLeft(seed ^ 0x9E3779B97F4A7C15L ^ x * 0xBF58476D1CE4E5B9L, 23) * 0x94D049BB133111EBL
                ^ z * -2960836687051489901L;
        h = (Long.rotateLeft(h, 31) ^ (h >>> 29)) + salt * 7146057691288625177L;
        h = (h ^ (h >>> 32)) * 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 29);
    }

    /** Low 24 bits of a hash as a value in [0, 1). */
    private static double unit(long h) {
        // Divides by 2^24; the largest result is 0xFFFFFF / 0x1000000, just below 1.
        return (double) (h & 0xFFFFFFL) / 0x1000000L;
    }

    private OvergrowthRegionMap() {}
}
