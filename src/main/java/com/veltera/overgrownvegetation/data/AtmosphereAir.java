/*
 * Builds the spore-haze settings from an optional SporeAirJson, filling defaults and clamping each
 * value. The resulting SporeAirParams maps a concentration percent to a 0..1 fog strength through
 * level(). Because of() keeps full strictly above from, level() never divides by zero.
 */
package com.veltera.overgrownvegetation.data;

/**
 * 大气·空气氛围配置数据表。纯常量，无游戏状态引用。
 */
public final class AtmosphereAir {
    private AtmosphereAir() {
    }

    public record SporeAirParams(boolean enabled, float from, float full, float hazeDensity, float colorMix,
                                 float[] color, float night, float spores, float sporeCeiling,
                                 float smoothSeconds) {
        /**
         * A null json is replaced by an empty one, so every field takes its default. enabled is
         * true unless it is explicitly false.
         */
        static SporeAirParams of(SporeAirJson j) {
            SporeAirJson s = j != null ? j : new SporeAirJson();
            // A color with fewer than three entries is replaced entirely by the default color.
            // Entries after the third are ignored.
            double[] rgb = s.color != null && s.color.length >= 3 ? s.color : new double[]{0.8D, 0.88D, 0.62D};
            float from = c(s.from, 1D, 0D, 400D);
            // full is kept at least 0.01 above from, so b - a in level() stays positive. For
            // example, from 50 and full 30 gives full 50.01.
            float full = Math.max(from + 0.01F, c(s.full, 40D, 0D, 400D));
            return new SporeAirParams(s.enabled == null || s.enabled,
                    from,
                    full,
                    c(s.hazeDensity, 0.006D, 0D, 0.1D),
                    c(s.colorMix, 0.5D, 0D, 1D),
                    new float[]{c(rgb[0], 0.8D, 0D, 1D), c(rgb[1], 0.88D, 0D, 1D), c(rgb[2], 0.62D, 0D, 1D)},
                    c(s.night, 0.5D, 0D, 2D),
                    c(s.spores, 0.5D, 0D, 1D),
                    c(s.sporeCeiling, 12D, 0D, 64D),
                    c(s.smoothSeconds, 4D, 0D, 60D));
        }

        /**
         * 浓度经开根号压成平滑 0..1 雾强度。
         */
        public float level(float percent) {
            // This also covers negative input, since from is never below 0. sqrt therefore only
            // ever sees percent > from.
            if (percent <= from) {
                return 0.0F;
            }
            // Taking square roots of both ends makes the curve rise steeply just above from and
            // flatten toward full.
            double a = Math.sqrt(from);
            double b = Math.sqrt(full);
            // With the defaults from 1 and full 40, percent 10 gives (3.162 - 1) / (6.325 - 1) ≈
            // 0.41.
            return (float) Math.max(0D, Math.min(1D, (Math.sqrt(percent) - a) / (b - a)));
        }
    }

    /**
     * Every field may be null, and a null field means the default from SporeAirParams.of.
     */
    public static final class SporeAirJson {
        public Boolean enabled;
        public Double from;
        public Double full;
        public Double hazeDensity;
        public Double colorMix;
        public double[] color;
        public Double night;
        public Double spores;
        public Double sporeCeiling;
        public Double smoothSeconds;
    }

    private static float c(Double v, double def, double min, double max) {
        // The fallback default is also clamped. For example, a from of 500 becomes 400, and a NaN
        // from becomes 1.
        double d = v != null && Double.isFinite(v) ? v : def;
        return (float) Math.max(min, Math.min(max, d));
    }
}
