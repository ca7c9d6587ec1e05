/*
 * Turns an optional Gson-bound Json holder into an immutable table of hedge tuning values.
 * fromJson returns the shared DEFAULT when given null, and otherwise runs the constructor. The
 * constructor reads each field in turn and falls back to a fixed default when the field is
 * missing. It also forces each value into a usable range.
 */
package com.veltera.overgrownvegetation.data;

import javax.annotation.Nullable;

/**
 * 京観の生垣の調整量を読む表。
 */
public final class HedgeTable {

    /**
     * Built from null, so every field takes its fallback value; fromJson hands back this same
     * instance for a null input instead of building a new one.
     */
    public static final HedgeTable DEFAULT = new HedgeTable(null);

    public final boolean enabled;
    /** 生垣を 1 基生やす京観格納額しきい値。 */
    public final double cost;
    public final int intervalSeconds;
    public final int placePerCheck;
    public final double playerBlocks;
    /** 大腕の半径。 */
    public final double radiusBig;
    /** 小腕の半径。 */
    public final double radiusSmall;
    public final int segmentsBig;
    public final int segmentsSmall;
    public final int segmentLength;
    public final double entranceGapDeg;
    public final double damage;
    public final double slow;
    public final int damageIntervalTicks;
    public final double growChance;
    public final int growNearRadius;
    public final int growMaxNear;
    public final double growOrganPad;
    public final boolean plantSidePasses;

    private HedgeTable(@Nullable Json json) {
        Json j = json != null ? json : new Json();
        // Booleans are on unless the JSON says false explicitly, so a missing key and true behave
        // the same.
        this.enabled = j.enabled == null || j.enabled;
        // nn maps a missing or non-finite value to the default and a negative one to 0, so a cost
        // of -5 becomes 0 and NaN becomes 200.0.
        this.cost = nn(j.cost, 200.0);
        // Integer fields skip nn; a missing value takes 60, and 0 or any negative value is raised
        // to 1.
        this.intervalSeconds = Math.max(1, j.intervalSeconds != null ? j.intervalSeconds : 60);
        this.placePerCheck = Math.max(1, j.placePerCheck != null ? j.placePerCheck : 4);
        this.playerBlocks = nn(j.playerBlocks, 96.0);
        this.radiusBig = Math.max(2.0, nn(j.radiusBig, 20.0));
        this.radiusSmall = Math.max(2.0, nn(j.radiusSmall, 7.0));
        this.segmentsBig = Math.max(1, j.segmentsBig != null ? j.segmentsBig : 8);
        this.segmentsSmall = Math.max(1, j.segmentsSmall != null ? j.segmentsSmall : 4);
        this.segmentLength = Math.max(1, j.segmentLength != null ? j.segmentLength : 3);
        // nn keeps the gap non-negative and Math.min caps it, so 270 becomes 180.0 and -10 becomes
        // 0.0.
        this.entranceGapDeg = Math.min(180.0, nn(j.entranceGapDeg, 30.0));
        this.damage = nn(j.damage, 1.0);
        // Held within 0.0 to 1.0: nn removes negatives and Math.min caps the top, so 1.5 becomes
        // 1.0.
        this.slow = Math.min(1.0, nn(j.slow, 0.5));
        this.damageIntervalTicks = Math.max(1, j.damageIntervalTicks != null ? j.damageIntervalTicks : 10);
        // Kept within 0.0 to 1.0 the same way as slow.
        this.growChance = Math.min(1.0, nn(j.growChance, 0.05));
        this.growNearRadius = Math.max(1, j.growNearRadius != null ? j.growNearRadius : 2);
        this.growMaxNear = Math.max(1, j.growMaxNear != null ? j.growMaxNear : 5);
        this.growOrganPad = nn(j.growOrganPad, 4.0);
        this.plantSidePasses = j.plantSidePasses == null || j.plantSidePasses;
    }

    /**
     * Order matters: the finiteness check comes before the clamp, so positive infinity takes the
     * default rather than being kept.
     */
    private static double nn(@Nullable Double v, double def) {
        return v == null || !Double.isFinite(v) ? def : Math.max(0.0, v);
    }

    public static HedgeTable fromJson(@Nullable Json json) {
        return json == null ? DEFAULT : new HedgeTable(json);
    }

    /**
     * Every field is boxed so that a key absent from the file stays null and selects the
     * constructor's default.
     */
    public static final class Json {
        public Boolean enabled;
        public Double cost;
        public Integer intervalSeconds;
        public Integer placePerCheck;
        public Double playerBlocks;
        public Double radiusBig;
        public Double radiusSmall;
        public Integer segmentsBig;
        public Integer segmentsSmall;
        public Integer segmentLength;
        public Double entranceGapDeg;
        public Double damage;
        public Double slow;
        public Integer damageIntervalTicks;
        public Double growChance;
        public Integer growNearRadius;
        public Integer growMaxNear;
        public Double growOrganPad;
        public Boolean plantSidePasses;
    }
}
