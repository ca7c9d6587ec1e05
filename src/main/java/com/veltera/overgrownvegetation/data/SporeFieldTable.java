/*
 * Turns an optional, leniently parsed config mirror into one set of checked tunables. The
 * constructor reads each nested section, substitutes a fallback for any absent section or value,
 * clamps the rest and stores the results in final fields read back through accessors. Simulation
 * values are collected in a single SporeField.Params object: the one supplied under field, or a
 * fresh default. That object is then overlaid with the valley, fissure, terrain, underground and
 * high-band sections and with the table's own update cadence. The remaining spec sections are
 * handed to their own types' from methods, and apart from floorFor and giantTreePerDay every
 * accessor returns a stored value unchanged.
 */
package com.veltera.overgrownvegetation.data;

import com.veltera.overgrownvegetation.spore.field.SporeField;

/**
 * Tunables for the regional spore field and the exposure meter. The
 * simulation tunables feed {@link SporeField.Params}; the rest drive exposure,
 * sprouting, cave mouths and the related event magnitudes.
 *
 * <p>Every value is parsed leniently: null or non-finite values fall back to a
 * default and numbers are clamped, so a malformed file never throws at load.
 * A missing instance yields {@link #DEFAULT}.
 */
public final class SporeFieldTable {

    /** Lenient mirror of the config file; every field optional. */
    public static final class Json {
        /**
         * Only an explicit false turns the table off; null, like true, leaves it enabled.
         */
        public Boolean enabled;
        /**
         * Clamped to 20..1200 with a default of 100, and also copied into the field params as
         * their step cadence.
         */
        public Integer updateTicks;
        /**
         * Clamped to 1..2400; absent means 60.
         */
        public Integer maxStepsPerRun;
        /** Simulation tunables; absent means SporeField.Params defaults. */
        public SporeField.Params field;
        /**
         * Each section below may be null; the constructor then reads an empty instance so every
         * value takes its fallback.
         */
        public Sources sources;
        public Reading reading;
        public Exposure exposure;
        public Sprouts sprouts;
        public Sweep sweep;
        public GiantTree giantTree;
        public Rift rift;
        /**
         * Valley, fissure and terrain only overlay the field params when present; absent, the
         * params keep whatever values they already had.
         */
        public Valley valley;
        public Fissure fissure;
        public Terrain terrain;
        public Underground underground;
        public High high;
        public Edge edge;
        /**
         * These sections are parsed by their own spec types' from methods, and this class applies
         * no clamping to them.
         */
        public FatigueSpec.Json fatigue;
        public RoomSpec.Json room;
        public LeySpec.Json ley;
        public VentSpec.Json vent;
        public DeconSpec.Json decon;
        public DirtSpec.Json dirt;
        public ExpeditionSpec.Json expedition;
        public MobInfectionSpec.Json mobInfection;
        public GenericInfectionSpec.Json genericInfection;
    }

    /** Underground layer, cave mouth, creep, seep and cave-root tunables; clamped in the constructor. */
    public static final class Underground {
        public Double soakPerDay;
        public Double decayPerDay;
        public Double depPerDay;
        public Double depDecayPerDay;
        /**
         * Floored at zero by orElse and capped at 1.0, then written into the field params rather
         * than a field of this table.
         */
        public Double mouthDefault;
        public Integer loadDelayTicks;
        public Integer scanDepth;
        public Integer fullCells;
        public Integer remeasureTicks;
        public Integer remeasureRadius;
        /**
         * Only floored at zero, with no upper bound; absent means 40.
         */
        public Integer creepIntervalTicks;
        public Integer creepSourcesPerPass;
        public Integer creepSamplesPerPass;
        public Integer creepRadius;
        public Integer creepMaxFrontier;
        public Double creepChance;
        public Boolean seepEnabled;
        public Double seepDays;
        public Double seepCreepSeedChance;
        public Double seepMaxMillisPerTick;
        public Boolean seepWaterFacing;
        public Double seepRootSpeed;
        public Double seepPlantShare;
        public Integer seepGrowQueueMax;
        public Integer seepRootRadius;
        public Double seepGrowMarginMillis;
        public Integer seepIntervalTicks;
        public Integer seepChunksPerPass;
        public Integer seepStepBlocks;
        public Integer seepSlabBlocks;
        /**
         * Never below 256; smaller configured values are raised to it.
         */
        public Integer seepCellsPerTick;
        public Integer seepPlacementsPerTick;
        public Double forestRootsChance;
        public Double forestRootsVanillaShare;
        public Integer forestRoofMax;
        public Integer forestTreeReach;
        public Integer forestTreeSide;
        public Integer forestRootsSpacing;
        public Integer forestRootsRadius;
        public Integer forestStrandsMin;
        /**
         * Capped at 32 and never below forestStrandsMin once clamped.
         */
        public Integer forestStrandsMax;
        public Integer forestRootLenMin;
        public Integer forestRootLenMax;
        public Boolean forestRootsEnabled;
    }

