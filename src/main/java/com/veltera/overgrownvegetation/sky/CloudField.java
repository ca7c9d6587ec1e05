/*
 * Builds a procedural cloud sky from one seed: a noise density deck with gaps, a time-varying set
 * of storm bodies placed on hashed grid cells, and the sets of ellipsoid puffs that give each
 * storm its 3-D shape. build() creates five simplex bands and two sorted sample tables;
 * threshold() and floorKeep() use these tables to turn a coverage fraction into a noise cut-off,
 * and hash01 supplies every per-cell roll, so all of them change with the seed. Callers shift
 * world positions by the drift through fieldX/fieldZ, take coverage from coverage(), gather
 * storms() for an area, then query column(), landscape(), puffs(), inside(), baseCovers() or
 * shadowLine(). The shared mutable state is the seed and noise, the two drift sources, the
 * developer overrides, the nest id sets and the puff and index caches; setSeed and setRealSky
 * clear the caches that depend on them.
 */
package com.veltera.overgrownvegetation.sky;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.SimplexNoise;

/**
 * All state is static. The mutable fields are volatile or concurrent collections, and the two
 * setters that clear caches are synchronized.
 */
public final class CloudField {
    // Base of every cloud body and top of the plain low deck.
    public static final int LOW_BASE = 300;
    /**
     * column() starts every deck column from this top; only a cloud sea around a giant raises it,
     * up to SEA_TOP.
     */
    public static final int LOW_TOP = 350;
    public static final int STORM_TOP = 1200;
    /**
     * Giants get a top between GIANT_TOP - 400 and GIANT_TOP, so 2600 to 3000.
     */
    public static final int GIANT_TOP = 3000;
    /**
     * A giant's radius is GIANT_RADIUS_MIN plus up to GIANT_RADIUS_SPAN, so 1300 to 1700 blocks.
     */
    public static final float GIANT_RADIUS_MIN = 1300.0F;
    public static final float GIANT_RADIUS_SPAN = 400.0F;
    // Minimum centre-to-centre distance between two giants that are both kept.
    public static final double GIANT_SPACING = 6000.0D;
    public static final int STYLE_SWARM = 1;
    public static final int STYLE_VALLEY = 2;
    public static final int STYLE_MAZE = 3;
    public static final int KIND_TOWER = 2;
    public static final int KIND_RIDGE = 3;
    public static final int KIND_FLOAT = 4;
    public static final int KIND_CUMULUS = 5;
    public static final int TOWER_GRID = 640;
    static final double TOWER_LIFE_MIN = 7000.0D;
    static final double TOWER_LIFE_MAX = 13000.0D;
    static final float TOWER_DENSITY = 0.75F;
    static final float MAMMATUS_CHANCE = 0.7F;
    static final int MAMMATUS_MAX = 160;
    /**
     * Horizontal shift per block of height along the steady wind's unit vector; main towers use it
     * in full, small towers at 60%.
     */
    public static final double TOWER_LEAN = 0.1D;
    /**
     * Puffs and bubbles smaller than this radius are dropped, which also ends a tower's stack once
     * its taper gets this thin.
     */
    static final float MIN_PUFF = 26.0F;
    public static final int STORM_GRID = 2048;
    public static final double SEA_RADIUS = 4500.0D;
    /**
     * column() raises its top towards this height in proportion to the sea weight.
     */
    public static final int SEA_TOP = 640;
    public static final int FLOOR_TOP = 365;
    static final double LIFE_MIN = 20_000D;
    static final double LIFE_MAX = 36_000D;
    static final float PRESENCE_SOFT = 0.05F;
    /**
     * Coverage at which the floor is fully closed: floorOpen reaches 0 here and floorAmount stops
     * thinning the coverage.
     */
    public static final float FLOOR_FULL_AT = 0.9F;
    /**
     * Floor hills are scaled to this share at zero coverage and to the full height once coverage
     * reaches FLOOR_FULL_AT.
     */
    static final float FLOOR_THIN = 0.45F;
    static final float CUMULUS_MAX = 60.0F;
    static final float CUMULUS_GAIN = 1.1F;
    /**
     * Horizontal size of one column cell; column() samples at the cell centre, (w + 0.5) *
     * CELL_XZ.
     */
    public static final int CELL_XZ = 8;
    public static final int CELL_Y = 4;
    /**
     * Steady wind per tick; windX/windZ add the gusts on top, and buildPuffs and anvil lean along
     * the unit vector of this pair.
     */
    public static final double WIND_X = 0.046D;
    public static final double WIND_Z = 0.019D;

    /**
     * Both drift sources are volatile and read once into a local in current(), so a concurrent
     * setter cannot null the value between the check and the call.
     */
    private static volatile Drift drift = null;
    private static volatile Drift serverDrift = null;
    public static final long DEFAULT_SEED = 0xC10D5EEDL;

    /**
     * Passing null falls back to the server drift or to LEGACY.
     */
    public static void setDrift(Drift d) { drift = d; }

    public static void setServerDrift(Drift d) { serverDrift = d; }

    // Client drift wins, then the server's, then the built-in gust model.
    private static Drift current() {
        Drift d = drift; if (d != null) return d;
        Drift s = serverDrift; return s != null ? s : LEGACY;
    }

    /**
     * Total horizontal offset of the cloud field at a fractional tick; fieldX subtracts it from a
     * world coordinate.
     */
    public static double offsetX(double tick) {
        return current().x(tick);
    }

    public static double offsetZ(double tick) {
        return current().z(tick);
    }

    // Gust terms layered on the steady wind: amplitude, angular frequency per tick, phase.
    private static final double[] GUST_AMP = {0.025D, 0.012D, 0.01D};
    /**
     * A negative frequency turns that gust term the opposite way round; windX and the legacy
     * offsets both divide by these values, so none may be zero.
     */
    private static final double[] GUST_OMEGA = {0.0002026833970057931D, -0.00045862666475763404D, 5.370243852290245E-5D};
    private static final double[] GUST_PHASE = {1.3D, 4.1D, 2.6D};

    /**
     * Gust amplitudes add up to 0.047, so the X wind stays between about -0.001 and 0.093 blocks
     * per tick around the steady 0.046.
     */
    public static double windX(double t) {
        double w = WIND_X;
        for (int i = 0; i < GUST_AMP.length; i++) w += GUST_AMP[i] * Math.cos(GUST_OMEGA[i] * t + GUST_PHASE[i]);
        return w;
    }

    public static double windZ(double t) {
        double w = WIND_Z;
        for (int i = 0; i < GUST_AMP.length; i++) w += GUST_AMP[i] * Math.sin(GUST_OMEGA[i] * t + GUST_PHASE[i]);
        return w;
    }

    // Drift that integrates windX/windZ exactly.
    public static final Drift LEGACY = new Drift() {
        @Override
        public double x(double t) {
            return legacyOffsetX(t);
        }

        @Override
        public double z(double t) {
            return legacyOffsetZ(t);
        }
    };

    /**
     * Each gust term is the integral of A cos(wt + p) from 0 to t, which is A/w (sin(wt + p) - sin
     * p); the linear term integrates the steady wind.
     */
    public static double legacyOffsetX(double t) {
        double x = WIND_X * t;
        for (int i = 0; i < GUST_AMP.length; i++) x += GUST_AMP[i] / GUST_OMEGA[i] * (Math.sin(GUST_OMEGA[i] * t + GUST_PHASE[i]) - Math.sin(GUST_PHASE[i]));
        return x;
    }

    /**
     * Same integral for the sine gusts: the integral of A sin(wt + p) from 0 to t is -A/w (cos(wt
     * + p) - cos p).
     */
    public static double legacyOffsetZ(double t) {
        double z = WIND_Z * t;
        for (int i = 0; i < GUST_AMP.length; i++) z -= GUST_AMP[i] / GUST_OMEGA[i] * (Math.cos(GUST_OMEGA[i] * t + GUST_PHASE[i]) - Math.cos(GUST_PHASE[i]));
        return z;
    }

    // All noise bands derive from this seed.
    private static volatile long SEED = DEFAULT_SEED;

    /**
     * All five bands are drawn one after another from one RandomSource in build(); changing the
     * order changes every shape for a given seed.
     */
    private static volatile SimplexNoise BIG, MID, SMALL, PUFF, BASE;
    private static volatile float[] QUANTILES;
    private static volatile float[] GAP_QUANTILES;
    public static final double REGION_SCALE = 9000.0D;
    public static final float REGION_AMP = 0.8F;
    static final double GIANT_SEA_SCALE = 0.5D;
    static final double RIDGE_LINK = 2500.0D;
    static final int RIDGE_MAX = 3;
    static final double REAL_LINK = 1100.0D;
    static final float REAL_GAP_SHARE = 0.4F;
    static final int REAL_FLOAT_Y = 560;
    static final float ARCH_SHARE = 0.8F;
    static final double RIDGE_PEAK_EVERY = 800.0D;
    static final double ARCH_GAP = 1.5D;
    static final int CUMULUS_GRID = 1600;
    static final float CUMULUS_SHARE = 0.6F;
    static final float CUMULUS_FULL_BELOW = 0.2F;
    static final float CUMULUS_GONE_AT = 0.35F;
    static final int FLOAT_GRID = 700;
    static final float FLOAT_DENSITY = 0.55F;
    static final int FLOAT_LOW = 450;
    static final int FLOAT_HIGH = 1000;

    static {
        // Runs at class initialisation, so the noise fields and quantile tables exist before any
        // static method reads them.
        build(DEFAULT_SEED);
    }

    public static long seed() {
        return SEED;
    }

    /**
     * Synchronized so two seed changes cannot interleave their builds; an equal seed returns at
     * once and keeps the caches.
     */
    public static synchronized void setSeed(long seed) {
        if (seed == SEED) return;
        build(seed);
        // Cached puff sets and their indexes were built with the old noise, so both are dropped.
        PUFFS.clear();
        PuffIndex.clear();
    }

    /**
     * Creates the noise bands, then samples them to build the sorted quantile tables, and
     * publishes SEED last.
     */
    private static void build(long seed) {
        RandomSource rng = RandomSource.m_216335_(seed);
        SimplexNoise big = new SimplexNoise(rng);
        SimplexNoise mid = new SimplexNoise(rng);
        SimplexNoise small = new SimplexNoise(rng);
        SimplexNoise puff = new SimplexNoise(rng);
        SimplexNoise base = new SimplexNoise(rng);
        BIG = big;
        MID = mid;
        SMALL = small;
        PUFF = puff;
        BASE = base;
        // Sampled distributions of density and gap noise; coverage maps to a threshold through them.
        int n = 4096;
        float[] q = new float[n];
        // A second RandomSource, seeded differently, supplies the sample positions, so sampling
        // never advances the generator that built the bands.
        RandomSource jitter = RandomSource.m_216335_(seed ^ 0x5A5A5A5AL);
        for (int i = 0; i < n; i++) {
            // Positions are spread uniformly over a square of plus or minus 20000 blocks;
            // density() already reads the new bands through the static fields assigned above.
            q[i] = density(jitter.m_188500_() * 40_000D - 20_000D, jitter.m_188500_() * 40_000D - 20_000D);
        }
        Arrays.sort(q);
        float[] gq = new float[n];
        for (int i = 0; i < n; i++) {
            gq[i] = gapNoise(jitter.m_188500_() * 40_000D - 20_000D, jitter.m_188500_() * 40_000D - 20_000D);
        }
        Arrays.sort(gq);
        // The tables are assigned only after they are filled and sorted, so a reader never sees a
        // half-built array.
        QUANTILES = q;
        GAP_QUANTILES = gq;
        SEED = seed;
    }

    /**
     * Gap noise comes from the BASE band at a 900-block scale, with offsets that keep it apart
     * from other samples of the same band.
     */
    private static float gapNoise(double x, double z) {
        return (float) BASE.m_75464_(x / 900D + 113D, z / 900D - 57D);
    }

    // Regional humidity in [-1, 1]: positive is a humid region, negative an arid one.
    public static float region(double x, double z) {
        // The sum mixes a 9000-block band at weight 0.7 with a 4050-block band at weight 0.3; the
        // factor 1.4 stretches it so whole regions reach the limits.
        return Mth.m_14036_((float) (0.7D * MID.m_75464_(x / 9_000D + 311D, z / 9_000D - 97D) + 0.3D * SMALL.m_75464_(x / 4_050D - 51D, z / 4_050D + 17D)) * 1.4F, -1F, 1F);
    }

    // Storm-chance multiplier for a region, between 0.15 and 1.35.
    public static float regionStorms(double x, double z) {
        return Mth.m_14179_(smooth((region(x, z) + 0.8F) / 1.4F), .15F, 1.35F);
    }

    /**
     * One cache per thread, so lookups need no locking.
     */
    private static final ThreadLocal<RegionCache> REGION_CACHE = ThreadLocal.withInitial(RegionCache::new);

