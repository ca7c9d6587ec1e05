/*
 * Builds a behavior profile for each mob type string by merging three layers field by field: a
 * datapack override Json, a built-in default Json for that type, and the fixed fallback values
 * written into the constructor. A null or non-finite value in one layer falls through to the next.
 * of() builds each profile once and caches it under the class lock, and load() swaps the override
 * map and empties that cache so the next of() rebuilds from the new data. awake() and isPrey()
 * then check the merged fields against the level's time and the entity registry.
 */
package com.veltera.overgrownvegetation.ecosystem.life;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Data-driven life-layer behavior profile: when a mob is awake, how it
 * forages, how hungry it gets, what it hunts and how far it flees.
 * Loaded overrides take precedence over the code defaults below; unknown
 * enum strings fall back to neutral defaults.
 */
public final class EcoBehavior {

	public enum Active { DAY, NIGHT, WET, ALWAYS }
	public enum Forage { LOG, GROUND, LEAF, TRUNK, NONE }

	/** JSON shape (all fields optional). */
	public static final class Json {
		public String active;
		public String forage;
		public Double hungerDays;
		public Double forageBelow;
		public Double huntBelow;
		public Double forageAmount;
		public Double huntRange;
		public Double fleeRange;
		public Integer eatTicks;
		public Integer restTicks;
		public Integer startleTicks;
		public List<String> prey;
		public Boolean defends;
		public Boolean rests;
		public Double nestRange;
	}

	public final Active active;
	public final Forage forage;
	/** Full nutrition budget in game ticks (hunger 1.0 -> 0.0). */
	public final long hungerTicks;
	public final double forageBelow;
	public final double huntBelow;
	public final double forageAmount;
	public final double huntRange;
	public final double fleeRange;
	public final int eatTicks;
	public final int restTicks;
	/** Startle duration in ticks. */
	public final int startleTicks;
	/** Accepted prey entity ids ("namespace:path" or bare path). Empty = none. */
	public final List<String> prey;
	public final boolean defends;
	/** Whether the mob rests at all. */
	public final boolean rests;
	/** >0 = nest mob with this radius around its nest. */
	public final double nestRange;

	private EcoBehavior(Json j, Json d) {
		active = parse(Active.class, j.active != null ? j.active : d.active, Active.ALWAYS);
		forage = parse(Forage.class, j.forage != null ? j.forage : d.forage, Forage.GROUND);
		// Days become ticks at 24000 per day, with a floor of 200 ticks: the default 1.5 days
		// gives 36000 ticks, and 0.001 days gives 24, which is raised to 200.
		hungerTicks = Math.max(200L, Math.round(or(j.hungerDays, d.hungerDays, 1.5) * 24000.0));
		forageBelow = or(j.forageBelow, d.forageBelow, 0.55);
		huntBelow = or(j.huntBelow, d.huntBelow, 0.40);
		forageAmount = or(j.forageAmount, d.forageAmount, 0.25);
		huntRange = or(j.huntRange, d.huntRange, 12.0);
		fleeRange = or(j.fleeRange, d.fleeRange, 6.0);
		eatTicks = Math.max(1, or(j.eatTicks, d.eatTicks, 60));
		restTicks = Math.max(1, or(j.restTicks, d.restTicks, 200));
		// Startle time may be 0, while eat and rest times are clamped to at least 1 tick.
		startleTicks = Math.max(0, or(j.startleTicks, d.startleTicks, 8));
		// An override prey list replaces the default list outright rather than adding to it. With
		// neither list set, the result is empty, so isPrey always answers false.
		prey = j.prey != null ? List.copyOf(j.prey)
				: d.prey != null ? List.copyOf(d.prey) : List.of();
		// Unset in both layers, defends comes out false and rests comes out true.
		defends = j.defends != null ? j.defends : d.defends != null && d.defends;
		rests = j.rests != null ? j.rests : d.rests == null || d.rests;
		nestRange = or(j.nestRange, d.nestRange, 0.0);
	}

	/** Is the mob in its waking window right now? */
	public boolean awake(Level level) {
		// The day time is reduced to 0..23999, and night covers 13000 to 22999; for example, 37000
		// reduces to 13000, which is night.
		long time = level.m_46468_() % 24000L;
		boolean night = time >= 13000L && time < 23000L;
		return switch (active) {
			// m_46471_ keeps DAY mobs asleep even in daylight and wakes WET mobs outside the night
			// window.
			case DAY -> !night && !level.m_46471_();
			case NIGHT -> night;
			case WET -> night || level.m_46471_();
			case ALWAYS -> true;
		};
	}

