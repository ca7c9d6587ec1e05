/*
 * Turns an optional, partly filled JSON object into an immutable set of tuning values for the
 * Nether spread, with every field defaulted or bounded in the constructor. fromJson maps a null
 * JSON to the shared DEFAULT instance and otherwise builds a new table. The nested Json class
 * mirrors the fields with boxed and array types, so an absent key can be told apart from a written
 * zero or false. Stage start days become a non-decreasing tick schedule that stageAt scans to find
 * the current stage, and in each min/max pair the max is raised to at least its min.
 */
package com.veltera.overgrownvegetation.data;

import java.util.Map;

/**
 * Tuning table for the thermal Nether spread system: stage waits, leapfrogging, the ring,
 * budgets, the thermal model, the lake booster, cover, spores, edge jitter, flora and tubes.
 * A null JSON object falls back to the defaults.
 */
public final class NetherSpreadTable {

    /**
     * Built from a null JSON, so every field holds its default; fromJson hands back this same
     * instance for null input.
     */
    public static final NetherSpreadTable DEFAULT = new NetherSpreadTable(null);

    // Spread timing, stages and leapfrogging.
    public final boolean enabled;
    public final int seaTicksPerChunk;
    public final int landTicksPerChunk;
    /**
     * Five start ticks, one per stage: index 0 is always 0 and each entry is at least the one
     * before it, an order that stageAt depends on.
     */
    public final long[] stageStartTicks;
    public final int leapFromStage;
    public final int leapCheckTicks;
    /**
     * A probability in [0, 1] that defaults to 0.0 when the JSON omits it.
     */
    public final double leapChance;
    public final int leapMinChunks;
    public final int leapMaxChunks;
    public final int maxRadiusChunks;
    public final int firstRootSearchChunks;
    public final int firstRootTicksPerChunk;

    // Depth range, peat shares and crystal chance.
    public final int depthMin;
    public final int depthMax;
    public final double peatStage3;
    public final double peatStage5;
    public final double crystalChance;

    // Growth rings, budgets and lakes.
    public final int ringTicks;
    public final int blocksPerTick;
    public final int sectionsPerTick;
    public final int skyPillarLakeCells;
    public final double pondChance;
    public final int pondMaxCells;
    public final int ledgerTickInterval;

    /**
     * These thermal values, along with germBase through lakeEmitMul, go through d() and are only
     * floored at 0, never capped.
     */
    public final double thermalBase;
    public final double thermalLavaGain;
    public final double thermalUnknownSea;
    public final double thermalUnknownLand;
    /** Six per-stage cooling values. */
    public final double[] thermalCool;

    public final double germBase;
    public final double germHeatGain;
    public final double spreadLavaMul;
    public final double lakeEmitMul;
    public final int lakeBoostMaxChunks;

    public final double coverStage1;
    public final double coverStage3;
    public final double coverPeat;
    public final int coverSweepTicks;
    public final int coverFrontBlocks;
    public final double coverOriginRadius;
    /**
     * An unmodifiable copy of the JSON map, or an empty map when it is absent; Map.copyOf throws
     * on a null key or value.
     */
    public final Map<String, Double> spores;

    // Edge jitter and flora shapes.
    public final int edgeJitterBlocks;
    public final int edgeJitterScale;
    public final int floraBranchMin;
    public final int floraBranchMax;
    public final int floraArchMaxGap;
    public final int floraMatMin;
    public final int floraMatMax;
    public final int floraRaisedScale;
    public final int floraHeavyTicks;
    public final int floraPlaceCap;
    public final int floraDiveMaxDepth;
    public final double floraMatShare;
    public final double floraRaisedShare;
    public final double floraDiveSlope;

    public final double netherOvergrownBlockShare;

    // Nether tubes.
    public final int tubeMiddleMin;
    public final int tubeMiddleMax;
    public final int tubeSideMin;
    public final int tubeSideMax;
    public final int tubeCell;
    public final int tubeSidesMin;
    public final int tubeSidesMax;
    public final int tubeGroveScale;
    public final int tubeRetractRadius;
    public final int tubeFullTrees;
    public final double tubeDensityLava;
    public final double tubeDensityDry;
    public final double tubeGroveFrom;

