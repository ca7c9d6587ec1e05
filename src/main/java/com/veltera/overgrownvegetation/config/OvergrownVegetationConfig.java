/*
 * Builds the mod's single common Forge configuration: one static ForgeConfigSpec and the Common
 * holder whose fields are typed handles into it. The static initializer runs a fresh builder
 * through the Common constructor once, which defines every entry and yields the spec that matches
 * it, so COMMON and SPEC always describe the same keys. Inside the constructor, push and pop calls
 * nest entries into named sections of the config file, and each define call fixes a key, its
 * default and, for numbers, inclusive bounds. The handles hold no numbers of their own; their get
 * methods return whatever Forge has loaded into SPEC.
 */
package com.veltera.overgrownvegetation.config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Both constants are assigned during class initialization, so the first access to SPEC or COMMON
 * runs the whole Common constructor. An exception thrown while defining entries would surface as
 * an initialization error of this class, not at the call site that touched it.
 */
public final class OvergrownVegetationConfig {

    /**
     * The built spec carries every key path, default, range and section comment defined in Common;
     * the handles in COMMON read their values through the config that Forge loads into this spec.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Shared holder of every handle, created by the static initializer from the same builder that
     * produced SPEC.
     */
    public static final Common COMMON;

    static {
        // configure hands a new builder to Common::new, then builds a spec from whatever that
        // constructor defined and returns both as a pair; the constructor must therefore finish
        // with every push closed by its pop before configure builds the spec.
        Pair<Common, ForgeConfigSpec> commonSpec = new ForgeConfigSpec.Builder().configure(Common::new);
        // Left is the Common instance and right the built spec; taking both from one pair ties the
        // handles to the spec that will load them, which a second builder or a second configure
        // call would not.
        COMMON = commonSpec.getLeft();
        SPEC = commonSpec.getRight();
    }


    /**
     * IntValue and DoubleValue fields come from defineInRange and carry inclusive minimum and
     * maximum bounds; BooleanValue fields come from define and have no range. Field declarations
     * and defines follow the same order, which makes a missing or misplaced entry easy to spot.
     */
    public static final class Common {
        /**
         * All fields are final, so Java requires each to be assigned exactly once in the
         * constructor; declaring a new handle here without a matching define there fails to
         * compile.
         */
        public final ForgeConfigSpec.IntValue largeRaidMaxAlive;

        /**
         * Like largeRaidMaxAlive, this handle is defined before the first push, so its key sits at
         * the top level of the file, outside every section.
         */
        public final ForgeConfigSpec.DoubleValue creepingWallSpeed;

        // Terrestrial Corruption
        public final ForgeConfigSpec.IntValue corruptionRadius;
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

        /**
         * This field and the tree fields after it have no heading of their own; their defines sit
         * inside the blightFernDeathSpawning section, so their keys are stored under that section
         * name in the file.
         */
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
        public final ForgeConfigSpec.IntValue vineMaxGroundClearance;
        public final ForgeConfigSpec.IntValue vineHeightBandLowMax;
        public final ForgeConfigSpec.IntValue vineHeightBandMidMax;
        public final ForgeConfigSpec.DoubleValue vineHeightWeightLow;
        public final ForgeConfigSpec.DoubleValue vineHeightWeightMid;
        public final ForgeConfigSpec.DoubleValue vineHeightWeightHigh;
        public final ForgeConfigSpec.IntValue vineStackLengthThreshold;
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
        public final ForgeConfigSpec.IntValue vineSagMin;
        public final ForgeConfigSpec.IntValue vineSagMax;
        public final ForgeConfigSpec.DoubleValue vineDroopLightChance;
        public final ForgeConfigSpec.IntValue vineDroopLightLevel;
        public final ForgeConfigSpec.IntValue vineFruitRipenIntervalTicks;
        public final ForgeConfigSpec.DoubleValue vineFruitRipenChance;
        public final ForgeConfigSpec.IntValue corpseTendrilInitialCount;
        public final ForgeConfigSpec.IntValue corpseTendrilMaxActive;
        public final ForgeConfigSpec.IntValue giantTreeBlocksPerTick;
        public final ForgeConfigSpec.BooleanValue giantTreeAsyncPlan;

        /**
         * Defined inside the vines section together with the corpse tendril and giant tree entries
         * above it, so its key path begins with vines, not with a giant tree section.
         */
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
        public final ForgeConfigSpec.DoubleValue tickBudgetTargetMspt;

        // Event-scale perf gates
        public final ForgeConfigSpec.BooleanValue mobThinkThrottleEnabled;
        public final ForgeConfigSpec.BooleanValue plantPushThinEnabled;
        public final ForgeConfigSpec.BooleanValue flowFieldEnabled;
        public final ForgeConfigSpec.BooleanValue virtualHordeEnabled;
        public final ForgeConfigSpec.BooleanValue partIndexEnabled;

        // Quake / earthquake stage events
        public final ForgeConfigSpec.BooleanValue quakeEnabled;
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

        /**
         * Defined at the end of the quake section, so its key path begins with quake even though
         * it is not a quake setting.
         */
        public final ForgeConfigSpec.BooleanValue swingThroughFoliage;

        // Blight Fern finish spawning
        public final ForgeConfigSpec.IntValue blightFernFinishSpawnAttempts;
        public final ForgeConfigSpec.DoubleValue blightFernFinishSpawnChance;
        public final ForgeConfigSpec.IntValue blightFernFinishSpawnCorruptedGroundSearch;
        public final ForgeConfigSpec.IntValue blightFernFinishSpawnMaxCount;
        public final ForgeConfigSpec.IntValue blightFernFinishSpawnMaxNearby;
        public final ForgeConfigSpec.IntValue blightFernFinishSpawnMinCorrupted;
        public final ForgeConfigSpec.IntValue blightFernFinishSpawnMinCount;
        public final ForgeConfigSpec.IntValue blightFernFinishSpawnMinSeparation;
        public final ForgeConfigSpec.IntValue blightFernFinishSpawnNearbyRadius;
        public final ForgeConfigSpec.DoubleValue blightFernFinishSpawnPerimeterFraction;

        // Spore concentration fern spawning
        public final ForgeConfigSpec.IntValue sporeConcentrationFernSpawnAttempts;
        public final ForgeConfigSpec.DoubleValue sporeConcentrationFernSpawnChanceAtFull;
        public final ForgeConfigSpec.DoubleValue sporeConcentrationFernSpawnChanceAtMin;
        public final ForgeConfigSpec.BooleanValue sporeConcentrationFernSpawnChanceLogInterpolation;
        public final ForgeConfigSpec.BooleanValue sporeConcentrationFernSpawnEnabled;
        public final ForgeConfigSpec.IntValue sporeConcentrationFernSpawnIntervalTicks;
        public final ForgeConfigSpec.IntValue sporeConcentrationFernSpawnMaxNearby;
        public final ForgeConfigSpec.DoubleValue sporeConcentrationFernSpawnMinConcentration;
        public final ForgeConfigSpec.IntValue sporeConcentrationFernSpawnRadius;
        public final ForgeConfigSpec.DoubleValue sporeConcentrationFernSpawnUndergroundChance;
        public final ForgeConfigSpec.IntValue sporeConcentrationRadiusChunks;

        // Overgrown mob spawning and wildlife
        public final ForgeConfigSpec.BooleanValue group1OvergrownDeath;
        public final ForgeConfigSpec.BooleanValue group1OvergrownDeathDecay;
        public final ForgeConfigSpec.IntValue group1OvergrownDeathTicks;
        public final ForgeConfigSpec.IntValue infectionFleeMinDistance;
        public final ForgeConfigSpec.DoubleValue landMobMaxTargetDepth;
        public final ForgeConfigSpec.BooleanValue landMobWaterAvoidance;
        public final ForgeConfigSpec.DoubleValue landMobWaterBorderMalus;
        public final ForgeConfigSpec.BooleanValue overgrownBiomeBlockWildSpawns;
        public final ForgeConfigSpec.DoubleValue overgrownBiomeWildSpawnInfectChance;
        public final ForgeConfigSpec.DoubleValue overgrownSpawnChance;
        public final ForgeConfigSpec.IntValue overgrownSpawnCountMargin;
        public final ForgeConfigSpec.IntValue overgrownSpawnGroupMax;
        public final ForgeConfigSpec.IntValue overgrownSpawnIntervalTicks;
        public final ForgeConfigSpec.IntValue overgrownSpawnMaxPerPass;
        public final ForgeConfigSpec.IntValue overgrownSpawnRadius;
        public final ForgeConfigSpec.IntValue overgrownSpawnTargetTotal;
        public final ForgeConfigSpec.DoubleValue phase1InfectionChance;

        // Infection and parasitized mobs
        public final ForgeConfigSpec.BooleanValue bushConcealment;
        public final ForgeConfigSpec.IntValue bushConcealmentGraceTicks;
        public final ForgeConfigSpec.DoubleValue overgrowthResistantPerPiece;
        public final ForgeConfigSpec.DoubleValue parasitizedChaseSpeed;
        public final ForgeConfigSpec.DoubleValue parasitizedCreeperCorruptionNoise;
        public final ForgeConfigSpec.IntValue parasitizedCreeperCorruptionRadius;
        public final ForgeConfigSpec.DoubleValue parasitizedCreeperInfectionRadius;
        public final ForgeConfigSpec.BooleanValue prioritizeUninfectedCreepers;
        public final ForgeConfigSpec.DoubleValue sapCrystalWardMultiplier;
        public final ForgeConfigSpec.IntValue sporeInfectionCheckIntervalTicks;
        public final ForgeConfigSpec.IntValue unreachableTargetGraceTicks;

        // Invaders
        public final ForgeConfigSpec.IntValue invaderCorruptionRadius;
        public final ForgeConfigSpec.DoubleValue invaderDeathCorruptionNoise;
        public final ForgeConfigSpec.IntValue invaderDeathCorruptionRadius;
        public final ForgeConfigSpec.IntValue invaderDespawnRange;
        public final ForgeConfigSpec.DoubleValue invaderFernSpawnChance;
        public final ForgeConfigSpec.DoubleValue invaderMobSpawnChance;
        public final ForgeConfigSpec.IntValue invaderMobSpawnNearbyCap;
        public final ForgeConfigSpec.IntValue invaderParryWindowTicks;
        public final ForgeConfigSpec.DoubleValue invaderPathBudgetMultiplier;
        public final ForgeConfigSpec.IntValue invaderPathFailuresBeforeStuck;
        public final ForgeConfigSpec.IntValue invaderPathRange;
        public final ForgeConfigSpec.IntValue invaderPreyIntelIntervalTicks;
        public final ForgeConfigSpec.DoubleValue invaderPreyIntelRange;
        public final ForgeConfigSpec.IntValue invaderSporeCorruptionIntervalTicks;
        public final ForgeConfigSpec.DoubleValue invaderSporeInfectRadius;
        public final ForgeConfigSpec.IntValue invaderSporeIntervalTicks;
        public final ForgeConfigSpec.IntValue invaderUnstickRadius;
        public final ForgeConfigSpec.IntValue invaderWaterLeapDelayTicks;

        // Invader packs
        public final ForgeConfigSpec.IntValue invaderPackBondIntervalTicks;
        public final ForgeConfigSpec.IntValue invaderPackCallIntervalTicks;
        public final ForgeConfigSpec.DoubleValue invaderPackCallRange;
        public final ForgeConfigSpec.IntValue invaderPackCompleteGraceTicks;
        public final ForgeConfigSpec.DoubleValue invaderPackDashDistance;
        public final ForgeConfigSpec.DoubleValue invaderPackDashSpeed;
        public final ForgeConfigSpec.IntValue invaderPackDisbandTicks;
        public final ForgeConfigSpec.DoubleValue invaderPackFollowMax;
        public final ForgeConfigSpec.IntValue invaderPackFormMinMembers;
        public final ForgeConfigSpec.DoubleValue invaderPackFormationTolerance;
        public final ForgeConfigSpec.IntValue invaderPackLeadWaitTicks;
        public final ForgeConfigSpec.DoubleValue invaderPackMarchMargin;
        public final ForgeConfigSpec.DoubleValue invaderPackMarchRange;
        public final ForgeConfigSpec.IntValue invaderPackMinArbora;
        public final ForgeConfigSpec.IntValue invaderPackMinPhyllosens;
        public final ForgeConfigSpec.IntValue invaderPackMinShielder;
        public final ForgeConfigSpec.IntValue invaderPackMinSporophyll;
        public final ForgeConfigSpec.IntValue invaderPackMinVelophyll;
        public final ForgeConfigSpec.DoubleValue invaderPackRallyRange;
        public final ForgeConfigSpec.IntValue invaderPackRecruitMaxTicks;
        public final ForgeConfigSpec.DoubleValue invaderPackRecruitRange;
        public final ForgeConfigSpec.IntValue invaderPackRecruitRestTicks;
        public final ForgeConfigSpec.DoubleValue invaderPackScanRange;

        // Arbora digging and climbing
        public final ForgeConfigSpec.DoubleValue arboraClimbPathMalus;
        public final ForgeConfigSpec.IntValue arboraDigCorruptRadius;
        public final ForgeConfigSpec.BooleanValue arboraDigEnabled;
        public final ForgeConfigSpec.IntValue arboraDigGiveUpTicks;
        public final ForgeConfigSpec.IntValue arboraDigMaxBlocks;
        public final ForgeConfigSpec.IntValue arboraDigMaxDescent;
        public final ForgeConfigSpec.DoubleValue arboraDigMaxTargetRise;
        public final ForgeConfigSpec.DoubleValue arboraDigRange;
        public final ForgeConfigSpec.IntValue arboraDigSpiralRadius;
        public final ForgeConfigSpec.DoubleValue arboraDigSpiralThreshold;
        public final ForgeConfigSpec.IntValue arboraDigTicksPerBlock;

        // Phyllosens
        public final ForgeConfigSpec.IntValue phyllosensRallyMaxTicks;
        public final ForgeConfigSpec.IntValue phyllosensRallyMinAllies;
        public final ForgeConfigSpec.IntValue phyllosensScanIntervalTicks;
        public final ForgeConfigSpec.IntValue phyllosensScoutDurationTicks;
        public final ForgeConfigSpec.DoubleValue phyllosensScoutGuidanceRange;
        public final ForgeConfigSpec.DoubleValue phyllosensScoutWatchRange;

        // Sporophyll
        public final ForgeConfigSpec.IntValue sporophyllAuraIntervalTicks;
        public final ForgeConfigSpec.DoubleValue sporophyllAuraRange;
        public final ForgeConfigSpec.DoubleValue sporophyllConcentrationBoostPercent;
        public final ForgeConfigSpec.IntValue sporophyllCorruptionIntervalTicks;
        public final ForgeConfigSpec.IntValue sporophyllCorruptionRadius;
        public final ForgeConfigSpec.IntValue sporophyllGearContaminationIntervalTicks;
        public final ForgeConfigSpec.DoubleValue sporophyllGearContaminationPercent;
        public final ForgeConfigSpec.IntValue sporophyllPurifierCheckIntervalTicks;
        public final ForgeConfigSpec.BooleanValue sporophyllPurifierClearsAura;
        public final ForgeConfigSpec.IntValue sporophyllSummonCount;
        public final ForgeConfigSpec.DoubleValue sporophyllSummonDamage;
        public final ForgeConfigSpec.IntValue sporophyllSummonNearbyCap;

        // Velophyll
        public final ForgeConfigSpec.IntValue velophyllBiteBreakOffTicks;
        public final ForgeConfigSpec.DoubleValue velophyllBiteMinAltitude;
        public final ForgeConfigSpec.DoubleValue velophyllBiteReach;
        public final ForgeConfigSpec.IntValue velophyllCanopyClearance;
        public final ForgeConfigSpec.IntValue velophyllCanopyScanRadius;
        public final ForgeConfigSpec.DoubleValue velophyllCircleRadius;
        public final ForgeConfigSpec.IntValue velophyllCorruptionRadius;
        public final ForgeConfigSpec.IntValue velophyllCruiseAltitude;
        public final ForgeConfigSpec.DoubleValue velophyllCruiseSpeed;
        public final ForgeConfigSpec.DoubleValue velophyllDropAltitude;
        public final ForgeConfigSpec.IntValue velophyllGroundMaxTicks;
        public final ForgeConfigSpec.DoubleValue velophyllMaxTargetDepth;
        public final ForgeConfigSpec.IntValue velophyllQuietTicks;
        public final ForgeConfigSpec.DoubleValue velophyllTurnRate;

        // Overgrown shielder
        public final ForgeConfigSpec.IntValue shielderCorruptionRadius;
        public final ForgeConfigSpec.IntValue shielderMortarCooldownTicks;
        public final ForgeConfigSpec.DoubleValue shielderMortarMaxRange;
        public final ForgeConfigSpec.DoubleValue shielderMortarMinRange;
        public final ForgeConfigSpec.DoubleValue shielderMortarScatter;
        public final ForgeConfigSpec.IntValue shielderMortarShotIntervalTicks;
        public final ForgeConfigSpec.IntValue shielderMortarShots;
        public final ForgeConfigSpec.IntValue shielderMortarWindupTicks;

        // Raids
        public final ForgeConfigSpec.IntValue raidAreaCorruptionMaxCellsPerTick;
        public final ForgeConfigSpec.IntValue raidAreaCorruptionRadius;
        public final ForgeConfigSpec.IntValue raidAreaCorruptionSweepMinutes;
        public final ForgeConfigSpec.IntValue raidBossBarRadius;
        public final ForgeConfigSpec.DoubleValue raidCorruptionArchMultiplier;
        public final ForgeConfigSpec.IntValue raidCorruptionCoreRadius;
        public final ForgeConfigSpec.IntValue raidCorruptionNodesPerCycle;
        public final ForgeConfigSpec.IntValue raidCorruptionRadius;
        public final ForgeConfigSpec.IntValue raidCorruptionTickInterval;
        public final ForgeConfigSpec.BooleanValue raidEnabled;
        public final ForgeConfigSpec.IntValue raidForceLoadRadius;
        public final ForgeConfigSpec.IntValue raidMaxActiveCorruptionNodes;
        public final ForgeConfigSpec.IntValue raidMaxConcurrent;
        public final ForgeConfigSpec.IntValue raidPeriodicMaxTicks;
        public final ForgeConfigSpec.IntValue raidPeriodicMinTicks;
        public final ForgeConfigSpec.IntValue raidRetryTicks;
        public final ForgeConfigSpec.IntValue raidSpawnMaxDistance;
        public final ForgeConfigSpec.IntValue raidSpawnMinDistance;
        public final ForgeConfigSpec.IntValue raidTendrilInitialCount;
        public final ForgeConfigSpec.IntValue raidTendrilMaxActive;
        public final ForgeConfigSpec.IntValue raidWaveIntervalTicks;
        public final ForgeConfigSpec.IntValue raidWaveMaxNearby;
        public final ForgeConfigSpec.IntValue raidWaveMaxSize;
        public final ForgeConfigSpec.IntValue raidWaveMinSize;
        public final ForgeConfigSpec.IntValue raidWavePlayerRadius;
        public final ForgeConfigSpec.IntValue raidWaveSpawnRadius;

        // Raid nexus
        public final ForgeConfigSpec.DoubleValue raidNexusHealth;
        public final ForgeConfigSpec.IntValue raidNexusSonicChargeTicks;
        public final ForgeConfigSpec.IntValue raidNexusSonicCooldownTicks;
        public final ForgeConfigSpec.DoubleValue raidNexusSonicDamage;
        public final ForgeConfigSpec.DoubleValue raidNexusSonicMinRange;
        public final ForgeConfigSpec.DoubleValue raidNexusSonicRange;
        public final ForgeConfigSpec.IntValue raidNexusSporeBurstCooldownTicks;
        public final ForgeConfigSpec.DoubleValue raidNexusSporeBurstRadius;
        public final ForgeConfigSpec.DoubleValue raidNexusSporeMobTriggerRange;
        public final ForgeConfigSpec.DoubleValue raidNexusSporeTriggerRange;
        public final ForgeConfigSpec.IntValue raidNexusSweepCooldownTicks;
        public final ForgeConfigSpec.DoubleValue raidNexusSweepDamage;
        public final ForgeConfigSpec.DoubleValue raidNexusSweepHitRange;
        public final ForgeConfigSpec.DoubleValue raidNexusSweepKnockback;
        public final ForgeConfigSpec.DoubleValue raidNexusSweepRange;

        // Raid roots
        public final ForgeConfigSpec.DoubleValue raidRootBranchChance;
        public final ForgeConfigSpec.IntValue raidRootBranchCooldownSteps;
        public final ForgeConfigSpec.IntValue raidRootCount;
        public final ForgeConfigSpec.IntValue raidRootGrowthIntervalTicks;
        public final ForgeConfigSpec.IntValue raidRootMatureLength;
        public final ForgeConfigSpec.IntValue raidRootMaxDistance;
        public final ForgeConfigSpec.IntValue raidRootMaxTips;
        public final ForgeConfigSpec.IntValue raidRootNodeSpacing;
        public final ForgeConfigSpec.IntValue raidRootThicknessMax;
        public final ForgeConfigSpec.IntValue raidRootThicknessMin;
        public final ForgeConfigSpec.IntValue raidRootYoungLength;

