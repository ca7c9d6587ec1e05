/*
 * Turns the optional sky settings read from JSON into one immutable snapshot of ready-to-use
 * values. The nested Json classes hold boxed numbers and raw color arrays, where null means the
 * key was absent. The private constructor reads each key once, replaces a missing group with an
 * empty instance so its keys fall through to their defaults, then clamps each value and converts
 * it to float or double. The helpers rgb, unitOr and clamp do all of that defaulting. Instances
 * come only from fromJson or the DEFAULT constant, which is built from null and so holds every
 * built-in default.
 */
package com.veltera.overgrownvegetation.data;

/**
 * Sky-layer settings: cloud look, cloud tint palette, cloud-deck wind, storms, cirrus,
 * weather and sky colors. Blend values are clamped to 0..1; missing values fall back to
 * the built-in defaults.
 */
public final class SkyTable {

    /**
     * Top-level shape of the sky JSON. Any group may be null, and the constructor then treats it
     * as an empty group, so each of its keys takes its default.
     */
    public static final class Json {
        public CloudsJson clouds;
        public WindJson wind;
        public ShadowsJson shadows;
        public RaysJson rays;
        public HighSkyJson highSky;
        public StormsJson storms;
        public CirrusJson cirrus;
        public WeatherJson weather;
        public SkyColorJson skyColor;
        public WorldEventLooks worldEvents;
    }

    public static final class CloudsJson {
        public Double coverage; // -1..1, -1 by default
        public Integer style;   // 1..3, 2 by default
        public Double celShading;
        public Double softEdges;
        public Double roughWeather;
        public Double windStreaks;
        public Double blueHaze;
        public Double texture;
        public Double nightClouds;
        public Double curvature;
        public Double farClouds;
        /** Mean deck thickness, blocks. */
        public Double floorThickness;
        public Double floorFlatness;
        // Per-phase cloud colors as {r,g,b}.
        // Omitted only means the built-in defaults; explicit colors are clamped to 0..2.
        public double[] litDay;
        public double[] litDusk;
        public double[] litNight;
        public double[] shadeDay;
        public double[] shadeDusk;
        public double[] shadeNight;
    }

    public static final class WindJson {
        public Double blocksPerTick;
        public Double minStrength;
        public Double maxStrength;
    }

    public static final class ShadowsJson {
        /** 0..1 strength of the ground shadows. */
        public Double strength;
    }

    public static final class RaysJson {
        /** 0..1 strength of the rays. */
        public Double strength;
    }

    public static final class HighSkyJson {
        /** 0..1 strength of the high-sky clear-up. */
        public Double clarity;
        /** Altitude (blocks Y) where the clear-up begins. */
        public Double clearFrom;
        /** ...and where it reaches full strength. */
        public Double clearTo;
    }

    public static final class SkyColorJson {
        /** 0..1 strength of the sky color palette below. */
        public Double strength;
        // Color stops per phase (gold/sunset/twilight), each {r,g,b}, clamped to 0..2.
        /** Sky at the zenith, per phase. */
        public double[] zenithGold;
        public double[] zenithSunset;
        public double[] zenithTwilight;
        /** Sky away from the sun, per phase. */
        public double[] awayGold;
        public double[] awaySunset;
        public double[] awayTwilight;
        /** Sky toward the sun, per phase. */
        public double[] towardGold;
        public double[] towardSunset;
        public double[] towardTwilight;
        /** The sun glow tint, per phase. */
        public double[] glowGold;
        public double[] glowSunset;
        public double[] glowTwilight;
        /** Glow strength per phase, 0..2. */
        public Double glowGoldStrength;
        public Double glowSunsetStrength;
        public Double glowTwilightStrength;
        /** 0..3 */
        public Double hazeGlow;
        /** 0..1 */
        public Double hazeZenith;
    }

    public static final class WeatherJson {
        public Double syncRain;
        /** Rainy share of days. */
        public Double rainDays;
        /** Share of storms that thunder. */
        public Double thunderShare;
        /** Ticks before the rain, 0..24000. */
        public Double preRainTicks;
    }

