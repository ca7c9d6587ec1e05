/*
 * Keeps the world's ledger of forest organs as saved data. Each Organ record holds fixed placement
 * data (kind, size, variant, seed, rotation, column) and mutable progress such as height, block
 * counts, timers and fusion data, and it is written to and read back from NBT. Calls from any
 * level of a server reach the same instance. plant, remove, wither, setPlanDay and changed mark
 * the data dirty so it gets saved; plant, remove and wither also invalidate the OrganWorld caches.
 * Withering an organ, directly or when its core block is broken, deducts phase points and director
 * budget.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * 森の器官の台帳。器官ごとの id・場所・育ち具合・状態をワールドに保存する。
 */
public final class ForestOrgans extends OvSavedData {

	private static final String ID = "overgrown_vegetation_forest_organs";

	/**
	 * The loader ignores the registry lookup argument and reads only the tag.
	 */
	public static final Factory<ForestOrgans> FACTORY =
			new Factory<>(ForestOrgans::new, (tag, lookup) -> load(tag), null);

	public static ForestOrgans get(final MinecraftServer server) {
		// Both get overloads resolve to the storage of the level the server returns, so every
		// dimension shares one ledger, created empty on first use.
		return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
	}

	public static ForestOrgans get(final ServerLevel level) {
		return get(level.m_7654_());
	}

	/**
	 * 器官の状態:
	 * - GROWING: 育成中
	 * - ALIVE  : 稼働中
	 * - WITHERED: 枯れた
	 */
	public enum State {
		GROWING, ALIVE, WITHERED
	}

	/**
	 * 器官 1 本の記録。
	 */
	public static final class Organ {
		public final int id;
		public final OrganKind kind;
		public final boolean small;
		public final int variant;
		public final int seed;
		public final int rot;
		public final int x;
		public final int z;
		/** 芯の高さ。Integer.MIN_VALUE = 未解決 */
		public int y = Integer.MIN_VALUE;
		public long plantedAt;
		public State state = State.GROWING;
		/** 設置済みブロック数 */
		public int placed;
		/** 設置するブロックの総数 */
		public int total;
		public int withered;
		/** WITHERED になった時刻。-1 = 枯れる前 */
		public long witheredAt = -1L;
		public boolean budCleared;
		public boolean cleared;
		public int regrown;
		public int regrowUnder;
		public boolean tentacles;
		public long roleAt = -1L;
		public double pointCarry;
		public long nurseryAt;
		public long flightAt = -1L;
		public long crystalAt;
		public long guardAt;
		public double spendCarry;
		public int shapeHash;
		public boolean fusionChecked;
		public boolean fusionCleaned;
		/**
		 * fusionWait and refit are not written by save(), so after a load they start again at 0
		 * and false.
		 */
		public int fusionWait;
		@Nullable
		public long[] fusion;
		public int[] onPiece;
		public int[] takeover;
		public final LongArrayList covered = new LongArrayList();
		boolean refit;

		/**
		 * Insertion order is kept and duplicate UUIDs are dropped; the set is saved as a list of
		 * UUID tags.
		 */
		public final Set<UUID> guards = new LinkedHashSet<>();

		Organ(final int id, final OrganKind kind, final boolean small, final int variant,
				final int seed, final int rot, final int x, final int z, final long plantedAt) {
			this.id = id;
			this.kind = kind;
			this.small = small;
			this.variant = variant;
			this.seed = seed;
			this.rot = rot;
			this.x = x;
			this.z = z;
			this.plantedAt = plantedAt;
		}

		/** 生きている（ALIVE）か */
		public boolean active() {
			return this.state == State.ALIVE;
		}

		public boolean resolved() {
			return this.y != Integer.MIN_VALUE;
		}

		public BlockPos anchor() {
			// Until y is resolved, the anchor is placed at height 64.
			return new BlockPos(this.x, this.resolved() ? this.y : 64, this.z);
		}

