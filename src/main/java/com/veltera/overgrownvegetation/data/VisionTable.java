/*
 * Turns optional JSON into one immutable set of vision and exploration numbers. The constructor
 * substitutes an empty Json for null, defaults each absent key and applies per-field floors and
 * ceilings. Two values depend on others: dematerializeBlocks on materializeBlocks and
 * sweepMaxBlocks on sweepStepBlocks, so each pair must be assigned in that order. fromJson hands
 * back the shared DEFAULT for null input instead of building a new table.
 */
package com.veltera.overgrownvegetation.data;

/**
 * Vision and exploration settings. Missing or non-finite values fall back to the
 * built-in defaults; distances and weights are never negative.
 */
public final class VisionTable {
    public final boolean enabled;
    public final double forestEdgeBlocks;
    public final double scoutBlocks;
    public final double watcherBlocks;
    public final double leyLineBlocks;
    public final double leyReachBlocks;
    public final int leyDepthBlocks;
    public final double exploreIntervalDays;
    public final int maxExplorers;
    public final int explorersOnKill;
    public final double explorerBlocksPerDay;
    public final double explorerWatchDays;
    public final double materializeBlocks;
    public final double dematerializeBlocks; // at least materializeBlocks + 16
    public final double spotHours;
    public final double exploreCost;

    public final double clueDays;
    public final double killClueWeight;
    public final double lightClueWeight;
    public final double trailClueWeight;
    public final double clueFuzzBlocks;
    public final double lightSeeBlocks;
    public final double lightSampleRadius;
    public final int lightSamples;
    public final int lightMinLevel;       // 1..15
    public final int lightNeeded;
    public final double trailSenseBlocks;
    public final double trailDays;
    public final double trailChance;      // at most 1
    public final double trailDirtFull;
    public final int sweepSectors;        // 4..64
    public final double sweepStepBlocks;
    public final double sweepMaxBlocks;   // at least sweepStepBlocks

    /**
     * Raw JSON shape. Every key is nullable, and null means the default is used.
     */
    public static final class Json {
        public Boolean enabled;
        public Double forestEdgeBlocks;
        public Double scoutBlocks;
        public Double watcherBlocks;
        public Double leyLineBlocks;
        public Double leyReachBlocks;
        public Integer leyDepthBlocks;
        public Double exploreIntervalDays;
        public Integer maxExplorers;
        public Integer explorersOnKill;
        public Double explorerBlocksPerDay;
        public Double explorerWatchDays;
        public Double materializeBlocks;
        public Double dematerializeBlocks;
        public Double spotHours;
        public Double exploreCost;
        public Double clueDays;
        public Double killClueWeight;
        public Double lightClueWeight;
        public Double trailClueWeight;
        public Double clueFuzzBlocks;
        public Double lightSeeBlocks;
        public Double lightSampleRadius;
        public Integer lightSamples;
        public Integer lightMinLevel;
        public Integer lightNeeded;
        public Double trailSenseBlocks;
        public Double trailDays;
        public Double trailChance;
        public Double trailDirtFull;
        public Integer sweepSectors;
        public Double sweepStepBlocks;
        public Double sweepMaxBlocks;
    }