    // regionStorms at a grid cell centre, cached per thread when the cell packs into a key.
    static float regionStormsCell(int x, int z, int step) {
        // Coordinates must fit the 24-bit signed fields and step the 16-bit field; anything else
        // is computed directly and not cached.
        if (Math.abs(x) >= 1 << 23 || Math.abs(z) >= 1 << 23 || step <= 0 || step >= 0xFFFF) {
            return regionStorms((x + 0.5D) * step, (z + 0.5D) * step);
        }
        // x fills bits 40 to 63, z bits 16 to 39 and step the low 16 bits. For x = -1, z = 2, step
        // = 820 the key is 0xFFFFFF0000020334.
        long key = ((long) (x & 0x00FF_FFFF) << 40) | ((long) (z & 0x00FF_FFFF) << 16) | step;
        RegionCache cache = REGION_CACHE.get();
        // A seed change invalidates every cached value, so the whole thread cache is emptied
        // before use.
        if (cache.seed != SEED) {
            Arrays.fill(cache.keys, -1L);
            cache.seed = SEED;
        }
        // Fibonacci hashing spreads neighboring integer coordinates across top-12 buckets instead
        // of letting the regular [x:24][z:24][step:16] packing collide into the low bits.
        int index = (int) ((key * 0x9E3779B97F4A7C15L) >>> 52);
        // The cache is direct-mapped: a key that lands on an occupied slot overwrites it, and a
        // later miss just recomputes the value.
        if (cache.keys[index] == key) return cache.values[index];
        float storms = regionStorms((x + 0.5D) * step, (z + 0.5D) * step);
        cache.keys[index] = key;
        cache.values[index] = storms;
        return storms;
    }

    /**
     * Parallel key and value arrays tagged with the seed they were filled under.
     */
    private static final class RegionCache {
        static final int SIZE = 4096;
        final long[] keys = new long[SIZE];
        final float[] values = new float[SIZE];
        /**
         * Starts with the current seed, so a fresh cache is not cleared again on first use.
         */
        long seed = SEED;

        RegionCache() {
            // -1 marks an empty slot; no real key can equal it because its low 16 bits hold a step
            // below 0xFFFF.
            Arrays.fill(keys, -1L);
        }
    }

    /**
     * Gives the cloud field's total offset at a fractional tick, not a speed.
     */
    public interface Drift {

        double x(double t);

        double z(double t);
    }

    public static float floorOpen(float a) {
        // Share of the floor left open. Coverage 0.45 gives 1 - 0.45 / 0.9 = 0.5; coverage 0.9 or
        // more gives 0.
        return Mth.m_14036_(1F - a / FLOOR_FULL_AT, 0F, 1F);
    }

    // Coverage shifted by regional humidity; the shift fades out towards full overcast.
    public static float regional(float a, double x, double z) {
        // With a = 0.5 the fade term is 0, so region 0.5 lifts coverage to 0.5 * 1.4 = 0.7; from a
        // = 0.9 up, region no longer changes the value.
        return Mth.m_14036_(a * (1F + 0.8F * (1F - smooth((a - 0.7F) / 0.2F)) * region(x, z)), 0F, 1F);
    }

    static float floorAmount(float amount) {
        // Part of the coverage that goes into the floor: the factor rises from 0.35 to 1 as
        // coverage goes from 0 to FLOOR_FULL_AT.
        return amount * Mth.m_14179_(smooth(amount / FLOOR_FULL_AT), 0.35F, 1F);
    }

    static float cumulusAmount(float amount) {
        // What the floor leaves goes to cumulus, boosted by 1.1 and faded out between coverage 0.6
        // and 0.9. For 0.3: the floor takes about 0.155, leaving cumulus 0.145 * 1.1 = 0.16.
        return Math.max(0F, amount - floorAmount(amount)) * 1.1F * (1F - smooth((amount - 0.6F) / 0.3F));
    }

    /**
     * Styles 2 and 3 keep cumulus heads no taller than the floor deck.
     */
    public static float cumulusThickness(double x, double z, float a) {
        float cumulus = cumulusTop(x, z, a);
        return CloudShape.current().style() >= 2 ? Math.min(cumulus, floorThickness()) : cumulus;
    }

    /**
     * Height of a cumulus head above the base: 0 where the density sits below the cut-off for the
     * cumulus share of the regional coverage.
     */
    public static float cumulusTop(double x, double z, float a) {
        float cumulusA = cumulusAmount(regional(a, x, z));
        if (cumulusA <= 0.002F) return 0F;
        float threshold = threshold(cumulusA);
        float d = density(x, z);
        if (d <= threshold) return 0F;
        // Density 0.10 above the cut-off counts as a full head.
        float t = (d - threshold) / 0.10F;
        // The lowest fifth of that band is cut, so a head starts with a step of at least 8 blocks
        // rather than a sliver.
        if (t < 0.2F) return 0F;
        t = Mth.m_14036_((t - 0.2F) / 0.8F, 0F, 1F);
        float puff = (float) PUFF.m_75464_(x / 20D, z / 20D);
        // For d - threshold = 0.05: t = 0.5, which remaps to 0.375, giving 8 + 0.555 * 52, about
        // 37 blocks, plus 2.25 times the puff noise.
        return 8F + (float) Math.pow(t, .6D) * 52F + 6F * puff * t;
    }

    // 1 where the floor stays closed, 0 inside a gap.
    static float floorKeep(double x, double z, float a) {
        // Coverage here goes through the regional shift and the floor share before it becomes the
        // open fraction.
        float open = floorOpen(floorAmount(regional(a, x, z)));
        if (open <= .002F) return 1F;
        if (open >= .998F) return 0F;
        // With half of the floor open the cut-off is the median of the gap samples, so roughly
        // half of all points fall into gaps.
        float threshold = GAP_QUANTILES[Mth.m_14045_((int) (open * (GAP_QUANTILES.length - 1)), 0, GAP_QUANTILES.length - 1)];
        // The 0.12 band softens the gap edges instead of cutting them hard.
        return smooth((gapNoise(x, z) - threshold) / .12F);
    }

    /**
     * One cloud body. kind 0 is a main storm, 1 a thin line, KIND_TOWER a small tower, KIND_RIDGE
     * a ridge, KIND_FLOAT a floating cluster and KIND_CUMULUS a fair cumulus; x2/z2 hold the far
     * end for lines and ridges and the cluster centre for floats.
     */
    public record Storm(double x, double z, float radius, int top, boolean anvil, boolean giant, float maturity, long id, int style, int kind, double x2, double z2) {

        public Storm(double x, double z, float radius, int top, boolean anvil, boolean giant, float maturity, long id, int style) {
            // Shorter form for main storms: kind 0, with the end point equal to the centre.
            this(x, z, radius, top, anvil, giant, maturity, id, style, 0, x, z);
        }

        public int topY() {
            // Only float, ridge and line tops are fixed; every other kind grows with maturity from
            // 360 to the stored top.
            if (kind == KIND_FLOAT) return top + Math.round(radius * 0.6F);
            if (kind == KIND_RIDGE) return top + Math.round(radius) + (top - LOW_BASE);
            // kind 1: a thin line from (x, z) to (x2, z2)
            if (kind == 1) return top + Math.round(radius);
            // top 1100 at maturity 0.5 gives 360 + round(0.5 * 740) = 730; at maturity 1 it
            // reaches top.
            return 360 + Math.round(maturity * (top - LOW_BASE - 60));
        }

        public boolean congestus() {
            return kind == KIND_TOWER;
        }

        public float bodyRadius() {
            // Body radius grows from 55% of radius at maturity 0 to the full radius at maturity 1.
            return radius * (0.55F + 0.45F * maturity);
        }

        public double reach() {
            // Used as a square half-width around (x, z) when culling. Lines and ridges add their
            // whole length, since they extend from (x, z) to (x2, z2).
            if (kind == KIND_RIDGE || kind == 1) return Math.hypot(x2 - x, z2 - z) + radius * 2.6D;
            if (kind == KIND_FLOAT) return radius * 1.4D;
            // A non-giant anvil storm of radius 200 and top 1300 reaches 200 * 3.4 + 1000 * 0.11 =
            // 790 blocks.
            return radius * (anvil && !giant ? 3.4D : 2.9D) + (top - LOW_BASE) * 0.11D;
        }
    }

    // An ellipsoid of radius r, vertically scaled by squash; points below floor are never inside it.
    public record Puff(double x, double y, double z, float r, float squash, double floor) {

        public Puff(double x, double y, double z, float r, float squash) {
            // With a floor of minus infinity every point passes the floor test in inside().
            this(x, y, z, r, squash, Double.NEGATIVE_INFINITY);
        }
    }

    /**
     * The anvil cloud: centre, radius, the height below which it contains nothing, and growth, the
     * 0..1 maturity ramp that sizes it.
     */
    public record Anvil(double x, double y, double z, float radius, double floor, float growth) {
    }

    public record Column(int bottom, int top, float strength) {
        /**
         * A column exists only while bottom is below top, so a column with equal ends is empty.
         */
        public boolean present() {
            return bottom < top;
        }
    }

    /**
     * The empty column every early return shares.
     */
    private static final Column NONE = new Column(1, 0, 0F);

    public static double fieldX(double x, long gameTime, float pt) {
        // Besides converting X, this records the tick in nowTick, which nests() reads; fieldZ does
        // not update it.
        nowTick = gameTime;
        return x - offsetX((double) gameTime + pt);
    }

    public static double fieldZ(double z, long gameTime, float pt) {
        return z - offsetZ((double) gameTime + pt);
    }

    public static float density(double x, double z) {
        // Three bands at 300, 120 and 48 blocks whose weights add up to 1.
        return (float) (0.5D + 0.5D * (0.55D * BIG.m_75464_(x / 300D, z / 300D) + 0.30D * MID.m_75464_(x / 120D, z / 120D) + 0.15D * SMALL.m_75464_(x / 48D, z / 48D)));
    }

    public static List<Storm> storms(double minX, double minZ, double maxX, double maxZ, long gameTime, float storminess, float notabletornado, float giant, int style) {
        // A fair value of -1 turns the fair-weather cumulus pass off.
        return storms(minX, minZ, maxX, maxZ, gameTime, storminess, notabletornado, giant, style, -1F);
    }

    public static List<Storm> storms(double minX, double minZ, double maxX, double maxZ, long gameTime, float storminess, float notabletornado, float giant, int style, float fair) {
        return storms(minX, minZ, maxX, maxZ, gameTime, storminess, notabletornado, giant, style, fair, false);
    }

    /**
     * Same result through the quadratic ridge search, which is handy for checking the grid version
     * against it.
     */
    public static List<Storm> stormsBruteForTest(double minX, double minZ, double maxX, double maxZ, long gameTime, float storminess, float notabletornado, float giant, int style, float fair) {
        return storms(minX, minZ, maxX, maxZ, gameTime, storminess, notabletornado, giant, style, fair, true);
    }