		public ChunkPos chunk() {
			// x >> 4 rounds toward negative infinity, so x = -1 lands in chunk -1, not 0.
			return new ChunkPos(this.x >> 4, this.z >> 4);
		}

		/** 植えてからの経過で見た育ち具合（0..1） */
		public double growth(final long now) {
			// A day is 24000 ticks. With growDays 2, planting at tick 1000 and now at 25000,
			// growth is 24000 / 48000 = 0.5; the clamp gives 0 before planting and 1 once the span
			// has passed.
			final double span = DesignData.organs().growDays(this.small) * 24000.0;
			return Math.max(0, Math.min(1, (now - this.plantedAt) / span));
		}

		public String describe(final long now) {
			// The height prints as ? until resolved, and growth prints as a whole percentage.
			return String.format(Locale.ROOT,
					"#%d %s%s %s (%d, %s, %d) %s 育ち %.0f%% 置いた %d/%d",
					this.id, this.kind.label, this.small ? "(小)" : "",
					OrganShapes.variantName(this.variant),
					this.x, this.resolved() ? Integer.toString(this.y) : "?", this.z,
					this.stateLabel(), this.growth(now) * 100, this.placed, this.total);
		}

		private String stateLabel() {
			return switch (this.state) {
				case GROWING -> "育っている";
				case ALIVE -> "生きている";
				case WITHERED -> "枯れた";
			};
		}

		CompoundTag save() {
			final CompoundTag tag = new CompoundTag();
			tag.m_128405_("Id", this.id);
			tag.m_128359_("Kind", this.kind.id);
			tag.m_128379_("Small", this.small);
			tag.m_128405_("Variant", this.variant);
			tag.m_128405_("Seed", this.seed);
			tag.m_128405_("Rot", this.rot);
			tag.m_128405_("X", this.x);
			tag.m_128405_("Z", this.z);
			tag.m_128405_("Y", this.y);
			tag.m_128356_("Planted", this.plantedAt);
			tag.m_128359_("State", this.state.name());
			tag.m_128405_("Placed", this.placed);
			tag.m_128405_("Total", this.total);
			tag.m_128405_("Withered", this.withered);
			tag.m_128356_("WitheredAt", this.witheredAt);
			tag.m_128379_("BudCleared", this.budCleared);
			tag.m_128379_("Cleared", this.cleared);
			tag.m_128405_("Regrown", this.regrown);
			tag.m_128405_("RegrowUnder", this.regrowUnder);
			tag.m_128379_("Tentacles", this.tentacles);
			tag.m_128356_("RoleAt", this.roleAt);
			tag.m_128347_("PointCarry", this.pointCarry);
			tag.m_128347_("SpendCarry", this.spendCarry);
			tag.m_128356_("NurseryAt", this.nurseryAt);
			tag.m_128356_("FlightAt", this.flightAt);
			tag.m_128356_("GuardAt", this.guardAt);
			tag.m_128356_("CrystalAt", this.crystalAt);
			tag.m_128405_("ShapeHash", this.shapeHash);
			tag.m_128379_("FusionChecked", this.fusionChecked);
			tag.m_128379_("FusionCleaned", this.fusionCleaned);
			// Optional arrays and the guard list are written only when present; load() leaves them
			// null or empty when their key is absent.
			if (this.fusion != null) {
				tag.m_128388_("Fusion", this.fusion);
			}
			if (this.onPiece != null) {
				tag.m_128385_("FusionPiece", this.onPiece);
			}
			if (this.takeover != null) {
				tag.m_128385_("TakeoverFace", this.takeover);
			}
			if (!this.covered.isEmpty()) {
				tag.m_128388_("Covered", this.covered.toLongArray());
			}
			if (!this.guards.isEmpty()) {
				final ListTag list = new ListTag();
				for (final UUID id : this.guards) {
					list.add(NbtUtils.m_129226_(id));
				}
				tag.m_128365_("Guards", list);
			}
			return tag;
		}

