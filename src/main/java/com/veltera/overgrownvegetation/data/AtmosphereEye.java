/*
 * Turns loosely filled settings objects into fully populated, range-checked parameter records for
 * a set of lighting, fog, particle and sound effects. Each nested class with public boxed fields
 * holds raw values where null means absent, and the record beside it has a static of method that
 * accepts that object or null. Every number passes through c, which picks a per-field default when
 * the value is null or not finite and then clamps it into a fixed range. Three-channel colours and
 * three-element count lists go through color and counts, or inline equivalents. The resulting
 * records hold only primitives and freshly built arrays.
 */
package com.veltera.overgrownvegetation.data;

public final class AtmosphereEye {

    /**
     * The private constructor keeps this class as a holder for the nested types; it cannot be
     * instantiated.
     */
    private AtmosphereEye() {}

    /**
     * Raw eye-adaptation settings, where every field may be null to mean "use the default".
     */
    public static final class EyeAdaptJson {
        public Boolean enabled;
        public Double lightSeconds;
        public Double darkSeconds;
        public Double deadband;
        public Double range;
        public Double nightSky;
        public Double blockWeight;
        public Double floor;
        public Double glareExposure;
        public Double glareBloom;
        public Double glareWash;
        public Double glareDesaturate;
        public Double darkAmbient;
        public Double darkShadow;
        public Double hideSeconds;
        public Double hideFrom;
    }

    public record EyeAdaptParams(boolean enabled, float lightSeconds, float darkSeconds, float deadband, float range,
            float nightSky, float blockWeight, float floor, float glareExposure, float glareBloom, float glareWash,
            float glareDesaturate, float darkAmbient, float darkShadow, float hideSeconds, float hideFrom) {
        /**
         * A null argument is replaced by an empty instance, so the same default path covers a
         * missing section and missing fields. For example, lightSeconds null or NaN gives 2.5,
         * lightSeconds 100 is clamped to 60, and 0.01 is raised to 0.05.
         */
        static EyeAdaptParams of(EyeAdaptJson j) {
            EyeAdaptJson v = j != null ? j : new EyeAdaptJson();
            // The enabled expression short-circuits, so null yields true and unboxing only happens
            // for a present value; only an explicit false disables the effect. The lower bound of
            // floor is 0.0001, so it can never be zero or negative.
            return new EyeAdaptParams(v.enabled == null || v.enabled, c(v.lightSeconds, 2.5, 0.05, 60),
                    c(v.darkSeconds, 8.0, 0.05, 120), c(v.deadband, 1.0, 0, 10), c(v.range, 6.0, 0.1, 20),
                    c(v.nightSky, 0.03, 0, 1), c(v.blockWeight, 0.2, 0, 1), c(v.floor, 0.008, 0.0001, 1),
                    c(v.glareExposure, 0.5, 0, 4), c(v.glareBloom, 0.4, 0, 4), c(v.glareWash, 0.2, 0, 1),
                    c(v.glareDesaturate, 0.3, 0, 1), c(v.darkAmbient, 0.15, 0, 1), c(v.darkShadow, 0.35, 0, 1),
                    c(v.hideSeconds, 0.6, 0, 60), c(v.hideFrom, 0.3, 0, 1));
        }
    }

    /**
     * Raw bloom settings, where null fields fall back to defaults.
     */
    public static final class BloomJson {
        public Boolean enabled;
        public Double strength;
        public Double threshold;
        public Double knee;
        public Double contrastFrom;
        public Double contrastTo;
        public Double skyContrastFrom;
        public Double skyContrastTo;
        public Double darkFrom;
        public Double darkTo;
    }

    public record BloomParams(boolean enabled, float strength, float threshold, float knee, float contrastFrom,
            float contrastTo, float skyContrastFrom, float skyContrastTo, float darkFrom, float darkTo) {
        /**
         * Each bound is clamped on its own, so for example contrastFrom and contrastTo are checked
         * separately and their relative order comes straight from the input. knee, contrastTo,
         * skyContrastTo and darkTo have a lower bound of 0.01 rather than 0, so they stay
         * positive. A threshold of 1.5 becomes 1.0.
         */
        static BloomParams of(BloomJson j) {
            BloomJson v = j != null ? j : new BloomJson();
            return new BloomParams(v.enabled == null || v.enabled, c(v.strength, 1.0, 0, 8),
                    c(v.threshold, 0.72, 0, 1), c(v.knee, 0.18, 0.01, 1), c(v.contrastFrom, 0.1, 0, 1),
                    c(v.contrastTo, 0.35, 0.01, 1), c(v.skyContrastFrom, 0.35, 0, 1),
                    c(v.skyContrastTo, 0.6, 0.01, 1), c(v.darkFrom, 0.2, 0, 1), c(v.darkTo, 0.7, 0.01, 1));
        }
    }

