/*
 * Holds the Director's tuning values, built from a parsed Json object in which every missing or
 * non-finite number falls back to a default and negatives are raised to zero or to a per-field
 * minimum. The constructor hands each nested section to that sub-table's fromJson and the gate
 * values to Gates, so the whole tree is filled in one pass. income, cap and spawnCost then compute
 * from these final fields. For null input, fromJson returns the shared DEFAULT instead of building
 * a new table.
 */
package com.veltera.overgrownvegetation.data;

import java.util.List;

/**
 * 司令官(Director)の調整表。JSON に無い値・不正な値は既定値で埋める。
 */
public final class DirectorTable {

    /**
     * Every field holds its hard-coded default, because the constructor substitutes an empty Json
     * for null.
     */
    public static final DirectorTable DEFAULT = new DirectorTable(null);

    /**
     * Null, NaN or infinite values fall back to d, and anything else is floored at zero, so -5.0
     * becomes 0.0 rather than the default.
     */
    private static double nn(Double v, double d) { return (v == null || !Double.isFinite(v)) ? d : Math.max(0.0, v); }
    /**
     * Null becomes d and negatives become 0; an Integer has no non-finite case to check.
     */
    private static int ph(Integer v, int d) { return v == null ? d : Math.max(0, v); }

    public final boolean enabled;
    public final double[] incomeBase;        // 添字=段 0..10
    public final double areaRatioMin, areaRatioMax;
    public final double capDays, capPerHiveNodeDays, capBase, capPerHiveNode;
    public final double overflowSporeFactor, overflowRecentDays;
    public final double sacOverflowWeight, sacPriceGrowth;
    public final double costG3, costG4, costEvolve;
    public final int evolveOmenTicks, rootOmenTicks, forestSearchChunks;
    public final double costSpawn;
    public final BaseMemoryTable base;
    public final Gates gates;
    public final KillMemoryTable kills;
    public final HoardTable hoard;
    public final AssaultTable assault;
    public final LargeRaidTable largeRaid;
    public final RaidScaleTable raidScale;
    public final WatcherTable watcher;
    public final EconomyTable economy;
    public final VisionTable vision;
    public final HedgeTable hedge;

    /**
     * Integer gate values, each floored at zero by ph and each with its own default, for example
     * nursery 2 and largeRaid 7.
     */
    public static final class Gates {
        public final int nursery, rooted, evolve, scout, recognize, raid, spawner;
        public final int waveG2, waveG3, waveMixed;
        public final int learn, learnWave;
        public final int largeRaid;
        public final int watcher;

        Gates(GatesJson g) {
            // A missing gates section becomes an empty GatesJson, so every gate takes its default.
            GatesJson j = g != null ? g : new GatesJson();
            this.nursery = ph(j.nursery, 2);
            this.rooted = ph(j.rooted, 2);
            this.evolve = ph(j.evolve, 3);
            this.scout = ph(j.scout, 4);
            this.recognize = ph(j.recognize, 5);
            this.raid = ph(j.raid, 5);
            this.spawner = ph(j.spawner, 4);
            this.waveG2 = ph(j.waveG2, 4);
            this.waveG3 = ph(j.waveG3, 5);
            this.waveMixed = ph(j.waveMixed, 6);
            this.learn = ph(j.learn, 3);
            this.learnWave = ph(j.learnWave, 5);
            this.largeRaid = ph(j.largeRaid, 7);
            this.watcher = ph(j.watcher, 4);
        }
    }

    /**
     * Mirrors the JSON keys, and boxed types let an absent key arrive as null so the constructor
     * can tell a missing value from zero.
     */
    public static final class Json {
        public Boolean enabled;
        public List<Double> incomeBase;
        public Double areaRatioMin, areaRatioMax;
        public Double capDays, capPerHiveNodeDays, capBase, capPerHiveNode;
        public Double overflowSporeFactor, overflowRecentDays, sacOverflowWeight, sacPriceGrowth;
        public Double costG3, costG4, costEvolve;
        public Integer evolveOmenTicks, rootOmenTicks, forestSearchChunks;
        public Double costSpawn;
        public BaseMemoryTable.Json base;
        public GatesJson gates;
        public KillMemoryTable.Json kills;
        public HoardTable.Json hoard;
        public AssaultTable.Json assault;
        public LargeRaidTable.Json largeRaid;
        public RaidScaleTable.Json raidScale;
        public WatcherTable.Json watcher;
        public EconomyTable.Json economy;
        public VisionTable.Json vision;
        public HedgeTable.Json hedge;
        public Integer nurseryLifeSprouts, nurseryLifeHatches, nurseryHatchAskTicks;
    }

    public static final class GatesJson {
        public Integer nursery, rooted, evolve, scout, recognize, raid, spawner;
        public Integer waveG2, waveG3, waveMixed;
        public Integer learn, learnWave;
        public Integer largeRaid;
        public Integer watcher;
    }

