/*
 * Defines the dirt tuning record and builds it from optional JSON, clamping every integer and
 * double into a fixed range and substituting a default for null or non-finite values. The three
 * stage boundaries feed stageOf, which maps a dirt amount to stage 0..3, and each per-stage array
 * holds one value for each of stages 1..3.
 */
package com.veltera.overgrownvegetation.data;

/** 汚れの設定値。JSON に無い値は既定値、範囲外の値は上下限に収める。 */
public record DirtSpec(
    /** 満タンの汚れ量。 */
    int full,
    /** 最低点(%)。 */
    double minPercent, double perSecondAt100,
    /** 汚れ量の段境界。 */
    int stage1, int stage2, int stage3,
    /** 段 1..3 ごとの値。 */
    double[] seepPerStage,
    double[] armorLossPerStage,
    double[] breakSpeedLossPerStage,
    double[] wearExtraPerStage,
    /** コミット時の刻み: 防具 / 素手。 */
    int commitStepArmor, int commitStepHand,
    int handWashAmount,
    int machineWashAmount,
    /** 毎 tick のシャワー洗い量。 */
    int showerPerTick,
    /** 部屋の空気。 */
    double roomPerPoint, double roomRefVolume, double roomMaxPercent,
    /** 部屋空気の半減期(秒): 自然 / 通風。 */
    double roomHalfLifeSeconds, double roomVentHalfLifeSeconds,
    double roomVentFilterLoadPerPercent,
    double roomSeepPerPercent) {

    /**
     * Built with from(null), so every component takes its default.
     */
    public static final DirtSpec DEFAULT = from(null);

    public static final class Json {
        public String _comment;
        public Integer full;
        public Double minPercent, perSecondAt100;
        public Integer stage1, stage2, stage3;
        public double[] seepPerStage, armorLossPerStage, breakSpeedLossPerStage, wearExtraPerStage;
        public Integer commitStepArmor, commitStepHand;
        public Integer handWashAmount, machineWashAmount, showerPerTick;
        public Double roomPerPoint, roomRefVolume, roomMaxPercent; public Double roomHalfLifeSeconds, roomVentHalfLifeSeconds, roomVentFilterLoadPerPercent, roomSeepPerPercent;
    }

    /**
     * full is resolved first because the stage and commit-step limits are capped at it, so full
     * 100 turns a stage3 of 800 into 100. Each stage is clamped on its own and is not ordered
     * against the others.
     */
    public static DirtSpec from(Json j) {
        Json d = j != null ? j : new Json();
        int full = clampedInt(d.full, 1000, 1, 1_000_000);
        int s1 = clampedInt(d.stage1, 150, 1, full);
        return new DirtSpec(full, clampedDouble(d.minPercent, 15, 0, 10_000), clampedDouble(d.perSecondAt100, 10.0 / 3, 0, 1e6),
            s1, clampedInt(d.stage2, 450, 1, full), clampedInt(d.stage3, 800, 1, full),
            three(d.seepPerStage, 0.015, 0.04, 0.075), three(d.armorLossPerStage, 0.05, 0.10, 0.15), three(d.breakSpeedLossPerStage, 0.05, 0.10, 0.15), three(d.wearExtraPerStage, 0.10, 0.25, 0.50),
            clampedInt(d.commitStepArmor, 10, 1, full), clampedInt(d.commitStepHand, 50, 1, full), clampedInt(d.handWashAmount, 400, 0, 1_000_000), clampedInt(d.machineWashAmount, 1_000_000, 0, 1_000_000), clampedInt(d.showerPerTick, 20, 0, 1_000_000), clampedDouble(d.roomPerPoint, 0.002, 0, 100), clampedDouble(d.roomRefVolume, 64.0, 1, 1e6), clampedDouble(d.roomMaxPercent, 4.0, 0, 10_000), clampedDouble(d.roomHalfLifeSeconds, 600, 1, 1e7), clampedDouble(d.roomVentHalfLifeSeconds, 30, 1, 1e7), clampedDouble(d.roomVentFilterLoadPerPercent, 60, 0, 1e7), clampedDouble(d.roomSeepPerPercent, 0.1, 0, 1_000));
    }
    private static int clampedInt(Integer value, int fallback, int lo, int hi) { return value == null ? fallback : Math.max(lo, Math.min(hi, value)); }
    private static double clampedDouble(Double value, double fallback, double lo, double hi) { return value == null || !Double.isFinite(value) ? fallback : Math.max(lo, Math.min(hi, value)); }
    /**
     * Takes the first three entries of an array that has at least three. Non-finite entries become
     * 0, not the default, and the rest are clamped to 0..1000; a shorter or missing array yields
     * all three defaults, so [0.2, 0.3] gives the defaults.
     */
    private static double[] three(double[] a, double d0, double d1, double d2) {
        if (a != null && a.length >= 3) { double[] v = new double[3]; for (int i = 0; i < 3; i++) v[i] = Double.isFinite(a[i]) ? Math.max(0, Math.min(1000, a[i])) : 0; return v; }
        return new double[] { d0, d1, d2 };
    }

    /** 汚れ量→段(0..3)。 */
    public int stageOf(int dirt) {
        // Checks from the top boundary down, so with the defaults 150/450/800 a dirt of 500 is
        // stage 2 and 149 is stage 0.
        return dirt >= stage3 ? 3 : dirt >= stage2 ? 2 : dirt >= stage1 ? 1 : 0;
    }
}
