/*
 * Holds the organ system's tuning as final fields built once from a Gson-bound Json tree, where
 * every absent object or value takes a built-in default and every present value is clamped into
 * range. fromJson swaps a null tree for an empty Json, the constructor swaps each null sub-object
 * for an empty one, and the private or helpers turn each null field into its default. The
 * spore-gland settings are built separately into nested records by the sporeGland helper. The
 * query methods at the end derive per-phase caps, prices and timings from the stored fields,
 * choosing the small-organ value when asked.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;

import javax.annotation.Nullable;

/**
 * Data-driven tuning of the organ system, built from its JSON form. Every value that is missing in
 * the JSON falls back to a built-in default and is clamped to a sane range.
 */
public final class OrganTable {

    // ── toggles & pacing ──
    public final boolean enabled;
    public final int minPhase;
    public final double planIntervalDays;
    /** Cap of alive organs indexed by phase; phases past the end use the last entry. */
    public final int[] maxOrgans;
    /**
     * Extra large-organ slots each tree adds to the phase cap in limit; default 1, never below 0.
     */
    public final int maxOrgansPerTree;
    /**
     * Extra small-organ slots each tree adds in limit; default 2.
     */
    public final int maxSmallPerTree;
    public final double price;
    public final double growDays;
    public final double smallGrowDays;
    public final double minAgeDays;
    public final int minDepthChunks;
    public final int spacingChunks;
    public final int baseClearChunks;
    public final int samples;
    public final int anchorMinChunks;
    /**
     * Kept at least anchorMinChunks + 1, so the anchor range is at least one chunk wide.
     */
    public final int anchorMaxChunks;
    public final double ruinAgeDays;
    /** Relative weights per {@link OrganKind}, in the order of the enum. */
    public final double[] kindWeights;
    public final int blocksPerTick;

    // ── roles ──
    public final double phaseChunks;
    public final double towerSporePerDay;
    public final double sacHiveNodes;

    // ── roles: nursery ──
    public final int nurseryIntervalSeconds;
    public final int nurseryMaxAlive;
    public final int nurseryPlayerBlocks;
    public final int nurseryMinBaseChunks;
    public final int nurseryMaxBaseChunks;

    // ── roles: ley line ──
    public final double leyLineBlocks;
    public final double crystalRegrowDays;
    /**
     * Each entry comes from the roles section, defaults as shown in the constructor, and is
     * floored at 0.
     */
    public final double[] leyStat; // [healthPct, attackPct, armor, speedPct, knockbackResist]

    // ── wither ──
    public final double witherPointsDays;
    public final double witherBudgetCapShare;
    public final double phaseOrganPointsFactor;
    public final double sacBudgetFactor;

    // ── guards ──
    public final int guardCount;
    public final int guardPlayerBlocks;
    public final int guardCooldownSeconds;

    // ── small organs & tentacles ──
    public final boolean smallEnabled;
    public final double smallPrice;
    public final double smallMinAgeDays;
    public final double smallStrength;
    public final double smallSacHiveNodes;
    /**
     * Multiplier that maxSmall applies to the large-organ phase cap; default 6.
     */
    public final double smallMaxFactor;
    public final int smallMinDepthChunks;
    public final int smallSpacingChunks;
    public final int smallGuardCount;
    public final int tentacleMin;
    /**
     * Never below tentacleMin, whatever the JSON says.
     */
    public final int tentacleMax;
    public final int tentacleSmall;
    /** Phase lengths of a swing (seconds). */
    public final double tentacleWindupSeconds;
    public final double tentacleHitSeconds;
    public final double tentacleRecoverSeconds;
    public final double tentacleCooldownSeconds;
    public final double tentacleReach;
    public final double tentacleKnockback;
    public final double tentacleHealth;
    public final double tentacleReviveSeconds;
    /**
     * Read from the roles section of the JSON, not from the tentacle section.
     */
    public final double sacRegrowDays;