        // Siege boss
        public final ForgeConfigSpec.DoubleValue siegeAltitude;
        public final ForgeConfigSpec.DoubleValue siegeApproachLaps;
        public final ForgeConfigSpec.DoubleValue siegeArmor;
        public final ForgeConfigSpec.IntValue siegeBarrageCloseIntervalTicks;
        public final ForgeConfigSpec.DoubleValue siegeBarrageDamage;
        public final ForgeConfigSpec.IntValue siegeBarrageDurationTicks;
        public final ForgeConfigSpec.IntValue siegeBarrageIntervalTicks;
        public final ForgeConfigSpec.DoubleValue siegeBarrageOvershoot;
        public final ForgeConfigSpec.DoubleValue siegeBarrageRadius;
        public final ForgeConfigSpec.DoubleValue siegeBarrageRange;
        public final ForgeConfigSpec.DoubleValue siegeBarrageScatter;
        public final ForgeConfigSpec.IntValue siegeBarrageShotIntervalTicks;
        public final ForgeConfigSpec.IntValue siegeBarrageShotsPerStep;
        public final ForgeConfigSpec.IntValue siegeBeamChargeTicks;
        public final ForgeConfigSpec.IntValue siegeBeamCraterRadius;
        public final ForgeConfigSpec.DoubleValue siegeBeamDamage;
        public final ForgeConfigSpec.IntValue siegeBeamFireTicks;
        public final ForgeConfigSpec.DoubleValue siegeBeamGrowDistance;
        public final ForgeConfigSpec.IntValue siegeBeamIntervalTicks;
        public final ForgeConfigSpec.DoubleValue siegeBeamMinRange;
        public final ForgeConfigSpec.IntValue siegeBeamOvershoot;
        public final ForgeConfigSpec.DoubleValue siegeBeamPower;
        public final ForgeConfigSpec.DoubleValue siegeBeamRadius;
        public final ForgeConfigSpec.IntValue siegeBeamRecoverTicks;
        public final ForgeConfigSpec.DoubleValue siegeBeamScatter;
        public final ForgeConfigSpec.DoubleValue siegeBeamStartRadius;
        public final ForgeConfigSpec.DoubleValue siegeBombCorruptionNoise;
        public final ForgeConfigSpec.DoubleValue siegeBombCorruptionRadius;
        public final ForgeConfigSpec.IntValue siegeBombCount;
        public final ForgeConfigSpec.DoubleValue siegeBombCraterMaxResistance;
        public final ForgeConfigSpec.IntValue siegeBombCraterRadius;
        public final ForgeConfigSpec.DoubleValue siegeBombDropOffset;
        public final ForgeConfigSpec.IntValue siegeBombIntervalTicks;
        public final ForgeConfigSpec.DoubleValue siegeBombPower;
        public final ForgeConfigSpec.DoubleValue siegeBombScale;
        public final ForgeConfigSpec.DoubleValue siegeCloseRange;
        public final ForgeConfigSpec.IntValue siegeCryCooldownTicks;
        public final ForgeConfigSpec.DoubleValue siegeCryPitch;
        public final ForgeConfigSpec.DoubleValue siegeCryVolume;
        public final ForgeConfigSpec.BooleanValue siegeCullBackFaces;
        public final ForgeConfigSpec.BooleanValue siegeEnabled;
        public final ForgeConfigSpec.DoubleValue siegeHealth;
        public final ForgeConfigSpec.DoubleValue siegeHitboxHeight;
        public final ForgeConfigSpec.DoubleValue siegeHitboxWidth;
        public final ForgeConfigSpec.DoubleValue siegeMinRadius;
        public final ForgeConfigSpec.DoubleValue siegeMobTargetChance;
        public final ForgeConfigSpec.IntValue siegeMortarCount;
        public final ForgeConfigSpec.DoubleValue siegeMortarDirectDamage;
        public final ForgeConfigSpec.DoubleValue siegeMortarGravity;
        public final ForgeConfigSpec.IntValue siegeMortarIntervalTicks;
        public final ForgeConfigSpec.DoubleValue siegeMortarJitter;
        public final ForgeConfigSpec.IntValue siegeMortarMinFlightTicks;
        public final ForgeConfigSpec.DoubleValue siegeMortarRange;
        public final ForgeConfigSpec.DoubleValue siegeMortarScale;
        public final ForgeConfigSpec.DoubleValue siegeMortarScatter;
        public final ForgeConfigSpec.DoubleValue siegeMortarSpeed;
        public final ForgeConfigSpec.DoubleValue siegeNeckFollowSpeed;
        public final ForgeConfigSpec.DoubleValue siegeNeckReturnSpeed;
        public final ForgeConfigSpec.DoubleValue siegeRadius;
        public final ForgeConfigSpec.IntValue siegeRetaliationBombs;
        public final ForgeConfigSpec.IntValue siegeRetaliationCooldownTicks;
        public final ForgeConfigSpec.IntValue siegeRetaliationGapTicks;
        public final ForgeConfigSpec.DoubleValue siegeRetaliationScatter;
        public final ForgeConfigSpec.IntValue siegeRetaliationShots;
        public final ForgeConfigSpec.IntValue siegeRetaliationSpawnCount;
        public final ForgeConfigSpec.DoubleValue siegeScale;
        public final ForgeConfigSpec.DoubleValue siegeSpeed;
        public final ForgeConfigSpec.IntValue siegeSyncIntervalTicks;
        public final ForgeConfigSpec.IntValue siegeTargetMobRadius;
        public final ForgeConfigSpec.IntValue siegeTentacleBeamChargeTicks;
        public final ForgeConfigSpec.IntValue siegeTentacleBeamCount;
        public final ForgeConfigSpec.DoubleValue siegeTentacleBeamDamage;
        public final ForgeConfigSpec.IntValue siegeTentacleBeamFireTicks;
        public final ForgeConfigSpec.IntValue siegeTentacleBeamIntervalTicks;
        public final ForgeConfigSpec.DoubleValue siegeTentacleBeamOvershoot;
        public final ForgeConfigSpec.DoubleValue siegeTentacleBeamRadius;
        public final ForgeConfigSpec.IntValue siegeTentacleBeamShotIntervalTicks;

        // Siege cannon
        public final ForgeConfigSpec.BooleanValue cannonAutoAim;
        public final ForgeConfigSpec.BooleanValue cannonAutoAimHighArc;
        public final ForgeConfigSpec.DoubleValue cannonDispersion;
        public final ForgeConfigSpec.DoubleValue cannonElevationSpeed;
        public final ForgeConfigSpec.DoubleValue cannonGravity;
        public final ForgeConfigSpec.IntValue cannonMaxCharge;
        public final ForgeConfigSpec.DoubleValue cannonMaxElevation;
        public final ForgeConfigSpec.DoubleValue cannonMinElevation;
        public final ForgeConfigSpec.DoubleValue cannonModelScale;
        public final ForgeConfigSpec.DoubleValue cannonMuzzleVelocity;
        public final ForgeConfigSpec.DoubleValue cannonRangingConeDegrees;
        public final ForgeConfigSpec.IntValue cannonRangingTicks;
        public final ForgeConfigSpec.IntValue cannonRangingValidTicks;
        public final ForgeConfigSpec.IntValue cannonReloadTicks;
        public final ForgeConfigSpec.DoubleValue cannonScopeZoom;
        public final ForgeConfigSpec.IntValue cannonShellCraterRadius;
        public final ForgeConfigSpec.DoubleValue cannonShellDamage;
        public final ForgeConfigSpec.DoubleValue cannonShellEntityDamage;
        public final ForgeConfigSpec.DoubleValue cannonShellExplosionPower;
        public final ForgeConfigSpec.IntValue cannonShellLifetimeTicks;
        public final ForgeConfigSpec.DoubleValue cannonShellScale;
        public final ForgeConfigSpec.DoubleValue cannonTraverseSpeed;

        // Beam shield
        public final ForgeConfigSpec.BooleanValue shieldBlocksBeam;
        public final ForgeConfigSpec.IntValue shieldDeployTicks;
        public final ForgeConfigSpec.DoubleValue shieldHandleStep;
        public final ForgeConfigSpec.DoubleValue shieldScale;
        public final ForgeConfigSpec.DoubleValue shieldSearchRadius;

        // Plant armour
        public final ForgeConfigSpec.DoubleValue plantArmorExhaustionPerSecond;
        public final ForgeConfigSpec.IntValue plantArmorFruitGrowthSeconds;
        public final ForgeConfigSpec.IntValue plantArmorHungerEffectIntervalSeconds;
        public final ForgeConfigSpec.IntValue plantArmorKillFood;
        public final ForgeConfigSpec.IntValue plantArmorKillGrowthSeconds;
        public final ForgeConfigSpec.DoubleValue plantArmorPhotosynthesisFernMultiplier;
        public final ForgeConfigSpec.IntValue plantArmorRepairIntervalTicks;
        public final ForgeConfigSpec.DoubleValue plantArmorSporophyllGrowthMultiplier;
        public final ForgeConfigSpec.IntValue plantArmorStage2Minutes;
        public final ForgeConfigSpec.IntValue plantArmorStage3Minutes;
        public final ForgeConfigSpec.DoubleValue plantArmorWalkCorruptionChance;

        // Client rendering
        public final ForgeConfigSpec.BooleanValue fogCullEnabled;
        public final ForgeConfigSpec.BooleanValue fogCullEntities;
        public final ForgeConfigSpec.DoubleValue fogCullExtraMargin;
        public final ForgeConfigSpec.DoubleValue fogFadeSeconds;
        /**
         * Defined in the rendering section, apart from the hive node timing and geometry entries,
         * which live under hiveNode.
         */
        public final ForgeConfigSpec.IntValue hiveNodeVineThickness;
        public final ForgeConfigSpec.IntValue hordeSpriteMaxCount;
        public final ForgeConfigSpec.BooleanValue hordeSpritesEnabled;
        public final ForgeConfigSpec.DoubleValue hordeStormDensity;
        public final ForgeConfigSpec.BooleanValue hordeStormsEnabled;
        public final ForgeConfigSpec.IntValue mobRenderLodAnimateBudget;
        public final ForgeConfigSpec.IntValue mobRenderLodAnimateChunkRadius;
        public final ForgeConfigSpec.BooleanValue mobRenderLodEnabled;
        /**
         * The four quake spore particle entries are defined in the rendering section, not in the
         * quake section, so their key paths begin with rendering.
         */
        public final ForgeConfigSpec.DoubleValue quakeSporeFriction;
        public final ForgeConfigSpec.DoubleValue quakeSporeGravity;
        public final ForgeConfigSpec.DoubleValue quakeSporeRiseFade;
        public final ForgeConfigSpec.DoubleValue quakeSporeSize;
        public final ForgeConfigSpec.DoubleValue swampFogFactor;