    /** JSON shape; absent nullable fields mean "use the default". */
    public static final class Json {
        /**
         * Boxed so that an absent key, which leaves the table enabled, is distinct from an
         * explicit false.
         */
        public Boolean enabled;
        public Integer seaTicksPerChunk;
        public Integer landTicksPerChunk;
        /**
         * Used only when it has exactly five entries; any other length makes the whole array fall
         * back to the defaults, not just part of it.
         */
        public double[] stageStartDays;
        public Integer leapFromStage;
        public Integer leapCheckTicks;
        public Double leapChance;
        public Integer leapMinChunks;
        public Integer leapMaxChunks;
        public Integer maxRadiusChunks;
        public Integer firstRootSearchChunks;
        public Integer firstRootTicksPerChunk;
        public Integer depthMin;
        public Integer depthMax;
        public Double peatStage3;
        public Double peatStage5;
        public Double crystalChance;
        public Integer ringTicks;
        public Integer blocksPerTick;
        public Integer sectionsPerTick;
        public Integer skyPillarLakeCells;
        public Double pondChance;
        public Integer pondMaxCells;
        public Integer ledgerTickInterval;
        public Double thermalBase;
        public Double thermalLavaGain;
        public Double thermalUnknownSea;
        public Double thermalUnknownLand;
        /**
         * Like stageStartDays, this is used only at exactly six entries; otherwise all six
         * defaults apply.
         */
        public double[] thermalCool;
        public Double germBase;
        public Double germHeatGain;
        public Double spreadLavaMul;
        public Double lakeEmitMul;
        public Integer lakeBoostMaxChunks;
        public Double coverStage1;
        public Double coverStage3;
        public Double coverPeat;
        public Integer coverSweepTicks;
        public Integer coverFrontBlocks;
        public Double coverOriginRadius;
        public Map<String, Double> spores;
        public Integer edgeJitterBlocks;
        public Integer edgeJitterScale;
        public Integer floraBranchMin;
        public Integer floraBranchMax;
        public Integer floraArchMaxGap;
        public Integer floraMatMin;
        public Integer floraMatMax;
        public Integer floraRaisedScale;
        public Integer floraHeavyTicks;
        public Integer floraPlaceCap;
        public Integer floraDiveMaxDepth;
        public Double floraMatShare;
        public Double floraRaisedShare;
        public Double floraDiveSlope;
        public Double netherOvergrownBlockShare;
        public Integer tubeMiddleMin;
        public Integer tubeMiddleMax;
        public Integer tubeSideMin;
        public Integer tubeSideMax;
        public Integer tubeCell;
        public Integer tubeSidesMin;
        public Integer tubeSidesMax;
        public Integer tubeGroveScale;
        public Integer tubeRetractRadius;
        public Integer tubeFullTrees;
        public Double tubeDensityLava;
        public Double tubeDensityDry;
        public Double tubeGroveFrom;
    }

