package com.veltera.overgrownvegetation.sky;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * Cloud coverage, storm selection and cloud column queries for the sky.
 */
public final class CloudSky {

    /**
     * Per-thread depth of raw weather reads; while it is above zero,
     * {@link #readingRawWeather()} reports true. A ThreadLocal counter (not a boolean)
     * so nested reads restore correctly.
     */
    private static final ThreadLocal<int[]> RAW_WEATHER = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * True while any withRawWeather, rawRain or rawThunder call on this thread is still running,
     * at any nesting depth.
     */
    public static boolean readingRawWeather() {
        return RAW_WEATHER.get()[0] > 0;
    }

    public static boolean withRawWeather(BooleanSupplier read) {
        int[] depth = RAW_WEATHER.get();
        // The decrement sits in finally, so the depth is restored even when the read throws.
        depth[0]++;
        try {
            return read.getAsBoolean();
        } finally {
            depth[0]--;
        }
    }

    /** Rain and thunder strength, read while the raw-weather guard is held. */
    public static float rawRain(net.minecraft.world.level.Level level, float partialTick) {
        int[] depth = RAW_WEATHER.get();
        depth[0]++;
        try {
            // Read under the guard so code that checks readingRawWeather() can tell this read
            // apart from others.
            return level.m_46722_(partialTick);
        } finally {
            depth[0]--;
        }
    }

    public static float rawThunder(net.minecraft.world.level.Level level, float partialTick) {
        int[] depth = RAW_WEATHER.get();
        depth[0]++;
        try {
            return level.m_46661_(partialTick);
        } finally {
            depth[0]--;
        }
    }

    /** Dev override for the coverage, 0..1; negative = no override. */
    public static volatile float devCoverage = -1f;

    /** Storm chance at {@link #STORM_FULL} coverage and above. */
    public static final float STORM_MAX_CHANCE = 0.35f;
    /** Storm chance at {@link #STORM_FROM} coverage. */
    public static final float STORM_MIN_CHANCE = 0.03f;
    /** The coverage where the storm chance reaches {@link #STORM_MAX_CHANCE}. */
    public static final float STORM_FULL = 0.9f;

    /** The coverage where the storm chance starts to rise. */
    public static final float STORM_FROM = 0f;

    /** The default share of storms that are giant storms, used when
     *  {@link CloudShape#giantChance} is unset. */
    public static final float GIANT_SHARE = 0.12f;

    /** Cloud coverage, 0..1: the dev override, else the shape's fixed coverage if set, else
     *  derived from day time, rain and thunder, pushed towards at least 0.97 while rain approaches. */
    public static float coverage(Level level, float partialTick) {
        // The dev override wins over everything and is not clamped.
        if (devCoverage >= 0f) return devCoverage;
        double fixed = CloudShape.current().coverage();
        if (fixed >= 0.0) return (float) fixed;
        float coverage = CloudField.coverage(level.m_46468_(), rawRain(level, partialTick),
                rawThunder(level, partialTick));
        float preRain = CloudWeather.preRain(level, partialTick);
        // Lerp towards at least 0.97 by preRain; it never lowers coverage. E.g. coverage 0.5 and
        // preRain 0.5 give 0.5 + 0.5 * 0.47 = 0.735.
        return preRain > 0f ? Mth.m_14179_(preRain, coverage, Math.max(coverage, 0.97f)) : coverage;
    }

    public static int style() {
        return CloudShape.current().style();
    }

    /** Chance of a storm, smoothstepped from {@link #STORM_MIN_CHANCE} to
     *  {@link #STORM_MAX_CHANCE} as coverage rises from {@link #STORM_FROM} to
     *  {@link #STORM_FULL}. */
    public static float stormChance(float coverage) {
        CloudShape sh = CloudShape.current();
        if (sh.storms() <= 0f) return 0f; // storms off: a strength of exactly 0, overriding any
                                          // stormChance override
        float t = Mth.m_14036_((coverage - STORM_FROM) / (STORM_FULL - STORM_FROM), 0f, 1f);
        // Smoothstep of t. E.g. coverage 0.45 gives t 0.5, s 0.5, and a chance of 0.03 + 0.5 *
        // 0.32 = 0.19.
        float s = t * t * (3f - 2f * t);
        // a set stormChance pins the chance regardless of weather (still gated
        // by "storms" above); unset, it grows with the weather
        return sh.stormChance() >= 0f ? sh.stormChance()
                : Mth.m_14179_(s, STORM_MIN_CHANCE, STORM_MAX_CHANCE);
    }

