/*
 * Holds default look values for nine screen effects, with one public nested class per effect whose
 * fields start at fixed defaults. Every field is public and non-final. Nothing in these classes
 * clamps or checks a value, unlike the other tables in this package. The top-level object simply
 * owns one instance of each effect class.
 */
package com.veltera.overgrownvegetation.data;

/** イベント別の画面効果の見た目の値表。 */
public final class WorldEventLooks {

	/**
	 * Field initializers run per instance, so each WorldEventLooks starts with its own effect
	 * objects and color arrays, sharing none with another instance.
	 */
	public Aurora aurora = new Aurora();
	public SporeRise sporeRise = new SporeRise();
	public Pillars pillars = new Pillars();
	public Halo halo = new Halo();
	public Meteors meteors = new Meteors();
	public Eclipse eclipse = new Eclipse();
	public LeyTide leyTide = new LeyTide();
	public Shadow shadow = new Shadow();
	public Tide tide = new Tide();

	/** オーロラ。 */
	public static final class Aurora {
		public float strength = 1.0F;
		public float base = 0.45F;
		public float forestBoost = 0.9F;
		public float forestRadius = 900.0F;
		/**
		 * bottom and top are separate fields; only their defaults put bottom below top.
		 */
		public float bottom = 1800.0F;
		public float top = 3600.0F;
		public float scale = 2600.0F;
		public float drift = 14.0F;
		public float shimmer = 1.0F;
		/**
		 * Colors here and in the other effects are three-element float arrays.
		 */
		public float[] colorLow = {0.2F, 1.0F, 0.38F};
		public float[] colorHigh = {0.72F, 0.95F, 0.22F};
		public float riseTicks = 1000.0F;
		public float fallTicks = 1000.0F;
		public float hazeDim = 0.35F;
	}

	/** 胞子舞上がり。 */
	public static final class SporeRise {
		public float strength = 1.0F;
		/**
		 * count is an int, as are Pillars.count and Shadow.stepsPerWalk; every other scalar in
		 * this table is a float.
		 */
		public int count = 70;
		public float range = 96.0F;
		public float speed = 0.7F;
		public float height = 42.0F;
		public float size = 0.16F;
		public float[] color = {0.62F, 0.95F, 0.3F};
	}

	/** 光の柱。 */
	public static final class Pillars {
		public float strength = 1.0F;
		public int count = 7;
		public float heightDeg = 26.0F;
		public float widthDeg = 2.2F;
		public float spreadDeg = 70.0F;
		public float[] color = {0.6F, 0.92F, 0.28F};
	}

	/** 暈。 */
	public static final class Halo {
		public float strength = 1.0F;
		public float radiusDeg = 22.0F;
		public float widthDeg = 1.6F;
		public float dogs = 1.0F;
		public float veil = 0.3F;
		public float rainbow = 0.7F;
		public float riseTicks = 300.0F;
		public float fallTicks = 300.0F;
	}

	/** 流星。 */
	public static final class Meteors {
		public float strength = 1.0F;
		public float perMinute = 40.0F;
		public float fireballMinutes = 2.5F;
		public float[] color = {0.92F, 0.96F, 1.0F};
		public float[] fireballColor = {1.0F, 0.82F, 0.45F};
	}

	/** 日蝕の見え方。 */
	public static final class Eclipse {
		/**
		 * Eclipse is the only effect without a strength field.
		 */
		public float darkness = 1.0F;
		public float sunSize = 17.0F;
		public float[] horizonColor = {1.0F, 0.42F, 0.14F};
		public float horizonStrength = 0.5F;
		public float horizonHeight = 0.1F;
		public float horizonToward = 0.6F;
		public float[] fogColor = {0.085F, 0.045F, 0.035F};
		public float corona = 1.0F;
	}

	/** 龍脈の潮。 */
	public static final class LeyTide {
		public float strength = 1.0F;
		public float dayStrength = 0.45F;
		public float range = 64.0F;
		public float lineWidth = 3.0F;
		public float density = 0.3F;
		public float height = 7.0F;
		public float width = 1.3F;
		public float[] color = {0.38F, 0.86F, 1.0F};
		public float[] pollutedColor = {0.675F, 0.89F, 0.1F};
		public float veinBoost = 2.2F;
	}

	/** 影。 */
	public static final class Shadow {
		public float strength = 1.0F;
		public float heightDeg = 24.0F;
		/**
		 * baseDeg is the only negative default in this table.
		 */
		public float baseDeg = -5.0F;
		public float darken = 0.42F;
		public float opacity = 0.62F;
		/**
		 * fogFrom defaults below fogFull; the two are independent fields.
		 */
		public float fogFrom = 0.15F;
		public float fogFull = 0.35F;
		public float stepSeconds = 14.0F;
		public int stepsPerWalk = 2;
		public float pauseSeconds = 12.0F;
		public float stride = 0.1F;
	}

	/** 潮。 */
	public static final class Tide {
		/**
		 * As in most effects, strength defaults to 1.
		 */
		public float strength = 1.0F;
		public float[] color = {0.16F, 0.92F, 0.78F};
		public float shore = 1.0F;
		public float sparks = 0.9F;
		public float wake = 1.2F;
		public float wakeRadius = 1.4F;
		public float wakeSeconds = 8.0F;
	}
}
