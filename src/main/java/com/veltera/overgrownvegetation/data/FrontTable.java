/*
 * Turns a loosely filled configuration object into an immutable table of game tuning values. The
 * nested Json holds nullable boxed fields. fromJson passes it to the private constructor, which
 * replaces each null or non-finite entry with a built-in default and clamps the rest into range,
 * so callers read plain primitives without null checks. The per-phase arrays stay private and are
 * read through unitMax, huntMax and plantShare, which clamp both the phase index and the value.
 * raidCapSmall and raidCapMedium derive a day-dependent cap from the ramp settings.
 */
package com.veltera.overgrownvegetation.data;

public final class FrontTable {

    /**
     * Nullable mirror of the table's settings. A null field means unset and takes the
     * constructor's default, and nothing here is checked until the constructor runs.
     */
    public static final class Json {

        // ── 前线：可见虚影兵 ──
        public Boolean enabled;
        public Double unitSpeed;            // 虚影行军速度
        public Double mountainSpeedFactor;  // 山地速度系数（0-1）
        /**
         * Floored at 1, with a default of 10. unitMax never returns less than this, even when a
         * phase entry is smaller.
         */
        public Integer unitMin;             // 每格最低只数（unitMax 的下限）
        /**
         * Indexed by phase. Null or empty falls back to the built-in table, and a phase outside
         * the array reads its first or last entry.
         */
        public int[] unitMaxByPhase;        // 每格兵力上限（按传染阶段）
        public Double producePerFrontPerSecond; // 每条前线每秒造兵
        public Double reserveIncomeDays;        // 计划金：收入×此天数
        public Double reserveCapMaxShare;       // 计划金封顶占比（0-1）
        public Double unitTargetPerChunk;       // 目标兵力=区块数×此值
        public Integer unitTargetMin;           // 目标兵力下限
        public Double postEdgeShare;
        public Double rebalanceMaxBlocks;       // 合并同 base 散兵的最远距离（方块）
        public Boolean rebalanceEnabled;
        public Double reinforceMaxBlocks;
        public Double reinforceShare;           // 支援时抽调的兵力占比（0-1）

        public Double reinforceReturnDays;

        public Integer reinforceKeepHeads;
        public Double outpostMinTreeBlocks;
        public Double outpostWitherDepthBlocks;
        public Double outpostRefundShare;       // 据点退回预算的比例（0-1）
        public Double outpostDefendWitherDays;
        public Double unitGlobalCapShare;       // 全局虚影只数上限系数
        public Integer outpostAfterInfected;
        public Integer outpostMaxPerCell;
        public Double frontWatcherSpacingBlocks; // 监控塔间距（方块）
        public Double frontWatcherVisionBlocks;  // 监控塔视野半径（方块）
        public Boolean frontWatchersEnabled;    // 据点监控塔开关

        // ── 智能指挥：按传染阶段自动决策 ──
        public double[] plantShareByPhase;  // 各阶段种植占比

        public Double defendShareQuiet;      // 关口防守：平时占比
        public Double defendShareAttacked;   // 关口防守：被攻时占比
        public Double expandShareQuiet;      // 扩张占比
        public Double attackedLossShare;
        public Double attackDecayDays;       // 被攻记录的遗忘天数
        public Integer postRadiusChunks;
        public Integer expandSearchChunks;   // 扩张搜索区块半径
        public Integer expandSearchMaxChunks; // 扩张搜索封顶
        public Double mergeBlocks;
        public Double assignIntervalSeconds;
        public Double expandIntervalSeconds;

        // ── 狩猎队 ──
        public int[] huntMaxByPhase;        // 各阶段狩猎队只数上限
        public Double huntRangeBlocks;       // 狩猎队找寻半径（方块）
        public Double huntCooldownSeconds;   // 狩猎队冷却（秒）
        public Double huntLostSeconds;      // 丢失目标后多久放弃（秒）
        public Double huntSearchSeconds;    // 搜索最长时间（秒）
        /**
         * Negative values become 0. The constructor raises raidCapEnd to at least this value, so
         * the cap never falls as days pass.
         */
        public Double raidCapStart;          // 出兵硬顶：第0天
        public Double raidCapEnd;            // 出兵硬顶：涨满后
        public Double raidCapRampDays;       // 出兵硬顶涨满用天（之后常量）
        public Double raidCapMediumFactor;   // 中规模出兵顶=小规模顶×此
        public Double raidRetryDays;         // 重试间隔（游戏天）
        public Integer raidRetryMax;         // 重试次数上限

