/*
 * Turns a tree of nullable JSON-bound objects into a table of spore effect numbers in which every
 * value is present. fromJson hands each top-level section to the private constructor. Spore
 * levels, exposure thresholds, both devices, gear contamination, water rot and player infection
 * are merged with built-in defaults once, into records or final fields. The food and spore-buff
 * sections are kept as their raw objects and get their defaults inside each getter call. The
 * records add the small calculations callers need, such as distance falloff, contamination gain
 * and stage lookup, and the static defaults have to be built before DEFAULT, which is constructed
 * from them.
 */
package com.veltera.overgrownvegetation.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 数值读表：数值从 JSON 读取。
 *
 * <p>对于缺失的字段一律用默认值回填，保证残缺的 JSON 也能得到完整的数值表。</p>
 */
public final class EffectTable {

    /**
     * 最高孢子等级的下标（0 = 最弱）；超出范围的输入在 {@link #level(int)} 中会被钳制到此范围。
     */
    public static final int MAX_LEVEL_INDEX = 2;

    // ===== 合并后的类型安全视图（原始类型）=====

    /** 一个等级的效果（省略的字段沿用默认值）。 */
    public record LevelSpec(
            int playerDurationTicks, int mobDurationTicks,
            double armorReduction, double moveReduction, double hungerExhaustionPerTick,
            double chunkSporeBonusPercent, double attackDamageReduction,
            double detectionRangeBonus, double upgradeChanceOnAttack,
            int overgrownBiomeDwellTicks, double continuePercent, double giantTreeCoreRadius,
            int vanillaHungerDurationTicks, int vanillaHungerAmplifier,
            boolean revealInFoliage, boolean killPlayerOnExpiry) {
    }

    /** 玩家感染的一个阶段：进入下一阶段所需的量、每秒增长，以及该阶段的削弱。 */
    public record StageSpec(double dose, double growPerSecond, double armorReduction,
            double hungerExhaustionPerTick, double attackDamageReduction) {
    }

    /**
     * 玩家感染（{@code playerInfection}）：阶段 1..maxStage，超过最高阶段即死亡。
     * 阶段号在 {@link #stage(int)} 中钳制到 1..maxStage。
     */
    public record PlayerInfectionSpec(double attackInfectChance, int xpDrainIntervalTicks, int xpDrainPoints,
            double damagePerStage, double maxHealthPerStage, List<StageSpec> stages) {

        /**
         * Always between 1 and 10, since mergePlayerInfection builds at least one stage from a
         * non-empty source list and stops at ten.
         */
        public int maxStage() { return stages.size(); }

        public StageSpec stage(int stage) {
            // Clamps the stage number before turning it into a zero-based index. With three
            // stages, stage(0) reads index 0 and stage(7) reads index 2, so an out-of-range stage
            // never throws as long as the list is non-empty, which mergePlayerInfection
            // guarantees.
            return stages.get(Math.max(1, Math.min(stages.size(), stage)) - 1);
        }

        /**
         * Goes through stage(int), so the same clamping applies; with the built-in stages every
         * stage number returns 1200.
         */
        public double stageDose(int stage) { return stage(stage).dose(); }

        /**
         * Built-in stages give 1.0, 1.5 and 2.0 for stages 1 to 3, and any higher stage number
         * reads stage 3's rate through the clamp.
         */
        public double growPerSecond(int stage) { return stage(stage).growPerSecond(); }
    }

    /**
     * 水腐数值（{@code waterRot}）。
     */
    public record WaterRotSpec(
            boolean enabled, int soakTicks, int lingerTicks,
            double damagePerHit, int damageIntervalTicks, int checkIntervalTicks) {
    }

    /**
     * 一台孢子器具的效果（{@code sporeDevices.purifier} / {@code sporeDevices.diffuser}）。
     * 默认值中净化装置开启各项抑制并需要滤网；播散装置不抑制，只按红石脉冲播散。
     */
    public record DeviceSpec(
            double centerPercent, double edgePercent, int radiusBlocks,
            int ticksPerRedstone, int sporeIntervalTicks, double sporesPerCycleAtFull,
            /** 每个红石脉冲直接播散的孢子量 */
            int sporesPerRedstone,
            boolean inhibitCorruption, boolean inhibitFernSpawn, boolean inhibitBiomeConversion,
            /** 是否需要滤网 */
            boolean requiresFilter,
            int filterWearPerCycle, int filterWearPerSpore, int filterRepairPerCycle) {

        /** 距装置 {@code distanceBlocks} 处的本地孢子浓度（半径内线性衰减，半径外为 0）。 */
        public double percentAt(double distanceBlocks) {
            // The radius test runs before the zero-radius case, so with a radius of 0 only a
            // distance of 0 or less gets the centre value and every positive distance gets 0.
            if (distanceBlocks > radiusBlocks) {
                return 0.0;
            }
            // Guards the division below; this branch is only reached when the distance is at most
            // a non-positive radius.
            if (radiusBlocks <= 0) {
                return centerPercent;
            }
            // Linear interpolation from centre to edge value. With the default purifier (100, 10,
            // radius 48), distance 24 gives 100 - 90 * 0.5 = 55, distance 48 gives exactly 10, and
            // distance 49 takes the first branch and gives 0.
            return centerPercent - (centerPercent - edgePercent) * (distanceBlocks / (double) radiusBlocks);
        }

        /** 覆盖此半径所需的区块数（含装置自身的区块）。 */
        public int reachChunks() {
            // Rounds the radius up to whole chunks and adds one for the device's own chunk: radius
            // 48 gives 63 / 16 = 3, plus 1 = 4, and radius 0 gives 1. Integer division rounds
            // toward zero, so a radius of -33 or lower would give 0 or less, and Math.max keeps
            // the result at least 1.
            return Math.max(1, ((radiusBlocks + 15) / 16) + 1);
        }
    }

