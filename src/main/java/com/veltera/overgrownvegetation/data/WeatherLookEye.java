/*
 * Builds named bundles of float values for three weather looks from fixed schemas of rows, each
 * row having a default, a minimum and a maximum. of() walks a schema in order, replaces each
 * default with a usable value from the optional merge map, clamps the result and stores it in a
 * Params. Every public entry point and every DEFAULT bundle goes through of(). Params then serves
 * lookups by name and makes copies with one value replaced.
 */
package com.veltera.overgrownvegetation.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 天気の「見た目」の値表。
 * 各値は既定値と範囲を持ち、与えられたマップの値で上書きして範囲に収める。
 */
public final class WeatherLookEye {

	private WeatherLookEye() {
	}

	/** 1つの天気の見た目の値の束。存在しない名前はエラーにする。 */
	public static final class Params {
		/**
		 * A LinkedHashMap keeps the schema's row order, which names() and describe() expose.
		 */
		private final Map<String, float[]> values = new LinkedHashMap<>();

		private Params() {
		}

		/**
		 * Returns the first element, so on a color entry this yields its first channel instead of
		 * failing.
		 */
		public float f(String name) {
			float[] v = values.get(name);
			if (v == null) {
				throw new IllegalArgumentException("天気の見た目の値に無い名前: " + name);
			}
			return v[0];
		}

		public float[] rgb(String name) {
			float[] v = values.get(name);
			// Scalar entries hold one element, so asking rgb for them fails this check. The array
			// returned is the stored one, not a copy.
			if (v == null || v.length < 3) {
				throw new IllegalArgumentException("天気の見た目の色に無い名前: " + name);
			}
			return v;
		}

		public Set<String> names() {
			return values.keySet();
		}

		public boolean has(String name) {
			return values.containsKey(name);
		}

		/** 1つだけ上書きした新しい束（元の束は変えない）。 */
		public Params with(String name, float... newValues) {
			Params p = new Params();
			// The copy shares the other entries' arrays with this bundle.
			p.values.putAll(this.values);
			float[] old = this.values.get(name);
			// An unknown name or a shorter array leaves the copy unchanged. Longer arrays are kept
			// whole, and nothing is clamped here: with("farPre", 5f) stores 5.0 although the
			// schema caps farPre at 1.
			if (old != null && newValues.length >= old.length) {
				p.values.put(name, newValues.clone());
			}
			return p;
		}

