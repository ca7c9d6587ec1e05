/*
 * Turns an optional parsed JSON config into an immutable lookup table for phases 1 to 10. The
 * constructor merges each phase over the built-in DEFAULT_JSON one field at a time. It resolves
 * sub-stage multipliers and bounds from the phase, then the global and then the built-in values.
 * It also packs event and spawn settings into one Extras per phase, so the public getters only
 * index arrays. Stage progress, sub-stage start points and kill points are all measured against
 * the span to the next phase's pointsToAdvance. Phase numbers outside 1..10 are clamped, read as
 * off or given no span, depending on the getter.
 */
package com.veltera.overgrownvegetation.data;

import com.veltera.overgrownvegetation.phase.PhaseStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * 植生阶段参数表：
 *   - 全局：开局条件 + 分数来源系数 + 预兆参数 + 子阶段参数；
 *   - 1-10 阶段：进入所需阶段分数、常态面积、子阶段边界。
 * 杀敌分数为占比：段内跨度 × killPercent[生物分级]/100（无跨度时为 0）。缺失字段用内置默认补齐，
 * 分数系数小于 0 按 0。
 */
public final class PhaseTable {

    public static final int MIN_PHASE = 1;
    public static final int MAX_PHASE = 10;

    /** 按阶段获得生命与攻击增幅的组号（GroupPhaseBehavior 只处理这些组）。 */
    public static final Set<Integer> BUFFABLE_GROUPS = Set.of(1, 2, 3);

    // ---- JSON 映射 ----
    public static final class Json {
        /**
         * Root of the config. Either part may be absent, and the constructor then uses the
         * built-in values for it.
         */
        public Global global;
        /**
         * Keys are phase numbers as decimal strings, "1" to "10", because the constructor looks
         * them up with String.valueOf. Other keys are never read.
         */
        public Map<String, Phase> phases;
    }

    /**
     * Every field is optional. A null falls back to the same field of the built-in global block.
     */
    public static final class Global {
        public Integer startWorldAgeTicks;
        public Integer startAdvancements;
        /** 大型袭击(raid/)开始的阶段。 */
        public Integer raidMinPhase;
        public Points points;
        public OmenJson omen;
        public Stages stages;
    }

    /**
     * Holds the intro, established and peak multipliers and the span fractions where established
     * and peak begin. A phase block overrides the global block, which overrides the built-in one,
     * one field at a time.
     */
    public static final class Stages {
        public Double intro;
        public Double established;
        public Double peak;
        public Double establishedFrom;
        public Double peakFrom;
    }

    /**
     * Nulls fall back to the built-in omen values. Only the tick fields marked here get a lower
     * bound; leadTicks, the chances, radii and distances are passed through without clamping.
     */
    public static final class OmenJson {
        public Integer leadTicks;
        public Integer sampleLeadTicks;
        public Double sampleChance;
        public Double pumpJitter;
        public Integer pumpJitterTicks;       // 小于 1 按 1
        public Integer noticeTicks;           // 最低 20 刻
        public Integer noticeRadius;
        public Integer quakeMinTicks;         // 小于 20 按 20
        public Integer quakeMaxTicks;         // 小于 20 按 20
        public Integer quakeMinDistance;
        public Integer quakeMaxDistance;
        public Double quakeIntensity;
        public Integer quakeTicks;            // 小于 20 按 20
        public Double flowerWiltChance;
        public Double flowerRecoverChance;
        public Integer animalAvoidExtra;
    }

    /** 全局预兆参数（已用默认值补齐，部分时长有下限）。 */
    public record Omen(
            int leadTicks, int sampleLeadTicks, double sampleChance,
            double pumpJitter, int pumpJitterTicks,
            int noticeTicks, int noticeRadius,
            int quakeMinTicks, int quakeMaxTicks, int quakeMinDistance, int quakeMaxDistance,
            double quakeIntensity, int quakeTicks,
            double flowerWiltChance, double flowerRecoverChance, int animalAvoidExtra) {}

    /**
     * Each resolved score value is floored at 0, so a negative entry turns that source off rather
     * than subtracting points.
     */
    public static final class Points {
        public Integer perAdvancement;
        public Double timePerDay;
        public Double areaPerChunkPerSecond;
        /** 每新增一个蔓生区块的一次性分数。 */
        public Double perOvergrownChunk;
        /** 任一组的生物死亡 / 非玩家被任一组的生物击杀时的分数（MobGroupPoints）。 */
        public Long groupMobDeath;
        public Long groupMobKill;
        public KillPoints kills;
    }

    /**
     * Percent of the current span paid per kill. They land in killPercent at indexes 0 to 4 in
     * declaration order: stage0, evolved, g2, g3, g4.
     */
    public static final class KillPoints {
        public Double stage0;
        public Double evolved;
        public Double g2;
        public Double g3;
        public Double g4;
    }

