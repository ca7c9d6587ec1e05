package com.veltera.overgrownvegetation.config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the mod's common config. The spec and the values object are built together once, and all
 * other code reads settings through COMMON.
 */
public final class OvergrownVegetationConfig {

    /**
     * SPEC and COMMON come from the same configure call, so the handles in COMMON read from this
     * spec and no other. A Common built from a separate Builder would not be connected to SPEC.
     */
    public static final ForgeConfigSpec SPEC;
    public static final Common COMMON;

    static {
        // configure hands a fresh Builder to the Common constructor and then builds the spec from
        // whatever that constructor defined. The left side of the pair is the Common instance and
        // the right side is the finished spec.
        Pair<Common, ForgeConfigSpec> commonSpec = new ForgeConfigSpec.Builder().configure(Common::new);
        // This static block runs once, on first use of the class. Both fields are assigned here
        // from the one pair, so they cannot come apart.
        COMMON = commonSpec.getLeft();
        SPEC = commonSpec.getRight();
    }


    /**
     * Every field here is final, so Java requires the constructor to assign each one exactly once.
     * A new setting therefore needs both a field here and its define call in the builder chain, or
     * the class will not compile.
     */
    public static final class Common {
        /**
         * These are handles, not values. Read them with get() when the value is needed instead of
         * storing the result, so that a reloaded file takes effect. Forge will not return a value
         * before the config has loaded.
         */
        public final ForgeConfigSpec.IntValue largeRaidMaxAlive;

        public final ForgeConfigSpec.DoubleValue creepingWallSpeed;

        // Terrestrial Corruption
        public final ForgeConfigSpec.IntValue corruptionRadius;
        /**
         * IntValue and DoubleValue come only from range-checked defines. On load, Forge puts an
         * out-of-range entry back to its default.
         */
        public final ForgeConfigSpec.IntValue blocksPerCycle;
        public final ForgeConfigSpec.IntValue blocksPerCycleMax;
        public final ForgeConfigSpec.IntValue blocksPerCycleGrowthPer;
        public final ForgeConfigSpec.DoubleValue corruptionSpeedMultiplier;
        public final ForgeConfigSpec.IntValue checksPerCycle;
        public final ForgeConfigSpec.IntValue tickInterval;
        public final ForgeConfigSpec.BooleanValue blightFernDormantPhysics;
        public final ForgeConfigSpec.IntValue blightFernInteriorDepth;
        public final ForgeConfigSpec.IntValue tendrilCoreRadius;
        public final ForgeConfigSpec.IntValue coreInitialBranches;
        public final ForgeConfigSpec.IntValue tendrilInitialCount;
        public final ForgeConfigSpec.DoubleValue tendrilBranchChance;
        public final ForgeConfigSpec.IntValue tendrilMaxActive;
        public final ForgeConfigSpec.DoubleValue tendrilStraightChance;
        public final ForgeConfigSpec.IntValue tendrilBacktrackBudget;
        public final ForgeConfigSpec.BooleanValue corruptBlockEntities;
        public final ForgeConfigSpec.DoubleValue overgrownContainerStuckChanceAtMax;
        public final ForgeConfigSpec.DoubleValue overgrownContainerRegrowChance;
        public final ForgeConfigSpec.BooleanValue saplingOfflineGrowth;
        public final ForgeConfigSpec.IntValue saplingOfflineGrowthTicks;
        public final ForgeConfigSpec.IntValue saplingOfflineGrowthPerTick;
        public final ForgeConfigSpec.BooleanValue convertLavaToBasalt;
        public final ForgeConfigSpec.DoubleValue effectChance;
        public final ForgeConfigSpec.DoubleValue randomBlockChance;
        public final ForgeConfigSpec.DoubleValue stoneToGrassChance;
        public final ForgeConfigSpec.DoubleValue dirtToGrassChance;

        // Corruption of existing trees
        public final ForgeConfigSpec.BooleanValue preferExistingTrees;
        public final ForgeConfigSpec.BooleanValue decayCorruptedTreeLeaves;