    private VisionTable(Json j) {
        Json src = j != null ? j : new Json();
        // An absent value counts as true; only an explicit false disables it.
        this.enabled = src.enabled == null || src.enabled;
        this.forestEdgeBlocks = nonNegativeOr(src.forestEdgeBlocks, 64.0D);
        this.scoutBlocks = nonNegativeOr(src.scoutBlocks, 32.0D);
        this.watcherBlocks = nonNegativeOr(src.watcherBlocks, 48.0D);
        this.leyLineBlocks = nonNegativeOr(src.leyLineBlocks, 12.0D);
        this.leyReachBlocks = nonNegativeOr(src.leyReachBlocks, 256.0D);
        // Integer settings need no finiteness check and are only floored at zero here.
        this.leyDepthBlocks = Math.max(0, src.leyDepthBlocks != null ? src.leyDepthBlocks : 8);
        // Day-based spans are floored at 0.01 after defaulting, so they never reach zero; -3
        // becomes 0 and then 0.01. clueDays and trailDays follow the same rule.
        this.exploreIntervalDays = Math.max(0.01D, nonNegativeOr(src.exploreIntervalDays, 0.25D));
        this.maxExplorers = Math.max(0, src.maxExplorers != null ? src.maxExplorers : 3);
        this.explorersOnKill = Math.max(0, src.explorersOnKill != null ? src.explorersOnKill : 2);
        // Explorer speed has a floor of 1 block per day, so 0 becomes 1.
        this.explorerBlocksPerDay = Math.max(1.0D, nonNegativeOr(src.explorerBlocksPerDay, 2400.0D));
        this.explorerWatchDays = nonNegativeOr(src.explorerWatchDays, 0.05D);
        this.materializeBlocks = nonNegativeOr(src.materializeBlocks, 96.0D);
        // This reads materializeBlocks, which must already be set, and keeps a gap of at least 16
        // blocks. With materialize 200 and dematerialize 144, the result is 216.
        this.dematerializeBlocks = Math.max(this.materializeBlocks + 16.0D,
                nonNegativeOr(src.dematerializeBlocks, 144.0D));
        this.spotHours = nonNegativeOr(src.spotHours, 8.0D);
        this.exploreCost = nonNegativeOr(src.exploreCost, 300.0D);
        this.clueDays = Math.max(0.01D, nonNegativeOr(src.clueDays, 2.0D));
        this.killClueWeight = nonNegativeOr(src.killClueWeight, 3.0D);
        this.lightClueWeight = nonNegativeOr(src.lightClueWeight, 2.0D);
        this.trailClueWeight = nonNegativeOr(src.trailClueWeight, 1.0D);
        this.clueFuzzBlocks = nonNegativeOr(src.clueFuzzBlocks, 24.0D);
        this.lightSeeBlocks = nonNegativeOr(src.lightSeeBlocks, 192.0D);
        this.lightSampleRadius = nonNegativeOr(src.lightSampleRadius, 24.0D);
        this.lightSamples = Math.max(1, src.lightSamples != null ? src.lightSamples : 16);
        // For example, 0 reads as 1 and 20 reads as 15.
        this.lightMinLevel = Math.max(1, Math.min(15, src.lightMinLevel != null ? src.lightMinLevel : 10));
        this.lightNeeded = Math.max(1, src.lightNeeded != null ? src.lightNeeded : 2);
        this.trailSenseBlocks = nonNegativeOr(src.trailSenseBlocks, 512.0D);
        this.trailDays = Math.max(0.01D, nonNegativeOr(src.trailDays, 1.0D));
        // Only the top is capped here, because the helper already stops negatives; the result lies
        // in 0..1.
        this.trailChance = Math.min(1.0D, nonNegativeOr(src.trailChance, 0.25D));
        this.trailDirtFull = Math.max(1.0D, nonNegativeOr(src.trailDirtFull, 2000.0D));
        this.sweepSectors = Math.max(4, Math.min(64, src.sweepSectors != null ? src.sweepSectors : 16));
        // The step is floored at 16 blocks, so smaller inputs read as 16.
        this.sweepStepBlocks = Math.max(16.0D, nonNegativeOr(src.sweepStepBlocks, 96.0D));
        // This reads the step resolved just above. Step 96 with max 50 yields max 96.
        this.sweepMaxBlocks = Math.max(this.sweepStepBlocks, nonNegativeOr(src.sweepMaxBlocks, 768.0D));
    }

    private static double nonNegativeOr(Double value, double fallback) {
        // Null, NaN and infinities all take the fallback. Negative finite values become 0, and
        // there is no upper bound.
        return value == null || !Double.isFinite(value) ? fallback : Math.max(0.0D, value);
    }

    public static VisionTable fromJson(Json j) {
        // Null returns the shared DEFAULT instance. Any non-null input, even an empty object,
        // builds a new table.
        return j == null ? DEFAULT : new VisionTable(j);
    }

    /**
     * Built through the constructor rather than fromJson(null), because during static
     * initialization this field is still null and fromJson(null) would return that null.
     */
    public static final VisionTable DEFAULT = new VisionTable(null);
}