    /** Field-boundary noise tunables; values clamp in the constructor. */
    public static final class Edge {
        public Double noiseAmp;
        public Double noiseBlocks;
        public Double depositWeight;
        public Double threshold;
        /**
         * Clamped to 1..4; absent means 3.
         */
        public Integer holeSides;
    }

    /** High-altitude band tunables. */
    public static final class High {
        public Double fadeBlocks;
        /**
         * Only floored at zero, with no upper cap.
         */
        public Double capPercent;
        /**
         * Not kept by this table; it overwrites the field params' own treeExemptChunks value.
         */
        public Double treeExemptChunks;
    }

    /** Terrain climate multipliers. */
    public static final class Terrain {
        public Double wetMul;
        public Double riverMul;
        public Double dryMul;
        public Double mountMul;
        public Double wetDownfall;
        public Double dryDownfall;
        /** Surface-scan height stride in blocks. */
        public Integer heightStride;
    }

    /** Fissure rates. */
    public static final class Fissure {
        public Double exhalePerDay;
        public Double inhalePerDay;
        public Double inhaleRadius;
    }

    /**
     * Each value overlays the matching SporeField.Params field when finite; absent or non-finite
     * values keep the params' current value.
     */
    public static final class Valley {
        public Double upPerDay;
        public Double downPerDay;
        /**
         * Read without orElse, so a negative value is kept as given instead of being floored at
         * zero.
         */
        public Double inversionY;
        public Double inversionJitter;
        public Double mountainY;
        public Double mountTrap;
    }

    /** Mass rift event magnitudes. */
    public static final class Rift {
        public Double eruptTreeMultiple;
        public Double liftPerDay;
        public Double frontSpeedChunksPerSec;
        public Double frontFullRadiusChunks;
        public Double frontFalloff;
        public Double frontMinPercent;
        public Double floorPercent;
        public Double floorRadiusChunks;
        public Double frontRadiusChunks;
    }

    /** Giant-tree daily spore burst, scaled by days since maturing began. */
    public static final class GiantTree {
        /** Burst at zero days. */
        public Double youngPerDay;
        /** Burst at/after {@link #matureDays}. */
        public Double maturePerDay;
        /**
         * Zero makes giantTreePerDay return the mature burst straight away.
         */
        public Double matureDays;
        public Double liftPerDay;
        public Double killRadius;
        /**
         * Floored at zero; absent means 24.
         */
        public Integer maxTrees;
    }

    /** Initial spore sweep. */
    public static final class Sweep {
        public Double share;
        /**
         * dropMax is raised to at least this value, so the pair always forms a valid range.
         */
        public Integer dropMin;
        public Integer dropMax;
        public Double thinChance;
    }

    /** Breach-point sprouting. */
    public static final class Sprouts {
        public Integer pointsPerChunk;
        public Integer cavePoints;
        public Double wetMultiplier;
        public Integer radius;
        public Integer tickInterval;
        public Integer maxActivePoints;
        /**
         * Floored at 20 ticks; wanderTicksMax is then raised to at least this value and has no
         * upper cap.
         */
        public Integer wanderTicksMin;
        public Integer wanderTicksMax;
        public Integer stuckRootTicks;
        public Integer waitingMax;
    }

    /** 0-100 reading mapping and dilution factors. */
    public static final class Reading {
        /** Field value that reads as full. */
        public Double fullAt;
        /**
         * Returned by floorFor(1); floorOvergrown is returned for tier 2.
         */
        public Double floorThriving;
        public Double floorOvergrown;
        public Double aboveCanopyFalloff;
        /** Hollow-log multiplier. */
        public Double hollowFactor;
        public Double roomFactor;
        public Double roofFactor;
        public Double rainFactor;
        public Double upwindShadeFactor;
    }

    /** The exposure (infection meter) tunables. */
    public static final class Exposure {
        public Double minPercent;
        public Double halfLifeSeconds;
        public Double infectDose;
        public Double maskCapacity;
        public Double mobDamage;
        public Double mobMaxHealthLossPerHit;
        public Double warnFaintFraction;
        /**
         * Capped at 1 and raised to at least the faint fraction.
         */
        public Double warnStrongFraction;
        public Integer playerIntervalTicks;
        public Integer mobIntervalTicks;
    }

    /** Canopy / portal / burst source amounts. */
    public static final class Sources {
        public Double canopyMorningPerDay;
        /**
         * Clamped to 0..100; absent means 3.
         */
        public Double portalSeepPercent;
        public Double burstPerRadiusSq;
    }

    // ---- Defaults + validated accessors ----

    public static final SporeFieldTable DEFAULT = new SporeFieldTable(null);