        // ── 感知 ──
        public Boolean awareEnabled;         // 感知开关
        public Boolean awareInsideNeedsNotice;
        public Double awareThreshold;        // 分数过这线=感知到玩家
        public Double awareDecayPerSecond;   // 每秒衰减
        public Double awareFire;             // 火每秒加分
        public Double awareExplosion;        // 爆炸每次加分
        public Double awareExplosionBlocks;  // 爆炸近身判定半径（方块）
        public Double awareHitOrgan;         // 打器官每下加分
        public Double awareHitTree;          // 打树每下加分
        public Double awareFightHit;         // 被打每下加分
        public Double awareFightKill;
        public Double awareRunPerSecond;
        public Double awareEdgeFactor;       // 边缘段系数
        public Double awareFloorFactor;
        public Double awareNearFactor;
        public Double awareNearBlocks;       // 近身半径（方块）
        public Double awareNoticedSeconds;   // （秒）
        public Double awareCalmSeconds;      // （秒）
        public Double awareCalmFactor;

        // ── 出兵 ──
        public Double raidShareSmall;         // 小规模出兵占比
        public Double raidShareMedium;        // 中规模出兵占比
        public Double raidShareLarge;         // 大规模出兵占比
        public Double raidGatherBlocks;       // 集结半径（方块）
        public Double raidGatherMaxDays;      // 集结最多等待天数
        public Double raidRangeBlocks;        // 找寻半径（方块）
        public Double repelGrowth;
        public Double repelMaxFactor;         // 排斥封顶系数
        public Double raidLossRepelShare;

        // ── 树木种植 ──
        public Boolean treesByForest;
        public Boolean treeVisionOnlyManaged; // 只观察自己种的树
        public Double treeManageBlocks;       // 托管范围（方块）
        public Double treeSpacingMinBlocks;   // 种株最小间距（方块）
        public Double treeSpacingMaxBlocks;   // 种株最大间距（方块）
        public Double treeSiteJitterBlocks;   // 选址随机偏移（方块）
        public Double treeCost;               // 每株价格
        public Double treeGrowDays;           // 幼苗长大天数
        public Double treeStopCooldownDays;
        public Double treeCheckSeconds;       // 托管树检查间隔（秒）
        public Double treeIncomeShare;        // 占收入比例（0-1）
        public Integer treeClusterChunks;
        public Integer treeCellChunks;
        // ── 进阶 ──
        public Integer evolvePerUnit;
        public Integer absorbBlocks;
        public Double evolveMaxShare;
        public Integer rootedPerUnit;
        public Double rootedMaxShare;
        // ── 补员 ──
        public Double nurseryIntervalSeconds;  // 补员间隔（秒）
        public Double nurseryPriceFactor;      // 补员价格系数
    }

    /**
     * Built from null, which the constructor treats as an all-unset Json, so every field holds its
     * default. fromJson(null) returns this same instance.
     */
    public static final FrontTable DEFAULT = new FrontTable(null);

    public final boolean enabled;
    public final double unitSpeed;
    public final double mountainSpeedFactor;
    public final int unitMin;
    /**
     * Private so callers go through unitMax, which clamps both index and value. The constructor
     * stores a clone, so later edits to the Json array do not reach this table.
     */
    private final int[] unitMaxByPhase;
    public final double producePerFrontPerSecond;
    public final double reserveIncomeDays;
    public final double reserveCapMaxShare;
    public final double unitTargetPerChunk;
    public final int unitTargetMin;
    public final double postEdgeShare;
    public final boolean rebalanceEnabled;
    public final double rebalanceMaxBlocks;
    public final double reinforceMaxBlocks;
    public final double reinforceShare;
    public final double reinforceReturnDays;

    public final int reinforceKeepHeads;
    public final double outpostMinTreeBlocks;
    public final double outpostWitherDepthBlocks;
    public final double outpostRefundShare;

