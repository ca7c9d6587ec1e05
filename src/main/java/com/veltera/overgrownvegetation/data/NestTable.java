package com.veltera.overgrownvegetation.data;

/**
 * Arbora nest tuning.
 *
 * <p>Covers the nest's shape, how its underground is dug and decorated, what it contains, and
 * the conditions under which new nests form. Every JSON field is optional; missing values use
 * defaults and the rest are clamped to their ranges.
 */
public final class NestTable {

    // =====================================================================
    // JSON shape — every field optional; missing values fall back to defaults, others are clamped.
    // =====================================================================
    public static final class Json {
        /**
         * The constructor reads these sections. A null section counts as empty, so every field in
         * it takes its default.
         */
        public Shape shape;
        public Digging digging;
        public Decoration decoration;
        public Contents contents;
        public Formation formation;
        /** Dig write budget per tick. */
        public Integer blocksPerTick;
    }

    /** The nest's overall shape. */
    public static final class Shape {
        /**
         * Fields are boxed so an absent value stays null and gets its default. A primitive would
         * read as 0 and clamp to the lower bound instead: an absent shaftDepth gives 26, while an
         * explicit 0 gives 8.
         */
        public Integer shaftDepth;     // [8..120] depth of the shaft
        public Integer trunkBranches;  // [1..24] branches off the trunk
        public Integer spread;         // [8..96] how far branches reach sideways
        public Integer depthBand;      // [2..64] vertical size of the branching band
        public Double tunnelRadius;    // [0.8..4] tunnel cross-section radius
        public Double entranceSlope;   // [0.1..4] slope of the entrance tunnels
        public Double deepSlope;       // [0.1..6] slope of the deep tunnels
        public Integer moundRadius;    // [0..24] entrance mound radius
        public Integer moundHeight;    // [0..16] entrance mound height
        public Double maxTunnelSlope;  // [0.05..3] cap on the per-block tunnel slope
        public Integer tunnelSpacing;  // [0..32] spacing kept between tunnels
        public Integer openingRadius;  // [0..32] radius of the shaft opening
    }

    /** How the underground is dug. */
    public static final class Digging {
        /**
         * Bracketed ranges in these sections are the bounds the constructor applies. A value
         * outside them is pulled to the nearest bound, not rejected.
         */
        public Double wander;          // [0..1.5] random turning of the dig
        public Double branchChance;    // [0..0.5] chance to start a side tunnel
        public Double descendChance;   // [0..0.5] chance to step one level deeper
        public Integer galleryBudget;  // [10..400] gallery tiles carved
        public Integer chamberTotal;   // [1..64] chambers dug in total
        public Integer deadEndChambers; // [1..32] chambers at dead ends
        public Integer deadEndHatcheries; // [0..32] hatcheries at dead ends
        public Integer chamberGap;     // [2..48] gap between chambers
        public Integer chamberClearance; // [0..16] clearance kept around chambers
        public Integer blockBudget;    // [500..120000] cap on blocks dug
        public Integer digTicksPerBlock; // [1..400] ticks spent digging one block
    }

    /** What covers the grown floors and walls. */
    public static final class Decoration {
        public Double floorPlantChance;  // [0..1] chance of a plant on floors
        public Double wallPlantChance;   // [0..1] chance of a plant on walls
        public Double geoFernShare;      // [0..1] share of floor plants that are geofern
    }

