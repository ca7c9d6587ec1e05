// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth (plain host stand-in, not the real class).
package net.minecraft.util;

import net.minecraft.core.Vec3i;

/** Plain math helpers (exact java.lang.Math arithmetic, no lookup tables). */
public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2.0);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = 180.0F / PI;
    public static final float f_14362_ = DEG_TO_RAD;
    public static final float f_14148_ = DEG_TO_RAD;
    public static final float f_14135_ = DEG_TO_RAD;

    private Mth() {}

    public static float sin(float a) { return (float) Math.sin(a); }
    public static float m_14031_(float a) { return sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float m_14089_(float a) { return cos(a); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static float m_14116_(float v) { return sqrt(v); }
    public static float invSqrt(float v) { return (float) (1.0 / Math.sqrt(v)); }
    public static float m_264536_(float v) { return invSqrt(v); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static double m_14136_(double y, double x) { return atan2(y, x); }

    public static int floor(double v) { return (int) Math.floor(v); }
    public static int m_14107_(double v) { return floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int m_14143_(float v) { return floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int m_14165_(double v) { return ceil(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int m_14167_(float v) { return ceil(v); }

    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static int m_14045_(int v, int lo, int hi) { return clamp(v, lo, hi); }
    public static long clamp(long v, long lo, long hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float m_14036_(float v, float lo, float hi) { return clamp(v, lo, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double m_14008_(double v, double lo, double hi) { return clamp(v, lo, hi); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static float m_14179_(float t, float a, float b) { return lerp(t, a, b); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return lerp(t, a, b); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static float m_14189_(float t, float a, float b) { return rotLerp(t, a, b); }

    public static float wrapDegrees(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
    public static float m_14177_(float deg) { return wrapDegrees(deg); }
    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
    public static double m_14175_(double deg) { return wrapDegrees(deg); }
    public static int wrapDegrees(int deg) {
        int d = deg % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }
    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }
    public static float approach(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? clamp(from + step, from, to) : clamp(from - step, to, from);
    }
    public static float approachDegrees(float from, float to, float step) {
        return approach(from, from + degreesDifference(from, to), step);
    }
    public static float m_14148_(float from, float to, float step) { return approachDegrees(from, to, step); }

    public static double positiveModulo(double a, double b) { return ((a % b) + b) % b; }
    public static double m_14109_(double a, double b) { return positiveModulo(a, b); }

    public static int square(int v) { return v * v; }
    public static int m_144944_(int v) { return square(v); }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static double m_144952_(double v) { return square(v); }
    public static double lengthSquared(double x, double y) { return x * x + y * y; }
    public static double m_211589_(double x, double y) { return lengthSquared(x, y); }
    public static double length(double x, double y) { return Math.sqrt(lengthSquared(x, y)); }
    public static double m_184645_(double x, double y) { return length(x, y); }
    public static double smoothstep(double t) { return t * t * t * (t * (t * 6.0 - 15.0) + 10.0); }
    public static double m_14197_(double t) { return smoothstep(t); }

    public static int smallestEncompassingPowerOfTwo(int v) {
        int r = v - 1;
        r |= r >> 1; r |= r >> 2; r |= r >> 4; r |= r >> 8; r |= r >> 16;
        return r + 1;
    }
    public static int m_14125_(int v) { return smallestEncompassingPowerOfTwo(v); }

    public static int murmurHash3Mixer(int v) {
        v ^= v >>> 16; v *= 0x85ebca6b; v ^= v >>> 13; v *= 0xc2b2ae35; v ^= v >>> 16;
        return v;
    }
    public static int m_14183_(int v) { return murmurHash3Mixer(v); }
    public static long getSeed(int x, int y, int z) {
        long l = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }
    public static long m_14130_(int x, int y, int z) { return getSeed(x, y, z); }
    public static long getSeed(Vec3i v) { return getSeed(v.getX(), v.getY(), v.getZ()); }
    public static long m_14057_(Vec3i v) { return getSeed(v); }

    public static int hsvToRgb(float h, float s, float v) {
        int i = (int) (h * 6.0F) % 6;
        // The fraction is taken against the floor of hue times six, not against the wrapped sector
        // as in the public Mth, so a hue of 1.25 gives sector 1 with fraction 0.5 here where the
        // public method would use 6.5.
        float f = h * 6.0F - (float) Math.floor(h * 6.0F);
        float p = v * (1.0F - s), q = v * (1.0F - f * s), t = v * (1.0F - (1.0F - f) * s);
        float r, g, b;
        switch (i) {
            case 0 -> { r = v; g = t; b = p; }
            case 1 -> { r = q; g = v; b = p; }
            case 2 -> { r = p; g = v; b = t; }
            case 3 -> { r = p; g = q; b = v; }
            case 4 -> { r = t; g = p; b = v; }
            // Any sector outside 0 to 4 lands here as sector 5, including the negative sectors a
            // negative hue yields, whereas the public Mth throws a RuntimeException for anything
            // but 0 to 5.
            default -> { r = v; g = p; b = q; }
        }
        return clamp((int) (r * 255.0F), 0, 255) << 16 | clamp((int) (g * 255.0F), 0, 255) << 8 | clamp((int) (b * 255.0F), 0, 255);
    }
    public static int m_14169_(float h, float s, float v) { return hsvToRgb(h, s, v); }

    public static java.util.UUID createInsecureUUID() {
        java.util.concurrent.ThreadLocalRandom r = java.util.concurrent.ThreadLocalRandom.current();
        long m = r.nextLong() & -61441L | 16384L;
        long l = r.nextLong() & 4611686018427387903L | Long.MIN_VALUE;
        return new java.util.UUID(m, l);
    }

    public static int nextInt(RandomSource r, int lo, int hi) { return lo >= hi ? lo : r.nextInt(hi - lo + 1) + lo; }
    public static int m_216287_(RandomSource r, int lo, int hi) { return nextInt(r, lo, hi); }
    public static int randomBetweenInclusive(RandomSource r, int lo, int hi) { return r.nextInt(hi - lo + 1) + lo; }
    public static int m_216271_(RandomSource r, int lo, int hi) { return randomBetweenInclusive(r, lo, hi); }
    public static float randomBetween(RandomSource r, float lo, float hi) { return r.nextFloat() * (hi - lo) + lo; }
    public static float m_216267_(RandomSource r, float lo, float hi) { return randomBetween(r, lo, hi); }
    public static float nextFloat(RandomSource r, float lo, float hi) { return lo >= hi ? lo : r.nextFloat() * (hi - lo) + lo; }
    public static float m_216283_(RandomSource r, float lo, float hi) { return nextFloat(r, lo, hi); }
    public static double nextDouble(RandomSource r, double lo, double hi) { return lo >= hi ? lo : r.nextDouble() * (hi - lo) + lo; }
    public static double m_216263_(RandomSource r, double lo, double hi) { return nextDouble(r, lo, hi); }
}