    private final boolean enabled;
    private final int updateTicks;
    private final int maxStepsPerRun;
    /**
     * The same object field() hands out; when the config supplied a params object, this is that
     * object after every overlay in the constructor.
     */
    private final SporeField.Params field;
    private final double portalSeepPercent;
    private final double canopyMorningPerDay;
    private final double burstPerRadiusSq;
    private final double fullAt, floorThriving, floorOvergrown, aboveCanopyFalloff;
    private final double hollowFactor, roomFactor, roofFactor, rainFactor, upwindShadeFactor;
    private final int sproutPoints, sproutCavePoints, sproutRadius, sproutTickInterval;
    private final int sproutMaxActive, wanderMin, wanderMax, stuckRootTicks, sproutWaitingMax;
    private final int mouthLoadDelay, mouthScanDepth, mouthFullCells, mouthRemeasureTicks, mouthRemeasureRadius;
    private final int creepInterval, creepSources, creepSamples, creepRadius, creepMaxFrontier;
    private final int holeSides;
    private final boolean seepEnabled, seepWaterFacing;
    private final double seepDays, seepCreepSeedChance, seepMaxMillisPerTick, seepRootSpeed, seepPlantShare, seepGrowMarginMillis;
    private final int seepInterval, seepChunksPerPass, seepStepBlocks, seepSlabBlocks, seepCellsPerTick, seepPlacementsPerTick, seepRootRadius, seepGrowQueueMax;
    private final boolean forestRootsEnabled;
    private final double forestRootsChance, forestRootsVanillaShare;
    private final int forestRoofMax, forestTreeReach, forestTreeSide, forestRootsSpacing, forestRootsRadius;
    private final int forestStrandsMin, forestStrandsMax, forestRootLenMin, forestRootLenMax;
    private final double creepChance, edgeNoiseAmp, edgeNoiseBlocks;
    private final double edgeDepositWeight, edgeThreshold;
    private final double sproutWetMultiplier, highFadeBlocks, highCapPercent;
    private final double sweepShare, sweepThinChance;
    private final int sweepDropMin, sweepDropMax;
    private final double gtYoung, gtMature, gtMatureDays, gtLift, gtKillRadius;
    private final int gtMaxTrees;
    private final double riftTreeMultiple, riftLift, riftFrontSpeed, riftFrontFull, riftFrontFalloff, riftFrontMin;
    private final double riftFloor, riftFloorRadius, riftFrontRadius;
    private final double exposureMinPercent, exposureHalfLifeSeconds, infectDose, maskCapacity, mobExposureDamage, mobMaxHealthLoss, warnFaint, warnStrong;
    private final int exposurePlayerInterval, exposureMobInterval;
    private final FatigueSpec fatigue;
    private final RoomSpec room;
    private final LeySpec ley;
    private final VentSpec vent;
    private final DeconSpec decon;
    private final DirtSpec dirt;
    private final ExpeditionSpec expedition;
    private final MobInfectionSpec mobInfection;
    private final GenericInfectionSpec genericInfection;

