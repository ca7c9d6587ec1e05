/*
 * Default tuning values for drifting islands, held as public mutable fields grouped into nested
 * sections for drift, rooting, swelling, launching and ferrying; each new DriftTable starts from
 * these literals.
 */
package com.veltera.overgrownvegetation.drift;

/** 漂流島の設定値。 */
public final class DriftTable {

	/**
	 * One shared instance; its fields are public and not final, so a write through DEFAULT is seen
	 * by every reader of it.
	 */
	public static final DriftTable DEFAULT = new DriftTable();

	/**
	 * True by default, so a freshly built table starts switched on.
	 */
	public boolean enabled = true;

	/**
	 * Each table builds its own section objects, so changing a section of one table does not touch
	 * the sections of another.
	 */
	public Drift drift = new Drift();
	public Root root = new Root();
	public Swell swell = new Swell();
	public Launch launch = new Launch();
	public Ferry ferry = new Ferry();

	public static final class Drift {
		public double blocksPerWind = 0.03;
		public double windCap = 2.0;
		public double paddleSpeed = 0.06;
		public double inertia = 0.06;
		public int seekRadius = 32;
		public int seekEvery = 40;
		public int seekRingStep = 3;
		public int ignoreHomeTicks = 1200;
		public int strandedRootTicks = 60;
		public int minDepth = 10;
		public double bodyRadius = 7.5;
		public double gripReach = 11.0;
		public double revealDistance = 24.0;
		public double lifetimeDays = 4.0;
	}

	public static final class Root {
		public double deposit = 1.5;
		public int extraPoints = 3;
		public int extraPointReach = 6;
		public int islandMaxColumns = 900;
		public int islandScanRadius = 40;
	}

	public static final class Swell {
		public double growDays = 2.0;
		public int maxHeight = 14;
		public int blocksPerStep = 24;
		public double modelRadius = 8.8;
		public double minScale = 0.35;
		public double maxScale = 1.4;
		public int maxIslands = 16;
	}

	public static final class Launch {
		public int minPhase = 4;
		public double intervalDays = 0.5;
		public double chance = 0.6;
		public int perLaunch = 1;
		public int maxAlive = 6;
		public int scanChunks = 8;
		public int samples = 48;
		public int landRange = 192;
		public int minOpenWater = 8;
	}

	public static final class Ferry {
		public int seats = 6;
	}

}
