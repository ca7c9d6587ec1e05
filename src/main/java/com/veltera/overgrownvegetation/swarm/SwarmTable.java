/*
 * Builds an immutable set of swarm tuning values from a parsed swarm.json object (the nested
 * schema classes), replacing each missing value with a default and clamping the rest into a fixed
 * range. fromJson passes the possibly-null root to the private constructor, and DEFAULT is built
 * from null, so it holds only defaults. Member templates for each swarm kind are validated, sorted
 * by minPhase, and chosen by phase through template and climbTemplate. Template.roll then turns a
 * chosen template into a capped list of entity types looked up in the game registry.
 */
package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.phase.OvergrownSpawnProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * 群団層の公開データモデル。
 *
 * 欠落・不正値は個別に既定へ戻す。表そのものはデータに過ぎず、実体状態を持たない。
 */
public final class SwarmTable {

	private final int maxSizeGround;
	private final int maxSizeAir;
	private final int thinkIntervalTicks;
	private final double engageRadius;
	private final int settleWindowTicks;
	private final int trailCapacity;

	private final double formationSpacing;
	private final int lanes;
	private final double laneOffset;
	private final double laggardDistance;
	private final int waitCapTicks;
	private final double catchUpDistance;
	private final double catchUpSpeed;

	private final int spreadCadenceMinTicks;
	private final int spreadCadenceMaxTicks;
	private final int spreadCapTicks;
	private final int spreadStartGraceTicks;

	private final int targetSearchIntervalTicks;
	private final int otherSearchIntervalTicks;
	private final double preySearchRadius;
	private final double leashMultiplier;
	private final int giveUpTicks;
	private final int localRetaliationTicks;
	private final int retaliationMemoryTicks;
	private final double clearMargin;
	private final double groundDyLimit;
	private final double otherSearchHeight;
	private final double airHandRadius;
	private final double siegeEngageRadius;
	private final int huntLostGraceTicks;

	private final double legMaxLength;
	/**
	 * Never empty, because backoff falls back to a single 40-tick step. Each entry lies in
	 * 0..12000 and keeps the order given in the JSON.
	 */
	private final int[] legBackoffTicks;
	private final int failedLegsBeforeReheading;

	private final double roamMin;
	private final double roamMax;
	private final double marchRange;
	private final double marchMargin;
	private final double destinationReachedDistance;

	private final int tokensPerTick;
	private final int recoveryNoProgressTicks;
	private final int recoveryMaxFailures;

	private final double envelopeMaxHeight;

	private final int remnantMinPeak;
	private final int remnantMaxActive;
	private final double remnantMergeRadius;

	private final double airLookahead;
	private final double airLateralSpacing;
	private final double airAlongTrackGain;

	/**
	 * Each list is sorted ascending by minPhase and is immutable, whether it came from the JSON or
	 * from the built-in defaults.
	 */
	private final List<Template> groundTemplates;
	private final List<Template> airTemplates;
	private final List<Template> climbTemplates;