        // Corruption arches & bridges
        public final ForgeConfigSpec.DoubleValue corruptionArchChance;
        /**
         * The spec checks each bound on its own. Nothing in it keeps a Min at or below its Max, so
         * a hand-edited file can hold corruptionArchMinLength above corruptionArchMaxLength. The
         * same applies to every Min/Max pair below.
         */
        public final ForgeConfigSpec.IntValue corruptionArchMinLength;
        public final ForgeConfigSpec.IntValue corruptionArchMaxLength;
        public final ForgeConfigSpec.IntValue corruptionArchMinThickness;
        public final ForgeConfigSpec.IntValue corruptionArchMaxThickness;
        public final ForgeConfigSpec.DoubleValue corruptionArchGrowthChance;
        public final ForgeConfigSpec.DoubleValue corruptionRavineArchShare;
        public final ForgeConfigSpec.IntValue corruptionRavineArchMinDepth;
        public final ForgeConfigSpec.DoubleValue corruptionBridgeChance;
        public final ForgeConfigSpec.IntValue corruptionBridgeMaxLength;
        public final ForgeConfigSpec.IntValue corruptionBridgeMaxCount;

        // Blight Fern death spawning
        public final ForgeConfigSpec.IntValue blightFernDeathSpawnMinSeparation;
        public final ForgeConfigSpec.IntValue blightFernDeathSpawnMaxNearby;
        public final ForgeConfigSpec.IntValue blightFernDeathSpawnNearbyRadius;

        public final ForgeConfigSpec.BooleanValue spawnGrowthPlants;
        public final ForgeConfigSpec.DoubleValue growthChance;
        public final ForgeConfigSpec.DoubleValue tallGrowthChance;
        public final ForgeConfigSpec.BooleanValue spawnTrees;
        public final ForgeConfigSpec.DoubleValue treeChance;
        public final ForgeConfigSpec.IntValue treeSpacing;

        // Open areas & structure
        public final ForgeConfigSpec.DoubleValue treeClearingChance;
        // Crown shyness
        public final ForgeConfigSpec.DoubleValue treeCanopyGapChance;

        public final ForgeConfigSpec.IntValue crownShynessGap;
        public final ForgeConfigSpec.IntValue crownShynessHeight;
        // Branches
        public final ForgeConfigSpec.BooleanValue branchJointTaper;
        public final ForgeConfigSpec.BooleanValue branchJointFill;
        // Tree structure additions
        public final ForgeConfigSpec.BooleanValue spawnUndevelopedBush;
        public final ForgeConfigSpec.DoubleValue undevelopedBushChance;
        public final ForgeConfigSpec.DoubleValue floorCarpetChance;
        public final ForgeConfigSpec.DoubleValue floorCarpetPlantChance;

        // Forest floor: lycopsids, medullosan seed-ferns, peat and fallen logs.
        public final ForgeConfigSpec.DoubleValue floorLycopsidChance;
        public final ForgeConfigSpec.DoubleValue floorUprightShare;
        public final ForgeConfigSpec.DoubleValue floorMedullosaChance;
        public final ForgeConfigSpec.IntValue floorPeatPatches;
        public final ForgeConfigSpec.DoubleValue floorPeatPoolChance;
        public final ForgeConfigSpec.DoubleValue floorFallenLogChance;

        // Tree probabilities
        public final ForgeConfigSpec.DoubleValue undevelopedFruitChance;

        // How often Giant Trees spawn Undeveloped Fruit.
        public final ForgeConfigSpec.DoubleValue giantTreeUndevelopedFruitChance;
        // Epiphytes
        public final ForgeConfigSpec.BooleanValue spawnLeafClumps;
        public final ForgeConfigSpec.DoubleValue leafClumpChance;
        public final ForgeConfigSpec.DoubleValue wallLeafClumpChance;
        // Ground cover
        public final ForgeConfigSpec.DoubleValue bushSlowMultiplier;
        public final ForgeConfigSpec.DoubleValue bushUndergrowthChance;

