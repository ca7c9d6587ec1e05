/*
 * Turns an optional CaveJson into CaveParams for cave fog, lighting, roof and mouth blending,
 * water shading and overhangs. Each number passes through AtmosphereLife.c with a default and a
 * range. Each paired range (fog start and end, sky from and to, roof, mouth) is pushed apart by a
 * minimum gap. Integer light counts are clamped inline instead. Colors read only their first three
 * entries.
 */
package com.veltera.overgrownvegetation.data;

public final class AtmosphereCave {
    private AtmosphereCave() {
    }

    /**
     * The components are filled by position in the of() call, so adding or reordering one needs
     * the same change to that argument list.
     */
    public record CaveParams(float fogStart, float fogEnd, float r, float g, float b, int maxLights, float lightGain,
                             float entityGain, float radius, float skyFrom, float skyTo, float glowThreshold,
                             float ambient, float clipKnee, float lightWhiten, float[] ambientColor,
                             float ambientDesaturate, float clipDesaturate, float roofFrom, float roofTo,
                             float falloff, float mouthFrom, float mouthTo, float mouthLightSink,
                             float waterDepthDarken, float waterDepthFold, float waterSpecular,
                             float waterShininess, int surfaceLights, float surfaceTint, float flameFlicker,
                             float foliageFacing, float overhangLights, float overhangLift, float camSpread) {
        static CaveParams of(CaveJson j) {
            // A null json becomes an empty one, so every parameter takes its default.
            CaveJson s = j != null ? j : new CaveJson();
            // A fogColor with fewer than three entries falls back to the default triple as a
            // whole, not per channel.
            double[] rgb = s.fogColor != null && s.fogColor.length >= 3 ? s.fogColor
                    : new double[]{0.047D, 0.063D, 0.039D};
            // Computed first because fogEnd must be at least fogStart + 0.5. This can push fogEnd
            // past its own 256 bound; for example, fogStart 256 gives fogEnd 256.5.
            float fogStart = AtmosphereLife.c(s.fogStart, 20D, 0D, 256D);
            // skyTo is read before skyFrom so that skyFrom can be forced at least 0.5 above it.
            // For example, skyTo 10 and skyFrom 8 gives skyFrom 10.5.
            float skyTo = AtmosphereLife.c(s.skyTo, 4D, 0D, 15D);
            // roofTo must sit at least 0.25 above roofFrom. With roofFrom at its 32 bound, roofTo
            // becomes 32.25.
            float roofFrom = AtmosphereLife.c(s.roofFrom, 0.5D, 0D, 32D);
            // mouthFrom is bounded to 31, which leaves room for mouthTo to stay 0.5 above it
            // within its own 32 limit.
            float mouthFrom = AtmosphereLife.c(s.mouthFrom, 2D, 0D, 31D);
            // maxLights and surfaceLights are clamped to 0..24 as integers, with defaults of 24
            // and 12. The other fields go through AtmosphereLife.c.
            return new CaveParams(fogStart,
                    Math.max(fogStart + 0.5F, AtmosphereLife.c(s.fogEnd, 28D, 1D, 256D)),
                    AtmosphereLife.c(rgb[0], 0.047D, 0D, 1D),
                    AtmosphereLife.c(rgb[1], 0.063D, 0D, 1D),
                    AtmosphereLife.c(rgb[2], 0.039D, 0D, 1D),
                    s.maxLights != null ? Math.max(0, Math.min(24, s.maxLights)) : 24,
                    AtmosphereLife.c(s.lightGain, 1.0D, 0D, 8.0D),
                    AtmosphereLife.c(s.entityGain, 1.0D, 0D, 8.0D),
                    AtmosphereLife.c(s.radius, 48.0D, 8.0D, 96.0D),
                    Math.max(skyTo + 0.5F, AtmosphereLife.c(s.skyFrom, 12D, 0D, 15.5D)),
                    skyTo,
                    AtmosphereLife.c(s.glowThreshold, 0.35D, 0D, 1D),
                    AtmosphereLife.c(s.ambient, 0.12D, 0D, 0.5D),
                    AtmosphereLife.c(s.clipKnee, 0.7D, 0.1D, 1D),
                    AtmosphereLife.c(s.lightWhiten, 0.25D, 0D, 1D),
                    color(s.ambientColor, 0.82D, 0.95D, 0.80D),
                    AtmosphereLife.c(s.ambientDesaturate, 0.6D, 0D, 1D),
                    AtmosphereLife.c(s.clipDesaturate, 0.5D, 0D, 1D),
                    roofFrom, Math.max(roofFrom + 0.25F, AtmosphereLife.c(s.roofTo, 3D, 0D, 32D)),
                    AtmosphereLife.c(s.falloff, 0.65D, 0.05D, 1D),
                    mouthFrom, Math.max(mouthFrom + 0.5F, AtmosphereLife.c(s.mouthTo, 18D, 1D, 32D)),
                    AtmosphereLife.c(s.mouthLightSink, 0.6D, 0D, 1D),
                    AtmosphereLife.c(s.waterDepthDarken, 0.6D, 0D, 1D),
                    AtmosphereLife.c(s.waterDepthFold, 2.5D, 0.1D, 32D),
                    AtmosphereLife.c(s.waterSpecular, 0.35D, 0D, 4D),
                    AtmosphereLife.c(s.waterShininess, 128D, 1D, 512D),
                    s.surfaceLights != null ? Math.max(0, Math.min(24, s.surfaceLights)) : 12,
                    AtmosphereLife.c(s.surfaceTint, 1.0D, 0D, 1D),
                    AtmosphereLife.c(s.flameFlicker, 0.15D, 0D, 0.5D),
                    AtmosphereLife.c(s.foliageFacing, 0.5D, 0D, 1D),
                    AtmosphereLife.c(s.overhangLights, 1.0D, 0D, 4.0D),
                    AtmosphereLife.c(s.overhangLift, 1.0D, 0D, 16.0D),
                    AtmosphereLife.c(s.camSpread, 2.0D, 0D, 8.0D));
        }
    }