    // ── clearing & regrowth ──
    public final boolean clearEnabled;
    public final int clearMargin;
    public final int clearSmallMargin;
    public final int clearTreeMax;
    public final int clearLeafReach;
    public final double giantAvoid;
    public final double giantAvoidSmall;
    public final boolean regrowEnabled;
    public final boolean regrowGiantSapling;
    public final double regrowDays;
    public final int regrowSpacing;
    public final double regrowUndergrowthShare;
    public final int regrowUndergrowthSpacing;
    public final double regrowTallShare;

    /** See {@link com.veltera.overgrownvegetation.worldgen.fusion.FusionTable}. */
    public final FusionTable fusion;

    // ── spore gland ──
    private final SporeGland sporeGland;

    // ═══ Gson target ═══

    public static final class Json {
        /**
         * Boxed fields stay null when a key is absent, which is how the constructor tells a
         * missing value from an explicit zero or false; the arrays and sub-objects likewise stay
         * null.
         */
        public Boolean enabled;
        public Integer minPhase;
        public Double planIntervalDays;
        public int[] maxOrgans;
        public Integer maxOrgansPerTree, maxSmallPerTree;
        /**
         * growDays here sets only the large-organ time; the small-organ time comes from
         * SmallJson.growDays.
         */
        public Double price, growDays, minAgeDays;
        public Integer minDepthChunks, spacingChunks, baseClearChunks, samples,
                anchorMinChunks, anchorMaxChunks;
        public Double ruinAgeDays;
        public double[] kindWeights;
        public Integer blocksPerTick;
        public RolesJson roles;
        public WitherJson wither;
        public GuardJson guards;
        public SmallJson small;
        public TentacleJson tentacles;
        public ClearingJson clearing;
        public FusionTable.Json fusion;
        public SporeGlandJson sporeGland;
    }

    /**
     * Besides the role settings, this also carries sacRegrowDays, which the table stores next to
     * the tentacle values.
     */
    public static final class RolesJson {
        public Double phaseChunks, towerSporePerDay, sacHiveNodes;
        public Integer nurseryIntervalSeconds, nurseryMaxAlive, nurseryPlayerBlocks,
                nurseryMinBaseChunks, nurseryMaxBaseChunks;
        /**
         * The five ley values become leyStat in the fixed order health, attack, armor, speed,
         * knockback resistance.
         */
        public Double leyLineBlocks, crystalRegrowDays, leyHealthPercent, leyAttackPercent,
                leyArmor, leySpeedPercent, leyKnockbackResist, sacRegrowDays;
    }

    public static final class WitherJson {
        public Double pointsDays, budgetCapShare, phaseOrganPointsFactor, sacBudgetFactor;
    }

    public static final class GuardJson {
        public Integer count, playerBlocks, cooldownSeconds;
    }

    /**
     * Its enabled flag switches only small organs, and its growDays feeds smallGrowDays.
     */
    public static final class SmallJson {
        public Boolean enabled;
        public Double price, growDays, minAgeDays, strength, sacHiveNodes, maxFactor;
        public Integer minDepthChunks, spacingChunks, guardCount;
    }

    public static final class TentacleJson {
        public Integer min, max, smallCount;
        public Double reach, knockback, health, reviveSeconds;
        public Double windupSeconds, hitSeconds, recoverSeconds, cooldownSeconds;
    }

    /**
     * regrow and regrowGiantSapling count as true unless set to false; the two shares are clamped,
     * undergrowth to at most 0.95 and tall to at most 1.
     */
    public static final class ClearingJson {
        public Boolean enabled;
        public Integer marginBlocks, smallMarginBlocks, treeBlocksMax, leafReach;
        public Double giantAvoidBlocks, giantAvoidSmallBlocks, regrowDays;
        public Boolean regrow, regrowGiantSapling;
        public Integer regrowSpacing, regrowUndergrowthSpacing;
        public Double regrowUndergrowthShare, regrowTallShare;
    }