    /**
     * Reads exposure and the delegated spec sections first, then builds the field params and
     * overlays them, and only then stores them. The remaining sections follow and are independent
     * of the params.
     */
    private SporeFieldTable(Json raw) {
        // A null argument is how DEFAULT is built: an empty mirror makes every value below take
        // its fallback.
        Json j = raw != null ? raw : new Json();
        // Exposure tunables are read regardless of the enabled switch.
        Exposure exp = j.exposure != null ? j.exposure : new Exposure();
        this.exposureMinPercent = Math.max(0.0, orElse(exp.minPercent, 5.0));
        // A half-life under one second is raised to 1.0; for example 0.2 becomes 1.0, while a
        // negative value becomes 0 in orElse and then 1.0 here.
        this.exposureHalfLifeSeconds = Math.max(1.0, orElse(exp.halfLifeSeconds, 60.0));
        this.infectDose = Math.max(1.0, orElse(exp.infectDose, 1500.0));
        this.maskCapacity = Math.max(0.0, orElse(exp.maskCapacity, 18_000.0));
        this.mobExposureDamage = Math.max(0.0, orElse(exp.mobDamage, 20.0));
        this.mobMaxHealthLoss = Math.max(0.0, orElse(exp.mobMaxHealthLossPerHit, 20.0));
        // Clamped to the unit range; for example 1.7 becomes 1.0.
        this.warnFaint = Math.max(0.0, Math.min(1.0, orElse(exp.warnFaintFraction, 0.5)));
        // Raised to at least the faint fraction: faint 0.9 with strong 0.5 stores 0.9 for both.
        this.warnStrong = Math.max(this.warnFaint, Math.min(1.0, orElse(exp.warnStrongFraction, 0.8)));
        // Integer values cannot be non-finite, so only null selects the default; 500 clamps to 200
        // and 0 to 1.
        this.exposurePlayerInterval = exp.playerIntervalTicks != null
                ? Math.max(1, Math.min(200, exp.playerIntervalTicks)) : 20;
        this.exposureMobInterval = exp.mobIntervalTicks != null
                ? Math.max(1, Math.min(200, exp.mobIntervalTicks)) : 40;
        // Each spec reads its own section; this class passes the raw section through and keeps the
        // result.
        this.fatigue = FatigueSpec.from(j.fatigue);
        this.room = RoomSpec.from(j.room);
        this.ley = LeySpec.from(j.ley);
        this.vent = VentSpec.from(j.vent);
        this.decon = DeconSpec.from(j.decon);
        this.dirt = DirtSpec.from(j.dirt);
        this.expedition = ExpeditionSpec.from(j.expedition);
        this.mobInfection = MobInfectionSpec.from(j.mobInfection);
        this.genericInfection = GenericInfectionSpec.from(j.genericInfection);

        // Stored only; nothing else in the constructor depends on it, so all other tunables are
        // still read when it is false.
        this.enabled = j.enabled == null || j.enabled;
        this.updateTicks = j.updateTicks != null ? Math.max(20, Math.min(1200, j.updateTicks)) : 100;
        this.maxStepsPerRun = j.maxStepsPerRun != null ? Math.max(1, Math.min(2400, j.maxStepsPerRun)) : 60;
        // Every assignment to params below writes into this one object, whether it came from the
        // config or from gameDefaults.
        SporeField.Params params = j.field != null ? j.field : SporeFieldTable.gameDefaults();
        // The field steps at this table's cadence.
        params.stepTicks = updateTicks;
        if (j.valley != null) {
            Valley v = j.valley;
            params.valleyUpPerDay = orElse(v.upPerDay, params.valleyUpPerDay);
            params.valleyDownPerDay = orElse(v.downPerDay, params.valleyDownPerDay);
            // Y levels bypass orElse so negative heights survive: inversionY -20 stays -20,
            // whereas upPerDay -20 would become 0.
            params.inversionY = (v.inversionY != null && Double.isFinite(v.inversionY)) ? v.inversionY : params.inversionY;
            params.inversionJitter = orElse(v.inversionJitter, params.inversionJitter);
            params.mountainY = (v.mountainY != null && Double.isFinite(v.mountainY)) ? v.mountainY : params.mountainY;
            params.mountTrap = orElse(v.mountTrap, params.mountTrap);
        }
        if (j.fissure != null) {
            Fissure f = j.fissure;
            params.exhalePerDay = orElse(f.exhalePerDay, params.exhalePerDay);
            params.inhalePerDay = orElse(f.inhalePerDay, params.inhalePerDay);
            params.inhaleRadius = orElse(f.inhaleRadius, params.inhaleRadius);
        }
        if (j.terrain != null) {
            Terrain t = j.terrain;
            params.wetMul = orElse(t.wetMul, params.wetMul);
            params.riverMul = orElse(t.riverMul, params.riverMul);
            params.dryMul = orElse(t.dryMul, params.dryMul);
            params.mountMul = orElse(t.mountMul, params.mountMul);
            params.wetDownfall = orElse(t.wetDownfall, params.wetDownfall);
            params.dryDownfall = orElse(t.dryDownfall, params.dryDownfall);
            // Clamped to 1..32; absent leaves the params' stride untouched.
            if (t.heightStride != null) {
                params.heightStride = Math.max(1, Math.min(32, t.heightStride));
            }
        }
        // Underground layer.
        Underground ug = j.underground != null ? j.underground : new Underground();
        params.soakPerDay = orElse(ug.soakPerDay, params.soakPerDay);
        params.underDecayPerDay = orElse(ug.decayPerDay, params.underDecayPerDay);
        params.underDepPerDay = orElse(ug.depPerDay, params.underDepPerDay);
        params.underDepDecayPerDay = orElse(ug.depDecayPerDay, params.underDepDecayPerDay);
        // orElse floors at zero, so mouthDefault always ends in 0..1; 1.4 becomes 1.0.
        params.mouthDefault = Math.min(1.0, orElse(ug.mouthDefault, params.mouthDefault));
        this.mouthLoadDelay = ug.loadDelayTicks != null ? Math.max(0, Math.min(1200, ug.loadDelayTicks)) : 40;
        this.mouthScanDepth = ug.scanDepth != null ? Math.max(1, Math.min(128, ug.scanDepth)) : 48;
        // Floored at 1 with no upper bound; absent means 128.
        this.mouthFullCells = ug.fullCells != null ? Math.max(1, ug.fullCells) : 128;
        this.mouthRemeasureTicks = ug.remeasureTicks != null ? Math.max(0, ug.remeasureTicks) : 100;
        this.mouthRemeasureRadius = ug.remeasureRadius != null ? Math.max(0, Math.min(16, ug.remeasureRadius)) : 4;
        this.creepInterval = ug.creepIntervalTicks != null ? Math.max(0, ug.creepIntervalTicks) : 40;
        this.creepSources = ug.creepSourcesPerPass != null ? Math.max(1, ug.creepSourcesPerPass) : 32;
        this.creepSamples = ug.creepSamplesPerPass != null ? Math.max(0, ug.creepSamplesPerPass) : 4;
        this.creepRadius = ug.creepRadius != null ? Math.max(1, Math.min(128, ug.creepRadius)) : 48;
        this.creepMaxFrontier = ug.creepMaxFrontier != null ? Math.max(1, ug.creepMaxFrontier) : 4096;
        // orElse floors at zero and min caps at one, so the chance ends in 0..1.
        this.creepChance = Math.min(1.0, orElse(ug.creepChance, 0.5));
        this.seepEnabled = ug.seepEnabled == null || ug.seepEnabled;
        // Never below 0.01 days; zero or a negative value becomes 0.01.
        this.seepDays = Math.max(0.01, orElse(ug.seepDays, 2.5));
        this.seepCreepSeedChance = Math.min(1.0, orElse(ug.seepCreepSeedChance, 0.10));
        this.seepMaxMillisPerTick = Math.max(0.1, orElse(ug.seepMaxMillisPerTick, 1.0));
        this.seepWaterFacing = ug.seepWaterFacing == null || ug.seepWaterFacing;
        this.seepRootSpeed = Math.max(1.0, orElse(ug.seepRootSpeed, 2.0));
        this.seepPlantShare = Math.min(1.0, orElse(ug.seepPlantShare, 1.00));
        // Only the zero floor from orElse applies; absent means 0.30.
        this.seepGrowMarginMillis = orElse(ug.seepGrowMarginMillis, 0.30);
        this.seepGrowQueueMax = ug.seepGrowQueueMax != null ? Math.max(0, ug.seepGrowQueueMax) : 8192;
        this.seepRootRadius = ug.seepRootRadius != null ? Math.max(0, Math.min(256, ug.seepRootRadius)) : 48;
        this.seepInterval = ug.seepIntervalTicks != null ? Math.max(0, ug.seepIntervalTicks) : 20;
        this.seepChunksPerPass = ug.seepChunksPerPass != null ? Math.max(1, ug.seepChunksPerPass) : 16;
        this.seepStepBlocks = ug.seepStepBlocks != null ? Math.max(1, Math.min(64, ug.seepStepBlocks)) : 2;
        this.seepSlabBlocks = ug.seepSlabBlocks != null ? Math.max(1, Math.min(128, ug.seepSlabBlocks)) : 16;
        // A configured value under 256 is raised to 256; absent means 8192.
        this.seepCellsPerTick = ug.seepCellsPerTick != null ? Math.max(256, ug.seepCellsPerTick) : 8192;
        this.seepPlacementsPerTick = ug.seepPlacementsPerTick != null ? Math.max(1, ug.seepPlacementsPerTick) : 48;
        // Cave roots; bounds clamp hand-edited values.
        this.forestRootsEnabled = ug.forestRootsEnabled == null || ug.forestRootsEnabled;
        this.forestRootsChance = Math.max(0.0, Math.min(1.0, orElse(ug.forestRootsChance, 0.040)));
        this.forestRootsVanillaShare = Math.max(0.0, Math.min(1.0, orElse(ug.forestRootsVanillaShare, 0.000)));
        this.forestRoofMax = ug.forestRoofMax != null ? Math.max(1, Math.min(32, ug.forestRoofMax)) : 6;
        this.forestTreeReach = ug.forestTreeReach != null ? Math.max(1, Math.min(32, ug.forestTreeReach)) : 6;
        this.forestTreeSide = ug.forestTreeSide != null ? Math.max(0, Math.min(8, ug.forestTreeSide)) : 2;
        this.forestRootsSpacing = ug.forestRootsSpacing != null ? Math.max(0, Math.min(8, ug.forestRootsSpacing)) : 3;
        this.forestRootsRadius = ug.forestRootsRadius != null ? Math.max(0, Math.min(6, ug.forestRootsRadius)) : 2;
        this.forestStrandsMin = ug.forestStrandsMin != null ? Math.max(1, Math.min(32, ug.forestStrandsMin)) : 3;
        // Raised to at least the minimum: strandsMin 5 with strandsMax 2 yields 5 for both, and
        // strandsMax 40 caps at 32.
        this.forestStrandsMax = Math.max(this.forestStrandsMin,
                ug.forestStrandsMax != null ? Math.min(32, ug.forestStrandsMax) : 8);
        this.forestRootLenMin = ug.forestRootLenMin != null ? Math.max(1, Math.min(16, ug.forestRootLenMin)) : 1;
        // Same pattern as strands, with a cap of 16 and a default of 4.
        this.forestRootLenMax = Math.max(this.forestRootLenMin,
                ug.forestRootLenMax != null ? Math.min(16, ug.forestRootLenMax) : 4);

        // Edge noise.
        Edge edgeCfg = j.edge != null ? j.edge : new Edge();
        // Each edge fraction ends in 0..1 through orElse's zero floor and the cap at one.
        this.edgeNoiseAmp = Math.min(1.0, orElse(edgeCfg.noiseAmp, 0.35));
        this.edgeNoiseBlocks = Math.max(1.0, orElse(edgeCfg.noiseBlocks, 6.0));
        this.edgeDepositWeight = Math.min(1.0, orElse(edgeCfg.depositWeight, 0.6));
        this.edgeThreshold = Math.min(1.0, orElse(edgeCfg.threshold, 0.35));
        // Clamped to 1..4; absent means 3.
        this.holeSides = edgeCfg.holeSides != null ? Math.max(1, Math.min(4, edgeCfg.holeSides)) : 3;

        // High band.
        High high = j.high != null ? j.high : new High();
        this.highFadeBlocks = Math.max(1.0, orElse(high.fadeBlocks, 20.0));
        // Only floored at zero by orElse, with no upper cap.
        this.highCapPercent = orElse(high.capPercent, 4.0);
        // The last write into params; it must come before the assignment to field so field()
        // reflects it.
        params.treeExemptChunks = orElse(high.treeExemptChunks, params.treeExemptChunks);
        this.field = params;

        Sources sources = j.sources != null ? j.sources : new Sources();
        this.canopyMorningPerDay = orElse(sources.canopyMorningPerDay, 100.0);
        // Clamped to 0..100, so 150 becomes 100.
        this.portalSeepPercent = Math.max(0.0, Math.min(100.0, orElse(sources.portalSeepPercent, 3.0)));
        this.burstPerRadiusSq = orElse(sources.burstPerRadiusSq, 0.5);

        Reading reading = j.reading != null ? j.reading : new Reading();
        // Kept strictly positive: zero or a negative value becomes 1.0e-6 rather than the 0.55
        // default.
        this.fullAt = Math.max(1.0e-6, orElse(reading.fullAt, 0.55));
        this.floorThriving = orElse(reading.floorThriving, 10.0);
        this.floorOvergrown = orElse(reading.floorOvergrown, 25.0);
        // Never below one block; 0.5 becomes 1.0.
        this.aboveCanopyFalloff = Math.max(1.0, orElse(reading.aboveCanopyFalloff, 16.0));
        // Reading factors are only floored at zero and may exceed 1; hollowFactor defaults above 1
        // while the others default below it.
        this.hollowFactor = orElse(reading.hollowFactor, 1.3);
        this.roomFactor = orElse(reading.roomFactor, 0.15);
        this.roofFactor = orElse(reading.roofFactor, 0.6);
        this.rainFactor = orElse(reading.rainFactor, 0.7);
        this.upwindShadeFactor = orElse(reading.upwindShadeFactor, 0.85);

        Sprouts sprouts = j.sprouts != null ? j.sprouts : new Sprouts();
        // Clamped to 1..64 points per chunk; absent means 10.
        this.sproutPoints = sprouts.pointsPerChunk != null ? Math.max(1, Math.min(64, sprouts.pointsPerChunk)) : 10;
        this.sproutRadius = sprouts.radius != null ? Math.max(1, Math.min(8, sprouts.radius)) : 4;
        this.sproutTickInterval = sprouts.tickInterval != null ? Math.max(1, Math.min(200, sprouts.tickInterval)) : 10;
        this.sproutMaxActive = sprouts.maxActivePoints != null ? Math.max(1, sprouts.maxActivePoints) : 400;
        // Zero is allowed here, unlike pointsPerChunk; absent means 6.
        this.sproutCavePoints = sprouts.cavePoints != null ? Math.max(0, Math.min(64, sprouts.cavePoints)) : 6;
        this.sproutWetMultiplier = orElse(sprouts.wetMultiplier, 1.3);
        this.wanderMin = sprouts.wanderTicksMin != null ? Math.max(20, sprouts.wanderTicksMin) : 600;
        // Raised to at least wanderMin: min 1000 with max 500 yields 1000 for both, and min 5
        // first becomes 20.
        this.wanderMax = Math.max(this.wanderMin, sprouts.wanderTicksMax != null ? sprouts.wanderTicksMax : 2400);
        this.stuckRootTicks = sprouts.stuckRootTicks != null ? Math.max(20, sprouts.stuckRootTicks) : 200;
        this.sproutWaitingMax = sprouts.waitingMax != null ? Math.max(0, sprouts.waitingMax) : 4096;

        Sweep sweep = j.sweep != null ? j.sweep : new Sweep();
        // Clamped to the unit range; absent means 0.0625.
        this.sweepShare = Math.max(0.0, Math.min(1.0, orElse(sweep.share, 0.0625)));
        this.sweepDropMin = sweep.dropMin != null ? Math.max(0, sweep.dropMin) : 1;
        this.sweepDropMax = Math.max(this.sweepDropMin, sweep.dropMax != null ? sweep.dropMax : 2);
        // Only floored at zero, so values above 1 are kept.
        this.sweepThinChance = Math.max(0.0, orElse(sweep.thinChance, 1.0));

        GiantTree gt = j.giantTree != null ? j.giantTree : new GiantTree();
        this.gtYoung = Math.max(0.0, orElse(gt.youngPerDay, 100.0));
        // Not forced above youngPerDay, so a mature value below the young one makes the burst
        // shrink with age.
        this.gtMature = Math.max(0.0, orElse(gt.maturePerDay, 400.0));
        this.gtMatureDays = Math.max(0.0, orElse(gt.matureDays, 3.0));
        this.gtLift = Math.max(0.0, orElse(gt.liftPerDay, 1.0));
        this.gtKillRadius = Math.max(1.0, orElse(gt.killRadius, 48.0));
        this.gtMaxTrees = gt.maxTrees != null ? Math.max(0, gt.maxTrees) : 24;

        Rift rift = j.rift != null ? j.rift : new Rift();
        // Rift magnitudes are floored individually; the speed, radius and falloff floors keep
        // those values strictly positive.
        this.riftTreeMultiple = Math.max(0.0, orElse(rift.eruptTreeMultiple, 30.0));
        this.riftLift = Math.max(0.0, orElse(rift.liftPerDay, 4.0));
        this.riftFrontSpeed = Math.max(0.01, orElse(rift.frontSpeedChunksPerSec, 2.0));
        this.riftFrontFull = Math.max(1.0, orElse(rift.frontFullRadiusChunks, 20.0));
        this.riftFrontFalloff = Math.max(0.1, orElse(rift.frontFalloff, 1.0));
        this.riftFrontMin = Math.max(0.0, orElse(rift.frontMinPercent, 5.0));
        this.riftFrontRadius = Math.max(1.0, orElse(rift.frontRadiusChunks, 14.0));
        this.riftFloor = Math.max(0.0, orElse(rift.floorPercent, 100.0));
        this.riftFloorRadius = Math.max(0.0, orElse(rift.floorRadiusChunks, 3.0));
    }