    public static final class OreSparkleJson {
        public Boolean enabled;
        public Double strength;
        public Double share;
    }

    /**
     * Resolved ore sparkle settings; share is kept within 0.01 to 1.
     */
    public record OreSparkleParams(boolean enabled, float strength, float share) {
        static OreSparkleParams of(OreSparkleJson j) {
            OreSparkleJson v = j != null ? j : new OreSparkleJson();
            return new OreSparkleParams(v.enabled == null || v.enabled, c(v.strength, 0.5, 0, 4),
                    c(v.share, 0.08, 0.01, 1));
        }
    }

    public static final class CaveWetJson {
        public Boolean enabled;
        public Double strength;
        public Double shininess;
    }

    /**
     * Resolved cave wetness settings; shininess stays between 1 and 256 and defaults to 10.
     */
    public record CaveWetParams(boolean enabled, float strength, float shininess) {
        static CaveWetParams of(CaveWetJson j) {
            CaveWetJson v = j != null ? j : new CaveWetJson();
            return new CaveWetParams(v.enabled == null || v.enabled, c(v.strength, 0.7, 0, 4), c(v.shininess, 10, 1, 256));
        }
    }

    public static final class LeyVeinsJson {
        public Boolean enabled;
        public Double strength;
        public Double reach;
        public double[] color;
        public double[] pollutedColor;
    }

    /**
     * The colour arrays are new float arrays built in of, so they do not share storage with the
     * raw double arrays.
     */
    public record LeyVeinsParams(boolean enabled, float strength, float reach, float[] color, float[] pollutedColor) {
        static LeyVeinsParams of(LeyVeinsJson j) {
            LeyVeinsJson v = j != null ? j : new LeyVeinsJson();
            // A colour array with fewer than three elements is discarded as a whole in favour of
            // the default triple; elements past the third are ignored.
            double[] c = v.color != null && v.color.length >= 3 ? v.color : new double[]{0.55, 0.85, 1.0};
            double[] p = v.pollutedColor != null && v.pollutedColor.length >= 3
                    ? v.pollutedColor : new double[]{0.675, 0.89, 0.0};
            // Each channel is clamped to [0, 2] and falls back to its own default when not finite.
            // For example, color {2.5, NaN, 0.3} becomes {2, 0.85, 0.3}, and the polluted blue
            // channel defaults to 0.
            return new LeyVeinsParams(v.enabled == null || v.enabled, c(v.strength, 0.35, 0, 4), c(v.reach, 12, 2, 60),
                    new float[]{c(c[0], .55, 0, 2), c(c[1], .85, 0, 2), c(c[2], 1, 0, 2)},
                    new float[]{c(p[0], .675, 0, 2), c(p[1], .89, 0, 2), c(p[2], 0, 0, 2)});
        }
    }

    public static final class SurfaceBumpJson {
        public Double strength;
        public Double distance;
    }

    /**
     * Resolved surface bump settings; unlike most groups there is no enabled flag, so this record
     * only carries strength and distance.
     */
    public record SurfaceBumpParams(float strength, float distance) {
        static SurfaceBumpParams of(SurfaceBumpJson j) {
            SurfaceBumpJson v = j != null ? j : new SurfaceBumpJson();
            return new SurfaceBumpParams(c(v.strength, 1.5, 0, 8), c(v.distance, 32, 4, 128));
        }
    }

    public static final class SimpleAoJson {
        public Double strength;
        public Double radius;
        public Double distance;
    }

    /**
     * Resolved ambient occlusion settings; radius stays at least 0.1 and distance between 4 and
     * 256.
     */
    public record SimpleAoParams(float strength, float radius, float distance) {
        static SimpleAoParams of(SimpleAoJson j) {
            SimpleAoJson v = j != null ? j : new SimpleAoJson();
            return new SimpleAoParams(c(v.strength, 0.6, 0, 4), c(v.radius, 0.9, 0.1, 4), c(v.distance, 48, 4, 256));
        }
    }