    /**
     * Every field is optional; the sporeGland helper fills and clamps each one and converts
     * maturityDays to ticks.
     */
    public static final class SporeGlandJson {
        /** 잠식강도 샘플 셀 크기(청크). */
        public Integer cellSizeChunks;
        /** 성장 주기(일). 0=즉시. */
        public Double maturityDays;
        /** 성장 바닥치 최솟값(%). */
        public Double worldFloorPercent;
        /** 자연 유입되는 농도 상한(%). */
        public Double worldFloorMaxPercent;
        /** 거점 범위 내 로컬 잠식 강도(%). */
        public Double localPercent;
        /** 거점이 로컬 잠식을 드리우는 거리(청크). */
        public Integer localReachChunks;
        /** 한 틱에 시들게 하는 블록 수 상한. */
        public Integer witherBlocksPerTick;
        /** 거점 주변 공터 반경. 0=비활성. */
        public Integer clearingRadius;
        /**
         * An absent tower or glandPenalty object is replaced by an empty one, so all of its values
         * take their defaults.
         */
        public TowerJson tower;
        public GlandPenaltyJson glandPenalty;
    }

    public static final class TowerJson {
        public Integer height;
        public Integer strands;
        public Double radius;
        public Double taper;
        public Double twistDegrees;
        public Double braidAmplitude;
        public Double braidPeriod;
        /** 가닥이 자기 축 둘레로 꼬이는 최대 각(도). */
        public Double weaveDegrees;
        /** 줄기 두께(격자 단위). */
        public Double strandThickness;
        /** 뿌리 밭 깊이(격자). */
        public Integer rootHeight;
        /** 바닥 뿌리 밭의 최대 반경(격자). */
        public Double rootRadius;
        /** 가닥 조직 중 덩굴 비율(0~1). */
        public Double vineRatio;
        /** 샘 블록 밀도(0~1). */
        public Double glandChance;
    }

    public static final class GlandPenaltyJson {
        public Integer effects;
        public Integer durationSeconds;
    }

    /**
     * Tower shape with every value already clamped, in the same field order as TowerJson; height
     * lies in 3 to 64 (default 38) and strands in 1 to 8 (default 3).
     */
    public record Tower(int height, int strands, double radius, double taper, double twistDegrees,
            double braidAmplitude, double braidPeriod, double weaveDegrees, double strandThickness, int rootHeight,
            double rootRadius, double vineRatio, double glandChance) {}

    /**
     * effects is clamped to 0 to 6 (default 2) and durationSeconds to 1 to 600 (default 20).
     */
    public record GlandPenalty(int effects, int durationSeconds) {}

    /**
     * Stores maturity in ticks rather than days, and every percentage within 0 to 100.
     */
    public record SporeGland(int cellSizeChunks, long maturityTicks, double worldFloorPercent,
            double worldFloorMaxPercent, double localPercent, int localReachChunks, int witherBlocksPerTick,
            int clearingRadius, Tower tower,
            GlandPenalty glandPenalty) {
        /**
         * Converts the chunk reach to blocks at 16 per chunk; the default 12 chunks gives 192.0.
         */
        public double localReachBlocks() {
            return localReachChunks * 16.0;
        }
    }

    // ═══ built table ═══

    public static final OrganTable DEFAULT = fromJson(null);