    /** The simulation-side game defaults. */
    public static SporeField.Params gameDefaults() {
        // Returns a new instance on each call, so a table built without a field section owns its
        // params object.
        return new SporeField.Params();
    }

    /** Finite values clamp to at least zero; null or non-finite falls back. */
    private static double orElse(Double v, double fallback) {
        // A negative finite value becomes 0.0 rather than the fallback: orElse(-3.0, 5.0) is 0.0,
        // while orElse(NaN, 5.0) and orElse(null, 5.0) are 5.0.
        return v != null && Double.isFinite(v) ? Math.max(0.0, v) : fallback;
    }

    /** Build from an optional parsed instance; null falls back to defaults. */
    public static SporeFieldTable fromJson(Json raw) {
        // Null returns the shared DEFAULT instance, so only parsed configs allocate a new table.
        return raw == null ? DEFAULT : new SporeFieldTable(raw);
    }

    public boolean enabled() { return enabled; }
    public int updateTicks() { return updateTicks; }

    public int maxStepsPerRun() { return maxStepsPerRun; }

    /**
     * Returns the stored params object itself, the same one on every call.
     */
    public SporeField.Params field() { return field; }

    public double portalSeepPercent() { return portalSeepPercent; }

    public double canopyMorningPerDay() { return canopyMorningPerDay; }

