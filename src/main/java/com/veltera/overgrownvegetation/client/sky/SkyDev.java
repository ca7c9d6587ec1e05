/*
 * Holds sky tuning values as volatile statics that set() changes by name at runtime, and derives
 * cloud shape and sky curvature from them. Cloud tiles come in as flat bottom/top arrays indexed
 * row*size+col, where a column is empty when bottom >= top. scatter() moves one column up or down,
 * and heap() cracks, thickens and rounds a whole tile in place. Both use the deterministic value
 * noise of noise() and lattice(). curveRadius() and farFromGround() also read camY and coverage,
 * which nothing in this class writes.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.sky.CloudField;
import com.veltera.overgrownvegetation.sky.CloudSky;
import com.veltera.overgrownvegetation.sky.StormLightning;

/**
 * 開発用の空パラメータ（実行中に {@link #set} で変える）。
 */
public final class SkyDev {
    /** 曲率半径（正のときだけ自動計算より優先） */
    public static volatile float curveRadius;
    /** 中層の高さ */
    public static volatile float midCirrus;
    /** 上層の薄い巻雲の量 */
    public static volatile float cirrusAmount = -1f;
    /** 巻雲のカーブ（負＝DesignDataの値） */
    public static volatile float cirrusCurve = -1f;

    /**
     * A negative field falls back to DesignData, while zero or more is used as is, so 0 is a real
     * override.
     */
    static float cirrusCurve() {
        return cirrusCurve >= 0 ? cirrusCurve : DesignData.sky().cirrusCurve;
    }

    /** 地平線のかすみ量 0〜1 */
    public static volatile float horizonHaze = 1f;
    /** {@link #farFromGround} の閾値 */
    public static volatile float farLow = 2f;
    /** 中層のずらし量 */
    public static volatile float midShift = 23000f;
    /** 散らしの強さ（0以下で無効） */
    public static volatile float scatter = 1f;
    /** 細かいタイルで雲を筋状に割る強さ（0以下で割らない） */
    public static volatile float split = 1f;
    public static volatile float landMix = 0f;

    /** カメラの高さ（曲率半径の持ち上げに使う） */
    static volatile double camY;

    /** 雲の被覆率 */
    static volatile float coverage = 0f;

    /**
     * curveRadius() adds at most this amount again, so the automatic radius runs from 20000 to
     * 40000.
     */
    static final float CURVE_LOW = 20000f;

    /**
     * 雲のある列を、広域ノイズで決まる段だけ上下にずらす（厚みは保つ）。
     */
    static void scatter(int[] bottom, int[] top, int index, double x, double z, float cover) {
        // fade goes from 0 at cover 0.2 to 1 at 0.3, smoothstepped, so strength is zero from cover
        // 0.3 upward; at cover 0.25 it is half of scatter.
        float fade = Math.min(Math.max((cover - 0.2f) / 0.1f, 0f), 1f);
        float strength = scatter * (1f - fade * fade * (3f - 2f * fade));
        if (strength <= 0f || bottom[index] >= top[index]) return;
        // Noise at scale 2600 is clamped to 0.2..0.8, stretched to 0..0.999 and cut into bands 0
        // to 3; a noise value of 0.5 gives band 2.
        int band = Math.min(3,
                (int) (Math.min(Math.max((noise(x / 2600.0, z / 2600.0, 11L) - 0.2f) / 0.6f, 0f), 0.999f) * 4f));
        // At strength 1 the four bands shift the column by -40, 8, 56 and 104, always a multiple
        // of 8.
        int offset = Math.round((band * 48 - 40) * strength / 8f) * 8;
        int thickness = top[index] - bottom[index];
        bottom[index] += offset;
        // top is rebuilt from the moved bottom, so the thickness stays the same.
        top[index] = bottom[index] + thickness;
    }