    private static List<Storm> storms(double minX, double minZ, double maxX, double maxZ, long gameTime, float storminess, float notabletornado, float giant, int style, float fair, boolean brute) {
        List<Storm> out = new ArrayList<>();
        // A calm sky gives an empty list; nests, towers, floats and fair cumulus are skipped as
        // well.
        if (storminess <= 0F) return out;
        // Cell size per style: valley 1000, maze 760, every other style 820.
        int tile = style == 2 ? 1000 : style == 3 ? 760 : 820;
        // Cells are scanned this far beyond the query box, so storms centred outside it whose
        // bodies or cleared zones reach in still appear.
        double reach = 11_900D;
        int ix0 = Mth.m_14107_((minX - reach) / tile), ix1 = Mth.m_14107_((maxX + reach) / tile);
        int iz0 = Mth.m_14107_((minZ - reach) / tile), iz1 = Mth.m_14107_((maxZ + reach) / tile);
        float mz = Mth.m_14036_(notabletornado, 0F, 1F);
        for (int iz = iz0; iz <= iz1; iz++) {
            for (int ix = ix0; ix <= ix1; ix++) {
                // Each cell gets its own base hash, mixed with the style, so switching style
                // re-rolls the whole sky.
                long base = ix * 0x9E3779B97F4A7C15L ^ iz * 0xC2B2AE3D27D4EB4FL ^ style * 2685821657736338717L;
                // Each cell re-rolls its storm once per life, with a per-cell phase offset.
                double life = 20_000D + 16_000D * hash01(base, 14);
                // Life 24000, phase 0.5 and gameTime 30000 give due 1.75: season 1, 75% of the way
                // through.
                double due = (gameTime + life * hash01(base, 15)) / life;
                long season = Mth.m_14107_(due);
                float rev = (float) (due - season);
                // A new season changes the key, which re-rolls every property of the cell's storm.
                long key = base ^ season * 1609587929392839161L;
                // Storminess times the regional multiplier is the chance the cell holds a storm;
                // in a realistic sky the cloud shape's storm share scales it further.
                float gate = storminess * regionStormsCell(ix, iz, tile)
                    * (realSky() ? CloudShape.current().stormShare() : 1F);
                if (hash01(key, 1) >= gate) continue;
                // Growth rises over the first 10% of the life and fades between 82% and 94%; the
                // tornado value offers a slightly later, longer envelope. The last factor shrinks
                // storms whose roll sits just under the gate: gate 0.4 and roll 0.39 give 0.104
                // and are dropped.
                float gr = Math.max(smooth(rev / 0.1F) * (1F - smooth((rev - 0.82F) / 0.12F)),
                    mz * (smooth((rev - 0.02F) / 0.08F) * (1F - smooth((rev - 0.84F) / 0.08F))))
                    * smooth((gate - hash01(key, 1)) / 0.05F);
                if (gr < 0.12F) continue;
                if (hash01(key, 7) < giant) {
                    // Giants sit in the middle 40% of their cell on each axis.
                    double cx = (ix + 0.3D + 0.4D * hash01(key, 2)) * tile, cz = (iz + 0.3D + 0.4D * hash01(key, 3)) * tile;
                    out.add(new Storm(cx, cz, GIANT_RADIUS_MIN + GIANT_RADIUS_SPAN * hash01(key, 4),
                            GIANT_TOP - Math.round(400F * hash01(key, 5)), hash01(key, 8) < 0.6F, true, gr, key, style));
                } else if (style == 3) {
                    // a straight chain of towers with one or two line spurs ending in a small head
                    double dir = hash01(key, 9) * Math.PI;
                    // 3 to 5 towers of radius 120 to 190, spaced 0.95 radius apart and centred on
                    // the cell.
                    int count = 3 + (int) (hash01(key, 10) * 3F);
                    float r = 120F + 70F * hash01(key, 4);
                    double cx = (ix + 0.5D) * tile, cz = (iz + 0.5D) * tile;
                    double step = r * 0.95D;
                    for (int t = 0; t < count; t++) {
                        long cid = key * 31L + t;
                        // Offsets are centred: with 4 towers t runs over -1.5, -0.5, 0.5 and 1.5
                        // steps.
                        double along = (t - (count - 1) / 2D) * step;
                        float cr = r * (0.75F + 0.4F * hash01(cid, 4));
                        int cap = 650 + Math.round(420F * hash01(cid, 5));
                        out.add(new Storm(cx + Math.cos(dir) * along, cz + Math.sin(dir) * along, cr, cap, false, false, gr, cid, style));
                    }
                    // The first spur starts at the chain's positive end, the second at the
                    // negative end and points the other way, turned by up to plus or minus 1.1
                    // radians.
                    int spurs = hash01(key, 11) < 0.5F ? 1 : 2;
                    for (int t = 0; t < spurs; t++) {
                        long sid = key * 31L + 20L + t;
                        double end = t == 0 ? 1D : -1D;
                        double ex = cx + Math.cos(dir) * end * (count - 1) / 2D * step;
                        double ez = cz + Math.sin(dir) * end * (count - 1) / 2D * step;
                        double sa = dir + (hash01(sid, 2) - 0.5D) * 2.2D + (t == 0 ? 0D : Math.PI);
                        double len = 260D + 160D * hash01(sid, 3);
                        double tx = ex + Math.cos(sa) * len, tz = ez + Math.sin(sa) * len;
                        int cap = 470 + Math.round(260F * hash01(sid, 5));
                        // A line of kind 1 runs 260 to 420 blocks from the chain end to the spur
                        // tip, with its x2/z2 at the tip.
                        out.add(new Storm(ex, ez, 34F + 16F * hash01(sid, 4), cap, false, false, gr, sid, style, 1, tx, tz));
                        // A small head tower, 70 blocks above the line's cap, sits at the tip.
                        out.add(new Storm(tx, tz, 70F + 25F * hash01(sid, 6), cap + 70, false, false, gr, sid * 7L + 1L, style));
                    }
                } else if (style == 2) {
                    valleyCell(out, ix, iz, tile, key, gr, style);
                } else {
                    // 1 to 3 towers placed anywhere in the middle 80% of the cell.
                    int maxCount = 1 + (int) (hash01(key, 10) * 3F);
                    boolean organized = false;
                    double chainDir = hash01(key, 9) * Math.PI;
                    for (int t = 0; t < maxCount; t++) {
                        long cid = key * 31L + t;
                        double cx = (ix + 0.10D + 0.80D * hash01(cid, 2)) * tile;
                        double cz = (iz + 0.10D + 0.80D * hash01(cid, 3)) * tile;
                        if (organized) {
                            double a = (t - (maxCount - 1) / 2D) * tile * .22D;
                            cx = (ix + .5D) * tile + Math.cos(chainDir) * a + (hash01(cid, 2) - .5D) * tile * .12D;
                            cz = (iz + .5D) * tile + Math.sin(chainDir) * a + (hash01(cid, 3) - .5D) * tile * .12D;
                        }
                        float r = style == 2 ? 120F + 80F * hash01(cid, 4) : 150F + 100F * hash01(cid, 4);
                        int cap = style == 2 ? 650 + Math.round(400F * hash01(cid, 5)) : 700 + Math.round(400F * hash01(cid, 5));
                        // Only towers taller than 1000 can carry an anvil, and then at a 25%
                        // chance.
                        boolean anvil = cap > 1000 && hash01(cid, 8) < 0.25F;
                        out.add(new Storm(cx, cz, r, cap, anvil, false, gr, cid, style));
                    }
                }
            }
        }
        // Later passes see what earlier ones added: landmarks skips nest ids, and the ridges link
        // only kind-0 towers, so congestus, floats and fair cumulus never get ridges.
        nests(out, minX, minZ, maxX, maxZ, gameTime, style);
        landmarks(out, style);
        congestus(out, minX, minZ, maxX, maxZ, gameTime, storminess, style);
        if (brute) ridgesBrute(out, style); else ridges(out, style);
        floating(out, minX, minZ, maxX, maxZ, gameTime, storminess, style);
        fairCumulus(out, minX, minZ, maxX, maxZ, gameTime, fair, style);
        // Of giants closer than GIANT_SPACING only the one with the lowest hash survives.
        List<Storm> kept = new ArrayList<>(), giants = new ArrayList<>();
        for (Storm s : out) if (s.giant()) giants.add(s);
        for (Storm g : giants) {
            boolean owner = true;
            for (Storm o : giants)
                if (o != g && Math.hypot(o.x() - g.x(), o.z() - g.z()) < GIANT_SPACING
                        && hash01(o.id(), 10) < hash01(g.id(), 10)) { owner = false; break; }
            if (owner) kept.add(g);
        }
        List<Storm> out2 = new ArrayList<>();
        for (Storm s : out) {
            // Record equality compares every field, so a dropped giant is matched by value, not by
            // reference.
            if (s.giant() && !kept.contains(s)) continue;
            // ordinary storms of the first two styles are cleared around a kept giant
            if (!s.giant() && s.style() < 2) {
                boolean near = false;
                for (Storm g : kept)
                    if (Math.hypot(g.x() - s.x(), g.z() - s.z()) < 4500D + s.reach()) { near = true; break; }
                if (near) continue;
            }
            double rr = s.reach();
            // The final cull keeps storms whose reach square overlaps the query box.
            if (s.x() + rr < minX || s.x() - rr > maxX || s.z() + rr < minZ || s.z() - rr > maxZ) continue;
            out2.add(s);
        }
        return out2;
    }

    /**
     * Repeats only the final cull of storms() on an existing list, for a smaller box.
     */
    public static List<Storm> within(List<Storm> storms, double minX, double minZ, double maxX, double maxZ) {
        List<Storm> out = new ArrayList<>();
        for (Storm s : storms) {
            double rr = s.reach();
            if (s.x() + rr < minX || s.x() - rr > maxX || s.z() + rr < minZ || s.z() - rr > maxZ) continue;
            out.add(s);
        }
        return out;
    }