    /**
     * 一档阈值：沾染度 ≥ {@code atLeastPercent}% 时的性能降低幅度。
     * 只取最高的达标档，不叠加。
     */
    public record StepSpec(double atLeastPercent, double performanceReduction) {
    }

    /**
     * 携带器具沾染（{@code gearContamination}）：浓度越高累积越快。
     */
    public record GearContaminationSpec(
            boolean enabled, double minConcentrationPercent,
            int ticksToFullAtMin, int ticksToFullAtMax, int checkIntervalTicks,
            boolean wholeInventory, List<StepSpec> steps,
            /** 每降低 1% 沾染度所需的 tick 数 */
            int decontaminationTicksPerPercent,
            /** 孢生晶作用下沾染增速乘以的系数 */
            double sapCrystalRateFactor) {

        /** 浓度 {@code percentAt0to100} 下每 tick 新累积的沾染百分比。 */
        public double gainPerTick(double percentAt0to100) {
            // A disabled spec or a concentration below the floor accumulates nothing; a
            // concentration exactly at the floor passes and gets the slowest rate.
            if (!enabled || percentAt0to100 < minConcentrationPercent) {
                return 0.0;
            }
            double span = 100.0 - minConcentrationPercent;
            // t is the concentration's position between the floor and 100, clamped to 0..1. If the
            // floor is 100 or higher the span is not positive and t is fixed at 1, which also
            // avoids dividing by zero or by a negative span.
            double t = span <= 0.0 ? 1.0 : Math.max(0.0, Math.min(1.0, (percentAt0to100 - minConcentrationPercent) / span));
            // Interpolates the time to reach 100% between the two configured tick counts. With the
            // defaults (floor 15, 72000 ticks at the floor, 12000 at 100), concentration 57.5
            // gives t = 0.5 and 72000 - 60000 * 0.5 = 42000 ticks.
            double ticksToFull = ticksToFullAtMin + (ticksToFullAtMax - ticksToFullAtMin) * t;
            // Spreads 100% over that many ticks: 42000 ticks gives about 0.00238% per tick and
            // 12000 gives about 0.00833%. A time of zero or less returns 100, filling the whole
            // bar in one tick.
            return ticksToFull <= 0.0 ? 100.0 : 100.0 / ticksToFull;
        }

        /** 该沾染百分比对应的性能降低幅度（取最高达标档）。 */
        public double reductionAt(double percent) {
            double reduction = 0.0;
            // Keeps the largest reduction among all reached steps rather than the step with the
            // highest threshold, so list order does not matter. With the default steps, 60%
            // reaches 25 (0.05) and 50 (0.25) and returns 0.25; below 25%, or with an empty list,
            // the result is 0.
            for (StepSpec step : steps) {
                if (percent >= step.atLeastPercent()
                        && step.performanceReduction() > reduction) {
                    reduction = step.performanceReduction();
                }
            }
            // Clamped to 0..1 because step values come straight from JSON and mergeGear applies no
            // range check to them.
            return Math.max(0.0, Math.min(1.0, reduction));
        }
    }

    /**
     * Exposure thresholds are merged once in the constructor from the JSON exposure block, each
     * falling back to the same built-in exposure field.
     */
    private final double playerLowMinPercent;
    private final int playerLowRollIntervalTicks;
    private final double playerHighMinPercent;
    private final int playerHighDwellTicks;
    private final double mobMinPercent;
    private final int mobDwellTicks;

    /** 下标 0/1/2 => 一级/二级/三级。 */
    private final LevelSpec[] levels = new LevelSpec[3];

    /** 各等级中最大的 detectionRangeBonus。 */
    private final double maxDetectionRangeBonus;

    /**
     * Device and gear records are fully merged at construction, and their getters return them as
     * they are.
     */
    private final DeviceSpec purifier;
    private final DeviceSpec diffuser;
    private final GearContaminationSpec gearContamination;
    /**
     * This field, the two phyllosens fields and glowFruit, undevelopedSeed and largeFruit hold the
     * JSON object itself, or an empty one when the section is absent. Their getters apply the
     * defaults on every call, so these objects may hold null fields.
     */
    private final SporophyllSpores sporophyllSpores;
    private final ClingingSpores clingingSpores;
    private final SimpleEffect phyllosensWatch;
    private final SimpleEffect phyllosensGuidance;

    /**
     * Unlike its neighbours, water rot is merged into a record at construction, with its defaults
     * written as literals in mergeWaterRot.
     */
    private final WaterRotSpec waterRot;
    private final GlowFruit glowFruit;
    private final UndevelopedSeed undevelopedSeed;
    private final LargeUndevelopedFruit largeFruit;
    /**
     * Depends only on the static DEFAULT_STAGES, not on the spore-infection block, which is why
     * the constructor can merge it first.
     */
    private final PlayerInfectionSpec playerInfection;