    public static final class DenseFogJson {
        public Double visibility;
        public Double nightBrightness;
        public Double scatter;
        public Double scatterPower;
        public Double topAbove;
        public Double topFade;
        public Double skyFill;
        public double[] color;
    }

    public record DenseFogParams(float visibility, float red, float green, float blue, float nightBrightness,
            float scatter, float scatterPower, float topAbove, float topFade, float skyFill) {
        /**
         * The colour is split into separate red, green and blue components rather than kept as an
         * array; each is limited to [0, 1].
         */
        static DenseFogParams of(DenseFogJson j) {
            DenseFogJson v = j != null ? j : new DenseFogJson();
            double[] c = v.color != null && v.color.length >= 3 ? v.color : new double[]{0.78, 0.81, 0.83};
            // topAbove accepts negative values down to -64, while topFade and scatterPower have
            // lower bounds of 1 and visibility has a lower bound of 8.
            return new DenseFogParams(c(v.visibility, 40, 8, 512), c(c[0], .78, 0, 1), c(c[1], .81, 0, 1),
                    c(c[2], .83, 0, 1), c(v.nightBrightness, 0.08, 0, 1), c(v.scatter, 0.25, 0, 2),
                    c(v.scatterPower, 6, 1, 64), c(v.topAbove, 70, -64, 320), c(v.topFade, 40, 1, 256),
                    c(v.skyFill, 1.0, 0, 1));
        }
    }

    public static final class PhaseCueJson {
        public Double shake;
        public Double skyTint;
        public Double nightBrightness;
        public Double near;
        public Double far;
        public Double rumbleVolume;
        public Double rustleVolume;
        public Double lightDip;
        public double[] color;
    }

    public record PhaseCueParams(float shake, float skyTint, float red, float green, float blue,
            float nightBrightness, float near, float far, float rumbleVolume, float rustleVolume, float lightDip) {
        /**
         * The default colour is {0.66, 0.85, 0.25}, used when the array is missing or shorter than
         * three. near and far are clamped independently, to [0, 1024] and [1, 4096].
         */
        static PhaseCueParams of(PhaseCueJson j) {
            PhaseCueJson v = j != null ? j : new PhaseCueJson();
            double[] c = v.color != null && v.color.length >= 3 ? v.color : new double[]{0.66, 0.85, 0.25};
            return new PhaseCueParams(c(v.shake, 0.35, 0, 3), c(v.skyTint, 0.6, 0, 1), c(c[0], .66, 0, 1),
                    c(c[1], .85, 0, 1), c(c[2], .25, 0, 1), c(v.nightBrightness, 0.3, 0, 1), c(v.near, 96, 0, 1024),
                    c(v.far, 320, 1, 4096), c(v.rumbleVolume, 0.8, 0, 2), c(v.rustleVolume, 0.7, 0, 2),
                    c(v.lightDip, 0.8, 0, 1));
        }
    }

    public static final class CaveOpenJson {
        public Double fogScale;
        public Double fogDarken;
        public Double lightGain;
        public Double tint;
        public Double blendSeconds;
        public double[] ambientColor;
    }

    public record CaveOpenParams(float fogScale, float fogDarken, float lightGain, float tint,
            float[] ambientColor, float blendSeconds) {
        static CaveOpenParams of(CaveOpenJson j) {
            CaveOpenJson v = j != null ? j : new CaveOpenJson();
            double[] c = v.ambientColor != null && v.ambientColor.length >= 3 ? v.ambientColor : new double[]{0.86, 0.88, 0.86};
            // The ambient colour channels allow values up to 2, whereas fogDarken and tint stay
            // within [0, 1]. blendSeconds may be 0.
            return new CaveOpenParams(c(v.fogScale, 2.5, 0.25, 8), c(v.fogDarken, 0.4, 0, 1), c(v.lightGain, 0.5, 0, 2),
                    c(v.tint, 0.3, 0, 1), new float[]{c(c[0], 0.86, 0, 2), c(c[1], 0.88, 0, 2), c(c[2], 0.86, 0, 2)},
                    c(v.blendSeconds, 2.0, 0, 30));
        }
    }