    // Like within(), but with wider pads for tower feet and giant seas, and line/ridge spans.
    public static List<Storm> near(List<Storm> storms, double minX, double minZ, double maxX, double maxZ) {
        List<Storm> out = new ArrayList<>();
        for (Storm s : storms) {
            // Main storms are padded by 3.3 body radii plus 8, which covers the foot that
            // landscape() raises under them; giants by 4500, the width of their sea.
            double pad = Math.max(s.reach(), s.kind() == 0 ? s.bodyRadius() * 3.3D + 8D : 0D); if (s.giant()) pad = Math.max(pad, 4500D);
            if (s.x() + pad >= minX && s.x() - pad <= maxX && s.z() + pad >= minZ && s.z() - pad <= maxZ) {
                out.add(s);
                continue;
            }
            // Lines and ridges get a second test using the box spanned by both end points.
            if (s.kind() != 1 && s.kind() != KIND_RIDGE) continue;
            double pad2 = s.radius() * 2.6D;
            if (Math.max(s.x(), s.x2()) + pad2 >= minX && Math.min(s.x(), s.x2()) - pad2 <= maxX
                    && Math.max(s.z(), s.z2()) + pad2 >= minZ && Math.min(s.z(), s.z2()) - pad2 <= maxZ) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * -1 means no override; 0 and 1 force the plain or realistic sky.
     */
    private static volatile int devReal = -1;
    public static volatile float devBig = -1F;
    public static volatile float devNest = -1F;

    // A developer override (devReal >= 0) wins over the current cloud shape.
    public static boolean realSky() {
        // The local copy makes the check and the result use the same value.
        int d = devReal;
        return d >= 0 ? d == 1 : CloudShape.current().realistic() > 0.5F;
    }

    public static synchronized void setRealSky(int mode) {
        // Any negative value becomes -1 and any positive one 1, so only three states are stored.
        mode = mode < 0 ? -1 : mode > 0 ? 1 : 0;
        if (mode == devReal) return;
        devReal = mode;
        // The puff cache key does not include the realistic flag, yet ridge and float shapes
        // depend on it, so both caches are cleared.
        PUFFS.clear();
        PuffIndex.clear();
    }

    public static float bigShare() {
        float d = devBig;
        // A negative override means the cloud shape's own share applies.
        return d >= 0F ? d : CloudShape.current().big();
    }

    public static float nestShare() {
        float d = devNest;
        return d >= 0F ? d : CloudShape.current().nest();
    }

    public static int devKey() {
        // Mixes the raw bit patterns of both overrides into one int.
        return Float.floatToIntBits(devBig) * 31 + Float.floatToIntBits(devNest);
    }

    // Turns a share of ordinary towers into wide, tall anvil landmarks.
    private static void landmarks(List<Storm> out, int style) {
        float share = bigShare();
        if (share <= 0F) return;
        // The size is taken before the loop; entries are replaced in place, so the list does not
        // grow.
        int n = out.size();
        for (int i = 0; i < n; i++) {
            Storm s = out.get(i);
            // Only ordinary main towers qualify; giants and every nest member keep their shape.
            if (s.kind() != 0 || s.giant() || NEST_IDS.contains(s.id())) continue;
            if (hash01(s.id(), 22) >= share) continue;
            // Radius doubles, the top becomes 1900 to 2500 and the anvil is forced on; id,
            // maturity and position stay the same.
            out.set(i, new Storm(s.x(), s.z(), s.radius() * 2F, 1900 + Math.round(600F * hash01(s.id(), 23)), true, false, s.maturity(), s.id(), s.style()));
        }
    }

    /**
     * Written by fieldX, read by nests() to place the nest grid.
     */
    private static volatile double nowTick;
    static final int NEST_GRID = 8000;
    static final float NEST_CELL_SHARE = 0.13F;
    static final double NEST_WALL_R = 1100.0D;
    static final int NEST_WALL_N = 14;
    static final int NEST_ARMS = 3;
    static final int NEST_ARM_N = 8;
    static final long NEST_TURN_TICKS = 480000L;
    static final long NEST_TURN_STEP = 1200L;
    /**
     * Ids of every nest member and of the wall towers; landmarks, nestStorm, nestWall and nestCore
     * test against them. Entries are added and never removed.
     */
    private static final Set<Long> NEST_IDS = ConcurrentHashMap.newKeySet();
    private static final Set<Long> NEST_WALL_IDS = ConcurrentHashMap.newKeySet();

    public static boolean nestStorm(Storm s) {
        return NEST_IDS.contains(s.id());
    }

    public static boolean nestWall(Storm s) {
        return NEST_WALL_IDS.contains(s.id());
    }

    public static boolean nestCore(Storm s) {
        return s.giant() && NEST_IDS.contains(s.id());
    }

    private static void nests(List<Storm> out, double minX, double minZ, double maxX, double maxZ, long gameTime, int style) {
        // 13% of the 8000-block cells at a nest share of 1, never more than every cell.
        float share = Math.min(1F, NEST_CELL_SHARE * nestShare());
        if (share <= 0F) return;
        // Nest cells are anchored to the drift snapped to a 600-tick grid.
        double drawTick = Math.floor(nowTick / 600D) * 600D;
        double drawX = offsetX(drawTick), drawZ = offsetZ(drawTick);
        // The 6200-block pad covers the outermost arm towers, which sit up to 5250 blocks from the
        // nest centre.
        double pad = 6200D;
        // The cell grid is laid in world space: the drift is added to the field bounds here and
        // subtracted from the nest centre below.
        int ix0 = Mth.m_14107_((minX + drawX - pad) / NEST_GRID), ix1 = Mth.m_14107_((maxX + drawX + pad) / NEST_GRID);
        int iz0 = Mth.m_14107_((minZ + drawZ - pad) / NEST_GRID), iz1 = Mth.m_14107_((maxZ + drawZ + pad) / NEST_GRID);
        for (int iz = iz0; iz <= iz1; iz++) {
            for (int ix = ix0; ix <= ix1; ix++) {
                long nid = ix * 0x9E3779B97F4A7C15L ^ iz * 0xC2B2AE3D27D4EB4FL ^ 0x4E455354L;
                if (hash01(nid, 31) >= share) continue;
                // The centre is placed in the middle half of its cell on each axis.
                nest(out, (ix + .25D + .5D * hash01(nid, 32)) * NEST_GRID - drawX,
                     (iz + .25D + .5D * hash01(nid, 33)) * NEST_GRID - drawZ, nid, gameTime, style);
            }
        }
    }

    // A giant core ringed by a wall of tall towers and three spiral arms that turn slowly over time.
    private static void nest(List<Storm> out, double nx, double nz, long key, long gameTime, int style) {
        // Half of the nests turn one way, half the other.
        double sgn = hash01(key, 34) < 0.5F ? 1D : -1D;
        // The angle moves in 1200-tick steps and makes a full turn every 480000 ticks; at gameTime
        // 1500 it has turned 1200 / 480000 of a turn, 0.9 degrees.
        double ang = hash01(key, 35) * Math.PI * 2D + sgn * Math.PI * 2D * (Math.floorDiv(gameTime, NEST_TURN_STEP) * NEST_TURN_STEP % NEST_TURN_TICKS) / (double) NEST_TURN_TICKS;
        // The core id comes from the cell key, and the wall and arm ids from the core id, so a
        // nest's ids stay the same from one call to the next.
        long core = key ^ 0x4E455354434F5245L;
        NEST_IDS.add(core);
        // The core is a small giant with full maturity, so it takes part in giant spacing, sea()
        // and the clearing of nearby ordinary storms.
        out.add(new Storm(nx, nz, 170F, 560, false, true, 1F, core, style));
        for (int w = 0; w < NEST_WALL_N; w++) {
            // 14 wall towers are spaced evenly on the 1100-block ring, radius 280 to 330, top 2400
            // to 3000.
            double wa = ang + w * Math.PI * 2D / NEST_WALL_N;
            long wid = core * 131L + w;
            NEST_IDS.add(wid);
            NEST_WALL_IDS.add(wid);
            out.add(new Storm(nx + Math.cos(wa) * NEST_WALL_R, nz + Math.sin(wa) * NEST_WALL_R, 280F + 50F * hash01(wid, 4),
                    2400 + Math.round(600F * hash01(wid, 5)), false, false, 1F, wid, style));
        }
        for (int arm = 0; arm < NEST_ARMS; arm++) {
            for (int k = 0; k < NEST_ARM_N; k++) {
                // Each arm winds outwards: every step adds 0.3 radians in the turning direction.
                double aa = ang + arm * Math.PI * 2D / NEST_ARMS + sgn * (0.5D + k * 0.3D);
                // Arm distance runs from 1750 at k = 0 to 5250 at k = 7.
                double ad = 1750D + 3500D * k / 7D;
                long aid = core * 131L + 100L + arm * 16 + k;
                // fade runs from 1 down to 0.125, so outer arm towers are smaller and lower; only
                // the first two of each arm may carry an anvil.
                float fade = 1F - k / 8F;
                NEST_IDS.add(aid);
                out.add(new Storm(nx + Math.cos(aa) * ad, nz + Math.sin(aa) * ad,
                        170F + 150F * fade + 30F * hash01(aid, 4),
                        900 + Math.round(1200F * fade + 200F * hash01(aid, 5)), k < 2 && hash01(aid, 8) < 0.5F, false,
                        1F, aid, style));
            }
        }
    }

    // Adds one ridge between two towers; each unordered pair is added at most once.
    private static void addRidge(List<Storm> out, Set<Long> seen, Storm ta, Storm tb, int style) {
        // Ordering the pair by id makes the ridge id the same whichever tower asked first.
        Storm t1 = ta.id() < tb.id() ? ta : tb, t2 = ta.id() < tb.id() ? tb : ta;
        long lid = t1.id() * 0x9E3779B97F4A7C15L ^ t2.id() * 0xC2B2AE3D27D4EB4FL ^ 0x81D6EL;
        // The set is shared for one ridge pass, so a pair linked from both ends is added once.
        if (!seen.add(lid)) return;
        double sep = Math.hypot(t2.x() - t1.x(), t2.z() - t1.z());
        if (realSky()) {
            // In the realistic sky 40% of the links are dropped, and the rest stay low: 10% to 18%
            // of the lower tower's height.
            if (hash01(lid, 1) < 0.4F) return;
            int cap = LOW_BASE + Math.round((Math.min(t1.topY(), t2.topY()) - LOW_BASE) * (0.1F + 0.08F * hash01(lid, 2)));
            float r = Math.min(t1.bodyRadius(), t2.bodyRadius()) * (0.55F + 0.25F * hash01(lid, 3));
            out.add(new Storm(t1.x(), t1.z(), Math.max(r, 50F), cap, false, false, Math.min(t1.maturity(), t2.maturity()), lid, style, KIND_RIDGE, t2.x(), t2.z()));
            return;
        }
        // wide gaps mostly become high arches
        boolean dense = sep > 1.5D * (t1.bodyRadius() + t2.bodyRadius()) && hash01(lid, 1) < 0.8F;
        // Dense arches sit at 68% to 82% of the lower tower's height, low ridges at 30% to 50%;
        // with topY 1100 a dense one tops at 844 to 956.
        int cap = LOW_BASE + Math.round((Math.min(t1.topY(), t2.topY()) - LOW_BASE) * (dense ? 0.68F + 0.14F * hash01(lid, 2) : 0.30F + 0.20F * hash01(lid, 2)));
        float r = Math.min(t1.bodyRadius(), t2.bodyRadius()) * (0.38F + 0.18F * hash01(lid, 3));
        // The anvil flag is reused to mark an arch, and ridge() keeps the space under its middle
        // open.
        out.add(new Storm(t1.x(), t1.z(), Math.max(r, 50F), cap, dense, false, Math.min(t1.maturity(), t2.maturity()), lid, style, KIND_RIDGE, t2.x(), t2.z()));
    }

    private static void ridgesBrute(List<Storm> out, int style) {
        boolean real = realSky();
        List<Storm> anchors = new ArrayList<>();
        // Only non-giant main towers at maturity 0.30 or more can be linked.
        for (Storm s : out) if (s.kind() == 0 && !s.giant() && s.maturity() >= 0.30F) anchors.add(s);
        HashSet<Long> seen = new HashSet<>();
        int n = anchors.size();
        for (int i = 0; i < n; i++) {
            Storm ta = anchors.get(i);
            int[] nb = new int[3];
            double[] bd = new double[3];
            Arrays.fill(nb, -1);
            Arrays.fill(bd, Double.MAX_VALUE);
            for (int j = 0; j < n; j++) {
                if (j == i) continue;
                Storm tb = anchors.get(j);
                double d = Math.hypot(tb.x() - ta.x(), tb.z() - ta.z());
                // Links reach at most 1100 blocks in the realistic sky and 2500 otherwise.
                if (d >= (real ? 1100D : 2500D)) continue;
                // Towers whose bodies nearly overlap are not linked.
                if (d < ta.bodyRadius() + tb.bodyRadius() * 0.5D) continue;
                // Keeps the three nearest in ascending order; equal distances keep the anchor
                // found first, which has the lower index.
                for (int k = 0; k < 3; k++) if (d < bd[k]) {
                    for (int m = 2; m > k; m--) { bd[m] = bd[m - 1]; nb[m] = nb[m - 1]; }
                    bd[k] = d;
                    nb[k] = j;
                    break;
                }
            }
            // The realistic sky links each anchor only to its nearest neighbour.
            for (int k = 0; k < (real ? 1 : 3); k++) {
                if (nb[k] < 0) continue;
                addRidge(out, seen, ta, anchors.get(nb[k]), style);
            }
        }
    }

    // Same result as ridgesBrute, with anchors bucketed on a RIDGE_LINK grid so only the 3x3
    // neighbouring cells are searched. Ties are broken by anchor index.
    private static void ridges(List<Storm> out, int style) {
        boolean real = realSky();
        List<Storm> anchors = new ArrayList<>();
        for (Storm s : out) if (s.kind() == 0 && !s.giant() && s.maturity() >= 0.30F) anchors.add(s);
        int n = anchors.size();
        // With no anchors the bounds below would stay at the integer extremes, so the pass stops
        // here.
        if (n == 0) return;
        HashSet<Long> seen = new HashSet<>();
        int[] acx = new int[n], acz = new int[n];
        int gxLo = Integer.MAX_VALUE, gxHi = Integer.MIN_VALUE, gzLo = Integer.MAX_VALUE, gzHi = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            Storm s = anchors.get(i);
            // Cells are RIDGE_LINK wide, the longest possible link, so any partner lies in the
            // anchor's own cell or one of its 8 neighbours.
            acx[i] = Mth.m_14107_(s.x() / RIDGE_LINK);
            acz[i] = Mth.m_14107_(s.z() / RIDGE_LINK);
            gxLo = Math.min(gxLo, acx[i]);
            gxHi = Math.max(gxHi, acx[i]);
            gzLo = Math.min(gzLo, acz[i]);
            gzHi = Math.max(gzHi, acz[i]);
        }
        int sx = gxHi - gxLo + 1;
        // head holds the first anchor of each cell and nextIn chains the rest, making one linked
        // list per cell.
        int[] head = new int[sx * (gzHi - gzLo + 1)];
        int[] nextIn = new int[n];
        Arrays.fill(head, -1);
        for (int i = 0; i < n; i++) {
            // Anchors are prepended, so each list runs from high index to low; the tie rule below
            // restores the brute-force order.
            int c = (acz[i] - gzLo) * sx + acx[i] - gxLo;
            nextIn[i] = head[c];
            head[c] = i;
        }
        int[] nx = new int[3];
        double[] nd = new double[3];
        for (int i = 0; i < n; i++) {
            Storm ta = anchors.get(i);
            Arrays.fill(nx, -1);
            Arrays.fill(nd, Double.MAX_VALUE);
            // The neighbourhood is clipped to the occupied grid range.
            int z0 = Math.max(acz[i] - 1, gzLo), z1 = Math.min(acz[i] + 1, gzHi);
            int x0 = Math.max(acx[i] - 1, gxLo), x1 = Math.min(acx[i] + 1, gxHi);
            // own cell first, then its neighbours
            for (int pass = 0; pass < 2; pass++)
                for (int cz = z0; cz <= z1; cz++)
                    for (int cx = x0; cx <= x1; cx++) {
                        // Pass 0 visits only the anchor's own cell and pass 1 only the other
                        // cells.
                        if ((cz == acz[i] && cx == acx[i]) != (pass == 0)) continue;
                        for (int h = head[(cz - gzLo) * sx + cx - gxLo]; h >= 0; h = nextIn[h]) {
                            if (h == i) continue;
                            Storm tb = anchors.get(h);
                            double dx = tb.x() - ta.x(), dz = tb.z() - ta.z(), d2 = dx * dx + dz * dz;
                            double worst = nd[2];
                            // Compare distance squared (slightly padded) before spending sqrt.
                            if (d2 > 6.250006249999999E6D || (worst != Double.MAX_VALUE && d2 > worst * worst * 1.000001D)) continue;
                            double d = Math.hypot(dx, dz);
                            if (d >= (real ? 1100D : 2500D)) continue;
                            if (d < ta.bodyRadius() + tb.bodyRadius() * 0.5D) continue;
                            // On equal distance the lower anchor index wins, matching the strict
                            // comparison of the brute search.
                            for (int k = 0; k < 3; k++) if (d < nd[k] || (d == nd[k] && h < nx[k])) {
                                for (int m = 2; m > k; m--) { nd[m] = nd[m - 1]; nx[m] = nx[m - 1]; }
                                nd[k] = d;
                                nx[k] = h;
                                break;
                            }
                        }
                    }
            for (int k = 0; k < (real ? 1 : 3); k++) {
                if (nx[k] < 0) continue;
                addRidge(out, seen, ta, anchors.get(nx[k]), style);
            }
        }
    }

    // Small fair-weather cumulus; a negative fair value disables them.
    private static void fairCumulus(List<Storm> out, double minX, double minZ, double maxX, double maxZ, long gameTime, float fair, int style) {
        if (fair < 0F) return;
        // Fair cumulus are at full strength while fair is up to 0.2 and gone from 0.35.
        float fi = 1F - smooth((fair - CUMULUS_FULL_BELOW) / (CUMULUS_GONE_AT - CUMULUS_FULL_BELOW));
        if (fi <= 0F) return;
        // Cells are 1600 blocks, scanned 400 beyond the query box.
        final int F_TILE = 1600; double reach = 400D;
        int ix0 = Mth.m_14107_((minX - reach) / F_TILE), ix1 = Mth.m_14107_((maxX + reach) / F_TILE);
        int iz0 = Mth.m_14107_((minZ - reach) / F_TILE), iz1 = Mth.m_14107_((maxZ + reach) / F_TILE);
        // At most 60% of the cells hold a cumulus.
        float base = 0.60F * fi;
        for (int iz = iz0; iz <= iz1; iz++) for (int ix = ix0; ix <= ix1; ix++) {
            // Its own multipliers and salt keep these rolls apart from those of the storm cells.
            long b2 = ix * -6939452855193903323L ^ iz * -4521708957497675121L ^ style * 2685821657736338717L ^ 0xC0C0L;
            // Lives run 7000 to 13000 ticks.
            double life = 7_000D + 6_000D * hash01(b2, 14);
            double due = (gameTime + life * hash01(b2, 15)) / life;
            long season = Mth.m_14107_(due);
            float rev = (float) (due - season);
            long key = b2 ^ season * 1609587929392839161L;
            float roll = hash01(key, 1);
            if (roll >= base) continue;
            // Grows over the first quarter of the life and fades between 80% and 95%.
            float gr = smooth(rev / 0.25F) * (1F - smooth((rev - 0.80F) / 0.15F)) * smooth((base - roll) / 0.05F);
            if (gr < 0.15F) continue;
            double cx = (ix + 0.15D + 0.7D * hash01(key, 2)) * F_TILE, cz = (iz + 0.15D + 0.7D * hash01(key, 3)) * F_TILE;
            // Radius 50 to 90, top 450 to 650.
            float r = 50F + 40F * hash01(key, 4);
            int cap = 450 + Math.round(200F * hash01(key, 5));
            out.add(new Storm(cx, cz, r, cap, false, false, gr, key, style, KIND_CUMULUS, cx, cz));
        }
    }

    // Floating blob clusters of one to four members around a shared centre.
    private static void floating(List<Storm> out, double minX, double minZ, double maxX, double maxZ, long gameTime, float storminess, int style) {
        final int F_TILE = 700; double reach = 300D;
        int ix0 = Mth.m_14107_((minX - reach) / F_TILE), ix1 = Mth.m_14107_((maxX + reach) / F_TILE);
        int iz0 = Mth.m_14107_((minZ - reach) / F_TILE), iz1 = Mth.m_14107_((maxZ + reach) / F_TILE);
        // The share of 700-block cells holding a cluster grows with storminess; a calm sky still
        // gets floats from the 0.2 offset.
        float share = Mth.m_14036_(0.2F + storminess, 0F, 1F) * 0.55F;
        for (int iz = iz0; iz <= iz1; iz++) for (int ix = ix0; ix <= ix1; ix++) {
            long b2 = ix * -6884282663029611473L ^ iz * -1800455987208640293L ^ style * 2685821657736338717L ^ 0xF10A7L;
            double life = 7_000D + 6_000D * hash01(b2, 14);
            double due = (gameTime + life * hash01(b2, 15)) / life;
            long season = Mth.m_14107_(due);
            float rev = (float) (due - season);
            long key = b2 ^ season * 1609587929392839161L;
            float gate = share * regionStormsCell(ix, iz, F_TILE);
            if (hash01(key, 1) >= gate) continue;
            float gr = smooth(rev / 0.25F) * (1F - smooth((rev - 0.80F) / 0.15F)) * smooth((gate - hash01(key, 1)) / 0.05F);
            if (gr < 0.15F) continue;
            double fcx = (ix + 0.20D + 0.6D * hash01(key, 2)) * F_TILE, fcz = (iz + 0.20D + 0.6D * hash01(key, 3)) * F_TILE;
            // The realistic sky keeps floats in a narrow 560 to 640 band; otherwise they range
            // from 450 to 1000.
            int fbase = realSky()
                ? 560 + Math.round(80F * hash01(key, 5))
                : 450 + Math.round(550F * hash01(key, 5));
            // 1 to 4 members share one cell roll.
            int dups = 1 + (int) (hash01(key, 10) * 4F);
            for (int t = 0; t < dups; t++) {
                long fid = key * 31L + t;
                double ang = hash01(fid, 6) * Math.PI * 2D;
                // The first member sits at the centre; the others sit 90 to 230 blocks out, three
                // quarters the size.
                double off = t == 0 ? 0D : 90D + 140D * hash01(fid, 7);
                // Young clusters are smaller: the size factor rises from 0.6 to 1 with growth.
                float r = (45F + 85F * hash01(fid, 4)) * (t == 0 ? 1F : 0.75F) * (0.6F + 0.4F * gr);
                int fcap = fbase + Math.round((hash01(fid, 8) - .5F) * (realSky() ? 24F : 120F));
                // x2/z2 store the cluster centre rather than an end point.
                out.add(new Storm(fcx + Math.cos(ang) * off, fcz + Math.sin(ang) * off, r, fcap, false, false, gr, fid, style, KIND_FLOAT, fcx, fcz));
            }
        }
    }

    private static void congestus(List<Storm> out, double minX, double minZ, double maxX, double maxZ, long gameTime, float storminess, int style) {
        final int T_TILE = 640; double reach = 500D;
        int ix0 = Mth.m_14107_((minX - reach) / T_TILE), ix1 = Mth.m_14107_((maxX + reach) / T_TILE);
        int iz0 = Mth.m_14107_((minZ - reach) / T_TILE), iz1 = Mth.m_14107_((maxZ + reach) / T_TILE);
        // The share grows with storminess from 0.1 upwards, times 0.75.
        float share = Mth.m_14036_(0.1F + storminess, 0F, 1F) * 0.75F;
        for (int iz = iz0; iz <= iz1; iz++) for (int ix = ix0; ix <= ix1; ix++) {
            long b2 = ix * -3335678366873096957L ^ iz * -8306560040656073257L ^ style * 2685821657736338717L ^ 0x70E4L;
            double life = 7_000D + 6_000D * hash01(b2, 14);
            double due = (gameTime + life * hash01(b2, 15)) / life;
            long season = Mth.m_14107_(due);
            float rev = (float) (due - season);
            long key = b2 ^ season * 1609587929392839161L;
            float gate = share * regionStormsCell(ix, iz, T_TILE);
            if (hash01(key, 1) >= gate) continue;
            // Grows over the first 30% of the life and fades between 78% and 92%.
            float gr = smooth(rev / 0.30F) * (1F - smooth((rev - 0.78F) / 0.14F)) * smooth((gate - hash01(key, 1)) / 0.05F);
            if (gr < 0.12F) continue;
            double cx = (ix + 0.15D + 0.7D * hash01(key, 2)) * T_TILE, cz = (iz + 0.15D + 0.7D * hash01(key, 3)) * T_TILE;
            float r = 70F + 70F * hash01(key, 4);
            int cap = 650 + Math.round(400F * hash01(key, 5));
            // Radius 70 to 140, top 650 to 1050.
            out.add(new Storm(cx, cz, r, cap, false, false, gr, key, style, KIND_TOWER, cx, cz));
        }
    }

    // Valley style: a line of three along the wind, two pairs flanking a gap, or one or two loose towers.
    private static void valleyCell(List<Storm> out, int ix, int iz, int tile, long key, float gr, int style) {
        float pattern = hash01(key, 12);
        double cxB = (ix + .5D) * tile, czB = (iz + .5D) * tile;
        // The axis is a random angle per cell, not the steady wind.
        double wind = hash01(key, 9) * Math.PI;
        double wx = Math.cos(wind), wz = Math.sin(wind);
        // 30% of the cells form a line, 25% two pairs and the remaining 45% loose towers.
        if (pattern < 0.30F) {
            for (int i = 0; i < 3; i++) {
                long cid = key * 31L + i;
                // Offsets of -0.24, 0 and +0.24 cell along the axis, each jittered by up to 5% of
                // the cell.
                double off = (i - 1) * tile * 0.24D;
                float r = 170F + 100F * hash01(cid, 4);
                int cap = 850 + Math.round(450F * hash01(cid, 5));
                boolean anvil = cap > 1150 && hash01(cid, 8) < 0.25F;
                out.add(new Storm(cxB + wx * off + (hash01(cid, 2) - .5D) * tile * .1D,
                         czB + wz * off + (hash01(cid, 3) - .5D) * tile * .1D, r, cap, anvil, false, gr, cid, style));
            }
        } else if (pattern < 0.55F) {
            // r sets the width of the gap between the two pairs.
            float r = 220F + 160F * hash01(key, 13);
            for (int side = -1; side <= 1; side += 2) for (int t = 0; t < 2; t++) {
                long cid = key * 31L + (side > 0 ? 10 : 0) + t;
                float ra = 210F + 90F * hash01(cid, 4);
                // along runs perpendicular to the axis and across along it, so the two pairs face
                // each other over a gap lying along the axis.
                double along = side * (ra * 1.15D + r * 0.5D), across = (t - .5D) * tile * .30D;
                int cap = 1000 + Math.round(400F * hash01(cid, 5));
                boolean anvil = cap > 1250 && hash01(cid, 8) < 0.20F;
                out.add(new Storm(cxB + wx * across - wz * along, czB + wz * across + wx * along,
                         ra, cap, anvil, false, gr, cid, style));
            }
        } else {
            // One or two towers, each placed anywhere in the middle 70% of the cell.
            int k = 1 + (hash01(key, 10) < 0.5F ? 1 : 0);
            for (int t = 0; t < k; t++) {
                long cid = key * 31L + t;
                float r = 170F + 100F * hash01(cid, 4);
                int cap = 850 + Math.round(450F * hash01(cid, 5));
                boolean anvil = cap > 1150 && hash01(cid, 8) < 0.25F;
                out.add(new Storm((ix + 0.15D + 0.7D * hash01(cid, 2)) * tile,
                         (iz + 0.15D + 0.7D * hash01(cid, 3)) * tile, r, cap, anvil, false, gr, cid, style));
            }
        }
    }

    /**
     * Channel 0 is the default shape: ridges get their full set of towers.
     */
    public static List<Puff> puffs(Storm s) {
        return puffs(s, 0);
    }

    /**
     * Once the cache holds more than this many sets it is emptied at the next miss.
     */
    private static final int PUFF_CACHE_MAX = 512;
    private static final Map<Long, List<Puff>> PUFFS = new ConcurrentHashMap<>();

    /**
     * Day class shares and ranges for dayCoverage: 4.8% overcast days from 0.82, 35.7% partly
     * cloudy from 0.3, the rest clear up to 0.25.
     */
    static final float MANY_DAYS = 0.048F, SOME_DAYS = 0.357F;
    static final float MANY_FROM = 0.82F;
    static final float SOME_FROM = 0.3F;
    static final float CLEAR_TO = 0.25F;

    // Cached puff set of a storm; the key folds in everything the shape depends on.
    public static List<Puff> puffs(Storm s, int channel) {
        if (s.kind() != KIND_RIDGE) channel = 0; // channel only varies ridge shapes
        // Maturity is rounded to 1/32 steps, so a growing storm reuses one shape per step;
        // position is floored to whole blocks.
        long ck = ((((s.id() * 0x9E3779B97F4A7C15L + Math.round(s.maturity() * 32F)) * 31L + s.style()) * 7L + s.kind()) * 3L + channel
          ^ SEED * 0xC2B2AE3D27D4EB4FL) * 0x9E3779B97F4A7C15L
          ^ (long) Math.floor(s.x()) * 7146057691288625177L
          ^ (long) Math.floor(s.z()) * -8796714831421723037L
          ^ s.top() * 2870177450012600261L;
        List<Puff> cached = PUFFS.get(ck);
        if (cached != null) return cached;
        // The index cache is keyed by list identity, so it is cleared together with the lists it
        // indexes.
        if (PUFFS.size() > PUFF_CACHE_MAX) { PUFFS.clear(); PuffIndex.clear(); }
        // The stored list is the one every later call returns; PuffIndex relies on that identity
        // to find its index.
        List<Puff> built = List.copyOf(buildPuffs(s, channel));
        PUFFS.put(ck, built);
        return built;
    }

    private static List<Puff> buildPuffs(Storm s, int channel) {
        // Seeding from the id makes a storm's shape repeat exactly for the same inputs.
        RandomSource rng = RandomSource.m_216335_(s.id() ^ 0x5EEDC10DL);
        List<Puff> p = new ArrayList<>();
        if (s.kind() == 1) {
            // Puffs are spaced about 0.8 radius apart: a 400-block line of radius 40 gets 12
            // steps, 13 puffs.
            int steps = Math.max(2, (int) (Math.hypot(s.x2() - s.x(), s.z2() - s.z()) / (s.radius() * 0.8D)));
            for (int i = 0; i <= steps; i++) {
                double u = i / (double) steps;
                double lx = Mth.m_14139_(u, s.x(), s.x2()), lz = Mth.m_14139_(u, s.z(), s.z2());
                // The line sags 18 blocks at its middle.
                double ly = s.top() - 18D * Math.sin(Math.PI * u);
                float lr = s.radius() * (0.85F + 0.30F * rng.m_188501_());
                p.add(new Puff(lx, ly, lz, lr, 0.8F));
                // Bubbles may rise at most one radius above the line's top.
                bubbles(p, rng, lx, ly, lz, lr, 0.8F, 2 + rng.m_188503_(2), s.top() + s.radius(), 0.35F, 0.55F, 0.6F);
            }
            return p;
        }
        float br = s.bodyRadius();
        int top = s.topY();
        // Height of the body above the base, used for leaning and for side tower caps.
        double H = top - LOW_BASE;
        // unit vector of the steady wind; WIND_X² + WIND_Z² = 0.002477
        double n = Math.sqrt(0.002477D);
        double dx = WIND_X / n, dz = WIND_Z / n;
        double LEAN = TOWER_LEAN;
        if (s.kind() == KIND_FLOAT) {
            float r = s.radius();
            // Floats are a flattened blob whose height is 60% to 110% of the radius.
            return new ArrayList<>(blob(s.id(), s.x(), s.top(), s.z(), r, r * (0.6F + 0.5F * hash01(s.id(), 9))));
        }
        if (s.kind() == KIND_RIDGE) {
            ridge(p, rng, s, channel);
            return p;
        }
        if (s.kind() == KIND_TOWER || s.kind() == KIND_CUMULUS) {
            for (int t = 0; t < 2; t++) {
                // Two wide, flat base puffs, 1.2 to 1.6 body radii across, give the tower a skirt.
                double ang = rng.m_188500_() * Math.PI * 2D, d = br * 0.4D * rng.m_188500_();
                p.add(new Puff(s.x() + Math.cos(ang) * d, LOW_BASE + br * 0.2D, s.z() + Math.sin(ang) * d,
                        br * (1.2F + 0.4F * rng.m_188501_()), 0.4F));
            }
            // Small towers lean at 60% of the main lean.
            tower(p, rng, s.x(), s.z(), br, top, dx * LEAN * 0.6D, dz * LEAN * 0.6D);
            // 1 or 2 side towers, 0.6 to 1.0 body radii out and 45% to 75% as tall.
            int others = 1 + rng.m_188503_(2);
            for (int t = 0; t < others; t++) {
                double ang = rng.m_188500_() * Math.PI * 2D, d = br * (0.6D + 0.4D * rng.m_188500_());
                float r = br * (0.5F + 0.2F * rng.m_188501_());
                int cap = LOW_BASE + (int) Math.round(H * (0.45D + 0.3D * rng.m_188500_()));
                tower(p, rng, s.x() + Math.cos(ang) * d, s.z() + Math.sin(ang) * d, r, cap, dx * LEAN * 0.6D, dz * LEAN * 0.6D);
            }
            return p;
        }
        // main storm: a central lobe plus lower satellite lobes, each with a wide base and a leaning tower
        int lobes = 3 + rng.m_188503_(4);
        double[] lx = new double[lobes], lz = new double[lobes];
        float[] lr = new float[lobes];
        int[] lcap = new int[lobes];
        for (int t = 0; t < lobes; t++) {
            if (t == 0) { lx[t] = s.x(); lz[t] = s.z(); lr[t] = br; lcap[t] = top; }
            else {
                double ang = rng.m_188500_() * Math.PI * 2D, d = br * (0.7D + 0.6D * rng.m_188500_());
                lx[t] = s.x() + Math.cos(ang) * d; lz[t] = s.z() + Math.sin(ang) * d;
                lr[t] = br * (0.55F + 0.3F * rng.m_188501_());
                // Satellite lobes reach 35% to 75% of the main height.
                lcap[t] = LOW_BASE + (int) Math.round(H * (0.35D + 0.4D * rng.m_188500_()));
            }
        }
        for (int t = 0; t < lobes; t++) {
            // Three flat base puffs per lobe, 1.4 to 1.9 lobe radii wide.
            for (int k = 0; k < 3; k++) {
                double ang = rng.m_188500_() * Math.PI * 2D, d = lr[t] * 0.6D * rng.m_188500_();
                p.add(new Puff(lx[t] + Math.cos(ang) * d, LOW_BASE + lr[t] * 0.2D, lz[t] + Math.sin(ang) * d,
                        lr[t] * (1.4F + 0.5F * rng.m_188501_()), 0.4F));
            }
        }
        for (int t = 0; t < lobes; t++) tower(p, rng, lx[t], lz[t], lr[t], lcap[t], dx * LEAN, dz * LEAN);
        // Storms that are not of kind 0, not anvil-bearing or not yet mature get null and no
        // anvil.
        Anvil anv = anvil(s);
        if (anv != null) {
            float ar = anv.radius();
            double cx = anv.x(), cz = anv.z(), cy = anv.y(), fy = anv.floor();
            // a flaring neck of rings from mid-tower up to the anvil floor
            double k0 = LOW_BASE + H * 0.55D, k1 = fy + 8D;
            float ia = br * 0.715F, oa = ar * 0.92F;
            for (int c = 0; c <= 14; c++) {
                // Raising u to the power 2.2 keeps the neck close to the tower until high up, then
                // flares it fast towards the anvil.
                double u = c / 14D, w = Math.pow(u, 2.2D);
                double y2 = Mth.m_14139_(u, k0, k1);
                // The path starts on the leaning tower axis at that height and bends towards the
                // anvil centre.
                double x2 = Mth.m_14139_(w, s.x() + dx * LEAN * (y2 - LOW_BASE), cx);
                double z2 = Mth.m_14139_(w, s.z() + dz * LEAN * (y2 - LOW_BASE), cz);
                // Ring radius grows from 0.715 body radius to 0.92 anvil radius while the ring
                // puffs shrink from 0.55 of the inner width to 0.16 of the outer.
                float r2 = (float) Mth.m_14139_(w, ia, oa), w2 = (float) Mth.m_14139_(w, ia * 0.55D, oa * 0.16D);
                float sq2 = (float) Mth.m_14139_(w, 1D, 0.45D);
                // The vertical squash makes each centre puff about as tall as 1.6 times the
                // spacing between rings, capped at a round puff.
                p.add(new Puff(x2, y2, z2, r2 * 0.88F, (float) Math.min(1D, (k1 - k0) / 14D * 1.6D / Math.max(1D, r2 * 0.88D))));
                // Enough puffs to close the ring, each about 1.3 puff widths apart, and at least
                // 6.
                int n2 = Math.max(6, (int) Math.ceil(Math.PI * 2D * r2 / (w2 * 1.3D)));
                double r0 = rng.m_188500_() * Math.PI * 2D;
                for (int p2 = 0; p2 < n2; p2++) {
                    double a2 = r0 + p2 * Math.PI * 2D / n2;
                    float ring = w2 * (0.85F + 0.3F * rng.m_188501_());
                    p.add(new Puff(x2 + Math.cos(a2) * (r2 - ring * 0.4D), y2, z2 + Math.sin(a2) * (r2 - ring * 0.4D), ring, sq2));
                }
            }
            // A thin disk with squash 0.1, cut off below the anvil floor.
            p.add(new Puff(cx, cy, cz, ar, 0.1F, fy));
            // Eight rim lobes, one every 45 degrees plus up to 0.5 radian of jitter, also floored.
            for (int a = 0; a < 8; a++) {
                double ang = a * Math.PI / 4D + rng.m_188500_() * 0.5D;
                double d = ar * (0.75D + 0.15D * rng.m_188500_());
                p.add(new Puff(cx + Math.cos(ang) * d, cy - ar * 0.02D, cz + Math.sin(ang) * d,
                        ar * (0.3F + 0.15F * rng.m_188501_()), 0.14F, fy));
            }
            if (hasMammatus(s))
                mammatus(p, RandomSource.m_216335_(s.id() ^ 0x3A33A7L), anv, k0 + 0.45D * (k1 - k0));
        }
        return p;
    }

    public static boolean hasMammatus(Storm s) {
        Anvil a = anvil(s);
        // growth above 0.5 means maturity above 0.85; 70% of such storms get pouches.
        return a != null && a.growth() > 0.5F && hash01(s.id(), 13) < 0.7F;
    }

    // Anvil of a mature anvil-bearing storm, pushed downwind of the tower top; null otherwise.
    public static Anvil anvil(Storm s) {
        if (s.kind() != 0 || !s.anvil()) return null;
        // The anvil appears at maturity 0.70 and reaches full size at 1.0.
        float t = Mth.m_14036_((s.maturity() - 0.70F) / 0.30F, 0F, 1F);
        if (t <= 0F) return null;
        int top = s.topY();
        double H = top - LOW_BASE;
        double n = Math.sqrt(0.002477D);
        double dx = WIND_X / n, dz = WIND_Z / n;
        // A non-giant of radius 200 with hash 0.5 gets 2.4 * 200 = 480 at full growth; giants get
        // only 1.15 to 1.6 times their larger radius.
        float ar = s.radius() * (s.giant() ? 1.15F + 0.45F * hash01(s.id(), 9) : 2.0F + 0.8F * hash01(s.id(), 9)) * (0.5F + 0.5F * t);
        // The anvil centre sits downwind of the leaning tower top by 15% to 45% of its radius
        // more.
        double off = ar * (0.15D + 0.3D * hash01(s.id(), 11));
        // Centre is 10% of the radius below the tower top; the floor lies another 3.5% of the
        // radius lower.
        double cap = top - ar * 0.1D;
        return new Anvil(s.x() + dx * (TOWER_LEAN * H + off), cap,
                s.z() + dz * (TOWER_LEAN * H + off), ar, cap - ar * 0.1D * 0.35D, t);
    }

    // Hex grid of hanging pouches under the anvil, each dropped just below the anvil's underside.
    private static void mammatus(List<Puff> p, RandomSource rng, Anvil a, double topY) {
        // Pouches fill 85% of the anvil radius, starting from its centre height.
        double r = a.radius() * 0.85D, botY = a.y();
        // Pouches are at least 51 blocks apart and grow with the anvil; the second term keeps a
        // hex grid over the disk near 160 cells, since pi r^2 / (0.866 spacing^2) = 160. An anvil
        // of radius 480 gets spacing 73.4.
        double spacing = Math.max(Math.max(30D, a.radius() * 0.09D) * 1.7D, Math.sqrt(Math.PI * r * r / 138.56D));
        float pr = (float) (spacing / 1.7D);
        // The vertical search step is 6 blocks, more only for anvils over 500 blocks wide.
        double step = Math.max(6D, a.radius() * 0.012D);
        // The grid spans enough rows and columns to cover the disk; a radius of 408 with spacing
        // 73.4 gives -6 to 6.
        int iters = (int) Math.ceil(r / spacing);
        List<Puff> kept = new ArrayList<>();
        outer:
        for (int gz = -iters; gz <= iters; gz++) {
            for (int gx = -iters; gx <= iters; gx++) {
                // Stops once MAMMATUS_MAX pouches are kept.
                if (kept.size() >= MAMMATUS_MAX) break outer;
                // Odd rows shift half a spacing and rows sit 0.866 spacing apart, making a
                // jittered hex grid.
                double cx = a.x() + (gx + ((gz & 1) == 0 ? 0D : 0.5D) + (rng.m_188500_() - 0.5D) * 0.4D) * spacing;
                double cz = a.z() + (gz * 0.866D + (rng.m_188500_() - 0.5D) * 0.4D) * spacing;
                float pr2 = pr * (0.8F + 0.4F * rng.m_188501_());
                float sq2 = 0.8F + 0.25F * rng.m_188501_();
                // Points outside the disk and 12% of the rest are skipped.
                if (Math.hypot(cx - a.x(), cz - a.z()) > r || rng.m_188501_() < 0.12F) continue;
                // Searches from the anvil's centre height down towards the neck height for the
                // point where the cloud ends.
                double py = underside(p, cx, cz, topY, botY, step);
                if (Double.isNaN(py)) continue;
                // The pouch centre sits just under the underside, so it hangs below the cloud.
                kept.add(new Puff(cx, py - pr2 * 0.3D, cz, pr2, sq2));
            }
        }
        p.addAll(kept);
    }

    // Walks down from hi in steps until it leaves the puffs; NaN if hi is not inside or nothing is left before lo.
    public static double underside(List<Puff> p, double x, double z, double lo, double hi, double step) {
        // Only puffs whose box reaches the column are tested; 1.15 radii covers the noisy rim,
        // which ends at 1.1 radii.
        List<Puff> near = new ArrayList<>();
        for (Puff q : p) {
            double reach = q.r() * 1.15D;
            if (Math.abs(x - q.x()) < reach && Math.abs(z - q.z()) < reach) near.add(q);
        }
        // Without cloud at the start height there is no underside to find.
        if (near.isEmpty() || !inside(near, x, hi, z)) return Double.NaN;
        for (double y = hi - step; y > lo; y -= step)
            if (!inside(near, x, y, z)) return y + step * 0.5D;
        return Double.NaN;
    }

    private static void ridge(List<Puff> p, RandomSource rng, Storm s, int channel) {
        double len = Math.hypot(s.x2() - s.x(), s.z2() - s.z());
        // The ridge body grows from 70% to 100% of the radius with maturity.
        float br = s.radius() * (0.7F + 0.3F * s.maturity());
        // Puffs are about 0.7 body radius apart, with at least 3 steps.
        int steps = Math.max(3, (int) Math.ceil(len / (br * 0.7D)));
        double top = s.top();
        // Arches sag 15% of their height at the middle, ordinary ridges 35%.
        double sag = (top - LOW_BASE) * (s.anvil() ? 0.15D : 0.35D);
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double x = Mth.m_14139_(t, s.x(), s.x2()) + (rng.m_188500_() - 0.5D) * br * 0.3D;
            double z = Mth.m_14139_(t, s.z(), s.z2()) + (rng.m_188500_() - 0.5D) * br * 0.3D;
            double y = top - sag * Math.sin(Math.PI * t);
            float r0 = br * (0.85F + 0.3F * rng.m_188501_());
            // Only the middle 60% of an arch is lifted off the base.
            if (s.anvil() && t > 0.2D && t < 0.8D) {
                // arch span: floored so the space beneath stays open
                p.add(new Puff(x, y, z, r0, 0.75F, y - r0 * 0.45D));
                bubbles(p, rng, x, y, z, r0, 0.75F, 2 + rng.m_188503_(2), y + r0 * 1.1D, 0.35F, 0.55F, 0.7F);
            } else {
                // solid wall reaching down to the base
                double py = (y + r0 * 0.4D - LOW_BASE) * 0.5D;
                p.add(new Puff(x, LOW_BASE + py, z, r0, (float) (py / r0)));
                bubbles(p, rng, x, y, z, r0, 0.8F, 2 + rng.m_188503_(2), y + r0 * 1.1D, 0.35F, 0.55F, 0.7F);
            }
        }
        // Channel 0 adds one tower per 800 blocks of length, channel 1 one per 1600, and higher
        // channels or the realistic sky none: 2000 blocks give 2 or 1.
        int towers = channel < 2 && !realSky() ? (int) (len / (RIDGE_PEAK_EVERY * (channel == 1 ? 2D : 1D))) : 0;
        for (int ti = 0; ti < towers; ti++) {
            // Towers are spread evenly along the ridge, each nudged by up to 6% of its length.
            double t = (ti + 1D) / (towers + 1D) + (hash01(s.id(), 20 + ti) - 0.5D) * 0.12D;
            // Arches keep their middle free of towers.
            if (s.anvil() && t > 0.15D && t < 0.85D) continue;
            // Ridge towers stand upright, 1.25 body radii wide, rising 50% to 100% of the ridge
            // height above its top, scaled by maturity.
            tower(p, rng, Mth.m_14139_(t, s.x(), s.x2()), Mth.m_14139_(t, s.z(), s.z2()), br * 1.25F,
                (int) Math.round(top + (top - LOW_BASE) * (0.5D + 0.5D * hash01(s.id(), 30 + ti)) * s.maturity()), 0D, 0D);
        }
    }