    public double burstPerRadiusSq() { return burstPerRadiusSq; }

    // ---- Exposure ----

    public double exposureMinPercent() { return exposureMinPercent; }

    /** Exposure-meter half-life, seconds. */
    public double exposureHalfLifeSeconds() { return exposureHalfLifeSeconds; }

    public double infectDose() { return infectDose; }

    public double maskCapacity() { return maskCapacity; }

    public double mobExposureDamage() { return mobExposureDamage; }

    public double mobMaxHealthLossPerHit() { return mobMaxHealthLoss; }

    /** Faint warning fraction. */
    public double warnFaintFraction() { return warnFaint; }

    /** Strong warning fraction, never below the faint one. */
    public double warnStrongFraction() { return warnStrong; }

    public FatigueSpec fatigue() { return fatigue; }

    public RoomSpec room() { return room; }

    public LeySpec ley() { return ley; }

    public VentSpec vent() { return vent; }

    public DeconSpec decon() { return decon; }

    public MobInfectionSpec mobInfection() { return mobInfection; }

    public GenericInfectionSpec genericInfection() { return genericInfection; }

    public ExpeditionSpec expedition() { return expedition; }

    public DirtSpec dirt() { return dirt; }

    /** Player exposure cadence, ticks. */
    public int exposurePlayerIntervalTicks() { return exposurePlayerInterval; }