        public final ForgeConfigSpec.BooleanValue spawnGlowVines;
        public final ForgeConfigSpec.DoubleValue glowVinesChance;
        public final ForgeConfigSpec.DoubleValue glowVinesCaveMultiplier;
        public final ForgeConfigSpec.BooleanValue spawnMossLayer;
        public final ForgeConfigSpec.DoubleValue mossLayerChance;
        public final ForgeConfigSpec.BooleanValue spawnUnderwaterPlants;
        public final ForgeConfigSpec.DoubleValue underwaterGrowthChance;
        // Biome-integrated growth
        public final ForgeConfigSpec.BooleanValue convertToOvergrownBiome;
        public final ForgeConfigSpec.DoubleValue overgrownBiomeThreshold;
        public final ForgeConfigSpec.BooleanValue overgrownBiomeEdgeSmoothing;
        public final ForgeConfigSpec.DoubleValue overgrownBiomeEdgeNoise;
        public final ForgeConfigSpec.IntValue overgrowthRegionSize;
        public final ForgeConfigSpec.DoubleValue overgrowthRegionWarp;
        public final ForgeConfigSpec.IntValue spawnJungleRadius;
        public final ForgeConfigSpec.IntValue overgrowthRegionBlend;
        public final ForgeConfigSpec.DoubleValue overgrowthVariantWeightJungle;
        public final ForgeConfigSpec.DoubleValue overgrowthVariantWeightSwamp;
        public final ForgeConfigSpec.DoubleValue overgrowthVariantWeightFungalSwamp;
        public final ForgeConfigSpec.DoubleValue swampGrowthChanceMultiplier;
        public final ForgeConfigSpec.DoubleValue fungalSwampTreeChanceMultiplier;
        public final ForgeConfigSpec.BooleanValue swampTreeFall;
        public final ForgeConfigSpec.DoubleValue swampFallenTreeChance;
        public final ForgeConfigSpec.DoubleValue swampFallenTreeMossChance;
        public final ForgeConfigSpec.IntValue swampTreeFallPerTick;
        public final ForgeConfigSpec.BooleanValue jungleTreeFall;
        public final ForgeConfigSpec.DoubleValue jungleFallenTreeChance;
        public final ForgeConfigSpec.BooleanValue swampNoBushes;
        public final ForgeConfigSpec.DoubleValue waterArchChanceMultiplier;
        public final ForgeConfigSpec.BooleanValue caveGrowth;
        public final ForgeConfigSpec.IntValue caveDepthMargin;
        public final ForgeConfigSpec.DoubleValue caveStructureChance;
        public final ForgeConfigSpec.IntValue caveArchWeight;
        public final ForgeConfigSpec.BooleanValue caveRootArchInJungle;
        public final ForgeConfigSpec.DoubleValue caveStructurePlantChance;
        /**
         * caveArchMinSpan and caveArchMaxSpan, and the Min/Max thickness pair, are two separate
         * range checks with no check between them.
         */
        public final ForgeConfigSpec.IntValue caveArchMinSpan;
        public final ForgeConfigSpec.IntValue caveArchMaxSpan;
        public final ForgeConfigSpec.DoubleValue caveArchDip;
        public final ForgeConfigSpec.IntValue caveArchMinThickness;
        public final ForgeConfigSpec.IntValue caveArchMaxThickness;
        public final ForgeConfigSpec.DoubleValue caveVineArchShare;
        public final ForgeConfigSpec.DoubleValue caveVineArchDip;
        public final ForgeConfigSpec.IntValue caveVineArchLeafRadius;
        public final ForgeConfigSpec.DoubleValue caveVineArchLeafChance;
        public final ForgeConfigSpec.BooleanValue vineSpan;
        public final ForgeConfigSpec.DoubleValue vineSpanChance;
        public final ForgeConfigSpec.DoubleValue vineSpanCaveChance;
        public final ForgeConfigSpec.IntValue vineSpanSpacing;
        public final ForgeConfigSpec.IntValue vineSpanMinGap;
        public final ForgeConfigSpec.IntValue vineSpanMaxGap;

        // Overgrowth biome conversion
        public final ForgeConfigSpec.BooleanValue convertToOvergrowthBiome;

        // Overgrowth biome scan
        public final ForgeConfigSpec.IntValue overgrowthBiomeScanIntervalTicks;
        public final ForgeConfigSpec.IntValue overgrowthBiomeScanRadiusChunks;
        public final ForgeConfigSpec.IntValue overgrowthBiomeMaxConvertsPerScan;
        public final ForgeConfigSpec.IntValue overgrowthBiomeRescanTicks;
        public final ForgeConfigSpec.IntValue overgrowthBiomeMissRescanTicks;