    // A stack of shrinking puffs from the base up to topY, drifting by shift per block of height.
    private static void tower(List<Puff> p, RandomSource rng, double baseX, double baseZ, float baseR, int topY, double shiftX, double shiftZ) {
        double H = topY - LOW_BASE;
        // Too short for even one layer, so nothing is added.
        if (H < baseR * 0.6D) return;
        float minPuff = MIN_PUFF;
        float cap = baseR * 0.55F;
        double ox = 0D, oz = 0D;
        // Layers start 0.35 base radius above the base and step 0.4 base radius up until the top
        // cap would begin.
        for (double y = LOW_BASE + baseR * 0.35D; y < topY - cap; y += baseR * 0.4D) {
            // The radius tapers from 1.1 to 0.4 base radius with height and is kept at most (topY
            // - y) / 1.3, so a layer's 1.3 vertical half-height never passes topY.
            float r = (float) Math.min(baseR * (float) (1.1D - 0.7D * ((y - LOW_BASE) / H)) * (0.9F + 0.15F * rng.m_188501_()), (topY - y) / 1.3D);
            if (r < minPuff) break;
            // The offset is a random walk of up to 0.11 base radius per layer on each axis, so the
            // column wanders as it rises.
            ox += (rng.m_188500_() - 0.5D) * 0.22D * baseR; oz += (rng.m_188500_() - 0.5D) * 0.22D * baseR;
            double x = baseX + shiftX * (y - LOW_BASE) + ox, z = baseZ + shiftZ * (y - LOW_BASE) + oz;
            p.add(new Puff(x, y, z, r, 1.3F));
            bubbles(p, rng, x, y, z, r, 1.3F, 3 + rng.m_188503_(3), topY, 0.45F, 0.70F, 0.05F);
        }
        // The cap follows the lean at full height plus the walk so far.
        double wx = baseX + shiftX * H + ox, wz = baseZ + shiftZ * H + oz;
        // The cap's centre sits one cap radius below topY with squash 1, so its top touches topY
        // exactly.
        p.add(new Puff(wx, topY - cap, wz, cap, 1.0F));
        bubbles(p, rng, wx, topY - cap, wz, cap, 1.0F, 5 + rng.m_188503_(3), topY, 0.40F, 0.60F, 0.30F);
    }