    /** What the nest contains and how its inhabitants behave. */
    public static final class Contents {
        public Integer eggsPerHatchery;   // [0..64] eggs per hatchery
        public Integer eggHatchIntervalTicks; // [20..240000] egg hatch interval
        public Integer eggMaxNearby;      // [0..64] max eggs nearby
        public Integer guardShielders;    // [0..8] shielders per guard
        public Integer guardArbora;       // [0..16] arbora per guard
        public Double guardBuff;          // [1..4] guard stat multiplier
        public Integer storagePodsPerRoom; // [0..32] storage pods per room
        public Integer ventGrowthIntervalTicks; // [20..240000] vent growth interval
        public Integer ventMaxCount;      // [0..8] max vents
        public Integer ventRadius;        // [1..128] vent radius
        public Integer ventBonusPerVentPercent; // [0..100] % bonus per vent
        public Double nodeCorruptionPerNode; // [0..1] corruption per node
        public Integer nodeCorruptionMaxNodes; // [0..256] max nodes counted for corruption
        public Double coreHealthChance;   // [0..1] chance of the core health bonus
        public Double coreAttackChance;   // [0..1] chance of the core attack bonus
        public Double coreArmorChance;    // [0..1] chance of the core armor bonus
        public Double coreHealthBonus;    // [0..100] core health bonus
        public Double coreAttackBonus;    // [0..100] core attack bonus
        public Double coreArmorBonus;     // [0..100] core armor bonus
        public Integer queenBroodCount;   // [0..16] brood per queen cycle
        public Integer queenBroodIntervalTicks; // [20..24000] queen brood interval
        public Integer guardLeashRadius;  // [4..512] guard leash radius
        public Integer haulSearchRadius;  // [2..128] haul search radius
        public Integer haulNestRadius;    // [8..1024] haul nest radius
        public Integer builderRequired;   // [2..128] arbora required for a builder
        public Integer builderStartCount; // [1..128] builder start count
        public Double builderFormChance;  // [0..1] builder form chance
        public Integer builderGatherRadius; // [8..256] builder gather radius
        public Integer builderMinDistance; // [16..2048] builder min distance
        public Integer builderMaxDistance; // [32..4096] builder max distance
        public Integer builderCheckIntervalTicks; // [20..24000] builder check interval
        public Integer reinforceRange;    // [16..2048] reinforcement range
        public Integer reinforceCount;    // [0..64] reinforcement count
    }

    /** How new nests form. */
    public static final class Formation {
        /**
         * Checks between fields are not made here. Each value is clamped only to its own range.
         */
        public Integer arboraRequired;        // [2..128] living Arbora needed within gatherRadius
        public Double gatherRadius;           // [4..96] gather radius
        public Integer minDistanceBetweenNests; // [16..4096] min distance to an existing nest
        public Integer minDistanceFromPlayer; // [0..512] min distance from a player
        public Integer maxNests;              // [1..256] max nests
        public Integer checkIntervalTicks;    // [20..12000] how often a placement is tried
    }

    // =====================================================================
    // Resolved values.
    // =====================================================================
    private final int shaftDepth;
    private final int trunkBranches;
    private final int spread;
    private final int depthBand;
    private final double tunnelRadius;
    private final double entranceSlope;
    private final double deepSlope;
    private final int moundRadius;
    private final int moundHeight;
    private final double maxTunnelSlope;
    private final int tunnelSpacing;
    private final int openingRadius;
    private final double floorPlantChance;
    private final double wallPlantChance;
    private final double geoFernShare;
    private final double wander;
    private final double branchChance;
    private final double descendChance;
    private final int galleryBudget;
    private final int chamberTotal;
    private final int deadEndChambers;
    private final int deadEndHatcheries;
    private final int chamberGap;
    private final int chamberClearance;
    private final int blockBudget;
    private final int digTicksPerBlock;
    private final int arboraRequired;
    private final double gatherRadius;
    private final int minDistanceBetweenNests;
    private final int minDistanceFromPlayer;
    private final int maxNests;
    private final int checkIntervalTicks;
    private final int blocksPerTick;
    private final int eggsPerHatchery;
    private final int eggHatchIntervalTicks;
    private final int eggMaxNearby;
    private final int guardShielders;
    private final int guardArbora;
    private final double guardBuff;
    private final int storagePodsPerRoom;
    private final int ventGrowthIntervalTicks;
    private final int ventMaxCount;
    private final int ventRadius;
    private final int ventBonusPerVentPercent;
    private final double nodeCorruptionPerNode;
    private final int nodeCorruptionMaxNodes;
    private final double coreHealthChance;
    private final double coreAttackChance;
    private final double coreArmorChance;
    private final double coreHealthBonus;
    private final double coreAttackBonus;
    private final double coreArmorBonus;
    private final int queenBroodCount;
    private final int queenBroodIntervalTicks;
    private final int guardLeashRadius;
    private final int haulSearchRadius;
    private final int haulNestRadius;
    private final int builderRequired;
    private final int builderStartCount;
    private final double builderFormChance;
    private final int builderGatherRadius;
    private final int builderMinDistance;
    private final int builderMaxDistance;
    private final int builderCheckIntervalTicks;
    private final int reinforceRange;
    private final int reinforceCount;

