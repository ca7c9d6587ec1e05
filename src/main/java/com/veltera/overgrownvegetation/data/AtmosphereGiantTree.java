/*
 * Builds immutable spore-column and ley-pulse parameters for the giant-tree atmosphere from
 * deserialized JSON, and derives a 0..1 night factor for the ley pulse from the world day time.
 * Params.of swaps a null root for an empty Json, and each record's of does the same for its block,
 * so every missing key takes its default. Every number goes through the private c, which replaces
 * null, NaN or infinite input with the fallback and then clamps it into range. Colors go through
 * rgb, which applies c to each channel within 0..1.
 */
package com.veltera.overgrownvegetation.data;

/** Giant Tree ambience settings. */
public final class AtmosphereGiantTree {

    /** Giant-Tree atmosphere JSON root — sub-blocks for the spore column and the ley pulse. */
    public static final class Json {
        /**
         * Either block may be null; Params.of and the record factories treat that as all defaults.
         */
        public SporeColumnJson sporeColumn;
        public LeyPulseJson leyPulse;
    }

    public static final class SporeColumnJson {
        public Boolean enabled;
        public Double riseMin, riseMax, trail, windTrail, widthBase, widthEnd, alpha, farFade,
                drift, weatherPower;
        /**
         * RGB components expected in 0..1; an array with fewer than three entries is ignored
         * entirely in favour of the default color.
         */
        public double[] color;
    }

    public static final class LeyPulseJson {
        public Boolean enabled;
        public Double alpha, trace, periodSlow, periodFast, length, width, veins,
                duskStart, duskFull, dawnStart, dawnEnd, distance;
        public double[] color;
    }

    /** Spore column settings, clamped to their valid ranges with defaults for missing values. */
    public record SporeColumnParams(boolean enabled, float riseMin, float riseMax, float trail, float windTrail,
                                    float widthBase, float widthEnd, float alpha, float farFade, float drift,
                                    float weatherPower, float[] color) {
        /**
         * Enabled unless explicitly false. farFade has its default of 4 at the top of its 1..4
         * range, so it can only be lowered.
         */
        static SporeColumnParams of(SporeColumnJson json) {
            SporeColumnJson s = json != null ? json : new SporeColumnJson();
            return new SporeColumnParams(
                    s.enabled == null || s.enabled,
                    AtmosphereGiantTree.c(s.riseMin, 30.0, 0.0, 200.0),
                    AtmosphereGiantTree.c(s.riseMax, 60.0, 0.0, 300.0),
                    AtmosphereGiantTree.c(s.trail, 320.0, 0.0, 2000.0),
                    AtmosphereGiantTree.c(s.windTrail, 80.0, 0.0, 1000.0),
                    AtmosphereGiantTree.c(s.widthBase, 0.45, 0.05, 2.0),
                    AtmosphereGiantTree.c(s.widthEnd, 110.0, 1.0, 600.0),
                    AtmosphereGiantTree.c(s.alpha, 1.30, 0.0, 3.0),
                    AtmosphereGiantTree.c(s.farFade, 4.0, 1.0, 4.0),
                    AtmosphereGiantTree.c(s.drift, 4.0, 0.0, 50.0),
                    AtmosphereGiantTree.c(s.weatherPower, 0.5, 0.0, 2.0),
                    AtmosphereGiantTree.rgb(s.color, 0.74, 0.85, 0.36)
            );
        }
    }

