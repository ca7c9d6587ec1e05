/*
 * Builds an immutable table of hoard tuning values from an optional Gson-bound Json holder.
 * Missing fields take fixed defaults and each value is clamped. Some fields depend on one another:
 * maxDays is read after minDays, and holdMaxBlocks after holdMinBlocks. A null input yields the
 * shared DEFAULT.
 */
package com.veltera.overgrownvegetation.data;

import javax.annotation.Nullable;

/**
 * 資材の訪問の調整量を読む表。欠けた項目は既定値で補う。
 */
public final class HoardTable {

    /** 未配置ファイル・未定義項目のためのフォールバック既定値。 */
    public static final HoardTable DEFAULT = new HoardTable(null);

    /** 1日あたりの抽出確率。 */
    public final double chancePerDay;
    /** 抽出が始まる資材量（カンスト比）のしきい値。格納初期はこれ未満で抽出されない。 */
    public final double minBudgetFraction;
    /** 1回の抽出期間の最短（日）。 */
    public final double minDays;
    /** 1回の抽出期間の最長（日）。 */
    public final double maxDays;
    /**
     * At least 1.0, default 2.0.
     */
    public final double capFactor;
    /** 帰還から次の出撃まで（日）。 */
    public final double cooldownDays;
    /** 一度に資材の周りに生えさせる追加個体数の上限。 */
    public final int burstMax;
    /**
     * At least 16.0 blocks, default 128.0.
     */
    public final double burstSearchBlocks;
    /** 保持中ドロップまで追跡する距離（ブロック）。 */
    public final double holdMinBlocks;
    /** 集結保持から抽出に移る距離（ブロック）。 */
    public final double holdMaxBlocks;

    private HoardTable(@Nullable Json json) {
        Json j = json != null ? json : new Json();
        this.chancePerDay = Math.min(1.0, nn(j.chancePerDay, 0.2));
        this.minBudgetFraction = Math.min(1.0, nn(j.minBudgetFraction, 0.5));
        // Floored at 0.01 days, so a duration of 0 is raised to 0.01.
        this.minDays = Math.max(0.01, nn(j.minDays, 1.5));
        // Must come after minDays: with minDays 2.0 and maxDays 1.0, maxDays becomes 2.0.
        this.maxDays = Math.max(this.minDays, nn(j.maxDays, 3.0));
        this.capFactor = Math.max(1.0, nn(j.capFactor, 2.0));
        this.cooldownDays = nn(j.cooldownDays, 1.0);
        // Clamped to 0 through 32 without nn; null gives 8, and 50 gives 32.
        this.burstMax = Math.max(0, Math.min(32, j.burstMax != null ? j.burstMax : 8));
        this.burstSearchBlocks = Math.max(16.0, nn(j.burstSearchBlocks, 128.0));
        this.holdMinBlocks = nn(j.holdMinBlocks, 24.0);
        // Kept at least 4 blocks above holdMinBlocks. With holdMinBlocks 50, a holdMaxBlocks of 40
        // becomes 54. The defaults of 24 and 40 pass unchanged.
        this.holdMaxBlocks = Math.max(this.holdMinBlocks + 4.0, nn(j.holdMaxBlocks, 40.0));
    }

    /** null/非有限を既定値に、負を 0 に丸める。 @return 安全な非負値 */
    private static double nn(@Nullable Double v, double def) {
        return v == null || !Double.isFinite(v) ? def : Math.max(0.0, v);
    }

    public static HoardTable fromJson(@Nullable Json json) {
        return json == null ? DEFAULT : new HoardTable(json);
    }

    /** Gson バインディング用。 */
    public static final class Json {
        public Double chancePerDay;
        public Double minBudgetFraction;
        public Double minDays;
        public Double maxDays;
        public Double capFactor;
        public Double cooldownDays;
        public Integer burstMax;
        public Double burstSearchBlocks;
        public Double holdMinBlocks;
        public Double holdMaxBlocks;
    }
}