    private DirectorTable(Json j) {
        Json x = j != null ? j : new Json();
        // A missing enabled counts as true; only an explicit false disables.
        this.enabled = x.enabled == null || x.enabled;
        // Defaults for the 11 stages, overwritten index by index from the JSON list. A shorter
        // list keeps the remaining defaults, entries past 11 are ignored, and null entries keep
        // their default, so [0, 30] changes only stage 1 to 30.
        double[] inc = {0, 20, 35, 60, 125, 450, 500, 550, 550, 550, 550};
        if (x.incomeBase != null) {
            for (int i = 0; i < Math.min(inc.length, x.incomeBase.size()); i++) inc[i] = nn(x.incomeBase.get(i), inc[i]);
        }
        this.incomeBase = inc;
        this.areaRatioMin = nn(x.areaRatioMin, 0.3);
        // Forced to be at least areaRatioMin, so the clamp in income always has a valid range.
        this.areaRatioMax = Math.max(areaRatioMin, nn(x.areaRatioMax, 1.5));
        this.capDays = nn(x.capDays, 1.0);
        this.capPerHiveNodeDays = nn(x.capPerHiveNodeDays, 0.5);
        this.capBase = nn(x.capBase, 100000);
        this.capPerHiveNode = nn(x.capPerHiveNode, 20000);
        this.overflowSporeFactor = nn(x.overflowSporeFactor, 1.0);
        // Floored at 0.1 even when the JSON gives 0.
        this.overflowRecentDays = Math.max(0.1, nn(x.overflowRecentDays, 3.0));
        this.sacOverflowWeight = nn(x.sacOverflowWeight, 1.0);
        // Kept at 1.0 or above.
        this.sacPriceGrowth = Math.max(1.0, nn(x.sacPriceGrowth, 1.5));
        this.costG3 = nn(x.costG3, 2000);
        this.costG4 = nn(x.costG4, 3000);
        this.costEvolve = nn(x.costEvolve, 1000);
        // Tick counts are at least 1, so a negative JSON value becomes 1.
        this.evolveOmenTicks = Math.max(1, x.evolveOmenTicks != null ? x.evolveOmenTicks : 60);
        this.rootOmenTicks = Math.max(1, x.rootOmenTicks != null ? x.rootOmenTicks : 40);
        // Clamped to 1..16, so 40 becomes 16 and 0 becomes 1.
        this.forestSearchChunks = Math.max(1, Math.min(16, x.forestSearchChunks != null ? x.forestSearchChunks : 8));
        this.costSpawn = nn(x.costSpawn, 800);
        // Each sub-table parses its own section, and a null section is passed through as it is.
        this.base = BaseMemoryTable.fromJson(x.base);
        this.gates = new Gates(x.gates);
        this.kills = KillMemoryTable.fromJson(x.kills);
        this.hoard = HoardTable.fromJson(x.hoard);
        this.assault = AssaultTable.fromJson(x.assault);
        this.largeRaid = LargeRaidTable.fromJson(x.largeRaid);
        this.raidScale = RaidScaleTable.fromJson(x.raidScale);
        this.watcher = WatcherTable.fromJson(x.watcher);
        this.economy = EconomyTable.fromJson(x.economy);
        this.vision = VisionTable.fromJson(x.vision);
        this.hedge = HedgeTable.fromJson(x.hedge);
        // These three final fields are declared after the constructor but assigned here like the
        // rest; the hatch-ask ticks are floored at 20.
        this.nurseryLifeSprouts = Math.max(1, x.nurseryLifeSprouts != null ? x.nurseryLifeSprouts : 6);
        this.nurseryLifeHatches = Math.max(1, x.nurseryLifeHatches != null ? x.nurseryLifeHatches : 4);
        this.nurseryHatchAskTicks = Math.max(20, x.nurseryHatchAskTicks != null ? x.nurseryHatchAskTicks : 600);
    }

    public static DirectorTable fromJson(Json j) { return j == null ? DEFAULT : new DirectorTable(j); }

    public final int nurseryLifeSprouts, nurseryLifeHatches, nurseryHatchAskTicks;

    /** 段ごとの日収入 × 面積比(areaRatioMin..areaRatioMax に収める)。 */
    public double income(int degree, double areaRatio) {
        // Clamps both the ratio and the degree before multiplying. With the defaults, degree 4 at
        // ratio 2.0 gives 125 × 1.5 = 187.5, and degree 12 uses the last entry, 550.
        double r = Math.max(areaRatioMin, Math.min(areaRatioMax, areaRatio));
        return incomeBase[Math.max(0, Math.min(incomeBase.length - 1, degree))] * r;
    }

    /**
     * Linear in the hive node count, with negatives treated as zero; the defaults give 100000 +
     * 20000 × 3 = 160000 for 3 nodes.
     */
    public double cap(double hiveNodes) {
        return capBase + capPerHiveNode * Math.max(0.0, hiveNodes);
    }

    /**
     * Tier 4 and above costs costG4, exactly 3 costs costG3, and every lower tier, including zero
     * or negatives, costs costSpawn; the defaults are 3000, 2000 and 800.
     */
    public double spawnCost(int tier) {
        return tier >= 4 ? costG4 : tier == 3 ? costG3 : costSpawn;
    }
}