    public static final class CaveShaftsJson {
        public Boolean enabled;
        public Double radius;
        public Double scanPerTick;
        public Double maxShafts;
        public Double minDrop;
        public Double widthPerRadius;
        public Double maxWidth;
        public Double strength;
        public Double coreAlpha;
        public Double haloAlpha;
        public Double glow;
        public Double fogKeep;
        public double[] dustColor;
    }

    public record CaveShaftsParams(boolean enabled, int radius, int scanPerTick, int maxShafts, float minDrop,
            float widthPerRadius, float maxWidth, float strength, float coreAlpha, float haloAlpha, float glow,
            float fogKeep, float[] dustColor) {
        /**
         * The integer fields are clamped as floats and then rounded with Math.round, so a radius
         * of 47.6 gives 48, and 200 is clamped to 96 before rounding. maxShafts may resolve to 0.
         */
        static CaveShaftsParams of(CaveShaftsJson j) {
            CaveShaftsJson v = j != null ? j : new CaveShaftsJson();
            double[] c = v.dustColor != null && v.dustColor.length >= 3 ? v.dustColor : new double[]{0.95, 0.92, 0.85};
            // The dust colour channels are limited to [0, 1] here, while the ley vein and cave
            // opening colours allow up to 2.
            return new CaveShaftsParams(v.enabled == null || v.enabled, Math.round(c(v.radius, 48, 8, 96)),
                    Math.round(c(v.scanPerTick, 16, 1, 128)), Math.round(c(v.maxShafts, 16, 0, 64)),
                    c(v.minDrop, 6, 1, 64), c(v.widthPerRadius, 0.35, 0.05, 2), c(v.maxWidth, 4, 0.5, 12),
                    c(v.strength, 1.0, 0, 4), c(v.coreAlpha, 0.32, 0, 1), c(v.haloAlpha, 0.12, 0, 1),
                    c(v.glow, 0.35, 0, 2), c(v.fogKeep, 0.8, 0, 1),
                    new float[]{c(c[0], 0.95, 0, 1), c(c[1], 0.92, 0, 1), c(c[2], 0.85, 0, 1)});
        }
    }

    public static final class HeldLightsJson {
        public Boolean enabled;
        public Boolean otherPlayers;
        public Double strength;
        public Double radiusScale;
        public Double daylightCut;
        public Double otherRange;
    }

    public record HeldLightsParams(boolean enabled, float strength, float radiusScale, float daylightCut,
            boolean otherPlayers, float otherRange) {
        static HeldLightsParams of(HeldLightsJson j) {
            HeldLightsJson v = j != null ? j : new HeldLightsJson();
            return new HeldLightsParams(v.enabled == null || v.enabled, c(v.strength, 1.0, 0, 4), c(v.radiusScale, 0.8, 0.1, 3),
                    c(v.daylightCut, 1.0, 0, 1), v.otherPlayers == null || v.otherPlayers, c(v.otherRange, 32, 0, 128));
        }
    }

    public static final class CaveBreathJson {
        public Boolean enabled;
        public Double radius;
        public Double scanPerTick;
        public Double maxVents;
        public Double skyMin;
        public Double skyMax;
        public Double reachMax;
        public Double depthMax;
        public Double flowThreshold;
        public Double windGain;
        public Double inSpeed;
        public Double outSpeed;
        public Double inRate;
        public Double outRate;
        public Double moteSize;
        public Double moteAlpha;
        public Double hazeSize;
        public Double hazeAlpha;
        public Double dustFloor;
        public Double thermalSun;
        public Double thermalGain;
        public Double shaftSkyMin;
        public Double nearFrom;
        public Double nearTo;
        public Double overgrownHazeLight;
        public int[] moteCounts;
        public int[] hazeCounts;
        public double[] dustColor;
        public double[] sporeColor;
        public double[] hazeColor;
        public double[] overgrownHazeColor;
    }

