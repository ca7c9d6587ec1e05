/*
 * Turns an optional, partly filled configuration object for defensive devices and allied bases
 * into an immutable table of checked values. The nested public classes only hold nullable fields,
 * so a missing entry stays null. The private constructor replaces a null object or section with an
 * empty one, then fills each final field with the given value forced into range, or with a
 * built-in default when the value is null. Level lists and named cost tables are filled through
 * two helpers that start from the static default arrays. After construction nothing changes, and
 * callers read values through the accessors, which clamp out-of-range levels and return fixed
 * fallbacks for unknown keys.
 */
package com.veltera.overgrownvegetation.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DefenseTable {

    /**
     * Top-level input holder with one section per device plus the allied base section. Any
     * section, or the whole object, may be null, and the constructor then uses defaults for every
     * field in that section.
     */
    public static final class Json {
        public RepellentLamp repellentLamp;
        public BarbedWire barbedWire;
        public SporeAlarm sporeAlarm;
        public GunTurret gunTurret;
        public JammingLamp jammingLamp;
        public AlliedBase alliedBase;
    }

    /**
     * Raw allied base settings. Every field is a boxed type, array or map, so an absent value
     * stays null and the constructor can tell it apart from an explicit zero. Level arrays are
     * read by position (index 0 is level 1), and map entries are matched against the fixed key
     * lists further down; keys outside those lists are ignored.
     */
    public static final class AlliedBase {
        public int[] stockCap;
        public int[] supplyStart;
        public Double supplyGrowthPerDay;
        public Double connectionBonus;
        public Double supplyBaseBonus;
        public Integer declineMin;
        public Integer declineMax;
        public Integer fallStreakDays;
        public String surroundShape;
        public Integer surroundChunks;
        public Boolean surroundSkipGuarded;
        public Integer presenceMargin;
        public Double startStockFraction;
        public java.util.Map<String, Integer> worldgenTypeWeights;
        public int[] worldgenLevelWeights;
        public Integer worldgenCoreMaxRelief;
        public Integer worldgenAvoidVillageChunks;
        public Integer worldgenAvoidMansionChunks;
        public java.util.Map<String, Integer> replenishCosts;
        public Double replenishHospitalDiscount;
        public Integer replenishIntervalTicks;
        public java.util.Map<String, Integer> upkeepCosts;
        public java.util.Map<String, Integer> upkeepStock;
        public java.util.Map<String, Integer> upkeepDeviceRepair;
        public Integer upkeepRestockIntervalTicks;
        public Integer upkeepTurretRefillBelow;
        public Integer upkeepTurretFill;
        public Integer upkeepFuelRefillBelow;
        public Integer upkeepFuelFill;
        public Double upkeepFilterSwapWear;
        public Integer upkeepSporesEmptyAt;
        public Integer upkeepFixTicks;
        public Integer upkeepEngageRange;
        public Double watchRadius;
        public BaseTradeConfig.Json trade;
        public BaseRoadConfig.Json road;
    }

    /** 基地围堵带的形状;"circle"(不分大小写)为 CIRCLE,其余为 RING。 */
    public enum SurroundShape {
        RING,
        CIRCLE;
        /**
         * Any string other than a case-insensitive match of "circle" maps to RING, including typos
         * and null. The constructor sends null to RING before calling this, though.
         */
        static SurroundShape of(String s) { return "circle".equalsIgnoreCase(s) ? CIRCLE : RING; }
    }

    /**
     * Nullable jamming lamp settings. The constructor limits maxGroup to 0..10, both amplifiers to
     * 0..9, and the two tick counts to at least 1.
     */
    public static final class JammingLamp {
        public Integer maxGroup;
        public Integer weaknessAmplifier;
        public Integer slownessAmplifier;
        public Integer effectTicks;
        public Integer intervalTicks;
    }

    /**
     * Nullable repellent lamp settings. The constructor keeps radius at 1.0 or more and the two
     * ranges at 0.0 or more.
     */
    public static final class RepellentLamp {
        public Double radius;
        public Double velophyllDetectRange;
        public Double coverRadius;
    }

    /**
     * Nullable barbed wire settings. slowMultiplier is held to 0.01..1.0, so the wire never fully
     * stops movement and never speeds it up.
     */
    public static final class BarbedWire {
        public Double damage;
        public Integer damageIntervalTicks;
        public Double slowMultiplier;
    }

    /**
     * Nullable spore alarm settings. phaseWarnFraction is clamped to 0.0..1.0.
     */
    public static final class SporeAlarm {
        public Double radius;
        public Double phaseWarnFraction;
    }

    /**
     * Nullable turret settings. roundsPerMinute is forced to at least 1.0, which keeps
     * turretFireIntervalTicks from dividing by zero. The three chance fields are clamped to
     * 0.0..1.0.
     */
    public static final class GunTurret {
        public Double damage;
        public Double roundsPerMinute;
        public Double range;
        public Double velophyllRange;
        public Double minElevation;
        public Double maxElevation;
        public Double traverseSpeed;
        public Double elevationSpeed;
        public Double aimTolerance;
        public Integer retargetIntervalTicks;
        public Integer clusterBomblets;
        public Double clusterBombletSize;
        public Double corruptRadius;
        public Double mortarDisableChance;
        public Double bombDisableChance;
        public Double shielderDetectRange;
        public Double modelScale;
        public Double tracerSpeed;
    }

    // ---- 盟军基地运营表默认值 ----
    private static final String[] UPKEEP_ITEMS = {"rounds", "redstone", "filter", "repair"};
    /**
     * Each key array below pairs by index with the default array that follows it, and the two must
     * be the same length. named() reads defaults[i] for every key, so a shorter default array
     * throws while the table is built. The two upkeep tables pair the same way with their key
     * arrays above and below.
     */
    private static final int[] DEFAULT_UPKEEP_COSTS = {4, 2, 10, 2};
    private static final String[] UPKEEP_STOCK = {"roundsPerTurret", "redstonePerPurifier", "filtersPerPurifier", "repairPerLevel"};
    private static final int[] DEFAULT_UPKEEP_STOCK = {64, 8, 2, 64};
    private static final String[] UPKEEP_DEVICES = {"turret", "purifier"};
    private static final int[] DEFAULT_UPKEEP_DEVICE_REPAIR = {32, 16};
    private static final String[] SOLDIER_KINDS = {"rifleman", "artillery", "engineer", "elite"};
    private static final int[] DEFAULT_REPLENISH_COSTS = {100, 200, 120, 400};
    private static final String[] WORLDGEN_TYPES = {"purification", "defense", "supply", "arsenal", "observation", "hospital", "research"};
    private static final int[] DEFAULT_WORLDGEN_TYPE_WEIGHTS = {0, 20, 20, 20, 15, 15, 10};
    private static final int[] DEFAULT_WORLDGEN_LEVEL_WEIGHTS = {20, 20, 20, 20, 20};
    private static final int[] DEFAULT_STOCK_CAP = {2000, 4000, 6000, 8000, 10000};
    private static final int[] DEFAULT_SUPPLY_START = {1000, 1500, 2000, 2500, 3000};

    /**
     * Builds a map that has exactly one entry per key, in key order. The value comes from raw when
     * present, floored at 0, and otherwise from defaults at the same index. Extra keys in raw are
     * dropped. For example, with raw {"rounds": -5, "bogus": 9} and the upkeep item keys, the
     * result is rounds=0, redstone=2, filter=10, repair=2. The returned map is read-only.
     */
    private static Map<String, Integer> named(Map<String, Integer> raw, String[] keys, int[] defaults) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            Integer v = raw != null ? raw.get(keys[i]) : null;
            out.put(keys[i], v != null ? Math.max(0, v) : defaults[i]);
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * Starts from a copy of the defaults, so the static default arrays are never changed through
     * an instance. It then overwrites only as many leading entries as raw supplies, each floored
     * at min. The result always has the defaults' length: a short raw array keeps the remaining
     * defaults, and a long one has its extra entries ignored. For example, raw {500, -3} with min
     * 1 and the stock cap defaults gives {500, 1, 6000, 8000, 10000}.
     */
    private static int[] perLevel(int[] raw, int[] defaults, int min) {
        int[] out = defaults.clone();
        if (raw != null) {
            for (int i = 0; i < Math.min(raw.length, out.length); i++) out[i] = Math.max(min, raw[i]);
        }
        return out;
    }

    // 运营表
    private final int[] baseStockCap;
    private final int[] baseSupplyStart;
    private final double baseSupplyGrowthPerDay;
    private final double baseConnectionBonus;
    private final double baseSupplyBaseBonus;
    private final int baseDeclineMin;
    private final int baseDeclineMax;
    private final int baseFallStreakDays;
    private final SurroundShape baseSurroundShape;
    private final int baseSurroundChunks;
    private final boolean baseSurroundSkipGuarded;
    private final int basePresenceMargin;
    private final double baseStartStockFraction;
    private final Map<String, Integer> baseWorldgenTypeWeights;
    private final int[] baseWorldgenLevelWeights;
    private final int baseWorldgenCoreMaxRelief;
    private final int baseWorldgenAvoidVillageChunks;
    private final int baseWorldgenAvoidMansionChunks;

    /**
     * The level is clamped to 1..length before it is turned into an index, so an out-of-range
     * level never throws. With the default stock caps, level 0 or below returns 2000 and level 9
     * returns 10000. The two level accessors that follow use the same clamping.
     */
    public int baseStockCap(int lv) { return baseStockCap[Math.max(1, Math.min(baseStockCap.length, lv)) - 1]; }
    public int baseSupplyStart(int lv) { return baseSupplyStart[Math.max(1, Math.min(baseSupplyStart.length, lv)) - 1]; }
    public double baseSupplyGrowthPerDay() { return baseSupplyGrowthPerDay; }
    public double baseConnectionBonus() { return baseConnectionBonus; }
    public double baseSupplyBaseBonus() { return baseSupplyBaseBonus; }
    public int baseDeclineMin() { return baseDeclineMin; }
    public int baseDeclineMax() { return baseDeclineMax; }
    public int baseFallStreakDays() { return baseFallStreakDays; }
    public SurroundShape baseSurroundShape() { return baseSurroundShape; }
    public int baseSurroundChunks() { return baseSurroundChunks; }
    public boolean baseSurroundSkipGuarded() { return baseSurroundSkipGuarded; }
    public int basePresenceMargin() { return basePresenceMargin; }
    public double baseStartStockFraction() { return baseStartStockFraction; }
    /**
     * A type missing from WORLDGEN_TYPES gets weight 0, the same as a listed type whose weight is
     * 0.
     */
    public int baseWorldgenTypeWeight(String type) { return baseWorldgenTypeWeights.getOrDefault(type, 0); }
    public int baseWorldgenLevelWeight(int lv) { return baseWorldgenLevelWeights[Math.max(1, Math.min(baseWorldgenLevelWeights.length, lv)) - 1]; }
    public int baseWorldgenCoreMaxRelief() { return baseWorldgenCoreMaxRelief; }
    public int baseWorldgenAvoidVillageChunks() { return baseWorldgenAvoidVillageChunks; }
    public int baseWorldgenAvoidMansionChunks() { return baseWorldgenAvoidMansionChunks; }

    private final Map<String, Integer> baseReplenishCosts;
    private final double baseReplenishHospitalDiscount;
    private final int baseReplenishIntervalTicks;
    /**
     * An unknown soldier kind costs 0, because only the four SOLDIER_KINDS keys are ever stored.
     */
    public int baseReplenishCost(String kind) { return baseReplenishCosts.getOrDefault(kind, 0); }
    public double baseReplenishHospitalDiscount() { return baseReplenishHospitalDiscount; }
    public int baseReplenishIntervalTicks() { return baseReplenishIntervalTicks; }

    private final Map<String, Integer> baseUpkeepCosts;
    private final Map<String, Integer> baseUpkeepStock;
    private final Map<String, Integer> baseUpkeepDeviceRepair;
    private final int baseUpkeepRestockIntervalTicks;
    private final int baseUpkeepTurretRefillBelow;
    private final int baseUpkeepTurretFill;
    private final int baseUpkeepFuelRefillBelow;
    private final int baseUpkeepFuelFill;
    private final double baseUpkeepFilterSwapWear;
    private final int baseUpkeepSporesEmptyAt;
    private final int baseUpkeepFixTicks;
    private final int baseUpkeepEngageRange;
    private final double baseWatchRadius;
    private final BaseTradeConfig baseTrade;
    private final BaseRoadConfig baseRoad;
    /**
     * Unknown upkeep keys read as 0 here and in baseUpkeepStock.
     */
    public int baseUpkeepCost(String e) { return baseUpkeepCosts.getOrDefault(e, 0); }
    public int baseUpkeepStock(String e) { return baseUpkeepStock.getOrDefault(e, 0); }
    /**
     * Unlike the other lookups, an unknown device falls back to 1 rather than 0. A configured
     * value of 0 for a listed device is still returned as 0.
     */
    public int baseUpkeepDeviceRepair(String d) { return baseUpkeepDeviceRepair.getOrDefault(d, 1); }
    public int baseUpkeepRestockIntervalTicks() { return baseUpkeepRestockIntervalTicks; }
    public int baseUpkeepTurretRefillBelow() { return baseUpkeepTurretRefillBelow; }
    public int baseUpkeepTurretFill() { return baseUpkeepTurretFill; }
    public int baseUpkeepFuelRefillBelow() { return baseUpkeepFuelRefillBelow; }
    public int baseUpkeepFuelFill() { return baseUpkeepFuelFill; }
    public double baseUpkeepFilterSwapWear() { return baseUpkeepFilterSwapWear; }
    public int baseUpkeepSporesEmptyAt() { return baseUpkeepSporesEmptyAt; }
    public int baseUpkeepFixTicks() { return baseUpkeepFixTicks; }
    public int baseUpkeepEngageRange() { return baseUpkeepEngageRange; }
    public double baseWatchRadius() { return baseWatchRadius; }
    public BaseTradeConfig baseTrade() { return baseTrade; }
    public BaseRoadConfig baseRoad() { return baseRoad; }

    private final int jammingMaxGroup;
    private final int jammingWeaknessAmplifier;
    private final int jammingSlownessAmplifier;
    private final int jammingEffectTicks;
    private final int jammingIntervalTicks;
    public int jammingMaxGroup() { return jammingMaxGroup; }
    public int jammingWeaknessAmplifier() { return jammingWeaknessAmplifier; }
    public int jammingSlownessAmplifier() { return jammingSlownessAmplifier; }
    public int jammingEffectTicks() { return jammingEffectTicks; }
    public int jammingIntervalTicks() { return jammingIntervalTicks; }

    private final double lampRadius;
    private final double lampVelophyllDetectRange;
    private final double lampCoverRadius;
    private final double wireDamage;
    private final int wireDamageIntervalTicks;
    private final double wireSlowMultiplier;
    private final double alarmRadius;
    private final double alarmPhaseWarnFraction;
    private final double turretDamage;
    private final double turretRoundsPerMinute;
    private final double turretRange;
    private final double turretVelophyllRange;
    private final double turretMinElevation;
    private final double turretMaxElevation;
    private final double turretTraverseSpeed;
    private final double turretElevationSpeed;
    private final double turretAimTolerance;
    private final int turretRetargetIntervalTicks;
    private final int turretClusterBomblets;
    private final double turretClusterBombletSize;
    private final double turretCorruptRadius;
    private final double turretMortarDisableChance;
    private final double turretBombDisableChance;
    private final double turretShielderDetectRange;
    private final double turretModelScale;
    private final double turretTracerSpeed;

    public double lampRadius() { return lampRadius; }
    public double lampVelophyllDetectRange() { return lampVelophyllDetectRange; }
    public double lampCoverRadius() { return lampCoverRadius; }
    public double wireDamage() { return wireDamage; }
    public int wireDamageIntervalTicks() { return wireDamageIntervalTicks; }
    public double wireSlowMultiplier() { return wireSlowMultiplier; }
    public double alarmRadius() { return alarmRadius; }
    public double alarmPhaseWarnFraction() { return alarmPhaseWarnFraction; }
    public double turretDamage() { return turretDamage; }
    public double turretRoundsPerMinute() { return turretRoundsPerMinute; }
    /**
     * Derived on each call from the stored rate: 1200 divided by rounds per minute, rounded, and
     * never less than 1. The default 240 gives 5, a rate of 1 gives 1200, and a rate of 5000
     * rounds to 0 and is raised to 1.
     */
    public int turretFireIntervalTicks() { return Math.max(1, (int) Math.round(1200.0 / turretRoundsPerMinute)); }
    public double turretRange() { return turretRange; }
    public double turretVelophyllRange() { return turretVelophyllRange; }
    public double turretMinElevation() { return turretMinElevation; }
    public double turretMaxElevation() { return turretMaxElevation; }
    public double turretTraverseSpeed() { return turretTraverseSpeed; }
    public double turretElevationSpeed() { return turretElevationSpeed; }
    public double turretCorruptRadius() { return turretCorruptRadius; }
    public double turretMortarDisableChance() { return turretMortarDisableChance; }
    public double turretBombDisableChance() { return turretBombDisableChance; }
    public double turretShielderDetectRange() { return turretShielderDetectRange; }
    public double turretModelScale() { return turretModelScale; }
    public double turretTracerSpeed() { return turretTracerSpeed; }
    public double turretAimTolerance() { return turretAimTolerance; }
    public int turretRetargetIntervalTicks() { return turretRetargetIntervalTicks; }
    public int turretClusterBomblets() { return turretClusterBomblets; }
    public double turretClusterBombletSize() { return turretClusterBombletSize; }

    /**
     * Every field is assigned exactly once here, and any field missing from input gets a fixed
     * default. A few assignments read fields set earlier in this constructor, so reordering them
     * changes the results.
     */
    private DefenseTable(Json j) {
        // A null input behaves like an object whose sections are all null, which is how DEFAULT is
        // built.
        Json in = j != null ? j : new Json();
        RepellentLamp lamp = in.repellentLamp != null ? in.repellentLamp : new RepellentLamp();
        BarbedWire wire = in.barbedWire != null ? in.barbedWire : new BarbedWire();
        SporeAlarm alarm = in.sporeAlarm != null ? in.sporeAlarm : new SporeAlarm();
        GunTurret turret = in.gunTurret != null ? in.gunTurret : new GunTurret();
        // Each line below follows one pattern: a non-null value is clamped to its allowed range
        // and a null value takes the literal default. Defaults are not passed through the clamp,
        // but each one here already lies inside its range.
        this.lampRadius = lamp.radius != null ? Math.max(1.0, lamp.radius) : 12.0;
        this.lampVelophyllDetectRange = lamp.velophyllDetectRange != null ? Math.max(0.0, lamp.velophyllDetectRange) : 64.0;
        this.lampCoverRadius = lamp.coverRadius != null ? Math.max(0.0, lamp.coverRadius) : 4.0;
        this.wireDamage = wire.damage != null ? Math.max(0.0, wire.damage) : 2.0;
        this.wireDamageIntervalTicks = wire.damageIntervalTicks != null ? Math.max(1, wire.damageIntervalTicks) : 10;
        this.wireSlowMultiplier = wire.slowMultiplier != null ? Math.max(0.01, Math.min(1.0, wire.slowMultiplier)) : 0.3;
        this.alarmRadius = alarm.radius != null ? Math.max(1.0, alarm.radius) : 96.0;
        this.alarmPhaseWarnFraction = alarm.phaseWarnFraction != null ? Math.max(0.0, Math.min(1.0, alarm.phaseWarnFraction)) : 0.9;
        this.turretDamage = turret.damage != null ? Math.max(0.0, turret.damage) : 15.0;
        this.turretRoundsPerMinute = turret.roundsPerMinute != null ? Math.max(1.0, turret.roundsPerMinute) : 240.0;
        this.turretRange = turret.range != null ? Math.max(1.0, turret.range) : 48.0;
        this.turretVelophyllRange = turret.velophyllRange != null ? Math.max(1.0, turret.velophyllRange) : 64.0;
        // Both elevation limits are each held to -90..90 degrees on their own. The code does not
        // compare them with each other.
        this.turretMinElevation = turret.minElevation != null ? Math.max(-90.0, Math.min(90.0, turret.minElevation)) : -28.0;
        this.turretMaxElevation = turret.maxElevation != null ? Math.max(-90.0, Math.min(90.0, turret.maxElevation)) : 85.0;
        this.turretTraverseSpeed = turret.traverseSpeed != null ? Math.max(0.01, turret.traverseSpeed) : 1.125;
        this.turretElevationSpeed = turret.elevationSpeed != null ? Math.max(0.01, turret.elevationSpeed) : 4.0;
        this.turretAimTolerance = turret.aimTolerance != null ? Math.max(0.1, turret.aimTolerance) : 3.0;
        this.turretRetargetIntervalTicks = turret.retargetIntervalTicks != null ? Math.max(1, turret.retargetIntervalTicks) : 10;
        this.turretClusterBomblets = turret.clusterBomblets != null ? Math.max(0, turret.clusterBomblets) : 3;
        this.turretClusterBombletSize = turret.clusterBombletSize != null ? Math.max(0.05, Math.min(1.0, turret.clusterBombletSize)) : 0.45;
        this.turretCorruptRadius = turret.corruptRadius != null ? Math.max(0.0, turret.corruptRadius) : 4.0;
        this.turretMortarDisableChance = turret.mortarDisableChance != null ? Math.max(0.0, Math.min(1.0, turret.mortarDisableChance)) : 0.15;
        this.turretBombDisableChance = turret.bombDisableChance != null ? Math.max(0.0, Math.min(1.0, turret.bombDisableChance)) : 1.0;
        this.turretShielderDetectRange = turret.shielderDetectRange != null ? Math.max(0.0, turret.shielderDetectRange) : 40.0;
        this.turretModelScale = turret.modelScale != null ? Math.max(0.1, Math.min(4.0, turret.modelScale)) : 1.5;
        this.turretTracerSpeed = turret.tracerSpeed != null ? Math.max(0.5, turret.tracerSpeed) : 3.0;

        JammingLamp jam = in.jammingLamp != null ? in.jammingLamp : new JammingLamp();
        this.jammingMaxGroup = jam.maxGroup != null ? Math.max(0, Math.min(10, jam.maxGroup)) : 6;
        this.jammingWeaknessAmplifier = jam.weaknessAmplifier != null ? Math.max(0, Math.min(9, jam.weaknessAmplifier)) : 0;
        this.jammingSlownessAmplifier = jam.slownessAmplifier != null ? Math.max(0, Math.min(9, jam.slownessAmplifier)) : 1;
        this.jammingEffectTicks = jam.effectTicks != null ? Math.max(1, jam.effectTicks) : 60;
        this.jammingIntervalTicks = jam.intervalTicks != null ? Math.max(1, jam.intervalTicks) : 20;

        // Allied base fields follow the same null-means-default pattern, with helpers for the
        // level arrays and named cost maps.
        AlliedBase ab = in.alliedBase != null ? in.alliedBase : new AlliedBase();
        // Stock caps are floored at 1, while supply start and worldgen level weights allow 0.
        this.baseStockCap = perLevel(ab.stockCap, DEFAULT_STOCK_CAP, 1);
        this.baseSupplyStart = perLevel(ab.supplyStart, DEFAULT_SUPPLY_START, 0);
        this.baseSupplyGrowthPerDay = ab.supplyGrowthPerDay != null ? Math.max(0.0, ab.supplyGrowthPerDay) : 0.01;
        this.baseConnectionBonus = ab.connectionBonus != null ? Math.max(0.0, ab.connectionBonus) : 0.15;
        this.baseSupplyBaseBonus = ab.supplyBaseBonus != null ? Math.max(0.0, ab.supplyBaseBonus) : 0.6;
        this.baseDeclineMin = ab.declineMin != null ? Math.max(0, ab.declineMin) : 2800;
        // This must run after baseDeclineMin is set, because the maximum is raised to at least the
        // minimum. For example, declineMin 5000 with no declineMax gives 5000 for both, and
        // declineMin 100 with declineMax 50 also gives 100 for both.
        this.baseDeclineMax = ab.declineMax != null ? Math.max(this.baseDeclineMin, ab.declineMax) : Math.max(this.baseDeclineMin, 4000);
        this.baseFallStreakDays = ab.fallStreakDays != null ? Math.max(1, ab.fallStreakDays) : 3;
        // A missing shape is RING. A given string goes through SurroundShape.of, so only "circle"
        // in any letter case selects CIRCLE.
        this.baseSurroundShape = ab.surroundShape != null ? SurroundShape.of(ab.surroundShape) : SurroundShape.RING;
        this.baseSurroundChunks = ab.surroundChunks != null ? Math.max(1, Math.min(32, ab.surroundChunks)) : 8;
        // The Boolean is unboxed when present, and a missing value means true.
        this.baseSurroundSkipGuarded = ab.surroundSkipGuarded != null ? ab.surroundSkipGuarded : true;
        this.basePresenceMargin = ab.presenceMargin != null ? Math.max(0, ab.presenceMargin) : 64;
        this.baseStartStockFraction = ab.startStockFraction != null ? Math.max(0.0, Math.min(1.0, ab.startStockFraction)) : 1.0;
        // Same construction as named(): one entry per listed type, in list order, with configured
        // weights floored at 0 and a default of 0 for purification.
        Map<String, Integer> typeWeights = new LinkedHashMap<>();
        for (int i = 0; i < WORLDGEN_TYPES.length; i++) {
            Integer w = ab.worldgenTypeWeights != null ? ab.worldgenTypeWeights.get(WORLDGEN_TYPES[i]) : null;
            typeWeights.put(WORLDGEN_TYPES[i], w != null ? Math.max(0, w) : DEFAULT_WORLDGEN_TYPE_WEIGHTS[i]);
        }
        this.baseWorldgenTypeWeights = Collections.unmodifiableMap(typeWeights);
        this.baseWorldgenLevelWeights = perLevel(ab.worldgenLevelWeights, DEFAULT_WORLDGEN_LEVEL_WEIGHTS, 0);
        this.baseWorldgenCoreMaxRelief = ab.worldgenCoreMaxRelief != null ? Math.max(0, ab.worldgenCoreMaxRelief) : 20;
        this.baseWorldgenAvoidVillageChunks = ab.worldgenAvoidVillageChunks != null ? Math.max(0, Math.min(32, ab.worldgenAvoidVillageChunks)) : 12;
        this.baseWorldgenAvoidMansionChunks = ab.worldgenAvoidMansionChunks != null ? Math.max(0, Math.min(32, ab.worldgenAvoidMansionChunks)) : 10;
        Map<String, Integer> replenishCosts = new LinkedHashMap<>();
        for (int i = 0; i < SOLDIER_KINDS.length; i++) {
            Integer v = ab.replenishCosts != null ? ab.replenishCosts.get(SOLDIER_KINDS[i]) : null;
            replenishCosts.put(SOLDIER_KINDS[i], v != null ? Math.max(0, v) : DEFAULT_REPLENISH_COSTS[i]);
        }
        this.baseReplenishCosts = Collections.unmodifiableMap(replenishCosts);
        this.baseReplenishHospitalDiscount = ab.replenishHospitalDiscount != null ? Math.max(0.0, Math.min(1.0, ab.replenishHospitalDiscount)) : 0.2;
        // The replenish interval is at least 20 ticks, and the restock interval below has the same
        // floor.
        this.baseReplenishIntervalTicks = ab.replenishIntervalTicks != null ? Math.max(20, ab.replenishIntervalTicks) : 600;
        // Each map stores every key of its list, so lookups of listed keys never use the accessor
        // fallbacks.
        this.baseUpkeepCosts = named(ab.upkeepCosts, UPKEEP_ITEMS, DEFAULT_UPKEEP_COSTS);
        this.baseUpkeepStock = named(ab.upkeepStock, UPKEEP_STOCK, DEFAULT_UPKEEP_STOCK);
        this.baseUpkeepDeviceRepair = named(ab.upkeepDeviceRepair, UPKEEP_DEVICES, DEFAULT_UPKEEP_DEVICE_REPAIR);
        this.baseUpkeepRestockIntervalTicks = ab.upkeepRestockIntervalTicks != null ? Math.max(20, ab.upkeepRestockIntervalTicks) : 1200;
        // The fill amount must be set before the next line, which caps the refill threshold at
        // fill minus 1. For example, fill 10 with refillBelow 50 stores 9. The default of 64 is
        // used without that cap.
        this.baseUpkeepTurretFill = ab.upkeepTurretFill != null ? Math.max(1, Math.min(576, ab.upkeepTurretFill)) : 128;
        this.baseUpkeepTurretRefillBelow = ab.upkeepTurretRefillBelow != null ? Math.max(0, Math.min(baseUpkeepTurretFill - 1, ab.upkeepTurretRefillBelow)) : 64;
        this.baseUpkeepFuelFill = ab.upkeepFuelFill != null ? Math.max(1, Math.min(64, ab.upkeepFuelFill)) : 16;
        // Same ordering rule for fuel: with upkeepFuelFill 1, any configured threshold becomes 0.
        this.baseUpkeepFuelRefillBelow = ab.upkeepFuelRefillBelow != null ? Math.max(0, Math.min(baseUpkeepFuelFill - 1, ab.upkeepFuelRefillBelow)) : 4;
        this.baseUpkeepFilterSwapWear = ab.upkeepFilterSwapWear != null ? Math.max(0.05, Math.min(1.0, ab.upkeepFilterSwapWear)) : 0.75;
        this.baseUpkeepSporesEmptyAt = ab.upkeepSporesEmptyAt != null ? Math.max(1, Math.min(64, ab.upkeepSporesEmptyAt)) : 32;
        this.baseUpkeepFixTicks = ab.upkeepFixTicks != null ? Math.max(1, ab.upkeepFixTicks) : 10;
        this.baseUpkeepEngageRange = ab.upkeepEngageRange != null ? Math.max(0, Math.min(48, ab.upkeepEngageRange)) : 8;
        this.baseWatchRadius = ab.watchRadius != null ? Math.max(0.0, Math.min(4096.0, ab.watchRadius)) : 512.0;
        // A missing trade or road section uses each config class's shared DEFAULT object, and a
        // present one is converted through that class's of method.
        this.baseTrade = ab.trade != null ? BaseTradeConfig.of(ab.trade) : BaseTradeConfig.DEFAULT;
        this.baseRoad = ab.road != null ? BaseRoadConfig.of(ab.road) : BaseRoadConfig.DEFAULT;
    }

    /**
     * The only way to build a table, since the constructor is private. A null argument returns a
     * table identical in values to DEFAULT.
     */
    public static DefenseTable fromJson(Json json) {
        return new DefenseTable(json);
    }

    /**
     * This must stay below the static default arrays. Static fields initialize in source order,
     * and the constructor reads those arrays, so declaring DEFAULT earlier would build it while
     * they are still null.
     */
    public static final DefenseTable DEFAULT = fromJson(null);
}