    /** Mob exposure cadence, ticks. */
    public int exposureMobIntervalTicks() { return exposureMobInterval; }

    public double fullAt() { return fullAt; }

    /** Per-tier floor: 1 is thriving, 2 is overgrown, anything else has none. */
    public double floorFor(int tier) {
        // With the defaults, tier 1 gives 10.0, tier 2 gives 25.0, and tiers 0 or 3 give 0.0.
        return switch (tier) {
            case 1 -> floorThriving;
            case 2 -> floorOvergrown;
            default -> 0.0;
        };
    }

    public double aboveCanopyFalloff() { return aboveCanopyFalloff; }

    /** Hollow-log multiplier. */
    public double hollowFactor() { return hollowFactor; }

    public double roomFactor() { return roomFactor; }

    public double roofFactor() { return roofFactor; }

    // ---- Cave mouths ----

    public int mouthLoadDelayTicks() { return mouthLoadDelay; }

    public int mouthScanDepth() { return mouthScanDepth; }

    public int mouthFullCells() { return mouthFullCells; }

    public int mouthRemeasureTicks() { return mouthRemeasureTicks; }

    public int creepIntervalTicks() { return creepInterval; }

    public int creepSourcesPerPass() { return creepSources; }

    public int creepSamplesPerPass() { return creepSamples; }

    public int creepRadius() { return creepRadius; }

    public int creepMaxFrontier() { return creepMaxFrontier; }

    public double creepChance() { return creepChance; }

    // ---- Mouth water seep ----

    public boolean seepEnabled() { return seepEnabled; }

    public double seepDays() { return seepDays; }

    public double seepCreepSeedChance() { return seepCreepSeedChance; }

    public int seepIntervalTicks() { return seepInterval; }

    public int seepChunksPerPass() { return seepChunksPerPass; }

