package com.veltera.overgrownvegetation.client.infect;

/**
 * 感染の皮を塗る。{@link InfectSkins.FaceMap} の各画素の3次元の位置から、
 * 下から這い上がる苔の被覆と、袋(g1_sac)のまわりの裂け目を塗る。
 * <p>
 * 被覆は「下ほど・上向きの面ほど・強さが大きいほど」広がり、3次元のノイズで縁を崩す。
 * 同じ seed なら同じ絵になる。
 */
final class InfectPaint {
    private InfectPaint() {
    }

    /**
     * 開発用に書き換えられる調整値。
     * <ol start="0">
     *   <li>被覆の底上げ</li>
     *   <li>低さの重み</li>
     *   <li>上向きの面の重み</li>
     *   <li>ノイズの振れ幅</li>
     *   <li>ノイズの細かさ(模型の大きさあたり)</li>
     *   <li>縁の幅</li>
     *   <li>裂け目の縁の幅(大きさに対する割合)</li>
     * </ol>
     */
    static final double[] TUNE = {0.05, 0.75, 0.25, 0.55, 3.5, 0.08, 0.35};

    /** 検査図用に、直近に塗った絵の被覆とノイズ(画素ごと)。 */
    static float[] debugCover;
    static float[] debugNoise;

    /* 色(ARGB の RGB 部分) */
    private static final int MOSS_DARK = 0x2E4A1C;
    private static final int MOSS_LIGHT = 0x6E8F2E;
    private static final int EDGE = 0x3B3323;
    private static final int FLESH = 0x7A1F2A;
    private static final int FLESH_CORE = 0x3A0A12;

    /**
     * 元の絵に感染を塗った ARGB を返す。透明な画素と面の無い画素は元のまま。
     *
     * @param strength 段の強さ(0.45 = 初期、1 = 進行)
     * @param tears    袋の中心と大きさ {x, y, z, size} の並び
     */
    static int[] paint(InfectSkins.FaceMap base, long seed, double strength, float[] tears) {
        int n = base.w * base.h;
        int[] out = base.argb.clone();
        float[] cover = new float[n];
        float[] noise = new float[n];
        java.util.Arrays.fill(cover, Float.NaN);
        java.util.Arrays.fill(noise, Float.NaN);
        double freq = TUNE[4] / Math.max(1.0e-3, base.extent);
        for (int i = 0; i < n; i++) {
            int argb = base.argb[i];
            if (base.quad[i] < 0 || argb >>> 24 == 0) continue;
            double x = base.px[i] * freq, y = base.py[i] * freq, z = base.pz[i] * freq;
            // Two octaves of value noise, 0..1.
            double nv = (valueNoise(x, y, z, seed) * 2.0 + valueNoise(x * 2.3, y * 2.3, z * 2.3, seed + 1)) / 3.0;
            double low = 1.0 - clamp(base.yRel(i));
            double up = Math.max(0.0, base.ny[i]);
            // Coverage above 0.5 is moss; strength 1 reaches most of the lower body.
            double c = strength * (TUNE[0] + TUNE[1] * low + TUNE[2] * up) + (nv - 0.5) * TUNE[3];
            cover[i] = (float) c;
            noise[i] = (float) nv;
            int rgb = argb & 0xFFFFFF;
            if (c > 0.5 + TUNE[5]) {
                // Inside the moss: dark and light moss mixed by the noise, a little of the original
                // shading kept.
                int moss = mix(MOSS_DARK, MOSS_LIGHT, nv);
                rgb = mix(moss, rgb, 0.15 * luminance(rgb));
            } else if (c > 0.5) {
                // The edge band: a dry, darker rim.
                rgb = mix(rgb, EDGE, 0.7);
            } else if (c > 0.5 - TUNE[5]) {
                // Just outside the edge the skin is stained a little.
                rgb = mix(rgb, EDGE, 0.25 * (c - (0.5 - TUNE[5])) / TUNE[5]);
            }
            rgb = tear(base, i, rgb, tears);
            out[i] = (argb & 0xFF000000) | rgb;
        }
        debugCover = cover;
        debugNoise = noise;
        return out;
    }

    /** 袋のまわりの裂け目。中心ほど暗い肉、縁は赤い肉。 */
    private static int tear(InfectSkins.FaceMap base, int i, int rgb, float[] tears) {
        for (int t = 0; t + 3 < tears.length; t += 4) {
            float dx = base.px[i] - tears[t], dy = base.py[i] - tears[t + 1], dz = base.pz[i] - tears[t + 2];
            // The size comes already scaled to model units (InfectParts.tears), like the positions,
            // and is taken as the radius.
            double radius = tears[t + 3];
            if (radius <= 0) continue;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz) / radius;
            if (d >= 1.0) continue;
            double rim = TUNE[6];
            if (d > 1.0 - rim) {
                rgb = mix(rgb, FLESH, (1.0 - d) / rim);
            } else {
                rgb = mix(FLESH, FLESH_CORE, 1.0 - d / (1.0 - rim));
            }
        }
        return rgb;
    }

    /**
     * [0, 1) の決まった値。{@code attempt}・{@code salt}・{@code seed} が同じなら同じ値を返す。
     */
    static double hash(int attempt, int salt, long seed) {
        long h = seed * 0x9E3779B97F4A7C15L + attempt * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
        h = mix64(h);
        // The top 53 bits make a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    /** 検査図を捨てる。 */
    static void unload() {
        debugCover = null;
        debugNoise = null;
    }

    private static long mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** 格子点の値を三重線形でなめらかにつないだノイズ(0〜1)。 */
    private static double valueNoise(double x, double y, double z, long seed) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fy = smooth(y - y0), fz = smooth(z - z0);
        double v = 0;
        for (int c = 0; c < 8; c++) {
            int cx = x0 + (c & 1), cy = y0 + (c >> 1 & 1), cz = z0 + (c >> 2 & 1);
            double w = ((c & 1) == 0 ? 1 - fx : fx) * ((c >> 1 & 1) == 0 ? 1 - fy : fy) * ((c >> 2 & 1) == 0 ? 1 - fz : fz);
            v += w * lattice(cx, cy, cz, seed);
        }
        return v;
    }

    private static double lattice(int x, int y, int z, long seed) {
        long h = mix64(seed ^ (x * 0x8DA6B343L) ^ (y * 0xD8163841L) ^ (z * 0xCB1AB31FL));
        return (h >>> 11) * 0x1.0p-53;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static double luminance(int rgb) {
        return ((rgb >> 16 & 0xFF) * 0.299 + (rgb >> 8 & 0xFF) * 0.587 + (rgb & 0xFF) * 0.114) / 255.0;
    }

    /** a から b へ t(0〜1)だけ寄せた RGB。 */
    private static int mix(int a, int b, double t) {
        t = clamp(t);
        int r = (int) Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int g = (int) Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return r << 16 | g << 8 | bl;
    }
}