    public static final class CirrusJson {
        public Double strength;
        public Double amount;
        public Double height;
        /** Cirrus drift relative to the deck wind, 0..1.5. */
        public Double windScale;
        public Double curve;
    }

    public static final class StormsJson {
        /** 0..1, 1 by default. */
        public Double enabled;
        public Double chance;
        public Double giantChance;
        /** 0..3, 1 by default. */
        public Double footScale;
        public Double realistic;
        /** 0.05..1, 0.6 by default. */
        public Double share;
        public Double big;
        public Double nest;
    }

    /**
     * Resolved values. The constructor sets each one exactly once from the matching Json key,
     * already defaulted and clamped.
     */
    public final double coverage;
    public final int style;
    public final float celShading;
    public final float softEdges;
    public final float roughWeather;
    public final float windStreaks;
    public final float blueHaze;
    public final float texture;
    public final float nightClouds;
    public final float curvature;
    public final float farClouds;
    public final float floorThickness;
    public final float floorFlatness;
    /**
     * Each cloud color is a separate three-element {r,g,b} array: either the defaults or the JSON
     * values clamped to 0..2.
     */
    public final float[] litDay, litDusk, litNight;
    public final float[] shadeDay, shadeDusk, shadeNight;
    /**
     * The wind bounds keep max at or above min, because the constructor raises the max when
     * needed.
     */
    public final double windBlocksPerTick;
    public final double windMinStrength;
    public final double windMaxStrength;
    public final float shadows;
    public final float rays;
    public final float highSkyClarity;
    /** Screen-clear ramp bounds. */
    public final float highSkyClearFrom, highSkyClearTo;
    public final float storms;
    public final float stormChance;
    public final float giantChance;
    public final float footScale;
    public final float realistic;
    public final float stormShare;
    public final float stormBig;
    public final float stormNest;
    public final float cirrus;
    public final float cirrusAmount, cirrusHeight, cirrusWindScale, cirrusCurve;
    public final float syncRain;
    public final float rainDays, thunderShare, preRainTicks;
    /**
     * The worldEvents object from the JSON, kept as the same instance, or a new WorldEventLooks
     * when it is absent.
     */
    public final WorldEventLooks events;
    public final float skyColorStrength;
    /**
     * One row per phase, with gold at index 0, sunset at 1 and twilight at 2; each row is an
     * {r,g,b} array.
     */
    public final float[][] skyZenith;
    public final float[][] skyAway;
    public final float[][] skyToward;
    public final float[][] skyGlow;
    /**
     * Glow strength per phase, in the same gold, sunset, twilight order as the rows of skyGlow.
     */
    public final float[] skyGlowStrength;
    public final float skyHazeGlow;
    public final float skyHazeZenith;
    private SkyTable(Json j) {
        // A missing top-level object or group becomes a freshly built empty group. The reads below
        // then never meet a null group, and each key falls back to its own default.
        CloudsJson c = j != null && j.clouds != null ? j.clouds : new CloudsJson();
        WindJson w = j != null && j.wind != null ? j.wind : new WindJson();
        ShadowsJson sh = j != null && j.shadows != null ? j.shadows : new ShadowsJson();
        RaysJson ry = j != null && j.rays != null ? j.rays : new RaysJson();
        HighSkyJson hs = j != null && j.highSky != null ? j.highSky : new HighSkyJson();
        StormsJson st = j != null && j.storms != null ? j.storms : new StormsJson();
        CirrusJson ci = j != null && j.cirrus != null ? j.cirrus : new CirrusJson();
        WeatherJson we = j != null && j.weather != null ? j.weather : new WeatherJson();
        // Coverage defaults to -1, which is also its lower bound. For example, 3 reads as 1 and -4
        // reads as -1.
        coverage = clamp(c.coverage, -1, -1, 1);
        // Style is an Integer, so it can't be NaN and only null needs handling. Missing gives 2;
        // other values are pinned into 1..3, so 5 becomes 3 and 0 becomes 1.
        style = c.style == null ? 2 : Math.max(1, Math.min(3, c.style));
        celShading = unitOr(c.celShading, 1.0D);
        softEdges = unitOr(c.softEdges, 1.0D);
        roughWeather = unitOr(c.roughWeather, 1.0D);
        windStreaks = unitOr(c.windStreaks, 1.0D);
        blueHaze = unitOr(c.blueHaze, 1.0D);
        texture = unitOr(c.texture, 1.0D);
        nightClouds = unitOr(c.nightClouds, 1.0D);
        curvature = unitOr(c.curvature, 1.0D);
        farClouds = unitOr(c.farClouds, 1.0D);
        // Deck thickness defaults to 50 blocks and is held within 8..600, so 1000 becomes 600.
        floorThickness = (float) clamp(c.floorThickness, 50.0D, 8, 600);
        floorFlatness = unitOr(c.floorFlatness, 0.75D);
        // A color array with fewer than three entries counts as missing. Only the dusk lit and
        // shade colors default to a non-white tint.
        litDay = rgb(c.litDay, 1, 1, 1);
        litDusk = rgb(c.litDusk, 1, 0.84F, 0.74F);
        litNight = rgb(c.litNight, 1, 1, 1);
        shadeDay = rgb(c.shadeDay, 1, 1, 1);
        shadeDusk = rgb(c.shadeDusk, 0.86F, 0.82F, 1);
        shadeNight = rgb(c.shadeNight, 1, 1, 1);
        // Wind speed defaults to 0.05 blocks per tick, within 0..1.
        windBlocksPerTick = clamp(w.blocksPerTick, 0.05D, 0, 1);
        windMinStrength = clamp(w.minStrength, 0.5D, 0, 3);
        // The max strength is clamped to 0..10 and then raised to at least the resolved min. For
        // example, min 2.5 with max 1 yields max 2.5.
        windMaxStrength = Math.max(windMinStrength, clamp(w.maxStrength, 2.0D, 0, 10));
        shadows = unitOr(sh.strength, 1.0D);
        rays = unitOr(ry.strength, 1.0D);
        highSkyClarity = unitOr(hs.clarity, 1.0D);
        highSkyClearFrom = (float) clamp(hs.clearFrom, 300.0D, 64, 2000);
        // The ramp end is forced at least one block above its start, so the span is never zero or
        // negative. clearFrom 500 with clearTo 400 yields clearTo 501; the defaults are 300 and
        // 350.
        highSkyClearTo = (float) Math.max(highSkyClearFrom + 1, clamp(hs.clearTo, 350.0D, 65, 2100));
        storms = unitOr(st.enabled, 1.0D);
        // Both storm chances default to -1, their lower bound, which is the same as writing -1
        // explicitly.
        stormChance = (float) clamp(st.chance, -1.0D, -1, 1);
        giantChance = (float) clamp(st.giantChance, -1.0D, -1, 1);
        footScale = (float) clamp(st.footScale, 1.0D, 0, 3);
        realistic = unitOr(st.realistic, 1.0D);
        // The share has a floor of 0.05 rather than 0, so 0 becomes 0.05.
        stormShare = (float) clamp(st.share, 0.6D, 0.05D, 1);
        stormBig = (float) clamp(st.big, 0.2D, 0, 1);
        // Nest accepts up to 100, unlike the 0..1 range of the neighbouring storm values.
        stormNest = (float) clamp(st.nest, 1.0D, 0, 100);
        cirrus = unitOr(ci.strength, 1.0D);
        // Like coverage, the cirrus amount defaults to its lower bound of -1.
        cirrusAmount = (float) clamp(ci.amount, -1.0D, -1, 1);
        cirrusHeight = (float) clamp(ci.height, 3500.0D, 400, 6000);
        cirrusWindScale = (float) clamp(ci.windScale, 1.0D, 0, 1.5D);
        cirrusCurve = (float) clamp(ci.curve, 21000.0D, 0, 400000);
        syncRain = unitOr(we.syncRain, 1.0D);
        rainDays = unitOr(we.rainDays, 0.75D);
        thunderShare = unitOr(we.thunderShare, 0.3D);
        preRainTicks = (float) clamp(we.preRainTicks, 4000.0D, 0, 24000);
        // worldEvents is stored as given, with no copy or range check here.
        events = j != null && j.worldEvents != null ? j.worldEvents : new WorldEventLooks();
        // The sky color group is resolved here, apart from the groups above, but with the same
        // empty-group fallback.
        SkyColorJson sc = j != null && j.skyColor != null ? j.skyColor : new SkyColorJson();
        skyColorStrength = unitOr(sc.strength, 1.0D);
        // Each palette matrix lists gold, sunset and twilight in that order. Missing or short
        // colors take the per-phase defaults written inline.
        skyZenith = new float[][]{rgb(sc.zenithGold, 0.36F, 0.52F, 0.92F),
                rgb(sc.zenithSunset, 0.22F, 0.30F, 0.62F),
                rgb(sc.zenithTwilight, 0.07F, 0.10F, 0.26F)};
        skyAway = new float[][]{rgb(sc.awayGold, 0.78F, 0.78F, 0.92F),
                rgb(sc.awaySunset, 0.62F, 0.52F, 0.70F),
                rgb(sc.awayTwilight, 0.16F, 0.19F, 0.36F)};
        skyToward = new float[][]{rgb(sc.towardGold, 1.00F, 0.82F, 0.55F),
                rgb(sc.towardSunset, 1.00F, 0.50F, 0.22F),
                rgb(sc.towardTwilight, 0.75F, 0.38F, 0.30F)};
        skyGlow = new float[][]{rgb(sc.glowGold, 1.00F, 0.85F, 0.55F),
                rgb(sc.glowSunset, 1.00F, 0.55F, 0.25F),
                rgb(sc.glowTwilight, 0.90F, 0.40F, 0.30F)};
        // The defaults are 0.6, 0.9 and 0.5, each held within 0..2.
        skyGlowStrength = new float[]{(float) clamp(sc.glowGoldStrength, 0.6D, 0, 2),
                (float) clamp(sc.glowSunsetStrength, 0.9D, 0, 2),
                (float) clamp(sc.glowTwilightStrength, 0.5D, 0, 2)};
        skyHazeGlow = (float) clamp(sc.hazeGlow, 1.0D, 0, 3);
        skyHazeZenith = unitOr(sc.hazeZenith, 0.30D);
    }