    /**
     * Each of these getters returns the JSON value when present and otherwise the literal written
     * here. These defaults exist only in the getters and in no default object, so DEFAULT gets
     * them the same way.
     */
    public int sporophyllBuffTicks() { return orElse(sporophyllSpores.durationTicks, 1200); }
    public int sporophyllRegenerationAmplifier() { return orElse(sporophyllSpores.regenerationAmplifier, 0); }
    public int sporophyllStrengthAmplifier() { return orElse(sporophyllSpores.strengthAmplifier, 1); }
    public int sporophyllResistanceAmplifier() { return orElse(sporophyllSpores.resistanceAmplifier, -1); }
    public double sporophyllArmorPiercing() { return orElse(sporophyllSpores.armorPiercing, 0.2D); }
    public double sporophyllArmorDurabilityFactor() { return orElse(sporophyllSpores.armorDurabilityFactor, 1.0D); }

    public int clingingDebuffTicks() { return orElse(clingingSpores.durationTicks, 600); }
    public int clingingDebuffAmplifier() { return orElse(clingingSpores.amplifier, 0); }
    public double clingingDetectionBonus() { return orElse(clingingSpores.detectionBonus, 24.0D); }
    /**
     * A null flag counts as true, so only an explicit false in the JSON turns escalation off;
     * largeFruitEscalatesInfection follows the same rule.
     */
    public boolean clingingEscalatesInfection() { return clingingSpores.escalatesInfection == null || clingingSpores.escalatesInfection; }
    public int phyllosensWatchTicks() { return orElse(phyllosensWatch.durationTicks, 1200); }
    public int phyllosensGuidanceTicks() { return orElse(phyllosensGuidance.durationTicks, 1200); }

    public WaterRotSpec waterRot() { return waterRot; }

    public int glowFruitWellFedTicks() { return orElse(glowFruit.wellFedTicks, 600); }
    public int glowFruitSavoryScentTicks() { return orElse(glowFruit.savoryScentTicks, 1200); }
    public double glowFruitDetectionBonus() { return orElse(glowFruit.detectionBonus, 15.0D); }

    public int seedRegenerationTicks() { return orElse(undevelopedSeed.regenerationTicks, 40); }
    public int seedRegenerationAmplifier() { return orElse(undevelopedSeed.regenerationAmplifier, 0); }
    public int seedResistanceTicks() { return orElse(undevelopedSeed.resistanceTicks, 40); }
    public int seedResistanceAmplifier() { return orElse(undevelopedSeed.resistanceAmplifier, 0); }
    public int seedSavoryScentTicks() { return orElse(undevelopedSeed.savoryScentTicks, 100); }

    public int largeFruitRegenerationTicks() { return orElse(largeFruit.regenerationTicks, 600); }
    public int largeFruitRegenerationAmplifier() { return orElse(largeFruit.regenerationAmplifier, 2); }
    public int largeFruitResistanceTicks() { return orElse(largeFruit.resistanceTicks, 600); }
    public int largeFruitResistanceAmplifier() { return orElse(largeFruit.resistanceAmplifier, 1); }
    public int largeFruitWellFedTicks() { return orElse(largeFruit.wellFedTicks, 3600); }
    public int largeFruitSavoryScentTicks() { return orElse(largeFruit.savoryScentTicks, 6000); }
    public boolean largeFruitEscalatesInfection() { return largeFruit.escalateInfection == null || largeFruit.escalateInfection; }
    public int largeFruitHungerDelayTicks() { return orElse(largeFruit.hungerDelayTicks, 7200); }
    public int largeFruitHungerTicks() { return orElse(largeFruit.hungerTicks, 3600); }
    public int largeFruitHungerAmplifier() { return orElse(largeFruit.hungerAmplifier, 2); }

    // ----- 从 JSON 树读取的 Gson POJO -----

    public static final class Json {
        /**
         * Each field maps one top-level JSON section; any of them may be null, and fromJson passes
         * the nulls on for the constructor to replace.
         */
        public SporeInfection sporeInfection;
        public SporeDevices sporeDevices;
        public GearContamination gearContamination;
        public SporophyllSpores sporophyllSpores;
        public ClingingSpores clingingSpores;
        public SimpleEffect phyllosensWatch;
        public SimpleEffect phyllosensGuidance;
        public WaterRot waterRot;
        public GlowFruit glowFruit;
        public UndevelopedSeed undevelopedSeed;
        public LargeUndevelopedFruit largeUndevelopedFruit;
        public PlayerInfection playerInfection;
    }

    public static final class SimpleEffect {
        /**
         * DTO fields use boxed types so that an absent JSON key stays null and can be told apart
         * from an explicit 0 or false, which is what the orElse helpers test.
         */
        public Integer durationTicks;
    }

    public static final class SporophyllSpores {
        public Integer durationTicks;
        public Integer regenerationAmplifier;
        public Integer strengthAmplifier;
        public Integer resistanceAmplifier;
        public Double armorPiercing;
        public Double armorDurabilityFactor;
    }

    public static final class ClingingSpores {
        public Integer durationTicks;
        public Integer amplifier;
        public Double detectionBonus;
        public Boolean escalatesInfection;
    }

    public static final class GlowFruit {
        public Integer wellFedTicks;
        public Integer savoryScentTicks;
        public Double detectionBonus;
    }

    public static final class UndevelopedSeed {
        public Integer regenerationTicks;
        public Integer regenerationAmplifier;
        public Integer resistanceTicks;
        public Integer resistanceAmplifier;
        public Integer savoryScentTicks;
    }

    public static final class LargeUndevelopedFruit {
        public Integer regenerationTicks;
        public Integer regenerationAmplifier;
        public Integer resistanceTicks;
        public Integer resistanceAmplifier;
        public Integer wellFedTicks;
        public Integer savoryScentTicks;
        public Boolean escalateInfection;
        public Integer hungerDelayTicks;
        public Integer hungerTicks;
        public Integer hungerAmplifier;
    }