    public final int outpostAfterInfected;
    public final int outpostMaxPerCell;
    public final double outpostDefendWitherDays;
    public final double unitGlobalCapShare;
    public final boolean frontWatchersEnabled;
    public final double frontWatcherSpacingBlocks;
    public final double frontWatcherVisionBlocks;
    /**
     * Read through plantShare, which clamps the index and keeps the result between 0 and 1.
     */
    private final double[] plantShareByPhase;
    public final double defendShareQuiet;
    public final double defendShareAttacked;
    public final double expandShareQuiet;
    public final double attackedLossShare;
    public final double attackDecayDays;
    public final int postRadiusChunks;
    public final int expandSearchChunks;
    public final int expandSearchMaxChunks;
    public final double mergeBlocks;
    public final double assignIntervalSeconds;
    public final double expandIntervalSeconds;
    /**
     * Read through huntMax, which clamps the index and lifts negatives to 0 but sets no upper cap.
     */
    private final int[] huntMaxByPhase;
    public final double huntRangeBlocks;
    public final double huntCooldownSeconds;
    public final double huntLostSeconds;
    public final double huntSearchSeconds;
    public final boolean treesByForest;
    public final boolean treeVisionOnlyManaged;
    public final int evolvePerUnit;
    public final int absorbBlocks;
    public final double evolveMaxShare;
    public final int rootedPerUnit;
    public final double rootedMaxShare;
    public final double nurseryIntervalSeconds;
    public final double nurseryPriceFactor;
    public final double treeSpacingMinBlocks;
    public final double treeSpacingMaxBlocks;
    public final double treeSiteJitterBlocks;
    public final double treeManageBlocks;
    public final double treeCost;
    public final double treeGrowDays;
    public final double treeStopCooldownDays;
    public final double treeCheckSeconds;
    public final double treeIncomeShare;
    public final int treeClusterChunks;
    public final int treeCellChunks;
    public final double raidCapStart;
    public final double raidCapEnd;
    public final double raidCapRampDays;
    public final double raidCapMediumFactor;
    public final double raidRetryDays;
    public final int raidRetryMax;
    public final boolean awareEnabled;
    public final boolean awareInsideNeedsNotice;
    public final double awareThreshold;
    public final double awareDecayPerSecond;
    public final double awareFire;
    public final double awareExplosion;
    public final double awareExplosionBlocks;
    public final double awareHitOrgan;
    public final double awareHitTree;
    public final double awareFightHit;
    public final double awareFightKill;
    public final double awareRunPerSecond;
    public final double awareEdgeFactor;
    public final double awareFloorFactor;
    public final double awareNearFactor;
    public final double awareNearBlocks;
    public final double awareNoticedSeconds;
    public final double awareCalmSeconds;
    public final double awareCalmFactor;
    public final double raidShareSmall;
    public final double raidShareMedium;
    public final double raidShareLarge;
    public final double raidGatherBlocks;
    public final double raidGatherMaxDays;
    public final double raidRangeBlocks;
    public final double repelGrowth;
    public final double repelMaxFactor;
    public final double raidLossRepelShare;

