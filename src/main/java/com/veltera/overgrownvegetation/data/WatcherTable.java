/*
 * Turns the raw, possibly incomplete values in the nested Json holder into a table of final
 * watcher settings. The private constructor fills every field, giving each missing item its
 * default and clamping numbers into range. fromJson is the entry point and hands back the shared
 * DEFAULT instance when given null.
 */
package com.veltera.overgrownvegetation.data;

/** 見守る番人の設定値。JSON の値を範囲に収め、欠けた値は既定値で埋める。 */
public final class WatcherTable {

	/** JSON から読む生の値（欠けた項目は null）。 */
	public static final class Json {
		public Integer maxPerBase;
		public Double cost;
		public Double minBlocks;
		public Double maxBlocks;
		public Double spreadDeg;
		public Double playerMinBlocks;
		public Integer tries;
		public Double plantIntervalDays;
		public Double replantDays;
		public Double growDays;
		public Double cutYoungDelayDays;
		public Double cutGrownDelayDays;
		public Boolean cutGrownSetsBack;
		public Double callRadius;
		public Integer callTicks;
	}

	/**
	 * Built from null, so every field holds its default; fromJson returns this same instance for a
	 * null argument.
	 */
	public static final WatcherTable DEFAULT = new WatcherTable(null);

	/** 1つの BASE あたりの上限（0〜8）。 */
	public final int maxPerBase;
	public final double cost;
	/** 距離の範囲（ブロック）。minBlocks は 8 以上、maxBlocks は minBlocks 以上。 */
	public final double minBlocks, maxBlocks;
	/** 角度の広がり（度、180 まで）。 */
	public final double spreadDeg;
	/** プレイヤーとの最低距離（ブロック）。 */
	public final double playerMinBlocks;
	/** 試行回数（1〜32）。 */
	public final int tries;
	public final double plantIntervalDays;
	public final double replantDays;
	public final double growDays;
	public final double cutYoungDelayDays;
	public final double cutGrownDelayDays;
	/** 既定は true。 */
	public final boolean cutGrownSetsBack;
	/** 半径（ブロック、1 以上）。 */
	public final double callRadius;
	/** tick 数（1 以上）。 */
	public final int callTicks;

	private WatcherTable(Json j) {
		Json o = j != null ? j : new Json();
		// Integer items skip nn and are clamped directly: a missing value becomes 2, and 12
		// becomes 8.
		maxPerBase = Math.max(0, Math.min(8, o.maxPerBase != null ? o.maxPerBase : 2));
		cost = nn(o.cost, 1500.0);
		minBlocks = Math.max(8.0, nn(o.minBlocks, 48.0));
		// Clamped against the already clamped minBlocks, so this must stay after that assignment.
		// Example: minBlocks 3 becomes 8, and maxBlocks 20 with the default minBlocks becomes 48.
		maxBlocks = Math.max(minBlocks, nn(o.maxBlocks, 96.0));
		spreadDeg = Math.min(180.0, nn(o.spreadDeg, 45.0));
		playerMinBlocks = nn(o.playerMinBlocks, 32.0);
		tries = Math.max(1, Math.min(32, o.tries != null ? o.tries : 8));
		plantIntervalDays = nn(o.plantIntervalDays, 0.5);
		replantDays = nn(o.replantDays, 1.0);
		growDays = nn(o.growDays, 0.5);
		cutYoungDelayDays = nn(o.cutYoungDelayDays, 0.5);
		cutGrownDelayDays = nn(o.cutGrownDelayDays, 1.0);
		// Only an explicit false turns this off; null keeps true.
		cutGrownSetsBack = o.cutGrownSetsBack == null || o.cutGrownSetsBack;
		callRadius = Math.max(1.0, nn(o.callRadius, 64.0));
		callTicks = Math.max(1, o.callTicks != null ? o.callTicks : 1200);
	}

	/** null や有限でない値は fallback、それ以外は 0 以上に収める。 */
	private static double nn(Double v, double fallback) {
		// Example: null or NaN gives the fallback, -3 gives 0 and 5 stays 5; the fallback itself
		// is returned unclamped.
		return v != null && Double.isFinite(v) ? Math.max(0.0, v) : fallback;
	}

	public static WatcherTable fromJson(Json j) {
		return j != null ? new WatcherTable(j) : DEFAULT;
	}
}