    /** Color from JSON clamped to 0..2, or the given default when missing or too short. */
    private static float[] rgb(double[] c, float r, float g, float b) {
        // Entries past the third are ignored. Each of the first three is clamped on its own, so
        // {3, -1, 0.5} gives {2, 0, 0.5}. A new array is built on every call, so no two fields
        // share one.
        return c == null || c.length < 3 ? new float[]{r, g, b} : new float[]{
                (float) Math.max(0, Math.min(2, c[0])),
                (float) Math.max(0, Math.min(2, c[1])),
                (float) Math.max(0, Math.min(2, c[2]))};
    }

    private static float unitOr(Double v, double fallback) {
        // Clamps to 0..1 and narrows to float. The fallback is returned unclamped, so callers must
        // pass one already in 0..1.
        return (float) clamp(v, fallback, 0, 1);
    }

    /** Clamps to lo..hi; null or NaN gives the fallback. */
    private static double clamp(Double v, double fallback, double lo, double hi) {
        // Math.min and then Math.max pin the value, so infinities land on hi or lo. For example,
        // clamp(7.0, 1, 0, 3) gives 3 and clamp(null, 1, 0, 3) gives 1.
        return v == null || v.isNaN() ? fallback : Math.max(lo, Math.min(hi, v));
    }

    /**
     * Builds a new table on every call. A null argument gives the same values as DEFAULT, but as a
     * separate instance.
     */
    public static SkyTable fromJson(Json j) {
        return new SkyTable(j);
    }

    /**
     * Built from null, so each group goes through an empty instance and every field takes its
     * built-in default.
     */
    public static final SkyTable DEFAULT = new SkyTable(null);
}