    /**
     * Per-phase override block. Every field may be null and is then taken by merge from the
     * built-in phase with the same number.
     */
    public static final class Phase {
        /**
         * Points needed to enter this phase. The same value is the span that stage progress and
         * kill points use in the phase before it.
         */
        public Long pointsToAdvance;
        public Integer normalArea;
        public Boolean autoAdvance;           // 默认 true
        public String notes;
        public Stages stages;
        /** 塔防侵攻(td/)是否开启。 */
        public Boolean td;
        /** 进入该阶段时是否发动攻城战，以及发动前的等待刻数。 */
        public Boolean siege;
        public Integer siegeDelayTicks;
        /** 袭击波次从哪些组里抽取。 */
        public List<Integer> raidWaveGroups;
        public SmallRaid smallRaid;
        /** 键为 "group_N"；有项的组在该阶段获得增幅。 */
        public Map<String, GroupBuff> groupBuffs;
        /** 蔓生群系外的入侵者 / 1 号组携带者的出现设置。 */
        public OutsideSpawnJson outside;
        public OutsideSpawnJson carriers;
        /** 以混编群出现的组号及群的大小。 */
        public List<Integer> mixedPackGroups;
        public Integer mixedPackMin;
        public Integer mixedPackMax;
        /** 同时存在的群数上限；0 以下为不限。 */
        public Integer maxPacks;
        /** 1 号组是否逃离异化区域。 */
        public Boolean group1FleeCorruption;
    }

    /**
     * Merged with the built-in small raid one field at a time, except composition, which is taken
     * whole.
     */
    public static final class SmallRaid {
        public Boolean enabled;
        public Integer minIntervalTicks;
        public Integer maxIntervalTicks;
        public Integer minDistance;
        public Integer maxDistance;
        /** 实体 id（省略命名空间时为本 mod）→ 数量。 */
        public Map<String, Integer> composition;
    }

    public static final class GroupBuff {
        public Double health;
        public Double attack;
    }

    public static final class OutsideSpawnJson {
        public Boolean enabled;
        public Double chance;
        public Integer maxNearby;
        public Integer minDistance;
        public Integer maxDistance;
    }

    /** 群系外出现的设置（已补齐并钳制：chance 0..1，maxDistance 不小于 minDistance）。 */
    public record OutsideSpawnSettings(boolean enabled, double chance, int maxNearby,
                                       int minDistance, int maxDistance) {}

    /** 各阶段解析后的附加设置。 */
    private record Extras(boolean td, boolean siege, int siegeDelayTicks, List<Integer> raidWaveGroups,
                          boolean smallRaid, int smallRaidMinInterval, int smallRaidMaxInterval,
                          int smallRaidMinDistance, int smallRaidMaxDistance,
                          Map<String, Integer> smallRaidComposition,
                          Map<Integer, double[]> groupBuffs,
                          OutsideSpawnSettings outside, OutsideSpawnSettings carriers,
                          Set<Integer> mixedPackGroups, int mixedPackMin, int mixedPackMax,
                          int maxPacks, boolean group1FleeCorruption) {}

    /** 阶段 1 之前（及非法阶段号）：一切关闭。 */
    private static final OutsideSpawnSettings NO_SPAWNS = new OutsideSpawnSettings(false, 0d, 0, 1, 1);
    /**
     * Returned for phase 0 and below. Intervals and distances keep their floors and each max
     * equals its min, so min..max ranges stay non-empty even when everything is off.
     */
    private static final Extras OFF = new Extras(false, false, 0, List.of(), false, 20, 20, 1, 1, Map.of(),
            Map.of(), NO_SPAWNS, NO_SPAWNS, Set.of(), 1, 1, 0, false);

    // ---- 运行时解析后的结构（按 1..10 下标）----
    private final int startWorldAgeTicks;
    private final int startAdvancements;
    private final int raidMinPhase;
    private final int pointsPerAdvancement;
    private final double pointsPerOvergrownChunk;
    private final long pointsPerGroupMobDeath;
    private final long pointsPerGroupMobKill;
    private final double timePointsPerDay;
    private final double areaPointsPerChunkPerSecond;
    /**
     * Percent per kill for levels 0..4. killPercent(int) returns 0 for any other level.
     */
    private final double[] killPercent = new double[5]; // 0..4
    /**
     * Arrays indexed by phase have 11 slots so that phase numbers index them directly; slot 0 is
     * never filled.
     */
    private final Phase[] phases = new Phase[11];   // index 1..10
    /**
     * For each phase, the intro, established and peak multipliers sit in columns 0, 1 and 2.
     */
    private final double[][] stageMultipliers = new double[11][3];
    /**
     * Column 1 is never below column 0, because the constructor raises peak_from to at least
     * established_from.
     */
    private final double[][] stageBounds = new double[11][2]; // [established_from, peak_from]
    private final Omen omen;
    /**
     * One resolved Extras per phase, read through extras(int), which maps phases below 1 to OFF.
     */
    private final Extras[] extras = new Extras[11];   // index 1..10
    /**
     * Turns timePointsPerDay into a per-tick rate.
     */
    public static final long TICKS_PER_DAY = 24000L;