        // Overgrown-biome creep
        public final ForgeConfigSpec.BooleanValue overgrownBiomeCreep;
        /**
         * overgrownBiomeCreepIntervalTicks counts in ticks, not seconds. A value of 100 fires
         * every 5 seconds at 20 ticks per second.
         */
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepIntervalTicks;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepAttempts;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepRadius;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepMargin;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepChunksPerTick;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepMaxConversionsPerChunk;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepSurfaceDepth;
        public final ForgeConfigSpec.DoubleValue overgrownBiomeCreepFrontierBaseChance;
        public final ForgeConfigSpec.DoubleValue overgrownBiomeCreepFrontierChancePerNeighbor;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepRescanTicks;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepCleanRescanTicks;

        // Deep corruption sweep of creep chunks
        public final ForgeConfigSpec.BooleanValue overgrownBiomeCreepDeepCorruption;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepDeepChunksPerTick;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepDeepBlocksPerChunk;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepDeepLayersPerVisit;
        public final ForgeConfigSpec.DoubleValue overgrownBiomeCreepDeepChance;
        public final ForgeConfigSpec.IntValue overgrownBiomeCreepDeepRescanTicks;

        // Build corrosion
        public final ForgeConfigSpec.BooleanValue buildCorrosion;
        public final ForgeConfigSpec.IntValue buildCorrosionIntervalTicks;
        public final ForgeConfigSpec.IntValue buildCorrosionChunksPerPass;
        public final ForgeConfigSpec.IntValue buildCorrosionBlocksPerChunk;
        public final ForgeConfigSpec.DoubleValue buildCorrosionBaseChance;
        public final ForgeConfigSpec.DoubleValue buildCorrosionChancePerNeighbor;
        public final ForgeConfigSpec.DoubleValue buildCorrosionSeedChance;
        public final ForgeConfigSpec.IntValue buildCorrosionBuriedNeighbors;
        public final ForgeConfigSpec.IntValue buildCorrosionIdleRescanTicks;
        public final ForgeConfigSpec.BooleanValue buildCorrosionInOvergrowthStage;

