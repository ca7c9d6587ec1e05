/*
 * Converts JSON-bound settings for underwater light shafts and caustic patterns into immutable
 * records. Each record has a package-private static `of` factory that replaces a null holder with
 * an empty one. The factory then calls AtmosphereLife.c on every scalar field with three
 * constants, the first matching the doc-comment default. A colour array falls back to a built-in
 * triple unless it holds at least three entries, and only its first three entries are read.
 * Min/max pairs are ordered with Math.max, and the caustic scale and speed are rounded before they
 * are stored.
 */
package com.veltera.overgrownvegetation.data;

/**
 * 水中の光の模様 (コースティクス) と光の束の設定。
 *
 * <p>載らない項目は {@link AtmosphereLife#c} 経由で範囲内の既定値に落ちる。
 */
public final class AtmosphereWater {

    /**
     * Private constructor: the class only groups nested types and is never instantiated.
     */
    private AtmosphereWater() {
    }

    // ==================== json ====================

    public static final class ShaftsJson {
        /** 段ごとの本数の上限 (既定 28/18/8)。 */
        public int[] counts;
        /** 半径 (blocks, 既定 12)。 */
        public Double radius;
        /** 長さ (blocks, 既定 9)。 */
        public Double length;
        /** 束の太さ (blocks, min/max, 既定 0.2/0.8)。 */
        public Double widthMin;
        /**
         * Shares the doc comment above, and ShaftsParams.of lifts the result to at least widthMin.
         */
        public Double widthMax;
        /** 不透明度 (既定 0.22)。 */
        public Double alpha;
        /** 寿命 (min/max, 既定 5/10)。 */
        public Double lifeMin;
        /**
         * Shares the doc comment above, and ShaftsParams.of lifts the result to at least lifeMin.
         */
        public Double lifeMax;
        /** 色 (rgb, 既定 0.9/1.0/0.85)。 */
        public double[] color;
        /** 揺れ (既定 0.15)。 */
        public Double sway;
        /** 濁り水での霧の届く倍率 (既定 1.8)。 */
        public Double murkyFogReach;
        /** 霧との混ぜ具合 (既定 0.5)。 */
        public Double fogMix;
        /** 濁り水での本数・不透明度の倍率 [本数/不透明度] (既定 1.5/1.3)。 */
        public Double murkyCount;
        /**
         * Second value of the pair described above, read by ShaftsParams.of independently of
         * murkyCount with its own default.
         */
        public Double murkyAlpha;
    }

    /**
     * Caustic settings; speed ends up in the record as an int component named cycles rather than
     * as a float.
     */
    public static final class CausticsJson {
        /** 強度 (既定 1.0)。 */
        public Double strength;
        /** 上からの光の重み (既定 1.0)。 */
        public Double fromAbove;
        /** 模様の大きさ (blocks, 既定 1.5) — 0.25 刻みに丸める。 */
        public Double scale;
        /** 明線の細さ (既定 0.08)。 */
        public Double width;
        /** 周期 (既定 40)。 */
        public Double speed;
        /** 深さによる減衰 (既定 2.5)。 */
        public Double falloff;
        /** これより深い面には模様を載せない (blocks, 既定 5)。 */
        public Double maxDepth;
        /** 葉の下での強さ (既定 0.3)。 */
        public Double underLeaves;
        /** 色 (rgb, 既定 1.0/0.97/0.82)。 */
        public double[] color;
    }

    // ==================== 正規化後の値 ====================