		@Nullable
		static Organ load(final CompoundTag tag) {
			// An unknown kind id drops the whole record, because ForestOrgans.load skips a null
			// result.
			final OrganKind kind = OrganKind.byId(tag.m_128461_("Kind"));
			if (kind == null) {
				return null;
			}
			final Organ organ = new Organ(tag.m_128451_("Id"), kind, tag.m_128471_("Small"),
					tag.m_128451_("Variant"), tag.m_128451_("Seed"), tag.m_128451_("Rot"),
					tag.m_128451_("X"), tag.m_128451_("Z"), tag.m_128454_("Planted"));
			organ.y = tag.m_128451_("Y");
			try {
				// An unreadable state name falls back to GROWING instead of failing the load.
				organ.state = State.valueOf(tag.m_128461_("State"));
			} catch (final IllegalArgumentException exception) {
				organ.state = State.GROWING;
			}
			organ.placed = tag.m_128451_("Placed");
			organ.total = tag.m_128451_("Total");
			organ.withered = tag.m_128451_("Withered");
			organ.witheredAt = tag.m_128454_("WitheredAt");
			organ.budCleared = tag.m_128471_("BudCleared");
			// Cleared が無いセーブでは、設置済みか芽を片付け済みなら片付け済みとみなす
			organ.cleared = tag.m_128441_("Cleared")
					? tag.m_128471_("Cleared") : organ.placed > 0 || organ.budCleared;
			organ.regrown = tag.m_128451_("Regrown");
			organ.regrowUnder = tag.m_128451_("RegrowUnder");
			organ.tentacles = tag.m_128471_("Tentacles");
			organ.roleAt = tag.m_128454_("RoleAt");
			organ.pointCarry = tag.m_128459_("PointCarry");
			organ.spendCarry = tag.m_128459_("SpendCarry");
			organ.nurseryAt = tag.m_128454_("NurseryAt");
			// A missing FlightAt key restores the -1 default explicitly.
			organ.flightAt = tag.m_128441_("FlightAt") ? tag.m_128454_("FlightAt") : -1L;
			organ.guardAt = tag.m_128454_("GuardAt");
			organ.crystalAt = tag.m_128454_("CrystalAt");
			organ.shapeHash = tag.m_128451_("ShapeHash");
			// When the flag is absent, fusion counts as already checked once the height is
			// resolved.
			organ.fusionChecked = tag.m_128441_("FusionChecked")
					? tag.m_128471_("FusionChecked") : organ.resolved();
			organ.fusionCleaned = tag.m_128471_("FusionCleaned");
			if (tag.m_128441_("Fusion")) {
				organ.fusion = tag.m_128467_("Fusion");
			}
			if (tag.m_128441_("FusionPiece")) {
				organ.onPiece = tag.m_128465_("FusionPiece");
			}
			if (tag.m_128441_("TakeoverFace")) {
				organ.takeover = tag.m_128465_("TakeoverFace");
			}
			for (final long value : tag.m_128467_("Covered")) {
				organ.covered.add(value);
			}
			// 11 = int 配列タグ（UUID）
			for (final Tag entry : tag.m_128437_("Guards", 11)) {
				try {
					organ.guards.add(NbtUtils.m_129233_(entry));
				} catch (final IllegalArgumentException ignored) {
					// 壊れた UUID は捨てるだけ
				}
			}
			return organ;
		}
	}

	private final List<Organ> organs = new ArrayList<>();
	private int nextId = 1;
	/** 計画日。-1 = 未確定 */
	private double planDay = -1;

	private ForestOrgans() {
	}

	public List<Organ> organs() {
		// Read-only view of the live list, so it reflects later changes. Callers can still change
		// Organ fields, and those edits are saved only after changed() marks the data dirty.
		return Collections.unmodifiableList(this.organs);
	}

	@Nullable
	public Organ byId(final int id) {
		// Linear scan that returns the first match; ids from plant() are unique because nextId
		// only grows.
		for (final Organ organ : this.organs) {
			if (organ.id == id) {
				return organ;
			}
		}
		return null;
	}

