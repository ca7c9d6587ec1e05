/*
 * Holds the tuning values for the creeping wall, its omen, its trail and its spore trail. Only
 * speed comes from the config; the other values are mutable static fields that the wall classes
 * read directly.
 */
package com.veltera.overgrownvegetation.wall;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

/**
 * 胞子の壁の調整値である。速度はコンフィグから読む。
 */
public final class WallTuning {

    private WallTuning() {
    }

    public static final double DEFAULT_SPEED = 5.0;

    /** コンフィグ未ロード時は既定値を返す。 */
    public static double speed() {
        // Reading a config value before the config is loaded throws IllegalStateException, which
        // is caught here so early callers get DEFAULT_SPEED instead.
        try {
            return OvergrownVegetationConfig.COMMON.creepingWallSpeed.get();
        } catch (IllegalStateException ignored) {
            return DEFAULT_SPEED;
        }
    }

    public static int baseDurationTicks = 1_200;
    public static int ticksPerSwallow = 20;

    /**
     * Length of the omen; WallOmen divides by it, treating zero as one.
     */
    public static int omenTicks = 100;
    public static int flinchTicks = 8;
    public static int flinchFireTicks = 20;
    public static int flinchCooldownTicks = 30;

    public static int naturalMinPhase = 3;
    public static int naturalCheckTicks = 200;
    public static double naturalChance = 0.001388888888888889;
    public static int naturalCooldownTicks = 72_000;

    public static int maxExtensionTicks = 1_200;
    public static int activeRadius = 96;

    public static double chewTicksPerHardness = 40.0;

    public static int trailPerTick = 48;
    public static int trailDelayTicks = 40;

    /** 変化を知らせる範囲。 */
    public static int sendRadius = 64;
    /** 送信する変化の上限。 */
    public static int sendCap = 4096;
    /** スナップショットの間隔。 */
    public static int snapshotIntervalTicks = 40;

    // ─── 胞子の通り道 ───
    /** 胞子の通り道の強さ(%)。 */
    public static double sporeTrailPercent = 60.0;
    /** 胞子の通り道の残る時間。 */
    public static int sporeTrailTicks = 12_000;

    /** 設置記録の上限。 */
    public static int placedMemory = 100_000;
}