    /**
     * タイル内の雲を、縁からの距離に応じて盛り上げる。
     */
    static void heap(int[] bottom, int[] top, int size, int cell, int originX, int originZ, float cover) {
        float fade = Math.min(Math.max((cover - 0.2f) / 0.1f, 0f), 1f);
        float strength = scatter * (1f - fade * fade * (3f - 2f * fade));
        if (strength <= 0f) return;
        // 細かいタイルではノイズの等値線に沿って雲を割る
        if (split > 0f && cell <= 48) {
            // At split 1 and strength 1, cells of 24 or less crack where either noise lies within
            // 0.05 of 0.5; cells up to 48 widen this to 0.085.
            float width = (cell <= 24 ? 0.05f : 0.085f) * split * strength;
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    int idx = row * size + col;
                    if (bottom[idx] < top[idx]) {
                        double x = (originX + col + 0.5) * cell;
                        double z = (originZ + row + 0.5) * cell;
                        float crackA = noise(x / 150.0, z / 150.0, 71L);
                        float crackB = noise(x / 150.0 + 40.5, z / 150.0 + 17.5, 83L);
                        if (Math.abs(crackA - 0.5f) < width || Math.abs(crackB - 0.5f) < width) {
                            // bottom 1 over top 0 marks the column empty, so the distance passes
                            // below treat it as edge.
                            bottom[idx] = 1;
                            top[idx] = 0;
                        }
                    }
                }
            }
        }
        // 雲の縁からのマンハッタン距離（前向き・後ろ向きの2パス）
        int[] dist = new int[size * size];
        // Cells past the tile border never count as edge, so a tile with no empty cell keeps 64
        // everywhere.
        int maxDist = 64;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int idx = row * size + col;
                if (bottom[idx] >= top[idx]) {
                    dist[idx] = 0;
                } else {
                    int d = maxDist;
                    if (col > 0) {
                        d = Math.min(d, dist[idx - 1] + 1);
                    }
                    if (row > 0) {
                        d = Math.min(d, dist[idx - size] + 1);
                    }
                    dist[idx] = d;
                }
            }
        }
        // The backward pass adds the right and lower neighbours, completing the Manhattan distance
        // to the nearest empty cell.
        for (int row = size - 1; row >= 0; row--) {
            for (int col = size - 1; col >= 0; col--) {
                int idx = row * size + col;
                if (dist[idx] != 0) {
                    if (col < size - 1) {
                        dist[idx] = Math.min(dist[idx], dist[idx + 1] + 1);
                    }
                    if (row < size - 1) {
                        dist[idx] = Math.min(dist[idx], dist[idx + size] + 1);
                    }
                }
            }
        }
        int step = cell >= 96 ? 16 : 8;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int idx = row * size + col;
                if (dist[idx] != 0) {
                    float jitter = 0.7f + 0.6f * noise((originX + col + 0.5) * cell / 110.0,
                            (originZ + row + 0.5) * cell / 110.0, 53L);
                    // Example: cell 24, distance 3 and jitter 1 give 16 + 3*24*0.8 = 73.6;
                    // distance counts only up to 12, and jitter runs from 0.7 to 1.3.
                    float target = 16f + Math.min(dist[idx], 12) * cell * 0.8f * jitter;
                    int thickness = top[idx] - bottom[idx];
                    // Moves the thickness toward the larger of thickness and target by strength,
                    // then rounds to step; 16 toward 73.6 at strength 1 gives 9.2 steps, rounded
                    // to 9, so the height is 72.
                    int height = Math.max(step,
                            Math.round((thickness + (Math.max(thickness, target) - thickness) * strength) / step) * step);
                    // top is capped at 150, but bottom + step wins when bottom is above 150 -
                    // step.
                    top[idx] = Math.max(bottom[idx] + step, Math.min(bottom[idx] + height, 150));
                    // 縁の近くでは底を持ち上げて丸める
                    if (cell <= 48 && dist[idx] <= 2) {
                        // At strength 1, cells next to the edge raise the bottom by 14 and cells
                        // two away by 6; the lift is skipped if it would leave less than 8.
                        int lift = Math.round((dist[idx] == 1 ? 14f : 6f) * strength / 2f) * 2;
                        if (top[idx] - bottom[idx] - lift >= 8) {
                            bottom[idx] += lift;
                        }
                    }
                }
            }
        }
    }

    /** 格子点の値をsmoothstepで補間する値ノイズ（0〜1） */
    private static float noise(double x, double z, long seed) {
        long cellX = (long) Math.floor(x);
        long cellZ = (long) Math.floor(z);
        float fx = (float) (x - cellX);
        float fz = (float) (z - cellZ);
        // The four corners are blended with smoothstep weights, so a result built from values in
        // 0..1 stays in 0..1.
        float sx = fx * fx * (3f - 2f * fx);
        float sz = fz * fz * (3f - 2f * fz);
        float c00 = lattice(cellX, cellZ, seed);
        float c10 = lattice(cellX + 1L, cellZ, seed);
        float c01 = lattice(cellX, cellZ + 1L, seed);
        float c11 = lattice(cellX + 1L, cellZ + 1L, seed);
        return (c00 + (c10 - c00) * sx) * (1f - sz)
                + (c01 + (c11 - c01) * sx) * sz;
    }

    /** 格子点ごとのハッシュ値（0〜1） */
    private static float lattice(long x, long z, long seed) {
        // Mixes the coordinates and seed by multiplies and xor-shifts, then divides the top 24
        // bits by 16777216, which gives a value in [0, 1).
        long h = x * -7046029254386353131L ^ z * -4417276706812531889L ^ seed * 1609587929392839161L;
        h = (h ^ h >>> 30) * -4658895280553007687L;
        h = (h ^ h >>> 27) * -7723592293110705685L;
        return ((h ^ h >>> 31) >>> 40) / 16777216f;
    }

    /**
     * 正のcurveRadiusがあればそれを使い、なければカメラ高さと雲量で半径を広げる。
     */
    static float curveRadius() {
        if (curveRadius > 0) return curveRadius;
        final float curveLow = CURVE_LOW;
        // The height term rises from 0 at y 350 to 1 at y 600; y 475 gives 0.5, so the radius is
        // 30000 when coverage is low.
        float shift = (float) Math.min(Math.max((camY - 350f) / 250f, 0f), 1f);
        shift = shift * shift * (3f - 2f * shift);
        // カメラ高さと雲量のうち大きい方で持ち上げる
        float cover = Math.min(Math.max((coverage - 0.50f) / 0.25f, 0f), 1f);
        cover = cover * cover * (3f - 2f * cover);
        return curveLow + curveLow * Math.max(shift, cover);
    }

    /**
     * farLow以下で、雲量が半分未満のときにtrue。
     */
    static boolean farFromGround(float norm) {
        return farLow >= norm && coverage < 0.5f;
    }

    /**
     * 開発用パラメータを名前で設定し、現在値を返す。未知の名前なら使い方を返す。
     */
    public static String set(String stat, float v) {
        // A null name throws NullPointerException. An unknown name returns the usage text and
        // changes nothing.
        switch (stat) {
            case "cirrus" -> cirrusAmount = v;
            case "cirruscurve" -> cirrusCurve = v;
            case "mid" -> midCirrus = v;
            case "far" -> farLow = v;
            case "shift" -> midShift = v;
            case "scatter" -> scatter = v;
            case "split" -> split = v;
            case "land" -> landMix = v;
            case "big" -> CloudField.devBig =
                    v < 0 ? -1f : v;
            case "nest" -> CloudField.devNest =
                    v < 0 ? -1f : v;
            case "cover" -> CloudSky.devCoverage = v;
            case "logstrikes" -> StormLightning.devLog = v > 0.5f;
            // Negative values map to -1, values above 0.5 to 1, and anything else to 0.
            case "real" -> CloudField.setRealSky(
                    v < 0 ? -1 : (v > 0.5f ? 1 : 0));
            case "curve" -> curveRadius = v;
            case "haze" -> horizonHaze = v;
            default -> {
                return "WX sky: curve <半径>・haze <0〜1>・mid <高さ>・cirrus <量>";
            }
        }
        return "WX sky curve " + curveRadius + " haze " + horizonHaze
                + " mid " + midCirrus + " cirrus " + cirrusAmount
                + " far " + farLow + " shift " + midShift
                + " scatter " + scatter + " split " + split
                + " real " + CloudField.realSky()
                + " cirruscurve " + cirrusCurve;
    }

    private SkyDev() {
    }
}