    /**
     * Missing values here take the literal defaults in mergePlayerInfection rather than values
     * from a default object.
     */
    public static final class PlayerInfection {
        public Double attackInfectChance;
        public Integer xpDrainIntervalTicks;
        public Integer xpDrainPoints;
        public Double damagePerStage;
        public Double maxHealthPerStage;
        /** 每个阶段一项；项数即最高阶段。 */
        public List<Stage> stages;
    }

    /**
     * Entries are merged field by field against the built-in stage of the same position, so a
     * partial entry keeps that stage's other values.
     */
    public static final class Stage {
        public Double dose;
        public Double growPerSecond;
        public Double armorReduction;
        public Double hungerExhaustionPerTick;
        public Double attackDamageReduction;
    }

    /**
     * level1 to level3 fill levels[0] to levels[2]; a missing level takes every value from the
     * built-in level of the same number.
     */
    public static final class SporeInfection {
        public Exposure exposure;
        public Level level1;
        public Level level2;
        public Level level3;
    }

    /**
     * The built-in Exposure sets all six fields, because the constructor unboxes the default side
     * without a null check.
     */
    public static final class Exposure {
        public Double playerLowMinPercent;
        public Integer playerLowRollIntervalTicks;
        public Double playerHighMinPercent;
        public Integer playerHighDwellTicks;
        public Double mobMinPercent;
        public Integer mobDwellTicks;
    }

    /**
     * Every field of the built-in levels is set, because merge unboxes the default side directly;
     * a null there would throw during class initialization.
     */
    public static final class Level {
        public Integer playerDurationTicks;
        public Integer mobDurationTicks;
        public Double armorReduction;
        public Double moveReduction;
        public Double hungerExhaustionPerTick;
        public Double chunkSporeBonusPercent;
        public Double attackDamageReduction;
        public Double detectionRangeBonus;
        public Double upgradeChanceOnAttack;
        public Integer overgrownBiomeDwellTicks;
        public Double continuePercent;
        public Double giantTreeCoreRadius;
        public Integer vanillaHungerDurationTicks;
        public Integer vanillaHungerAmplifier;
        public Boolean revealInFoliage;
        public Boolean killPlayerOnExpiry;
    }

    public static final class WaterRot {
        public Boolean enabled;
        public Integer soakTicks;
        public Integer lingerTicks;
        public Double damagePerHit;
        public Integer damageIntervalTicks;
        public Integer checkIntervalTicks;
    }

    public static final class GearContamination {
        public Boolean enabled;
        public Double minConcentrationPercent;
        public Integer ticksToFullAtMin;
        public Integer ticksToFullAtMax;
        public Integer checkIntervalTicks;
        public Boolean wholeInventory;
        /**
         * Taken as a whole list rather than merged per entry: an absent or empty list means the
         * built-in steps.
         */
        public List<Step> steps;
        public Integer decontaminationTicksPerPercent;
        /**
         * The built-in gear block leaves this null, so mergeGear falls back to 0.1 as the last
         * resort.
         */
        public Double sapCrystalRateFactor;
    }

    /**
     * A step missing either value is dropped by mergeGear instead of being filled.
     */
    public static final class Step {
        public Double atLeastPercent;
        public Double performanceReduction;
    }

    public static final class SporeDevices {
        public Device purifier;
        public Device diffuser;
    }

    public static final class Device {
        public Double centerPercent;
        public Double edgePercent;
        // 半径既可按方块（radiusBlocks，优先），也可按区块（radiusChunks，×16）。
        public Integer radiusBlocks;
        /**
         * Read only when radiusBlocks is absent and multiplied by 16, so 3 chunks become 48
         * blocks.
         */
        public Integer radiusChunks;
        public Integer ticksPerRedstone;
        public Integer sporeIntervalTicks;
        public Double sporesPerCycleAtFull;
        /** 每个红石脉冲直接播散的孢子量 */
        public Integer sporesPerRedstone;
        public Boolean inhibitCorruption;
        public Boolean inhibitFernSpawn;
        public Boolean inhibitBiomeConversion;
        public Boolean requiresFilter;
        public Integer filterWearPerCycle;
        public Integer filterWearPerSpore;
        public Integer filterRepairPerCycle;
    }