    /**
     * Expects a non-null Json, which fromJson guarantees. Each missing sub-object is replaced by
     * an empty one, so every field below reads null and takes its default; no input is rejected,
     * and out-of-range numbers are pulled to their floor or cap.
     */
    private OrganTable(Json j) {
        RolesJson r = j.roles != null ? j.roles : new RolesJson();
        WitherJson wB = j.wither != null ? j.wither : new WitherJson();
        GuardJson gd = j.guards != null ? j.guards : new GuardJson();
        SmallJson sm = j.small != null ? j.small : new SmallJson();
        TentacleJson tN = j.tentacles != null ? j.tentacles : new TentacleJson();
        ClearingJson cl = j.clearing != null ? j.clearing : new ClearingJson();

        // Only an explicit false disables; a missing flag counts as true. The same rule holds for
        // smallEnabled, clearEnabled, regrowEnabled and regrowGiantSapling.
        this.enabled = j.enabled == null || j.enabled;
        this.minPhase = Math.max(0, or(j.minPhase, 3));
        // Kept at least 0.01 days; the same floor guards growDays, ruinAgeDays, crystalRegrowDays,
        // sacRegrowDays and regrowDays.
        this.planIntervalDays = Math.max(0.01, or(j.planIntervalDays, 0.5d));
        // An absent or empty array falls back to the default caps, whose first non-zero entry is
        // at index 3, matching the default minPhase; a given array is cloned so later edits to the
        // Json leave the table alone.
        this.maxOrgans = j.maxOrgans != null && j.maxOrgans.length > 0 ? j.maxOrgans.clone()
                : new int[]{0, 0, 0, 1, 2, 3, 5, 7, 9, 11, 13};
        this.maxOrgansPerTree = Math.max(0, or(j.maxOrgansPerTree, 1));
        this.maxSmallPerTree = Math.max(0, or(j.maxSmallPerTree, 2));
        this.price = Math.max(0, or(j.price, 12000d));
        this.growDays = Math.max(0.01, or(j.growDays, 3.0d));
        // Taken from the small section, unlike the large-organ grow time above.
        this.smallGrowDays = Math.max(0.01, or(sm.growDays, 1.0d));
        this.minAgeDays = Math.max(0, or(j.minAgeDays, 3.0d));
        this.minDepthChunks = Math.max(0, or(j.minDepthChunks, 4));
        this.spacingChunks = Math.max(1, or(j.spacingChunks, 12));
        this.baseClearChunks = Math.max(0, or(j.baseClearChunks, 6));
        this.samples = Math.max(1, or(j.samples, 48));
        this.anchorMinChunks = Math.max(0, or(j.anchorMinChunks, 6));
        // Forced above the minimum: anchorMinChunks 50 with the default maximum 40 gives
        // anchorMaxChunks 51.
        this.anchorMaxChunks = Math.max(this.anchorMinChunks + 1, or(j.anchorMaxChunks, 40));
        this.ruinAgeDays = Math.max(0.01, or(j.ruinAgeDays, 10.0d));
        // Accepted only when its length equals the number of OrganKind constants; any other length
        // falls back to the six-entry default rather than being padded or trimmed.
        this.kindWeights = j.kindWeights != null && j.kindWeights.length == OrganKind.values().length
                ? j.kindWeights.clone() : new double[]{1.0, 1.2, 1.0, 0.8, 0.8, 0.0};
        this.blocksPerTick = Math.max(1, or(j.blocksPerTick, 200));

        this.phaseChunks = Math.max(0, or(r.phaseChunks, 150000d));
        this.towerSporePerDay = Math.max(0, or(r.towerSporePerDay, 40d));
        this.sacHiveNodes = Math.max(0, or(r.sacHiveNodes, 3d));

        this.nurseryIntervalSeconds = Math.max(1, or(r.nurseryIntervalSeconds, 20));
        this.nurseryMaxAlive = Math.max(0, or(r.nurseryMaxAlive, 6));
        this.nurseryPlayerBlocks = Math.max(1, or(r.nurseryPlayerBlocks, 64));
        this.nurseryMinBaseChunks = Math.max(0, or(r.nurseryMinBaseChunks, 8));
        // Same rule as the anchor range: the maximum is at least one above the minimum, so a
        // minimum of 30 with the default 24 gives 31.
        this.nurseryMaxBaseChunks = Math.max(this.nurseryMinBaseChunks + 1, or(r.nurseryMaxBaseChunks, 24));
        this.leyLineBlocks = Math.max(1, or(r.leyLineBlocks, 12d));
        this.crystalRegrowDays = Math.max(0.01, or(r.crystalRegrowDays, 0.5d));
        this.leyStat = new double[]{
                Math.max(0, or(r.leyHealthPercent, 10d)),
                Math.max(0, or(r.leyAttackPercent, 10d)),
                Math.max(0, or(r.leyArmor, 2d)),
                Math.max(0, or(r.leySpeedPercent, 5d)),
                Math.max(0, or(r.leyKnockbackResist, 0.1d)),
        };
        // Comes from the roles object r, like the ley values above.
        this.sacRegrowDays = Math.max(0.01, or(r.sacRegrowDays, 3.0d));

        this.witherPointsDays = Math.max(0, or(wB.pointsDays, 1.0d));
        this.witherBudgetCapShare = Math.max(0, or(wB.budgetCapShare, 0.5d));
        this.phaseOrganPointsFactor = Math.max(0, or(wB.phaseOrganPointsFactor, 2.0d));
        this.sacBudgetFactor = Math.max(0, or(wB.sacBudgetFactor, 2.0d));

        this.guardCount = Math.max(0, or(gd.count, 4));
        this.guardPlayerBlocks = Math.max(1, or(gd.playerBlocks, 48));
        this.guardCooldownSeconds = Math.max(1, or(gd.cooldownSeconds, 120));

        this.smallEnabled = sm.enabled == null || sm.enabled;
        this.smallPrice = Math.max(0, or(sm.price, 3000d));
        this.smallMinAgeDays = Math.max(0, or(sm.minAgeDays, 1.0d));
        this.smallStrength = Math.max(0, or(sm.strength, 0.2d));
        this.smallSacHiveNodes = Math.max(0, or(sm.sacHiveNodes, 0.2d));
        this.smallMaxFactor = Math.max(0, or(sm.maxFactor, 6d));
        this.smallMinDepthChunks = Math.max(0, or(sm.minDepthChunks, 2));
        this.smallSpacingChunks = Math.max(1, or(sm.spacingChunks, 4));
        this.smallGuardCount = Math.max(0, or(sm.guardCount, 1));

        this.tentacleMin = Math.max(0, or(tN.min, 3));
        // Raised to tentacleMin when smaller, so min 6 with the default max 5 gives max 6.
        this.tentacleMax = Math.max(this.tentacleMin, or(tN.max, 5));
        this.tentacleSmall = Math.max(0, or(tN.smallCount, 1));
        this.tentacleReach = Math.max(1, or(tN.reach, 6d));
        this.tentacleKnockback = Math.max(0, or(tN.knockback, 1.2d));
        this.tentacleHealth = Math.max(1, or(tN.health, 12d));
        this.tentacleReviveSeconds = Math.max(1, or(tN.reviveSeconds, 90d));
        // The three swing phases are held between 0.05 and 10 seconds, while the cooldown has only
        // a floor of 0.
        this.tentacleWindupSeconds = Math.max(0.05, Math.min(10, or(tN.windupSeconds, 0.3d)));
        this.tentacleHitSeconds = Math.max(0.05, Math.min(10, or(tN.hitSeconds, 0.2d)));
        this.tentacleRecoverSeconds = Math.max(0.05, Math.min(10, or(tN.recoverSeconds, 0.5d)));
        this.tentacleCooldownSeconds = Math.max(0, or(tN.cooldownSeconds, 1.5d));

        this.clearEnabled = cl.enabled == null || cl.enabled;
        this.clearMargin = Math.max(0, or(cl.marginBlocks, 4));
        this.clearSmallMargin = Math.max(0, or(cl.smallMarginBlocks, 2));
        this.clearTreeMax = Math.max(1, or(cl.treeBlocksMax, 4000));
        this.clearLeafReach = Math.max(0, or(cl.leafReach, 5));
        this.giantAvoid = Math.max(0, or(cl.giantAvoidBlocks, 60d));
        this.giantAvoidSmall = Math.max(0, or(cl.giantAvoidSmallBlocks, 40d));
        this.regrowEnabled = cl.regrow == null || cl.regrow;
        this.regrowGiantSapling = cl.regrowGiantSapling == null || cl.regrowGiantSapling;
        this.regrowDays = Math.max(0.01, or(cl.regrowDays, 18.0d));
        this.regrowSpacing = Math.max(2, or(cl.regrowSpacing, 8));
        // The undergrowth share is capped at 0.95, while the tall share may reach 1.
        this.regrowUndergrowthShare = Math.max(0, Math.min(0.95, or(cl.regrowUndergrowthShare, 0.40d)));
        this.regrowUndergrowthSpacing = Math.max(1, or(cl.regrowUndergrowthSpacing, 3));
        this.regrowTallShare = Math.max(0, Math.min(1, or(cl.regrowTallShare, 0.30d)));

        // Fusion settings are built by FusionTable itself from the raw sub-object, which may be
        // null.
        this.fusion = FusionTable.fromJson(j.fusion);

        this.sporeGland = sporeGland(j.sporeGland);
    }

