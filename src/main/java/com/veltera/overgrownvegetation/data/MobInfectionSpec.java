/*
 * Holds the tuning for infection of bonded creatures as an immutable record. from turns an
 * optional Gson-bound Json holder into a record by passing each field through i or d. Those
 * helpers substitute a default for a missing value and clamp a present one into a fixed range.
 * Both booleans default to true. DEFAULT is from(null).
 */
package com.veltera.overgrownvegetation.data;

import javax.annotation.Nullable;

/**
 * 京観の枝の赤い汚染を「絆された」生き物にも及ぼす仕様。絆された生き物は時間をかけて汚染度が増し、
 * その汚染度に応じて赤い枝を残しながら歩く。
 */
public record MobInfectionSpec(
        /** 絆された生き物の汚染度の成長を有効にするか。 */
        boolean enabled,
        /** 絆されてから汚染度が増え始めるまでの秒数。 */
        double startSeconds,
        /** 成長・枝置きを評価する間隔（tick。20=1秒）。 */
        int countStepTicks,
        /** 汚染度の秒レート。 */
        double growPerSecond,
        /** 赤い枝1本の汚染ぶん。 */
        double jumpDeposit,
        /** 赤い枝1本が放つ汚染の波ぶん。 */
        double jumpEmit,
        /** 再び枝を残せるまでの tick。 */
        int jumpCooldownTicks,
        /** 差し出しから逃げる挙動を有効にするか。 */
        boolean fleeEnabled,
        /**
         * この汚染度（％）以上の生き物へ差し出しをかざすと逃げ出す。
         */
        double fleeStartPercent,
        /** 逃げ始めた後も逃げ続ける tick。 */
        int fleeLingerTicks,
        /** 逃げる先の基準距離（ブロック）。 */
        int fleeDistance,
        /** 村人が逃げる速さ。 */
        double fleeSpeed,
        /** 絆された生き物が逃げる速さ。 */
        double infectedFleeSpeed,
        /** 赤い枝の周りに出す余韻パーティクル（1歩ごと）。0 で出さない。 */
        int particleCount,
        /** 行動速度の落ち込み下限。0.4 なら 100% 汚染で 0.6× まで鈍る。 */
        double infectedSlowdown,
        /** 足取りの左右揺れの角度振幅（度。100%汚染で±この角度）。0 で無効。 */
        double wobbleDegrees,
        /** 赤い枝を1本置く歩行距離（ブロック。最小2）。 */
        int infectedStepDistance,
        /** 汚染された「プレイヤーに」「受けたダメージ量」に足す汚染度（％）。0 で無効。 */
        double woundDosePlayerPerDamage,
        /** 汚染された「他の生き物に」与えたダメージ量に足す汚染度（％）。0 で無効。 */
        double woundDoseMobPerDamage) {

    /** JSON 未配置でも読める既定。 */
    public static final MobInfectionSpec DEFAULT = from(null);

    /**
     * A null input yields a record of defaults; otherwise absent keys take their defaults one by
     * one.
     */
    public static MobInfectionSpec from(@Nullable Json j) {
        if (j == null) j = new Json();
        // Arguments follow the component order. Several values are clamped: countStepTicks is kept
        // within 1 to 200, and infectedStepDistance is at least 2. infectedSlowdown is capped at
        // 0.95, and by the component's own description that leaves at least 0.05× speed. The
        // default fleeStartPercent of 0.0 is also its lowest allowed value.
        return new MobInfectionSpec(
                j.enabled == null || j.enabled,
                d(j.startSeconds, 5.0, 0, 3600),
                i(j.countStepTicks, 20, 1, 200),
                d(j.growPerSecond, 12.5, 0, 100000),
                d(j.jumpDeposit, 0.15, 0.0, 100.0),
                d(j.jumpEmit, 0.1, 0.0, 100.0),
                i(j.jumpCooldownTicks, 1200, 0, 10_000_000),
                j.fleeEnabled == null || j.fleeEnabled,
                d(j.fleeStartPercent, 0.0, 0.0, 10000.0),
                i(j.fleeLingerTicks, 60, 0, 100000),
                i(j.fleeDistance, 16, 4, 64),
                d(j.fleeSpeed, 1.25, 0.1, 5.0),
                d(j.infectedFleeSpeed, 1.0, 0.1, 5.0),
                i(j.particleCount, 2, 0, 64),
                d(j.infectedSlowdown, 0.4, 0.0, 0.95),
                d(j.wobbleDegrees, 50.0, 0.0, 180.0),
                i(j.infectedStepDistance, 8, 2, 64),
                d(j.woundDosePlayerPerDamage, 30, 0, 100000),
                d(j.woundDoseMobPerDamage, 60, 0, 100000));
    }

    /**
     * Null gives the default; a present value is limited to min through max, so a fleeDistance of
     * 100 becomes 64.
     */
    private static int i(@Nullable Integer v, int def, int min, int max) {
        return v == null ? def : Math.max(min, Math.min(max, v));
    }

    /**
     * NaN or infinite values take the default; finite ones are clamped, so a wobbleDegrees of 270
     * becomes 180.0.
     */
    private static double d(@Nullable Double v, double def, double min, double max) {
        return v == null || !Double.isFinite(v) ? def : Math.max(min, Math.min(max, v));
    }

    /** JSON スキーマ（{@link com.google.gson.Gson} で直接読む）。未設定項目は既定値が効く。 */
    public static final class Json {
        /**
         * Bound by Gson but not read by from, so it has no effect on the record.
         */
        public String _comment;
        public Boolean enabled;
        public Double startSeconds;
        public Integer countStepTicks;
        public Double growPerSecond;
        public Double jumpDeposit;
        public Double jumpEmit;
        public Integer jumpCooldownTicks;
        public Boolean fleeEnabled;
        public Double fleeStartPercent;
        public Integer fleeLingerTicks;
        public Integer fleeDistance;
        public Double fleeSpeed;
        public Double infectedFleeSpeed;
        public Integer particleCount;
        public Double infectedSlowdown;
        public Double wobbleDegrees;
        public Integer infectedStepDistance;
        public Double woundDosePlayerPerDamage;
        public Double woundDoseMobPerDamage;

        /**
         * The public no-argument constructor lets Gson and from(null) create an all-null holder.
         */
        public Json() {}
    }
}
