/*
 * Builds validated settings for a generic infection feature. from() reads a nullable Json,
 * substitutes defaults for missing values, clamps each number into a fixed range and returns an
 * immutable record. DEFAULT is the all-defaults result.
 */
package com.veltera.overgrownvegetation.data;

import java.util.List;

public record GenericInfectionSpec(
        boolean enabled,
        int transformTicks,
        double bossMaxHealthFactor,
        List<String> bossEntities,
        List<String> excludedEntities,
        double ramDamage,
        int ramCooldownTicks,
        double ramSpeed,
        double targetRange,
        int fallbackTicks) {

    public static final class Json {
        /**
         * Not read by from(), so it has no effect on the spec.
         */
        public String _comment;
        public Boolean enabled;
        public Integer transformTicks;
        public Double bossMaxHealthFactor;
        public List<String> bossEntities;
        public List<String> excludedEntities;
        public Double ramDamage;
        public Integer ramCooldownTicks;
        public Double ramSpeed;
        public Double targetRange;
        public Integer fallbackTicks;
    }

    public static final GenericInfectionSpec DEFAULT = from(null);

    public static GenericInfectionSpec from(Json raw) {
        Json j = raw == null ? new Json() : raw;
        return new GenericInfectionSpec(
                j.enabled == null || j.enabled,
                j.transformTicks == null ? 40 : Math.max(0, Math.min(1200, j.transformTicks)),
                d(j.bossMaxHealthFactor, 0.6, 0.05, 1.0),
                j.bossEntities == null ? List.of() : List.copyOf(j.bossEntities),
                j.excludedEntities == null ? List.of() : List.copyOf(j.excludedEntities),
                d(j.ramDamage, 3.0, 0.0, 1000.0),
                j.ramCooldownTicks == null ? 20 : Math.max(1, Math.min(1200, j.ramCooldownTicks)),
                d(j.ramSpeed, 1.2, 0.1, 5.0),
                d(j.targetRange, 16.0, 1.0, 256.0),
                j.fallbackTicks == null ? 60 : Math.max(1, Math.min(6000, j.fallbackTicks)));
    }

    /**
     * Null, NaN or infinite input gives the fallback, and other values are clamped. For example, a
     * ramSpeed of 9 becomes 5.
     */
    private static double d(Double v, double fallback, double min, double max) {
        return v == null || !Double.isFinite(v) ? fallback : Math.max(min, Math.min(max, v));
    }
}