    public record ShaftsParams(
            int[] counts,
            float radius, float length,
            float widthMin, float widthMax,
            float alpha,
            float lifeMin, float lifeMax,
            float sway,
            float r, float g, float b,
            float fogMix,
            float murkyCount, float murkyAlpha, float murkyFogReach) {

        /**
         * Builds shaft values; counts go to AtmosphereLife.tiers together with the default tiers
         * 28, 18 and 8 and the number 128. The result is stored as the record's array component,
         * which record equals and hashCode compare by reference.
         */
        static ShaftsParams of(ShaftsJson j) {
            ShaftsJson d = j != null ? j : new ShaftsJson();
            // A null colour or one with fewer than three entries uses the default triple, and a
            // longer array keeps only its first three values.
            double[] c = d.color != null && d.color.length >= 3
                    ? d.color : new double[]{0.9, 1.0, 0.85};
            // widthMin and lifeMin are computed first so that the matching maxima can be raised to
            // them with Math.max.
            float widthMin = AtmosphereLife.c(d.widthMin, 0.2, 0.02, 4.0);
            float lifeMin = AtmosphereLife.c(d.lifeMin, 5.0, 0.5, 120.0);
            return new ShaftsParams(
                    AtmosphereLife.tiers(d.counts, new int[]{28, 18, 8}, 128),
                    AtmosphereLife.c(d.radius, 12.0, 2.0, 48.0),
                    AtmosphereLife.c(d.length, 9.0, 1.0, 48.0),
                    widthMin, Math.max(widthMin, AtmosphereLife.c(d.widthMax, 0.8, 0.02, 6.0)),
                    AtmosphereLife.c(d.alpha, 0.22, 0.0, 1.0),
                    lifeMin, Math.max(lifeMin, AtmosphereLife.c(d.lifeMax, 10.0, 0.5, 240.0)),
                    AtmosphereLife.c(d.sway, 0.15, 0.0, 2.0),
                    AtmosphereLife.c(c[0], 0.9, 0.0, 2.0),
                    AtmosphereLife.c(c[1], 1.0, 0.0, 2.0),
                    AtmosphereLife.c(c[2], 0.85, 0.0, 2.0),
                    AtmosphereLife.c(d.fogMix, 0.5, 0.0, 1.0),
                    AtmosphereLife.c(d.murkyCount, 1.5, 0.0, 4.0),
                    AtmosphereLife.c(d.murkyAlpha, 1.3, 0.0, 4.0),
                    AtmosphereLife.c(d.murkyFogReach, 1.8, 1.0, 8.0));
        }
    }

    public record CausticsParams(
            float strength, float fromAbove, float scale, float width, int cycles, float falloff,
            float maxDepth, float underLeaves,
            float r, float g, float b) {

        /**
         * Builds caustic values from a possibly null holder, treating null like an all-null
         * holder.
         */
        static CausticsParams of(CausticsJson j) {
            CausticsJson d = j != null ? j : new CausticsJson();
            // Same colour rule as ShaftsParams.of, with its own default triple.
            double[] c = d.color != null && d.color.length >= 3
                    ? d.color : new double[]{1.0, 0.97, 0.82};
            // 0.25 刻みに丸め、0.25 未満にはしない。
            float scale = Math.max(0.25f, Math.round(AtmosphereLife.c(d.scale, 1.5, 0.25, 6.0) * 4.0f) / 4.0f);
            // The speed value is rounded to an int and floored at 1 before it becomes the cycles
            // component, so 40.4 is stored as 40.
            return new CausticsParams(
                    AtmosphereLife.c(d.strength, 1.0, 0.0, 3.0),
                    AtmosphereLife.c(d.fromAbove, 1.0, 0.0, 2.0),
                    scale,
                    AtmosphereLife.c(d.width, 0.08, 0.01, 0.5),
                    Math.max(1, Math.round(AtmosphereLife.c(d.speed, 40.0, 1.0, 400.0))),
                    AtmosphereLife.c(d.falloff, 2.5, 0.1, 16.0),
                    AtmosphereLife.c(d.maxDepth, 5.0, 0.5, 24.0),
                    AtmosphereLife.c(d.underLeaves, 0.3, 0.0, 1.0),
                    AtmosphereLife.c(c[0], 1.0, 0.0, 2.0),
                    AtmosphereLife.c(c[1], 0.97, 0.0, 2.0),
                    AtmosphereLife.c(c[2], 0.82, 0.0, 2.0));
        }
    }
}