    /**
     * The coverage used for storm selection, rounded to steps of 1/50 so the storm set
     * only changes in steps while the coverage itself stays continuous.
     */
    public static float stormCoverage(float coverage) {
        final float STEP = 50f;
        // E.g. 0.437 * 50 = 21.85, which rounds to 22 and gives 0.44.
        return Math.round(coverage * STEP) / STEP;
    }

    /** The share of storms that are giant storms: the shape's giantChance if set, else
     *  {@link #GIANT_SHARE}. */
    public static float giantChance() {
        float override = CloudShape.current().giantChance();
        return override >= 0f ? override : GIANT_SHARE;
    }

    /** The storms inside the given field-space box, selected at the stepped coverage. */
    public static List<CloudField.Storm> storms(Level level, float coverage,
            double minX, double minZ, double maxX, double maxZ) {
        float storm = stormCoverage(coverage);
        float chance = stormChance(storm);
        if (chance <= 0f) return List.of();
        // Second smoothstep, over coverage 0..0.7. E.g. stepped coverage 0.35 gives curve 0.5,
        // factor 0.65 and a giant share of 0.12 * 0.65 = 0.078 by default.
        float t = Mth.m_14036_(storm / 0.7f, 0f, 1f);
        float curve = t * t * (3f - 2f * t);
        // the giant share scales from 30% up to its full value as coverage rises towards 0.7
        float giantChance = giantChance() * Mth.m_14179_(curve, 0.3f, 1f);
        return CloudField.storms(minX, minZ, maxX, maxZ, level.m_46468_(), chance,
                STORM_FROM, giantChance, style(), storm);
    }

    /** Size of the field cells {@link #stormsNear} caches storm lists by; larger radii bypass the cache. */
    private static final double NEAR_CELL = 2048.0;

    /**
     * The shape is part of the key (record equality by components), so a new override or table
     * misses old entries. The coverage is held as an integer step so float noise cannot split
     * keys.
     */
    private record NearKey(String dim, int cx, int cz, long time, int coverage, CloudShape shape, long seed, boolean client) {}

    /** Cached storm lists per dimension, field cell, time bucket, coverage step, shape, seed
     *  and side; cleared once it holds more than 64 entries. */
    private static final Map<NearKey, List<CloudField.Storm>> NEAR = new ConcurrentHashMap<>();

    public static void clearNearCache() { NEAR.clear(); }

    public static List<CloudField.Storm> stormsNear(Level level, double px, double pz,
            float partialTick, double radius) {
        long time = level.m_46467_();
        double fx = CloudField.fieldX(px, time, partialTick);
        double fz = CloudField.fieldZ(pz, time, partialTick);
        float coverage = coverage(level, partialTick);
        // Boxes wider than a cell are not cached and are rebuilt on every call.
        if (radius > NEAR_CELL) {
            return storms(level, coverage, fx - radius, fz - radius, fx + radius, fz + radius);
        }
        // Cell indices are floored, so negative positions get their own cells, not cell 0.
        int cx = Mth.m_14107_(fx / NEAR_CELL), cz = Mth.m_14107_(fz / NEAR_CELL);
        int cov = Math.round(stormCoverage(coverage) * 50f);
        NearKey key = new NearKey(level.m_46472_().m_135782_().toString(), cx, cz,
                level.m_46468_() / 100L, cov, CloudShape.current(), CloudField.seed(), level.m_5776_());
        List<CloudField.Storm> cached = NEAR.get(key);
        if (cached != null) return cached;
        // A whole-map clear past 64 entries, not eviction; concurrent callers can briefly push it
        // slightly past the limit.
        if (NEAR.size() > 64) NEAR.clear();
        // A full cell of margin on every side makes the box cover 3x3 cells, so any query of
        // radius up to NEAR_CELL from a point in this cell stays inside it.
        double margin = NEAR_CELL;
        List<CloudField.Storm> result = storms(level, coverage,
                cx * NEAR_CELL - margin, cz * NEAR_CELL - margin,
                (cx + 1) * NEAR_CELL + margin, (cz + 1) * NEAR_CELL + margin);
        NEAR.put(key, result);
        return result;
    }

    /** Block size of the coarse cell {@link #columnRendered} samples for styles 2 and up. */
    public static final int FLOOR_CELL = 24;