    // Scatters smaller puffs over a puff's surface, each with a few tiny ones of its own; nothing rises past ceil.
    private static void bubbles(List<Puff> p, RandomSource rng, double cx, double cy, double cz, float r, float squash, int count, double ceil, float minR, float maxR, float onTop) {
        for (int i = 0; i < count; i++) {
            double az = rng.m_188500_() * Math.PI * 2D;
            // The arcsine of a uniform value spreads points evenly over the sphere; adding onTop
            // shifts them towards the top.
            double el = Math.asin(Mth.m_14008_(rng.m_188500_() * 2D - 1D + onTop, -1D, 1D));
            double sx = cx + Math.cos(el) * Math.cos(az) * r * 0.95D;
            double sy = cy + Math.sin(el) * r * squash * 0.95D;
            double sz = cz + Math.cos(el) * Math.sin(az) * r * 0.95D;
            // The bubble radius is capped at 55% to 100% of the room below ceil, and bubbles are
            // round, so none passes ceil.
            float br = (float) Math.min(r * (minR + (maxR - minR) * rng.m_188501_()), (ceil - sy) * (0.55D + 0.45D * rng.m_188500_()));
            if (br < MIN_PUFF) continue;
            p.add(new Puff(sx, sy, sz, br, 1.0F));
            int ngr = 2 + rng.m_188503_(2);
            for (int k = 0; k < ngr; k++) {
                // Small grandchild puffs lean upwards, with the sine of the elevation drawn from
                // -0.6 to 1.0.
                double az2 = rng.m_188500_() * Math.PI * 2D, el2 = Math.asin(Mth.m_14008_(rng.m_188500_() * 1.6D - 0.6D, -1D, 1D));
                double gx = sx + Math.cos(el2) * Math.cos(az2) * br * 0.85D, gy = sy + Math.sin(el2) * br * 0.85D, gz = sz + Math.cos(el2) * Math.sin(az2) * br * 0.85D;
                float gr = (float) Math.min(r * (0.13F + 0.09F * rng.m_188501_()), (ceil - gy) * (0.55D + 0.45D * rng.m_188500_()));
                if (gr >= MIN_PUFF) p.add(new Puff(gx, gy, gz, gr, 1.0F));
            }
        }
    }

