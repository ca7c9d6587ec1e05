/*
 * Builds an immutable table of large-raid tuning values from an optional Gson-bound Json holder.
 * Missing fields take defaults and each value is clamped. spawnMaxBlocks is kept at least
 * spawnMinBlocks. maxAlive is declared after the constructor but is still assigned inside it. A
 * null input yields the shared DEFAULT.
 */
package com.veltera.overgrownvegetation.data;

import javax.annotation.Nullable;

/**
 * 京観の大侵略の調整量を読む表。
 */
public final class LargeRaidTable {

    public static final LargeRaidTable DEFAULT = new LargeRaidTable(null);

    /** 大侵略から次の発動まで（日）。 */
    public final double cooldownDays;
    /** 近傍総数上限の倍率。 */
    public final double capFactor;
    /** 周波数第0段の格納額しきい値。 */
    public final double costStageZero;
    /** 大侵略の一団が生える距離（ブロック）の範囲。 */
    public final double spawnMinBlocks;
    /**
     * Upper end of the spawn range, never below spawnMinBlocks; with a minimum of 60 and a maximum
     * of 50, both are 60.
     */
    public final double spawnMaxBlocks;
    /** 近傍総数を数える半径（ブロック）。 */
    public final double countRadius;

    private LargeRaidTable(@Nullable Json json) {
        Json j = json != null ? json : new Json();
        this.cooldownDays = nn(j.cooldownDays, 3.0);
        this.capFactor = Math.max(1.0, nn(j.capFactor, 4.0));
        // Clamped to 1 through 2000 without nn; null gives 150.
        this.maxAlive = Math.max(1, Math.min(2000, j.maxAlive != null ? j.maxAlive : 150));
        // Floored at 0.01, so this threshold is never 0.
        this.costStageZero = Math.max(0.01, nn(j.costStageZero, 100.0));
        // Floored at 8 blocks; the later countRadius is floored at 16.
        this.spawnMinBlocks = Math.max(8.0, nn(j.spawnMinBlocks, 48.0));
        this.spawnMaxBlocks = Math.max(this.spawnMinBlocks, nn(j.spawnMaxBlocks, 96.0));
        this.countRadius = Math.max(16.0, nn(j.countRadius, 192.0));
    }

    private static double nn(@Nullable Double v, double def) {
        return v == null || !Double.isFinite(v) ? def : Math.max(0.0, v);
    }

    public static LargeRaidTable fromJson(@Nullable Json json) {
        return json == null ? DEFAULT : new LargeRaidTable(json);
    }

    /** 一団の上限頭数（1〜2000）。 */
    public final int maxAlive;

    public static final class Json {
        public Double cooldownDays;
        public Double capFactor;
        public Integer maxAlive;
        public Double costStageZero;
        public Double spawnMinBlocks;
        public Double spawnMaxBlocks;
        public Double countRadius;
    }
}
