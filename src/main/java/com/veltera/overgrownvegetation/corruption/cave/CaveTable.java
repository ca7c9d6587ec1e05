/*
 * Holds the tuning values for cave decoration and, in the nested Breath group, for cave breathing,
 * each starting at a default. Every field is public and mutable with no checks, so a value such as
 * a minimum height above its maximum is not rejected here.
 */
package com.veltera.overgrownvegetation.corruption.cave;

/** 洞窟の飾りの調整値。 */
public final class CaveTable {

    /**
     * This is one shared instance. Because its fields are mutable, a change made through DEFAULT
     * is seen by every holder of it.
     */
    public static final CaveTable DEFAULT = new CaveTable();

    /** false なら洞窟の飾りを止める。 */
    public boolean enabled = true;
    public int intervalTicks = 40;
    /** 飾る対象の半径(チャンク)。 */
    public int radiusChunks = 6;
    /** 1 パスで飾るチャンク数。 */
    public int chunksPerPass = 1;
    /** 柱を立てる確率。 */
    public double pillarChance = 0.5;
    public int pillarMinHeight = 5;
    public int pillarMaxHeight = 14;
    /** 水ぶくれの出やすさ。 */
    public double blisterChance = 0.5;
    public int blisterCeilingMinHeight = 7;
    /** チャンクあたりの縄の試行数。 */
    public int ropesPerChunk = 2;
    public int shaftMinHeight = 10;
    public int hangMinHeight = 6;
    /** 縄が途中までで終わる確率。 */
    public double partialRopeChance = 0.33;
    public int coreClear = 8;
    public int surfaceKeep = 4;
    /** 1 tick の設置処理時間上限(ミリ秒)。 */
    public double placeMillis = 2.0;

    /**
     * Each CaveTable creates its own Breath, so two tables never share breathing settings.
     */
    public Breath breath = new Breath();

    /** 洞窟の呼吸。 */
    public static final class Breath {
        public boolean enabled = true;
        /** 周期(tick)。 */
        public int intervalTicks = 200;
        public double flowThreshold = 0.2;
        public double inhaleGain = 4.0;
        public double shaftInhaleGain = 2.0;
        public double inwardShare = 0.25;
        public double exhalePerDay = 0.6;
        public double outletBoost = 3.0;
        public double leyNearBlocks = 48.0;
        public double leyGermMax = 2.5;
        /** 1 tick の口計測数上限。 */
        public int measuresPerTick = 1;
    }
}
