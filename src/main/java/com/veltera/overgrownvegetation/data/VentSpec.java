/*
 * Holds the vent settings as an immutable record and builds it from optional JSON. Each absent key
 * gets its default, and each present number is pinned into a fixed range by intOr or doubleOr.
 */
package com.veltera.overgrownvegetation.data;

/**
 * Vent settings. Missing or invalid keys fall back to the built-in defaults.
 */
public record VentSpec(int fePerTick, int energyBuffer, double radiusChunks,
                       double capPerUpdate, double filterLoadFactor,
                       int filterWashesMax, double filterWashWear,
                       boolean lowerFloor) {
    public static final class Json {
        public String _comment;
        public Integer fePerTick;
        public Integer energyBuffer;
        public Double radiusChunks;
        public Double capPerUpdate;
        public Double filterLoadFactor;
        public Integer filterWashesMax;
        public Double filterWashWear;
        /** True by default. */
        public Boolean lowerFloor;
    }

    /**
     * Built from null, so every component takes its default, for example 30 per tick and a buffer
     * of 3000.
     */
    public static final VentSpec DEFAULT = from(null);

    public static VentSpec from(Json j) {
        Json src = j != null ? j : new Json();
        return new VentSpec(
                intOr(src.fePerTick, 30, 0, 1_000_000),
                intOr(src.energyBuffer, 3000, 1, 100_000_000),
                doubleOr(src.radiusChunks, 2.0D, 0.0D, 16.0D),
                doubleOr(src.capPerUpdate, 2.5D, 0.0D, 100.0D),
                doubleOr(src.filterLoadFactor, 0.07D, 0.0D, 1000.0D),
                intOr(src.filterWashesMax, 3, 0, 100),
                doubleOr(src.filterWashWear, 0.2D, 0.0D, 1.0D),
                src.lowerFloor == null || src.lowerFloor);
    }

    private static int intOr(Integer value, int fallback, int min, int max) {
        // Integer input can't be NaN, so only null needs the fallback. For example, fePerTick
        // 2000000 becomes 1000000.
        return value == null ? fallback : Math.max(min, Math.min(max, value));
    }

    private static double doubleOr(Double value, double fallback, double min, double max) {
        // Null, NaN and both infinities give the fallback rather than a bound. A finite value is
        // clamped, so radiusChunks 20 becomes 16.
        return value == null || !Double.isFinite(value)
                ? fallback
                : Math.max(min, Math.min(max, value));
    }
}