    /**
     * si must not be null, since its exposure and level fields are read without a check; fromJson
     * substitutes an empty SporeInfection and DEFAULT passes the built-in one. Every other section
     * argument may be null.
     */
    private EffectTable(SporeInfection si, SporeDevices devices, GearContamination gear,
            SporophyllSpores sporophyllDto,
            ClingingSpores clingingDto,
            SimpleEffect watchDto,
            SimpleEffect guidanceDto,
            WaterRot waterRotDto,
            GlowFruit glowFruitDto,
            UndevelopedSeed seedDto,
            LargeUndevelopedFruit largeFruitDto,
            PlayerInfection playerInfectionDto) {
        // Reads the static defaults, so it can only run once DEFAULT_SPORE, DEFAULT_STAGES,
        // DEFAULT_DEVICES and DEFAULT_GEAR are set; declaring DEFAULT above them would make these
        // reads see null during class initialization.
        SporeInfection defaultSi = DEFAULT_SPORE;
        this.playerInfection = mergePlayerInfection(playerInfectionDto);
        SporeDevices defaultDevices = DEFAULT_DEVICES;
        // A missing sporeDevices block, or a missing device inside it, yields that built-in device
        // unchanged.
        this.purifier = mergeDevice(devices != null ? devices.purifier : null, defaultDevices.purifier);
        this.diffuser = mergeDevice(devices != null ? devices.diffuser : null, defaultDevices.diffuser);
        this.gearContamination = mergeGear(gear, DEFAULT_GEAR);
        // Absent sections become empty objects so the getters can read their fields without first
        // checking the section for null.
        this.sporophyllSpores = sporophyllDto != null ? sporophyllDto : new SporophyllSpores();
        this.clingingSpores = clingingDto != null ? clingingDto : new ClingingSpores();
        this.phyllosensWatch = watchDto != null ? watchDto : new SimpleEffect();
        this.phyllosensGuidance = guidanceDto != null ? guidanceDto : new SimpleEffect();
        this.waterRot = mergeWaterRot(waterRotDto);
        this.glowFruit = glowFruitDto != null ? glowFruitDto : new GlowFruit();
        this.undevelopedSeed = seedDto != null ? seedDto : new UndevelopedSeed();
        this.largeFruit = largeFruitDto != null ? largeFruitDto : new LargeUndevelopedFruit();
        // A missing exposure block becomes an empty object, so every threshold takes its built-in
        // value.
        Exposure siE = si.exposure != null ? si.exposure : new Exposure();
        Exposure defaultExposure = defaultSi.exposure;
        this.playerLowMinPercent = orElse(siE.playerLowMinPercent, defaultExposure.playerLowMinPercent.doubleValue());
        this.playerLowRollIntervalTicks = orElse(siE.playerLowRollIntervalTicks, defaultExposure.playerLowRollIntervalTicks);
        this.playerHighMinPercent = orElse(siE.playerHighMinPercent, defaultExposure.playerHighMinPercent.doubleValue());
        this.playerHighDwellTicks = orElse(siE.playerHighDwellTicks, defaultExposure.playerHighDwellTicks);
        this.mobMinPercent = orElse(siE.mobMinPercent, defaultExposure.mobMinPercent.doubleValue());
        this.mobDwellTicks = orElse(siE.mobDwellTicks, defaultExposure.mobDwellTicks);

        // JSON level1..level3 map to indexes 0..2, matching the clamp in level(int).
        this.levels[0] = merge(si.level1, defaultSi.level1);
        this.levels[1] = merge(si.level2, defaultSi.level2);
        this.levels[2] = merge(si.level3, defaultSi.level3);

        // Starts at 0, so negative bonuses leave the maximum at 0; with the built-in levels (0,
        // 20, 30) the result is 30.
        double max = 0.0D;
        for (LevelSpec level : this.levels) {
            max = Math.max(max, level.detectionRangeBonus());
        }
        this.maxDetectionRangeBonus = max;
    }

    /**
     * A null tree or any missing section falls back to defaults, so fromJson(null) yields a table
     * with the same values as DEFAULT.
     */
    static EffectTable fromJson(Json json) {
        // Only sporeInfection needs a non-null substitute here, because the constructor reads it
        // without a check.
        SporeInfection si = json != null && json.sporeInfection != null ? json.sporeInfection : new SporeInfection();
        SporeDevices devices = json != null ? json.sporeDevices : null;
        return new EffectTable(si, devices,
                json != null ? json.gearContamination : null,
                json != null ? json.sporophyllSpores : null,
                json != null ? json.clingingSpores : null,
                json != null ? json.phyllosensWatch : null,
                json != null ? json.phyllosensGuidance : null,
                json != null ? json.waterRot : null,
                json != null ? json.glowFruit : null,
                json != null ? json.undevelopedSeed : null,
                json != null ? json.largeUndevelopedFruit : null,
                json != null ? json.playerInfection : null);
    }

    public PlayerInfectionSpec playerInfection() { return playerInfection; }

    public GearContaminationSpec gearContamination() { return gearContamination; }
    public DeviceSpec purifier() { return purifier; }
    public DeviceSpec diffuser() { return diffuser; }

    public double playerLowMinPercent() { return playerLowMinPercent; }
    public int playerLowRollIntervalTicks() { return playerLowRollIntervalTicks; }
    public double playerHighMinPercent() { return playerHighMinPercent; }
    public int playerHighDwellTicks() { return playerHighDwellTicks; }
    public double mobMinPercent() { return mobMinPercent; }
    public int mobDwellTicks() { return mobDwellTicks; }

    /** 按下标取等级，超出范围时钳制到 0..2。 */
    public LevelSpec level(int index) {
        // The bound 2 here, MAX_LEVEL_INDEX and the array size of 3 express one limit and have to
        // stay in step. Index -1 reads level 1 and index 5 reads level 3.
        int clamped = Math.max(0, Math.min(2, index));
        return levels[clamped];
    }

    public double maxDetectionRangeBonus() { return maxDetectionRangeBonus; }

    // ----- 合并 -----