    /**
     * A missing sub-object or field falls back to its default, and every given value is clamped
     * into range instead of rejected: tower height 100 becomes 64 and strands 0 becomes 1.
     */
    private static SporeGland sporeGland(@Nullable SporeGlandJson json) {
        SporeGlandJson g = json != null ? json : new SporeGlandJson();
        TowerJson tower = g.tower != null ? g.tower : new TowerJson();
        GlandPenaltyJson penalty = g.glandPenalty != null ? g.glandPenalty : new GlandPenaltyJson();
        // Negative days become 0; an absent value gives 7 days.
        double maturityDays = g.maturityDays != null ? Math.max(0, g.maturityDays) : 7.0;
        // Arguments must follow the record's component order; each clamps a given value or uses
        // the default after the colon.
        Tower builtTower = new Tower(
                tower.height != null ? Math.max(3, Math.min(64, tower.height)) : 38,
                tower.strands != null ? Math.max(1, Math.min(8, tower.strands)) : 3,
                tower.radius != null ? Math.max(0.5, Math.min(12.0, tower.radius)) : 5.8,
                tower.taper != null ? clamp01(tower.taper, 0.8) : 0.8,
                tower.twistDegrees != null ? Math.max(-90.0, Math.min(90.0, tower.twistDegrees)) : 13.0,
                tower.braidAmplitude != null ? Math.max(0.0, Math.min(6.0, tower.braidAmplitude)) : 2.5,
                tower.braidPeriod != null ? Math.max(1.0, Math.min(32.0, tower.braidPeriod)) : 13.0,
                tower.weaveDegrees != null ? Math.max(0.0, Math.min(90.0, tower.weaveDegrees)) : 50.0,
                tower.strandThickness != null ? Math.max(0.5, Math.min(6.0, tower.strandThickness)) : 2.4,
                tower.rootHeight != null ? Math.max(1, Math.min(16, tower.rootHeight)) : 3,
                tower.rootRadius != null ? Math.max(0.5, Math.min(12.0, tower.rootRadius)) : 6.0,
                tower.vineRatio != null ? clamp01(tower.vineRatio, 0.45) : 0.45,
                tower.glandChance != null ? clamp01(tower.glandChance, 0.05) : 0.05
        );
        GlandPenalty builtPenalty = new GlandPenalty(
                penalty.effects != null ? Math.max(0, Math.min(6, penalty.effects)) : 2,
                penalty.durationSeconds != null ? Math.max(1, Math.min(600, penalty.durationSeconds)) : 20
        );
        // The cast to long truncates the tick count: 7 days gives 168000 ticks and 0.5 days gives
        // 12000.
        return new SporeGland(
                g.cellSizeChunks != null ? Math.max(4, Math.min(512, g.cellSizeChunks)) : 24,
                (long) (maturityDays * 24000.0),
                g.worldFloorPercent != null ? clampPercent(g.worldFloorPercent) : 18.0,
                g.worldFloorMaxPercent != null ? clampPercent(g.worldFloorMaxPercent) : 45.0,
                g.localPercent != null ? clampPercent(g.localPercent) : 40.0,
                g.localReachChunks != null ? Math.max(1, Math.min(64, g.localReachChunks)) : 12,
                g.witherBlocksPerTick != null ? Math.max(1, Math.min(256, g.witherBlocksPerTick)) : 16,
                g.clearingRadius != null ? Math.max(0, Math.min(64, g.clearingRadius)) : 20,
                builtTower,
                builtPenalty
        );
    }