	private SwarmTable(@Nullable Json json) {
		// A null root or a null section is replaced by a fresh schema object whose fields are all
		// null, so every clamp below falls through to its default without separate null checks.
		Json root = json != null ? json : new Json();
		MaxSizeJson sizeJson = root.maxSize != null ? root.maxSize : new MaxSizeJson();
		FormationJson formationJson = root.formation != null ? root.formation : new FormationJson();
		SpreadJson spreadJson = root.spread != null ? root.spread : new SpreadJson();
		TargetsJson targetsJson = root.targets != null ? root.targets : new TargetsJson();
		LegsJson legsJson = root.legs != null ? root.legs : new LegsJson();
		PathsJson pathsJson = root.paths != null ? root.paths : new PathsJson();
		EnvelopeJson envelopeJson = root.envelope != null ? root.envelope : new EnvelopeJson();
		RemnantJson remnantJson = root.remnant != null ? root.remnant : new RemnantJson();
		AirJson airJson = root.air != null ? root.air : new AirJson();

		// Out-of-range values snap to the nearest bound rather than falling back to the default.
		// For example, ground 100 gives 64, ground 0 gives 1, and an absent value gives 12.
		maxSizeGround = clampInt(sizeJson.ground, 12, 1, 64);
		maxSizeAir = clampInt(sizeJson.air, 6, 1, 32);
		thinkIntervalTicks = clampInt(root.thinkIntervalTicks, 10, 1, 100);
		engageRadius = clampDouble(root.engageRadius, 12.0, 1.0, 64.0);
		settleWindowTicks = clampInt(root.settleWindowTicks, 100, 0, 2400);
		trailCapacity = clampInt(root.trailCapacity, 96, 16, 1024);

		formationSpacing = clampDouble(formationJson.spacing, 2.5, 0.5, 16.0);
		lanes = clampInt(formationJson.lanes, 3, 1, 5);
		laneOffset = clampDouble(formationJson.laneOffset, 2.0, 0.0, 8.0);
		laggardDistance = clampDouble(formationJson.laggardDistance, 6.0, 1.0, 64.0);
		waitCapTicks = clampInt(formationJson.waitCapTicks, 300, 0, 12000);
		catchUpDistance = clampDouble(formationJson.catchUpDistance, 10.0, 0.0, 128.0);
		catchUpSpeed = clampDouble(formationJson.catchUpSpeed, 1.3, 1.0, 4.0);

		spreadCadenceMinTicks = clampInt(spreadJson.cadenceMinTicks, 1200, 20, 144000);
		// The maximum is raised to at least the minimum, so min <= max always holds. For example,
		// cadenceMinTicks 3000 with no cadenceMaxTicks gives min 3000 and max max(3000, 2400) =
		// 3000.
		spreadCadenceMaxTicks = Math.max(spreadCadenceMinTicks, clampInt(spreadJson.cadenceMaxTicks, 2400, 20, 144000));
		spreadCapTicks = clampInt(spreadJson.capTicks, 600, 20, 12000);
		spreadStartGraceTicks = clampInt(spreadJson.startGraceTicks, 200, 0, 12000);

		targetSearchIntervalTicks = clampInt(targetsJson.searchIntervalTicks, 20, 1, 1200);
		otherSearchIntervalTicks = clampInt(targetsJson.otherSearchIntervalTicks, 40, 1, 1200);
		preySearchRadius = clampDouble(targetsJson.preySearchRadius, 48.0, 0.0, 256.0);
		leashMultiplier = clampDouble(targetsJson.leashMultiplier, 1.5, 1.0, 8.0);
		giveUpTicks = clampInt(targetsJson.giveUpTicks, 200, 0, 12000);
		localRetaliationTicks = clampInt(targetsJson.localRetaliationTicks, 100, 0, 12000);
		retaliationMemoryTicks = clampInt(targetsJson.retaliationMemoryTicks, 600, 0, 72000);
		clearMargin = clampDouble(targetsJson.clearMargin, 4.0, 0.0, 64.0);
		groundDyLimit = clampDouble(targetsJson.groundDyLimit, 4.0, 0.0, 64.0);
		otherSearchHeight = clampDouble(targetsJson.otherSearchHeight, 8.0, 1.0, 128.0);
		airHandRadius = clampDouble(targetsJson.airHandRadius, 64.0, 1.0, 256.0);
		siegeEngageRadius = clampDouble(targetsJson.siegeEngageRadius, 24.0, 0.0, 128.0);
		huntLostGraceTicks = clampInt(targetsJson.huntLostGraceTicks, 1200, 20, 72000);

		legMaxLength = clampDouble(legsJson.maxLength, 24.0, 4.0, 64.0);
		// Only an absent list uses the three-step default. An explicit empty list reaches backoff
		// and becomes a single 40-tick step.
		legBackoffTicks = backoff(legsJson.backoffTicks != null ? legsJson.backoffTicks
				: List.of(40, 80, 160));
		failedLegsBeforeReheading = clampInt(legsJson.failedLegsBeforeReheading, 3, 1, 64);
		roamMin = clampDouble(legsJson.roamMin, 24.0, 4.0, 256.0);
		// roamMax is forced to be at least roamMin. For example, roamMin 100 with the default
		// roamMax 48 gives 100..100.
		roamMax = Math.max(roamMin, clampDouble(legsJson.roamMax, 48.0, 4.0, 256.0));
		marchRange = clampDouble(legsJson.marchRange, 192.0, 0.0, 512.0);
		marchMargin = clampDouble(legsJson.marchMargin, 32.0, 0.0, 256.0);
		destinationReachedDistance = clampDouble(legsJson.destinationReachedDistance, 6.0, 1.0, 64.0);

		tokensPerTick = clampInt(pathsJson.tokensPerTick, 4, 1, 64);
		recoveryNoProgressTicks = clampInt(pathsJson.recoveryNoProgressTicks, 40, 1, 1200);
		recoveryMaxFailures = clampInt(pathsJson.recoveryMaxFailures, 3, 1, 64);

		envelopeMaxHeight = clampDouble(envelopeJson.maxHeight, 5.0, 1.0, 32.0);

		remnantMinPeak = clampInt(remnantJson.minPeak, 3, 2, 64);
		remnantMaxActive = clampInt(remnantJson.maxActive, 2, 1, 64);
		remnantMergeRadius = clampDouble(remnantJson.mergeRadius, 32.0, 0.0, 256.0);

		airLookahead = clampDouble(airJson.lookahead, 40.0, 1.0, 256.0);
		airLateralSpacing = clampDouble(airJson.lateralSpacing, 6.0, 0.0, 64.0);
		airAlongTrackGain = clampDouble(airJson.alongTrackGain, 0.05, 0.0, 10.0);

		TemplatesJson templatesJson = root.templates;
		// A null list for a kind, or no templates section at all, uses the built-in templates for
		// that kind. An explicit empty list, or one whose entries are all dropped, leaves no
		// templates, so every lookup for that kind returns null. In the built-in ground set the
		// phase-5 template adds three escort species, each 0..1, after the same lead.
		groundTemplates = templates(templatesJson != null ? templatesJson.ground : null,
				List.of(
						new Template(4, List.of(spec("arbora", 4, 6))),
						new Template(5, List.of(
								spec("arbora", 4, 6),
								spec("overgrown_shielder", 0, 1),
								spec("sporophyll", 0, 1),
								spec("phyllosens", 0, 1)))));
		airTemplates = templates(templatesJson != null ? templatesJson.air : null,
				List.of(new Template(4, List.of(spec("velophyll", 3, 5)))));
		climbTemplates = templates(templatesJson != null ? templatesJson.climb : null,
				List.of(new Template(4, List.of(spec("arbora", 4, 6)))));
	}

