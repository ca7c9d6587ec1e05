/*
 * Turns datapack JSON for two atmosphere events into complete parameter records with every value
 * range-checked. Each JSON holder uses nullable boxed fields and arrays, so a key missing from the
 * JSON stays null. Each record's of factory reads one holder, or an empty one when given null. It
 * sends every field through three shared helpers: c clamps scalars, tier merges up to three counts
 * onto a default array, and rgb builds colour triples. The finished records hold float and int
 * values plus arrays, ready for the rest of the mod to read.
 */
package com.veltera.overgrownvegetation.data;

/** datapack-tunable parameters for the gale and glow-night events. partial json overrides defaults. */
public final class AtmosphereEvents {
    private AtmosphereEvents() {}

    // ===== gale =====

    public static final class GaleJson {
        public Boolean enabled;
        public Double chance;
        public Double strengthBonus;
        /** per-tier counts, up to three entries. */
        public int[] counts;
        /**
         * Merged like counts, but each entry is capped at 600 instead of 3000.
         */
        public int[] puffCounts;
        public Double size;
        public Double puffSize;
        public Double alpha;
        public Double puffAlpha;
        /** rgb. */
        public double[] color;
        public Double boxHalf;
        public Double heightBelow;
        public Double heightAbove;
        public Double lag;
        public Double glow;
        /**
         * Follows the same rule as color: fewer than three entries drops the whole array in favour
         * of the default triple.
         */
        public double[] glowColor;
        public Double fogDensity;
        public Double omenLeadSeconds;
        public Double omenSpeed;
        public Double omenWidth;
        public Double omenStrength;
        public Double insidePuffAlpha;
        /**
         * Despite the name, this is a fraction clamped to 0..1, not a count.
         */
        public Double insidePuffCount;
    }

    public record GaleParams(
            boolean enabled, float chance, float strengthBonus,
            int[] counts, int[] puffCounts,
            float size, float puffSize, float alpha, float puffAlpha,
            float[] color, float boxHalf, float heightBelow, float heightAbove,
            float lag, float glow, float[] glowColor,
            float fogDensity,
            float omenLeadSeconds, float omenSpeed, float omenWidth, float omenStrength,
            float insidePuffAlpha, float insidePuffCount
    ) {
        static GaleParams of(GaleJson j) {
            // A null holder acts as an empty one, so every parameter takes its default.
            GaleJson d = j != null ? j : new GaleJson();
            // enabled is false only when the JSON sets it to false explicitly. Scalars are clamped
            // rather than rejected: a chance of 1.5 becomes 1.0, and NaN falls back to 0.20.
            return new GaleParams(
                    d.enabled == null || d.enabled,
                    c(d.chance, 0.20, 0.0, 1.0),
                    c(d.strengthBonus, 0.25, 0.0, 1.0),
                    tier(d.counts, new int[]{700, 420, 160}, 3000),
                    tier(d.puffCounts, new int[]{160, 100, 40}, 600),
                    c(d.size, 0.08, 0.01, 0.5),
                    c(d.puffSize, 4.5, 0.2, 12.0),
                    c(d.alpha, 0.9, 0.0, 1.0),
                    c(d.puffAlpha, 0.32, 0.0, 1.0),
                    rgb(d.color, 0.86, 0.96, 0.32),
                    c(d.boxHalf, 36.0, 8.0, 96.0),
                    c(d.heightBelow, 6.0, 0.0, 64.0),
                    c(d.heightAbove, 14.0, 0.0, 64.0),
                    c(d.lag, 0.8, 0.0, 6.0),
                    c(d.glow, 0.9, 0.0, 4.0),
                    rgb(d.glowColor, 1.0, 0.96, 0.62),
                    c(d.fogDensity, 0.012, 0.0, 0.2),
                    c(d.omenLeadSeconds, 4.0, 0.0, 30.0),
                    c(d.omenSpeed, 16.0, 2.0, 80.0),
                    c(d.omenWidth, 40.0, 8.0, 200.0),
                    c(d.omenStrength, 0.75, 0.0, 1.0),
                    c(d.insidePuffAlpha, 0.6, 0.0, 1.0),
                    c(d.insidePuffCount, 0.8, 0.0, 1.0)
            );
        }
    }

    // ===== glow night =====