    /** Ley pulse settings, including the dusk/dawn window that drives the night factor. */
    public record LeyPulseParams(boolean enabled, float alpha, float trace, float periodSlow, float periodFast, float length,
                                 float width, int veins, float duskStart, float duskFull, float dawnStart, float dawnEnd,
                                 float distance, float[] color) {
        static LeyPulseParams of(LeyPulseJson json) {
            LeyPulseJson l = json != null ? json : new LeyPulseJson();
            // veins is bounded as a double and then cast, which truncates: 5.9 gives 5, and the
            // 1..8 bounds keep the result in 1..8. The four dusk/dawn values are day-time ticks
            // within 0..24000, and nothing here enforces their order; night relies on duskStart <=
            // duskFull <= dawnStart <= dawnEnd.
            return new LeyPulseParams(
                    l.enabled == null || l.enabled,
                    AtmosphereGiantTree.c(l.alpha, 0.85, 0.0, 4.0),
                    AtmosphereGiantTree.c(l.trace, 0.08, 0.0, 1.0),
                    AtmosphereGiantTree.c(l.periodSlow, 14.0, 1.0, 120.0),
                    AtmosphereGiantTree.c(l.periodFast, 5.0, 0.5, 120.0),
                    AtmosphereGiantTree.c(l.length, 14.0, 1.0, 120.0),
                    AtmosphereGiantTree.c(l.width, 0.90, 0.1, 4.0),
                    (int) AtmosphereGiantTree.c(l.veins, 5.0, 1.0, 8.0),
                    AtmosphereGiantTree.c(l.duskStart, 12000.0, 0.0, 24000.0),
                    AtmosphereGiantTree.c(l.duskFull, 13500.0, 0.0, 24000.0),
                    AtmosphereGiantTree.c(l.dawnStart, 22500.0, 0.0, 24000.0),
                    AtmosphereGiantTree.c(l.dawnEnd, 23700.0, 0.0, 24000.0),
                    AtmosphereGiantTree.c(l.distance, 512.0, 32.0, 4096.0),
                    AtmosphereGiantTree.rgb(l.color, 0.675, 0.89, 0.0)
            );
        }

        /** Night factor 0..1: ramps up from dusk start to dusk full, 1 until dawn start, ramps down to dawn end. */
        public float night(long dayTime) {
            // floorMod folds any day time, including negatives, into 0..23999. For example, -100
            // gives 23900 and 36000 gives 12000.
            long t = Math.floorMod(dayTime, 24000L);
            // The window cannot wrap past midnight: if dawnEnd is at or below duskStart, every t
            // is rejected and the factor stays 0.
            if (t < duskStart || t >= dawnEnd) {
                return 0f;
            }
            // With defaults, t=12750 gives 750/1500 = 0.5 on the dusk ramp, and t=23100 gives 1 -
            // 600/1200 = 0.5 on the dawn ramp. Math.max(1f, ...) keeps a zero-length ramp, such as
            // duskFull equal to duskStart, from dividing by zero; it then acts as a near-instant
            // step.
            return t < duskFull ? (t - duskStart) / Math.max(1f, duskFull - duskStart)
                    : t >= dawnStart ? 1f - (t - dawnStart) / Math.max(1f, dawnEnd - dawnStart) : 1f;
        }
    }

    public record Params(SporeColumnParams sporeColumn, LeyPulseParams leyPulse) {
        /**
         * Package-private, unlike AtmosphereGiantLife.Params.of.
         */
        static Params of(Json json) {
            Json j = json != null ? json : new Json();
            return new Params(SporeColumnParams.of(j.sporeColumn), LeyPulseParams.of(j.leyPulse));
        }
    }

    private AtmosphereGiantTree() { }

    private static float[] rgb(double[] raw, double r, double g, double b) {
        // A null or short array is replaced wholesale by the defaults, and entries past the third
        // are ignored. Each channel still goes through c, so a NaN in one channel falls back to
        // that channel's default alone.
        double[] c = raw != null && raw.length >= 3 ? raw : new double[]{r, g, b};
        return new float[]{
                AtmosphereGiantTree.c(c[0], r, 0, 1), AtmosphereGiantTree.c(c[1], g, 0, 1), AtmosphereGiantTree.c(c[2], b, 0, 1)
        };
    }

    private static float c(Double v, double fallback, double min, double max) {
        // The fallback is clamped too. A null, NaN or infinite value takes the fallback, and any
        // other value is pinned to [min, max]; for example, a spore trail of 5000 becomes 2000.
        return (float) Math.max(min, Math.min(max, v != null && Double.isFinite(v) ? v : fallback));
    }

}