	/** WITHERED 以外の、指定した大きさの器官数 */
	public int livingCount(final boolean small) {
		int count = 0;
		for (final Organ organ : this.organs) {
			// GROWING and ALIVE organs both count as living.
			if (organ.state != State.WITHERED && organ.small == small) {
				count++;
			}
		}
		return count;
	}

	/** 指定種・大きさの、WITHERED 以外の器官数 */
	public int livingCount(final OrganKind kind, final boolean small) {
		int count = 0;
		for (final Organ organ : this.organs) {
			if (organ.kind == kind && organ.state != State.WITHERED && organ.small == small) {
				count++;
			}
		}
		return count;
	}

	public int livingCount() {
		return this.livingCount(false) + this.livingCount(true);
	}

	/** 指定種の WITHERED 以外の器官数。activeOnly なら ALIVE だけ数える */
	public int count(final OrganKind kind, final boolean activeOnly) {
		int count = 0;
		for (final Organ organ : this.organs) {
			if (organ.kind == kind && organ.state != State.WITHERED && (!activeOnly || organ.active())) {
				count++;
			}
		}
		return count;
	}

	public double planDay() {
		return this.planDay;
	}

	void setPlanDay(final double day) {
		this.planDay = day;
		this.m_77762_();
	}

	public Organ plant(final ServerLevel level, final OrganKind kind, final boolean small,
			final int variant, final int seed, final int rot, final int x, final int z) {
		// Ids come from nextId and are never reused after removal. rot & 3 keeps the rotation in
		// 0..3, so 5 becomes 1 and -1 becomes 3. plantedAt uses the phase clock, the same clock
		// growth() compares against.
		final Organ organ = new Organ(this.nextId++, kind, small, variant, seed, rot & 3, x, z,
				PhaseData.clockNow(level));
		this.organs.add(organ);
		OrganWorld.invalidateCaches();
		this.m_77762_();
		return organ;
	}

	/**
	 * 器官を台帳から外し、OrganWorld 側の記録とキャッシュも捨てる
	 */
	public boolean remove(final int id) {
		// When no organ has the id, nothing changes and false is returned.
		final boolean removed = this.organs.removeIf(organ -> organ.id == id);
		if (removed) {
			OrganWorld.forget(id);
			OrganWorld.invalidateCaches();
			this.m_77762_();
		}
		return removed;
	}

	/** 変更を保存対象として印す */
	void changed() {
		this.m_77762_();
	}

	/**
	 * 芯ブロックが壊されたら、その芯を持つ器官を枯らす（オーバーワールドのみ）
	 */
	public static void onCoreRemoved(final ServerLevel level, final BlockPos pos) {
		// Only the Level.f_46428_ dimension is handled; core breaks anywhere else are ignored.
		if (level.m_46472_() != Level.f_46428_) {
			return;
		}
		final ForestOrgans organs = ForestOrgans.get(level);
		final Organ organ = organs.coreOwner(pos);
		// Already withered owners are skipped, so a second break charges nothing.
		if (organ == null || organ.state == State.WITHERED) {
			return;
		}
		organs.wither(level, organ, "芯が壊れた");
	}

	/** pos を芯に持つ器官 */
	@Nullable
	Organ coreOwner(final BlockPos pos) {
		for (final Organ organ : this.organs) {
			// Unresolved organs have no height to compare against and are skipped.
			if (!organ.resolved()) {
				continue;
			}
			final int dx = pos.m_123341_() - organ.x;
			final int dz = pos.m_123343_() - organ.z;
			final int dy = pos.m_123342_() - organ.y;
			// A cheap box test runs before the OrganWorld ownership check: 40 blocks either side
			// horizontally, and from 36 below to 76 above the core height. The first organ that
			// owns pos wins.
			if (Math.abs(dx) > 40 || Math.abs(dz) > 40 || dy < -36 || dy > 76) {
				continue; // 近傍だけ照合
			}
			if (OrganWorld.ownsCore(organ, pos)) {
				return organ;
			}
		}
		return null;
	}