        // Vines
        public final ForgeConfigSpec.BooleanValue spawnConnectingVines;
        public final ForgeConfigSpec.BooleanValue vineClimb;
        public final ForgeConfigSpec.DoubleValue canopyVineChance;
        /**
         * This and vineShearsBreakSeconds are in seconds, unlike the Ticks fields. At 20 ticks per
         * second, 1.5 seconds is 30 ticks.
         */
        public final ForgeConfigSpec.DoubleValue vineHandBreakSeconds;
        public final ForgeConfigSpec.DoubleValue vineShearsBreakSeconds;
        public final ForgeConfigSpec.DoubleValue vinePerTreeChance;
        public final ForgeConfigSpec.DoubleValue vineChance;
        public final ForgeConfigSpec.DoubleValue vineExistingVineTargetChance;
        public final ForgeConfigSpec.DoubleValue vineExistingVineTargetEndMargin;
        public final ForgeConfigSpec.IntValue vineMinPerTree;
        public final ForgeConfigSpec.IntValue vineMinLength;
        public final ForgeConfigSpec.IntValue vineMaxLength;
        public final ForgeConfigSpec.IntValue vinePlaceMaxLength;
        public final ForgeConfigSpec.IntValue vineMaxHeightDiff;
        public final ForgeConfigSpec.IntValue vineMinGroundClearance;
        /**
         * vineMinGroundClearance and vineMaxGroundClearance are another independent pair. The spec
         * does not order them.
         */
        public final ForgeConfigSpec.IntValue vineMaxGroundClearance;
        public final ForgeConfigSpec.IntValue vineHeightBandLowMax;
        public final ForgeConfigSpec.IntValue vineHeightBandMidMax;
        public final ForgeConfigSpec.DoubleValue vineHeightWeightLow;
        public final ForgeConfigSpec.DoubleValue vineHeightWeightMid;
        public final ForgeConfigSpec.DoubleValue vineHeightWeightHigh;
        public final ForgeConfigSpec.IntValue vineStackLengthThreshold;
        /**
         * vineStackMinCount and vineStackMaxCount are also checked only one at a time.
         */
        public final ForgeConfigSpec.IntValue vineStackMinCount;
        public final ForgeConfigSpec.IntValue vineStackMaxCount;
        public final ForgeConfigSpec.DoubleValue vineStackCountWeight2;
        public final ForgeConfigSpec.DoubleValue vineStackCountWeight3;
        public final ForgeConfigSpec.DoubleValue vineStackCountWeight4;
        public final ForgeConfigSpec.DoubleValue vineStackCountWeight5;
        public final ForgeConfigSpec.DoubleValue vineStackCountWeight6;
        public final ForgeConfigSpec.DoubleValue vineNestedCrossChance;
        public final ForgeConfigSpec.DoubleValue vineSecondTierShareStartWeight;
        public final ForgeConfigSpec.DoubleValue vineSecondTierShareEndWeight;
        public final ForgeConfigSpec.DoubleValue vineSecondTierFloatingWeight;
        public final ForgeConfigSpec.DoubleValue vineThirdTierWeight;
        public final ForgeConfigSpec.IntValue vineThirdTierMinDuplicateCount;
        public final ForgeConfigSpec.IntValue vineMaxPerTree;
        /**
         * vineSagMin and vineSagMax are bounded separately, with no check that Min stays at or
         * below Max.
         */
        public final ForgeConfigSpec.IntValue vineSagMin;
        public final ForgeConfigSpec.IntValue vineSagMax;
        public final ForgeConfigSpec.DoubleValue vineDroopLightChance;
        public final ForgeConfigSpec.IntValue vineDroopLightLevel;
        /**
         * vineFruitRipenIntervalTicks is in game ticks. A value of 200 is 10 seconds at 20 ticks
         * per second.
         */
        public final ForgeConfigSpec.IntValue vineFruitRipenIntervalTicks;
        public final ForgeConfigSpec.DoubleValue vineFruitRipenChance;
        public final ForgeConfigSpec.IntValue corpseTendrilInitialCount;
        public final ForgeConfigSpec.IntValue corpseTendrilMaxActive;
        public final ForgeConfigSpec.IntValue giantTreeBlocksPerTick;
        public final ForgeConfigSpec.BooleanValue giantTreeAsyncPlan;

        public final ForgeConfigSpec.IntValue giantTreeMinSpacing;

        // Giant tree sapling growth and inner hive chamber
        public final ForgeConfigSpec.BooleanValue giantTreeSaplingForceGrowth;
        public final ForgeConfigSpec.BooleanValue giantTreeHiveChamber;
        public final ForgeConfigSpec.IntValue giantTreeHiveChamberRadius;
        public final ForgeConfigSpec.IntValue giantTreeHiveChamberTrunkMargin;
        public final ForgeConfigSpec.IntValue giantTreeHiveChamberDepth;
        public final ForgeConfigSpec.IntValue giantTreeHiveChamberBarkThickness;

        // Hive node timing and geometry
        public final ForgeConfigSpec.IntValue hiveNodePulseIntervalTicks;
        public final ForgeConfigSpec.IntValue hiveNodeHeightOffset;
        public final ForgeConfigSpec.IntValue hiveNodeCavityRadius;

        // Ritual chamber geometry
        public final ForgeConfigSpec.IntValue hiveRitualChamberHalfWidth;
        public final ForgeConfigSpec.IntValue hiveRitualChamberHeight;

        // Entrance tunnel shaping
        public final ForgeConfigSpec.DoubleValue hiveTunnelRadius;
        public final ForgeConfigSpec.DoubleValue hiveTunnelWinding;
        public final ForgeConfigSpec.DoubleValue hiveTunnelTurns;
        public final ForgeConfigSpec.DoubleValue hiveTunnelGrassChance;
        public final ForgeConfigSpec.IntValue hiveTunnelEntranceElevationMin;
        public final ForgeConfigSpec.IntValue hiveTunnelEntranceElevationMax;