    /** The combined y-extent of the floor column and every storm column at this spot,
     *  or null where there is none. */
    public static int[] columnAt(Level level, double px, double pz, float partialTick) {
        int[] floor = floorAt(level, px, pz, partialTick);
        int[] span = stormSpan(level, px, pz, partialTick);
        if (floor == null) return span;
        if (span == null) return floor;
        // Both present: the union of the two extents.
        return new int[] { Math.min(floor[0], span[0]), Math.max(floor[1], span[1]) };
    }

    /**
     * The cell column that renders at field position {@code (fx, fz)}, without storms.
     */
    public static CloudField.Column columnRendered(double fx, double fz, float threshold,
            float coverage, int style) {
        return columnRendered(fx, fz, threshold, coverage, style, List.of());
    }

    /** As above, with the given storms: a cell whose centre a storm base covers gives
     *  the fixed column {@code Column(1, 0, 0)}. */
    public static CloudField.Column columnRendered(double fx, double fz, float threshold,
            float coverage, int style, List<CloudField.Storm> storms) {
        if (style >= 2) {
            // One 24-block coarse cell spans three 8-block fine cells; f / 2 = 1 picks the middle
            // one. E.g. fx 50 gives coarse cell 2 (blocks 48..71) and fine cell 7 (56..63).
            int f = 3;
            int ix = Mth.m_14107_(fx / FLOOR_CELL), iz = Mth.m_14107_(fz / FLOOR_CELL);
            if (!storms.isEmpty() && CloudField.baseCovers(storms,
                    (ix + 0.5) * FLOOR_CELL, (iz + 0.5) * FLOOR_CELL))
                return new CloudField.Column(1, 0, 0f);
            CloudField.Column column = CloudField.column(
                    ix * f + f / 2, iz * f + f / 2, threshold, coverage, storms, style);
            if (footColumn(column)) {
                // a foot column: resample at the fine 8-block cell instead
                return CloudField.column(Mth.m_14107_(fx / 8), Mth.m_14107_(fz / 8),
                        threshold, coverage, storms, style);
            }
            return column;
        }
        int ix = Mth.m_14107_(fx / 8), iz = Mth.m_14107_(fz / 8);
        if (!storms.isEmpty() && CloudField.baseCovers(storms,
                (ix + 0.5) * 8, (iz + 0.5) * 8))
            return new CloudField.Column(1, 0, 0f);
        return CloudField.column(ix, iz, threshold, coverage, storms, style);
    }

    /** Whether the column is a foot column: present, with its top above the cloud base
     *  plus the floor thickness. */
    public static boolean footColumn(CloudField.Column column) {
        // 300 is the cloud base y used throughout this class.
        return column.present() && column.top() > 300.0f + CloudField.floorThickness();
    }

    /** The [base, top] y-extent of the floor column at (px, pz), or null where there is
     *  no cloud. */
    public static int[] floorAt(Level level, double px, double pz, float partialTick) {
        float coverage = coverage(level, partialTick);
        if (coverage <= 0f) return null;
        long time = level.m_46467_();
        float threshold = CloudField.threshold(coverage);
        double fx = CloudField.fieldX(px, time, partialTick);
        double fz = CloudField.fieldZ(pz, time, partialTick);
        CloudField.Column column = columnRendered(fx, fz, threshold, coverage, style(),
                stormsNear(level, px, pz, partialTick, 64));
        return column.present() ? new int[] { column.bottom(), column.top() } : null;
    }

    /** True when the point is inside any cloud: the floor column or a storm
     *  ({@link #insideStorm}). */
    public static boolean insideCloud(Level level, double px, double py, double pz,
            float partialTick) {
        int[] column = floorAt(level, px, pz, partialTick);
        return (column != null && py >= column[0] && py <= column[1])
                || insideStorm(level, px, py, pz, partialTick);
    }

    /** The cumulus thickness at world (px, pz) (see {@link CloudField#cumulusThickness})
     *  for the current coverage. */
    public static float cumulusAt(Level level, double px, double pz, float partialTick) {
        long time = level.m_46467_();
        return CloudField.cumulusThickness(
                CloudField.fieldX(px, time, partialTick),
                CloudField.fieldZ(pz, time, partialTick),
                coverage(level, partialTick));
    }

    /**
     * The tallest storm core (kind 0 or 2) whose column covers (px, pz), or null when
     * none does. Congestus cells count only when {@code live} is set.
     */
    public static CloudField.Storm stormAt(Level level, double px, double pz, float pt, boolean live) {
        long time = level.m_46467_();
        double fx = CloudField.fieldX(px, time, pt);
        double fz = CloudField.fieldZ(pz, time, pt);
        CloudField.Storm best = null;
        for (CloudField.Storm storm : stormsNear(level, px, pz, pt, 64)) {
            // Only kinds 0 and 2 count as cores here.
            if (storm.kind() != 0 && storm.kind() != 2) continue;
            if (!live && storm.congestus()) continue;
            if (stormSpan(storm, fx, fz) == null) continue;
            if (best == null || storm.topY() > best.topY()) best = storm;
        }
        return best;
    }