    public static final class GlowNightJson {
        public Boolean enabled;
        public Double chance;
        public Double wetMinutes;
        public Double gapMin;
        public Double gapMax;
        public Double rays;
        public double[] rayColor;
        public Double forestKeep;
        public Double moonShadow;
        /** per-tier counts, up to three entries. */
        public int[] counts;
        /**
         * The default has 0 for the third tier, so that tier has no pillars unless a datapack
         * supplies one.
         */
        public int[] pillarCounts;
        /** max pillars, clamped to 0..16. */
        public Integer maxPillars;
        public Double size;
        public Double haloSize;
        public Double fallSpeed;
        public Double boxHalf;
        public Double heightBelow;
        public Double heightAbove;
        public Double brightness;
        public double[] color;
        public double[] color2;
        public Double duskBoost;
        public Double fadeSeconds;
    }

    public record GlowNightParams(
            boolean enabled, float chance, float wetMinutes,
            float gapMin, float gapMax, float rays, float[] rayColor,
            float forestKeep, float moonShadow,
            int[] counts, int[] pillarCounts, int maxPillars,
            float size, float haloSize, float fallSpeed,
            float boxHalf, float heightBelow, float heightAbove,
            float brightness, float[] color, float[] color2,
            float duskBoost, float fadeSeconds
    ) {
        static GlowNightParams of(GlowNightJson j) {
            GlowNightJson d = j != null ? j : new GlowNightJson();
            // gapMin is computed first so gapMax can be forced above it. For example, gapMin 0.9
            // with gapMax 0.5 yields a gapMax of about 0.91, which keeps the gap range non-empty.
            float gapMin = c(d.gapMin, 0.20, 0.0, 1.0);
            // maxPillars skips c because it is an integer. Absent gives 6, 20 becomes 16, and -2
            // becomes 0.
            return new GlowNightParams(
                    d.enabled == null || d.enabled,
                    c(d.chance, 0.30, 0.0, 1.0),
                    c(d.wetMinutes, 8.0, 0.0, 60.0),
                    gapMin,
                    Math.max(gapMin + 0.01f, c(d.gapMax, 0.88, 0.0, 1.0)),
                    c(d.rays, 4.0, 0.0, 10.0),
                    rgb(d.rayColor, 0.66, 0.84, 1.0),
                    c(d.forestKeep, 0.40, 0.0, 1.0),
                    c(d.moonShadow, 0.35, 0.0, 1.0),
                    tier(d.counts, new int[]{360, 220, 90}, 2000),
                    tier(d.pillarCounts, new int[]{70, 40, 0}, 400),
                    d.maxPillars != null ? Math.max(0, Math.min(16, d.maxPillars)) : 6,
                    c(d.size, 0.09, 0.01, 0.4),
                    c(d.haloSize, 0.6, 0.0, 3.0),
                    c(d.fallSpeed, 0.45, 0.02, 4.0),
                    c(d.boxHalf, 26.0, 6.0, 64.0),
                    c(d.heightBelow, 6.0, 0.0, 48.0),
                    c(d.heightAbove, 22.0, 2.0, 64.0),
                    c(d.brightness, 1.0, 0.0, 4.0),
                    rgb(d.color, 0.55, 1.0, 0.78),
                    rgb(d.color2, 0.72, 1.0, 0.52),
                    c(d.duskBoost, 0.7, 0.0, 1.0),
                    c(d.fadeSeconds, 6.0, 0.5, 60.0)
            );
        }
    }

    /** clamps v to [lo, hi]; falls back to d when v is missing or not finite. */
    private static float c(Double v, double d, double lo, double hi) {
        // The default is clamped as well, and any NaN or infinite input is replaced by the default
        // before clamping.
        return (float) Math.max(lo, Math.min(hi, v != null && Double.isFinite(v) ? v : d));
    }

    private static int[] tier(int[] in, int[] d, int max) {
        // The default array is cloned so the caller's literal is never written to.
        int[] o = d.clone();
        if (in != null) {
            // Only the leading entries that are supplied replace defaults, and anything past the
            // third is ignored. For example, input {5000, -3} with max 3000 and defaults {700,
            // 420, 160} gives {3000, 0, 160}.
            for (int i = 0; i < Math.min(3, in.length); i++) o[i] = Math.max(0, Math.min(max, in[i]));
        }
        return o;
    }

    private static float[] rgb(double[] in, double r, double g, double b) {
        // A shorter array is replaced as a whole, and extra entries are ignored.
        double[] a = in != null && in.length >= 3 ? in : new double[]{r, g, b};
        // Each channel is clamped to 0..2, so values above 1 pass through. A non-finite channel
        // falls back to that channel's own default.
        return new float[]{c(a[0], r, 0, 2), c(a[1], g, 0, 2), c(a[2], b, 0, 2)};
    }
}