	// ---- バリデーション ----

	private static int clampInt(@Nullable Integer value, int def, int min, int max) {
		// Unboxes only when non-null. For example, value 500 with range 1..100 returns 100.
		return value == null ? def : Math.max(min, Math.min(max, value));
	}

	private static double clampDouble(@Nullable Double value, double def, double min, double max) {
		// NaN and infinities take the default. Without this check, NaN would pass straight through
		// Math.min and Math.max unchanged.
		if (value == null || !Double.isFinite(value)) {
			return def;
		}
		return Math.max(min, Math.min(max, value));
	}

	private static int[] backoff(List<Integer> values) {
		List<Integer> kept = new ArrayList<>();
		// Null and negative entries are dropped and large ones are capped. For example, [-5, null,
		// 20000, 60] becomes [12000, 60].
		for (Integer value : values) {
			if (value != null && value >= 0) {
				kept.add(Math.min(value, 12000));
			}
		}
		if (kept.isEmpty()) {
			kept.add(40);
		}
		return kept.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Builds a built-in member in the mod's namespace. The null chance makes roll fall back to
	 * OvergrownSpawnProfile.spawnChance for that species.
	 */
	private static MemberSpec spec(String path, int min, int max) {
		return new MemberSpec(OvergrownVegetation.id(path), min, max, null);
	}

	/**
	 * A template is skipped if it or its member list is null, and a member is skipped if it or its
	 * id is null. An id that cannot be parsed is logged and skipped. A template left with no
	 * members is dropped rather than kept empty.
	 */
	private static List<Template> templates(@Nullable List<TemplateJson> jsonList, List<Template> def) {
		if (jsonList == null) {
			return def;
		}
		List<Template> result = new ArrayList<>();
		for (TemplateJson json : jsonList) {
			if (json == null || json.members == null) {
				continue;
			}
			List<MemberSpec> members = new ArrayList<>();
			for (MemberJson member : json.members) {
				if (member == null || member.id == null) {
					continue;
				}
				ResourceLocation id = ResourceLocation.tryParse(member.id);
				if (id == null) {
					OvergrownVegetation.LOGGER.warn("swarm.json: 種の id として読めません: {}", member.id);
					continue;
				}
				// 名前空間が省略された種はOvergrownVegetationの種とみなす
				if (!member.id.contains(":")) {
					// Rebuilds the id from its path alone, because a bare path parsed by
					// ResourceLocation would otherwise land in the vanilla namespace.
					id = OvergrownVegetation.id(id.getPath());
				}
				// A negative min becomes 0, an absent max equals min, and a max below min is
				// raised to min. For example, min 3 with max 1 gives 3..3. A chance is clamped to
				// 0..1, while a non-finite one becomes null so the spawn-profile chance is used.
				int min = member.min != null ? Math.max(0, member.min) : 0;
				int max = Math.max(min, member.max != null ? member.max : min);
				Double chance = member.chance != null && Double.isFinite(member.chance)
						? Math.max(0.0, Math.min(1.0, member.chance)) : null;
				members.add(new MemberSpec(id, min, max, chance));
			}
			if (!members.isEmpty()) {
				// minPhase defaults to 1 and is not clamped, so zero or negative values are kept
				// as given.
				result.add(new Template(json.minPhase != null ? json.minPhase : 1, List.copyOf(members)));
			}
		}
		// フェーズの低い順に並べる（pick は条件を満たす最後のテンプレートを選ぶ）
		result.sort((a, b) -> Integer.compare(a.minPhase(), b.minPhase()));
		return List.copyOf(result);
	}

	// ---- アクセサ ----

	public int maxSize(Swarm.Kind kind) {
		// Any kind other than AIR, including null, gets the ground limit.
		return kind == Swarm.Kind.AIR ? maxSizeAir : maxSizeGround;
	}

	public int thinkIntervalTicks() {
		return thinkIntervalTicks;
	}

	public double engageRadius() {
		return engageRadius;
	}

	public int settleWindowTicks() {
		return settleWindowTicks;
	}

	public int trailCapacity() {
		return trailCapacity;
	}

	public double formationSpacing() {
		return formationSpacing;
	}

	public int lanes() {
		return lanes;
	}

	public double laneOffset() {
		return laneOffset;
	}

	public double laggardDistance() {
		return laggardDistance;
	}

	public int waitCapTicks() {
		return waitCapTicks;
	}

	public double catchUpDistance() {
		return catchUpDistance;
	}

	public double catchUpSpeed() {
		return catchUpSpeed;
	}

	public int spreadCadenceMinTicks() {
		return spreadCadenceMinTicks;
	}

	public int spreadCadenceMaxTicks() {
		return spreadCadenceMaxTicks;
	}

	public int spreadCapTicks() {
		return spreadCapTicks;
	}

	public int spreadStartGraceTicks() {
		return spreadStartGraceTicks;
	}

	public int targetSearchIntervalTicks() {
		return targetSearchIntervalTicks;
	}

	public int otherSearchIntervalTicks() {
		return otherSearchIntervalTicks;
	}

	public double preySearchRadius() {
		return preySearchRadius;
	}

	public double leashMultiplier() {
		return leashMultiplier;
	}

	public int giveUpTicks() {
		return giveUpTicks;
	}

	public int localRetaliationTicks() {
		return localRetaliationTicks;
	}

	public int retaliationMemoryTicks() {
		return retaliationMemoryTicks;
	}

	public double clearMargin() {
		return clearMargin;
	}

	public double groundDyLimit() {
		return groundDyLimit;
	}

	public double otherSearchHeight() {
		return otherSearchHeight;
	}

	public double airHandRadius() {
		return airHandRadius;
	}

	public double siegeEngageRadius() {
		return siegeEngageRadius;
	}

	public int huntLostGraceTicks() {
		return huntLostGraceTicks;
	}

	public double legMaxLength() {
		return legMaxLength;
	}

	/** 連続失敗回数に応じた待ち時間。末尾は飽和する。 */
	public int legBackoffTicks(int failCount) {
		// The index is clamped into the array. With [40, 80, 160], failCount 0 gives 40, 2 gives
		// 160, 7 gives 160 and -1 gives 40.
		return legBackoffTicks[Math.max(0, Math.min(failCount, legBackoffTicks.length - 1))];
	}

	public int failedLegsBeforeReheading() {
		return failedLegsBeforeReheading;
	}

	public double roamMin() {
		return roamMin;
	}

	public double roamMax() {
		return roamMax;
	}

	public double marchRange() {
		return marchRange;
	}

	public double marchMargin() {
		return marchMargin;
	}

	public double destinationReachedDistance() {
		return destinationReachedDistance;
	}

	public int tokensPerTick() {
		return tokensPerTick;
	}

	public int recoveryNoProgressTicks() {
		return recoveryNoProgressTicks;
	}

	public int recoveryMaxFailures() {
		return recoveryMaxFailures;
	}

	public double envelopeMaxHeight() {
		return envelopeMaxHeight;
	}

	public int remnantMinPeak() {
		return remnantMinPeak;
	}

	public int remnantMaxActive() {
		return remnantMaxActive;
	}

	public double remnantMergeRadius() {
		return remnantMergeRadius;
	}

	public double airLookahead() {
		return airLookahead;
	}

	public double airLateralSpacing() {
		return airLateralSpacing;
	}

	public double airAlongTrackGain() {
		return airAlongTrackGain;
	}

	/** フェーズ以下で最も高い minPhase のテンプレート。該当がなければ null。 */
	@Nullable
	public Template template(int phase, Swarm.Kind kind) {
		// Any kind other than AIR draws from the ground list. Climb templates are reached only
		// through climbTemplate.
		return pick(kind == Swarm.Kind.AIR ? airTemplates : groundTemplates, phase);
	}

	@Nullable
	public Template climbTemplate(int phase) {
		return pick(climbTemplates, phase);
	}

	@Nullable
	private static Template pick(List<Template> list, int phase) {
		// Keeps the last qualifying entry. Since the list is ascending and List.sort is stable,
		// that is the highest minPhase not above the phase, and among equal minPhase values it is
		// the one listed later. With the default ground set (phases 4 and 5), phase 3 gives null,
		// phase 4 gives the first and phase 9 gives the second.
		Template best = null;
		for (Template template : list) {
			if (template.minPhase() <= phase) {
				best = template;
			}
		}
		return best;
	}

	/** 設定値の概要文字列。 */
	public String describe() {
		// The TreeMap orders keys alphabetically. Grouped sections are lists in field order, and
		// the backoff array goes through Arrays.toString so its elements print instead of the
		// array identity.
		Map<String, Object> out = new TreeMap<>();
		out.put("maxSize", maxSizeGround + "/" + maxSizeAir);
		out.put("thinkIntervalTicks", thinkIntervalTicks);
		out.put("engageRadius", engageRadius);
		out.put("settleWindowTicks", settleWindowTicks);
		out.put("trailCapacity", trailCapacity);
		out.put("formation", List.of(formationSpacing, lanes, laneOffset, laggardDistance, waitCapTicks,
				catchUpDistance, catchUpSpeed));
		out.put("spread", List.of(spreadCadenceMinTicks, spreadCadenceMaxTicks, spreadCapTicks, spreadStartGraceTicks));
		out.put("targets", List.of(targetSearchIntervalTicks, otherSearchIntervalTicks, preySearchRadius,
				leashMultiplier, giveUpTicks, localRetaliationTicks, retaliationMemoryTicks, clearMargin,
				groundDyLimit, otherSearchHeight, airHandRadius, siegeEngageRadius, huntLostGraceTicks));
		out.put("legs", List.of(legMaxLength, Arrays.toString(legBackoffTicks),
				failedLegsBeforeReheading, roamMin, roamMax, marchRange, marchMargin, destinationReachedDistance));
		out.put("paths", List.of(tokensPerTick, recoveryNoProgressTicks, recoveryMaxFailures));
		out.put("envelopeMaxHeight", envelopeMaxHeight);
		out.put("remnant", List.of(remnantMinPeak, remnantMaxActive, remnantMergeRadius));
		out.put("air", List.of(airLookahead, airLateralSpacing, airAlongTrackGain));
		out.put("groundTemplates", groundTemplates.toString());
		out.put("airTemplates", airTemplates.toString());
		out.put("climbTemplates", climbTemplates.toString());
		return out.toString();
	}

	// ---- ロード ----

	public static SwarmTable fromJson(@Nullable Json json) {
		// Every call builds a new, independent table. A null argument yields the same values as
		// DEFAULT.
		return new SwarmTable(json);
	}

	public static final SwarmTable DEFAULT = fromJson(null);

	// ---- JSONスキーマ ----

	/** swarm.json のスキーマ。 */
	public static final class Json {
		/**
		 * Every field is boxed or a reference, so an absent JSON key stays null and is told apart
		 * from zero. Each null means the table default.
		 */
		public MaxSizeJson maxSize;
		public Integer thinkIntervalTicks;
		public Double engageRadius;
		public Integer settleWindowTicks;
		public Integer trailCapacity;
		public FormationJson formation;
		public SpreadJson spread;
		public TargetsJson targets;
		public LegsJson legs;
		public PathsJson paths;
		public EnvelopeJson envelope;
		public RemnantJson remnant;
		public AirJson air;
		public TemplatesJson templates;
	}

	/**
	 * ground is clamped to 1..64 (default 12) and air to 1..32 (default 6).
	 */
	public static final class MaxSizeJson {
		public Integer ground;
		public Integer air;
	}

	public static final class FormationJson {
		public Double spacing;
		public Integer lanes;
		public Double laneOffset;
		public Double laggardDistance;
		public Integer waitCapTicks;
		public Double catchUpDistance;
		public Double catchUpSpeed;
	}

	public static final class SpreadJson {
		public Integer cadenceMinTicks;
		public Integer cadenceMaxTicks;
		public Integer capTicks;
		public Integer startGraceTicks;
	}

	public static final class TargetsJson {
		public Integer searchIntervalTicks;
		public Integer otherSearchIntervalTicks;
		public Double preySearchRadius;
		public Double leashMultiplier;
		public Integer giveUpTicks;
		public Integer localRetaliationTicks;
		public Integer retaliationMemoryTicks;
		public Double clearMargin;
		public Double groundDyLimit;
		public Double otherSearchHeight;
		public Double airHandRadius;
		public Double siegeEngageRadius;
		public Integer huntLostGraceTicks;
	}

	public static final class LegsJson {
		public Double maxLength;
		/**
		 * May contain null or negative entries, which are dropped. Values above 12000 are capped.
		 */
		public List<Integer> backoffTicks;
		public Integer failedLegsBeforeReheading;
		public Double roamMin;
		public Double roamMax;
		public Double marchRange;
		public Double marchMargin;
		public Double destinationReachedDistance;
	}

	public static final class PathsJson {
		public Integer tokensPerTick;
		public Integer recoveryNoProgressTicks;
		public Integer recoveryMaxFailures;
	}

	public static final class EnvelopeJson {
		public Double maxHeight;
	}

	public static final class RemnantJson {
		public Integer minPeak;
		public Integer maxActive;
		public Double mergeRadius;
	}

	public static final class AirJson {
		public Double lookahead;
		public Double lateralSpacing;
		public Double alongTrackGain;
	}

	public static final class TemplatesJson {
		public List<TemplateJson> ground;
		public List<TemplateJson> air;
		public List<TemplateJson> climb;
	}

	public static final class TemplateJson {
		/**
		 * When absent, minPhase is 1. A null members list drops the whole template.
		 */
		public Integer minPhase;
		public List<MemberJson> members;
	}

	public static final class MemberJson {
		/**
		 * An id with no colon is treated as a path in the mod's namespace.
		 */
		public String id;
		public Integer min;
		public Integer max;
		/**
		 * The per-slot probability for each extra member above min is clamped to 0..1. It is never
		 * applied to a lead member that has a sizeHint.
		 */
		public Double chance;
	}

	// ---- ランタイム表現 ----

	public record MemberSpec(ResourceLocation id, int min, int max, @Nullable Double chance) {
	}

	/**
	 * The members list keeps JSON order. The first entry is the lead that sizeHint applies to in
	 * roll.
	 */
	public record Template(int minPhase, List<MemberSpec> members) {
		/** 先頭の種は sizeHint で数を決め、後続は min を保証して残りを chance で足す。 */
		public List<EntityType<?>> roll(RandomSource random, @Nullable Integer sizeHint, int cap) {
			// A multiplier of 1.0 never shrinks the lead count.
			return roll(random, sizeHint, cap, 1.0);
		}

		/**
		 * 先頭の種の数だけ乗数で縮める。1未満の乗数で縮めても1体以上は残す。
		 */
		public List<EntityType<?>> roll(RandomSource random, @Nullable Integer sizeHint, int cap, double multiplier) {
			// A member whose id is missing from the entity registry is skipped entirely. Because
			// the lead test uses index 0, an unknown first member means no member gets the
			// sizeHint path.
			List<EntityType<?>> out = new ArrayList<>();
			for (int i = 0; i < members.size(); i++) {
				MemberSpec member = members.get(i);
				EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(member.id()).orElse(null);
				if (type == null) {
					continue;
				}
				int count;
				// The hint is clamped into the member's min..max, then scaled when the multiplier
				// is below 1. For example, with 4..6 and hint 10 the count is 6. A multiplier of
				// 0.5 gives round(3.0) = 3, and 0.1 gives round(0.6), which becomes 1. A negative
				// multiplier is treated as 0, which still yields 1.
				if (i == 0 && sizeHint != null) {
					count = Math.max(member.min(), Math.min(member.max(), sizeHint));
					if (multiplier < 1.0) {
						count = Math.max(1, (int) Math.round(count * Math.max(0.0, multiplier)));
					}
				} else {
					// Each of the max - min extra slots gets one independent draw. For example,
					// 4..6 with chance 0.5 yields 4, 5 or 6. A lead member with no sizeHint also
					// takes this path.
					double chance = member.chance() != null ? member.chance()
							: OvergrownSpawnProfile.spawnChance(type);
					count = member.min();
					for (int n = member.min(); n < member.max(); n++) {
						if (random.nextDouble() < chance) {
							count++;
						}
					}
				}
				// cap bounds the whole result, and earlier members fill it first. Once it is full,
				// later members add nothing, although their random draws still run. A cap of zero
				// or less returns an empty list.
				for (int n = 0; n < count && out.size() < cap; n++) {
					out.add(type);
				}
			}
			return out;
		}
	}
}
