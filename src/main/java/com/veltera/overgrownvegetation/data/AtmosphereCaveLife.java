/*
 * Builds glowworm and cricket settings for caves from an optional Json. Params.of splits that Json
 * and hands each part to its own factory, and each factory tolerates null. Numbers go through
 * AtmosphereLife.c with a default and a range, and tier counts go through AtmosphereLife.tiers.
 * Glowworms stay off unless enabled is explicitly true. Crickets stay on unless enabled is
 * explicitly false.
 */
package com.veltera.overgrownvegetation.data;

/**
 * 大气·洞穴生命氛围配置数据表：萤虫与蟋蟀。纯常量，无游戏状态引用。
 */
public final class AtmosphereCaveLife {
    private AtmosphereCaveLife() {
    }

    /**
     * Both sections may be absent, and a missing section yields that section's defaults.
     */
    public static final class Json {
        public GlowJson glowworms;
        public CricketJson crickets;
    }

    public record GlowParams(boolean enabled, float radius, int below, int above, int maxSky, float chance,
                             float chanceOvergrown, float wetBoost, int[] counts, int threads, float threadLength,
                             float r, float g, float b, float alpha, float blinkSeconds, float shyDistance,
                             float shyIn, float shyOut, float shyLevel) {
        static GlowParams of(GlowJson j) {
            // A null section becomes an empty GlowJson, so each value takes its default.
            GlowJson s = j != null ? j : new GlowJson();
            // A color with fewer than three entries is replaced by the default triple as a whole.
            double[] rgb = s.color != null && s.color.length >= 3 ? s.color
                    : new double[]{0.45D, 0.95D, 0.9D};
            // enabled needs an explicit true. below, above and maxSky are read as doubles and
            // truncated to int, so 12.7 gives 12. threads is clamped to 0..6 with a default of 3.
            // counts gets its default tiers and 4000 from AtmosphereLife.tiers.
            return new GlowParams(s.enabled != null && s.enabled,
                    AtmosphereLife.c(s.radius, 24.0D, 6.0D, 48.0D),
                    (int) AtmosphereLife.c(s.below, 12.0D, 0D, 48.0D),
                    (int) AtmosphereLife.c(s.above, 24.0D, 2D, 64.0D),
                    (int) AtmosphereLife.c(s.maxSky, 2.0D, 0D, 15.0D),
                    AtmosphereLife.c(s.chance, 0.06D, 0D, 1D),
                    AtmosphereLife.c(s.chanceOvergrown, 0.18D, 0D, 1D),
                    AtmosphereLife.c(s.wetBoost, 2.0D, 1.0D, 10.0D),
                    AtmosphereLife.tiers(s.counts, new int[]{600, 350, 120}, 4000),
                    s.threads != null ? Math.max(0, Math.min(6, s.threads)) : 3,
                    AtmosphereLife.c(s.threadLength, 0.5D, 0.05D, 2.0D),
                    AtmosphereLife.c(rgb[0], 0.45D, 0D, 1D),
                    AtmosphereLife.c(rgb[1], 0.95D, 0D, 1D),
                    AtmosphereLife.c(rgb[2], 0.9D, 0D, 1D),
                    AtmosphereLife.c(s.alpha, 1.0D, 0D, 2.0D),
                    AtmosphereLife.c(s.blinkSeconds, 9.0D, 1D, 60D),
                    AtmosphereLife.c(s.shyDistance, 6.0D, 0D, 24D),
                    AtmosphereLife.c(s.shyIn, 3.0D, 0.1D, 30D),
                    AtmosphereLife.c(s.shyOut, 12.0D, 0.1D, 120D),
                    AtmosphereLife.c(s.shyLevel, 0.15D, 0D, 1D));
        }
    }

    /**
     * All fields may be null. skyMin and skyMax are given as doubles but are stored as whole sky
     * levels.
     */
    public static final class CricketJson {
        public Boolean enabled;
        public int[] counts;
        public Double radius;
        public Double skyMin;
        public Double skyMax;
        public Integer group;
        public Double length;
        public Double fleeDistance;
        public Double hopSeconds;
        public Double hopDistance;
        public Integer hops;
        public Double respawnSeconds;
        public Double overgrownTint;
    }

    public record CricketParams(boolean enabled, int[] counts, float radius, int skyMin, int skyMax, int group,
                                float length, float fleeDistance, float hopSeconds, float hopDistance,
                                int hops, float respawnSeconds, float overgrownTint) {
        static CricketParams of(CricketJson j) {
            // A null section becomes an empty CricketJson, so each value takes its default.
            CricketJson s = j != null ? j : new CricketJson();
            // Read before skyMax so that skyMax can be raised to it. For example, skyMin 12 and
            // skyMax 5 gives skyMax 12.
            int skyMin = (int) AtmosphereLife.c(s.skyMin, 1D, 0D, 15D);
            // Crickets default to enabled. group and hops are each clamped to 1..8 with a default
            // of 3.
            return new CricketParams(s.enabled == null || s.enabled,
                    AtmosphereLife.tiers(s.counts, new int[]{8, 5, 2}, 32),
                    AtmosphereLife.c(s.radius, 20.0D, 6.0D, 48.0D),
                    skyMin,
                    Math.max(skyMin, (int) AtmosphereLife.c(s.skyMax, 10D, 0D, 15D)),
                    s.group != null ? Math.max(1, Math.min(8, s.group)) : 3,
                    AtmosphereLife.c(s.length, 0.4D, 0.1D, 1.5D),
                    AtmosphereLife.c(s.fleeDistance, 5D, 1D, 16D),
                    AtmosphereLife.c(s.hopSeconds, 0.4D, 0.1D, 2D),
                    AtmosphereLife.c(s.hopDistance, 2.5D, 0.5D, 8D),
                    s.hops != null ? Math.max(1, Math.min(8, s.hops)) : 3,
                    AtmosphereLife.c(s.respawnSeconds, 20D, 1D, 600D),
                    AtmosphereLife.c(s.overgrownTint, 0.35D, 0D, 1D));
        }
    }

    /**
     * below, above and maxSky are Doubles, and GlowParams.of truncates them to int.
     */
    public static final class GlowJson {
        public Boolean enabled;
        public Double radius;
        public Double below;
        public Double above;
        public Double maxSky;
        public Double chance;
        public Double chanceOvergrown;
        public Double wetBoost;
        public int[] counts;
        public Integer threads;
        public Double threadLength;
        public double[] color;
        public Double alpha;
        public Double blinkSeconds;
        public Double shyDistance;
        public Double shyIn;
        public Double shyOut;
        public Double shyLevel;
    }

    public record Params(GlowParams glowworms, CricketParams crickets) {
        /**
         * A null Json passes null to both factories, which then produce their full defaults.
         */
        public static Params of(Json j) {
            return new Params(GlowParams.of(j != null ? j.glowworms : null),
                    CricketParams.of(j != null ? j.crickets : null));
        }
    }
}