    public static boolean insideStorm(Level level, double px, double py, double pz, float partialTick) {
        // Storm puffs are only tested from the cloud base up.
        if (py < 300.0) return false;
        long time = level.m_46467_();
        double fx = CloudField.fieldX(px, time, partialTick);
        double fz = CloudField.fieldZ(pz, time, partialTick);
        for (CloudField.Storm storm : stormsNear(level, px, pz, partialTick, 64)) {
            double reach = storm.reach();
            // A cheap box reject before the puff test.
            if (Math.abs(fx - storm.x()) > reach || Math.abs(fz - storm.z()) > reach) continue;
            // The 40-block allowance matches the top limit that stormSpan scans.
            if (py > storm.topY() + 40.0) continue;
            if (CloudField.inside(CloudField.puffs(storm), fx, py, fz)) return true;
        }
        return false;
    }

    /** True when the point is below the cloud base under cumulus, or below the column of
     *  a kind-5 storm. */
    public static boolean underCumulus(Level level, double px, double py, double pz, float partialTick) {
        if (py < 300.0 && cumulusAt(level, px, pz, partialTick) > 0f) return true;
        long time = level.m_46467_();
        double fx = CloudField.fieldX(px, time, partialTick);
        double fz = CloudField.fieldZ(pz, time, partialTick);
        for (CloudField.Storm storm : stormsNear(level, px, pz, partialTick, 64)) {
            if (storm.kind() != 5) continue;
            int[] span = stormSpan(storm, fx, fz);
            if (span != null && py < span[0]) return true;
        }
        return false;
    }

    /** True when the point is below the column of a storm of kind 0 or 2, or of kind 3
     *  without an anvil. */
    public static boolean underStorm(Level level, double px, double py, double pz, float partialTick) {
        long time = level.m_46467_();
        double fx = CloudField.fieldX(px, time, partialTick);
        double fz = CloudField.fieldZ(pz, time, partialTick);
        for (CloudField.Storm storm : stormsNear(level, px, pz, partialTick, 64)) {
            boolean counts = storm.kind() == 0 || storm.kind() == 2 || (storm.kind() == 3 && !storm.anvil());
            if (!counts) continue;
            int[] span = stormSpan(storm, fx, fz);
            if (span != null && py < span[0]) return true;
        }
        return false;
    }

    /** The combined [base, top] y-extent of every nearby storm column at (px, pz), or null
     *  where there is none. */
    public static int[] stormSpan(Level level, double px, double pz, float partialTick) {
        long time = level.m_46467_();
        double fx = CloudField.fieldX(px, time, partialTick);
        double fz = CloudField.fieldZ(pz, time, partialTick);
        int base = Integer.MAX_VALUE, top = Integer.MIN_VALUE;
        for (CloudField.Storm storm : stormsNear(level, px, pz, partialTick, 64)) {
            int[] span = stormSpan(storm, fx, fz);
            if (span != null) { base = Math.min(base, span[0]); top = Math.max(top, span[1]); }
        }
        // The sentinels leave base > top when no storm contributed, giving null.
        return base <= top ? new int[] { base, top } : null;
    }

    /** One storm's [base, top] column at field (px, pz), sampled every 8 blocks, or null
     *  where it has no puffs. */
    public static int[] stormSpan(CloudField.Storm storm, double px, double pz) {
        double reach = storm.reach();
        if (Math.abs(px - storm.x()) > reach || Math.abs(pz - storm.z()) > reach) return null;
        List<CloudField.Puff> puffs = CloudField.puffs(storm);
        int base = Integer.MAX_VALUE, top = Integer.MIN_VALUE;
        // Each sample at 304, 312, ... stands for the 8-block slab y - 4..y + 4, so spans align to
        // 300 + 8k. E.g. hits at 304 and 320 give [300, 324].
        for (int y = 304; y <= storm.topY() + 40; y += 8) {
            if (CloudField.inside(puffs, px, y, pz)) {
                base = Math.min(base, y - 4);
                top = Math.max(top, y + 4);
            }
        }
        return base <= top ? new int[] { base, top } : null;
    }

    private CloudSky() {}
}