        // Giant Tree structure extras (vegetation abundance)
        public final ForgeConfigSpec.DoubleValue giantTreePlantChance;
        public final ForgeConfigSpec.DoubleValue giantTreeRootPlantChance;
        public final ForgeConfigSpec.DoubleValue giantTreeGlowLichenChance;

        // Chlorophyllite
        public final ForgeConfigSpec.IntValue giantTreeChlorophylliteNodesMin;
        public final ForgeConfigSpec.IntValue giantTreeChlorophylliteNodesMax;
        public final ForgeConfigSpec.DoubleValue giantTreeChlorophylliteNodeRadius;

        // Hardened Sap Crystal
        public final ForgeConfigSpec.DoubleValue giantTreeHardenedSapCrystalChance;
        public final ForgeConfigSpec.IntValue giantTreeHardenedSapCrystalNodesMin;
        public final ForgeConfigSpec.IntValue giantTreeHardenedSapCrystalNodesMax;
        public final ForgeConfigSpec.DoubleValue giantTreeHardenedSapCrystalNodeRadius;

        // Tick budget clamp
        public final ForgeConfigSpec.BooleanValue tickBudgetEnabled;
        /**
         * MSPT is milliseconds per tick. At 20 ticks per second a whole tick is 50 ms, so a target
         * of 40 leaves 10 ms of each tick unused at full speed.
         */
        public final ForgeConfigSpec.DoubleValue tickBudgetTargetMspt;

        // Event-scale perf gates
        public final ForgeConfigSpec.BooleanValue mobThinkThrottleEnabled;
        public final ForgeConfigSpec.BooleanValue plantPushThinEnabled;
        public final ForgeConfigSpec.BooleanValue flowFieldEnabled;
        public final ForgeConfigSpec.BooleanValue virtualHordeEnabled;
        public final ForgeConfigSpec.BooleanValue partIndexEnabled;

        // Quake / earthquake stage events
        public final ForgeConfigSpec.BooleanValue quakeEnabled;
        /**
         * quakeDistanceMin and quakeDistanceMax, like the fissure length, width and floor Y pairs
         * that follow, are range-checked one value at a time. The spec does not check one against
         * the other.
         */
        public final ForgeConfigSpec.IntValue quakeDistanceMin;
        public final ForgeConfigSpec.IntValue quakeDistanceMax;
        public final ForgeConfigSpec.IntValue quakeFissureMinLength;
        public final ForgeConfigSpec.IntValue quakeFissureMaxLength;
        public final ForgeConfigSpec.IntValue quakeFissureMinWidth;
        public final ForgeConfigSpec.IntValue quakeFissureMaxWidth;
        public final ForgeConfigSpec.IntValue quakeFissureMinFloorY;
        public final ForgeConfigSpec.IntValue quakeFissureMaxFloorY;

        public final ForgeConfigSpec.BooleanValue quakeConvertBiome;
        public final ForgeConfigSpec.IntValue quakeSporeZoneChunks;
        /**
         * These quake durations are all in game ticks. For example, 200 ticks is 10 seconds and
         * 1200 ticks is 60 seconds at 20 ticks per second.
         */
        public final ForgeConfigSpec.IntValue quakePreShakeTicks;
        public final ForgeConfigSpec.IntValue quakeFormTicks;
        public final ForgeConfigSpec.IntValue quakeEruptStartTicks;
        public final ForgeConfigSpec.IntValue quakeFadeOutTicks;
        public final ForgeConfigSpec.IntValue quakeEruptDurationTicks;
        public final ForgeConfigSpec.IntValue quakeEruptIntervalTicks;
        public final ForgeConfigSpec.IntValue quakeEruptHazardRadiusChunks;
        public final ForgeConfigSpec.IntValue quakeEruptFernIntervalTicks;
        public final ForgeConfigSpec.IntValue quakeEruptFernAttemptsPerInterval;
        public final ForgeConfigSpec.IntValue quakeEruptFernMaxNearby;

        public final ForgeConfigSpec.DoubleValue quakeEruptionCorruptionMultiplier;

        public final ForgeConfigSpec.DoubleValue quakeShakeIntensity;
        public final ForgeConfigSpec.IntValue quakeShakeRadius;

        public final ForgeConfigSpec.BooleanValue swingThroughFoliage;

    }
}