    /** 半径可写 {@code radiusBlocks} 或 {@code radiusChunks}（×16）；两个都写时优先方块。 */
    private static DeviceSpec mergeDevice(Device j, Device d) {
        // Each field of the JSON device falls back to the same field of d; d must be fully
        // populated, since its boxed fields are unboxed when passed to orElse.
        Device x = j != null ? j : new Device();
        Device di = d;
        // Radius precedence is radiusBlocks, then radiusChunks times 16, then the default radius.
        // A device with radiusChunks 2 and no radiusBlocks gets 32 blocks, and with both set
        // radiusChunks is ignored.
        int radiusBlocks = x.radiusBlocks != null
                ? x.radiusBlocks
                : x.radiusChunks != null ? x.radiusChunks * 16 : di.radiusBlocks;
        // The arguments are positional and several share a type, so their order has to follow the
        // DeviceSpec components exactly; a swap would still compile.
        return new DeviceSpec(
                orElse(x.centerPercent, di.centerPercent),
                orElse(x.edgePercent, di.edgePercent),
                radiusBlocks,
                orElse(x.ticksPerRedstone, di.ticksPerRedstone),
                orElse(x.sporeIntervalTicks, di.sporeIntervalTicks),
                orElse(x.sporesPerCycleAtFull, di.sporesPerCycleAtFull),
                orElse(x.sporesPerRedstone, di.sporesPerRedstone),
                orElse(x.inhibitCorruption, di.inhibitCorruption),
                orElse(x.inhibitFernSpawn, di.inhibitFernSpawn),
                orElse(x.inhibitBiomeConversion, di.inhibitBiomeConversion),
                orElse(x.requiresFilter, di.requiresFilter),
                orElse(x.filterWearPerCycle, di.filterWearPerCycle),
                orElse(x.filterWearPerSpore, di.filterWearPerSpore),
                orElse(x.filterRepairPerCycle, di.filterRepairPerCycle));
    }

    private static WaterRotSpec mergeWaterRot(WaterRot j) {
        // Water rot has no default object; a missing section or field takes the literal below.
        WaterRot x = j != null ? j : new WaterRot();
        return new WaterRotSpec(
                orElse(x.enabled, true),
                orElse(x.soakTicks, 600),
                orElse(x.lingerTicks, 600),
                orElse(x.damagePerHit, 1.0D),
                orElse(x.damageIntervalTicks, 20),
                orElse(x.checkIntervalTicks, 10));
    }

    private static GearContaminationSpec mergeGear(GearContamination j, GearContamination d) {
        GearContamination x = j != null ? j : new GearContamination();
        GearContamination di = d;
        // An empty JSON list counts as absent. A list whose entries are all incomplete still
        // yields no steps after filtering, and reductionAt then returns 0.
        List<Step> steps = x.steps != null && !x.steps.isEmpty() ? x.steps : di.steps;
        List<StepSpec> flat = new ArrayList<>(steps.size());
        for (Step s : steps) {
            // Entries that are null or lack either value are skipped, not filled from a default
            // step.
            if (s != null && s.atLeastPercent != null && s.performanceReduction != null) {
                flat.add(new StepSpec(s.atLeastPercent, s.performanceReduction));
            }
        }
        return new GearContaminationSpec(
                orElse(x.enabled, di.enabled),
                orElse(x.minConcentrationPercent, di.minConcentrationPercent),
                orElse(x.ticksToFullAtMin, di.ticksToFullAtMin),
                orElse(x.ticksToFullAtMax, di.ticksToFullAtMax),
                orElse(x.checkIntervalTicks, di.checkIntervalTicks),
                orElse(x.wholeInventory, di.wholeInventory),
                List.copyOf(flat),
                orElse(x.decontaminationTicksPerPercent, di.decontaminationTicksPerPercent),
                orElse(x.sapCrystalRateFactor, orElse(di.sapCrystalRateFactor, 0.1D)));
    }

    /**
     * Field-by-field merge of one spore level. As in mergeDevice, d must be fully set and the
     * arguments must follow the LevelSpec component order.
     */
    private static LevelSpec merge(Level j, Level d) {
        Level jj = j != null ? j : new Level();
        return new LevelSpec(
                orElse(jj.playerDurationTicks, d.playerDurationTicks),
                orElse(jj.mobDurationTicks, d.mobDurationTicks),
                orElse(jj.armorReduction, d.armorReduction.doubleValue()),
                orElse(jj.moveReduction, d.moveReduction.doubleValue()),
                orElse(jj.hungerExhaustionPerTick, d.hungerExhaustionPerTick.doubleValue()),
                orElse(jj.chunkSporeBonusPercent, d.chunkSporeBonusPercent.doubleValue()),
                orElse(jj.attackDamageReduction, d.attackDamageReduction.doubleValue()),
                orElse(jj.detectionRangeBonus, d.detectionRangeBonus.doubleValue()),
                orElse(jj.upgradeChanceOnAttack, d.upgradeChanceOnAttack.doubleValue()),
                orElse(jj.overgrownBiomeDwellTicks, d.overgrownBiomeDwellTicks),
                orElse(jj.continuePercent, d.continuePercent.doubleValue()),
                orElse(jj.giantTreeCoreRadius, d.giantTreeCoreRadius.doubleValue()),
                orElse(jj.vanillaHungerDurationTicks, d.vanillaHungerDurationTicks),
                orElse(jj.vanillaHungerAmplifier, d.vanillaHungerAmplifier),
                orElse(jj.revealInFoliage, d.revealInFoliage),
                orElse(jj.killPlayerOnExpiry, d.killPlayerOnExpiry));
    }