    /**
     * Each value is the config value when present, else the built-in one, and is then floored or
     * clamped. A null Json or a missing block behaves like an empty one.
     */
    private PhaseTable(Json j) {
        // DEFAULT_JSON is declared above DEFAULT, so it is already built when DEFAULT runs this
        // constructor. Swapping the two declarations would leave it null here.
        Json d = DEFAULT_JSON;
        Global g = (j != null && j.global != null) ? j.global : new Global();
        Global dg = d.global;
        this.startWorldAgeTicks = orElse(g.startWorldAgeTicks, dg.startWorldAgeTicks);
        this.startAdvancements = orElse(g.startAdvancements, dg.startAdvancements);
        // Floored at phase 1, so a configured 0 or a negative value reads as phase 1.
        this.raidMinPhase = Math.max(MIN_PHASE, orElse(g.raidMinPhase, dg.raidMinPhase));

        Points pt = g.points != null ? g.points : new Points();
        Points dpt = dg.points;
        this.pointsPerAdvancement = Math.max(0, orElse(pt.perAdvancement, dpt.perAdvancement));
        this.timePointsPerDay = Math.max(0d, orElse(pt.timePerDay, dpt.timePerDay));
        this.areaPointsPerChunkPerSecond = Math.max(0d, orElse(pt.areaPerChunkPerSecond, dpt.areaPerChunkPerSecond));
        this.pointsPerOvergrownChunk = Math.max(0d, orElse(pt.perOvergrownChunk, dpt.perOvergrownChunk));
        // The Long fields use an explicit ternary because orElse only has int and double forms.
        this.pointsPerGroupMobDeath = Math.max(0L, pt.groupMobDeath != null ? pt.groupMobDeath : dpt.groupMobDeath);
        this.pointsPerGroupMobKill = Math.max(0L, pt.groupMobKill != null ? pt.groupMobKill : dpt.groupMobKill);
        KillPoints kp = pt.kills != null ? pt.kills : new KillPoints();
        KillPoints dkp = dpt.kills;
        killPercent[0] = Math.max(0d, orElse(kp.stage0, dkp.stage0));
        killPercent[1] = Math.max(0d, orElse(kp.evolved, dkp.evolved));
        killPercent[2] = Math.max(0d, orElse(kp.g2, dkp.g2));
        killPercent[3] = Math.max(0d, orElse(kp.g3, dkp.g3));
        killPercent[4] = Math.max(0d, orElse(kp.g4, dkp.g4));

        OmenJson om = g.omen != null ? g.omen : new OmenJson();
        OmenJson dom = dg.omen;
        this.omen = new Omen(
                orElse(om.leadTicks, dom.leadTicks),
                orElse(om.sampleLeadTicks, dom.sampleLeadTicks),
                orElse(om.sampleChance, dom.sampleChance),
                orElse(om.pumpJitter, dom.pumpJitter),
                Math.max(1, orElse(om.pumpJitterTicks, dom.pumpJitterTicks)),
                Math.max(20, orElse(om.noticeTicks, dom.noticeTicks)),
                orElse(om.noticeRadius, dom.noticeRadius),
                Math.max(20, orElse(om.quakeMinTicks, dom.quakeMinTicks)),
                Math.max(20, orElse(om.quakeMaxTicks, dom.quakeMaxTicks)),
                orElse(om.quakeMinDistance, dom.quakeMinDistance),
                orElse(om.quakeMaxDistance, dom.quakeMaxDistance),
                orElse(om.quakeIntensity, dom.quakeIntensity),
                Math.max(20, orElse(om.quakeTicks, dom.quakeTicks)),
                orElse(om.flowerWiltChance, dom.flowerWiltChance),
                orElse(om.flowerRecoverChance, dom.flowerRecoverChance),
                orElse(om.animalAvoidExtra, dom.animalAvoidExtra));

        // Each phase is merged with the built-in phase of the same number. A phase missing from
        // the config gets a new Phase object holding the built-in values.
        for (int i = MIN_PHASE; i <= MAX_PHASE; i++) {
            Phase dp = DEFAULT_JSON.phases.get(String.valueOf(i));
            Phase up = (j != null && j.phases != null) ? j.phases.get(String.valueOf(i)) : null;
            phases[i] = merge(dp, up);
        }
        Stages globalStages = g.stages != null ? g.stages : new Stages();
        Stages defaultStages = dg.stages;
        // Runs after every phase is merged, because stage values come from the merged phase. A
        // phase without a stages block falls back to the global values, then to the built-in
        // values.
        for (int i = MIN_PHASE; i <= MAX_PHASE; i++) {
            Stages st = phases[i].stages != null ? phases[i].stages : new Stages();
            stageMultipliers[i][0] = Math.max(0d, pick(st.intro, globalStages.intro, defaultStages.intro));
            stageMultipliers[i][1] = Math.max(0d, pick(st.established, globalStages.established, defaultStages.established));
            stageMultipliers[i][2] = Math.max(0d, pick(st.peak, globalStages.peak, defaultStages.peak));
            // Fractions are clamped to 0..1. Example: established_from 0.6 and peak_from 0.5 make
            // both bounds 0.6, so stageFor never returns ESTABLISHED, because it checks PEAK
            // first.
            double est = clamp01(pick(st.establishedFrom, globalStages.establishedFrom, defaultStages.establishedFrom));
            double peak = clamp01(pick(st.peakFrom, globalStages.peakFrom, defaultStages.peakFrom));
            stageBounds[i][0] = est;
            stageBounds[i][1] = Math.max(est, peak);
            extras[i] = extras(phases[i]);
        }
    }