    /**
     * Only fromJson and DEFAULT create tables. A null argument, a null section or a null field
     * each falls back to defaults, so any partial JSON yields a complete table whose values never
     * change afterwards.
     */
    private NestTable(Json j) {
        // DEFAULT passes null here, which is why it holds every default.
        Json src = j != null ? j : new Json();
        // Swapping in empty sections sends every field below through the same null-to-default path
        // in clampI and clampD, with no per-section null checks.
        Shape s = src.shape != null ? src.shape : new Shape();
        Digging d = src.digging != null ? src.digging : new Digging();
        Decoration dec = src.decoration != null ? src.decoration : new Decoration();
        Contents c = src.contents != null ? src.contents : new Contents();
        Formation f = src.formation != null ? src.formation : new Formation();

        // Arguments are (value, default, min, max), and each line reads only its own input, so the
        // order of these assignments does not matter. Examples: shaftDepth 200 gives 120, 3 gives
        // 8, and absent gives 26. Defaults are returned without clamping, so a changed default
        // must stay inside its range.
        shaftDepth = clampI(s.shaftDepth, 26, 8, 120);
        trunkBranches = clampI(s.trunkBranches, 4, 1, 24);
        spread = clampI(s.spread, 34, 8, 96);
        depthBand = clampI(s.depthBand, 18, 2, 64);
        tunnelRadius = clampD(s.tunnelRadius, 1.8, 0.8, 4.0);
        entranceSlope = clampD(s.entranceSlope, 0.45, 0.1, 4.0);
        deepSlope = clampD(s.deepSlope, 0.75, 0.1, 6.0);
        moundRadius = clampI(s.moundRadius, 5, 0, 24);
        moundHeight = clampI(s.moundHeight, 3, 0, 16);
        maxTunnelSlope = clampD(s.maxTunnelSlope, 0.50, 0.05, 3.0);
        tunnelSpacing = clampI(s.tunnelSpacing, 7, 0, 32);
        openingRadius = clampI(s.openingRadius, 4, 0, 32);
        floorPlantChance = clampD(dec.floorPlantChance, 0.35, 0.0, 1.0);
        wallPlantChance = clampD(dec.wallPlantChance, 0.10, 0.0, 1.0);
        geoFernShare = clampD(dec.geoFernShare, 0.06, 0.0, 1.0);
        wander = clampD(d.wander, 0.40, 0.0, 1.5);
        branchChance = clampD(d.branchChance, 0.02, 0.0, 0.5);
        descendChance = clampD(d.descendChance, 0.03, 0.0, 0.5);
        galleryBudget = clampI(d.galleryBudget, 60, 10, 400);
        chamberTotal = clampI(d.chamberTotal, 7, 1, 64);
        // Bounded only by its own range; nothing here compares it with chamberTotal.
        deadEndChambers = clampI(d.deadEndChambers, 5, 1, 32);
        deadEndHatcheries = clampI(d.deadEndHatcheries, 2, 0, 32);
        chamberGap = clampI(d.chamberGap, 10, 2, 48);
        chamberClearance = clampI(d.chamberClearance, 3, 0, 16);
        // Caps the total blocks one nest may dig. The range is 500 to 120000, with 13000 as the
        // default.
        blockBudget = clampI(d.blockBudget, 13000, 500, 120_000);
        digTicksPerBlock = clampI(d.digTicksPerBlock, 8, 1, 400);
        arboraRequired = clampI(f.arboraRequired, 15, 2, 128);
        gatherRadius = clampD(f.gatherRadius, 16.0, 4.0, 96.0);
        minDistanceBetweenNests = clampI(f.minDistanceBetweenNests, 192, 16, 4096);
        minDistanceFromPlayer = clampI(f.minDistanceFromPlayer, 48, 0, 512);
        maxNests = clampI(f.maxNests, 12, 1, 256);
        // 200 ticks is 10 seconds at 20 ticks per second. The floor of 20 ticks allows at most one
        // placement attempt per second.
        checkIntervalTicks = clampI(f.checkIntervalTicks, 200, 20, 12000);
        // Read from the top level rather than a section. The range is [8..8000] with a default of
        // 240.
        blocksPerTick = clampI(src.blocksPerTick, 240, 8, 8000);
        eggsPerHatchery = clampI(c.eggsPerHatchery, 7, 0, 64);
        // The default of 1200 ticks is one minute; the cap of 240000 ticks is 200 minutes.
        eggHatchIntervalTicks = clampI(c.eggHatchIntervalTicks, 1200, 20, 240_000);
        eggMaxNearby = clampI(c.eggMaxNearby, 6, 0, 64);
        guardShielders = clampI(c.guardShielders, 1, 0, 8);
        guardArbora = clampI(c.guardArbora, 4, 0, 16);
        guardBuff = clampD(c.guardBuff, 1.30, 1.0, 4.0);
        storagePodsPerRoom = clampI(c.storagePodsPerRoom, 3, 0, 32);
        // Same bounds as the egg interval: 1200 ticks by default, from 1 second up to 200 minutes.
        ventGrowthIntervalTicks = clampI(c.ventGrowthIntervalTicks, 1200, 20, 240_000);
        ventMaxCount = clampI(c.ventMaxCount, 3, 0, 8);
        ventRadius = clampI(c.ventRadius, 16, 1, 128);
        ventBonusPerVentPercent = clampI(c.ventBonusPerVentPercent, 10, 0, 100);
        nodeCorruptionPerNode = clampD(c.nodeCorruptionPerNode, 0.05, 0.0, 1.0);
        nodeCorruptionMaxNodes = clampI(c.nodeCorruptionMaxNodes, 10, 0, 256);
        coreHealthChance = clampD(c.coreHealthChance, 0.7, 0.0, 1.0);
        coreAttackChance = clampD(c.coreAttackChance, 0.2, 0.0, 1.0);
        coreArmorChance = clampD(c.coreArmorChance, 0.1, 0.0, 1.0);
        coreHealthBonus = clampD(c.coreHealthBonus, 2.0, 0.0, 100.0);
        coreAttackBonus = clampD(c.coreAttackBonus, 4.0, 0.0, 100.0);
        coreArmorBonus = clampD(c.coreArmorBonus, 2.0, 0.0, 100.0);
        queenBroodCount = clampI(c.queenBroodCount, 3, 0, 16);
        // The default of 300 ticks is 15 seconds. The cap of 24000 ticks is one full in-game day.
        queenBroodIntervalTicks = clampI(c.queenBroodIntervalTicks, 300, 20, 24_000);
        guardLeashRadius = clampI(c.guardLeashRadius, 48, 4, 512);
        haulSearchRadius = clampI(c.haulSearchRadius, 24, 2, 128);
        haulNestRadius = clampI(c.haulNestRadius, 160, 8, 1024);
        builderRequired = clampI(c.builderRequired, 15, 2, 128);
        builderStartCount = clampI(c.builderStartCount, 8, 1, 128);
        builderFormChance = clampD(c.builderFormChance, 0.15, 0.0, 1.0);
        builderGatherRadius = clampI(c.builderGatherRadius, 48, 8, 256);
        // builderMinDistance and builderMaxDistance are clamped independently of each other. For
        // example, a min of 2048 and a max of 32 both stay as given.
        builderMinDistance = clampI(c.builderMinDistance, 96, 16, 2048);
        builderMaxDistance = clampI(c.builderMaxDistance, 256, 32, 4096);
        // The default of 400 ticks is 20 seconds between builder checks.
        builderCheckIntervalTicks = clampI(c.builderCheckIntervalTicks, 400, 20, 24_000);
        reinforceRange = clampI(c.reinforceRange, 192, 16, 2048);
        reinforceCount = clampI(c.reinforceCount, 6, 0, 64);
    }

