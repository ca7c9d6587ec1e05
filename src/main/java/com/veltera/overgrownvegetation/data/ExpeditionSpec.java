package com.veltera.overgrownvegetation.data;

/**
 * 遠征まわりの設定値(胞子食いキノコ・寝袋・追加ドロップ・上位フィルター)。
 * JSON に無い値は既定値、範囲外の値は上下限に収める。
 */
public record ExpeditionSpec(
        /** キノコが生える空の明るさの上限(0〜15)。 */
        int mushroomMaxSkyLight,
        /** 1 回の広がりで試す列の数。0 で広がらない。 */
        int mushroomSpreadTries,
        /** プレイヤーの周りで列を選ぶ半径(ブロック)。 */
        int mushroomSpreadRadius,
        /** 広がりの間隔(tick)。 */
        int mushroomSpreadIntervalTicks,
        /** 混み具合を数える水平半径(ブロック)。 */
        int mushroomCrowdRadius,
        /** この数が範囲にあれば混んでいる。 */
        int mushroomCrowdMax,
        /** 寝袋で眠る前に敵が近くにいないか確かめるか。 */
        boolean sleepingBagNeedsSafety,
        /** 敵を探す水平半径(ブロック)。 */
        double sleepingBagMonsterRadius,
        /** 休眠嚢(GROUP_2)の基本確率とドロップ増加 1 レベルごとの上乗せ。 */
        double cureDropChance,
        double cureLootingBonus,
        /** 硬い樹皮片(GROUP_3)の基本確率とドロップ増加 1 レベルごとの上乗せ。 */
        double barkDropChance,
        double barkLootingBonus,
        /** 上位フィルターの容量倍率。 */
        double superiorFilterCapacity) {

    public static final class Json {
        public String _comment;
        public Integer mushroomMaxSkyLight;
        public Integer mushroomSpreadTries;
        public Integer mushroomSpreadRadius;
        public Integer mushroomSpreadIntervalTicks;
        public Integer mushroomCrowdRadius;
        public Integer mushroomCrowdMax;
        public Boolean sleepingBagNeedsSafety;
        public Double sleepingBagMonsterRadius;
        public Double cureDropChance;
        public Double cureLootingBonus;
        public Double barkDropChance;
        public Double barkLootingBonus;
        public Double superiorFilterCapacity;
    }

    public static final ExpeditionSpec DEFAULT = from(null);

    /**
     * A missing value gives the default. A present one is clamped to [min, max]; NaN or infinite
     * doubles also give the default. The spread interval is at least 1, because SporeEaterSpread
     * takes the game time modulo it. sleepingBagNeedsSafety is true unless explicitly false.
     */
    public static ExpeditionSpec from(Json j) {
        Json e = j != null ? j : new Json();
        return new ExpeditionSpec(
                i(e.mushroomMaxSkyLight, 8, 0, 15),
                i(e.mushroomSpreadTries, 4, 0, 256),
                i(e.mushroomSpreadRadius, 16, 0, 64),
                i(e.mushroomSpreadIntervalTicks, 40, 1, 72_000),
                i(e.mushroomCrowdRadius, 3, 0, 16),
                i(e.mushroomCrowdMax, 4, 0, 1000),
                e.sleepingBagNeedsSafety == null || e.sleepingBagNeedsSafety,
                d(e.sleepingBagMonsterRadius, 8.0, 0, 64),
                d(e.cureDropChance, 0.05, 0, 1),
                d(e.cureLootingBonus, 0.02, 0, 1),
                d(e.barkDropChance, 0.05, 0, 1),
                d(e.barkLootingBonus, 0.02, 0, 1),
                d(e.superiorFilterCapacity, 2.0, 1, 100));
    }

    private static int i(Integer v, int dflt, int min, int max) {
        if (v == null) return dflt;
        return Math.max(min, Math.min(max, v));
    }

    private static double d(Double v, double dflt, double min, double max) {
        if (v == null || !Double.isFinite(v)) return dflt;
        return Math.max(min, Math.min(max, v));
    }
}
