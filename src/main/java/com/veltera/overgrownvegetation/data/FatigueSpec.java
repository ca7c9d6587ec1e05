package com.veltera.overgrownvegetation.data;

/**
 * 疲労の設定値(0〜100%)。JSON に無い値は既定値、範囲外の値は上下限に収める。
 */
public record FatigueSpec(
        boolean enabled,
        /** 起きているだけで積もる量(%/秒)。 */
        double awakePerSecond,
        /** ダッシュ中に足す量(%/秒)。 */
        double sprintPerSecond,
        /** 攻撃 1 回ぶん(溜まり具合で重み付け)。 */
        double attackEach,
        /** ブロック 1 個ぶん。 */
        double breakEach,
        /** 胞子濃度 100% のときに足す量(%/秒)。濃度に比例する。 */
        double densePerSecondAt100,
        /** 感染段階 1 つあたりに足す量(%/秒)。 */
        double stagePerSecond,
        /** 眠っている間に減る量(%/秒)。 */
        double restPerSecond,
        /** 効きが出始める疲労(%)。ここで 0、100% で 1。 */
        double effectsFrom,
        /** 効き 1 での移動・採掘・攻撃速度の落ち込み(割合)。 */
        double moveSlow,
        double mineSlow,
        double attackSpeedSlow,
        /** 効き 1 での暴露の半減期の倍率。 */
        double exposureHalfLifeMax,
        /** 効き 1 での感染の進みの倍率。 */
        double infectionMultiplierMax) {

    public static final class Json {
        public String _comment;
        public Boolean enabled;
        public Double awakePerSecond;
        public Double sprintPerSecond;
        public Double attackEach;
        public Double breakEach;
        public Double densePerSecondAt100;
        public Double stagePerSecond;
        public Double restPerSecond;
        public Double effectsFrom;
        public Double moveSlow;
        public Double mineSlow;
        public Double attackSpeedSlow;
        public Double exposureHalfLifeMax;
        public Double infectionMultiplierMax;
    }

    public static final FatigueSpec DEFAULT = from(null);

    /**
     * A missing value gives the default. A present one is clamped to [min, max], and NaN or
     * infinite values also give the default. enabled is true unless it is explicitly false.
     */
    public static FatigueSpec from(Json j) {
        Json f = j != null ? j : new Json();
        return new FatigueSpec(
                f.enabled == null || f.enabled,
                d(f.awakePerSecond, 0.04, 0, 100),
                d(f.sprintPerSecond, 0.1, 0, 100),
                d(f.attackEach, 0.05, 0, 100),
                d(f.breakEach, 0.02, 0, 100),
                d(f.densePerSecondAt100, 0.1, 0, 100),
                d(f.stagePerSecond, 0.02, 0, 100),
                d(f.restPerSecond, 1.0, 0, 100),
                // Kept below 100 so that effectStrength never divides by zero.
                d(f.effectsFrom, 50.0, 0, 99),
                d(f.moveSlow, 0.3, 0, 0.95),
                d(f.mineSlow, 0.3, 0, 0.95),
                d(f.attackSpeedSlow, 0.2, 0, 0.95),
                d(f.exposureHalfLifeMax, 2.0, 1, 100),
                d(f.infectionMultiplierMax, 1.5, 1, 100));
    }

    /** 胞子濃度(0〜100)に比例する蓄積(%/秒)。範囲外の濃度は 0〜100 に収める。 */
    public double densePerSecond(double density) {
        if (!Double.isFinite(density)) return 0.0;
        return Math.max(0.0, Math.min(100.0, density)) / 100.0 * densePerSecondAt100;
    }

    /** 疲労(%)に対する効きの強さ 0〜1。effectsFrom 以下は 0、100% で 1。 */
    public double effectStrength(double value) {
        if (!Double.isFinite(value) || value <= effectsFrom) return 0.0;
        return Math.min(1.0, (value - effectsFrom) / (100.0 - effectsFrom));
    }

    private static double d(Double v, double dflt, double min, double max) {
        if (v == null || !Double.isFinite(v)) return dflt;
        return Math.max(min, Math.min(max, v));
    }
}