    public int seepStepBlocks() { return seepStepBlocks; }

    public int seepSlabBlocks() { return seepSlabBlocks; }

    public int seepCellsPerTick() { return seepCellsPerTick; }

    public int seepPlacementsPerTick() { return seepPlacementsPerTick; }

    public double seepMaxMillisPerTick() { return seepMaxMillisPerTick; }

    public boolean seepWaterFacing() { return seepWaterFacing; }

    public double seepRootSpeed() { return seepRootSpeed; }

    public int seepRootRadius() { return seepRootRadius; }

    public double seepPlantShare() { return seepPlantShare; }

    public double seepGrowMarginMillis() { return seepGrowMarginMillis; }

    public int seepGrowQueueMax() { return seepGrowQueueMax; }

    // ---- Cave roots ----

    public boolean forestRootsEnabled() { return forestRootsEnabled; }

    public double forestRootsChance() { return forestRootsChance; }

    public double forestRootsVanillaShare() { return forestRootsVanillaShare; }

    public int forestRoofMax() { return forestRoofMax; }

    public int forestTreeReach() { return forestTreeReach; }

    public int forestTreeSide() { return forestTreeSide; }

    public int forestRootsSpacing() { return forestRootsSpacing; }

    public int forestRootsRadius() { return forestRootsRadius; }

    public int forestStrandsMin() { return forestStrandsMin; }

    public int forestStrandsMax() { return forestStrandsMax; }

    public int forestRootLenMin() { return forestRootLenMin; }

    public int forestRootLenMax() { return forestRootLenMax; }

    // ---- Edge noise ----

    public double edgeNoiseAmp() { return edgeNoiseAmp; }

    public double edgeNoiseBlocks() { return edgeNoiseBlocks; }

    public double edgeDepositWeight() { return edgeDepositWeight; }

    public double edgeThreshold() { return edgeThreshold; }

    public int holeSides() { return holeSides; }

    public int sproutWaitingMax() { return sproutWaitingMax; }

    /**
     * Clamped to 0..16; absent means 4.
     */
    public int mouthRemeasureRadius() { return mouthRemeasureRadius; }

    // ---- High band + reading factors ----

    public double highFadeBlocks() { return highFadeBlocks; }

    public double highCapPercent() { return highCapPercent; }

    public double rainFactor() { return rainFactor; }

    public double upwindShadeFactor() { return upwindShadeFactor; }

    // ---- Breach-point sprouting ----

    public int sproutPoints() { return sproutPoints; }
    /**
     * Zero is allowed, since the constructor floors this value at 0 rather than 1.
     */
    public int sproutCavePoints() { return sproutCavePoints; }
    public int sproutRadius() { return sproutRadius; }
    public int sproutTickInterval() { return sproutTickInterval; }
    public int sproutMaxActive() { return sproutMaxActive; }
    public double sproutWetMultiplier() { return sproutWetMultiplier; }
    public int wanderMin() { return wanderMin; }
    public int wanderMax() { return wanderMax; }
    public int stuckRootTicks() { return stuckRootTicks; }

    // ---- Initial spore sweep + rift event magnitudes ----

    public double sweepShare() { return sweepShare; }
    public int sweepDropMin() { return sweepDropMin; }
    public int sweepDropMax() { return sweepDropMax; }
    public double sweepThinChance() { return sweepThinChance; }

    /** Daily giant-tree burst, interpolated from young to mature over matureDays. */
    public double giantTreePerDay(double safeDays) {
        // t is the maturing fraction clamped to 0..1; a non-positive matureDays skips the division
        // and uses 1. With defaults young 100, mature 400 and matureDays 3: 1.5 days gives t 0.5
        // and a burst of 250, and any day count of 3 or more gives 400.
        double t = gtMatureDays <= 0.0 ? 1.0 : Math.min(1.0, Math.max(0.0, safeDays / gtMatureDays));
        // Linear blend from young to mature; a negative safeDays clamps to t 0 and returns the
        // young burst, 100 with defaults.
        return gtYoung + (gtMature - gtYoung) * t;
    }

    public double riftTreeMultiple() { return riftTreeMultiple; }
    public double riftLiftPerDay() { return riftLift; }
    public double riftFrontSpeed() { return riftFrontSpeed; }
    public double riftFrontFullRadius() { return riftFrontFull; }
    public double riftFrontFalloff() { return riftFrontFalloff; }
    public double riftFrontMinPercent() { return riftFrontMin; }

    /**
     * At least one chunk; absent means 14.
     */
    public double riftFrontRadius() { return riftFrontRadius; }
    /**
     * Only floored at zero; absent means 100, and values above 100 are kept.
     */
    public double riftFloorPercent() { return riftFloor; }
    public double riftFloorRadius() { return riftFloorRadius; }

    // ---- Giant trees ----

    public double giantTreeLiftPerDay() { return gtLift; }
    /**
     * Floored at zero; absent means 24.
     */
    public int giantTreeMaxTrees() { return gtMaxTrees; }
    /**
     * Never below 1.0; absent means 48.
     */
    public double giantTreeKillRadius() { return gtKillRadius; }
}