    public record CaveBreathParams(boolean enabled, int radius, int scanPerTick, int maxVents, int skyMin, int skyMax,
            int reachMax, int depthMax, float flowThreshold, float windGain, float inSpeed, float outSpeed,
            float inRate, float outRate, int[] moteCounts, int[] hazeCounts, float moteSize, float moteAlpha,
            float hazeSize, float hazeAlpha, float dustFloor, float[] dustColor, float[] sporeColor,
            float[] hazeColor, float thermalSun, float thermalGain, int shaftSkyMin,
            float nearFrom, float nearTo, float[] overgrownHazeColor, float overgrownHazeLight) {
        /**
         * Integer fields use clamp-then-round: skyMin 4.5 gives 5, since Math.round rounds halves
         * upward. skyMin, skyMax and shaftSkyMin are each kept in 0 to 15 independently. The
         * counts and color helpers handle the array fields.
         */
        static CaveBreathParams of(CaveBreathJson j) {
            CaveBreathJson v = j != null ? j : new CaveBreathJson();
            // The mote and haze count defaults are 180, 100, 40 and 30, 18, 8, applied per element
            // by counts.
            return new CaveBreathParams(v.enabled == null || v.enabled, Math.round(c(v.radius, 32, 8, 64)),
                    Math.round(c(v.scanPerTick, 3, 1, 32)), Math.round(c(v.maxVents, 8, 0, 32)),
                    Math.round(c(v.skyMin, 4, 0, 15)), Math.round(c(v.skyMax, 13, 0, 15)),
                    Math.round(c(v.reachMax, 7, 2, 16)), Math.round(c(v.depthMax, 14, 2, 32)),
                    c(v.flowThreshold, 0.2, 0, 1), c(v.windGain, 1.0, 0, 4), c(v.inSpeed, 0.10, 0.01, 0.5),
                    c(v.outSpeed, 0.05, 0.01, 0.5), c(v.inRate, 1.5, 0, 10), c(v.outRate, 0.15, 0, 2),
                    counts(v.moteCounts, new int[]{180, 100, 40}), counts(v.hazeCounts, new int[]{30, 18, 8}),
                    c(v.moteSize, 0.04, 0.005, 0.3), c(v.moteAlpha, 0.75, 0, 1), c(v.hazeSize, 1.4, 0.2, 6),
                    c(v.hazeAlpha, 0.12, 0, 1), c(v.dustFloor, 0.35, 0, 1),
                    color(v.dustColor, new double[]{0.80, 0.76, 0.66}), color(v.sporeColor, new double[]{0.80, 0.86, 0.48}),
                    color(v.hazeColor, new double[]{0.82, 0.85, 0.82}), c(v.thermalSun, 0.30, 0.02, 1),
                    c(v.thermalGain, 0.80, 0, 2), Math.round(c(v.shaftSkyMin, 12, 0, 15)), c(v.nearFrom, 0.8, 0, 8),
                    c(v.nearTo, 4.0, 0.1, 16), color(v.overgrownHazeColor, new double[]{0.90, 0.94, 1.00}),
                    c(v.overgrownHazeLight, 0.60, 0, 1));
        }
    }

    // Three counts, each taken from src when present, else from def, clamped to [0, 1024].
    private static int[] counts(int[] src, int[] def) {
        // Unlike color, a short array is filled element by element. A mote list of {50} becomes
        // {50, 100, 40}, and {-5, 2000, 7} becomes {0, 1024, 7}. Extra elements are ignored, and
        // defaults are clamped the same way as input.
        int[] r = new int[3];
        for (int i = 0; i < 3; i++) {
            r[i] = Math.max(0, Math.min(1024, src != null && src.length > i ? src[i] : def[i]));
        }
        return r;
    }

    /**
     * A source with fewer than three elements is replaced entirely by def, not padded. def must
     * hold at least three elements. Each channel falls back to its own default when not finite and
     * is clamped to [0, 1].
     */
    private static float[] color(double[] src, double[] def) {
        double[] c = src != null && src.length >= 3 ? src : def;
        return new float[]{c(c[0], def[0], 0, 1), c(c[1], def[1], 0, 1), c(c[2], def[2], 0, 1)};
    }

    // Clamps value into [min, max], using def when the value is missing or not finite.
    private static float c(Double value, double def, double min, double max) {
        // Double.isFinite rejects NaN and both infinities. This check matters because Math.min and
        // Math.max return NaN when given NaN, which would otherwise pass straight through the
        // clamp.
        double t = value != null && Double.isFinite(value) ? value : def;
        // The default is clamped as well, so a default outside [min, max] would be pulled into
        // range. The result is narrowed to float only after clamping.
        return (float) Math.max(min, Math.min(max, t));
    }
}