    /**
     * Assignment order matters, because several maxima read their already-assigned minimum.
     */
    private NetherSpreadTable(Json json) {
        // Treating null as an empty Json lets DEFAULT run through the same defaulting code as any
        // other table.
        Json j = json != null ? json : new Json();
        // Clamp every field so malformed JSON stays within range. enabled is false only if explicitly written.
        this.enabled = j.enabled == null || j.enabled.booleanValue();
        this.seaTicksPerChunk = clamp(j.seaTicksPerChunk, 1200, 1, 1_000_000);
        this.landTicksPerChunk = clamp(j.landTicksPerChunk, 2400, 1, 1_000_000);
        double[] d = j.stageStartDays != null && j.stageStartDays.length == 5
                ? j.stageStartDays
                : new double[] {0, 0.25, 0.5, 0.75, 1.5};
        this.stageStartTicks = new long[5];
        long prev = 0;
        // Each day count becomes ticks at 24000 per day, negatives turn into 0, and each value is
        // raised to at least the previous one, so days {0, 1, 0.5, 2, 3} give ticks 0, 24000,
        // 24000, 48000, 72000.
        for (int i = 0; i < 5; i++) {
            long t = Math.max(prev, Math.round(Math.max(0, d[i]) * 24000.0));
            // Index 0 is forced to 0 whatever the JSON says, so stage 1 starts at tick 0; stageAt
            // never reads this slot.
            this.stageStartTicks[i] = i == 0 ? 0L : t;
            prev = this.stageStartTicks[i];
        }
        this.leapFromStage = clamp(j.leapFromStage, 4, 1, 6);
        this.leapCheckTicks = clamp(j.leapCheckTicks, 6000, 20, 10_000_000);
        this.leapChance = j.leapChance != null ? Math.max(0, Math.min(1, j.leapChance)) : 0.0;
        this.leapMinChunks = clamp(j.leapMinChunks, 2, 1, 32);
        // Assigned after leapMinChunks so that a max below the min is raised to it; for example
        // min 5 and max 3 both end up as 5.
        this.leapMaxChunks = Math.max(this.leapMinChunks, clamp(j.leapMaxChunks, 4, 1, 32));
        this.maxRadiusChunks = clamp(j.maxRadiusChunks, 128, 0, 100_000);
        this.firstRootSearchChunks = clamp(j.firstRootSearchChunks, 16, 0, 64);
        this.firstRootTicksPerChunk = clamp(j.firstRootTicksPerChunk, 1200, 1, 1_000_000);
        this.depthMin = clamp(j.depthMin, 1, 1, 8);
        // Same ordering rule as the leap range: depthMax never ends below depthMin.
        this.depthMax = Math.max(this.depthMin, clamp(j.depthMax, 3, 1, 8));
        this.peatStage3 = j.peatStage3 != null ? Math.max(0, Math.min(1, j.peatStage3)) : 0.15;
        // Only a written value is lower-bounded by peatStage3, so peatStage3 0.4 with peatStage5
        // 0.2 gives 0.4 for both; the 0.6 default is used as is.
        this.peatStage5 = j.peatStage5 != null ? Math.max(this.peatStage3, Math.min(1, j.peatStage5)) : 0.6;
        this.crystalChance = j.crystalChance != null ? Math.max(0, Math.min(1, j.crystalChance)) : 0.03;
        this.ringTicks = clamp(j.ringTicks, 40, 1, 24_000);
        this.blocksPerTick = clamp(j.blocksPerTick, 512, 1, 65_536);
        this.sectionsPerTick = clamp(j.sectionsPerTick, 2, 1, 64);
        this.skyPillarLakeCells = clamp(j.skyPillarLakeCells, 256, 1, 1_000_000);
        this.pondChance = j.pondChance != null ? Math.max(0, Math.min(1, j.pondChance)) : 0.5;
        this.pondMaxCells = clamp(j.pondMaxCells, 24, 1, 1024);
        this.ledgerTickInterval = clamp(j.ledgerTickInterval, 20, 1, 24_000);
        this.thermalBase = d(j.thermalBase, 0.25);
        this.thermalLavaGain = d(j.thermalLavaGain, 2.0);
        this.thermalUnknownSea = d(j.thermalUnknownSea, 0.80);
        this.thermalUnknownLand = d(j.thermalUnknownLand, 0.30);
        // Cloned so that later writes to the JSON array do not reach this table; the entries
        // themselves are not bounded.
        this.thermalCool = j.thermalCool != null && j.thermalCool.length == 6
                ? j.thermalCool.clone() : new double[] {1.0, 0.5, 0.35, 0.20, 0.10, 0.0};
        this.germBase = d(j.germBase, 0.60);
        this.germHeatGain = d(j.germHeatGain, 0.80);
        this.spreadLavaMul = d(j.spreadLavaMul, 1.5);
        this.lakeEmitMul = d(j.lakeEmitMul, 5.0);
        this.lakeBoostMaxChunks = clamp(j.lakeBoostMaxChunks, 25, 0, 100_000);
        // Share values are floored at 0 by d() and capped at 1 here.
        this.coverStage1 = Math.min(1, d(j.coverStage1, 0.7));
        this.coverStage3 = Math.min(1, d(j.coverStage3, 1.0));
        this.coverPeat = Math.min(1, d(j.coverPeat, 0.3));
        this.coverSweepTicks = clamp(j.coverSweepTicks, 300, 20, 24_000);
        this.coverFrontBlocks = clamp(j.coverFrontBlocks, 8, 1, 64);
        // The radius is capped at 16 blocks and floored at 0.
        this.coverOriginRadius = Math.min(16, d(j.coverOriginRadius, 2.0));
        this.spores = j.spores != null ? Map.copyOf(j.spores) : Map.of();
        this.edgeJitterBlocks = clamp(j.edgeJitterBlocks, 6, 0, 15);
        this.edgeJitterScale = clamp(j.edgeJitterScale, 12, 2, 64);
        this.floraBranchMin = clamp(j.floraBranchMin, 4, 1, 32);
        // Same raise-to-min rule, applied to the branch range.
        this.floraBranchMax = Math.max(this.floraBranchMin, clamp(j.floraBranchMax, 10, 1, 32));
        this.floraArchMaxGap = clamp(j.floraArchMaxGap, 6, 0, 16);
        this.floraMatMin = clamp(j.floraMatMin, 4, 1, 16);
        // Same raise-to-min rule, applied to the mat range.
        this.floraMatMax = Math.max(this.floraMatMin, clamp(j.floraMatMax, 6, 1, 16));
        this.floraRaisedScale = clamp(j.floraRaisedScale, 3, 1, 32);
        this.floraHeavyTicks = clamp(j.floraHeavyTicks, 200, 1, 24_000);
        this.floraPlaceCap = clamp(j.floraPlaceCap, 256, 1, 65_536);
        this.floraDiveMaxDepth = clamp(j.floraDiveMaxDepth, 96, 0, 256);
        this.floraMatShare = Math.min(1, d(j.floraMatShare, 0.60));
        this.floraRaisedShare = Math.min(1, d(j.floraRaisedShare, 0.50));
        // The slope is capped at 4 rather than 1.
        this.floraDiveSlope = Math.min(4, d(j.floraDiveSlope, 0.6));
        this.netherOvergrownBlockShare = Math.min(1, d(j.netherOvergrownBlockShare, 0.30));
        this.tubeMiddleMin = clamp(j.tubeMiddleMin, 4, 1, 24);
        // Each tube min/max pair from here on follows the raise-to-min rule.
        this.tubeMiddleMax = Math.max(this.tubeMiddleMin, clamp(j.tubeMiddleMax, 9, 1, 24));
        this.tubeSideMin = clamp(j.tubeSideMin, 3, 1, 24);
        this.tubeSideMax = Math.max(this.tubeSideMin, clamp(j.tubeSideMax, 8, 1, 24));
        this.tubeCell = clamp(j.tubeCell, 3, 2, 8);
        this.tubeSidesMin = clamp(j.tubeSidesMin, 2, 0, 8);
        this.tubeSidesMax = Math.max(this.tubeSidesMin, clamp(j.tubeSidesMax, 5, 0, 8));
        this.tubeGroveScale = clamp(j.tubeGroveScale, 12, 1, 128);
        this.tubeRetractRadius = clamp(j.tubeRetractRadius, 4, 0, 16);
        this.tubeFullTrees = clamp(j.tubeFullTrees, 6, 1, 256);
        this.tubeDensityLava = Math.min(1, d(j.tubeDensityLava, 0.8));
        this.tubeDensityDry = Math.min(1, d(j.tubeDensityDry, 0.3));
        // Capped at 0.99 instead of 1, so the value stays strictly below 1.
        this.tubeGroveFrom = Math.min(0.99, d(j.tubeGroveFrom, 0.30));
    }