    /**
     * Unboxing happens only after the null check, so a missing value cannot throw. For example,
     * clampI(null, 7, 1, 64) gives 7 and clampI(90, 7, 1, 64) gives 64.
     */
    private static int clampI(Integer v, int d, int min, int max) {
        if (v == null) return d;
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Same rule for decimals. For example, clampD(5.0, 1.8, 0.8, 4.0) gives 4.0, and a null value
     * returns 1.8 unchanged.
     */
    private static double clampD(Double v, double d, double min, double max) {
        if (v == null) return d;
        return Math.max(min, Math.min(max, v));
    }

    public int shaftDepth() { return shaftDepth; }
    public int trunkBranches() { return trunkBranches; }
    public int spread() { return spread; }
    public int depthBand() { return depthBand; }
    public double tunnelRadius() { return tunnelRadius; }
    public double entranceSlope() { return entranceSlope; }
    public double deepSlope() { return deepSlope; }
    public int moundRadius() { return moundRadius; }
    public int moundHeight() { return moundHeight; }
    public double maxTunnelSlope() { return maxTunnelSlope; }
    public int tunnelSpacing() { return tunnelSpacing; }
    public int openingRadius() { return openingRadius; }
    public double floorPlantChance() { return floorPlantChance; }
    public double wallPlantChance() { return wallPlantChance; }
    public double geoFernShare() { return geoFernShare; }
    public double wander() { return wander; }
    public double branchChance() { return branchChance; }
    public double descendChance() { return descendChance; }
    public int galleryBudget() { return galleryBudget; }
    public int chamberTotal() { return chamberTotal; }
    public int deadEndChambers() { return deadEndChambers; }
    public int deadEndHatcheries() { return deadEndHatcheries; }
    public int chamberGap() { return chamberGap; }
    public int chamberClearance() { return chamberClearance; }
    public int blockBudget() { return blockBudget; }
    public int digTicksPerBlock() { return digTicksPerBlock; }
    public int arboraRequired() { return arboraRequired; }
    public double gatherRadius() { return gatherRadius; }
    public int minDistanceBetweenNests() { return minDistanceBetweenNests; }
    public int minDistanceFromPlayer() { return minDistanceFromPlayer; }
    public int maxNests() { return maxNests; }
    public int checkIntervalTicks() { return checkIntervalTicks; }
    public int blocksPerTick() { return blocksPerTick; }

    public int eggsPerHatchery() { return eggsPerHatchery; }
    public int eggHatchIntervalTicks() { return eggHatchIntervalTicks; }
    public int eggMaxNearby() { return eggMaxNearby; }
    public int guardShielders() { return guardShielders; }
    public int guardArbora() { return guardArbora; }
    public double guardBuff() { return guardBuff; }
    public int storagePodsPerRoom() { return storagePodsPerRoom; }
    public int ventGrowthIntervalTicks() { return ventGrowthIntervalTicks; }
    public int ventMaxCount() { return ventMaxCount; }
    public int ventRadius() { return ventRadius; }
    public int ventBonusPerVentPercent() { return ventBonusPerVentPercent; }
    public double nodeCorruptionPerNode() { return nodeCorruptionPerNode; }
    public int nodeCorruptionMaxNodes() { return nodeCorruptionMaxNodes; }
    public double coreHealthChance() { return coreHealthChance; }
    public double coreAttackChance() { return coreAttackChance; }
    public double coreArmorChance() { return coreArmorChance; }
    public double coreHealthBonus() { return coreHealthBonus; }
    public double coreAttackBonus() { return coreAttackBonus; }
    public double coreArmorBonus() { return coreArmorBonus; }
    public int queenBroodCount() { return queenBroodCount; }
    public int queenBroodIntervalTicks() { return queenBroodIntervalTicks; }
    public int guardLeashRadius() { return guardLeashRadius; }
    public int haulSearchRadius() { return haulSearchRadius; }
    public int haulNestRadius() { return haulNestRadius; }

    public int builderRequired() { return builderRequired; }
    public int builderStartCount() { return builderStartCount; }
    public double builderFormChance() { return builderFormChance; }
    public int builderGatherRadius() { return builderGatherRadius; }
    public int builderMinDistance() { return builderMinDistance; }
    public int builderMaxDistance() { return builderMaxDistance; }
    public int builderCheckIntervalTicks() { return builderCheckIntervalTicks; }
    public int reinforceRange() { return reinforceRange; }
    public int reinforceCount() { return reinforceCount; }

    /**
     * Package-private. Each call builds a new table, and a null argument gives the same values as
     * DEFAULT.
     */
    static NestTable fromJson(Json j) { return new NestTable(j); }

    /**
     * Built once at class initialisation from null, so every field holds its default.
     */
    public static final NestTable DEFAULT = new NestTable(null);
}