    // A flattened cluster: core puff with a ring of lobes, all capped at cy + height / 2.
    public static List<Puff> blob(long id, double cx, double cy, double cz, float r, float height) {
        RandomSource rng = RandomSource.m_216335_(id ^ 0xB10B5EEDL);
        List<Puff> p = new ArrayList<>();
        float half = height * 0.5F;
        double topY = cy + half;
        float cr = r * 0.62F;
        // The core's squash keeps its vertical half-height within half the cluster height.
        float core = Math.min(1F, half / cr);
        p.add(new Puff(cx, cy, cz, cr, core));
        // 7 to 9 lobes spaced around the core with angle jitter.
        int n = 7 + rng.m_188503_(3);
        for (int i = 0; i < n; i++) {
            double az = (i + rng.m_188500_() * 0.6D) * Math.PI * 2D / n;
            double d = r * (0.45D + 0.25D * rng.m_188500_());
            float lr = r * (0.32F + 0.14F * rng.m_188501_());
            double x = cx + Math.cos(az) * d, z = cz + Math.sin(az) * d;
            // Lobe heights range from 0.24 half-heights below the centre to 0.36 above it.
            double y = cy + (rng.m_188500_() - 0.4D) * half * 0.6D;
            // Lobes are flattened to 0.75 to 1.05 half-heights tall, never taller than round.
            float sq = Math.min(1F, half * (0.75F + 0.3F * rng.m_188501_()) / lr);
            p.add(new Puff(x, y, z, lr, sq));
            bubbles(p, rng, x, y, z, lr, sq, 2 + rng.m_188503_(2), topY, 0.35F, 0.55F, 0.35F);
        }
        bubbles(p, rng, cx, cy, cz, cr, core, 6 + rng.m_188503_(3), topY, 0.30F, 0.50F, 0.50F);
        return p;
    }

    // True if the point lies in any puff; the outer rim of each puff is roughened by 3-D noise.
    public static boolean inside(List<Puff> puffs, double x, double y, double z) {
        // Nothing exists below the base, whatever the puffs say.
        if (y < LOW_BASE) return false;
        int[] cand = null;
        // Long lists go through the grid index; a point outside the grid or in an empty cell
        // cannot be inside any puff.
        if (puffs.size() >= PuffIndex.MIN_PUFFS) {
            cand = PuffIndex.of(puffs).at(x, z);
            if (cand == null) return false;
        }
        double n = Double.NaN;
        int candidateCount = cand == null ? puffs.size() : cand.length;
        for (int candidateIndex = 0; candidateIndex < candidateCount; candidateIndex++) {
            Puff q = puffs.get(cand == null ? candidateIndex : cand[candidateIndex]);
            // Anvil puffs hold nothing below their floor.
            if (y < q.floor()) continue;
            // Scaled so the puff surface lies at d = 1; squash stretches only the vertical axis.
            double ex = (x - q.x()) / q.r(), ey = (y - q.y()) / (q.r() * q.squash()), ez = (z - q.z()) / q.r();
            double d = ex * ex + ey * ey + ez * ez;
            if (d < 0.81D) return true;                             // well-inside core, noise-free
            // Between 0.9 and 1.1 radii the edge is set by noise.
            if (d < 1.21D) {
                // The noise is read at most once per call, since the point is the same for every
                // puff.
                if (Double.isNaN(n)) n = PUFF.m_75467_(x / 70D, y / 70D, z / 70D);
                // Rim wobble is 6% of the radius up to 233 blocks and 14 blocks beyond, so a puff
                // of radius 700 wobbles by 2%.
                double amp = 1D + Math.min(0.06D, 14D / q.r()) * n;
                if (d < amp * amp) return true;
            }
        }
        return false;
    }

    // XZ grid over a puff list, listing for each cell the puffs that may reach it.
    static final class PuffIndex {
        /**
         * Lists shorter than this are scanned directly in inside().
         */
        static final int MIN_PUFFS = 24; // below this the direct raw scan beats index construction

        /**
         * Cells are at least 48 blocks wide.
         */
        private static final double CELL = 48D;
        /**
         * Each axis has at most this many cells; large lists get wider cells.
         */
        private static final int MAX_CELLS = 256;
        /**
         * Puffs are entered into every cell within 1.1 radii plus one block, the outer limit of
         * their noisy rim.
         */
        private static final double REACH = 1.1D;
        /**
         * Keyed by list identity, so only the exact list object that was indexed finds its index.
         */
        private static final Map<List<Puff>, PuffIndex> CACHE = Collections.synchronizedMap(new IdentityHashMap<>());
        /**
         * Each thread remembers its last list and index, which skips the synchronized map when the
         * same list is queried repeatedly.
         */
        private static final ThreadLocal<Object[]> LAST = ThreadLocal.withInitial(() -> new Object[2]);

        private final double minX, minZ, cell;
        private final int nx, nz;
        private final int[][] cells;

        private PuffIndex(double minX, double minZ, double cell, int nx, int nz, int[][] cells) {
            this.minX = minX;
            this.minZ = minZ;
            this.cell = cell;
            this.nx = nx;
            this.nz = nz;
            this.cells = cells;
        }

        static PuffIndex of(List<Puff> puffs) {
            Object[] recentEntry = LAST.get();
            if (recentEntry[0] == puffs) return (PuffIndex) recentEntry[1];
            PuffIndex value = CACHE.get(puffs);
            if (value == null) {
                value = build(puffs);
                // The map is emptied once it holds more than 1024 indexes.
                if (CACHE.size() > 1024) CACHE.clear();
                CACHE.put(puffs, value);
            }
            recentEntry[0] = puffs;
            recentEntry[1] = value;
            return value;
        }

        static void clear() {
            CACHE.clear();
        }

        int[] at(double x, double z) {
            // Returns null outside the grid or for an empty cell; otherwise the puff indices in
            // that cell, in ascending order.
            int cellX = (int) Math.floor((x - minX) / cell);
            int cellZ = (int) Math.floor((z - minZ) / cell);
            if (cellX < 0 || cellZ < 0 || cellX >= nx || cellZ >= nz) return null;
            int[] index = cells[cellZ * nx + cellX];
            return index.length == 0 ? null : index;
        }

