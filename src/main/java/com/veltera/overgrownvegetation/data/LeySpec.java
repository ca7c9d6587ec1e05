/*
 * Describes the ley settings as an immutable record. from turns an optional Gson-bound Json holder
 * into a record by passing each field through i or d. Those helpers substitute a default for a
 * missing value and clamp a present one into a fixed range. DEFAULT is from(null), so it holds
 * every default.
 */
package com.veltera.overgrownvegetation.data;

import javax.annotation.Nullable;

/**
 * 地脈系の設定表。地脈ポイントの格子・花の咲き/広がり・0次経済（ポンプ）・1次経済（器・電線/線網）の
 * 数値をここに集約する。
 */
public record LeySpec(
        /** 地脈ポイント格子の 1 マスの間隔（ブロック）。既定 192。 */
        double cellSize,
        /** 格子の座標を歪ませる強さ。 */
        double warp,
        /** 花が咲く帯の幅。 */
        double flowerBand,
        /** 花の咲き試行回数（個/チャンク）。 */
        int flowerWorldgenTries,
        /** 花の自然拡散の間隔（tick。200＝約10秒）。 */
        int flowerSpreadIntervalTicks,
        /** 拡散1回あたりの候補座標の試行回数。 */
        int flowerSpreadTries,
        /** 起点の地脈から何ブロック以内の地脈に広がれるかの半径。 */
        int flowerSpreadRadius,
        /** 花が密集とみなす近傍花の探索半径（ブロック）。 */
        int flowerCrowdRadius,
        /** 半径内にこの数以上の花があると、その地脈へは新しく生やさない。 */
        int flowerCrowdMax,
        /** ポンプ：地脈へのアクセスがあるとき毎 tick に生むエネルギー(FE)。 */
        int pumpFePerTick,
        /** ポンプ：地脈アクセスを見る半径（ブロック）。 */
        double pumpReach,
        /** ポンプ：最低効率。 */
        double pumpMinEfficiency,
        /** ポンプ：内部バッファ容量(FE)。 */
        int pumpBuffer,
        /** ポンプ：1 tick あたり隣へ押し出せる上限(FE)。 */
        int pumpMaxOutput,
        /** 器：容量(FE)。 */
        int batteryCapacity,
        /** 器：1 tick あたり入出力上限(FE)。 */
        int batteryMaxTransfer,
        /** 電線：1本の長さ上限（ブロック）。 */
        int wireMaxLength,
        /** 電線：1支柱あたりの接続上限。 */
        int wireMaxPerPylon,
        /** 線網：1 tick の転送量(FE)。 */
        int wireNetworkPerTick,
        /** 電線を架けるとき、経路が空いていることを要求するか。 */
        boolean wireNeedsClearPath) {

    /** JSONで上書かれない項目に効く既定値入り表。 */
    public static final LeySpec DEFAULT = from(null);

    /**
     * A null input is replaced by an empty Json, so every component takes its default.
     */
    public static LeySpec from(@Nullable Json j) {
        if (j == null) j = new Json();
        // Arguments follow the record's component order. Each one is clamped, so a cellSize of 8
        // becomes 16 and a wireMaxLength of 500 becomes 128. wireNeedsClearPath is true unless set
        // to false explicitly.
        return new LeySpec(
                d(j.cellSize, 192.0, 16, 4096),
                d(j.warp, 0.35, 0.0, 2.0),
                d(j.flowerBand, 2.5, 0.5, 16.0),
                i(j.flowerWorldgenTries, 12, 0, 256),
                i(j.flowerSpreadIntervalTicks, 200, 1, 72_000),
                i(j.flowerSpreadTries, 4, 0, 256),
                i(j.flowerSpreadRadius, 48, 4, 256),
                i(j.flowerCrowdRadius, 3, 0, 16),
                i(j.flowerCrowdMax, 2, 0, 64),
                i(j.pumpFePerTick, 40, 0, 1_000_000),
                d(j.pumpReach, 96.0, 1.0, 4096.0),
                d(j.pumpMinEfficiency, 0.05, 0.0, 1.0),
                i(j.pumpBuffer, 20_000, 1, 100_000_000),
                i(j.pumpMaxOutput, 200, 1, 1_000_000),
                i(j.batteryCapacity, 200_000, 1, 1_000_000_000),
                i(j.batteryMaxTransfer, 400, 1, 1_000_000),
                i(j.wireMaxLength, 24, 2, 128),
                i(j.wireMaxPerPylon, 4, 1, 32),
                i(j.wireNetworkPerTick, 1000, 1, 100_000_000),
                j.wireNeedsClearPath == null || j.wireNeedsClearPath);
    }

    /**
     * A missing value returns the default without clamping. A present value is limited to min
     * through max, so a flowerCrowdMax of -3 becomes 0.
     */
    private static int i(@Nullable Integer v, int def, int min, int max) {
        return v == null ? def : Math.max(min, Math.min(max, v));
    }

    /**
     * Non-finite values take the default rather than a bound, so a warp of Infinity gives 0.35,
     * not 2.0.
     */
    private static double d(@Nullable Double v, double def, double min, double max) {
        return v == null || !Double.isFinite(v) ? def : Math.max(min, Math.min(max, v));
    }

    /** JSONスキーマ（{@link com.google.gson.Gson} で直接読む）。未設定項目は既定値が効く。 */
    public static final class Json {
        /**
         * Bound by Gson but never read by from, so a JSON note here does not change any setting.
         */
        public String _comment;
        /**
         * Several fields share each declaration; each still maps to the JSON key of its own name.
         */
        public Double cellSize, warp, flowerBand;
        public Integer flowerWorldgenTries, flowerSpreadIntervalTicks, flowerSpreadTries;
        public Integer flowerSpreadRadius, flowerCrowdRadius, flowerCrowdMax;
        public Integer pumpFePerTick;
        public Double pumpReach, pumpMinEfficiency;
        public Integer pumpBuffer, pumpMaxOutput;
        public Integer batteryCapacity, batteryMaxTransfer;
        public Integer wireMaxLength, wireMaxPerPylon, wireNetworkPerTick;
        public Boolean wireNeedsClearPath;

        /**
         * The public no-argument constructor lets Gson and from(null) create an all-null holder.
         */
        public Json() {}
    }
}