        /**
         * Defines every entry, in field order. Each section comment among the fields is a push group
         * here, popped before the next section starts.
         */
        public Common(ForgeConfigSpec.Builder builder) {
            // Defined before any push, so this key sits at the top level of the file. The spec
            // accepts -1 through 500; -1 is the sentinel for the design data value, and by the
            // description any other value is clamped to 20 through 500, so values 0 to 19 pass the
            // spec's range check yet act as 20, for example a file value of 5 behaves as 20.
            largeRaidMaxAlive = builder
                    .comment("Most live mobs of a large raid (clamped to 20-500); -1 uses the design data value.")
                    .defineInRange("largeRaidMaxAlive", -1, -1, 500);
            // A double from 0.0 to 100.0 with 5.0 as default; 0.0 is within range, and the
            // description gives no unit, so compare new values against the default rather than a
            // block or tick rate.
            creepingWallSpeed = builder
                    .comment("Speed of the creeping wall.")
                    .defineInRange("creepingWallSpeed", 5.0, 0.0, 100.0);

            // The comment set just before push belongs to the section, not to a key, and push
            // files every define up to the matching pop under terrestrialCorruption, so the next
            // key's path is terrestrialCorruption.corruptionRadius. The file uses the push name,
            // not the heading text, so renaming a push name moves every key inside it, and values
            // users set under the old path are not read.
            builder.comment("Terrestrial Corruption").push("terrestrialCorruption");
            // The default of 32 blocks is two chunks; measured outward from the fern's block it
            // spans 2 × 32 + 1 = 65 blocks across. The lower bound of 1 keeps the radius from
            // being zero.
            corruptionRadius = builder
                    .comment("Radius a Blight Fern corrupts around itself.")
                    .defineInRange("corruptionRadius", 32, 1, 256);
            // With tickInterval at its default of 40 ticks, two seconds at the standard 20 ticks
            // per second, 10 blocks per cycle works out to 5 blocks a second. The range starts at
            // 0, which allows a base rate of no conversions at all.
            blocksPerCycle = builder
                    .comment("Blocks a corruption source converts per cycle.")
                    .defineInRange("blocksPerCycle", 10, 0, 4096);
            // At 40 blocks per 40-tick cycle the ceiling is 20 blocks a second. Its upper bound of
            // 65536 is far above the 4096 allowed for blocksPerCycle; each entry is checked
            // against its own bounds only, and the defaults order the pair as 10 then 40.
            blocksPerCycleMax = builder
                    .comment("Most blocks per cycle once the rate has grown.")
                    .defineInRange("blocksPerCycleMax", 40, 0, 65536);
            // Read as its description words it, one block per cycle is added for every 100
            // corrupted blocks: from the base of 10 to the cap of 40 is 30 steps of 100, so the
            // cap is reached after 3000 corrupted blocks. The value 0 is the setting described as
            // keeping the rate fixed at the base.
            blocksPerCycleGrowthPer = builder
                    .comment("Corrupted blocks per extra block per cycle; 0 keeps a fixed rate.")
                    .defineInRange("blocksPerCycleGrowthPer", 100, 0, 1000000);
            // Runs from 0.0 to 10.0 with 1.0 as the neutral default, and 0.0 is inside the range.
            // The quake section defines its own eruption multiplier,
            // quakeEruptionCorruptionMultiplier, as a separate key with a default of 2.0.
            corruptionSpeedMultiplier = builder
                    .comment("Multiplier on the corruption speed.")
                    .defineInRange("corruptionSpeedMultiplier", 1.0, 0.0, 10.0);
            // A cycle may inspect up to 200 positions while finding its conversions: against the
            // base rate of 10 that is 20 inspections per converted block, and against the 40-block
            // ceiling only 5. Raising blocksPerCycle without raising this narrows that margin.
            checksPerCycle = builder
                    .comment("Blocks a corruption source checks per cycle.")
                    .defineInRange("checksPerCycle", 200, 0, 65536);
            // The lower bound of 1 rules out a zero interval, and the upper bound of 1200 ticks is
            // one minute. Every per-second figure above scales with this value: halving it to 20
            // ticks turns 10 blocks per cycle into 10 blocks a second.
            tickInterval = builder
                    .comment("Ticks between corruption cycles.")
                    .defineInRange("tickInterval", 40, 1, 1200);
            blightFernDormantPhysics = builder
                    .comment("Whether a settled Blight Fern skips movement physics.")
                    .define("blightFernDormantPhysics", true);
            // Defaults to 3 within 0 to 64; by the description's wording, 0 would keep corruption
            // inside a fern's radius at the surface layer only.
            blightFernInteriorDepth = builder
                    .comment("Depth below the surface that corruption reaches inside a fern's radius.")
                    .defineInRange("blightFernInteriorDepth", 3, 0, 64);
            // At the defaults the solid core spans 4 of the 32 blocks of corruptionRadius, one
            // eighth of the radius, and tendrils handle the remaining 28 blocks. The 0 lower bound
            // allows a source with no solid core.
            tendrilCoreRadius = builder
                    .comment("Radius of the solid core around a corruption source before tendrils take over.")
                    .defineInRange("tendrilCoreRadius", 4, 0, 64);
            // Unlike tendrilInitialCount, whose range starts at 0, this one starts at 1, so the
            // core seed always has at least one branch.
            coreInitialBranches = builder
                    .comment("Tendril branches the core seed starts with.")
                    .defineInRange("coreInitialBranches", 4, 1, 64);
            // The default of 4 against tendrilMaxActive's 12 leaves room for 8 branches before a
            // source hits its cap; 0 is allowed here, though tendrilMaxActive cannot go below 1.
            tendrilInitialCount = builder
                    .comment("Tendrils a corruption source starts with.")
                    .defineInRange("tendrilInitialCount", 4, 0, 64);
            // A chance of 0.05 per step means one branch every 1 / 0.05 = 20 steps per tendril on
            // average, so four starting tendrils together branch about once every 5 steps until
            // tendrilMaxActive stops them.
            tendrilBranchChance = builder
                    .comment("Chance per step that a tendril branches.")
                    .defineInRange("tendrilBranchChance", 0.05, 0.0, 1.0);
            tendrilMaxActive = builder
                    .comment("Most active tendrils of one corruption source.")
                    .defineInRange("tendrilMaxActive", 12, 1, 1024);
            // With 0.6 to keep the heading, a tendril turns on 4 of every 10 steps, and the chance
            // of five straight steps in a row is 0.6^5, about 0.078; at 1.0 tendrils never turn.
            tendrilStraightChance = builder
                    .comment("Chance that a tendril keeps its heading.")
                    .defineInRange("tendrilStraightChance", 0.6, 0.0, 1.0);
            // Default 16 within 0 to 1024; 0 allows no backtracking at all, and the budget is a
            // step count, not a block count.
            tendrilBacktrackBudget = builder
                    .comment("Steps a blocked tendril may backtrack.")
                    .defineInRange("tendrilBacktrackBudget", 16, 0, 1024);
            // Defaults to false; by the description, containers, husks and spawners are handled on
            // their own path whatever this is set to.
            corruptBlockEntities = builder
                    .comment("Whether corruption converts blocks with block entities (containers, husks and spawners are handled apart).")
                    .define("corruptBlockEntities", false);
            // A probability from 0 to 1 applied at full overgrowth; at 0.6, on average three of
            // every five fully overgrown containers are stuck shut.
            overgrownContainerStuckChanceAtMax = builder
                    .comment("Chance that a fully overgrown container is stuck shut.")
                    .defineInRange("overgrownContainerStuckChanceAtMax", 0.6, 0.0, 1.0);
            // At the vanilla random tick speed of 3, each block in a 16 by 16 by 16 section is
            // picked about once every 4096 / 3, roughly 1365 ticks, so a chance of 0.05 needs
            // about 20 random ticks, near 27,300 ticks or 23 minutes, per regrown stage on
            // average.
            overgrownContainerRegrowChance = builder
                    .comment("Chance per random tick that a cleared container grows back one stage.")
                    .defineInRange("overgrownContainerRegrowChance", 0.05, 0.0, 1.0);
            saplingOfflineGrowth = builder
                    .comment("Whether corrupted saplings keep growing in unloaded chunks.")
                    .define("saplingOfflineGrowth", true);
            // The default of 24000 ticks is 20 minutes at 20 ticks per second, one full day and
            // night cycle; the upper bound of 10,000,000 ticks is about 5.8 days of real time, and
            // the lower bound of 1 rules out zero.
            saplingOfflineGrowthTicks = builder
                    .comment("Ticks after which an unloaded corrupted sapling counts as grown.")
                    .defineInRange("saplingOfflineGrowthTicks", 24000, 1, 10000000);
            // At 2 per tick the offline growth catches up at most 40 saplings a second; 0 is
            // within range and stops offline saplings from being grown at all.
            saplingOfflineGrowthPerTick = builder
                    .comment("Most offline saplings grown per tick.")
                    .defineInRange("saplingOfflineGrowthPerTick", 2, 0, 1024);
            convertLavaToBasalt = builder
                    .comment("Whether corruption turns lava into basalt.")
                    .define("convertLavaToBasalt", true);
            // The three chances that follow are independent probabilities from 0 to 1; at the
            // defaults 1 in 10 corrupted blocks gets an extra effect and 1 in 20 becomes a random
            // corrupted block.
            effectChance = builder
                    .comment("Chance that a corrupted block gets an extra effect.")
                    .defineInRange("effectChance", 0.1, 0.0, 1.0);
            randomBlockChance = builder
                    .comment("Chance that a block corrupts into a random corrupted block.")
                    .defineInRange("randomBlockChance", 0.05, 0.0, 1.0);
            // At 0.3, on average 3 of every 10 stone blocks corrupt into corrupted grass.
            stoneToGrassChance = builder
                    .comment("Chance that stone corrupts into corrupted grass.")
                    .defineInRange("stoneToGrassChance", 0.3, 0.0, 1.0);
            // At the vanilla random tick speed of 3 a block is picked about once every 1365 ticks,
            // so a chance of 0.1 needs about 10 random ticks, near 13,650 ticks or 11 minutes,
            // before overgrown dirt turns to grass on average.
            dirtToGrassChance = builder
                    .comment("Chance per random tick that overgrown dirt turns to grass.")
                    .defineInRange("dirtToGrassChance", 0.1, 0.0, 1.0);
            // Each push in this constructor is closed by its own pop before the next push, so
            // every section sits one level below the root; dropping a pop would nest all later
            // sections inside this one and change their key paths.
            builder.pop();

            builder.comment("Corruption of existing trees").push("existingTrees");
            // Both entries in this section are plain booleans defaulting to true, so no range
            // check applies to them.
            preferExistingTrees = builder
                    .comment("Whether corruption prefers growing along existing trees.")
                    .define("preferExistingTrees", true);
            decayCorruptedTreeLeaves = builder
                    .comment("Whether leaves of natural trees decay once the tree is corrupted.")
                    .define("decayCorruptedTreeLeaves", true);
            builder.pop();

            // Root arches and bridges are grouped under archesAndBridges;
            // raidCorruptionArchMultiplier and waterArchChanceMultiplier, defined in other
            // sections, adjust these chances from elsewhere.
            builder.comment("Corruption arches & bridges").push("archesAndBridges");
            // A chance of 0.002 per step is one arch every 500 steps on average; for raid
            // corruption nodes, raidCorruptionArchMultiplier's default of 0.5 brings that to
            // 0.001, one in 1000 steps.
            corruptionArchChance = builder
                    .comment("Chance per step for a root arch (only after the giant tree has grown).")
                    .defineInRange("corruptionArchChance", 0.002, 0.0, 1.0);
            // Arch length runs from 8 to 24 at the defaults; both bounds share the range 1 to 128
            // and are checked separately, so the defaults are what keep the minimum below the
            // maximum.
            corruptionArchMinLength = builder
                    .comment("Shortest root arch.")
                    .defineInRange("corruptionArchMinLength", 8, 1, 128);
            corruptionArchMaxLength = builder
                    .comment("Longest root arch.")
                    .defineInRange("corruptionArchMaxLength", 24, 1, 128);
            // Arch thickness runs from 1 to 3 at the defaults; both entries share the range 1 to
            // 16, so an arch is never thinner than one block.
            corruptionArchMinThickness = builder
                    .comment("Thinnest root arch.")
                    .defineInRange("corruptionArchMinThickness", 1, 1, 16);
            corruptionArchMaxThickness = builder
                    .comment("Thickest root arch.")
                    .defineInRange("corruptionArchMaxThickness", 3, 1, 16);
            corruptionArchGrowthChance = builder
                    .comment("Chance that grass grows on a root arch.")
                    .defineInRange("corruptionArchGrowthChance", 0.3, 0.0, 1.0);
            // At 0.3, about 3 of every 10 root arches are built across ravines; a ravine needs to
            // be at least 4 blocks deep by default, and the bound of 2 is the lowest depth this
            // entry accepts.
            corruptionRavineArchShare = builder
                    .comment("Share of root arches built across ravines.")
                    .defineInRange("corruptionRavineArchShare", 0.3, 0.0, 1.0);
            corruptionRavineArchMinDepth = builder
                    .comment("Least ravine depth for a ravine arch.")
                    .defineInRange("corruptionRavineArchMinDepth", 4, 2, 256);
            // A chance of 0.001 per step is one bridge every 1000 steps on average, half the arch
            // rate at the defaults.
            corruptionBridgeChance = builder
                    .comment("Chance per step for a root bridge.")
                    .defineInRange("corruptionBridgeChance", 0.001, 0.0, 1.0);
            corruptionBridgeMaxLength = builder
                    .comment("Longest root bridge.")
                    .defineInRange("corruptionBridgeMaxLength", 24, 1, 128);
            // Default 2 per corruption source; 0 is within range and leaves a source with no
            // bridges at all.
            corruptionBridgeMaxCount = builder
                    .comment("Most root bridges per corruption source.")
                    .defineInRange("corruptionBridgeMaxCount", 2, 0, 64);
            builder.pop();

            // Besides the three death-spawn entries, this section also holds the plant and tree
            // growth entries defined after them, so spawnGrowthPlants through treeSpacing are
            // stored under blightFernDeathSpawning.
            builder.comment("Blight Fern death spawning").push("blightFernDeathSpawning");
            // Default 3 blocks within 0 to 64; 0 allows a death-spawned fern directly beside
            // another fern.
            blightFernDeathSpawnMinSeparation = builder
                    .comment("Least distance between a Blight Fern spawned on death and another fern.")
                    .defineInRange("blightFernDeathSpawnMinSeparation", 3, 0, 64);
            // With the default of 4 and the 8-block radius below, a death spawn checks whether
            // four or more ferns already stand within 8 blocks; 0 switches that check off, and a
            // radius of 0 is within range too.
            blightFernDeathSpawnMaxNearby = builder
                    .comment("Most Blight Ferns near a death spawn; 0 turns the check off.")
                    .defineInRange("blightFernDeathSpawnMaxNearby", 4, 0, 64);
            blightFernDeathSpawnNearbyRadius = builder
                    .comment("Radius of the crowding check for death spawns.")
                    .defineInRange("blightFernDeathSpawnNearbyRadius", 8, 0, 64);
            // Although it follows the death-spawn entries, this key belongs to growth on corrupted
            // ground; it shares their section only because no pop and push separate them.
            spawnGrowthPlants = builder
                    .comment("Whether plants grow on corrupted ground.")
                    .define("spawnGrowthPlants", true);
            // Combined with tallGrowthChance, a candidate spot yields a plant with chance 0.3 and
            // a tall plant with 0.3 × 0.1 = 0.03, about 3 in 100.
            growthChance = builder
                    .comment("Chance that a plant grows on corrupted ground.")
                    .defineInRange("growthChance", 0.3, 0.0, 1.0);
            tallGrowthChance = builder
                    .comment("Chance that a grown plant is a tall one.")
                    .defineInRange("tallGrowthChance", 0.1, 0.0, 1.0);
            spawnTrees = builder
                    .comment("Whether trees grow on corrupted ground.")
                    .define("spawnTrees", true);
            // A chance of 0.01 is one tree per 100 candidate spots; by the descriptions it applies
            // only when treeSpacing is 1 or less, so with the default spacing of 7 it is not the
            // chance used.
            treeChance = builder
                    .comment("Chance that a tree grows on corrupted ground (without a spacing grid).")
                    .defineInRange("treeChance", 0.01, 0.0, 1.0);
            // A spacing of 7 gives one grid point per 7 × 7 = 49 columns; the range starts at 0,
            // and both 0 and 1 fall back to the plain treeChance.
            treeSpacing = builder
                    .comment("Spacing of the tree grid; 1 or less uses the plain tree chance.")
                    .defineInRange("treeSpacing", 7, 0, 64);
            builder.pop();

            builder.comment("Open areas & structure").push("openAreas");
            // At 0.1, about 1 in 10 grid points is left open, so with a spacing of 7 roughly 44 of
            // every 490 columns are grid points that still take a tree.
            treeClearingChance = builder
                    .comment("Chance that a tree grid point is left open as a clearing.")
                    .defineInRange("treeClearingChance", 0.1, 0.0, 1.0);
            builder.pop();

            builder.comment("Crown shyness").push("crownShyness");
            // A share from 0 to 1; at 0.05, about 1 part in 20 of the ground is left under canopy
            // gaps.
            treeCanopyGapChance = builder
                    .comment("Share of ground left as canopy gaps.")
                    .defineInRange("treeCanopyGapChance", 0.05, 0.0, 1.0);
            // Default 1 block within 0 to 8, where 0 leaves neighbouring crowns with no gap; the
            // height below sets how many crown layers keep the gap, 3 by default.
            crownShynessGap = builder
                    .comment("Gap kept between neighbouring tree crowns.")
                    .defineInRange("crownShynessGap", 1, 0, 8);
            crownShynessHeight = builder
                    .comment("Height of the crown layers that keep the gap.")
                    .defineInRange("crownShynessHeight", 3, 0, 32);
            builder.pop();

            builder.comment("Branches").push("branches");
            branchJointTaper = builder
                    .comment("Whether branch joints taper.")
                    .define("branchJointTaper", true);
            branchJointFill = builder
                    .comment("Whether branch joints are filled with stairs.")
                    .define("branchJointFill", true);
            builder.pop();

            builder.comment("Tree structure additions").push("treeStructureAdditions");
            spawnUndevelopedBush = builder
                    .comment("Whether undeveloped bushes grow.")
                    .define("spawnUndevelopedBush", true);
            // At 0.02, about 1 in 50 candidate spots grows an undeveloped bush, and only while
            // spawnUndevelopedBush is true.
            undevelopedBushChance = builder
                    .comment("Chance that an undeveloped bush grows.")
                    .defineInRange("undevelopedBushChance", 0.02, 0.0, 1.0);
            // Combined with floorCarpetPlantChance, a spot gets a carpet with chance 0.3 and a
            // carpet-form plant with 0.3 × 0.2 = 0.06.
            floorCarpetChance = builder
                    .comment("Chance of a lycopsid carpet on the forest floor.")
                    .defineInRange("floorCarpetChance", 0.3, 0.0, 1.0);
            floorCarpetPlantChance = builder
                    .comment("Chance that a carpet is a carpet-form lycopsid plant.")
                    .defineInRange("floorCarpetPlantChance", 0.2, 0.0, 1.0);
            builder.pop();

            // The section name forestFloor is what the file uses; the longer heading text is only
            // the comment attached to the section.
            builder.comment("Forest floor: lycopsids, medullosan seed-ferns, peat and fallen logs.").push("forestFloor");
            // Combined with floorUprightShare, a spot gets a lycopsid with chance 0.2, and an
            // upright one with 0.2 × 0.3 = 0.06.
            floorLycopsidChance = builder
                    .comment("Chance of a lycopsid on the forest floor.")
                    .defineInRange("floorLycopsidChance", 0.2, 0.0, 1.0);
            floorUprightShare = builder
                    .comment("Share of upright lycopsids.")
                    .defineInRange("floorUprightShare", 0.3, 0.0, 1.0);
            floorMedullosaChance = builder
                    .comment("Chance of a Medullosa seed-fern on the forest floor.")
                    .defineInRange("floorMedullosaChance", 0.02, 0.0, 1.0);
            // A spacing of 48 blocks is three chunks between peat patches; 0 switches peat off
            // entirely, so the pool chance below then has nothing to act on.
            floorPeatPatches = builder
                    .comment("Spacing of peat patches; 0 turns peat off.")
                    .defineInRange("floorPeatPatches", 48, 0, 1024);
            floorPeatPoolChance = builder
                    .comment("Chance of a pool in a peat patch.")
                    .defineInRange("floorPeatPoolChance", 0.2, 0.0, 1.0);
            // At 0.05 per chunk, one chunk in 20 gets a fallen log on average, about five logs
            // over a 10 by 10 chunk area.
            floorFallenLogChance = builder
                    .comment("Chance per chunk of a fallen log.")
                    .defineInRange("floorFallenLogChance", 0.05, 0.0, 1.0);
            builder.pop();

            builder.comment("Tree probabilities").push("treeProbabilities");
            undevelopedFruitChance = builder
                    .comment("Chance per leaf that an undeveloped fruit hangs from a tree.")
                    .defineInRange("undevelopedFruitChance", 0.02, 0.0, 1.0);
            // At 0.01 per leaf, giant trees carry undeveloped fruit at half the default rate of
            // ordinary trees, which use undevelopedFruitChance at 0.02.
            giantTreeUndevelopedFruitChance = builder
                    .comment("Chance per leaf that an undeveloped fruit hangs from a giant tree.")
                    .defineInRange("giantTreeUndevelopedFruitChance", 0.01, 0.0, 1.0);
            builder.pop();

            builder.comment("Epiphytes").push("epiphytes");
            spawnLeafClumps = builder
                    .comment("Whether leaf clumps grow.")
                    .define("spawnLeafClumps", true);
            // The plant and wall chances are separate keys; both apply only while spawnLeafClumps
            // is true, and at the defaults a plant is 2.5 times as likely to get a clump as a
            // wall.
            leafClumpChance = builder
                    .comment("Chance that a leaf clump grows on a plant.")
                    .defineInRange("leafClumpChance", 0.05, 0.0, 1.0);
            wallLeafClumpChance = builder
                    .comment("Chance that a leaf clump grows on a wall.")
                    .defineInRange("wallLeafClumpChance", 0.02, 0.0, 1.0);
            builder.pop();

            builder.comment("Ground cover").push("groundCover");
            // A multiplier from 0 to 1 where 1 leaves speed unchanged; at 0.6, a player walking at
            // the vanilla speed of about 4.3 blocks a second moves about 2.6 blocks a second
            // inside a bush, and 0 would stop movement.
            bushSlowMultiplier = builder
                    .comment("Movement multiplier inside overgrown bushes; 1 does not slow.")
                    .defineInRange("bushSlowMultiplier", 0.6, 0.0, 1.0);
            bushUndergrowthChance = builder
                    .comment("Chance of an overgrown bush in the undergrowth.")
                    .defineInRange("bushUndergrowthChance", 0.1, 0.0, 1.0);
            spawnGlowVines = builder
                    .comment("Whether glow vines grow.")
                    .define("spawnGlowVines", true);
            glowVinesChance = builder
                    .comment("Chance that a glow vine grows.")
                    .defineInRange("glowVinesChance", 0.05, 0.0, 1.0);
            // Ranges from 0 to 100; at the defaults, glowVinesChance of 0.05 times 3.0 gives 0.15
            // in caves, and values above 20 would push the product past 1.0.
            glowVinesCaveMultiplier = builder
                    .comment("Glow vine chance multiplier in caves.")
                    .defineInRange("glowVinesCaveMultiplier", 3.0, 0.0, 100.0);
            spawnMossLayer = builder
                    .comment("Whether moss layers grow.")
                    .define("spawnMossLayer", true);
            mossLayerChance = builder
                    .comment("Chance that a moss layer grows.")
                    .defineInRange("mossLayerChance", 0.1, 0.0, 1.0);
            spawnUnderwaterPlants = builder
                    .comment("Whether plants grow under water.")
                    .define("spawnUnderwaterPlants", true);
            // At 0.2, about 1 in 5 underwater spots grows a plant; this applies only while
            // spawnUnderwaterPlants is true.
            underwaterGrowthChance = builder
                    .comment("Chance that a plant grows under water.")
                    .defineInRange("underwaterGrowthChance", 0.2, 0.0, 1.0);
            builder.pop();

            // This section covers more than biome conversion: the swamp and jungle tree falls,
            // cave structures, cave arches and vine spans are all defined before its pop, so their
            // keys sit under biomeIntegratedGrowth.
            builder.comment("Biome-integrated growth").push("biomeIntegratedGrowth");
            convertToOvergrownBiome = builder
                    .comment("Whether corrupted chunks turn into the overgrown biome.")
                    .define("convertToOvergrownBiome", true);
            // A chunk has 16 × 16 = 256 columns, so the default 0.6 asks for 0.6 × 256 = 153.6
            // corrupted columns, in practice 154; 0.0 and 1.0 are both within range.
            overgrownBiomeThreshold = builder
                    .comment("Share of a chunk's 256 columns that must be corrupted before it turns into the overgrown biome.")
                    .defineInRange("overgrownBiomeThreshold", 0.6, 0.0, 1.0);
            overgrownBiomeEdgeSmoothing = builder
                    .comment("Whether overgrown biome edges are smoothed with noise.")
                    .define("overgrownBiomeEdgeSmoothing", true);
            // Ranges from 0 to 4 with 0.5 as default; it sets how wide the noise on edges is and
            // is separate from overgrownBiomeEdgeSmoothing, the switch for the smoothing itself.
            overgrownBiomeEdgeNoise = builder
                    .comment("Width of the noise on overgrown biome edges.")
                    .defineInRange("overgrownBiomeEdgeNoise", 0.5, 0.0, 4.0);
            // The default of 512 blocks is 32 chunks per region edge; the bounds run from 64
            // blocks, four chunks, to 8192 blocks, 512 chunks.
            overgrowthRegionSize = builder
                    .comment("Size of an overgrowth region, in blocks.")
                    .defineInRange("overgrowthRegionSize", 512, 64, 8192);
            // Given relative to the region size, the default 0.3 on a 512-block region is 0.3 ×
            // 512 = 153.6 blocks of border warp; the upper bound of 2.0 allows warp twice the
            // region size.
            overgrowthRegionWarp = builder
                    .comment("Warp of overgrowth region borders, relative to the region size.")
                    .defineInRange("overgrowthRegionWarp", 0.3, 0.0, 2.0);
            // The default of 256 blocks is 16 chunks around world spawn; 0 is the value that turns
            // the jungle zone off.
            spawnJungleRadius = builder
                    .comment("Radius around world spawn that is always jungle overgrowth; 0 turns it off.")
                    .defineInRange("spawnJungleRadius", 256, 0, 10000);
            // The default blend of 16 blocks is one chunk wide; 0 is within range.
            overgrowthRegionBlend = builder
                    .comment("Width of the blend between overgrowth regions, in blocks.")
                    .defineInRange("overgrowthRegionBlend", 16, 0, 256);
            // The three variant weights are read as a share of their sum: at 2, 1 and 1 the jungle
            // takes 2 / 4 = 50 percent and each swamp variant 25 percent. Each weight may be 0, so
            // the three can also all be set to 0 at once.
            overgrowthVariantWeightJungle = builder
                    .comment("Weight of the jungle overgrowth variant.")
                    .defineInRange("overgrowthVariantWeightJungle", 2.0, 0.0, 100.0);
            overgrowthVariantWeightSwamp = builder
                    .comment("Weight of the swamp overgrowth variant.")
                    .defineInRange("overgrowthVariantWeightSwamp", 1.0, 0.0, 100.0);
            overgrowthVariantWeightFungalSwamp = builder
                    .comment("Weight of the fungal swamp overgrowth variant.")
                    .defineInRange("overgrowthVariantWeightFungalSwamp", 1.0, 0.0, 100.0);
            // At 1.5, the default growthChance of 0.3 becomes 0.45 in swamps; values near 100
            // drive the product well past 1.0.
            swampGrowthChanceMultiplier = builder
                    .comment("Plant growth chance multiplier in swamps.")
                    .defineInRange("swampGrowthChanceMultiplier", 1.5, 0.0, 100.0);
            // At 2.0, the plain treeChance of 0.01 becomes 0.02 in fungal swamps, one tree per 50
            // spots instead of 100.
            fungalSwampTreeChanceMultiplier = builder
                    .comment("Tree chance multiplier in fungal swamps.")
                    .defineInRange("fungalSwampTreeChanceMultiplier", 2.0, 0.0, 100.0);
            swampTreeFall = builder
                    .comment("Whether trees fall in swamps.")
                    .define("swampTreeFall", true);
            // Combined with swampFallenTreeMossChance, a swamp tree falls with chance 0.1 and
            // falls with moss on it with 0.1 × 0.5 = 0.05.
            swampFallenTreeChance = builder
                    .comment("Chance that a swamp tree falls.")
                    .defineInRange("swampFallenTreeChance", 0.1, 0.0, 1.0);
            swampFallenTreeMossChance = builder
                    .comment("Chance that moss grows on a fallen swamp tree.")
                    .defineInRange("swampFallenTreeMossChance", 0.5, 0.0, 1.0);
            // One tree per tick is at most 20 falls a second; 0 is within range and stops swamp
            // trees from being felled.
            swampTreeFallPerTick = builder
                    .comment("Most swamp trees felled per tick.")
                    .defineInRange("swampTreeFallPerTick", 1, 0, 64);
            // Jungle falls are off by default, so jungleFallenTreeChance below has no effect until
            // this is set to true.
            jungleTreeFall = builder
                    .comment("Whether trees fall in jungles.")
                    .define("jungleTreeFall", false);
            jungleFallenTreeChance = builder
                    .comment("Chance that a jungle tree falls.")
                    .defineInRange("jungleFallenTreeChance", 0.05, 0.0, 1.0);
            swampNoBushes = builder
                    .comment("Whether no bushes grow in swamps.")
                    .define("swampNoBushes", true);
            // By the description this is the chance a root arch over water is kept: at 0.25 one in
            // four survives, so with corruptionArchChance of 0.002 arches over water end up at
            // 0.0005 per step, one in 2000.
            waterArchChanceMultiplier = builder
                    .comment("Chance that a root arch over water is kept.")
                    .defineInRange("waterArchChanceMultiplier", 0.25, 0.0, 1.0);
            caveGrowth = builder
                    .comment("Whether corruption grows its own structures in caves.")
                    .define("caveGrowth", true);
            // Default 8 blocks within 0 to 256; at 0 a spot just below the surface already counts
            // as cave.
            caveDepthMargin = builder
                    .comment("Blocks below the surface before a spot counts as cave.")
                    .defineInRange("caveDepthMargin", 8, 0, 256);
            // At 0.02, about 1 in 50 candidate cave spots grows a structure; 0 turns them off, and
            // arches share the structure roll through caveArchWeight.
            caveStructureChance = builder
                    .comment("Chance that a cave structure grows; 0 turns them off.")
                    .defineInRange("caveStructureChance", 0.02, 0.0, 1.0);
            caveArchWeight = builder
                    .comment("Weight of arches among cave structures.")
                    .defineInRange("caveArchWeight", 1, 0, 100);
            // Root arches grow in swamp caves whatever this is set to; this switch adds jungle
            // caves, and it defaults to false.
            caveRootArchInJungle = builder
                    .comment("Whether root arches also grow in jungle caves (they always do in swamps).")
                    .define("caveRootArchInJungle", false);
            caveStructurePlantChance = builder
                    .comment("Chance that a plant grows on a cave structure.")
                    .defineInRange("caveStructurePlantChance", 0.3, 0.0, 1.0);
            // Cave arch span runs from 4 to 12 at the defaults; both bounds share the range 2 to
            // 64, so a cave arch never spans fewer than 2 blocks.
            caveArchMinSpan = builder
                    .comment("Shortest cave arch.")
                    .defineInRange("caveArchMinSpan", 4, 2, 64);
            caveArchMaxSpan = builder
                    .comment("Longest cave arch.")
                    .defineInRange("caveArchMaxSpan", 12, 2, 64);
            // The sag is per block of span: a 12-block arch at 0.2 sags 12 × 0.2 = 2.4 blocks, and
            // a 4-block one 0.8.
            caveArchDip = builder
                    .comment("Sag of a cave arch per block of span.")
                    .defineInRange("caveArchDip", 0.2, 0.0, 2.0);
            // Cave arch thickness runs from 1 to 2 at the defaults; both share the range 0 to 8,
            // so unlike root arches a thickness of 0 is accepted.
            caveArchMinThickness = builder
                    .comment("Thinnest cave arch.")
                    .defineInRange("caveArchMinThickness", 1, 0, 8);
            caveArchMaxThickness = builder
                    .comment("Thickest cave arch.")
                    .defineInRange("caveArchMaxThickness", 2, 0, 8);
            // At 0.5, half of all cave arches are vine arches; their sag is 0.3 per block, so a
            // 12-block vine arch sags 3.6 blocks against 2.4 for a plain one.
            caveVineArchShare = builder
                    .comment("Share of cave arches that are vine arches.")
                    .defineInRange("caveVineArchShare", 0.5, 0.0, 1.0);
            caveVineArchDip = builder
                    .comment("Sag of a cave vine arch per block of span.")
                    .defineInRange("caveVineArchDip", 0.3, 0.0, 2.0);
            // Leaf radius 1 within 0 to 4, and each block within that radius gets a leaf with
            // chance 0.5, so at the defaults about half the spots around a vine arch hold leaves.
            caveVineArchLeafRadius = builder
                    .comment("Radius of the leaves around a cave vine arch.")
                    .defineInRange("caveVineArchLeafRadius", 1, 0, 4);
            caveVineArchLeafChance = builder
                    .comment("Chance of a leaf block around a cave vine arch.")
                    .defineInRange("caveVineArchLeafChance", 0.5, 0.0, 1.0);
            vineSpan = builder
                    .comment("Whether vines span gaps between walls.")
                    .define("vineSpan", true);
            // At the defaults vine spans are three times as likely in caves, 0.03 against 0.01,
            // and both apply only while vineSpan is true.
            vineSpanChance = builder
                    .comment("Chance that a vine span grows.")
                    .defineInRange("vineSpanChance", 0.01, 0.0, 1.0);
            vineSpanCaveChance = builder
                    .comment("Chance that a vine span grows in a cave.")
                    .defineInRange("vineSpanCaveChance", 0.03, 0.0, 1.0);
            // Spans keep 8 blocks apart and bridge gaps of 4 to 16 blocks; the gap bounds share
            // the range 1 to 64, and the spacing may be 0.
            vineSpanSpacing = builder
                    .comment("Least distance between two vine spans.")
                    .defineInRange("vineSpanSpacing", 8, 0, 128);
            vineSpanMinGap = builder
                    .comment("Narrowest gap a vine spans.")
                    .defineInRange("vineSpanMinGap", 4, 1, 64);
            vineSpanMaxGap = builder
                    .comment("Widest gap a vine spans.")
                    .defineInRange("vineSpanMaxGap", 16, 1, 64);
            builder.pop();

            builder.comment("Overgrowth biome conversion").push("overgrowthBiomeConversion");
            // Easy to confuse with convertToOvergrownBiome: that key turns corrupted chunks into
            // the overgrown biome, while this one, in its own section, turns overgrown chunks into
            // their variant biome. They are separate keys and can be set independently.
            convertToOvergrowthBiome = builder
                    .comment("Whether overgrown chunks turn into their overgrowth variant biome.")
                    .define("convertToOvergrowthBiome", true);
            builder.pop();

            builder.comment("Overgrowth biome scan").push("overgrowthBiomeScan");
            // The default of 100 ticks is a scan every 5 seconds; the upper bound of 72000 ticks
            // is one hour.
            overgrowthBiomeScanIntervalTicks = builder
                    .comment("Ticks between overgrowth biome scans.")
                    .defineInRange("overgrowthBiomeScanIntervalTicks", 100, 1, 72000);
            // A radius of 2 chunks covers a 5 by 5 square of 25 chunks around each player if the
            // scan covers the square; at most 4 of those convert per scan by default.
            overgrowthBiomeScanRadiusChunks = builder
                    .comment("Radius in chunks scanned around each player.")
                    .defineInRange("overgrowthBiomeScanRadiusChunks", 2, 1, 32);
            overgrowthBiomeMaxConvertsPerScan = builder
                    .comment("Most chunks converted per scan.")
                    .defineInRange("overgrowthBiomeMaxConvertsPerScan", 4, 1, 1024);
            // After a conversion a chunk waits 6000 ticks, five minutes, before it is scanned
            // again; a chunk that did not convert waits 1200 ticks, one minute. Both may be 0.
            overgrowthBiomeRescanTicks = builder
                    .comment("Ticks before a converted chunk is scanned again.")
                    .defineInRange("overgrowthBiomeRescanTicks", 6000, 0, 10000000);
            overgrowthBiomeMissRescanTicks = builder
                    .comment("Ticks before a chunk that was not converted is scanned again.")
                    .defineInRange("overgrowthBiomeMissRescanTicks", 1200, 0, 10000000);
            builder.pop();

            builder.comment("Overgrown-biome creep").push("biomeCreep");
            overgrownBiomeCreep = builder
                    .comment("Whether the overgrown biome creeps into neighbouring chunks.")
                    .define("overgrownBiomeCreep", true);
            // The default of 100 ticks runs a creep pass every 5 seconds; each pass makes 16 edge
            // attempts and sweeps 2 chunks at the defaults.
            overgrownBiomeCreepIntervalTicks = builder
                    .comment("Ticks between overgrown biome creep passes.")
                    .defineInRange("overgrownBiomeCreepIntervalTicks", 100, 1, 72000);
            overgrownBiomeCreepAttempts = builder
                    .comment("Edge attempts per creep pass; 0 turns the edge bleed off.")
                    .defineInRange("overgrownBiomeCreepAttempts", 16, 0, 4096);
            // The default of 40 blocks is two and a half chunks around each player; the lower
            // bound of 1 keeps the area from being empty.
            overgrownBiomeCreepRadius = builder
                    .comment("Radius in blocks around each player that the creep works in.")
                    .defineInRange("overgrownBiomeCreepRadius", 40, 1, 1024);
            // Both this margin and overgrownBiomeCreepAttempts turn the edge bleed off at 0, so
            // either one alone is enough to stop it.
            overgrownBiomeCreepMargin = builder
                    .comment("Blocks the creep bleeds past the biome edge; 0 turns the edge bleed off.")
                    .defineInRange("overgrownBiomeCreepMargin", 4, 0, 64);
            overgrownBiomeCreepChunksPerTick = builder
                    .comment("Chunks swept per creep pass; 0 turns the sweep off.")
                    .defineInRange("overgrownBiomeCreepChunksPerTick", 2, 0, 256);
            // With 2 chunks swept per pass and at most 8 conversions each, a pass converts at most
            // 16 blocks through the sweep, at most 3.2 blocks a second at the 100-tick default
            // interval.
            overgrownBiomeCreepMaxConversionsPerChunk = builder
                    .comment("Most blocks converted per chunk per sweep.")
                    .defineInRange("overgrownBiomeCreepMaxConversionsPerChunk", 8, 0, 256);
            overgrownBiomeCreepSurfaceDepth = builder
                    .comment("Depth below the surface the creep looks for blocks to convert.")
                    .defineInRange("overgrownBiomeCreepSurfaceDepth", 4, 0, 64);
            // Read as the description gives it, a frontier column's chance is 0.05 plus 0.1 per
            // corrupted neighbour: 0.35 with three neighbours and 0.85 with eight. Both bounds
            // reach 1.0, so high settings can add up past certainty.
            overgrownBiomeCreepFrontierBaseChance = builder
                    .comment("Base chance that a frontier column converts.")
                    .defineInRange("overgrownBiomeCreepFrontierBaseChance", 0.05, 0.0, 1.0);
            overgrownBiomeCreepFrontierChancePerNeighbor = builder
                    .comment("Extra chance per corrupted neighbour of a frontier column.")
                    .defineInRange("overgrownBiomeCreepFrontierChancePerNeighbor", 0.1, 0.0, 1.0);
            // A chunk with work left is swept again after 200 ticks, ten seconds; a finished chunk
            // waits 2400 ticks, two minutes, before its next sweep.
            overgrownBiomeCreepRescanTicks = builder
                    .comment("Ticks before a chunk with work left is swept again.")
                    .defineInRange("overgrownBiomeCreepRescanTicks", 200, 0, 10000000);
            overgrownBiomeCreepCleanRescanTicks = builder
                    .comment("Ticks before a finished chunk is swept again.")
                    .defineInRange("overgrownBiomeCreepCleanRescanTicks", 2400, 0, 10000000);
            builder.pop();

            builder.comment("Deep corruption sweep of creep chunks").push("deepCreepSweep");
            // The deep sweep defaults to on and to 1 chunk per pass; its 64 blocks at a chance of
            // 0.5 corrupt about 32 blocks per visited chunk.
            overgrownBiomeCreepDeepCorruption = builder
                    .comment("Whether the creep also corrupts below the surface.")
                    .define("overgrownBiomeCreepDeepCorruption", true);
            overgrownBiomeCreepDeepChunksPerTick = builder
                    .comment("Chunks deepened per creep pass; 0 turns deepening off.")
                    .defineInRange("overgrownBiomeCreepDeepChunksPerTick", 1, 0, 256);
            overgrownBiomeCreepDeepBlocksPerChunk = builder
                    .comment("Blocks corrupted per deepened chunk.")
                    .defineInRange("overgrownBiomeCreepDeepBlocksPerChunk", 64, 0, 65536);
            // The lower bound of 1 means each visit deepens at least one layer; with 2 layers per
            // visit and a rescan after 1200 ticks, one minute, a chunk gains two layers a minute
            // at most.
            overgrownBiomeCreepDeepLayersPerVisit = builder
                    .comment("Layers deepened per visit.")
                    .defineInRange("overgrownBiomeCreepDeepLayersPerVisit", 2, 1, 64);
            overgrownBiomeCreepDeepChance = builder
                    .comment("Chance that a deep block is corrupted.")
                    .defineInRange("overgrownBiomeCreepDeepChance", 0.5, 0.0, 1.0);
            overgrownBiomeCreepDeepRescanTicks = builder
                    .comment("Ticks before a deepened chunk is visited again.")
                    .defineInRange("overgrownBiomeCreepDeepRescanTicks", 1200, 0, 10000000);
            builder.pop();

            builder.comment("Build corrosion").push("corrosion");
            // Corrosion runs every 200 ticks, ten seconds; each pass visits 4 chunks and 16
            // candidate blocks per chunk, at most 64 candidates a pass.
            buildCorrosion = builder
                    .comment("Whether player builds in overgrown chunks corrode.")
                    .define("buildCorrosion", true);
            buildCorrosionIntervalTicks = builder
                    .comment("Ticks between build corrosion passes.")
                    .defineInRange("buildCorrosionIntervalTicks", 200, 1, 72000);
            buildCorrosionChunksPerPass = builder
                    .comment("Chunks visited per build corrosion pass; 0 turns it off.")
                    .defineInRange("buildCorrosionChunksPerPass", 4, 0, 256);
            buildCorrosionBlocksPerChunk = builder
                    .comment("Candidate blocks per chunk per pass.")
                    .defineInRange("buildCorrosionBlocksPerChunk", 16, 0, 4096);
            // Read as the description gives it, a block's chance is 0.01 plus 0.05 per corroded
            // neighbour: 0.16 with three corroded neighbours. A block with none uses the seed
            // chance of 0.002, one in 500.
            buildCorrosionBaseChance = builder
                    .comment("Base chance that a build block corrodes.")
                    .defineInRange("buildCorrosionBaseChance", 0.01, 0.0, 1.0);
            buildCorrosionChancePerNeighbor = builder
                    .comment("Extra chance per corroded neighbour.")
                    .defineInRange("buildCorrosionChancePerNeighbor", 0.05, 0.0, 1.0);
            buildCorrosionSeedChance = builder
                    .comment("Chance that corrosion starts on a block with no corroded neighbour.")
                    .defineInRange("buildCorrosionSeedChance", 0.002, 0.0, 1.0);
            // A block has six face neighbours, which is why the range stops at 6; at the default
            // only a block with all six faces against solid blocks counts as buried.
            buildCorrosionBuriedNeighbors = builder
                    .comment("Solid neighbours at which a block counts as buried and is skipped.")
                    .defineInRange("buildCorrosionBuriedNeighbors", 6, 0, 6);
            // A chunk with nothing to corrode waits 6000 ticks, five minutes, before its next
            // visit; 0 is within range.
            buildCorrosionIdleRescanTicks = builder
                    .comment("Ticks before a chunk with nothing to corrode is visited again.")
                    .defineInRange("buildCorrosionIdleRescanTicks", 6000, 0, 10000000);
            buildCorrosionInOvergrowthStage = builder
                    .comment("Whether build corrosion also runs in the overgrowth stage.")
                    .define("buildCorrosionInOvergrowthStage", true);
            builder.pop();

            // Besides vine settings this section also holds the corpse tendril counts and the
            // giant tree placement entries, so their keys begin with vines.
            builder.comment("Vines").push("vines");
            spawnConnectingVines = builder
                    .comment("Whether vines connect neighbouring trees.")
                    .define("spawnConnectingVines", true);
            // Defaults to false, so at the defaults trees get spanning vines rather than climbing
            // vines.
            vineClimb = builder
                    .comment("Whether trees get climbing vines instead of spanning vines.")
                    .define("vineClimb", false);
            canopyVineChance = builder
                    .comment("Chance per tree of canopy vines.")
                    .defineInRange("canopyVineChance", 0.3, 0.0, 1.0);
            // By hand 1.5 seconds is 30 ticks; with shears 0.25 seconds is 5 ticks, six times
            // faster. Both ranges run from 0 to 60 seconds.
            vineHandBreakSeconds = builder
                    .comment("Seconds to break a vine by hand.")
                    .defineInRange("vineHandBreakSeconds", 1.5, 0.0, 60.0);
            vineShearsBreakSeconds = builder
                    .comment("Seconds to break a vine with shears.")
                    .defineInRange("vineShearsBreakSeconds", 0.25, 0.0, 60.0);
            // Combined with vineChance, a tree gets vines with chance 0.5 and each of its possible
            // vines forms with 0.5 more, so a single vine slot is filled with 0.5 × 0.5 = 0.25.
            vinePerTreeChance = builder
                    .comment("Chance per tree that it gets vines.")
                    .defineInRange("vinePerTreeChance", 0.5, 0.0, 1.0);
            vineChance = builder
                    .comment("Chance of each vine of a tree.")
                    .defineInRange("vineChance", 0.5, 0.0, 1.0);
            vineExistingVineTargetChance = builder
                    .comment("Chance that a vine ends on an existing vine.")
                    .defineInRange("vineExistingVineTargetChance", 0.2, 0.0, 1.0);
            // The margin is a share of the vine's length taken off each end: on a 10-block vine,
            // 0.2 leaves the middle 6 blocks as targets. The upper bound of 0.5 stops the two
            // margins from overlapping.
            vineExistingVineTargetEndMargin = builder
                    .comment("Share of an existing vine at each end that a new vine does not attach to.")
                    .defineInRange("vineExistingVineTargetEndMargin", 0.2, 0.0, 0.5);
            // Per tree the count runs from 1 to 4 at the defaults, with vineMaxPerTree defined
            // further down in the same section; both ranges are 0 to 64.
            vineMinPerTree = builder
                    .comment("Fewest vines per tree.")
                    .defineInRange("vineMinPerTree", 1, 0, 64);
            // Natural vines run from 4 to 16 blocks; a player can place a liana up to 24 blocks,
            // longer than any natural vine at the defaults.
            vineMinLength = builder
                    .comment("Shortest vine.")
                    .defineInRange("vineMinLength", 4, 1, 64);
            vineMaxLength = builder
                    .comment("Longest vine.")
                    .defineInRange("vineMaxLength", 16, 1, 64);
            vinePlaceMaxLength = builder
                    .comment("Longest liana a player can place.")
                    .defineInRange("vinePlaceMaxLength", 24, 1, 64);
            vineMaxHeightDiff = builder
                    .comment("Largest height difference between the ends of a vine.")
                    .defineInRange("vineMaxHeightDiff", 6, 0, 64);
            // A vine's ends sit between 2 and 24 blocks above the ground and differ in height by
            // at most 6; the clearance bounds share none of their upper limits, 64 and 256.
            vineMinGroundClearance = builder
                    .comment("Least height of a vine's ends above the ground.")
                    .defineInRange("vineMinGroundClearance", 2, 0, 64);
            vineMaxGroundClearance = builder
                    .comment("Most height of a vine's ends above the ground.")
                    .defineInRange("vineMaxGroundClearance", 24, 0, 256);
            // The bands split heights at 2 and 5: low up to 2, middle up to 5, canopy above that.
            // Their weights below, 0.2, 0.5 and 0.3, add to 1.0 at the defaults.
            vineHeightBandLowMax = builder
                    .comment("Top of the low (trunk) height band.")
                    .defineInRange("vineHeightBandLowMax", 2, 0, 256);
            vineHeightBandMidMax = builder
                    .comment("Top of the middle (understory) height band.")
                    .defineInRange("vineHeightBandMidMax", 5, 0, 256);
            vineHeightWeightLow = builder
                    .comment("Weight of vine ends in the low band.")
                    .defineInRange("vineHeightWeightLow", 0.2, 0.0, 100.0);
            vineHeightWeightMid = builder
                    .comment("Weight of vine ends in the middle band.")
                    .defineInRange("vineHeightWeightMid", 0.5, 0.0, 100.0);
            vineHeightWeightHigh = builder
                    .comment("Weight of vine ends in the canopy.")
                    .defineInRange("vineHeightWeightHigh", 0.3, 0.0, 100.0);
            // Vines of 8 blocks or more come in stacks of 2 to 4; both count bounds are limited to
            // 2 through 6, matching the five weight entries below, one for each count.
            vineStackLengthThreshold = builder
                    .comment("Vine length from which vines come in stacks.")
                    .defineInRange("vineStackLengthThreshold", 8, 0, 64);
            vineStackMinCount = builder
                    .comment("Fewest vines in a stack.")
                    .defineInRange("vineStackMinCount", 2, 2, 6);
            vineStackMaxCount = builder
                    .comment("Most vines in a stack.")
                    .defineInRange("vineStackMaxCount", 4, 2, 6);
            // The five count weights add to 1.0 at the defaults. If only counts from the minimum
            // to the maximum are drawn, the weights for 2, 3 and 4, 0.4, 0.3 and 0.15, scale to
            // about 47, 35 and 18 percent.
            vineStackCountWeight2 = builder
                    .comment("Weight of stacks of 2 vines.")
                    .defineInRange("vineStackCountWeight2", 0.4, 0.0, 100.0);
            vineStackCountWeight3 = builder
                    .comment("Weight of stacks of 3 vines.")
                    .defineInRange("vineStackCountWeight3", 0.3, 0.0, 100.0);
            vineStackCountWeight4 = builder
                    .comment("Weight of stacks of 4 vines.")
                    .defineInRange("vineStackCountWeight4", 0.15, 0.0, 100.0);
            vineStackCountWeight5 = builder
                    .comment("Weight of stacks of 5 vines.")
                    .defineInRange("vineStackCountWeight5", 0.1, 0.0, 100.0);
            vineStackCountWeight6 = builder
                    .comment("Weight of stacks of 6 vines.")
                    .defineInRange("vineStackCountWeight6", 0.05, 0.0, 100.0);
            vineNestedCrossChance = builder
                    .comment("Chance that a stacked vine crosses another.")
                    .defineInRange("vineNestedCrossChance", 0.2, 0.0, 1.0);
            // The four tier weights, 0.3, 0.3, 0.2 and 0.1, add to 0.9 at the defaults; as shares
            // of that sum, about one in three picks shares a start anchor and one in nine is third
            // tier.
            vineSecondTierShareStartWeight = builder
                    .comment("Weight of second-tier vines sharing the start anchor.")
                    .defineInRange("vineSecondTierShareStartWeight", 0.3, 0.0, 100.0);
            vineSecondTierShareEndWeight = builder
                    .comment("Weight of second-tier vines sharing the end anchor.")
                    .defineInRange("vineSecondTierShareEndWeight", 0.3, 0.0, 100.0);
            vineSecondTierFloatingWeight = builder
                    .comment("Weight of floating second-tier vines.")
                    .defineInRange("vineSecondTierFloatingWeight", 0.2, 0.0, 100.0);
            vineThirdTierWeight = builder
                    .comment("Weight of third-tier vines.")
                    .defineInRange("vineThirdTierWeight", 0.1, 0.0, 100.0);
            // Third-tier vines need a stack of at least 3 at the default; the range tops out at 6,
            // the largest stack vineStackMaxCount allows.
            vineThirdTierMinDuplicateCount = builder
                    .comment("Stack size from which third-tier vines may grow.")
                    .defineInRange("vineThirdTierMinDuplicateCount", 3, 0, 6);
            vineMaxPerTree = builder
                    .comment("Most vines per tree.")
                    .defineInRange("vineMaxPerTree", 4, 0, 64);
            // Sag runs from 1 to 4 blocks at the defaults; both bounds share the range 0 to 16.
            vineSagMin = builder
                    .comment("Least sag of a vine.")
                    .defineInRange("vineSagMin", 1, 0, 16);
            vineSagMax = builder
                    .comment("Most sag of a vine.")
                    .defineInRange("vineSagMax", 4, 0, 16);
            vineDroopLightChance = builder
                    .comment("Chance that a vine's droop carries a light.")
                    .defineInRange("vineDroopLightChance", 0.1, 0.0, 1.0);
            // Light levels in the game run from 0 to 15, which is why the range ends at 15;
            // combined with vineDroopLightChance, one droop in 10 carries a light of level 10 at
            // the defaults.
            vineDroopLightLevel = builder
                    .comment("Light level of a vine's droop light; 0 turns it off.")
                    .defineInRange("vineDroopLightLevel", 10, 0, 15);
            // A check every 200 ticks with a chance of 0.1 means about 10 checks, 2000 ticks or
            // 100 seconds, before a given fruit ripens on average; 0 turns ripening off.
            vineFruitRipenIntervalTicks = builder
                    .comment("Ticks between vine fruit ripening checks; 0 turns ripening off.")
                    .defineInRange("vineFruitRipenIntervalTicks", 200, 0, 72000);
            vineFruitRipenChance = builder
                    .comment("Chance per check that a vine fruit ripens.")
                    .defineInRange("vineFruitRipenChance", 0.1, 0.0, 1.0);
            // A corrupted corpse starts with 2 tendrils and is capped at 4 active ones; unlike
            // tendrilMaxActive, this cap may be set to 0.
            corpseTendrilInitialCount = builder
                    .comment("Tendrils a corrupted corpse starts with.")
                    .defineInRange("corpseTendrilInitialCount", 2, 0, 64);
            corpseTendrilMaxActive = builder
                    .comment("Most active tendrils of a corrupted corpse.")
                    .defineInRange("corpseTendrilMaxActive", 4, 0, 256);
            // At 64 blocks per tick a growing giant tree places up to 1280 blocks a second, so a
            // tree of 100,000 blocks needs about 78 seconds; the lower bound of 1 keeps growth
            // from stalling.
            giantTreeBlocksPerTick = builder
                    .comment("Blocks placed per tick while a giant tree grows.")
                    .defineInRange("giantTreeBlocksPerTick", 64, 1, 65536);
            giantTreeAsyncPlan = builder
                    .comment("Whether giant tree plans are made off the server thread.")
                    .define("giantTreeAsyncPlan", true);
            // The default of 256 blocks is 16 chunks between giant trees; by its description,
            // giantTreeSaplingForceGrowth in the next section lets sapling-grown trees skip this
            // spacing.
            giantTreeMinSpacing = builder
                    .comment("Least distance between two giant trees.")
                    .defineInRange("giantTreeMinSpacing", 256, 0, 10000);
            builder.pop();

            builder.comment("Giant tree sapling growth and inner hive chamber").push("giantTreeChamber");
            giantTreeSaplingForceGrowth = builder
                    .comment("Whether a giant tree grown from a sapling skips the spacing and enclosure checks.")
                    .define("giantTreeSaplingForceGrowth", true);
            giantTreeHiveChamber = builder
                    .comment("Whether giant trees get an inner hive chamber.")
                    .define("giantTreeHiveChamber", true);
            // With the chamber centre 30 blocks down and a radius of 8, the cavity's top reaches
            // to about 22 blocks below the ground, and the 2-block bark shell to about 20.
            giantTreeHiveChamberRadius = builder
                    .comment("Radius of the hive chamber.")
                    .defineInRange("giantTreeHiveChamberRadius", 8, 1, 64);
            giantTreeHiveChamberTrunkMargin = builder
                    .comment("Blocks the hive chamber reaches past the trunk base.")
                    .defineInRange("giantTreeHiveChamberTrunkMargin", 3, 0, 32);
            giantTreeHiveChamberDepth = builder
                    .comment("Depth of the hive chamber centre below the ground.")
                    .defineInRange("giantTreeHiveChamberDepth", 30, 0, 256);
            giantTreeHiveChamberBarkThickness = builder
                    .comment("Thickness of the bark shell around the hive chamber.")
                    .defineInRange("giantTreeHiveChamberBarkThickness", 2, 1, 16);
            builder.pop();

            builder.comment("Hive node timing and geometry").push("hiveNode");
            // A pulse every 100 ticks is one every 5 seconds; the upper bound of 72000 ticks is
            // one hour.
            hiveNodePulseIntervalTicks = builder
                    .comment("Ticks between pulses of a hive node.")
                    .defineInRange("hiveNodePulseIntervalTicks", 100, 1, 72000);
            // The offset counts from the chamber centre and may be negative, down to -64, to place
            // the node below the centre; the node's cavity radius of 3 sits inside the chamber
            // radius of 8 at the defaults.
            hiveNodeHeightOffset = builder
                    .comment("Height of the hive node above the hive chamber centre.")
                    .defineInRange("hiveNodeHeightOffset", 0, -64, 64);
            hiveNodeCavityRadius = builder
                    .comment("Radius of the cavity around the hive node.")
                    .defineInRange("hiveNodeCavityRadius", 3, 1, 32);
            builder.pop();

            builder.comment("Ritual chamber geometry").push("ritualChamber");
            // A half width of 5 gives a chamber 11 blocks wide when centred on one block column;
            // the height of 6 is a full height, not a half.
            hiveRitualChamberHalfWidth = builder
                    .comment("Half width of the ritual chamber.")
                    .defineInRange("hiveRitualChamberHalfWidth", 5, 1, 32);
            hiveRitualChamberHeight = builder
                    .comment("Height of the ritual chamber.")
                    .defineInRange("hiveRitualChamberHeight", 6, 1, 64);
            builder.pop();

            builder.comment("Entrance tunnel shaping").push("hiveTunnel");
            // A radius of 2.0 gives a tunnel about 4 blocks across; the lower bound of 0.5 keeps
            // at least a one-block bore.
            hiveTunnelRadius = builder
                    .comment("Radius of the hive entrance tunnel.")
                    .defineInRange("hiveTunnelRadius", 2.0, 0.5, 16.0);
            hiveTunnelWinding = builder
                    .comment("How far the hive entrance tunnel winds.")
                    .defineInRange("hiveTunnelWinding", 0.5, 0.0, 4.0);
            hiveTunnelTurns = builder
                    .comment("Turns of the hive entrance tunnel.")
                    .defineInRange("hiveTunnelTurns", 1.5, 0.0, 16.0);
            hiveTunnelGrassChance = builder
                    .comment("Chance of grass in the hive entrance tunnel.")
                    .defineInRange("hiveTunnelGrassChance", 0.3, 0.0, 1.0);
            // Both elevation bounds accept values down to -64, so the tunnel entrance may sit
            // below the ground; the defaults place it from 0 to 4 blocks up.
            hiveTunnelEntranceElevationMin = builder
                    .comment("Lowest height of the tunnel entrance above the ground.")
                    .defineInRange("hiveTunnelEntranceElevationMin", 0, -64, 256);
            hiveTunnelEntranceElevationMax = builder
                    .comment("Highest height of the tunnel entrance above the ground.")
                    .defineInRange("hiveTunnelEntranceElevationMax", 4, -64, 256);
            builder.pop();

            builder.comment("Giant Tree structure extras (vegetation abundance)").push("giantTreeExtras");
            // At the defaults a spot on the tree holds a plant with chance 0.3, on a root with 0.1
            // and glow lichen with 0.05.
            giantTreePlantChance = builder
                    .comment("Chance of a plant on a giant tree.")
                    .defineInRange("giantTreePlantChance", 0.3, 0.0, 1.0);
            giantTreeRootPlantChance = builder
                    .comment("Chance of a plant on a giant tree root.")
                    .defineInRange("giantTreeRootPlantChance", 0.1, 0.0, 1.0);
            giantTreeGlowLichenChance = builder
                    .comment("Chance of glow lichen on a giant tree.")
                    .defineInRange("giantTreeGlowLichenChance", 0.05, 0.0, 1.0);
            builder.pop();

            builder.comment("Chlorophyllite").push("chlorophyllite");
            // Each giant tree holds 2 to 5 nodes at the defaults. Measured from block centres, a
            // radius of 1.5 covers a 3 by 3 by 3 cube minus its 8 corners, which lie about 1.73
            // away, so 19 blocks per node.
            giantTreeChlorophylliteNodesMin = builder
                    .comment("Fewest chlorophyllite nodes in a giant tree.")
                    .defineInRange("giantTreeChlorophylliteNodesMin", 2, 0, 64);
            giantTreeChlorophylliteNodesMax = builder
                    .comment("Most chlorophyllite nodes in a giant tree.")
                    .defineInRange("giantTreeChlorophylliteNodesMax", 5, 0, 64);
            giantTreeChlorophylliteNodeRadius = builder
                    .comment("Radius of a chlorophyllite node.")
                    .defineInRange("giantTreeChlorophylliteNodeRadius", 1.5, 0.5, 8.0);
            builder.pop();

            builder.comment("Hardened Sap Crystal").push("hardenedSapCrystal");
            // Only half of all giant trees hold sap crystal at the default. A radius of 1.0 from a
            // block centre reaches the centre block and its six face neighbours, 7 blocks per
            // node.
            giantTreeHardenedSapCrystalChance = builder
                    .comment("Chance that a giant tree holds hardened sap crystal.")
                    .defineInRange("giantTreeHardenedSapCrystalChance", 0.5, 0.0, 1.0);
            giantTreeHardenedSapCrystalNodesMin = builder
                    .comment("Fewest hardened sap crystal nodes.")
                    .defineInRange("giantTreeHardenedSapCrystalNodesMin", 1, 0, 64);
            giantTreeHardenedSapCrystalNodesMax = builder
                    .comment("Most hardened sap crystal nodes.")
                    .defineInRange("giantTreeHardenedSapCrystalNodesMax", 3, 0, 64);
            giantTreeHardenedSapCrystalNodeRadius = builder
                    .comment("Radius of a hardened sap crystal node.")
                    .defineInRange("giantTreeHardenedSapCrystalNodeRadius", 1.0, 0.5, 8.0);
            builder.pop();

            builder.comment("Tick budget clamp").push("tickBudget");
            // At the standard 20 ticks per second a tick has 50 milliseconds; the default target
            // of 40 leaves 10 of them as headroom before deferrable work is held back.
            tickBudgetEnabled = builder
                    .comment("Whether deferrable work is held back when a tick runs long.")
                    .define("tickBudgetEnabled", true);
            tickBudgetTargetMspt = builder
                    .comment("Target milliseconds per tick for the tick budget.")
                    .defineInRange("tickBudgetTargetMspt", 40.0, 1.0, 1000.0);
            builder.pop();

            builder.comment("Event-scale perf gates").push("perfGates");
            // Each performance gate is a separate boolean that defaults to true, so any one of
            // them can be switched off without touching the others.
            mobThinkThrottleEnabled = builder
                    .comment("Whether far mobs think less often.")
                    .define("mobThinkThrottleEnabled", true);
            plantPushThinEnabled = builder
                    .comment("Whether plant pushing is thinned out.")
                    .define("plantPushThinEnabled", true);
            flowFieldEnabled = builder
                    .comment("Whether mobs path with shared flow fields.")
                    .define("flowFieldEnabled", true);
            virtualHordeEnabled = builder
                    .comment("Whether far horde mobs are held as virtual mobs.")
                    .define("virtualHordeEnabled", true);
            partIndexEnabled = builder
                    .comment("Whether part entities are indexed for box queries.")
                    .define("partIndexEnabled", true);
            builder.pop();

            builder.comment("Quake / earthquake stage events").push("quake");
            // The quake section covers placement, fissure shape, the timeline and the eruption,
            // followed by swingThroughFoliage, which shares its section.
            quakeEnabled = builder
                    .comment("Whether earthquakes happen.")
                    .define("quakeEnabled", true);
            // A quake lands between 100 and 300 blocks from the chosen player at the defaults;
            // both bounds accept 0 to 10000.
            quakeDistanceMin = builder
                    .comment("Nearest a quake happens to the chosen player.")
                    .defineInRange("quakeDistanceMin", 100, 0, 10000);
            quakeDistanceMax = builder
                    .comment("Farthest a quake happens from the chosen player.")
                    .defineInRange("quakeDistanceMax", 300, 0, 10000);
            // Fissures run 20 to 60 blocks long and 1 to 5 blocks wide at the defaults; each bound
            // is range-checked on its own.
            quakeFissureMinLength = builder
                    .comment("Shortest quake fissure.")
                    .defineInRange("quakeFissureMinLength", 20, 1, 512);
            quakeFissureMaxLength = builder
                    .comment("Longest quake fissure.")
                    .defineInRange("quakeFissureMaxLength", 60, 1, 512);
            quakeFissureMinWidth = builder
                    .comment("Narrowest quake fissure.")
                    .defineInRange("quakeFissureMinWidth", 1, 1, 64);
            quakeFissureMaxWidth = builder
                    .comment("Widest quake fissure.")
                    .defineInRange("quakeFissureMaxWidth", 5, 1, 64);
            // The bounds of -64 and 320 match the overworld build height; at the defaults a
            // fissure floor lies between Y = -40 and Y = 10.
            quakeFissureMinFloorY = builder
                    .comment("Lowest floor of a quake fissure.")
                    .defineInRange("quakeFissureMinFloorY", -40, -64, 320);
            quakeFissureMaxFloorY = builder
                    .comment("Highest floor of a quake fissure.")
                    .defineInRange("quakeFissureMaxFloorY", 10, -64, 320);
            quakeConvertBiome = builder
                    .comment("Whether a quake fissure turns into the overgrown biome.")
                    .define("quakeConvertBiome", true);
            // A spore zone radius of 2 chunks covers a 5 by 5 square, 25 chunks, if it is counted
            // as a square; 0 turns the zone off.
            quakeSporeZoneChunks = builder
                    .comment("Radius in chunks of the spore zone around a quake; 0 turns it off.")
                    .defineInRange("quakeSporeZoneChunks", 2, 0, 32);
            // Read together, the timeline defaults are: 100 ticks of shaking, the fissure done by
            // tick 300, the eruption starting 150 ticks after the pre-shake at tick 250, and 60
            // ticks of fade-out.
            quakePreShakeTicks = builder
                    .comment("Ticks of shaking before a fissure forms.")
                    .defineInRange("quakePreShakeTicks", 100, 0, 72000);
            quakeFormTicks = builder
                    .comment("Ticks until the fissure has formed, counted from the start.")
                    .defineInRange("quakeFormTicks", 300, 1, 72000);
            quakeEruptStartTicks = builder
                    .comment("Ticks after the pre-shake before the eruption starts.")
                    .defineInRange("quakeEruptStartTicks", 150, 0, 72000);
            quakeFadeOutTicks = builder
                    .comment("Ticks the shaking takes to fade out.")
                    .defineInRange("quakeFadeOutTicks", 60, 0, 72000);
            // An eruption of 400 ticks with a burst every 20 ticks gives 20 bursts, and ferns
            // every 40 ticks with 3 attempts give 10 intervals and 30 attempts, capped at 12 ferns
            // nearby.
            quakeEruptDurationTicks = builder
                    .comment("Ticks the eruption lasts.")
                    .defineInRange("quakeEruptDurationTicks", 400, 0, 720000);
            quakeEruptIntervalTicks = builder
                    .comment("Ticks between spore bursts of an eruption.")
                    .defineInRange("quakeEruptIntervalTicks", 20, 1, 1200);
            quakeEruptHazardRadiusChunks = builder
                    .comment("Radius in chunks of the eruption hazard area.")
                    .defineInRange("quakeEruptHazardRadiusChunks", 2, 0, 16);
            quakeEruptFernIntervalTicks = builder
                    .comment("Ticks between fern spawns of an eruption.")
                    .defineInRange("quakeEruptFernIntervalTicks", 40, 1, 1200);
            quakeEruptFernAttemptsPerInterval = builder
                    .comment("Fern spawn attempts per interval.")
                    .defineInRange("quakeEruptFernAttemptsPerInterval", 3, 1, 64);
            quakeEruptFernMaxNearby = builder
                    .comment("Most ferns near the eruption; 0 = no cap.")
                    .defineInRange("quakeEruptFernMaxNearby", 12, 0, 256);
            // At 2.0, corruption runs twice as fast while an eruption is active; this multiplier
            // is separate from corruptionSpeedMultiplier.
            quakeEruptionCorruptionMultiplier = builder
                    .comment("Corruption speed multiplier while an eruption is active.")
                    .defineInRange("quakeEruptionCorruptionMultiplier", 2.0, 0.0, 100.0);
            quakeShakeIntensity = builder
                    .comment("Intensity of the screen shake of a quake.")
                    .defineInRange("quakeShakeIntensity", 1.0, 0.0, 10.0);
            // The default of 256 blocks is 16 chunks; intensity runs from 0 to 10 with 1.0 as
            // default.
            quakeShakeRadius = builder
                    .comment("Distance from a quake within which the screen shakes.")
                    .defineInRange("quakeShakeRadius", 256, 0, 4096);
            swingThroughFoliage = builder
                    .comment("Whether attacks pass through foliage to hit what is behind it.")
                    .define("swingThroughFoliage", true);
            builder.pop();

            // The ten entries below describe when a finished Blight Fern spreads child ferns and
            // where those children may land.
            builder.comment("Blight Fern finish spawning").push("blightFernFinishSpawning");
            blightFernFinishSpawnAttempts = builder
                    .comment("Placement attempts for each child fern.")
                    .defineInRange("blightFernFinishSpawnAttempts", 8, 0, 64);
            // At 0.25, one finished fern in four spawns children; 0 turns spreading off, and the
            // crowding, separation and corrupted-ground checks below only matter once this roll
            // passes.
            blightFernFinishSpawnChance = builder
                    .comment("Chance that a finished Blight Fern spawns child ferns; 0 turns spreading off.")
                    .defineInRange("blightFernFinishSpawnChance", 0.25, 0.0, 1.0);
            blightFernFinishSpawnCorruptedGroundSearch = builder
                    .comment("Blocks searched up and down for corrupted ground under a child fern.")
                    .defineInRange("blightFernFinishSpawnCorruptedGroundSearch", 4, 0, 16);
            // Children per finished fern run from 1 to 3; by its description a maximum below the
            // minimum is raised to it, so a maximum of 0 with a minimum of 1 still gives exactly
            // 1.
            blightFernFinishSpawnMaxCount = builder
                    .comment("Most child ferns per finished fern (raised to the minimum if below it).")
                    .defineInRange("blightFernFinishSpawnMaxCount", 3, 0, 16);
            blightFernFinishSpawnMaxNearby = builder
                    .comment("Most Blight Ferns allowed near the finished fern before it stops spreading (0 = no check).")
                    .defineInRange("blightFernFinishSpawnMaxNearby", 4, 0, 64);
            blightFernFinishSpawnMinCorrupted = builder
                    .comment("Visible corrupted states a finished fern needs before it spreads.")
                    .defineInRange("blightFernFinishSpawnMinCorrupted", 1, 0, 1024);
            blightFernFinishSpawnMinCount = builder
                    .comment("Fewest child ferns per finished fern.")
                    .defineInRange("blightFernFinishSpawnMinCount", 1, 0, 16);
            // Children keep 6 blocks from any other fern, twice the 3 blocks used for death
            // spawns; the crowding check counts ferns within 16 blocks against a cap of 4.
            blightFernFinishSpawnMinSeparation = builder
                    .comment("Least distance between a child fern and any other Blight Fern.")
                    .defineInRange("blightFernFinishSpawnMinSeparation", 6, 0, 64);
            blightFernFinishSpawnNearbyRadius = builder
                    .comment("Radius of the crowding check around a finished fern.")
                    .defineInRange("blightFernFinishSpawnNearbyRadius", 16, 0, 64);
            // If the finished radius is the default corruptionRadius of 32, a fraction of 0.75
            // keeps each child at least 24 blocks from its parent.
            blightFernFinishSpawnPerimeterFraction = builder
                    .comment("Fraction of the finished radius that a child fern keeps from its parent.")
                    .defineInRange("blightFernFinishSpawnPerimeterFraction", 0.75, 0.0, 1.0);
            builder.pop();

            builder.comment("Spore concentration fern spawning").push("sporeConcentrationFerns");
            // Every 200 ticks, ten seconds, each player gets 4 attempts; at full concentration
            // with a chance of 0.1 that is 0.4 ferns per pass, one about every 25 seconds.
            sporeConcentrationFernSpawnAttempts = builder
                    .comment("Blight Fern spawn attempts per player per pass; 0 turns spawning off.")
                    .defineInRange("sporeConcentrationFernSpawnAttempts", 4, 0, 64);
            sporeConcentrationFernSpawnChanceAtFull = builder
                    .comment("Spawn chance of an attempt at full spore concentration.")
                    .defineInRange("sporeConcentrationFernSpawnChanceAtFull", 0.1, 0.0, 1.0);
            sporeConcentrationFernSpawnChanceAtMin = builder
                    .comment("Spawn chance of an attempt at the least spore concentration.")
                    .defineInRange("sporeConcentrationFernSpawnChanceAtMin", 0.01, 0.0, 1.0);
            // Between 20 and 100 percent concentration the chance runs from 0.01 to 0.1. At 60
            // percent, halfway, a linear scale gives 0.055 while the log scale gives the square
            // root of 0.01 × 0.1, about 0.032.
            sporeConcentrationFernSpawnChanceLogInterpolation = builder
                    .comment("Whether the spawn chance is interpolated on a log scale between its two ends.")
                    .define("sporeConcentrationFernSpawnChanceLogInterpolation", true);
            sporeConcentrationFernSpawnEnabled = builder
                    .comment("Whether Blight Ferns spawn where the spore concentration is high.")
                    .define("sporeConcentrationFernSpawnEnabled", true);
            sporeConcentrationFernSpawnIntervalTicks = builder
                    .comment("Ticks between spore-concentration fern spawn passes.")
                    .defineInRange("sporeConcentrationFernSpawnIntervalTicks", 200, 1, 72000);
            sporeConcentrationFernSpawnMaxNearby = builder
                    .comment("Most Blight Ferns near a player before spawning stops.")
                    .defineInRange("sporeConcentrationFernSpawnMaxNearby", 6, 0, 256);
            // A percentage from 0 to 100; at the default of 20, spawning needs at least a fifth of
            // full concentration, and the Sporophyll aura's boost of 20 percent alone matches it.
            sporeConcentrationFernSpawnMinConcentration = builder
                    .comment("Least spore concentration (percent) at which ferns spawn.")
                    .defineInRange("sporeConcentrationFernSpawnMinConcentration", 20.0, 0.0, 100.0);
            sporeConcentrationFernSpawnRadius = builder
                    .comment("Radius around a player in which ferns spawn.")
                    .defineInRange("sporeConcentrationFernSpawnRadius", 48, 0, 256);
            // At 0.2, one attempt in five looks underground; the attempts search within 48 blocks
            // of the player, and spawning stops once 6 ferns are near.
            sporeConcentrationFernSpawnUndergroundChance = builder
                    .comment("Chance that a fern attempt looks for a spot underground.")
                    .defineInRange("sporeConcentrationFernSpawnUndergroundChance", 0.2, 0.0, 1.0);
            sporeConcentrationRadiusChunks = builder
                    .comment("Radius in chunks that the spore concentration spreads over.")
                    .defineInRange("sporeConcentrationRadiusChunks", 2, 0, 32);
            builder.pop();

            builder.comment("Overgrown mob spawning and wildlife").push("mobSpawning");
            group1OvergrownDeath = builder
                    .comment("Whether group 1 mobs die after staying outdoors in an overgrown biome.")
                    .define("group1OvergrownDeath", true);
            group1OvergrownDeathDecay = builder
                    .comment("Whether the exposure time of a group 1 mob decays outside the biome instead of resetting.")
                    .define("group1OvergrownDeathDecay", true);
            // The default of 600 ticks is 30 seconds of exposure; the lower bound of 20 ticks, one
            // second, keeps the timer from being zero.
            group1OvergrownDeathTicks = builder
                    .comment("Ticks of exposure after which a group 1 mob dies.")
                    .defineInRange("group1OvergrownDeathTicks", 600, 20, 720000);
            infectionFleeMinDistance = builder
                    .comment("Blocks from corruption a fleeing mob must reach to count as safe; 0 leaves only the biome test.")
                    .defineInRange("infectionFleeMinDistance", 8, 0, 64);
            // A land mob chases a target at most 8 blocks below water by default; 0 turns the
            // check off.
            landMobMaxTargetDepth = builder
                    .comment("Deepest a land mob chases a target below water; 0 turns the check off.")
                    .defineInRange("landMobMaxTargetDepth", 8.0, 0.0, 256.0);
            landMobWaterAvoidance = builder
                    .comment("Whether overgrown land mobs avoid water when pathing.")
                    .define("landMobWaterAvoidance", true);
            // In the vanilla pathfinder a negative malus marks a node type as impassable, which is
            // why this range starts at -1; the default of 8.0 only makes water-border blocks
            // costly.
            landMobWaterBorderMalus = builder
                    .comment("Path malus of water-border blocks for overgrown land mobs.")
                    .defineInRange("landMobWaterBorderMalus", 8.0, -1.0, 64.0);
            overgrownBiomeBlockWildSpawns = builder
                    .comment("Whether natural wild spawns are blocked in overgrown biomes.")
                    .define("overgrownBiomeBlockWildSpawns", true);
            overgrownBiomeWildSpawnInfectChance = builder
                    .comment("Chance that a wild spawn let through in an overgrown biome is infected.")
                    .defineInRange("overgrownBiomeWildSpawnInfectChance", 0.5, 0.0, 1.0);
            // A pass every 200 ticks with a chance of 0.5 spawns around a player about once every
            // 20 seconds; each pass adds at most 8 mobs in groups of at most 4.
            overgrownSpawnChance = builder
                    .comment("Chance per spawn pass that overgrown mobs spawn around a player.")
                    .defineInRange("overgrownSpawnChance", 0.5, 0.0, 1.0);
            overgrownSpawnCountMargin = builder
                    .comment("Blocks beyond the spawn ring in which present mobs are counted.")
                    .defineInRange("overgrownSpawnCountMargin", 16, 0, 128);
            overgrownSpawnGroupMax = builder
                    .comment("Most mobs in one spawned group.")
                    .defineInRange("overgrownSpawnGroupMax", 4, 1, 32);
            overgrownSpawnIntervalTicks = builder
                    .comment("Ticks between overgrown spawn passes.")
                    .defineInRange("overgrownSpawnIntervalTicks", 200, 1, 72000);
            overgrownSpawnMaxPerPass = builder
                    .comment("Most mobs spawned in one pass.")
                    .defineInRange("overgrownSpawnMaxPerPass", 8, 0, 128);
            overgrownSpawnRadius = builder
                    .comment("Radius of the spawn ring around a player.")
                    .defineInRange("overgrownSpawnRadius", 48, 16, 256);
            // Against a target of 24 and at most 8 per pass, a player with no mobs nearby needs at
            // least three successful passes to reach the target.
            overgrownSpawnTargetTotal = builder
                    .comment("Mobs around a player that the spawner aims for.")
                    .defineInRange("overgrownSpawnTargetTotal", 24, 0, 512);
            // At 0.25, one eligible natural spawn in four is infected in phase 1; 0 turns natural
            // infection off.
            phase1InfectionChance = builder
                    .comment("Chance that an eligible natural spawn is infected in phase 1; 0 turns natural infection off.")
                    .defineInRange("phase1InfectionChance", 0.25, 0.0, 1.0);
            builder.pop();

            builder.comment("Infection and parasitized mobs").push("infection");
            bushConcealment = builder
                    .comment("Whether players standing in foliage are hidden from infected mobs.")
                    .define("bushConcealment", true);
            // An infected mob keeps chasing for 40 ticks, two seconds, after its player becomes
            // concealed; 0 drops the chase at once.
            bushConcealmentGraceTicks = builder
                    .comment("Ticks an infected mob keeps chasing a player who has become concealed.")
                    .defineInRange("bushConcealmentGraceTicks", 40, 0, 1200);
            // The upper bound of 0.25 means four pieces reach at most a full 1.0 if they add up;
            // at the default 0.1, four pieces give 0.4.
            overgrowthResistantPerPiece = builder
                    .comment("Overgrowth damage reduction per overgrowth-resistant armour piece.")
                    .defineInRange("overgrowthResistantPerPiece", 0.1, 0.0, 0.25);
            parasitizedChaseSpeed = builder
                    .comment("Movement speed a parasitized mob chases its target at.")
                    .defineInRange("parasitizedChaseSpeed", 0.35, 0.0, 2.0);
            parasitizedCreeperCorruptionNoise = builder
                    .comment("Noise of the corruption left by a parasitized creeper's detonation.")
                    .defineInRange("parasitizedCreeperCorruptionNoise", 0.3, 0.0, 1.0);
            // A powered creeper multiplies both radii by 1.5, per their descriptions: corruption
            // from 4 to 6 blocks and infection from 3.0 to 4.5.
            parasitizedCreeperCorruptionRadius = builder
                    .comment("Radius corrupted by a parasitized creeper's detonation (x1.5 when powered).")
                    .defineInRange("parasitizedCreeperCorruptionRadius", 4, 0, 16);
            parasitizedCreeperInfectionRadius = builder
                    .comment("Radius in which a parasitized creeper's detonation infects (x1.5 when powered).")
                    .defineInRange("parasitizedCreeperInfectionRadius", 3.0, 0.0, 16.0);
            prioritizeUninfectedCreepers = builder
                    .comment("Whether parasitized mobs target uninfected creepers first.")
                    .define("prioritizeUninfectedCreepers", true);
            // A full ward set halves overgrowth damage at the default of 0.5; 1.0 leaves damage
            // unchanged and 0.0 removes it.
            sapCrystalWardMultiplier = builder
                    .comment("Overgrowth damage multiplier under a full set of sap-crystal ward armour.")
                    .defineInRange("sapCrystalWardMultiplier", 0.5, 0.0, 1.0);
            // A check every 20 ticks is once a second per entity; the lower bound of 1 rules out a
            // zero interval.
            sporeInfectionCheckIntervalTicks = builder
                    .comment("Ticks between spore infection checks of an entity.")
                    .defineInRange("sporeInfectionCheckIntervalTicks", 20, 1, 1200);
            // A target a parasitized mob cannot reach is kept for 100 ticks, five seconds; 0 drops
            // it at once.
            unreachableTargetGraceTicks = builder
                    .comment("Ticks a parasitized mob keeps a target it cannot reach.")
                    .defineInRange("unreachableTargetGraceTicks", 100, 0, 72000);
            builder.pop();

            builder.comment("Invaders").push("invaders");
            // An invader's spore corruption covers 3 blocks, and its death burst another 3 with
            // noise 0.3; 0 turns the death burst off.
            invaderCorruptionRadius = builder
                    .comment("Radius of the spore corruption an invader spreads.")
                    .defineInRange("invaderCorruptionRadius", 3, 0, 16);
            invaderDeathCorruptionNoise = builder
                    .comment("Noise of the corruption burst when an invader dies.")
                    .defineInRange("invaderDeathCorruptionNoise", 0.3, 0.0, 1.0);
            invaderDeathCorruptionRadius = builder
                    .comment("Radius of the corruption burst when an invader dies; 0 turns it off.")
                    .defineInRange("invaderDeathCorruptionRadius", 3, 0, 16);
            // An invader despawns once every player is more than 64 blocks away; the lower bound
            // of 16 keeps that distance from shrinking to nothing.
            invaderDespawnRange = builder
                    .comment("Distance from every player beyond which an invader despawns.")
                    .defineInRange("invaderDespawnRange", 64, 16, 512);
            // Per spore spread step an invader plants a fern with chance 0.05 and spawns a mob
            // with 0.02; mob spawning stops once 6 overgrown mobs are near.
            invaderFernSpawnChance = builder
                    .comment("Chance per spore spread step that an invader plants a Blight Fern.")
                    .defineInRange("invaderFernSpawnChance", 0.05, 0.0, 1.0);
            invaderMobSpawnChance = builder
                    .comment("Chance per spore spread step that an invader spawns an overgrown mob.")
                    .defineInRange("invaderMobSpawnChance", 0.02, 0.0, 1.0);
            invaderMobSpawnNearbyCap = builder
                    .comment("Most overgrown mobs near an invader before it stops spawning more.")
                    .defineInRange("invaderMobSpawnNearbyCap", 6, 0, 64);
            // A window of 10 ticks is half a second after the shield is raised; 0 leaves no parry
            // window.
            invaderParryWindowTicks = builder
                    .comment("Ticks after raising a shield within which a hit is parried.")
                    .defineInRange("invaderParryWindowTicks", 10, 0, 200);
            invaderPathBudgetMultiplier = builder
                    .comment("Multiplier on the number of nodes an invader's path search may visit.")
                    .defineInRange("invaderPathBudgetMultiplier", 2.0, 0.1, 16.0);
            invaderPathFailuresBeforeStuck = builder
                    .comment("Path failures after which an invader counts as stuck.")
                    .defineInRange("invaderPathFailuresBeforeStuck", 3, 1, 100);
            // The path range is a floor: an invader whose follow range is larger uses that
            // instead, so 48 applies only to invaders whose follow range is smaller.
            invaderPathRange = builder
                    .comment("Least path range of an invader (its follow range is used when larger).")
                    .defineInRange("invaderPathRange", 48, 0, 256);
            invaderPreyIntelIntervalTicks = builder
                    .comment("Ticks between prey intel updates.")
                    .defineInRange("invaderPreyIntelIntervalTicks", 40, 1, 1200);
            invaderPreyIntelRange = builder
                    .comment("Range of the prey intel search.")
                    .defineInRange("invaderPreyIntelRange", 64.0, 0.0, 256.0);
            invaderSporeCorruptionIntervalTicks = builder
                    .comment("Ticks between corruption pulses of an invader's spore field.")
                    .defineInRange("invaderSporeCorruptionIntervalTicks", 40, 1, 1200);
            invaderSporeInfectRadius = builder
                    .comment("Radius in which invader spores infect; 0 turns infection off.")
                    .defineInRange("invaderSporeInfectRadius", 4.0, 0.0, 32.0);
            // The base of 400 ticks is 20 seconds between spore releases before the jitter; 0 is
            // within range.
            invaderSporeIntervalTicks = builder
                    .comment("Base ticks between spore releases of an invader (jittered).")
                    .defineInRange("invaderSporeIntervalTicks", 400, 0, 72000);
            invaderUnstickRadius = builder
                    .comment("Radius of the detour a stuck invader looks for.")
                    .defineInRange("invaderUnstickRadius", 6, 1, 32);
            // An invader that has not closed on its target for 60 ticks, three seconds, leaps
            // across water; 0 allows the leap at once.
            invaderWaterLeapDelayTicks = builder
                    .comment("Ticks without approaching its target before an invader leaps across water.")
                    .defineInRange("invaderWaterLeapDelayTicks", 60, 0, 1200);
            builder.pop();

            builder.comment("Invader packs").push("invaderPacks");
            // Bond checks and target calls both run every 20 ticks, once a second; either interval
            // at 0 switches its feature off, and a call range of 0 also turns sharing off.
            invaderPackBondIntervalTicks = builder
                    .comment("Ticks between pack bond checks; 0 turns bond upkeep off.")
                    .defineInRange("invaderPackBondIntervalTicks", 20, 0, 1200);
            invaderPackCallIntervalTicks = builder
                    .comment("Ticks between target calls of a pack member; 0 turns sharing off.")
                    .defineInRange("invaderPackCallIntervalTicks", 20, 0, 1200);
            invaderPackCallRange = builder
                    .comment("Range of a pack member's target call; 0 turns sharing off.")
                    .defineInRange("invaderPackCallRange", 32.0, 0.0, 256.0);
            invaderPackCompleteGraceTicks = builder
                    .comment("Ticks a pack stays complete after losing a required member.")
                    .defineInRange("invaderPackCompleteGraceTicks", 100, 0, 72000);
            invaderPackDashDistance = builder
                    .comment("Distance to the point unit above which a pack member dashes.")
                    .defineInRange("invaderPackDashDistance", 6.0, 0.0, 64.0);
            invaderPackDashSpeed = builder
                    .comment("Speed modifier of a dashing pack member.")
                    .defineInRange("invaderPackDashSpeed", 1.4, 0.1, 4.0);
            // A lone member's bond expires after 600 ticks, 30 seconds; a pack that loses a
            // required member stays complete for 100 ticks, five seconds.
            invaderPackDisbandTicks = builder
                    .comment("Ticks a pack member alone waits before its bond expires.")
                    .defineInRange("invaderPackDisbandTicks", 600, 0, 72000);
            invaderPackFollowMax = builder
                    .comment("The pack lead waits while a follower is farther away than this.")
                    .defineInRange("invaderPackFollowMax", 12.0, 0.0, 128.0);
            // Three members found a pack, counting the founder, while the five species minimums
            // below add to 4 at the defaults, one each of Arbora, Phyllosens, shielder and
            // Sporophyll and no Velophyll.
            invaderPackFormMinMembers = builder
                    .comment("Members needed to form a pack (the founder counts itself).")
                    .defineInRange("invaderPackFormMinMembers", 3, 1, 32);
            invaderPackFormationTolerance = builder
                    .comment("Distance from its slot within which a pack member holds still.")
                    .defineInRange("invaderPackFormationTolerance", 1.5, 0.0, 16.0);
            invaderPackLeadWaitTicks = builder
                    .comment("Most ticks the pack lead waits for its followers.")
                    .defineInRange("invaderPackLeadWaitTicks", 100, 0, 72000);
            invaderPackMarchMargin = builder
                    .comment("Margin kept when choosing the pack's march direction.")
                    .defineInRange("invaderPackMarchMargin", 8.0, 0.0, 128.0);
            invaderPackMarchRange = builder
                    .comment("Distance a pack looks ahead when choosing where to march.")
                    .defineInRange("invaderPackMarchRange", 48.0, 0.0, 256.0);
            // Each species minimum runs from 0 to 16; a minimum of 0, as for the Velophyll
            // default, drops that species from the pack's needs.
            invaderPackMinArbora = builder
                    .comment("Arbora a complete pack needs.")
                    .defineInRange("invaderPackMinArbora", 1, 0, 16);
            invaderPackMinPhyllosens = builder
                    .comment("Phyllosens a complete pack needs.")
                    .defineInRange("invaderPackMinPhyllosens", 1, 0, 16);
            invaderPackMinShielder = builder
                    .comment("Overgrown shielders a complete pack needs.")
                    .defineInRange("invaderPackMinShielder", 1, 0, 16);
            invaderPackMinSporophyll = builder
                    .comment("Sporophylls a complete pack needs.")
                    .defineInRange("invaderPackMinSporophyll", 1, 0, 16);
            invaderPackMinVelophyll = builder
                    .comment("Velophylls a complete pack needs.")
                    .defineInRange("invaderPackMinVelophyll", 0, 0, 16);
            invaderPackRallyRange = builder
                    .comment("Range in which a pack member rallies to its pack; 0 turns rallying off.")
                    .defineInRange("invaderPackRallyRange", 24.0, 0.0, 256.0);
            // Recruiting lasts at most 600 ticks, 30 seconds, and then rests for 400 ticks, 20
            // seconds; 0 lifts the recruiting limit.
            invaderPackRecruitMaxTicks = builder
                    .comment("Most ticks a pack spends recruiting missing species; 0 = no limit.")
                    .defineInRange("invaderPackRecruitMaxTicks", 600, 0, 72000);
            invaderPackRecruitRange = builder
                    .comment("Radius for recruiting missing species.")
                    .defineInRange("invaderPackRecruitRange", 48.0, 0.0, 256.0);
            invaderPackRecruitRestTicks = builder
                    .comment("Ticks a pack rests after recruiting before it recruits again.")
                    .defineInRange("invaderPackRecruitRestTicks", 400, 0, 72000);
            invaderPackScanRange = builder
                    .comment("Radius of the pack neighbourhood scans.")
                    .defineInRange("invaderPackScanRange", 16.0, 0.0, 128.0);
            builder.pop();

            builder.comment("Arbora digging and climbing").push("arbora");
            // A negative malus turns climbing off, matching the vanilla rule that a negative malus
            // makes a node type impassable; the default of 1.0 leaves climbing nodes slightly
            // costly.
            arboraClimbPathMalus = builder
                    .comment("Path cost of a climbing or crawling node for Arbora; a negative value turns climbing off.")
                    .defineInRange("arboraClimbPathMalus", 1.0, -1.0, 64.0);
            arboraDigCorruptRadius = builder
                    .comment("Radius corrupted around each block an Arbora digs out; 0 turns it off.")
                    .defineInRange("arboraDigCorruptRadius", 2, 0, 16);
            arboraDigEnabled = builder
                    .comment("Whether Arbora dig tunnels toward prey they cannot reach.")
                    .define("arboraDigEnabled", true);
            arboraDigGiveUpTicks = builder
                    .comment("Ticks an Arbora ignores a target after abandoning a tunnel toward it.")
                    .defineInRange("arboraDigGiveUpTicks", 200, 0, 72000);
            // At 20 ticks per block, a tunnel of the full 64 blocks takes 1280 ticks, 64 seconds;
            // with ticksPerBlock at its lower bound of 1, a block breaks on the first tick.
            arboraDigMaxBlocks = builder
                    .comment("Most blocks one tunnel may break before the Arbora gives up.")
                    .defineInRange("arboraDigMaxBlocks", 64, 0, 4096);
            // The descent cap of 10 blocks counts from where the Arbora started; 0 removes the
            // cap.
            arboraDigMaxDescent = builder
                    .comment("Most blocks an Arbora may tunnel downward from where it started (0 = no cap).")
                    .defineInRange("arboraDigMaxDescent", 10, 0, 256);
            arboraDigMaxTargetRise = builder
                    .comment("An Arbora only digs when its target is less than this many blocks above it (unless it was stuck).")
                    .defineInRange("arboraDigMaxTargetRise", 3.0, 0.0, 256.0);
            arboraDigRange = builder
                    .comment("Distance to the target within which an Arbora starts digging.")
                    .defineInRange("arboraDigRange", 16.0, 0.0, 128.0);
            arboraDigSpiralRadius = builder
                    .comment("Radius of the spiral shaft an Arbora digs toward a target overhead or underfoot.")
                    .defineInRange("arboraDigSpiralRadius", 2, 1, 8);
            // A target closer than 3 blocks horizontally is reached by a spiral shaft of radius 2
            // instead of a straight tunnel.
            arboraDigSpiralThreshold = builder
                    .comment("Horizontal distance below which an Arbora digs a spiral instead of a straight tunnel.")
                    .defineInRange("arboraDigSpiralThreshold", 3.0, 0.0, 64.0);
            arboraDigTicksPerBlock = builder
                    .comment("Ticks of digging per block; 1 or less breaks a block on the first tick.")
                    .defineInRange("arboraDigTicksPerBlock", 20, 1, 1200);
            builder.pop();

            builder.comment("Phyllosens").push("phyllosens");
            // A guided hunt waits for 2 allies for up to 200 ticks, ten seconds; 0 allies turns
            // rallying off.
            phyllosensRallyMaxTicks = builder
                    .comment("Most ticks a Phyllosens-guided hunt waits to rally allies.")
                    .defineInRange("phyllosensRallyMaxTicks", 200, 0, 72000);
            phyllosensRallyMinAllies = builder
                    .comment("Allies a Phyllosens-guided hunt rallies before it attacks; 0 turns rallying off.")
                    .defineInRange("phyllosensRallyMinAllies", 2, 0, 32);
            phyllosensScanIntervalTicks = builder
                    .comment("Ticks between the scout scans of a Phyllosens.")
                    .defineInRange("phyllosensScanIntervalTicks", 20, 1, 1200);
            // A Phyllosens scans every 20 ticks for 600 ticks, 30 checks over 30 seconds of
            // scouting, marking players within 24 blocks and guiding allies within 32.
            phyllosensScoutDurationTicks = builder
                    .comment("Ticks a Phyllosens scouts before it stops.")
                    .defineInRange("phyllosensScoutDurationTicks", 600, 0, 72000);
            phyllosensScoutGuidanceRange = builder
                    .comment("Range in which a scouting Phyllosens guides its allies.")
                    .defineInRange("phyllosensScoutGuidanceRange", 32.0, 0.0, 256.0);
            phyllosensScoutWatchRange = builder
                    .comment("Range in which a scouting Phyllosens marks players.")
                    .defineInRange("phyllosensScoutWatchRange", 24.0, 0.0, 256.0);
            builder.pop();

            builder.comment("Sporophyll").push("sporophyll");
            // The aura pulses every second, reaches 24 blocks and adds 20 percent concentration;
            // the corruption pulse every 40 ticks covers 4 blocks.
            sporophyllAuraIntervalTicks = builder
                    .comment("Ticks between aura pulses of a Sporophyll.")
                    .defineInRange("sporophyllAuraIntervalTicks", 20, 1, 1200);
            sporophyllAuraRange = builder
                    .comment("Range of a Sporophyll's aura.")
                    .defineInRange("sporophyllAuraRange", 24.0, 0.0, 128.0);
            sporophyllConcentrationBoostPercent = builder
                    .comment("Spore concentration a Sporophyll's aura adds, in percent; 0 turns it off.")
                    .defineInRange("sporophyllConcentrationBoostPercent", 20.0, 0.0, 100.0);
            sporophyllCorruptionIntervalTicks = builder
                    .comment("Ticks between corruption pulses of a Sporophyll's spore field.")
                    .defineInRange("sporophyllCorruptionIntervalTicks", 40, 1, 1200);
            sporophyllCorruptionRadius = builder
                    .comment("Radius of the spore corruption a Sporophyll spreads.")
                    .defineInRange("sporophyllCorruptionRadius", 4, 0, 16);
            // Every 200 ticks, ten seconds, the aura takes 5 percent durability; if counted
            // against full durability, that empties gear in 20 contaminations, 200 seconds.
            sporophyllGearContaminationIntervalTicks = builder
                    .comment("Ticks between gear contaminations by a Sporophyll's aura.")
                    .defineInRange("sporophyllGearContaminationIntervalTicks", 200, 0, 72000);
            sporophyllGearContaminationPercent = builder
                    .comment("Durability percent a Sporophyll's aura takes from gear per contamination.")
                    .defineInRange("sporophyllGearContaminationPercent", 5.0, 0.0, 100.0);
            sporophyllPurifierCheckIntervalTicks = builder
                    .comment("Ticks between checks whether a purifier clears a Sporophyll's aura.")
                    .defineInRange("sporophyllPurifierCheckIntervalTicks", 20, 1, 1200);
            sporophyllPurifierClearsAura = builder
                    .comment("Whether a spore purifier clears a Sporophyll's aura.")
                    .define("sporophyllPurifierClearsAura", true);
            // For every 10 damage taken a Sporophyll summons 2 guards, until 8 mobs are near;
            // either count or damage at 0 turns summoning off.
            sporophyllSummonCount = builder
                    .comment("Guards a Sporophyll summons each time it has taken the summon damage; 0 turns it off.")
                    .defineInRange("sporophyllSummonCount", 2, 0, 16);
            sporophyllSummonDamage = builder
                    .comment("Damage a Sporophyll takes before it summons guards; 0 turns it off.")
                    .defineInRange("sporophyllSummonDamage", 10.0, 0.0, 10000.0);
            sporophyllSummonNearbyCap = builder
                    .comment("Most mobs near a Sporophyll before it stops summoning.")
                    .defineInRange("sporophyllSummonNearbyCap", 8, 0, 128);
            builder.pop();

            builder.comment("Velophyll").push("velophyll");
            // After a bite a Velophyll climbs away for 20 ticks, one second; it bites only targets
            // at least 8 blocks above the surface and within 2 blocks.
            velophyllBiteBreakOffTicks = builder
                    .comment("Ticks a Velophyll climbs away after a bite.")
                    .defineInRange("velophyllBiteBreakOffTicks", 20, 0, 1200);
            velophyllBiteMinAltitude = builder
                    .comment("Least height of a target above the surface for a Velophyll bite.")
                    .defineInRange("velophyllBiteMinAltitude", 8.0, 0.0, 256.0);
            velophyllBiteReach = builder
                    .comment("Reach of a Velophyll bite.")
                    .defineInRange("velophyllBiteReach", 2.0, 0.0, 16.0);
            velophyllCanopyClearance = builder
                    .comment("Blocks a Velophyll keeps above the canopy.")
                    .defineInRange("velophyllCanopyClearance", 6, 0, 64);
            velophyllCanopyScanRadius = builder
                    .comment("Radius scanned for the canopy under a Velophyll's bomb run; 0 skips the scan.")
                    .defineInRange("velophyllCanopyScanRadius", 4, 0, 32);
            // A full circle of radius 12 is about 75 blocks; at the cruise speed of 1 block per
            // tick that takes 75 ticks, which needs about 4.8 degrees of turn per tick, within the
            // default turn rate of 10.
            velophyllCircleRadius = builder
                    .comment("Radius at which Velophylls circle.")
                    .defineInRange("velophyllCircleRadius", 12.0, 0.0, 128.0);
            velophyllCorruptionRadius = builder
                    .comment("Radius of the spore corruption a grounded Velophyll spreads.")
                    .defineInRange("velophyllCorruptionRadius", 3, 0, 16);
            // Velophylls cruise 30 blocks above the canopy, keep 6 blocks clear of it, and drop
            // bombs 16 blocks above the aim point.
            velophyllCruiseAltitude = builder
                    .comment("Height above the canopy at which Velophylls cruise.")
                    .defineInRange("velophyllCruiseAltitude", 30, 0, 256);
            velophyllCruiseSpeed = builder
                    .comment("Cruise speed of a Velophyll.")
                    .defineInRange("velophyllCruiseSpeed", 1.0, 0.0, 8.0);
            velophyllDropAltitude = builder
                    .comment("Height above the aim point at which a Velophyll drops its bomb.")
                    .defineInRange("velophyllDropAltitude", 16.0, 0.0, 256.0);
            // Grounded spreading lasts at most 400 ticks, 20 seconds; a lone Velophyll descends
            // after 1200 ticks, one minute, without players.
            velophyllGroundMaxTicks = builder
                    .comment("Most ticks a Velophyll stays grounded spreading spores.")
                    .defineInRange("velophyllGroundMaxTicks", 400, 0, 72000);
            // The lower bound of 6 keeps the target depth from falling below 6 blocks; the default
            // is 12.
            velophyllMaxTargetDepth = builder
                    .comment("Deepest below the surface a Velophyll targets.")
                    .defineInRange("velophyllMaxTargetDepth", 12.0, 6.0, 256.0);
            velophyllQuietTicks = builder
                    .comment("Ticks without players after which a lone Velophyll descends.")
                    .defineInRange("velophyllQuietTicks", 1200, 0, 720000);
            velophyllTurnRate = builder
                    .comment("Turn rate of a Velophyll, in degrees per tick.")
                    .defineInRange("velophyllTurnRate", 10.0, 0.0, 180.0);
            builder.pop();

            builder.comment("Overgrown shielder").push("shielder");
            // A volley fires 2 shots 10 ticks apart after a wind-up of 20 plus 3 ticks, so it ends
            // 33 ticks after it starts; volleys come every 200 ticks, ten seconds.
            shielderCorruptionRadius = builder
                    .comment("Radius of the spore corruption an overgrown shielder spreads.")
                    .defineInRange("shielderCorruptionRadius", 2, 0, 16);
            shielderMortarCooldownTicks = builder
                    .comment("Ticks between mortar volleys of an overgrown shielder.")
                    .defineInRange("shielderMortarCooldownTicks", 200, 0, 72000);
            // Targets between 8 and 40 blocks are fired at; each shot scatters up to 2 blocks
            // horizontally.
            shielderMortarMaxRange = builder
                    .comment("Farthest an overgrown shielder fires its mortar.")
                    .defineInRange("shielderMortarMaxRange", 40.0, 0.0, 256.0);
            shielderMortarMinRange = builder
                    .comment("Nearest an overgrown shielder fires its mortar.")
                    .defineInRange("shielderMortarMinRange", 8.0, 0.0, 256.0);
            shielderMortarScatter = builder
                    .comment("Horizontal scatter of a shielder mortar shot, in blocks.")
                    .defineInRange("shielderMortarScatter", 2.0, 0.0, 32.0);
            shielderMortarShotIntervalTicks = builder
                    .comment("Ticks between shots within a shielder mortar volley.")
                    .defineInRange("shielderMortarShotIntervalTicks", 10, 0, 1200);
            shielderMortarShots = builder
                    .comment("Shots in one shielder mortar volley.")
                    .defineInRange("shielderMortarShots", 2, 1, 16);
            shielderMortarWindupTicks = builder
                    .comment("Wind-up ticks before a shielder mortar volley (3 ticks are added).")
                    .defineInRange("shielderMortarWindupTicks", 20, 0, 1200);
            builder.pop();

            builder.comment("Raids").push("raids");
            // The swept area of radius 50 covers about 7854 columns; over 10 minutes, 12000 ticks,
            // that is about 0.65 per tick, well under the cap of 64.
            raidAreaCorruptionMaxCellsPerTick = builder
                    .comment("Most cells the raid area corruption converts per tick.")
                    .defineInRange("raidAreaCorruptionMaxCellsPerTick", 64, 0, 100000);
            raidAreaCorruptionRadius = builder
                    .comment("Radius of the area a raid corrupts.")
                    .defineInRange("raidAreaCorruptionRadius", 50, 0, 1024);
            raidAreaCorruptionSweepMinutes = builder
                    .comment("Minutes the raid area corruption takes to sweep its whole radius.")
                    .defineInRange("raidAreaCorruptionSweepMinutes", 10, 0, 10000);
            raidBossBarRadius = builder
                    .comment("Distance within which players see a raid nexus's boss bar.")
                    .defineInRange("raidBossBarRadius", 64, 0, 1024);
            // The multiplier scales arches and bridges from raid nodes: at 0.5,
            // corruptionArchChance of 0.002 becomes 0.001.
            raidCorruptionArchMultiplier = builder
                    .comment("Chance multiplier for arches and bridges grown by raid corruption nodes.")
                    .defineInRange("raidCorruptionArchMultiplier", 0.5, 0.0, 16.0);
            // A raid node has a core of 3 inside a radius of 24, starts with 3 tendrils and may
            // grow to 6; 2 nodes tick every 20 ticks.
            raidCorruptionCoreRadius = builder
                    .comment("Core radius of a raid corruption node.")
                    .defineInRange("raidCorruptionCoreRadius", 3, 0, 64);
            raidCorruptionNodesPerCycle = builder
                    .comment("Raid corruption nodes ticked per cycle.")
                    .defineInRange("raidCorruptionNodesPerCycle", 2, 0, 256);
            raidCorruptionRadius = builder
                    .comment("Radius of a raid corruption node.")
                    .defineInRange("raidCorruptionRadius", 24, 0, 256);
            raidCorruptionTickInterval = builder
                    .comment("Ticks between raid corruption cycles.")
                    .defineInRange("raidCorruptionTickInterval", 20, 1, 1200);
            raidEnabled = builder
                    .comment("Whether overgrown raids happen.")
                    .define("raidEnabled", true);
            // A chunk radius of 2 around the raid centre spans a 5 by 5 square, 25 chunks, if it
            // is counted as a square.
            raidForceLoadRadius = builder
                    .comment("Chunk radius force-loaded around a raid centre.")
                    .defineInRange("raidForceLoadRadius", 2, 0, 8);
            raidMaxActiveCorruptionNodes = builder
                    .comment("Most active corruption nodes of one raid nexus.")
                    .defineInRange("raidMaxActiveCorruptionNodes", 16, 0, 1024);
            raidMaxConcurrent = builder
                    .comment("Most periodic raids at once.")
                    .defineInRange("raidMaxConcurrent", 1, 0, 16);
            // Periodic raids come every 72000 to 144000 ticks, one to two hours; a raid that could
            // not start retries after 1200 ticks, one minute.
            raidPeriodicMaxTicks = builder
                    .comment("Most ticks between two periodic raids.")
                    .defineInRange("raidPeriodicMaxTicks", 144000, 0, 100000000);
            raidPeriodicMinTicks = builder
                    .comment("Fewest ticks between two periodic raids.")
                    .defineInRange("raidPeriodicMinTicks", 72000, 0, 100000000);
            raidRetryTicks = builder
                    .comment("Ticks before a raid that could not start is tried again.")
                    .defineInRange("raidRetryTicks", 1200, 1, 1000000);
            // A raid starts between 48 and 96 blocks from the player, and players within 48 blocks
            // of the centre keep waves coming.
            raidSpawnMaxDistance = builder
                    .comment("Farthest a raid starts from the player.")
                    .defineInRange("raidSpawnMaxDistance", 96, 0, 1024);
            raidSpawnMinDistance = builder
                    .comment("Nearest a raid starts to the player.")
                    .defineInRange("raidSpawnMinDistance", 48, 0, 1024);
            raidTendrilInitialCount = builder
                    .comment("Tendrils a raid corruption node starts with.")
                    .defineInRange("raidTendrilInitialCount", 3, 0, 64);
            raidTendrilMaxActive = builder
                    .comment("Most active tendrils of a raid corruption node.")
                    .defineInRange("raidTendrilMaxActive", 6, 0, 256);
            // Waves come every 600 ticks, 30 seconds, with 2 to 5 mobs; at most 40 raid mobs near
            // the nexus, eight full waves, before waves pause.
            raidWaveIntervalTicks = builder
                    .comment("Ticks between raid waves while a player is near; 0 turns waves off.")
                    .defineInRange("raidWaveIntervalTicks", 600, 0, 72000);
            raidWaveMaxNearby = builder
                    .comment("Most raid mobs near the nexus before waves pause.")
                    .defineInRange("raidWaveMaxNearby", 40, 0, 1024);
            raidWaveMaxSize = builder
                    .comment("Most mobs in one raid wave.")
                    .defineInRange("raidWaveMaxSize", 5, 0, 128);
            raidWaveMinSize = builder
                    .comment("Fewest mobs in one raid wave.")
                    .defineInRange("raidWaveMinSize", 2, 0, 128);
            raidWavePlayerRadius = builder
                    .comment("Distance from the raid centre within which players keep the waves coming.")
                    .defineInRange("raidWavePlayerRadius", 48, 0, 1024);
            raidWaveSpawnRadius = builder
                    .comment("Radius around the nexus in which wave mobs spawn.")
                    .defineInRange("raidWaveSpawnRadius", 12, 0, 128);
            builder.pop();

            builder.comment("Raid nexus").push("raidNexus");
            // The nexus has 500 health; its sonic boom charges 40 ticks, deals 20 damage and waits
            // 200 ticks, or 100 after a cancelled charge.
            raidNexusHealth = builder
                    .comment("Max health of the raid nexus.")
                    .defineInRange("raidNexusHealth", 500.0, 1.0, 100000.0);
            raidNexusSonicChargeTicks = builder
                    .comment("Ticks the raid nexus charges its sonic boom.")
                    .defineInRange("raidNexusSonicChargeTicks", 40, 1, 1200);
            raidNexusSonicCooldownTicks = builder
                    .comment("Ticks between sonic booms of the raid nexus (half when a charge is cancelled).")
                    .defineInRange("raidNexusSonicCooldownTicks", 200, 0, 72000);
            raidNexusSonicDamage = builder
                    .comment("Damage of the raid nexus's sonic boom.")
                    .defineInRange("raidNexusSonicDamage", 20.0, 0.0, 1000.0);
            // The sonic boom hits targets between 6 and 32 blocks; the sweep hits within 6 blocks
            // and knocks back 1.5.
            raidNexusSonicMinRange = builder
                    .comment("Least distance to a target for the sonic boom.")
                    .defineInRange("raidNexusSonicMinRange", 6.0, 0.0, 64.0);
            raidNexusSonicRange = builder
                    .comment("Range of the raid nexus's sonic boom.")
                    .defineInRange("raidNexusSonicRange", 32.0, 0.0, 128.0);
            // A spore burst of radius 8 waits 200 ticks between uses; a player within 8 or an
            // ungrouped mob within 12 triggers it.
            raidNexusSporeBurstCooldownTicks = builder
                    .comment("Ticks between spore bursts of the raid nexus.")
                    .defineInRange("raidNexusSporeBurstCooldownTicks", 200, 0, 72000);
            raidNexusSporeBurstRadius = builder
                    .comment("Radius of the raid nexus's spore burst.")
                    .defineInRange("raidNexusSporeBurstRadius", 8.0, 0.0, 64.0);
            raidNexusSporeMobTriggerRange = builder
                    .comment("Distance of an ungrouped mob that triggers a spore burst.")
                    .defineInRange("raidNexusSporeMobTriggerRange", 12.0, 0.0, 64.0);
            raidNexusSporeTriggerRange = builder
                    .comment("Distance of a player that triggers a spore burst.")
                    .defineInRange("raidNexusSporeTriggerRange", 8.0, 0.0, 64.0);
            raidNexusSweepCooldownTicks = builder
                    .comment("Ticks between sweeps of the raid nexus.")
                    .defineInRange("raidNexusSweepCooldownTicks", 100, 0, 72000);
            raidNexusSweepDamage = builder
                    .comment("Damage of the raid nexus's sweep.")
                    .defineInRange("raidNexusSweepDamage", 12.0, 0.0, 1000.0);
            raidNexusSweepHitRange = builder
                    .comment("Horizontal reach of the raid nexus's sweep.")
                    .defineInRange("raidNexusSweepHitRange", 6.0, 0.0, 64.0);
            raidNexusSweepKnockback = builder
                    .comment("Knockback of the raid nexus's sweep.")
                    .defineInRange("raidNexusSweepKnockback", 1.5, 0.0, 16.0);
            raidNexusSweepRange = builder
                    .comment("Distance of a hostile that triggers a sweep.")
                    .defineInRange("raidNexusSweepRange", 6.0, 0.0, 64.0);
            builder.pop();

            builder.comment("Raid roots").push("raidRoots");
            // A tip branches with chance 0.1 per step, but only after 6 steps since its last
            // branch; 4 tips start, and at most 16 grow.
            raidRootBranchChance = builder
                    .comment("Chance per step that a raid root tip branches.")
                    .defineInRange("raidRootBranchChance", 0.1, 0.0, 1.0);
            raidRootBranchCooldownSteps = builder
                    .comment("Steps a root tip grows before it may branch again.")
                    .defineInRange("raidRootBranchCooldownSteps", 6, 0, 1000);
            raidRootCount = builder
                    .comment("Root tips a raid nexus starts with.")
                    .defineInRange("raidRootCount", 4, 0, 32);
            // A growth step every 10 ticks is two steps a second; if one step grows one block, the
            // 100-block maximum needs at least 50 seconds.
            raidRootGrowthIntervalTicks = builder
                    .comment("Ticks between growth steps of the raid roots.")
                    .defineInRange("raidRootGrowthIntervalTicks", 10, 1, 1200);
            raidRootMatureLength = builder
                    .comment("Root length at which a raid root reaches full thickness.")
                    .defineInRange("raidRootMatureLength", 40, 1, 1024);
            raidRootMaxDistance = builder
                    .comment("Farthest a raid root grows from the nexus.")
                    .defineInRange("raidRootMaxDistance", 100, 1, 1024);
            raidRootMaxTips = builder
                    .comment("Most growing tips of the raid roots.")
                    .defineInRange("raidRootMaxTips", 16, 1, 256);
            raidRootNodeSpacing = builder
                    .comment("Blocks between corruption nodes seeded along a raid root.")
                    .defineInRange("raidRootNodeSpacing", 16, 1, 256);
            // A root stays at radius 1 up to 10 blocks long and reaches radius 5 at 40; both
            // radius bounds run from 1 to 15.
            raidRootThicknessMax = builder
                    .comment("Radius of a raid root at full thickness.")
                    .defineInRange("raidRootThicknessMax", 5, 1, 15);
            raidRootThicknessMin = builder
                    .comment("Radius of a raid root at its tip.")
                    .defineInRange("raidRootThicknessMin", 1, 1, 15);
            raidRootYoungLength = builder
                    .comment("Root length up to which a raid root stays at its least thickness.")
                    .defineInRange("raidRootYoungLength", 10, 0, 1024);
            builder.pop();

            builder.comment("Siege boss").push("siege");
            // The boss flies 80 blocks above its centre, starts circling at radius 160 and closes
            // to 32 over 2 laps.
            siegeAltitude = builder
                    .comment("Altitude of the siege boss above its centre.")
                    .defineInRange("siegeAltitude", 80.0, 0.0, 512.0);
            // A lap at radius 160 is about 1005 blocks; at the speed of 0.4 blocks per tick, that
            // is about 2513 ticks, a little over two minutes per lap.
            siegeApproachLaps = builder
                    .comment("Laps the siege boss takes to close in from its radius to its least radius.")
                    .defineInRange("siegeApproachLaps", 2.0, 0.0, 64.0);
            // Armour of 4.0 blocks any hit of 4.0 or less entirely; a cannon shell's default 40
            // damage clears it easily.
            siegeArmor = builder
                    .comment("Flat armour of the siege boss; hits at or below it do nothing.")
                    .defineInRange("siegeArmor", 4.0, 0.0, 1000.0);
            // Barrages come every 400 ticks at range, or every 100 at close range; 0 turns either
            // off.
            siegeBarrageCloseIntervalTicks = builder
                    .comment("Ticks between barrages at close range; 0 turns them off.")
                    .defineInRange("siegeBarrageCloseIntervalTicks", 100, 0, 72000);
            siegeBarrageDamage = builder
                    .comment("Damage of a barrage shot.")
                    .defineInRange("siegeBarrageDamage", 6.0, 0.0, 1000.0);
            // A barrage of 60 ticks with a step every 4 ticks gives 15 steps; at 1 shot per step
            // that is 15 shots.
            siegeBarrageDurationTicks = builder
                    .comment("Ticks a barrage lasts.")
                    .defineInRange("siegeBarrageDurationTicks", 60, 0, 72000);
            siegeBarrageIntervalTicks = builder
                    .comment("Base ticks between barrages at range; 0 turns them off.")
                    .defineInRange("siegeBarrageIntervalTicks", 400, 0, 72000);
            siegeBarrageOvershoot = builder
                    .comment("Blocks a barrage beam reaches past its aim point.")
                    .defineInRange("siegeBarrageOvershoot", 8.0, 0.0, 256.0);
            siegeBarrageRadius = builder
                    .comment("Radius of a barrage beam.")
                    .defineInRange("siegeBarrageRadius", 1.5, 0.0, 32.0);
            siegeBarrageRange = builder
                    .comment("Range in which the siege boss picks barrage victims.")
                    .defineInRange("siegeBarrageRange", 96.0, 0.0, 1024.0);
            siegeBarrageScatter = builder
                    .comment("Scatter of barrage shots around the victim, in blocks.")
                    .defineInRange("siegeBarrageScatter", 3.0, 0.0, 64.0);
            siegeBarrageShotIntervalTicks = builder
                    .comment("Ticks between barrage steps.")
                    .defineInRange("siegeBarrageShotIntervalTicks", 4, 1, 1200);
            siegeBarrageShotsPerStep = builder
                    .comment("Shots fired per barrage step.")
                    .defineInRange("siegeBarrageShotsPerStep", 1, 1, 64);
            // A beam charges 60 ticks, fires 40 and recovers 40, 140 ticks out of each 600-tick
            // interval; at 10 damage a tick a target held in the beam takes up to 400.
            siegeBeamChargeTicks = builder
                    .comment("Ticks the siege boss's flower beam charges.")
                    .defineInRange("siegeBeamChargeTicks", 60, 0, 72000);
            siegeBeamCraterRadius = builder
                    .comment("Crater radius where the flower beam hits; 0 leaves no crater.")
                    .defineInRange("siegeBeamCraterRadius", 3, 0, 32);
            siegeBeamDamage = builder
                    .comment("Damage per tick of the flower beam.")
                    .defineInRange("siegeBeamDamage", 10.0, 0.0, 1000.0);
            siegeBeamFireTicks = builder
                    .comment("Ticks the flower beam fires.")
                    .defineInRange("siegeBeamFireTicks", 40, 0, 72000);
            // If the beam widens linearly from its start radius of 2, at 50 blocks it has gained
            // 1.5 of its 3 blocks, a radius of 3.5.
            siegeBeamGrowDistance = builder
                    .comment("Distance over which the flower beam widens by its radius.")
                    .defineInRange("siegeBeamGrowDistance", 100.0, 1.0, 10000.0);
            siegeBeamIntervalTicks = builder
                    .comment("Ticks between flower beams; 0 turns them off.")
                    .defineInRange("siegeBeamIntervalTicks", 600, 0, 72000);
            siegeBeamMinRange = builder
                    .comment("Least distance of a flower beam target.")
                    .defineInRange("siegeBeamMinRange", 48.0, 0.0, 1024.0);
            siegeBeamOvershoot = builder
                    .comment("Blocks the flower beam reaches past its target.")
                    .defineInRange("siegeBeamOvershoot", 8, 0, 256);
            siegeBeamPower = builder
                    .comment("Explosion power of the flower beam (blocks are left intact).")
                    .defineInRange("siegeBeamPower", 3.0, 0.0, 16.0);
            siegeBeamRadius = builder
                    .comment("Radius the flower beam gains over its grow distance.")
                    .defineInRange("siegeBeamRadius", 3.0, 0.0, 64.0);
            siegeBeamRecoverTicks = builder
                    .comment("Ticks the siege boss recovers after a flower beam.")
                    .defineInRange("siegeBeamRecoverTicks", 40, 0, 72000);
            siegeBeamScatter = builder
                    .comment("Scatter of the flower beam around its target, in blocks.")
                    .defineInRange("siegeBeamScatter", 4.0, 0.0, 64.0);
            siegeBeamStartRadius = builder
                    .comment("Radius of the flower beam at its origin.")
                    .defineInRange("siegeBeamStartRadius", 2.0, 0.0, 64.0);
            siegeBombCorruptionNoise = builder
                    .comment("Noise of the corruption around a siege bomb blast.")
                    .defineInRange("siegeBombCorruptionNoise", 0.3, 0.0, 1.0);
            siegeBombCorruptionRadius = builder
                    .comment("Radius corrupted around a siege bomb blast; 0 turns it off.")
                    .defineInRange("siegeBombCorruptionRadius", 4.0, 0.0, 32.0);
            // A run of 4 bombs comes every 400 ticks, twenty seconds; 0 turns runs off.
            siegeBombCount = builder
                    .comment("Bombs dropped per bombing run.")
                    .defineInRange("siegeBombCount", 4, 0, 64);
            // Vanilla stone and cobblestone have an explosion resistance of 6.0, so the default
            // crater breaks those but not obsidian; the upper bound of 3,600,000 matches bedrock's
            // resistance.
            siegeBombCraterMaxResistance = builder
                    .comment("Strongest block explosion resistance a crater breaks.")
                    .defineInRange("siegeBombCraterMaxResistance", 6.0, 0.0, 3600000.0);
            siegeBombCraterRadius = builder
                    .comment("Crater radius of a siege bomb; 0 leaves no hole.")
                    .defineInRange("siegeBombCraterRadius", 2, 0, 16);
            // The offset is given before scaling; at the default boss scale of 16, the model's own
            // size, bombs release 4 blocks below.
            siegeBombDropOffset = builder
                    .comment("Distance below the boss at which bombs are released, before scaling.")
                    .defineInRange("siegeBombDropOffset", 4.0, 0.0, 64.0);
            siegeBombIntervalTicks = builder
                    .comment("Ticks between bombing runs; 0 turns them off.")
                    .defineInRange("siegeBombIntervalTicks", 400, 0, 72000);
            siegeBombPower = builder
                    .comment("Explosion power of a siege bomb (blocks are left intact).")
                    .defineInRange("siegeBombPower", 3.0, 0.0, 16.0);
            siegeBombScale = builder
                    .comment("Render scale of siege bombs.")
                    .defineInRange("siegeBombScale", 1.0, 0.1, 8.0);
            siegeCloseRange = builder
                    .comment("Distance of the nearest player below which the siege boss fights at close range.")
                    .defineInRange("siegeCloseRange", 48.0, 0.0, 1024.0);
            siegeCryCooldownTicks = builder
                    .comment("Ticks between cries of the siege boss.")
                    .defineInRange("siegeCryCooldownTicks", 200, 0, 72000);
            siegeCryPitch = builder
                    .comment("Pitch of the siege boss's cry.")
                    .defineInRange("siegeCryPitch", 1.0, 0.1, 2.0);
            siegeCryVolume = builder
                    .comment("Volume of the siege boss's cry.")
                    .defineInRange("siegeCryVolume", 1.0, 0.0, 16.0);
            siegeCullBackFaces = builder
                    .comment("Whether the back faces of the siege boss are culled when drawn.")
                    .define("siegeCullBackFaces", true);
            siegeEnabled = builder
                    .comment("Whether the siege boss comes in the phases that call for it.")
                    .define("siegeEnabled", true);
            // With 2000 health and 40 damage per cannon shell, 50 hits bring the boss down; with a
            // 100-tick reload, one cannon needs at least 4900 ticks, about four minutes.
            siegeHealth = builder
                    .comment("Max health of the siege boss.")
                    .defineInRange("siegeHealth", 2000.0, 1.0, 1000000.0);
            // The hitbox sizes are given at scale 16; at the default siegeScale of 16 they apply
            // as written, 12 wide and 8 high.
            siegeHitboxHeight = builder
                    .comment("Height of the siege boss's hitbox at scale 16.")
                    .defineInRange("siegeHitboxHeight", 8.0, 0.1, 256.0);
            siegeHitboxWidth = builder
                    .comment("Width of the siege boss's hitbox at scale 16.")
                    .defineInRange("siegeHitboxWidth", 12.0, 0.1, 256.0);
            siegeMinRadius = builder
                    .comment("Least radius of the siege boss's circling path.")
                    .defineInRange("siegeMinRadius", 32.0, 0.0, 1024.0);
            siegeMobTargetChance = builder
                    .comment("Chance that the siege boss targets a nearby mob instead of the player.")
                    .defineInRange("siegeMobTargetChance", 0.25, 0.0, 1.0);
            // A volley of 3 shells every 300 ticks, fifteen seconds; 0 turns the mortar off.
            siegeMortarCount = builder
                    .comment("Shells in one siege mortar volley.")
                    .defineInRange("siegeMortarCount", 3, 0, 64);
            siegeMortarDirectDamage = builder
                    .comment("Damage of a direct hit of a siege mortar shell.")
                    .defineInRange("siegeMortarDirectDamage", 8.0, 0.0, 1000.0);
            // At a horizontal speed of 2 blocks per tick, a target 96 blocks away needs 48 ticks
            // of flight; the minimum of 20 ticks covers 40 blocks.
            siegeMortarGravity = builder
                    .comment("Gravity on siege mortar shells, in blocks per tick squared.")
                    .defineInRange("siegeMortarGravity", 0.05, 0.0, 1.0);
            siegeMortarIntervalTicks = builder
                    .comment("Base ticks between siege mortar volleys; 0 turns them off.")
                    .defineInRange("siegeMortarIntervalTicks", 300, 0, 72000);
            siegeMortarJitter = builder
                    .comment("Random speed jitter of siege mortar shells.")
                    .defineInRange("siegeMortarJitter", 0.1, 0.0, 4.0);
            siegeMortarMinFlightTicks = builder
                    .comment("Least flight time of a siege mortar shell.")
                    .defineInRange("siegeMortarMinFlightTicks", 20, 1, 1200);
            siegeMortarRange = builder
                    .comment("Range in which the siege mortar picks targets.")
                    .defineInRange("siegeMortarRange", 96.0, 0.0, 1024.0);
            siegeMortarScale = builder
                    .comment("Render scale of siege mortar shells.")
                    .defineInRange("siegeMortarScale", 1.0, 0.1, 8.0);
            siegeMortarScatter = builder
                    .comment("Scatter of a siege mortar volley, in blocks.")
                    .defineInRange("siegeMortarScatter", 4.0, 0.0, 64.0);
            siegeMortarSpeed = builder
                    .comment("Horizontal speed of siege mortar shells, in blocks per tick.")
                    .defineInRange("siegeMortarSpeed", 2.0, 0.5, 16.0);
            // Each tick the neck turns a fraction of the angle left: at 0.2, about 11 percent
            // remains after 10 ticks, 0.8^10; returning at 0.3 leaves about 3 percent, 0.7^10.
            siegeNeckFollowSpeed = builder
                    .comment("Fraction of the remaining angle the siege boss's neck turns per tick while aiming.")
                    .defineInRange("siegeNeckFollowSpeed", 0.2, 0.0, 1.0);
            siegeNeckReturnSpeed = builder
                    .comment("Fraction of the remaining angle the siege boss's neck turns per tick while returning to rest.")
                    .defineInRange("siegeNeckReturnSpeed", 0.3, 0.0, 1.0);
            siegeRadius = builder
                    .comment("Radius at which the siege boss starts circling its centre.")
                    .defineInRange("siegeRadius", 160.0, 0.0, 2048.0);
            // After a hit the boss fires 3 volleys of 3 shells 20 ticks apart, 9 shells and 3
            // released mobs in all, then waits 400 ticks after the last volley.
            siegeRetaliationBombs = builder
                    .comment("Shells in one retaliation volley.")
                    .defineInRange("siegeRetaliationBombs", 3, 0, 64);
            siegeRetaliationCooldownTicks = builder
                    .comment("Ticks after the last retaliation volley before a hit can start a new one.")
                    .defineInRange("siegeRetaliationCooldownTicks", 400, 0, 72000);
            siegeRetaliationGapTicks = builder
                    .comment("Ticks between retaliation volleys.")
                    .defineInRange("siegeRetaliationGapTicks", 20, 0, 1200);
            siegeRetaliationScatter = builder
                    .comment("Scatter of a retaliation volley, in blocks.")
                    .defineInRange("siegeRetaliationScatter", 3.0, 0.0, 64.0);
            siegeRetaliationShots = builder
                    .comment("Volleys the siege boss fires back after a hit; 0 turns retaliation off.")
                    .defineInRange("siegeRetaliationShots", 3, 0, 64);
            siegeRetaliationSpawnCount = builder
                    .comment("Mobs released with each retaliation volley.")
                    .defineInRange("siegeRetaliationSpawnCount", 1, 0, 64);
            siegeScale = builder
                    .comment("Size of the siege boss (16 is the model's own size).")
                    .defineInRange("siegeScale", 16.0, 1.0, 256.0);
            siegeSpeed = builder
                    .comment("Speed of the siege boss along its path, in blocks per tick.")
                    .defineInRange("siegeSpeed", 0.4, 0.0, 16.0);
            // A sync every 5 ticks is four syncs a second; the lower bound of 1 rules out a zero
            // interval.
            siegeSyncIntervalTicks = builder
                    .comment("Ticks between siege state syncs to the clients.")
                    .defineInRange("siegeSyncIntervalTicks", 5, 1, 1200);
            siegeTargetMobRadius = builder
                    .comment("Radius around a victim in which the siege boss looks for other mobs to hit.")
                    .defineInRange("siegeTargetMobRadius", 32, 0, 256);
            siegeTentacleBeamChargeTicks = builder
                    .comment("Ticks the tentacle beams charge.")
                    .defineInRange("siegeTentacleBeamChargeTicks", 30, 0, 72000);
            // A volley of 3 tentacle beams fires them 4 ticks apart, each lasting 20 ticks, so the
            // last beam ends 28 ticks after the first starts.
            siegeTentacleBeamCount = builder
                    .comment("Tentacle beams in one volley.")
                    .defineInRange("siegeTentacleBeamCount", 3, 0, 64);
            siegeTentacleBeamDamage = builder
                    .comment("Damage of a tentacle beam.")
                    .defineInRange("siegeTentacleBeamDamage", 8.0, 0.0, 1000.0);
            siegeTentacleBeamFireTicks = builder
                    .comment("Ticks each tentacle beam fires.")
                    .defineInRange("siegeTentacleBeamFireTicks", 20, 1, 1200);
            siegeTentacleBeamIntervalTicks = builder
                    .comment("Ticks between tentacle beam volleys; 0 turns them off.")
                    .defineInRange("siegeTentacleBeamIntervalTicks", 200, 0, 72000);
            siegeTentacleBeamOvershoot = builder
                    .comment("Blocks a tentacle beam reaches past its target.")
                    .defineInRange("siegeTentacleBeamOvershoot", 6.0, 0.0, 256.0);
            siegeTentacleBeamRadius = builder
                    .comment("Radius of a tentacle beam.")
                    .defineInRange("siegeTentacleBeamRadius", 1.0, 0.0, 32.0);
            siegeTentacleBeamShotIntervalTicks = builder
                    .comment("Ticks between the shots of a tentacle beam volley.")
                    .defineInRange("siegeTentacleBeamShotIntervalTicks", 4, 1, 1200);
            builder.pop();

            builder.comment("Siege cannon").push("cannon");
            cannonAutoAim = builder
                    .comment("Whether the cannon sight marks the aim that hits the siege boss.")
                    .define("cannonAutoAim", true);
            cannonAutoAimHighArc = builder
                    .comment("Whether the auto-aim marker uses the high firing arc.")
                    .define("cannonAutoAimHighArc", false);
            // A standard deviation of 0.5 degrees moves a shot about 200 × tan(0.5°), roughly 1.75
            // blocks, at 200 blocks.
            cannonDispersion = builder
                    .comment("Spread of a cannon shot, in degrees (standard deviation per axis).")
                    .defineInRange("cannonDispersion", 0.5, 0.0, 10.0);
            // Elevation from -10 to 80 degrees, 90 in all, takes 60 ticks at 1.5 degrees per tick;
            // a full turn of traverse at 2 degrees per tick takes 180 ticks.
            cannonElevationSpeed = builder
                    .comment("Cannon elevation speed in degrees per tick.")
                    .defineInRange("cannonElevationSpeed", 1.5, 0.01, 45.0);
            // With no drag, a shell at the full muzzle velocity of 4 blocks per tick under gravity
            // of 0.05 reaches 4² / 0.05 = 320 blocks at 45 degrees.
            cannonGravity = builder
                    .comment("Gravity on a cannon shell, in blocks per tick squared.")
                    .defineInRange("cannonGravity", 0.05, 0.0, 1.0);
            cannonMaxCharge = builder
                    .comment("Most powder per shot; a full charge fires at the muzzle velocity.")
                    .defineInRange("cannonMaxCharge", 4, 1, 16);
            cannonMaxElevation = builder
                    .comment("Highest cannon elevation in degrees.")
                    .defineInRange("cannonMaxElevation", 80.0, -90.0, 90.0);
            cannonMinElevation = builder
                    .comment("Lowest cannon elevation in degrees.")
                    .defineInRange("cannonMinElevation", -10.0, -90.0, 90.0);
            cannonModelScale = builder
                    .comment("Scale of the siege cannon model and its muzzle geometry.")
                    .defineInRange("cannonModelScale", 1.0, 0.1, 8.0);
            cannonMuzzleVelocity = builder
                    .comment("Shell speed at full charge, in blocks per tick.")
                    .defineInRange("cannonMuzzleVelocity", 4.0, 0.1, 32.0);
            cannonRangingConeDegrees = builder
                    .comment("Cone around the view within which the sight ranges the siege boss, in degrees.")
                    .defineInRange("cannonRangingConeDegrees", 5.0, 0.0, 90.0);
            // Ranging takes 40 ticks, two seconds, for a solution that stays valid 200 ticks; the
            // cone of 5 degrees limits where the sight ranges.
            cannonRangingTicks = builder
                    .comment("Ticks of ranging before the sight has a firing solution.")
                    .defineInRange("cannonRangingTicks", 40, 0, 1200);
            cannonRangingValidTicks = builder
                    .comment("Ticks a finished ranging stays valid.")
                    .defineInRange("cannonRangingValidTicks", 200, 0, 72000);
            // A reload of 100 ticks is five seconds; a shell flies at most 200 ticks, up to 800
            // blocks of path at full speed.
            cannonReloadTicks = builder
                    .comment("Ticks between two cannon shots.")
                    .defineInRange("cannonReloadTicks", 100, 0, 72000);
            // The sight multiplies field of view by 0.25, so a 70-degree view narrows to 17.5
            // degrees.
            cannonScopeZoom = builder
                    .comment("FOV multiplier while looking through the cannon sight.")
                    .defineInRange("cannonScopeZoom", 0.25, 0.05, 1.0);
            cannonShellCraterRadius = builder
                    .comment("Crater radius where a cannon shell lands; 0 turns craters off.")
                    .defineInRange("cannonShellCraterRadius", 2, 0, 16);
            cannonShellDamage = builder
                    .comment("Damage a cannon shell deals to the siege boss.")
                    .defineInRange("cannonShellDamage", 40.0, 0.0, 10000.0);
            cannonShellEntityDamage = builder
                    .comment("Damage a cannon shell deals to other entities it hits.")
                    .defineInRange("cannonShellEntityDamage", 12.0, 0.0, 1000.0);
            cannonShellExplosionPower = builder
                    .comment("Explosion power of a cannon shell (blocks are left intact); 0 skips the blast.")
                    .defineInRange("cannonShellExplosionPower", 2.0, 0.0, 16.0);
            cannonShellLifetimeTicks = builder
                    .comment("Ticks a cannon shell flies before it is dropped.")
                    .defineInRange("cannonShellLifetimeTicks", 200, 1, 6000);
            cannonShellScale = builder
                    .comment("Render scale of cannon shells.")
                    .defineInRange("cannonShellScale", 1.0, 0.1, 8.0);
            cannonTraverseSpeed = builder
                    .comment("Cannon traverse speed in degrees per tick.")
                    .defineInRange("cannonTraverseSpeed", 2.0, 0.01, 45.0);
            builder.pop();

            builder.comment("Beam shield").push("beamShield");
            shieldBlocksBeam = builder
                    .comment("Whether deployed beam shields block siege beams.")
                    .define("shieldBlocksBeam", true);
            // Deploying takes 40 ticks, two seconds; at 5 degrees per use, 18 uses turn a shield
            // through 90 degrees.
            shieldDeployTicks = builder
                    .comment("Ticks a beam shield takes to deploy fully.")
                    .defineInRange("shieldDeployTicks", 40, 1, 1200);
            shieldHandleStep = builder
                    .comment("Degrees a beam shield turns per use of its handle.")
                    .defineInRange("shieldHandleStep", 5.0, 0.0, 90.0);
            shieldScale = builder
                    .comment("Scale of the beam shield and its protected area.")
                    .defineInRange("shieldScale", 1.0, 0.1, 8.0);
            shieldSearchRadius = builder
                    .comment("Radius around a beam impact searched for shields.")
                    .defineInRange("shieldSearchRadius", 32.0, 0.0, 256.0);
            builder.pop();

            builder.comment("Plant armour").push("plantArmor");
            // 0.05 a second is 3.0 exhaustion a minute; at 4.0 exhaustion per saturation or food
            // point, that costs 0.75 points a minute.
            plantArmorExhaustionPerSecond = builder
                    .comment("Food exhaustion per second from wearing plant armour.")
                    .defineInRange("plantArmorExhaustionPerSecond", 0.05, 0.0, 4.0);
            plantArmorFruitGrowthSeconds = builder
                    .comment("Seconds of growth that eating a fruit adds to plant armour.")
                    .defineInRange("plantArmorFruitGrowthSeconds", 30, 0, 3600);
            plantArmorHungerEffectIntervalSeconds = builder
                    .comment("Seconds between hunger pulses of starving plant armour.")
                    .defineInRange("plantArmorHungerEffectIntervalSeconds", 30, 1, 3600);
            // The range ends at 20, the size of the full food bar; 0 turns kill food off.
            plantArmorKillFood = builder
                    .comment("Food points a plant-armour wearer gets from a kill; 0 turns it off.")
                    .defineInRange("plantArmorKillFood", 4, 0, 20);
            plantArmorKillGrowthSeconds = builder
                    .comment("Seconds of growth that a kill adds to plant armour.")
                    .defineInRange("plantArmorKillGrowthSeconds", 10, 0, 3600);
            plantArmorPhotosynthesisFernMultiplier = builder
                    .comment("Blight Fern spawn multiplier near a player whose plant armour photosynthesises.")
                    .defineInRange("plantArmorPhotosynthesisFernMultiplier", 0.5, 0.0, 4.0);
            plantArmorRepairIntervalTicks = builder
                    .comment("Ticks between self-repairs of plant armour.")
                    .defineInRange("plantArmorRepairIntervalTicks", 100, 1, 72000);
            plantArmorSporophyllGrowthMultiplier = builder
                    .comment("Plant armour growth speed while under Sporophyll spores.")
                    .defineInRange("plantArmorSporophyllGrowthMultiplier", 1.5, 0.0, 16.0);
            // Stage 2 comes after 30 minutes, 36000 ticks, and stage 3 after 90, 108000 ticks; a
            // fruit adds 30 seconds and a kill 10.
            plantArmorStage2Minutes = builder
                    .comment("Minutes worn before plant armour reaches stage 2.")
                    .defineInRange("plantArmorStage2Minutes", 30, 0, 100000);
            plantArmorStage3Minutes = builder
                    .comment("Minutes worn before plant armour reaches stage 3.")
                    .defineInRange("plantArmorStage3Minutes", 90, 0, 100000);
            // At 0.02, about one in 50 newly walked blocks is corrupted.
            plantArmorWalkCorruptionChance = builder
                    .comment("Chance per new block walked on that plant armour corrupts the block underfoot.")
                    .defineInRange("plantArmorWalkCorruptionChance", 0.02, 0.0, 1.0);
            builder.pop();

            // These client-side settings sit in the same common spec as all server entries,
            // grouped under rendering.
            builder.comment("Client rendering").push("rendering");
            fogCullEnabled = builder
                    .comment("Whether terrain hidden in thick corruption fog is culled.")
                    .define("fogCullEnabled", true);
            fogCullEntities = builder
                    .comment("Whether entities hidden in thick corruption fog are culled.")
                    .define("fogCullEntities", true);
            fogCullExtraMargin = builder
                    .comment("Blocks beyond the fog plane before anything is culled.")
                    .defineInRange("fogCullExtraMargin", 8.0, 0.0, 256.0);
            // A fade of 3 seconds is 60 ticks; 0 is within range.
            fogFadeSeconds = builder
                    .comment("Seconds the corruption fog takes to fade in or out.")
                    .defineInRange("fogFadeSeconds", 3.0, 0.0, 60.0);
            hiveNodeVineThickness = builder
                    .comment("Thickness of the vines drawn from a hive node.")
                    .defineInRange("hiveNodeVineThickness", 2, 1, 8);
            hordeSpriteMaxCount = builder
                    .comment("Most near horde sprites drawn in one frame.")
                    .defineInRange("hordeSpriteMaxCount", 2048, 0, 65536);
            hordeSpritesEnabled = builder
                    .comment("Whether distant horde mobs are drawn as sprites.")
                    .define("hordeSpritesEnabled", true);
            hordeStormDensity = builder
                    .comment("Density of horde storms.")
                    .defineInRange("hordeStormDensity", 1.0, 0.0, 4.0);
            hordeStormsEnabled = builder
                    .comment("Whether horde storms are drawn.")
                    .define("hordeStormsEnabled", true);
            // Mobs within 4 chunks, 64 blocks, of the camera always animate; beyond that, up to 64
            // distant mobs animate each frame.
            mobRenderLodAnimateBudget = builder
                    .comment("Most distant mobs animated per frame; 0 leaves only the radius check.")
                    .defineInRange("mobRenderLodAnimateBudget", 64, 0, 4096);
            mobRenderLodAnimateChunkRadius = builder
                    .comment("Chunks around the camera within which mobs always animate.")
                    .defineInRange("mobRenderLodAnimateChunkRadius", 4, 0, 32);
            mobRenderLodEnabled = builder
                    .comment("Whether distant mobs stop animating.")
                    .define("mobRenderLodEnabled", true);
            // At 0.96 friction per tick, a spore keeps 0.96^20, about 44 percent, of its speed
            // after 20 ticks.
            quakeSporeFriction = builder
                    .comment("Friction of quake spore particles.")
                    .defineInRange("quakeSporeFriction", 0.96, 0.0, 1.0);
            // Unlike the other gravity entries here this one accepts negative values down to -1.
            quakeSporeGravity = builder
                    .comment("Gravity of quake spore particles, in blocks per tick squared.")
                    .defineInRange("quakeSporeGravity", 0.002, -1.0, 1.0);
            quakeSporeRiseFade = builder
                    .comment("Blocks a quake spore rises before it fades.")
                    .defineInRange("quakeSporeRiseFade", 16.0, 0.0, 256.0);
            quakeSporeSize = builder
                    .comment("Size of quake spore particles.")
                    .defineInRange("quakeSporeSize", 0.15, 0.01, 4.0);
            swampFogFactor = builder
                    .comment("Strength of the corruption fog in swamp-like overgrown biomes.")
                    .defineInRange("swampFogFactor", 0.6, 0.0, 1.0);
            builder.pop();
        }
    }
}