    /**
     * A missing stage list gives the three built-in stages. A given list sets the stage count (at
     * most 10); each entry falls back field by field to the built-in stage of the same number, or
     * to the last built-in stage past the third. Doses are at least 1 and the drain interval at
     * least 1 tick, so neither loop in SporeInfectionEffects can spin on a zero.
     */
    private static PlayerInfectionSpec mergePlayerInfection(PlayerInfection j) {
        PlayerInfection x = j != null ? j : new PlayerInfection();
        // An empty list is treated like a missing one, which keeps at least one stage.
        List<Stage> given = x.stages != null && !x.stages.isEmpty() ? x.stages : DEFAULT_STAGES;
        List<StageSpec> stages = new ArrayList<>();
        // Caps the stage count at 10; entries past the tenth are ignored.
        for (int i = 0; i < Math.min(10, given.size()); i++) {
            // A null entry becomes an empty stage, so it takes every value from the default of its
            // position.
            Stage g = given.get(i) != null ? given.get(i) : new Stage();
            // Entries past the third reuse the third built-in stage, so stage 6 defaults to dose
            // 1200 and growth 2.0.
            Stage d = DEFAULT_STAGES.get(Math.min(i, DEFAULT_STAGES.size() - 1));
            // Besides the dose floor, growth and hunger exhaustion are kept at 0 or more, and the
            // armor and attack reductions are clamped into 0..1, so a JSON value of 1.5 becomes
            // 1.0.
            stages.add(new StageSpec(
                    Math.max(1.0, orElse(g.dose, d.dose.doubleValue())),
                    Math.max(0.0, orElse(g.growPerSecond, d.growPerSecond.doubleValue())),
                    Math.max(0.0, Math.min(1.0, orElse(g.armorReduction, d.armorReduction.doubleValue()))),
                    Math.max(0.0, orElse(g.hungerExhaustionPerTick, d.hungerExhaustionPerTick.doubleValue())),
                    Math.max(0.0, Math.min(1.0, orElse(g.attackDamageReduction, d.attackDamageReduction.doubleValue())))));
        }
        // Top-level values use literal defaults: attack chance 0.3 clamped to 0..1, a drain
        // interval of 100 ticks, a drain of 1 point kept at 0 or more, and 4.0 damage and 2.0 max
        // health per stage kept at 0 or more.
        return new PlayerInfectionSpec(
                Math.max(0.0, Math.min(1.0, orElse(x.attackInfectChance, 0.3))),
                Math.max(1, orElse(x.xpDrainIntervalTicks, 100)),
                Math.max(0, orElse(x.xpDrainPoints, 1)),
                Math.max(0.0, orElse(x.damagePerStage, 4.0)),
                Math.max(0.0, orElse(x.maxHealthPerStage, 2.0)),
                List.copyOf(stages));
    }

    /**
     * Unboxes the JSON value or returns the default. When a caller passes a boxed default, as
     * merge and mergeDevice do, it is unboxed at the call, so a null default throws
     * NullPointerException.
     */
    private static int orElse(Integer v, int d) {
        return v != null ? v : d;
    }

    private static double orElse(Double v, double d) {
        return v != null ? v : d;
    }

    private static boolean orElse(Boolean v, boolean d) {
        return v != null ? v : d;
    }

    // ----- 默认值 -----

    private static final SporeInfection DEFAULT_SPORE = buildDefault();
    /**
     * Three stages of 1200 dose each, growing faster at each stage. The weakening per stage takes
     * the player values of the three spore levels below.
     */
    private static final List<Stage> DEFAULT_STAGES = List.of(
            stage(1200.0, 1.0, 0.20, 0.005, 0.0),
            stage(1200.0, 1.5, 0.40, 0.01, 0.0),
            stage(1200.0, 2.0, 0.60, 0.0, 0.0));
    private static final SporeDevices DEFAULT_DEVICES = buildDefaultDevices();
    private static final GearContamination DEFAULT_GEAR = buildDefaultGear();
    /**
     * Static fields initialize in declaration order, and this one comes after everything the
     * constructor reads. It passes the built-in blocks as its own JSON, so each merge takes every
     * value from the default side.
     */
    public static final EffectTable DEFAULT = new EffectTable(DEFAULT_SPORE, DEFAULT_DEVICES, DEFAULT_GEAR, null, null, null, null, null, null, null, null, null);
    /**
     * Gear defaults: contamination starts at 15% concentration, full contamination takes 72000
     * ticks at 15% and 12000 at 100%, and four steps run from 0.05 to 0.65. sapCrystalRateFactor
     * is left null.
     */
    private static GearContamination buildDefaultGear() {
        GearContamination gear = new GearContamination();
        gear.enabled = true;
        gear.minConcentrationPercent = 15.0;
        gear.ticksToFullAtMin = 72_000;
        gear.ticksToFullAtMax = 12_000;
        gear.checkIntervalTicks = 100;
        gear.wholeInventory = true;
        gear.decontaminationTicksPerPercent = 40;
        gear.steps = List.of(step(25.0, 0.05), step(50.0, 0.25), step(75.0, 0.45), step(100.0, 0.65));
        return gear;
    }

    /**
     * Builds one JSON-shaped step, so default steps pass through the same filtering in mergeGear
     * as steps read from JSON.
     */
    private static Step step(double atLeastPercent, double performanceReduction) {
        Step s = new Step();
        s.atLeastPercent = atLeastPercent;
        s.performanceReduction = performanceReduction;
        return s;
    }