    /**
     * All fields may be null. The two double[] colors need at least three entries to be used.
     */
    public static final class CaveJson {
        public Double fogStart;
        public Double fogEnd;
        public double[] fogColor;
        public Integer maxLights;
        public Double lightGain;
        public Double entityGain;
        public Double radius;
        public Double skyFrom;
        public Double skyTo;
        public Double glowThreshold;
        public Double ambient;
        public Double clipKnee;
        public Double lightWhiten;
        public double[] ambientColor;
        public Double ambientDesaturate;
        public Double clipDesaturate;
        public Double roofFrom;
        public Double roofTo;
        public Double falloff;
        public Double mouthFrom;
        public Double mouthTo;
        public Double mouthLightSink;
        public Double waterDepthDarken;
        public Double waterDepthFold;
        public Double waterSpecular;
        public Double waterShininess;
        public Integer surfaceLights;
        public Double surfaceTint;
        public Double flameFlicker;
        public Double foliageFacing;
        public Double overhangLights;
        public Double overhangLift;
        public Double camSpread;
    }

    /**
     * With too few entries, the defaults are returned as they are. Otherwise each channel is
     * bounded to 0..2, so channels above 1 are allowed, and each channel falls back to its own
     * default.
     */
    private static float[] color(double[] v, double dr, double dg, double db) {
        if (v == null || v.length < 3) {
            return new float[]{(float) dr, (float) dg, (float) db};
        }
        return new float[]{AtmosphereLife.c(v[0], dr, 0D, 2D),
                AtmosphereLife.c(v[1], dg, 0D, 2D),
                AtmosphereLife.c(v[2], db, 0D, 2D)};
    }
}