        private static PuffIndex build(List<Puff> puffs) {
            double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (Puff q : puffs) {
                double reach = q.r() * REACH + 1.0D;
                minX = Math.min(minX, q.x() - reach);
                maxX = Math.max(maxX, q.x() + reach);
                minZ = Math.min(minZ, q.z() - reach);
                maxZ = Math.max(maxZ, q.z() + reach);
            }
            // A 3000-block spread keeps 48-block cells, 63 across; a 20000-block spread needs
            // cells of about 78 blocks to stay within 256.
            double cell = Math.max(CELL, Math.max(maxX - minX, maxZ - minZ) / MAX_CELLS);
            int width = Math.max(1, (int) Math.ceil((maxX - minX) / cell));
            int depth = Math.max(1, (int) Math.ceil((maxZ - minZ) / cell));
            int[] count = new int[width * depth];
            // first pass counts the entries per cell, second pass fills exactly sized arrays
            for (int pass = 0; pass < 2; pass++) {
                // The first pass only counts, the second allocates each cell exactly and fills it,
                // using count again as its write position.
                int[][] cells = pass == 1 ? new int[width * depth][] : null;
                if (pass == 1) {
                    for (int index = 0; index < cells.length; index++) {
                        cells[index] = new int[count[index]];
                        count[index] = 0;
                    }
                }
                for (int puff = 0; puff < puffs.size(); puff++) {
                    Puff q = puffs.get(puff);
                    double reach = q.r() * REACH + 1.0D;
                    int minCellX = Math.max(0, (int) Math.floor((q.x() - reach - minX) / cell));
                    int maxCellX = Math.min(width - 1, (int) Math.floor((q.x() + reach - minX) / cell));
                    int minCellZ = Math.max(0, (int) Math.floor((q.z() - reach - minZ) / cell));
                    int maxCellZ = Math.min(depth - 1, (int) Math.floor((q.z() + reach - minZ) / cell));
                    for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++)
                        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                            int cellIndex = cellZ * width + cellX;
                            if (cells != null) cells[cellIndex][count[cellIndex]] = puff;
                            count[cellIndex]++;
                        }
                }
                if (cells != null) return new PuffIndex(minX, minZ, cell, width, depth, cells);
            }
            // Not reached: the second pass always returns.
            throw new IllegalStateException();
        }
    }

    // True if some storm's puffs cover the point just above the base.
    public static boolean baseCovers(List<Storm> storms, double x, double z) {
        for (Storm s : storms) {
            double reach = s.reach();
            // A storm whose reach box misses the point is skipped without building its puffs.
            if (Math.abs(x - s.x()) > reach || Math.abs(z - s.z()) > reach) continue;
            // Tests 20 blocks above the base, just inside the lowest puffs.
            if (inside(puffs(s), x, LOW_BASE + 20, z)) return true;
        }
        return false;
    }

    // Marches the ray (x + dx·(y - yFrom), y, z + dz·(y - yFrom)) upward in 40-block steps through each storm.
    public static boolean shadowLine(List<Storm> storms, double x, double z, double yFrom, double dx, double dz) {
        for (Storm s : storms) {
            double reach = s.reach();
            int top = s.topY();
            // Puffs are built only for a storm that the ray actually enters.
            List<Puff> puffs = null;
            for (double y = LOW_BASE + 12; y < top; y += 40D) {
                // The ray leans by dx, dz per block of height measured from yFrom.
                double sx = x + dx * (y - yFrom), sz = z + dz * (y - yFrom);
                if (Math.abs(sx - s.x()) > reach || Math.abs(sz - s.z()) > reach) continue;
                if (puffs == null) puffs = puffs(s);
                if (inside(puffs, sx, y, sz)) return true;
            }
        }
        return false;
    }

    // Floor thickness above LOW_BASE: rolling noise hills, raised into feet under nearby towers.
    public static float landscape(double x, double z, List<Storm> storms, float a) {
        // Broad 1300-block hills give 0 to 150 blocks, eased at both ends.
        double cont = smooth((float) (0.5D + 0.5D * BIG.m_75464_(x / 1300D, z / 1300D)));
        // vein peaks along the zero lines of the 700-block band and adds up to 52 blocks there.
        double vein = 1D - Math.abs(MID.m_75464_(x / 700D + 31D, z / 700D));
        float h = (float) (50D + 150D * cont + 52D * vein * vein);
        // Hills show only where the 1100-block band is away from zero, fully from 0.12; coverage
        // above 0.8 lets up to 35% show everywhere.
        float ridge = Math.max(smooth((float) ((Math.abs(SMALL.m_75464_(x / 1100D + 77D, z / 1100D)) - 0.03D) / 0.09D)),
            0.35F * smooth((a - 0.80F) / 0.12F));
        float tower = 0F;
        for (Storm s : storms) {
            // Only main storms raise a foot.
            if (s.kind() != 0) continue;
            double dx = x - s.x(), dz = z - s.z();
            double cone = s.bodyRadius() * 3.3D;
            if (Math.abs(dx) > cone || Math.abs(dz) > cone) continue;
            // Towers in a humid area, with regional coverage 0.25 to 0.75, get a broader, taller
            // foot; giants at least 30%.
            float act = smooth((regional(a, s.x(), s.z()) - 0.25F) / 0.5F);
            if (s.giant()) act = Math.max(act, 0.3F);
            double radius = s.bodyRadius() * (1.3D + 2.0D * act);
            // A giant's foot covers half the radius of an ordinary one.
            double prof = s.giant() ? 0.5D : 1D;
            double rad = Math.sqrt(dx * dx + dz * dz) / (radius * prof);
            if (rad >= 1D) continue;
            // Foot height is 60 plus 0.2 of the storm height, capped at 220, or 450 for giants; a
            // top of 1300 hits the 220 cap, and at full activity the centre reaches 220 times the
            // foot scale.
            tower = Math.max(tower, (float) ((float) Math.min(s.giant() ? 450D : 220D, 60D + 0.2D * (s.topY() - LOW_BASE)) * (0.35F + 0.65F * act)
                * CloudShape.current().footScale() * Math.pow(smooth((float) (1D - rad)), 1.3D)));
        }
        // The floor's own hills scale from FLOOR_THIN at zero coverage to full at FLOOR_FULL_AT.
        float outdoor = Mth.m_14179_(smooth(a / FLOOR_FULL_AT), FLOOR_THIN, 1F);
        float deck = floorThickness();
        // a thin deck scales the hills down with it
        if (deck < LOW_BASE - 49F) h = Math.min(h, Math.max(h * deck / (LOW_BASE - 48F), 24F));
        float flat = CloudShape.current().floorFlatness();
        // Flatness blends the hills towards 80% of the deck.
        if (flat > 0F) h = Mth.m_14179_(flat, h, deck * 0.8F);
        // Hills are removed inside floor gaps; tower feet stay even in a gap.
        float out = Math.max(h * ridge * floorKeep(x, z, a) * outdoor, tower);
        // Less than 6 blocks counts as no cloud.
        if (out < 6F) return 0F;
        float flatRamp = Math.min(1F, deck / 100F) * (1F - flat);
        // Surface noise of up to 12 blocks fades out for thin or flat decks; the result never
        // exceeds the deck or the unnoised height, whichever is larger.
        return Math.min(out + 12F * (float) PUFF.m_75464_(x / 45D, z / 45D) * flatRamp, Math.max(deck, out));
    }

    public static float floorThickness() {
        return CloudShape.current().floorThickness();
    }

    // How strongly the point sits in the solid cloud sea around a mature giant, 0..1.
    public static float sea(List<Storm> storms, double x, double z) {
        float w = 0F;
        for (Storm s : storms) {
            if (!s.giant()) continue;
            double d = Math.hypot(x - s.x(), z - s.z());
            // Giants affect only points within 4500 blocks.
            if (d >= GIANT_SPACING * 0.75D) continue;
            // The weight is full within 1687.5 blocks of a giant with maturity 0.7 or more, and
            // falls off beyond.
            w = Math.max(w, smooth((float) (1D - d / (GIANT_SPACING * 0.75D)) * 1.6F) * smooth((s.maturity() - 0.20F) / 0.5F));
        }
        return w;
    }

    // Seeded hash of (a, b) to a float in [0, 1).
    static float hash01(long a, int b) {
        // The seed is added, so a new seed gives different rolls for the same cell.
        long z = a + b * 7146057691288625177L + SEED;
        z = (z ^ z >>> 30) * 0xBF58476D1CE4E5B9L;
        z = (z ^ z >>> 27) * 0x94D049BB133111EBL;
        // The top 24 bits divided by 2^24 give a value from 0 up to but not including 1.
        return ((z ^ z >>> 31) >>> 40) / 16_777_216F;
    }

    // Density value above which a share a of the sky is cloud.
    public static float threshold(float a) {
        // No coverage gives a cut-off no density can exceed.
        if (a <= 0F) return Float.MAX_VALUE;
        // Coverage 0.25 picks sample 3071 of 4096, so about a quarter of the sampled densities lie
        // above it.
        int i = Mth.m_14045_((int) ((1F - a) * (QUANTILES.length - 1)), 0, QUANTILES.length - 1);
        return QUANTILES[i];
    }

    public static Column column(int wx, int wz, float thr, float a) {
        return column(wx, wz, thr, a, List.of(), 1);
    }

    public static Column column(int wx, int wz, float thr, float a, List<Storm> storms, int level) {
        return column(wx, wz, thr, a, storms, level, true);
    }

    // Cloud column of one CELL_XZ cell; level >= 2 uses the landscape floor instead of the thresholded deck.
    public static Column column(int wx, int wz, float thr, float a, List<Storm> storms, int level, boolean tower) {
        // Samples at the centre of the 8-block cell.
        double cx = (wx + 0.5D) * CELL_XZ, cz = (wz + 0.5D) * CELL_XZ;
        // The sea is computed only when there are storms.
        float sea = storms.isEmpty() ? 0F : sea(storms, cx, cz);
        int top = LOW_TOP;
        float topFloor = 0F;
        // The landscape path ignores the density deck and returns a column from the base to the
        // landscape height.
        if (level >= 2) {
            float vis = landscape(cx, cz, storms, a);
            // Cumulus heads count too, held below the deck thickness.
            if (tower) vis = Math.max(vis, Math.min(cumulusTop(cx, cz, a), floorThickness()));
            if (vis <= 0F) return NONE;
            // Flat decks round their heights to 8 blocks, others to 4.
            int quantum = CloudShape.current().floorFlatness() >= 0.5F && vis <= floorThickness() ? 8 : 4;
            // vis 37 with 4-block steps gives round(9.25) * 4 = 36, so top 336; the column is at
            // least 4 blocks tall.
            top = LOW_BASE + Math.max(4, Math.round(vis / quantum) * quantum);
            // Heights within the deck are held to the deck thickness rounded down to 4 blocks, so
            // deck cells line up flat.
            if (vis <= floorThickness() + 0.01F) top = Math.min(top, LOW_BASE + Math.max(4, (int) (floorThickness() / 4F) * 4));
            return new Column(LOW_BASE, top, 1F);
        }
        if (sea > 0F) {
            // Coverage rises towards 0.97 and the top towards SEA_TOP as the sea weight grows.
            a = Mth.m_14179_(sea, a, 0.97F);
            thr = threshold(a);
            top = Math.max(top, Math.round(Mth.m_14179_(sea, LOW_TOP, SEA_TOP)));
            topFloor = Math.max(topFloor, sea * 320F);
        }
        // Away from any sea the cut-off comes from the regional coverage at the cell centre.
        if (storms.isEmpty() || sea <= 0F) thr = threshold(regional(a, cx, cz));

        float d = density(cx, cz);
        if (d <= thr) return NONE;

        // t measures how far the density sits above the cut-off, relative to the room left up to
        // 1, with a divisor of at least 0.02.
        float t = Mth.m_14036_((d - thr) / Math.max(0.02F, 1F - thr), 0F, 1F);
        // At coverage 0.5 the deck can reach 31 blocks.
        float amp = 14F + 34F * Mth.m_14036_(a, 0F, 1F);
        float jit = (float) PUFF.m_75464_(cx / 20D, cz / 20D);
        // At t = 1 and coverage 0.5: 4 + 27 + 6 times the jitter, so about 31, which rounds to 32
        // and gives top 332.
        float thick = 4F + (float) Math.pow(t, 0.6D) * (amp - 4F) + 6F * jit * t;
        // Inside a sea the deck is at least 90% to 100% of the sea floor height, plus broad noise.
        if (topFloor > 0F) thick = Math.max(thick, topFloor * (0.9F + 0.1F * t) + 12F * (float) PUFF.m_75464_(cx / 140D + 7D, cz / 140D));
        int bot = LOW_BASE;
        // Thickness is rounded to 4 blocks, at least 4, and limited by the top.
        return new Column(bot, Math.min(bot + Math.max(4, Math.round(thick / 4F) * 4), top), t);
    }

    // Coverage of the current day, blended with its neighbours around the day boundary.
    public static float coverage(long gameTime) {
        // Days are counted from tick 18000 of the 24000-tick day: gameTime 0 gives w = 0.25.
        double w = (gameTime + 6_000D) / 24_000D;
        long d = Mth.m_14107_(w);
        double h = w - d;
        // Early in a day it blends with the previous day; at h = 0 the weight is 0.5, the same mix
        // as at the end of the previous day.
        if (h < 0.125D) return Mth.m_14179_(smooth((float) (0.5D + h / 0.25D)), dayCoverage(d - 1), dayCoverage(d));
        // Late in a day it blends towards the next; together the two branches spread each change
        // over a quarter day.
        if (h > 0.875D) return Mth.m_14179_(smooth((float) ((h - 0.875D) / 0.25D)), dayCoverage(d), dayCoverage(d + 1));
        return dayCoverage(d);
    }

    public static float coverage(long gameTime, float wind, float sync) {
        float cpt = coverage(gameTime);
        // Wind raises coverage towards at least 0.9, and sync towards at least 0.97; both only
        // ever raise it.
        float a = Mth.m_14179_(wind, cpt, Math.max(cpt, 0.9F));
        return Mth.m_14179_(sync, a, Math.max(a, 0.97F));
    }

    // Each day rolls overcast, partly cloudy or mostly clear from the seed.
    static float dayCoverage(long d) {
        long state = d * 0x9E3779B97F4A7C15L + SEED;
        state = (state ^ state >>> 30) * 0xBF58476D1CE4E5B9L;
        state = (state ^ state >>> 27) * 0x94D049BB133111EBL;
        state ^= state >>> 31;
        // Two independent fields of the mixed state: the top 24 bits choose the class, the 24
        // below bit 16 the value within it.
        float classRoll = (state >>> 40) / 16_777_216F, value = (state >>> 16 & 0xFFFFFFL) / 16_777_216F;
        // When the shape syncs rain, the classes become 20% overcast, 30% partly cloudy and 50%
        // clear.
        boolean real = CloudShape.current().syncRain() > 0F;
        float extreme = real ? 0.20F : MANY_DAYS, strong = real ? 0.30F : SOME_DAYS;
        // Overcast days cover 0.82 to 0.98, partly cloudy 0.3 to 0.65 and clear days 0 to 0.25.
        if (classRoll < extreme) return MANY_FROM + 0.16F * value;
        if (classRoll < extreme + strong) return SOME_FROM + 0.35F * value;
        return CLEAR_TO * value;
    }

    private static float smooth(float t) {
        float v = Mth.m_14036_(t, 0F, 1F);
        // Cubic ease v^2 (3 - 2v) of the bounded value: 0 at 0, 0.5 at 0.5, 1 at 1, with zero
        // slope at both ends.
        return v * v * (3F - 2F * v);
    }

    /**
     * No instances; everything is static.
     */
    private CloudField() {}
}
