/*
 * Builds immutable tuning settings for the spore gland and its tower from a JSON-bound tree whose
 * boxed fields may be null. The private constructor replaces a missing tree or missing nested
 * object with an empty one, so every absent field takes its default. Each present field is clamped
 * into a fixed range. Maturity is converted from days to ticks at 24000 ticks per day. Instances
 * come from fromJson or from DEFAULT, which is built from null and so holds only defaults.
 */
package com.veltera.overgrownvegetation.data;

/** 감염 종 기관 튜닝(성장 주기 등). */
public final class OrganTable {
    private final boolean enabled;
    private final SporeGland sporeGland;

    /**
     * Mutable binding target whose fields are boxed, so that null means the key was absent and the
     * default applies.
     */
    public static final class Json {
        public Boolean enabled;
        public SporeGlandJson sporeGland;
    }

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

    public record Tower(int height, int strands, double radius, double taper, double twistDegrees,
            double braidAmplitude, double braidPeriod, double weaveDegrees, double strandThickness, int rootHeight,
            double rootRadius, double vineRatio, double glandChance) {}

    public record GlandPenalty(int effects, int durationSeconds) {}

    /**
     * Validated values produced by the constructor; maturityTicks is maturity days times 24000.
     */
    public record SporeGland(int cellSizeChunks, long maturityTicks, double worldFloorPercent,
            double worldFloorMaxPercent, double localPercent, int localReachChunks, int witherBlocksPerTick,
            int clearingRadius, Tower tower,
            GlandPenalty glandPenalty) {
        /**
         * Converts the reach from chunks to blocks at 16 blocks per chunk; the default 12 chunks
         * gives 192.0.
         */
        public double localReachBlocks() {
            return localReachChunks * 16.0;
        }
    }

    private OrganTable(Json j) {
        // A null argument is read as an empty object, which is how DEFAULT gets every default.
        Json src = j != null ? j : new Json();
        // Enabled unless the key is explicitly false; absent means true.
        enabled = src.enabled == null || src.enabled;
        SporeGlandJson g = src.sporeGland != null ? src.sporeGland : new SporeGlandJson();
        TowerJson tower = g.tower != null ? g.tower : new TowerJson();
        GlandPenaltyJson penalty = g.glandPenalty != null ? g.glandPenalty : new GlandPenaltyJson();
        // Negative days are floored to 0, meaning immediate maturity, and there is no upper bound;
        // absent gives 7 days.
        double maturityDays = g.maturityDays != null ? Math.max(0, g.maturityDays) : 7.0;
        // Each tower field is clamped to its range or takes its default; for example a height of
        // 100 becomes 64, and an absent height becomes 38.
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
        // Effect count is bounded to 0 through 6 and duration to 1 through 600 seconds; the
        // defaults are 2 and 20.
        GlandPenalty builtPenalty = new GlandPenalty(
                penalty.effects != null ? Math.max(0, Math.min(6, penalty.effects)) : 2,
                penalty.durationSeconds != null ? Math.max(1, Math.min(600, penalty.durationSeconds)) : 20
        );
        // For example, cellSizeChunks 2 is raised to 4, and the cast truncates ticks, so 0.5 days
        // gives 12000. The two world floor percents are clamped independently of each other.
        sporeGland = new SporeGland(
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

    public boolean enabled() {
        return enabled;
    }

    public SporeGland sporeGland() {
        return sporeGland;
    }

    /**
     * Bounds a percentage to 0 through 100; for example, 150 becomes 100 and -5 becomes 0.
     */
    private static double clampPercent(double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }

    /**
     * Returns the fallback for null, and otherwise clamps the value to 0 through 1; for example,
     * 1.3 becomes 1.0.
     */
    private static double clamp01(Double value, double fallback) {
        return value == null ? fallback : Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Package-private entry point; a null argument yields the same values as DEFAULT.
     */
    static OrganTable fromJson(Json json) {
        return new OrganTable(json);
    }

    public static final OrganTable DEFAULT = new OrganTable(null);
}