    /** 出兵硬顶：在 raidCapRampDays 天内从 raidCapStart 线性涨到 raidCapEnd */
    public int raidCapSmall(double days) {
        // t is the fraction of the ramp completed, clamped to 0..1, and a ramp of 0 days jumps
        // straight to the end value. With the defaults 40, 200 and 12: day 6 gives t = 0.5, day 30
        // gives t = 1, and a negative day gives t = 0.
        double t = raidCapRampDays <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, days / raidCapRampDays));
        // Day 6 yields 40 + 160 × 0.5 = 120. Because the constructor keeps raidCapEnd ≥
        // raidCapStart, the result does not drop as days grow.
        return (int) Math.round(raidCapStart + (raidCapEnd - raidCapStart) * t);
    }
    /**
     * Scales the already rounded small cap and rounds again. For example, day 6 with a factor of 2
     * gives 120 × 2 = 240, and a factor of 0 gives 0.
     */
    public int raidCapMedium(double days) {
        return (int) Math.round(raidCapSmall(days) * raidCapMediumFactor);
    }

    /**
     * Every setting follows one pattern. nn supplies the default for a null or non-finite entry
     * and floors the rest at 0, then per-field Math.min or Math.max bound the range. Some fields
     * read values assigned earlier in this constructor, so their order matters.
     */
    private FrontTable(Json j) {
        // A null Json stands for all-unset input, which is how DEFAULT ends up with pure defaults.
        Json c = j != null ? j : new Json();
        // Null counts as true, so only an explicit false turns this off. Every boolean switch
        // below follows the same rule.
        this.enabled = c.enabled == null || c.enabled;
        this.unitSpeed = nn(c.unitSpeed, 0.06);
        // nn already floors at 0, so this keeps the factor between 0 and 1.
        this.mountainSpeedFactor = Math.min(1.0, nn(c.mountainSpeedFactor, 0.5));
        // Integer fields skip nn because they cannot be non-finite. They get their own default and
        // floor, here at least 1.
        this.unitMin = Math.max(1, c.unitMin != null ? c.unitMin : 10);
        // An empty array would leave no valid index for unitMax, so it falls back just like null.
        // The clone keeps the table independent of the caller's array.
        this.unitMaxByPhase = c.unitMaxByPhase != null && c.unitMaxByPhase.length > 0
                ? c.unitMaxByPhase.clone() : new int[] {10, 10, 15, 20, 25, 30, 40, 50, 50, 50, 50};
        this.producePerFrontPerSecond = nn(c.producePerFrontPerSecond, 0.5);
        this.reserveIncomeDays = nn(c.reserveIncomeDays, 0.5);
        this.reserveCapMaxShare = Math.min(1.0, nn(c.reserveCapMaxShare, 0.5));
        this.unitTargetPerChunk = nn(c.unitTargetPerChunk, 0.2);
        this.unitTargetMin = Math.max(0, c.unitTargetMin != null ? c.unitTargetMin : 50);
        this.postEdgeShare = Math.max(0.0, Math.min(1.0, nn(c.postEdgeShare, 0.7)));
        this.rebalanceEnabled = c.rebalanceEnabled == null || c.rebalanceEnabled;
        this.rebalanceMaxBlocks = nn(c.rebalanceMaxBlocks, 1024);
        this.reinforceMaxBlocks = nn(c.reinforceMaxBlocks, 768);
        this.reinforceShare = Math.max(0.0, Math.min(1.0, nn(c.reinforceShare, 0.5)));
        this.reinforceReturnDays = nn(c.reinforceReturnDays, 0.5);
        this.reinforceKeepHeads = Math.max(0, c.reinforceKeepHeads != null ? c.reinforceKeepHeads : 30);
        this.outpostMinTreeBlocks = nn(c.outpostMinTreeBlocks, 640);
        this.outpostAfterInfected = Math.max(1, c.outpostAfterInfected != null ? c.outpostAfterInfected : 8);
        this.outpostMaxPerCell = Math.max(0, c.outpostMaxPerCell != null ? c.outpostMaxPerCell : 4);
        this.outpostWitherDepthBlocks = nn(c.outpostWitherDepthBlocks, 128);
        this.outpostRefundShare = Math.max(0.0, Math.min(1.0, nn(c.outpostRefundShare, 0.5)));
        this.outpostDefendWitherDays = Math.max(0.0, nn(c.outpostDefendWitherDays, 2.0));
        this.unitGlobalCapShare = Math.max(0.0, nn(c.unitGlobalCapShare, 1.3));
        this.frontWatchersEnabled = c.frontWatchersEnabled == null || c.frontWatchersEnabled;
        this.frontWatcherSpacingBlocks = nn(c.frontWatcherSpacingBlocks, 160.0);
        this.frontWatcherVisionBlocks = nn(c.frontWatcherVisionBlocks, 96.0);
        // Same null-or-empty fallback and clone as unitMaxByPhase. Entries are not range-checked
        // here, because plantShare clamps them when read.
        this.plantShareByPhase = c.plantShareByPhase != null && c.plantShareByPhase.length > 0
                ? c.plantShareByPhase.clone()
                : new double[] {0, 0.05, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.6, 0.6, 0.6};
        this.defendShareQuiet = Math.min(1.0, nn(c.defendShareQuiet, 0.4));
        this.defendShareAttacked = Math.min(1.0, nn(c.defendShareAttacked, 0.9));
        this.expandShareQuiet = Math.min(1.0, nn(c.expandShareQuiet, 0.4));
        this.attackedLossShare = nn(c.attackedLossShare, 0.15);
        // Floored at 0.01 days, so even 0 in the Json yields a small positive value.
        this.attackDecayDays = Math.max(0.01, nn(c.attackDecayDays, 0.5));
        this.postRadiusChunks = Math.max(0, c.postRadiusChunks != null ? c.postRadiusChunks : 12);
        this.expandSearchChunks = Math.max(1, c.expandSearchChunks != null ? c.expandSearchChunks : 24);
        // Must follow the assignment of expandSearchChunks, because it is raised to at least that
        // value. For example, a Json max of 10 with a start of 24 becomes 24.
        this.expandSearchMaxChunks = Math.max(this.expandSearchChunks,
                c.expandSearchMaxChunks != null ? c.expandSearchMaxChunks : 256);
        this.mergeBlocks = nn(c.mergeBlocks, 24.0);
        // Intervals are floored at 1 second, so 0 in the Json becomes 1.
        this.assignIntervalSeconds = Math.max(1.0, nn(c.assignIntervalSeconds, 10.0));
        this.expandIntervalSeconds = Math.max(1.0, nn(c.expandIntervalSeconds, 20.0));
        this.huntMaxByPhase = c.huntMaxByPhase != null && c.huntMaxByPhase.length > 0
                ? c.huntMaxByPhase.clone() : new int[] {0, 5, 10, 15, 20, 30, 45, 60, 60, 60, 60};
        this.huntRangeBlocks = nn(c.huntRangeBlocks, 384.0);
        this.huntCooldownSeconds = nn(c.huntCooldownSeconds, 180.0);
        this.huntLostSeconds = nn(c.huntLostSeconds, 30.0);
        this.huntSearchSeconds = nn(c.huntSearchSeconds, 30.0);
        this.raidCapStart = Math.max(0, nn(c.raidCapStart, 40.0));
        // Reads the already assigned raidCapStart, so this line must stay after it. An end of 30
        // with a start of 40 becomes 40.
        this.raidCapEnd = Math.max(this.raidCapStart, nn(c.raidCapEnd, 200.0));
        // A ramp of 0 days is allowed, and raidCapSmall then treats the cap as fully ramped.
        this.raidCapRampDays = Math.max(0, nn(c.raidCapRampDays, 12.0));
        this.raidCapMediumFactor = Math.max(0, nn(c.raidCapMediumFactor, 2.0));
        // Floored at 0.005 days, so a zero or negative retry spacing becomes 0.005.
        this.raidRetryDays = Math.max(0.005, nn(c.raidRetryDays, 0.1));
        this.raidRetryMax = Math.max(0, c.raidRetryMax != null ? c.raidRetryMax : 3);
        this.awareEnabled = c.awareEnabled == null || c.awareEnabled;
        this.awareInsideNeedsNotice = c.awareInsideNeedsNotice == null || c.awareInsideNeedsNotice;
        // Floored at 1, so the threshold is always positive even when the Json gives 0.
        this.awareThreshold = Math.max(1.0, nn(c.awareThreshold, 100.0));
        this.awareDecayPerSecond = Math.max(0, nn(c.awareDecayPerSecond, 1.0));
        this.awareFire = Math.max(0, nn(c.awareFire, 40.0));
        this.awareExplosion = Math.max(0, nn(c.awareExplosion, 60.0));
        this.awareExplosionBlocks = Math.max(0, nn(c.awareExplosionBlocks, 48.0));
        this.awareHitOrgan = Math.max(0, nn(c.awareHitOrgan, 20.0));
        this.awareHitTree = Math.max(0, nn(c.awareHitTree, 20.0));
        this.awareFightHit = Math.max(0, nn(c.awareFightHit, 5.0));
        this.awareFightKill = Math.max(0, nn(c.awareFightKill, 15.0));
        this.awareRunPerSecond = Math.max(0, nn(c.awareRunPerSecond, 4.0));
        this.awareEdgeFactor = Math.max(0, nn(c.awareEdgeFactor, 0.5));
        this.awareFloorFactor = Math.max(0, nn(c.awareFloorFactor, 1.0));
        this.awareNearFactor = Math.max(0, nn(c.awareNearFactor, 2.0));
        this.awareNearBlocks = Math.max(0, nn(c.awareNearBlocks, 32.0));
        this.awareNoticedSeconds = Math.max(0, nn(c.awareNoticedSeconds, 60.0));
        this.awareCalmSeconds = Math.max(0, nn(c.awareCalmSeconds, 300.0));
        this.awareCalmFactor = Math.max(0, nn(c.awareCalmFactor, 0.2));
        this.raidShareSmall = Math.min(1.0, nn(c.raidShareSmall, 0.3));
        this.raidShareMedium = Math.min(1.0, nn(c.raidShareMedium, 0.7));
        this.raidShareLarge = Math.min(1.0, nn(c.raidShareLarge, 1.0));
        this.raidGatherBlocks = nn(c.raidGatherBlocks, 96.0);
        this.raidGatherMaxDays = nn(c.raidGatherMaxDays, 1.0);
        this.raidRangeBlocks = nn(c.raidRangeBlocks, 2048.0);
        this.repelGrowth = nn(c.repelGrowth, 0.25);
        // Floored at 1, so an entry of 0.5 becomes 1.
        this.repelMaxFactor = Math.max(1, nn(c.repelMaxFactor, 3.0));
        this.raidLossRepelShare = Math.min(1.0, nn(c.raidLossRepelShare, 0.6));
        this.treesByForest = c.treesByForest == null || c.treesByForest;
        this.treeVisionOnlyManaged = c.treeVisionOnlyManaged == null || c.treeVisionOnlyManaged;
        // 最大间距不小于最小间距
        this.treeManageBlocks = nn(c.treeManageBlocks, 200.0);
        this.treeSpacingMinBlocks = nn(c.treeSpacingMinBlocks, 300.0);
        // Reads the minimum assigned on the line above, so it must come after it.
        this.treeSpacingMaxBlocks = Math.max(this.treeSpacingMinBlocks, nn(c.treeSpacingMaxBlocks, 500.0));
        this.treeSiteJitterBlocks = nn(c.treeSiteJitterBlocks, 96.0);
        this.treeCost = nn(c.treeCost, 20000.0);
        this.treeGrowDays = nn(c.treeGrowDays, 1.5);
        this.treeStopCooldownDays = nn(c.treeStopCooldownDays, 3.0);
        this.treeCheckSeconds = Math.max(1.0, nn(c.treeCheckSeconds, 60.0));
        this.treeIncomeShare = Math.max(0.0, Math.min(1.0, nn(c.treeIncomeShare, 0.2)));
        this.treeClusterChunks = Math.max(1, c.treeClusterChunks != null ? c.treeClusterChunks : 64);
        // Floored at 4 chunks, while treeClusterChunks above needs only 1.
        this.treeCellChunks = Math.max(4, c.treeCellChunks != null ? c.treeCellChunks : 12);
        this.evolvePerUnit = Math.max(0, c.evolvePerUnit != null ? c.evolvePerUnit : 2);
        // Floored at 32 blocks, with a default of 128.
        this.absorbBlocks = Math.max(32, c.absorbBlocks != null ? c.absorbBlocks : 128);
        this.evolveMaxShare = Math.min(1.0, nn(c.evolveMaxShare, 0.4));
        this.rootedPerUnit = Math.max(0, c.rootedPerUnit != null ? c.rootedPerUnit : 1);
        this.rootedMaxShare = Math.min(1.0, nn(c.rootedMaxShare, 0.2));
        this.nurseryIntervalSeconds = Math.max(1.0, nn(c.nurseryIntervalSeconds, 20.0));
        // Capped at 1, and nn floors it at 0, so the factor stays between 0 and 1. The default is
        // 0.125.
        this.nurseryPriceFactor = Math.min(1.0, nn(c.nurseryPriceFactor, 0.125));
    }

    /**
     * Returns the fallback for null, NaN or infinite input and otherwise floors at 0, so -5
     * becomes 0 and 3 stays 3. The fallback itself is returned without clamping.
     */
    private static double nn(Double v, double fallback) {
        return v != null && Double.isFinite(v) ? Math.max(0.0, v) : fallback;
    }

    /**
     * Null returns the shared DEFAULT instead of a new object, and any other input builds a fresh
     * table.
     */
    public static FrontTable fromJson(Json j) {
        return j == null ? DEFAULT : new FrontTable(j);
    }

    public int unitMax(int phase) {
        // Clamps phase into the array, so phase -1 reads the first entry and 99 reads the last.
        int i = unitMaxByPhase[Math.max(0, Math.min(unitMaxByPhase.length - 1, phase))];
        // Keeps the value between unitMin and 512. With the defaults, phase 3 gives 20 and phase 0
        // gives max(10, 10) = 10. If unitMin exceeds 512, unitMin wins because Math.max runs last.
        return Math.max(unitMin, Math.min(512, i));
    }

    public int huntMax(int phase) {
        // Uses the same index clamp as unitMax. Negatives become 0 and there is no upper bound, so
        // default phase 6 gives 45.
        return Math.max(0, huntMaxByPhase[Math.max(0, Math.min(huntMaxByPhase.length - 1, phase))]);
    }

    public double plantShare(int phase) {
        // Clamps the index like unitMax and the share into 0..1, because the array entries
        // themselves are never checked. Default phase 4 gives 0.3.
        return Math.max(0.0, Math.min(1.0, plantShareByPhase[Math.max(0, Math.min(plantShareByPhase.length - 1, phase))]));
    }
}