	public boolean isPrey(EntityType<?> type) {
		if (prey.isEmpty()) {
			return false;
		}
		// The id is checked both in full and by its bare path, so either
		// "overgrown_vegetation:protophasma" or "protophasma" in the list will match.
		ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
		return prey.contains(id.toString()) || prey.contains(id.m_135815_());
	}

	private static <E extends Enum<E>> E parse(Class<E> cls, String raw, E def) {
		if (raw == null) {
			return def;
		}
		try {
			// Trimmed and upper-cased, so " night" parses as NIGHT; a spelling that is not a
			// constant falls back to def.
			return Enum.valueOf(cls, raw.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	private static double or(Double a, Double b, double def) {
		// NaN and infinite values are skipped like nulls, so a bad override still falls back to
		// the default layer.
		if (a != null && Double.isFinite(a)) {
			return a;
		}
		return b != null && Double.isFinite(b) ? b : def;
	}

	/**
	 * The integer version has no range check; the constructor clamps eat, rest and startle times
	 * itself.
	 */
	private static int or(Integer a, Integer b, int def) {
		return a != null ? a : b != null ? b : def;
	}

	// ------------------------------------------------------------------
	// registry: loaded overrides over the code defaults below
	// ------------------------------------------------------------------

	private static final Map<String, Json> DEFAULTS = new HashMap<>();
	/**
	 * Filled lazily by of() and cleared by load(); both methods are synchronized on the class,
	 * which also guards loaded.
	 */
	private static final Map<String, EcoBehavior> CACHE = new HashMap<>();
	@Nullable
	private static Map<String, Json> loaded;

	static {
		// The entry arguments are active window, forage style, hunger days, flee range, then any
		// prey ids.
		DEFAULTS.put("protophasma", entry("always", "leaf", 1.5, 7.0));
		DEFAULTS.put("stenodictya_nymph", entry("always", "leaf", 1.0, 5.0));
		DEFAULTS.put("giant_snail", entry("wet", "ground", 2.0, 0.0));
		DEFAULTS.put("arthropleura", entry("night", "log", 2.0, 5.0));
		DEFAULTS.put("hylonomus", entry("day", "log", 1.5, 8.0,
				"overgrown_vegetation:stenodictya_nymph", "overgrown_vegetation:protophasma"));
		DEFAULTS.put("petrolacosaurus", entry("day", "log", 1.5, 8.0,
				"overgrown_vegetation:stenodictya_nymph", "overgrown_vegetation:protophasma"));
		DEFAULTS.put("ianthasaurus", entry("day", "ground", 1.5, 6.0,
				"overgrown_vegetation:giant_snail", "overgrown_vegetation:protophasma",
				"overgrown_vegetation:stenodictya_nymph"));
		DEFAULTS.put("coelurosauravus", entry("day", "none", 1.5, 8.0));
		DEFAULTS.put("pulmonoscorpius", entry("night", "ground", 2.0, 4.0,
				"overgrown_vegetation:protophasma",
				"overgrown_vegetation:stenodictya_nymph"));
		DEFAULTS.put("phalangiotarbus", entry("night", "ground", 2.0, 4.0,
				"overgrown_vegetation:protophasma",
				"overgrown_vegetation:stenodictya_nymph"));
		// entry() does not take defends, rests or nestRange, so these defaults are set on the
		// stored Json after it is built.
		DEFAULTS.get("pulmonoscorpius").defends = true;
		// coelurosauravus never rests
		DEFAULTS.get("coelurosauravus").rests = false;
		// nest mob: stays within its nest range
		DEFAULTS.get("phalangiotarbus").defends = true;
		DEFAULTS.get("phalangiotarbus").nestRange = 6.0;
	}

	private static Json entry(String active, String forage, double days, double flee, String... prey) {
		Json j = new Json();
		j.active = active;
		j.forage = forage;
		j.hungerDays = days;
		j.fleeRange = flee;
		j.prey = List.of(prey);
		return j;
	}

	/** Replace the loaded overrides (null = defaults only) and drop stale profiles. */
	public static synchronized void load(@Nullable Map<String, Json> fromDatapack) {
		loaded = fromDatapack;
		CACHE.clear();
	}

	public static synchronized EcoBehavior of(String type) {
		// The cache key is the raw type string. A type that is in neither map is built from two
		// empty Jsons, so every field takes its constructor fallback.
		return CACHE.computeIfAbsent(type, t -> {
			Json fromFile = loaded != null ? loaded.get(t) : null;
			Json def = DEFAULTS.getOrDefault(t, new Json());
			return new EcoBehavior(fromFile != null ? fromFile : new Json(), def);
		});
	}
}