    /**
     * Returns the same value as the public enabled field.
     */
    public boolean enabled() {
        return enabled;
    }

    public SporeGland sporeGland() {
        return sporeGland;
    }

    /**
     * Clamps to 0 to 100, so 130 becomes 100 and -5 becomes 0.
     */
    private static double clampPercent(double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }

    /**
     * Returns the fallback only for null; a given value is clamped to 0 to 1, so a vineRatio of
     * 1.5 becomes 1.0.
     */
    private static double clamp01(Double value, double fallback) {
        return value == null ? fallback : Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * A null tree is replaced by an empty Json, so every value takes its default; DEFAULT is built
     * this way.
     */
    public static OrganTable fromJson(@Nullable Json j) {
        return new OrganTable(j != null ? j : new Json());
    }

    /** Cap of alive organs at the given phase. */
    public int maxOrgans(int phase) {
        // Negative phases allow none. With the default caps, phase 3 gives 1, phase 10 gives 13,
        // and phase 20 reuses the last entry, 13.
        if (phase < 0) return 0;
        return maxOrgans[Math.min(phase, maxOrgans.length - 1)];
    }

    public int maxSmall(int phase) {
        // Rounds the large cap times smallMaxFactor: with defaults phase 4 gives 2 × 6 = 12, and a
        // factor of 0.25 with cap 3 gives 0.75, rounded to 1.
        return (int) Math.round(maxOrgans(phase) * smallMaxFactor);
    }

    /** Cap at the given phase plus the extra slots per tree. */
    public int limit(int phase, int trees, boolean small) {
        // Negative tree counts count as zero. With defaults at phase 5 and 2 trees, a large limit
        // is 3 + 2 × 1 = 5 and a small limit is 18 + 2 × 2 = 22.
        int k = Math.max(0, trees);
        return small ? maxSmall(phase) + k * maxSmallPerTree
                     : maxOrgans(phase) + k * maxOrgansPerTree;
    }

    /**
     * Large organs always have strength 1.0; small ones use smallStrength, default 0.2.
     */
    public double strength(boolean small) { return small ? smallStrength : 1.0; }

    /** Days until growth transition. */
    public double growDays(boolean small) { return small ? smallGrowDays : growDays; }

    /**
     * Defaults are 12000 for a large organ and 3000 for a small one.
     */
    public double price(boolean small) { return small ? smallPrice : price; }

    /**
     * Defaults are 3 nodes for a large organ and 0.2 for a small one.
     */
    public double sacHiveNodes(boolean small) { return small ? smallSacHiveNodes : sacHiveNodes; }

    /**
     * Unboxes the value or returns the fallback; the constructor applies its clamps to these
     * results.
     */
    private static int or(@Nullable Integer v, int fallback) { return v != null ? v : fallback; }
    private static double or(@Nullable Double v, double fallback) { return v != null ? v : fallback; }
}