    /**
     * Null takes the fallback as given; any other value has negatives raised to 0 with no upper
     * limit, so callers add Math.min where they need a cap.
     */
    private static double d(Double v, double fallback) {
        return v == null ? fallback : Math.max(0, v);
    }

    /**
     * The null check comes before unboxing, and the fallback is not clamped; clamp(0, 2, 1, 32)
     * gives 1 and clamp(50, 2, 1, 32) gives 32.
     */
    private static int clamp(Integer v, int fallback, int min, int max) {
        return v == null ? fallback : Math.max(min, Math.min(max, v));
    }

    /**
     * Any non-null JSON builds a new table, even an empty one whose values equal DEFAULT's.
     */
    public static NetherSpreadTable fromJson(Json json) {
        return json == null ? DEFAULT : new NetherSpreadTable(json);
    }

    /** The stage (1-5) reached after the given number of ticks. */
    public int stageAt(long ticks) {
        // Anything below the stage-2 start, negative ticks included, stays at stage 1.
        int stage = 1;
        // Scans indices 1 to 4 and keeps the last start that ticks has reached, which is the
        // highest because the schedule never decreases; with the default starts of 0, 6000, 12000,
        // 18000 and 36000, 15000 ticks gives stage 3.
        for (int s = 1; s < 5; s++) {
            if (ticks >= stageStartTicks[s]) {
                stage = s + 1;
            }
        }
        // When two stages share a start tick, the lower one is skipped, so the result can jump
        // straight from stage 2 to stage 4.
        return stage;
    }
}