		/** 全キーと値を並べた短い診断文。 */
		public String describe() {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, float[]> e : values.entrySet()) {
				sb.append(e.getKey()).append('=');
				float[] v = e.getValue();
				for (int i = 0; i < v.length; i++) {
					sb.append(i > 0 ? "," : "").append(v[i]);
				}
				sb.append(' ');
			}
			// Output looks like "farPre=0.7 spriteColor=1.0,0.16,0.1", and trim drops the last
			// space.
			return sb.toString().trim();
		}
	}

	/**
	 * A schema entry. The length of def (one for s, three for c) decides whether of() reads a
	 * number or a list.
	 */
	private static final class Row {
		final String name;
		final double[] def;
		final double min;
		final double max;

		Row(String name, double[] def, double min, double max) {
			this.name = name;
			this.def = def;
			this.min = min;
			this.max = max;
		}
	}

	private static Row s(String name, double def, double min, double max) {
		return new Row(name, new double[]{def}, min, max);
	}

	private static Row c(String name, double r, double g, double b) {
		// Color channels are always clamped to 0..1.
		return new Row(name, new double[]{r, g, b}, 0, 1);
	}

	/** 嵐（storm）。 */
	private static final Row[] STORM = {
			s("farEvery", 2.5, 0.2, 600),
			s("farMin", 1500, 200, 8000),
			s("farMax", 7000, 500, 12000),
			s("farStrength", 1.3, 0, 4),
			s("farMaxAlive", 3, 0, 3),
			s("farPre", 0.7, 0, 1),
			s("farAfter", 0.5, 0, 1),
			s("spriteChance", 0.08, 0, 1),
			s("spriteAbove", 900, 0, 4000),
			s("spriteSize", 1100, 50, 4000),
			s("spriteLife", 0.4, 0.05, 3),
			s("spriteAlpha", 0.7, 0, 1),
			s("spriteMinDistance", 1200, 0, 8000),
			c("spriteColor", 1.0, 0.16, 0.1),
			c("spriteTailColor", 0.55, 0.2, 0.75),
			s("driftCount", 30, 0, 128),
			s("driftAlpha", 0.42, 0, 1),
			s("driftLow", 190, 64, 600),
			s("driftHigh", 285, 64, 800),
			s("driftRange", 1300, 200, 6000),
			s("driftLength", 380, 40, 2000),
			s("driftWidth", 110, 10, 800),
			c("driftColor", 0.66, 0.84, 0.26),
			s("driftNight", 0.16, 0, 1),
			s("elmoFrom", 0.3, 0, 1),
			s("elmoCount", 14, 0, 64),
			s("elmoRange", 56, 8, 128),
			s("elmoSize", 0.16, 0.02, 2),
			s("elmoAlpha", 0.8, 0, 1),
			s("elmoDay", 0.6, 0, 1),
			s("elmoGiantRange", 420, 0, 2000),
			s("elmoGiantSize", 1.6, 0.1, 12),
			c("elmoColor", 0.58, 0.74, 1.0),
			s("elmoOmenTicks", 30, 0, 100),
			s("elmoOmenRange", 320, 0, 2000),
			s("elmoOmenSize", 0.9, 0.05, 8),
			s("arcusBase", 125, 64, 400),
			s("arcusThick", 110, 8, 300),
			s("arcusDepth", 520, 40, 2000),
			s("arcusLength", 2600, 200, 12000),
			s("arcusFrom", 1500, 200, 8000),
			s("arcusOverhead", 0.85, 0.1, 1),
			s("arcusAlpha", 1.0, 0, 1),
			c("arcusColor", 0.17, 0.2, 0.26),
			c("arcusLitColor", 0.44, 0.5, 0.6),
			s("arcusGust", 1.0, 0, 1),
	};

	/** 静止（calm）。 */
	private static final Row[] CALM = {
			s("gustStop", 1.0, 0, 1),
			s("breathScale", 0.2, 0, 1),
			s("farClear", 0.6, 0, 1),
			s("forestThicken", 0.35, 0, 2),
			s("layers", 3, 0, 3),
			s("layerBase", 7, -32, 128),
			s("layerGap", 13, 2, 64),
			s("layerThick", 3, 0.5, 24),
			s("layerDensity", 0.022, 0, 0.5),
			s("layerWave", 1.5, 0, 12),
			s("layerNear", 10, 0, 128),
			s("layerFar", 60, 1, 512),
			s("layerMax", 0.62, 0, 1),
			c("layerForestColor", 0.74, 0.8, 0.52),
			c("layerOpenColor", 0.84, 0.86, 0.84),
			s("layerNight", 0.12, 0, 1),
	};

	/** 疾風（gale）。 */
	private static final Row[] GALE = {
			s("gustInterval", 0.22, 0.05, 1),
			s("gustBonus", 0.25, 0, 1),
			s("between", 0.3, 0, 1),
			s("forestClear", 0.25, 0, 1),
	};

	/**
	 * Static fields initialize in textual order, so these must stay below the row tables; placed
	 * above them, of() would receive a null schema.
	 */
	public static final Params STORM_DEFAULT = of(STORM, null);
	public static final Params CALM_DEFAULT = of(CALM, null);
	public static final Params GALE_DEFAULT = of(GALE, null);

	/**
	 * Keys absent from the schema are ignored, and the map is only read.
	 */
	public static Params storm(Map<String, Object> merges) {
		return of(STORM, merges);
	}

	public static Params calm(Map<String, Object> merges) {
		return of(CALM, merges);
	}

	public static Params gale(Map<String, Object> merges) {
		return of(GALE, merges);
	}

	/** 既定値にマップの有限な数値（色は3要素以上のリスト）を重ね、各行の範囲に収める。 */
	private static Params of(Row[] schema, Map<String, Object> merges) {
		Params p = new Params();
		for (Row row : schema) {
			float[] out = new float[row.def.length];
			// A null map or a missing key keeps the default.
			Object node = merges == null ? null : merges.get(row.name);
			for (int i = 0; i < out.length; i++) {
				double v = row.def[i];
				if (out.length == 1) {
					if (node instanceof Number && Double.isFinite(((Number) node).doubleValue())) {
						v = ((Number) node).doubleValue();
					}
				} else if (node instanceof List<?> l && l.size() >= out.length
						&& l.get(i) instanceof Number && Double.isFinite(((Number) l.get(i)).doubleValue())) {
					// Each channel is checked on its own, so a bad item keeps only that channel's
					// default. Example: [2, "x", 0.5] for spriteColor gives 1.0, 0.16, 0.5 after
					// clamping.
					v = ((Number) l.get(i)).doubleValue();
				}
				// Defaults are clamped too. Example: farEvery 1000 becomes 600, and a negative
				// farMin becomes 200.
				out[i] = (float) Math.max(row.min, Math.min(row.max, v));
			}
			p.values.put(row.name, out);
		}
		return p;
	}
}
