/*
 * Holds every fissure tuning value as public, assignable fields grouped into nested classes, each
 * built with its defaults when a table is created. The planner reads the top-level switch and the
 * Plan group through DesignData.fissure(). The switch and intervalDays gate the tick. minPhase,
 * maxActive, chance and price gate and charge each attempt. The reach, line, spacing, pump and
 * sample values shape site choice.
 */
package com.veltera.overgrownvegetation.corruption.fissure;

/**
 * 亀裂の設定値。数字はすべてここから撰ぶ。
 */
public final class FissureTable {

    /**
     * DEFAULT is one shared instance whose fields stay assignable, so a write to it is seen
     * through every reference to it.
     */
    public static final FissureTable DEFAULT = new FissureTable();

    /**
     * When false, tick returns at once. tryPlan can still be called directly, since it does not
     * read this flag.
     */
    public boolean enabled = true;

    /**
     * price is only an upper bound; tryPlan charges at most 95% of the director's cap. For
     * example, a cap of 3000 lowers the 4000 price to 2850.
     */
    public Plan plan = new Plan();
    /**
     * The planner reads none of the groups from here down to Omen.
     */
    public Cave cave = new Cave();
    public Nest nest = new Nest();
    public Roots roots = new Roots();
    public Mouth mouth = new Mouth();
    public Ledger ledger = new Ledger();
    public Wither wither = new Wither();
    public Omen omen = new Omen();

    /** 編成と場所選び。 */
    public static final class Plan {
        /** 亀裂が出現する最小の位相。 */
        public int minPhase = 4;
        /** 同時に生きてよい数の天井。 */
        public int maxActive = 3;
        /** 編成を見直す間隔(日)。 */
        public double intervalDays = 1.0D;
        /** 見直す毎に亀裂を開く確率(0..1)。 */
        public double chance = 0.5D;
        /** 亀裂一つの値段の上限。 */
        public double price = 4000.0D;

        /** 錨からの候補の半径(ブロック)。 */
        public int reachBlocks = 768;
        /** 地脈の線からの許容距離(ブロック)。 */
        public int lineBlocks = 16;
        /** 茂みの区画を避けるか。 */
        public boolean avoidOvergrown = true;
        /** 既に在る亀裂とのへだたり最短(ブロック)。 */
        public int spacingBlocks = 160;
        /** 既に知る揚水からの最短距離(ブロック)。 */
        public int pumpClearBlocks = 48;
        /** 場所選びで抜き取る候補の数。 */
        public int samples = 96;
        public int maxRelocations = 4;
    }

    public static final class Cave {
        public int minDepth = 12;
        public int floorMargin = 6;
        public int minAir = 48;
        public int airScanCap = 400;
        public boolean preferMouth = true;
        public int mouthTries = 4;
        public int minMouthRoute = 24;
    }

    public static final class Nest {
        public int depth = 5;
        public int length = 9;
        public double rootDelayDays = 0.1D;
        public int spreadRadius = 6;
    }

    public static final class Roots {
        public int ticksPerCell = 600;
        public int maxLength = 160;
        public int searchCells = 12000;
        public int searchPerTick = 1500;
        public int corruptRadius = 3;
        public double plantShare = 0.25D;
        public int cellsPerTick = 4;
        public int witherPerTick = 32;
    }

    public static final class Mouth {
        public int arms = 6;
        public int armLength = 11;
        public int ticksPerArmCell = 400;
        public int maxStep = 4;
        public int ticksPerPoint = 2400;
        public int maxPoints = 8;
    }

    public static final class Ledger {
        public int intervalTicks = 100;
        public int caveChunkTicks = 6000;
        public int rockChunkTicks = 36000;
        public int fillTicks = 12000;
        public int borerDelayTicks = 24000;
        public int maxBorers = 3;

        public int maxCells = 300;
        public int maxRadiusChunks = 16;
        public int addsPerUpdate = 64;
        public int columnsPerTick = 6;
        public double applyMillis = 2.0D;
        public int measuresPerTick = 1;
        public int surfaceKeep = 4;
    }

    public static final class Wither {
        /**
         * points and budgetCapShare both start at zero, while budget and borerBudget each start at
         * 4000, the same as the default plan price.
         */
        public long points = 0L;
        public double budgetCapShare = 0.0D;
        public double budget = 4000.0D;
        public double borerBudget = 4000.0D;
    }

    public static final class Omen {
        public float rumbleVolume = 2.5F;
        public int puffRange = 40;
        public int puffTicks = 30;
        public int windowTicks = 1200;
    }
}
