/*
 * Holds the settings for roads laid between bases as immutable fields, built from a JSON-bound
 * Json object. Each field left null in the Json takes a fixed default, and each given value is
 * clamped into its allowed range, so readers of the fields need no further checks. Instances come
 * from of or DEFAULT, and sameAs compares two of them value by value.
 */
package com.veltera.overgrownvegetation.data;

/**
 * 拠点間道路の設定。JSONで上書きでき、指定の無い項目はここのデフォルト。
 */
public final class BaseRoadConfig {

    /**
     * Boxed fields, so a value missing from the JSON stays null and the constructor can tell it
     * apart from an explicit zero.
     */
    public static final class Json {
        public Integer width;          // 1～7
        public Integer lampSpacing;    // 街灯の間隔
        public Integer maxLinks;       // 1拠点の道路本数の上限
        public Integer maxDistance;    // 敷く距離の上限（ブロック）
        public Double blocksPerDay;    // 1日の建設量
        public Double costPerBlock;    // 1ブロックの資材
        public Double minStockFraction; // これだけの資材があるときだけ敷く（0～1）
        public Integer slopeRun;       // スロープの水平長さ
        public Integer maxStepRise;    // 上り幅の上限
        public Integer maxFill;        // 盛土の高さ上限
        public Integer maxBridge;      // 橋梁の上限
        public Integer retryDays;      // 敷けなかったときの再検討間隔（日）
        public Integer headroom;       // 道路の上空に残す隙間（2～8）
    }

    public final int width;
    public final int lampSpacing;
    public final int maxLinks;
    public final int maxDistance;
    public final double blocksPerDay;
    public final double costPerBlock;
    public final double minStockFraction;
    public final int slopeRun;
    public final int maxStepRise;
    public final int maxFill;
    public final int maxBridge;
    public final int retryDays;
    public final int headroom;

    private BaseRoadConfig(Json json) {
        // Each line uses the default when the field is null and clamps it otherwise; for example
        // width 9 becomes 7, width 0 becomes 1, and lampSpacing 2 becomes 4.
        this.width = json.width != null ? Math.max(1, Math.min(7, json.width)) : 3;
        this.lampSpacing = json.lampSpacing != null ? Math.max(4, json.lampSpacing) : 24;
        // The lower bound is 0, so a limit of 0 is kept as given, while anything above 8 drops to
        // 8.
        this.maxLinks = json.maxLinks != null ? Math.max(0, Math.min(8, json.maxLinks)) : 2;
        this.maxDistance = json.maxDistance != null ? Math.max(64, json.maxDistance) : 1500;
        this.blocksPerDay = json.blocksPerDay != null ? Math.max(0, json.blocksPerDay) : 96;
        this.costPerBlock = json.costPerBlock != null ? Math.max(0, json.costPerBlock) : 4;
        this.minStockFraction = json.minStockFraction != null
                ? Math.max(0, Math.min(1, json.minStockFraction)) : 0.5;
        this.slopeRun = json.slopeRun != null ? Math.max(1, json.slopeRun) : 4;
        this.maxStepRise = json.maxStepRise != null ? Math.max(1, json.maxStepRise) : 5;
        this.maxFill = json.maxFill != null ? Math.max(0, json.maxFill) : 6;
        this.maxBridge = json.maxBridge != null ? Math.max(0, json.maxBridge) : 16;
        this.retryDays = json.retryDays != null ? Math.max(1, json.retryDays) : 7;
        this.headroom = json.headroom != null ? Math.max(2, Math.min(8, json.headroom)) : 4;
    }

    public static BaseRoadConfig of(Json json) {
        // A null Json is replaced by an empty one, so every field falls back to its default and
        // the result holds the same values as DEFAULT.
        return new BaseRoadConfig(json != null ? json : new Json());
    }

    public static final BaseRoadConfig DEFAULT = new BaseRoadConfig(new Json());

    /** 値が全部同じか。 */
    public boolean sameAs(BaseRoadConfig other) {
        // All thirteen fields are compared with ==, doubles included, so values must match
        // exactly; a null other throws NullPointerException.
        return width == other.width && lampSpacing == other.lampSpacing
                && maxLinks == other.maxLinks && maxDistance == other.maxDistance
                && blocksPerDay == other.blocksPerDay && costPerBlock == other.costPerBlock
                && minStockFraction == other.minStockFraction && slopeRun == other.slopeRun
                && maxStepRise == other.maxStepRise && maxFill == other.maxFill
                && maxBridge == other.maxBridge && retryDays == other.retryDays
                && headroom == other.headroom;
    }
}