	/** 器官 1 本が枯れたときに差し引く段階ポイント */
	public static double witherPoints(final int current, final Organ organ) {
		// Nothing is deducted when the current phase needs no points to advance.
		if (DesignData.phases().pointsToAdvance(current) <= 0) {
			return 0;
		}
		final OrganTable t = DesignData.organs();
		// For example, if chunkPointsPerDay gives 10, witherPointsDays is 2 and strength is 0.5, a
		// non-PHASE organ costs 10 points; a PHASE organ multiplies that by
		// phaseOrganPointsFactor.
		return OrganRoles.chunkPointsPerDay(t.phaseChunks) * t.witherPointsDays
				* t.strength(organ.small)
				* (organ.kind == OrganKind.PHASE ? t.phaseOrganPointsFactor : 1);
	}

	public record Penalty(long points, double budget) {
	}

	/**
	 * 器官を枯らし、段階ポイントと予算を差し引く
	 */
	public Penalty wither(final ServerLevel level, final Organ organ, final String reason) {
		// Calling this on a withered organ returns a zero penalty and changes nothing, so it is
		// safe to repeat.
		if (organ.state == State.WITHERED) {
			return new Penalty(0, 0);
		}
		// State and wither time are set first, and the withered counter restarts at 0.
		organ.state = State.WITHERED;
		organ.witheredAt = PhaseData.clockNow(level);
		organ.withered = 0;
		final OrganTable t = DesignData.organs();
		final double scale = t.strength(organ.small);

		final PhaseData phase = PhaseData.get(level);
		// The point cost is floored to whole points, and the reported value is whatever
		// removePoints returns.
		final long pts = phase.removePoints((long) Math.floor(witherPoints(phase.getPhase(), organ)));
		final ForestDirector director = ForestDirector.get(level);
		// The budget cut is cap times witherBudgetCapShare times the size strength, times
		// sacBudgetFactor for sacs, and never more than is available. With cap 1000, share 0.1 and
		// strength 1, a director holding only 60 loses 60.
		final double budget = Math.min(director.available(level),
				ForestDirector.cap(level) * t.witherBudgetCapShare * scale
						* (organ.kind == OrganKind.SAC ? t.sacBudgetFactor : 1));
		director.tryPay(level, budget);
		OrganWorld.invalidateCaches();
		this.m_77762_();
		director.note(String.format(Locale.ROOT,
				"器官 #%d %s%s が枯れた(%s)。ポイント −%d・予算 −%.0f",
				organ.id, organ.kind.label, organ.small ? "(小)" : "", reason, pts, budget));
		return new Penalty(pts, budget);
	}

	private static ForestOrgans load(final CompoundTag tag) {
		final ForestOrgans organs = new ForestOrgans();
		// NextId is raised past every loaded id, so a stale or missing counter cannot hand out an
		// id already in use.
		organs.nextId = Math.max(1, tag.m_128451_("NextId"));
		// save() always writes PlanDay, so the -1 fallback applies only when the key is absent.
		organs.planDay = tag.m_128441_("PlanDay") ? tag.m_128459_("PlanDay") : -1;
		// 10 = コンパウンドタグ
		final ListTag entries = tag.m_128437_("Organs", 10);
		for (int i = 0; i < entries.size(); i++) {
			final Organ organ = Organ.load(entries.m_128728_(i));
			if (organ != null) {
				organs.organs.add(organ);
				organs.nextId = Math.max(organs.nextId, organ.id + 1);
			}
		}
		return organs;
	}

	@Override
	public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
		tag.m_128405_("NextId", this.nextId);
		tag.m_128347_("PlanDay", this.planDay);
		final ListTag entries = new ListTag();
		for (final Organ organ : this.organs) {
			entries.add(organ.save());
		}
		tag.m_128365_("Organs", entries);
		return tag;
	}
}