    /**
     * The merged phase always carries the built-in values, so every field here is set. Durations
     * and distances are floored, and each max is raised to at least its min, because the callers
     * draw from min..max with nextInt(max - min + 1).
     */
    private static Extras extras(Phase p) {
        // sr is never null here, because merge always builds a new SmallRaid from the built-in
        // one.
        SmallRaid sr = p.smallRaid;
        int srMinInterval = Math.max(20, sr.minIntervalTicks);
        int srMinDistance = Math.max(1, sr.minDistance);
        Map<String, Integer> composition = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : sr.composition.entrySet()) {
            // Null or non-positive counts add nothing, so they are dropped here.
            if (e.getKey() != null && e.getValue() != null && e.getValue() > 0) composition.put(e.getKey(), e.getValue());
        }
        // Keys that groupNumber rejects, such as "group_0" or "foo", and null values are skipped,
        // so that group gets no buff in this phase.
        Map<Integer, double[]> buffs = new HashMap<>();
        for (Map.Entry<String, GroupBuff> e : p.groupBuffs.entrySet()) {
            int group = groupNumber(e.getKey());
            if (group < 0 || e.getValue() == null) continue;
            // A missing multiplier means 1 (no change). Negative values are floored at 0.
            buffs.put(group, new double[] {
                    Math.max(0d, e.getValue().health != null ? e.getValue().health : 1d),
                    Math.max(0d, e.getValue().attack != null ? e.getValue().attack : 1d)});
        }
        // Example: mixedPackMin 0 and mixedPackMax -2 give a pack size of 1..1.
        int packMin = Math.max(1, p.mixedPackMin);
        // td, siege, maxPacks and group1FleeCorruption are unboxed directly. This works because
        // merge always fills them from the built-in phase. maxPacks keeps its configured value
        // without clamping.
        return new Extras(p.td, p.siege, Math.max(0, p.siegeDelayTicks),
                p.raidWaveGroups == null ? List.of() : List.copyOf(withoutNulls(p.raidWaveGroups)),
                sr.enabled, srMinInterval, Math.max(srMinInterval, sr.maxIntervalTicks),
                srMinDistance, Math.max(srMinDistance, sr.maxDistance),
                Collections.unmodifiableMap(composition), buffs,
                settings(p.outside), settings(p.carriers),
                p.mixedPackGroups == null ? Set.of() : Set.copyOf(withoutNulls(p.mixedPackGroups)),
                packMin, Math.max(packMin, p.mixedPackMax),
                p.maxPacks, p.group1FleeCorruption);
    }

    /**
     * Example: minDistance 0 and maxDistance 10 give 1..10, and chance 1.5 becomes 1. maxNearby is
     * floored at 0.
     */
    private static OutsideSpawnSettings settings(OutsideSpawnJson o) {
        int min = Math.max(1, o.minDistance);
        return new OutsideSpawnSettings(o.enabled, clamp01(o.chance), Math.max(0, o.maxNearby),
                min, Math.max(min, o.maxDistance));
    }

    /**
     * Config lists may hold JSON nulls. They are dropped first because List.copyOf and Set.copyOf
     * throw on null elements.
     */
    private static List<Integer> withoutNulls(List<Integer> list) {
        List<Integer> out = new ArrayList<>();
        for (Integer v : list) if (v != null) out.add(v);
        return out;
    }

    /** "group_4" gives 4; anything else gives -1 and is skipped. */
    private static int groupNumber(String key) {
        // Example: "group_0" and "group_-3" parse, but they are below 1, so they give -1 too.
        if (key == null || !key.startsWith("group_")) return -1;
        try {
            int n = Integer.parseInt(key.substring("group_".length()));
            return n >= 1 ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Three-level fallback for stage values: the phase block, then the global block, then the
     * built-in block. All five built-in global stage fields are set, so unboxing never sees null.
     */
    private static double pick(Double phaseValue, Double globalValue, Double defaultValue) {
        return phaseValue != null ? phaseValue : (globalValue != null ? globalValue : defaultValue);
    }

    private static double clamp01(double v) { return Math.max(0d, Math.min(1d, v)); }

    /**
     * Always builds a new table. A null Json yields the same values as DEFAULT.
     */
    public static PhaseTable fromJson(Json j) { return new PhaseTable(j); }

    /** 当前阶段到下一阶段的分数跨度（下一阶段的 pointsToAdvance）；末阶段/非法配置为无限。 */
    public long stageSpanPoints(int phase) {
        // Phase 10 has no next phase, and phases outside 1..9 have no span either. Long.MAX_VALUE
        // is the "no span" sentinel that the stage and kill methods test for.
        if (phase < MIN_PHASE || phase >= MAX_PHASE) return Long.MAX_VALUE;
        // Example with built-in values: phase 1 spans phases[2].pointsToAdvance, which is 52000.
        Long to = phases[phase + 1].pointsToAdvance;
        return to != null && to > 0L ? to : Long.MAX_VALUE;
    }

    /** 子阶段倍率；阶段号钳制到 1..10。 */
    public double stageMultiplier(int phase, PhaseStage stage) {
        // Indexes by ordinal. The columns were filled as 0 intro, 1 established and 2 peak, so
        // PhaseStage must declare its constants in that order. stageFrom maps by name instead.
        return stageMultipliers[Math.max(MIN_PHASE, Math.min(MAX_PHASE, phase))][stage.ordinal()];
    }

    /** 子阶段起点，占当前阶段跨度的比例。 */
    public double stageFrom(int phase, PhaseStage stage) {
        int p = Math.max(MIN_PHASE, Math.min(MAX_PHASE, phase));
        // The switch expression over the enum must be exhaustive, so adding a stage constant
        // requires a case here.
        return switch (stage) {
            case INTRO -> 0d;
            case ESTABLISHED -> stageBounds[p][0];
            case PEAK -> stageBounds[p][1];
        };
    }

    /**
     * Returns -1 when the phase has no span. Otherwise the result is rounded up, so a stage never
     * starts before its fraction of the span is reached. Example: span 1000 and fraction 0.25 give
     * 250.
     */
    public long stageStartPoints(int phase, PhaseStage stage) {
        long span = stageSpanPoints(phase);
        if (span == Long.MAX_VALUE) return -1L;
        return (long) Math.ceil(span * stageFrom(phase, stage));
    }

    /**
     * Null for phases without a span. PEAK is checked first, then ESTABLISHED, otherwise INTRO.
     * Example: span 1000 with bounds 0.25 and 0.5 gives starts of 250 and 500, so 499 points is
     * ESTABLISHED and 500 is PEAK.
     */
    @Nullable
    public PhaseStage stageFor(int phase, long points) {
        if (stageSpanPoints(phase) == Long.MAX_VALUE) return null;
        if (points >= stageStartPoints(phase, PhaseStage.PEAK)) return PhaseStage.PEAK;
        if (points >= stageStartPoints(phase, PhaseStage.ESTABLISHED)) return PhaseStage.ESTABLISHED;
        return PhaseStage.INTRO;
    }

    /**
     * Gives points as a fraction of the span, clamped to 0..1. A result of -1 means the phase has
     * no span. Example: 26000 of 52000 gives 0.5, and negative points give 0.
     */
    public double stageProgress(int phase, long points) {
        long span = stageSpanPoints(phase);
        if (span == Long.MAX_VALUE) return -1d;
        return Math.max(0d, Math.min(1d, points / (double) span));
    }
    /** Phase 0 and below read as all off; phases above 10 read phase 10. */
    private Extras extras(int phase) {
        return phase < MIN_PHASE ? OFF : extras[Math.min(MAX_PHASE, phase)];
    }

    /**
     * Every event and spawn getter reads the Extras resolved in the constructor, so it costs one
     * array lookup and returns the OFF values below phase 1.
     */
    public boolean tdEnabled(int phase) { return extras(phase).td(); }
    public boolean siegeEnabled(int phase) { return extras(phase).siege(); }
    public int siegeDelayTicks(int phase) { return extras(phase).siegeDelayTicks(); }
    public int raidMinPhase() { return raidMinPhase; }
    public List<Integer> raidWaveGroups(int phase) { return extras(phase).raidWaveGroups(); }
    public boolean smallRaidEnabled(int phase) { return extras(phase).smallRaid(); }
    public int smallRaidMinIntervalTicks(int phase) { return extras(phase).smallRaidMinInterval(); }
    public int smallRaidMaxIntervalTicks(int phase) { return extras(phase).smallRaidMaxInterval(); }
    public int smallRaidMinDistance(int phase) { return extras(phase).smallRaidMinDistance(); }
    public int smallRaidMaxDistance(int phase) { return extras(phase).smallRaidMaxDistance(); }
    public Map<String, Integer> smallRaidComposition(int phase) { return extras(phase).smallRaidComposition(); }

    /** Whether the group gets the phase buff; a group without an entry in groupBuffs does not. */
    public boolean groupBuffed(int phase, int group) { return extras(phase).groupBuffs().containsKey(group); }
    /**
     * Returns 1 when the group has no entry. Example with the built-in table: at phase 5, group 1
     * has health 1.4 and group 2 has health 1.1.
     */
    public double groupHealthMultiplier(int phase, int group) {
        double[] b = extras(phase).groupBuffs().get(group);
        return b != null ? b[0] : 1d;
    }
    /**
     * Reads column 1 of the same pair. Example with the built-in table: at phase 5, group 1 has
     * attack 1.2.
     */
    public double groupAttackMultiplier(int phase, int group) {
        double[] b = extras(phase).groupBuffs().get(group);
        return b != null ? b[1] : 1d;
    }
    /**
     * Shortcuts for group 1 that delegate to the general per-group methods.
     */
    public boolean group1Buffed(int phase) { return groupBuffed(phase, 1); }
    public double group1HealthMultiplier(int phase) { return groupHealthMultiplier(phase, 1); }
    public double group1AttackMultiplier(int phase) { return groupAttackMultiplier(phase, 1); }

    /**
     * Both return the record built by settings, with chance in 0..1 and maxDistance at least
     * minDistance.
     */
    public OutsideSpawnSettings outsideSpawns(int phase) { return extras(phase).outside(); }
    public OutsideSpawnSettings carrierSpawns(int phase) { return extras(phase).carriers(); }
    public boolean isMixedPackGroup(int phase, int group) { return extras(phase).mixedPackGroups().contains(group); }
    public int mixedPackMin(int phase) { return extras(phase).mixedPackMin(); }
    public int mixedPackMax(int phase) { return extras(phase).mixedPackMax(); }
    public int maxPacks(int phase) { return extras(phase).maxPacks(); }
    public boolean group1FleeCorruption(int phase) { return extras(phase).group1FleeCorruption(); }

    public long pointsPerGroupMobDeath() { return pointsPerGroupMobDeath; }
    public long pointsPerGroupMobKill() { return pointsPerGroupMobKill; }
    public double pointsPerOvergrownChunk() { return pointsPerOvergrownChunk; }

    public int startWorldAgeTicks() { return startWorldAgeTicks; }
    public Omen omen() { return omen; }
    public int startAdvancements() { return startAdvancements; }
    public int pointsPerAdvancement() { return pointsPerAdvancement; }
    public double timePointsPerDay() { return timePointsPerDay; }
    public double areaPointsPerChunkPerSecond() { return areaPointsPerChunkPerSecond; }
    /**
     * Out-of-range phases and missing or non-positive areas give 0. The built-in areas run from
     * 900 at phase 1 up to 1190000 from phase 7 onward.
     */
    public int normalArea(int phase) {
        if (phase < MIN_PHASE || phase > MAX_PHASE) return 0;
        Integer a = phases[phase].normalArea;
        return a != null && a > 0 ? a : 0;
    }

    /** 每刻的时间分数（不含区块面积分数）。 */
    public double pointsPerTick() { return timePointsPerDay / (double) TICKS_PER_DAY; }

    /** 每个蔓生区块每刻的面积分数。 */
    public double pointsPerTickPerOvergrownChunk() { return areaPointsPerChunkPerSecond / 20d; }

    /** Same as {@link #pointsPerTick(long)}. */
    public double pointsPerTickWithChunks(long chunks) { return pointsPerTick(chunks); }

    /** 每刻弱增长分数：昼夜时间分数 + 区块面积分数。 */
    public double pointsPerTick(long activeChunks) {
        // The area rate is per second, so it is divided by 20 to get a per-tick rate; negative
        // chunk counts count as 0. Example with built-in rates and 100 chunks: 100 / 24000 + 100 *
        // 0.01 / 20, about 0.0042 + 0.05.
        return timePointsPerDay / (double) TICKS_PER_DAY
                + Math.max(0L, activeChunks) * areaPointsPerChunkPerSecond / 20d;
    }
    /**
     * Levels 0..4 match stage0, evolved, g2, g3 and g4. Any other level gives 0.
     */
    public double killPercent(int level) { return (level < 0 || level >= killPercent.length) ? 0d : killPercent[level]; }
    /**
     * Example with the built-in table: at phase 1 the span is 52000, so a level 4 kill at 1.0
     * percent pays 520. Phase 10 and phases without a span pay 0.
     */
    public double killPoints(int phase, int level) {
        long span = stageSpanPoints(phase);
        return span == Long.MAX_VALUE ? 0d : span * killPercent(level) / 100d;
    }

    /** 进入该阶段所需阶段分数；未配置或非正时为 Long.MAX_VALUE。 */
    public long pointsToAdvance(int phase) {
        // Only phases 2..10 have a requirement. Phase 1 and out-of-range phases give
        // Long.MAX_VALUE.
        if (!inAdvanceRange(phase)) return Long.MAX_VALUE;
        Long points = phases[phase].pointsToAdvance;
        return points != null && points > 0 ? points : Long.MAX_VALUE;
    }

    /**
     * False when auto-advance is off for the target phase or it has no requirement. Example with
     * built-in values: canAdvanceTo(2, 52000) is true and canAdvanceTo(2, 51999) is false.
     */
    public boolean canAdvanceTo(int phase, long points) {
        if (!autoAdvance(phase)) return false;
        long required = pointsToAdvance(phase);
        return required != Long.MAX_VALUE && points >= required;
    }

    /**
     * A missing flag means true; the built-in phases never set it. Reads the clamped phase, so
     * phases above 10 use the flag of phase 10.
     */
    public boolean autoAdvance(int phase) {
        Boolean auto = phase(phase).autoAdvance;
        return auto == null || auto;
    }

    private static boolean inAdvanceRange(int phase) {
        return phase >= MIN_PHASE + 1 && phase <= MAX_PHASE;
    }
    /**
     * Clamps to 1..10 and returns the merged phase. Values resolved in the constructor, such as
     * Extras and stage bounds, are not recomputed from it.
     */
    public Phase phase(int level) { return phases[Math.max(MIN_PHASE, Math.min(MAX_PHASE, level))]; }

    /**
     * Builds a new Phase in which each field comes from o when o sets it, else from base. base is
     * always a built-in phase, so every field that extras(Phase) unboxes ends up non-null.
     */
    private static Phase merge(Phase base, Phase o) {
        Phase r = new Phase();
        // override(JSON) ?? base(内置默认)
        r.pointsToAdvance = (o != null && o.pointsToAdvance != null) ? o.pointsToAdvance : base.pointsToAdvance;
        r.normalArea = (o != null && o.normalArea != null) ? o.normalArea : base.normalArea;
        r.autoAdvance = (o != null && o.autoAdvance != null) ? o.autoAdvance : base.autoAdvance;
        r.notes = (o != null && o.notes != null) ? o.notes : base.notes;
        r.td = (o != null && o.td != null) ? o.td : base.td;
        r.siege = (o != null && o.siege != null) ? o.siege : base.siege;
        r.siegeDelayTicks = (o != null && o.siegeDelayTicks != null) ? o.siegeDelayTicks : base.siegeDelayTicks;
        // Lists and maps are replaced whole, not merged entry by entry.
        r.raidWaveGroups = (o != null && o.raidWaveGroups != null) ? o.raidWaveGroups : base.raidWaveGroups;
        r.groupBuffs = (o != null && o.groupBuffs != null) ? o.groupBuffs : base.groupBuffs;
        r.mixedPackGroups = (o != null && o.mixedPackGroups != null) ? o.mixedPackGroups : base.mixedPackGroups;
        r.mixedPackMin = (o != null && o.mixedPackMin != null) ? o.mixedPackMin : base.mixedPackMin;
        r.mixedPackMax = (o != null && o.mixedPackMax != null) ? o.mixedPackMax : base.mixedPackMax;
        r.maxPacks = (o != null && o.maxPacks != null) ? o.maxPacks : base.maxPacks;
        r.group1FleeCorruption = (o != null && o.group1FleeCorruption != null)
                ? o.group1FleeCorruption : base.group1FleeCorruption;
        // Spawn blocks merge one field at a time, so setting only chance keeps the built-in
        // distances.
        r.outside = mergeSpawns(base.outside, o != null ? o.outside : null);
        r.carriers = mergeSpawns(base.carriers, o != null ? o.carriers : null);
        // Small raids merge the same way; only composition is replaced whole.
        SmallRaid bs = base.smallRaid;
        SmallRaid os = o != null ? o.smallRaid : null;
        SmallRaid sr = new SmallRaid();
        sr.enabled = os != null && os.enabled != null ? os.enabled : bs.enabled;
        sr.minIntervalTicks = os != null && os.minIntervalTicks != null ? os.minIntervalTicks : bs.minIntervalTicks;
        sr.maxIntervalTicks = os != null && os.maxIntervalTicks != null ? os.maxIntervalTicks : bs.maxIntervalTicks;
        sr.minDistance = os != null && os.minDistance != null ? os.minDistance : bs.minDistance;
        sr.maxDistance = os != null && os.maxDistance != null ? os.maxDistance : bs.maxDistance;
        sr.composition = os != null && os.composition != null ? os.composition : bs.composition;
        r.smallRaid = sr;
        // Stages stays null when neither side has a block, and the constructor then falls back to
        // the global values. The built-in phases 8 to 10 have no block.
        Stages baseStages = base.stages;
        Stages overrideStages = o != null ? o.stages : null;
        if (baseStages != null || overrideStages != null) {
            Stages merged = new Stages();
            merged.intro = overrideStages != null && overrideStages.intro != null
                    ? overrideStages.intro : (baseStages != null ? baseStages.intro : null);
            merged.established = overrideStages != null && overrideStages.established != null
                    ? overrideStages.established : (baseStages != null ? baseStages.established : null);
            merged.peak = overrideStages != null && overrideStages.peak != null
                    ? overrideStages.peak : (baseStages != null ? baseStages.peak : null);
            merged.establishedFrom = overrideStages != null && overrideStages.establishedFrom != null
                    ? overrideStages.establishedFrom : (baseStages != null ? baseStages.establishedFrom : null);
            merged.peakFrom = overrideStages != null && overrideStages.peakFrom != null
                    ? overrideStages.peakFrom : (baseStages != null ? baseStages.peakFrom : null);
            r.stages = merged;
        }
        return r;
    }

    /** Field by field, like the phase itself; base is built in and fully set. */
    private static OutsideSpawnJson mergeSpawns(OutsideSpawnJson base, OutsideSpawnJson o) {
        OutsideSpawnJson r = new OutsideSpawnJson();
        r.enabled = o != null && o.enabled != null ? o.enabled : base.enabled;
        // A NaN or infinite chance falls back to base, so only finite values reach clamp01 in
        // settings.
        r.chance = o != null && o.chance != null && Double.isFinite(o.chance) ? o.chance : base.chance;
        r.maxNearby = o != null && o.maxNearby != null ? o.maxNearby : base.maxNearby;
        r.minDistance = o != null && o.minDistance != null ? o.minDistance : base.minDistance;
        r.maxDistance = o != null && o.maxDistance != null ? o.maxDistance : base.maxDistance;
        return r;
    }

    private static int orElse(Integer v, int def) { return v != null ? v : def; }
    private static double orElse(Double v, double def) { return v != null ? v : def; }

    // ---- 内置默认 ----
    private static final Json DEFAULT_JSON = buildDefaultJson();
    /**
     * Shared table built from the built-in values alone.
     */
    public static final PhaseTable DEFAULT = new PhaseTable(null);

    /**
     * Fills every global field and phases 1..10 so that the constructor and merge always have a
     * base. Phase 1 pointsToAdvance, autoAdvance and the stages of phases 8 to 10 are left null.
     */
    private static Json buildDefaultJson() {
        Json pj = new Json();

        pj.global = new Global();
        pj.global.startWorldAgeTicks = 72000;
        pj.global.startAdvancements = 6;
        pj.global.raidMinPhase = 5;

        pj.global.points = new Points();
        pj.global.points.perAdvancement = 0;
        pj.global.points.timePerDay = 100d;
        pj.global.points.areaPerChunkPerSecond = 0.01d;
        // Nothing is paid per newly overgrown chunk, and group deaths and kills pay nothing on top
        // of the kill points below, unless a file sets them.
        pj.global.points.perOvergrownChunk = 0d;
        pj.global.points.groupMobDeath = 0L;
        pj.global.points.groupMobKill = 0L;
        KillPoints kp = new KillPoints();
        kp.stage0 = 0.1d;
        kp.evolved = 0.3d;
        kp.g2 = 0.3d;
        kp.g3 = 0.6d;
        kp.g4 = 1.0d;
        pj.global.points.kills = kp;

        OmenJson om = new OmenJson();
        om.leadTicks = 12000;
        om.sampleLeadTicks = 24000;
        om.sampleChance = 0.05d;
        om.pumpJitter = 0.4d;
        om.pumpJitterTicks = 100;
        om.noticeTicks = 12000;
        om.noticeRadius = 32;
        om.quakeMinTicks = 12000;
        om.quakeMaxTicks = 24000;
        om.quakeMinDistance = 16;
        om.quakeMaxDistance = 48;
        om.quakeIntensity = 0.4d;
        om.quakeTicks = 100;
        om.flowerWiltChance = 0.10d;
        om.flowerRecoverChance = 0.15d;
        om.animalAvoidExtra = 6;
        pj.global.omen = om;
        Stages stages = new Stages();
        stages.intro = 0.3d;
        stages.established = 0.7d;
        stages.peak = 1.0d;
        stages.establishedFrom = 1.0d / 3.0d;
        stages.peakFrom = 2.0d / 3.0d;
        pj.global.stages = stages;

        // Indexed by phase, with slot 0 unused. A 0 becomes null, so phase 1 has no built-in
        // requirement. The phase 10 value needs a long literal because it is above
        // Integer.MAX_VALUE.
        long[] pts = {0, 0, 52000, 5300000, 40000000, 140000000, 700000000,
                380000000, 1600000000, 2100000000, 2700000000L};
        // 各阶段子阶段起点比例 [established_from, peak_from]；null 用全局值。
        double[][] srcStages = {
                null,
                { 0.07d, 0.18d }, { 0.2d, 0.59d },
                { 0.26d, 0.58d }, { 0.25d, 0.59d },
                { 0.22d, 0.55d }, { 0.31d, 0.6d },
                { 0.28d, 0.61d }, null, null, null
        };
        // Built-in normal areas, indexed by phase with slot 0 unused.
        int[] na = {0, 900, 3600, 14000, 59000, 300000, 670000, 1190000, 1190000, 1190000, 1190000};
        pj.phases = new LinkedHashMap<>();
        for (int i = MIN_PHASE; i <= MAX_PHASE; i++) {
            Phase ph = new Phase();
            ph.pointsToAdvance = pts[i] > 0 ? pts[i] : null;
            ph.normalArea = na[i];
            // Phases with a null row keep stages null and use the global bounds 1/3 and 2/3.
            if (srcStages[i] != null) {
                Stages st = new Stages();
                st.establishedFrom = srcStages[i][0];
                st.peakFrom = srcStages[i][1];
                ph.stages = st;
            }
            ph.notes = "";
            defaultExtras(ph, i);
            pj.phases.put(String.valueOf(i), ph);
        }
        return pj;
    }

    /**
     * Built-in per-phase events and spawns. Tower defense opens with group 4 (phase 5), the
     * Titanica siege comes on entering phases 8-10, small raids run from phase 2,
     * and raid waves draw from group 4. Group 1 is buffed from phase 2, group 2 from 5 and group 3
     * from 6, each by +10% health and +5% attack per phase since its buff began.
     */
    private static void defaultExtras(Phase ph, int i) {
        ph.td = i >= 5;
        ph.siege = i >= 8;
        ph.siegeDelayTicks = 12000;
        ph.raidWaveGroups = List.of(4);

        SmallRaid sr = new SmallRaid();
        sr.enabled = i >= 2;
        sr.minIntervalTicks = 24000;
        sr.maxIntervalTicks = 48000;
        sr.minDistance = 32;
        sr.maxDistance = 64;
        Map<String, Integer> composition = new LinkedHashMap<>();
        // Counts grow with the phase through integer division. Example: phase 5 gives 3 zombies, 2
        // spiders and 3 arbora. Phase 7 gives 4, 2 and 5, plus one sporophyll and one shielder.
        composition.put("parasitized_zombie", 2 + i / 3);
        composition.put("parasitized_spider", 1 + i / 4);
        if (i >= 5) composition.put("arbora", i - 2);
        if (i >= 6) composition.put("sporophyll", 1);
        if (i >= 7) composition.put("overgrown_shielder", 1);
        sr.composition = composition;
        ph.smallRaid = sr;

        Map<String, GroupBuff> buffs = new LinkedHashMap<>();
        // Each row is {group, first buffed phase}, and steps counts the phases since the buff
        // began, that phase included. Example: at phase 7, group 3 has steps 2, so health 1.2 and
        // attack 1.1.
        int[][] buffStarts = {{1, 2}, {2, 5}, {3, 6}};
        for (int[] start : buffStarts) {
            if (i < start[1]) continue;
            GroupBuff b = new GroupBuff();
            int steps = i - start[1] + 1;
            b.health = 1d + 0.10d * steps;
            b.attack = 1d + 0.05d * steps;
            buffs.put("group_" + start[0], b);
        }
        ph.groupBuffs = buffs;

        // Invaders from outside start with the raids; group 1 carriers come from phase 1.
        OutsideSpawnJson outside = new OutsideSpawnJson();
        outside.enabled = i >= 5;
        outside.chance = 0.1d;
        outside.maxNearby = 3;
        outside.minDistance = 24;
        outside.maxDistance = 48;
        ph.outside = outside;
        OutsideSpawnJson carriers = new OutsideSpawnJson();
        carriers.enabled = true;
        carriers.chance = 0.2d;
        carriers.maxNearby = 6;
        carriers.minDistance = 24;
        carriers.maxDistance = 48;
        ph.carriers = carriers;

        // Group 1 forms packs from phase 3, and groups 1 and 2 from phase 6. Pack size grows from
        // 3..5 to 4..7 at phase 6.
        ph.mixedPackGroups = i >= 6 ? List.of(1, 2) : i >= 3 ? List.of(1) : List.of();
        ph.mixedPackMin = i >= 6 ? 4 : 3;
        ph.mixedPackMax = i >= 6 ? 7 : 5;
        // Example: phase 1 allows 2 packs and phase 10 allows 6.
        ph.maxPacks = 2 + (i - 1) / 2;
        ph.group1FleeCorruption = true;
    }
}