    /**
     * Both default devices share the 48-block radius (reachChunks 4) and the 100-to-10 falloff.
     * They differ in the spore interval and amounts and in the inhibit and filter settings.
     */
    private static SporeDevices buildDefaultDevices() {
        SporeDevices d = new SporeDevices();
        Device purifier = new Device();
        purifier.centerPercent = 100.0;
        purifier.edgePercent = 10.0;
        purifier.radiusBlocks = 48;          // 3 区块
        purifier.ticksPerRedstone = 6000;    // 5 分钟
        purifier.sporeIntervalTicks = 600;   // 30 秒
        purifier.sporesPerCycleAtFull = 4.0;
        purifier.sporesPerRedstone = 0;
        purifier.inhibitCorruption = true;
        purifier.inhibitFernSpawn = true;
        purifier.inhibitBiomeConversion = true;
        purifier.requiresFilter = true;
        purifier.filterWearPerCycle = 1;
        purifier.filterWearPerSpore = 1;
        purifier.filterRepairPerCycle = 2;
        d.purifier = purifier;

        Device diffuser = new Device();
        diffuser.centerPercent = 100.0;
        diffuser.edgePercent = 10.0;
        diffuser.radiusBlocks = 48;          // 3 区块
        diffuser.ticksPerRedstone = 6000;    // 5 分钟
        diffuser.sporeIntervalTicks = 0;
        diffuser.sporesPerCycleAtFull = 0.0;
        diffuser.sporesPerRedstone = 1;
        diffuser.inhibitCorruption = false;
        diffuser.inhibitFernSpawn = false;
        diffuser.inhibitBiomeConversion = false;
        diffuser.requiresFilter = false;
        diffuser.filterWearPerCycle = 0;
        diffuser.filterWearPerSpore = 0;
        diffuser.filterRepairPerCycle = 0;
        d.diffuser = diffuser;
        return d;
    }

    /**
     * Builds one JSON-shaped stage for DEFAULT_STAGES, which mergePlayerInfection reads as the
     * fallback for each position.
     */
    private static Stage stage(double dose, double growPerSecond, double armorReduction,
            double hungerExhaustionPerTick, double attackDamageReduction) {
        Stage st = new Stage();
        st.dose = dose;
        st.growPerSecond = growPerSecond;
        st.armorReduction = armorReduction;
        st.hungerExhaustionPerTick = hungerExhaustionPerTick;
        st.attackDamageReduction = attackDamageReduction;
        return st;
    }

    /**
     * Every exposure and level field is set here, because the constructor and merge unbox these
     * values without null checks; leaving one out would fail during class initialization.
     */
    private static SporeInfection buildDefault() {
        SporeInfection si = new SporeInfection();

        Exposure e = new Exposure();
        e.playerLowMinPercent = 1.0;
        e.playerLowRollIntervalTicks = 600;     // 30s
        e.playerHighMinPercent = 51.0;
        e.playerHighDwellTicks = 400;           // 20s
        e.mobMinPercent = 50.0;
        e.mobDwellTicks = 600;
        si.exposure = e;

        // Level 1 is the only built-in level with a non-zero continuePercent, and its detection
        // bonus of 0 adds nothing to the maximum.
        Level l1 = new Level();
        l1.playerDurationTicks = 1200;          // 60s
        l1.mobDurationTicks = 1200;
        l1.armorReduction = 0.20;
        l1.moveReduction = 0.0;
        l1.hungerExhaustionPerTick = 0.005;
        l1.chunkSporeBonusPercent = 1.0;
        l1.detectionRangeBonus = 0.0;
        l1.upgradeChanceOnAttack = 0.0;
        l1.attackDamageReduction = 0.0;
        l1.overgrownBiomeDwellTicks = 0;
        l1.continuePercent = 51.0;
        l1.giantTreeCoreRadius = 0.0;
        l1.vanillaHungerDurationTicks = 0;
        l1.vanillaHungerAmplifier = 0;
        l1.revealInFoliage = false;
        l1.killPlayerOnExpiry = false;
        si.level1 = l1;

        Level l2 = new Level();
        l2.playerDurationTicks = 6000;          // 300s
        l2.mobDurationTicks = 1200;
        l2.armorReduction = 0.40;
        l2.moveReduction = 0.10;
        l2.hungerExhaustionPerTick = 0.01;
        l2.chunkSporeBonusPercent = 5.0;
        l2.detectionRangeBonus = 20.0;
        l2.upgradeChanceOnAttack = 0.05;
        l2.attackDamageReduction = 0.0;
        l2.overgrownBiomeDwellTicks = 6000;
        l2.continuePercent = 0.0;
        l2.giantTreeCoreRadius = 0.0;
        l2.vanillaHungerDurationTicks = 0;
        l2.vanillaHungerAmplifier = 0;
        l2.revealInFoliage = false;
        l2.killPlayerOnExpiry = false;
        si.level2 = l2;

        // Level 3 is the only built-in level with a core radius, vanilla hunger values and the two
        // flags set true; its detection bonus of 30 becomes the default maxDetectionRangeBonus.
        Level l3 = new Level();
        l3.playerDurationTicks = 6000;          // 300s
        l3.mobDurationTicks = 1200;
        l3.armorReduction = 0.60;
        l3.moveReduction = 0.20;
        l3.hungerExhaustionPerTick = 0.0;
        l3.chunkSporeBonusPercent = 0.0;
        l3.detectionRangeBonus = 30.0;
        l3.upgradeChanceOnAttack = 0.05;
        l3.attackDamageReduction = 0.0;
        l3.overgrownBiomeDwellTicks = 12000;
        l3.continuePercent = 0.0;
        l3.giantTreeCoreRadius = 60.0;
        l3.vanillaHungerDurationTicks = 12000;
        l3.vanillaHungerAmplifier = 1;
        l3.revealInFoliage = true;
        l3.killPlayerOnExpiry = true;
        si.level3 = l3;

        return si;
    }
}
