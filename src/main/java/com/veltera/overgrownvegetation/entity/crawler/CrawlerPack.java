/*
 * Groups mobs into packs per server level: same-type crawler packs and mixed external packs (null
 * type), each stored by UUID in a weak per-level map. External members are also indexed in a weak
 * mob-to-pack map and tagged with the pack UUID in persistent data, so rejoin can restore them.
 * The first member is the leader; external packs keep lastLeader so they notice when that slot
 * changes and then re-elect by role rank. Leaders pick one pack target, and the goal classes move
 * members into rings or role slots around the leader or toward targets. Empty packs are dropped by
 * a periodic sweep and on level unload.
 */
package com.veltera.overgrownvegetation.entity.crawler;

import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.entity.GestatrixEntity;
import com.veltera.overgrownvegetation.perf.FlowFields;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.spawn.DirectorHooks;
import com.veltera.overgrownvegetation.spawn.PlantMarch;
import com.veltera.overgrownvegetation.spawn.SpawnTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 群れ。同タイプのミニクローラーの群れ(type あり)と、外部から組まれる混成群れ
 * (type なし=EXTERNAL)を、サーバー世界単位の static Map で管理する。
 */
public final class CrawlerPack {
	/**
	 * Distances are compared in squared form throughout, so this radius of 12 becomes 144 in
	 * nearby.
	 */
	public static final double JOIN_RADIUS = 12.0;
	public static final int MAX_SIZE = 24;
	public static final int JOIN_EVERY = 100;

	/** リーダーが標的を探す間隔(tick)。 */
	public static final int SEARCH_EVERY = 40;
	/** Mob の探索はプレイヤー探索のこの回数に1回だけ行う。 */
	public static final int MOB_SEARCH_EVERY = 5;
	/** リーダーの追跡開始/喪失レンジ。 */
	public static final double SEARCH_RANGE = 24.0;
	public static final double LOSE_RANGE = 32.0;

	/** 行軍中を示す永続データのキー。 */
	static final String MARCH_KEY = "ov_plant_march";

	/**
	 * Keyed weakly by level so an unloaded level's packs do not keep it reachable; onLevelUnload
	 * also removes the entry directly.
	 */
	private static final Map<ServerLevel, Map<UUID, CrawlerPack>> BY_LEVEL = new WeakHashMap<>();

	public final UUID id;
	/**
	 * Null for external mixed packs; several branches use that null to mean "re-elect by rank"
	 * instead of "next in list leads".
	 */
	final EntityType<?> type;
	/** 先頭がリーダー。 */
	final List<Mob> members = new ArrayList<>();

	/** リーダーが探した、群れの現在の標的。 */
	@Nullable
	private LivingEntity target;
	/** Mob 探索を間引くための周期カウンタ(リーダーのみ進める)。 */
	private int searchCount;
	/**
	 * Running totals filled in by search's finally block, so early returns and empty results are
	 * counted too.
	 */
	public static volatile long searchNanos;
	public static volatile long searchCalls;

	private CrawlerPack(UUID id, EntityType<?> type) {
		this.id = id;
		this.type = type;
	}

	private static Map<UUID, CrawlerPack> packs(ServerLevel level) {
		return BY_LEVEL.computeIfAbsent(level, l -> new HashMap<>());
	}

	static CrawlerPack obtain(ServerLevel level, UUID id, EntityType<?> type) {
		// An existing pack is returned unchanged, so the type argument only matters the first time
		// an id is seen.
		return packs(level).computeIfAbsent(id, k -> new CrawlerPack(k, type));
	}

	/** JOIN_RADIUS 内で満杯でない、最も近い同タイプ群れ(除外: except)。無ければ null。 */
	@Nullable
	static CrawlerPack nearby(ServerLevel level, SmallCrawler mob, @Nullable CrawlerPack except) {
		// The starting best distance is the squared join radius, so only packs whose leader is
		// strictly within 12 blocks can win.
		CrawlerPack best = null;
		double bestDist = JOIN_RADIUS * JOIN_RADIUS;
		for (CrawlerPack p : packs(level).values()) {
			if (p == except || p.type != mob.m_6095_()) continue;
			// Pruning first keeps dead members from counting toward MAX_SIZE and from acting as a
			// stale leader for the distance check.
			p.prune(level);
			if (p.members.isEmpty() || p.members.size() >= MAX_SIZE) continue;
			double d = p.leader().m_20280_(mob);
			if (d < bestDist) {
				bestDist = d;
				best = p;
			}
		}
		return best;
	}

	public static int count(ServerLevel level) {
		return packs(level).size();
	}

	void add(Mob mob) {
		// Duplicate adds are ignored, so calling this twice for the same mob cannot put it in the
		// list twice.
		if (!members.contains(mob)) {
			members.add(mob);
		}
	}

	void remove(ServerLevel level, Mob mob) {
		// The EXTERNAL entry is only cleared when it points at this pack, so a mob that has
		// already moved to another pack keeps its new entry.
		members.remove(mob);
		if (EXTERNAL.get(mob) == this) {
			EXTERNAL.remove(mob);
		}
		// An empty pack is unregistered at once; for a typed pack the next member in list order
		// simply becomes leader without an election.
		if (members.isEmpty()) {
			packs(level).remove(id);
		} else if (type == null && members.get(0) != lastLeader) {
			electLeader(); // 外部群れのリーダーが抜けた→生き残りから新リーダーを選ぶ
		}
	}

	/**
	 * 死亡・除去済みのメンバーを取り除く。
	 * 同一tick内の多重呼び出しは no-op。
	 */
	private long prunedAt = Long.MIN_VALUE;
	/**
	 * Sweep period in game ticks; with 1200, sweep runs at times 0, 1200, 2400 and so on.
	 */
	static final int SWEEP_TICKS = 1200;

	void prune(ServerLevel level) {
		long now = level.m_46467_();
		// Stamping the game time means nearby, sweep and externalOf can all prune in one tick
		// while the scan runs only once.
		if (now == prunedAt) return; // 同tick再呼び出し no-op
		prunedAt = now;
		members.removeIf(m -> {
			// The mob is dropped when m_6084_ is false or m_213877_ is true, and its EXTERNAL
			// entry goes with it if it points here.
			boolean gone = !m.m_6084_() || m.m_213877_();
			if (gone && EXTERNAL.get(m) == this) EXTERNAL.remove(m);
			return gone;
		});
		// 外部群れのリーダーが抜けたら選び直す
		if (type == null && !members.isEmpty() && members.get(0) != lastLeader) electLeader();
	}

	public Mob leader() {
		// Throws on an empty pack, so callers check or prune for emptiness first.
		return members.get(0);
	}

	public int size() {
		return members.size();
	}

	public List<Mob> membersView() {
		// Read-only wrapper over the live list, so later joins and prunes show through it.
		return Collections.unmodifiableList(members);
	}

	@Nullable
	public LivingEntity target() {
		return target;
	}

	public void setTarget(@Nullable LivingEntity target) {
		this.target = target;
	}

	// ---- リーダー固有の群れAI ----

	/** 標的を1本に絞る(別世界・対象外・距離喪失で解除)。リーダーのみ呼ぶ。 */
	void leaderTick(ServerLevel level, SmallCrawler leader, BiPredicate<SmallCrawler, LivingEntity> canTarget) {
		// 既存標的の喪失判定
		if (target != null && (target.m_9236_() != level || !canTarget.test(leader, target)
				|| leader.m_20280_(target) > LOSE_RANGE * LOSE_RANGE)) {
			// The target is dropped if it is in another level, fails the predicate, or is more
			// than 32 blocks away (1024 squared).
			target = null;
		}
		// The per-leader offset spreads searches by different leaders across the 40-tick cycle; no
		// new search runs while a target is held or hunts are disabled.
		if (target == null && (leader.f_19797_ + leader.m_19879_()) % SEARCH_EVERY == 0 && !leader.huntsDisabled()) {
			target = search(level, leader, canTarget);
		}
	}

	/** 半径内の最寄り対象。プレイヤーは毎回、Mob は回数分散して重い AABB を軽くする。 */
	@Nullable
	private LivingEntity search(ServerLevel level, SmallCrawler leader, BiPredicate<SmallCrawler, LivingEntity> canTarget) {
		// The try/finally wraps the whole search so the timing and call counters are updated on
		// every return path.
		long t0 = System.nanoTime();
		try {
		LivingEntity best = null;
		// Players and mobs share one best distance, so a mob only wins if no player passed the
		// checks.
		double bestDist = SEARCH_RANGE * SEARCH_RANGE;
		for (ServerPlayer p : level.m_6907_()) {
			double d = p.m_20280_(leader);
			if (d < bestDist && canTarget.test(leader, p) && leader.m_142582_(p)) {
				bestDist = d;
				best = p;
			}
		}
		// A player found within 24 blocks that passes the predicate and the m_142582_ check ends
		// the search before the more costly entity box scan.
		if (best != null) return best;

		// Mob 探索は間引く(負荷を平準化)。
		if ((searchCount++ + leader.m_19879_()) % 5 != 0) return null;
		// The box reaches 24 blocks sideways but only 6 up and down, so mobs on distant floors are
		// not scanned.
		AABB box = leader.m_20191_().m_82377_(SEARCH_RANGE, 6.0, SEARCH_RANGE);
		for (Mob m : level.m_6443_(Mob.class, box, e -> canTarget.test(leader, e))) {
			double d = m.m_20280_(leader);
			if (d < bestDist && leader.m_142582_(m)) {
				bestDist = d;
				best = m;
			}
		}
		return best;
		} finally {
			searchNanos += System.nanoTime() - t0;
			searchCalls++;
		}
	}

	static boolean marching(Mob mob) {
		// Marching is signalled only by the presence of MARCH_KEY in persistent data, not by its
		// value.
		return mob.getPersistentData().m_128441_(MARCH_KEY);
	}

	/** 世界のアンロードで記録を消し、SWEEP_TICKS 毎に空の群れを掃除する。 */
	@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
	public static final class Unload {
		/**
		 * Holds only static event handlers and is never instantiated.
		 */
		private Unload() {}

		@SubscribeEvent
		public static void onLevelUnload(LevelEvent.Unload event) {
			if (event.getLevel() instanceof ServerLevel level) {
				BY_LEVEL.remove(level);
				// External entries for mobs of the unloaded level are removed as well, so no map
				// still points into that level.
				EXTERNAL.keySet().removeIf(m -> m.m_9236_() == level);
			}
		}

		@SubscribeEvent
		public static void onLevelTick(LevelTickEvent.Post event) {
			if (event.getLevel() instanceof ServerLevel level && level.m_46467_() % SWEEP_TICKS == 0L) {
				sweep(level);
			}
		}
	}

	/** 空になった群れを登録解除し、その数を返す。 */
	public static int sweep(ServerLevel level) {
		// Reads without computeIfAbsent, so sweeping a level that has no packs does not create an
		// empty map for it.
		Map<UUID, CrawlerPack> map = BY_LEVEL.get(level);
		if (map == null || map.isEmpty()) return 0;
		int removed = 0;
		// An explicit iterator is used because empty packs are removed while the map is being
		// walked.
		Iterator<CrawlerPack> it = map.values().iterator();
		while (it.hasNext()) {
			CrawlerPack p = it.next();
			p.prune(level);
			if (p.members.isEmpty()) {
				it.remove();
				removed++;
			}
		}
		return removed;
	}

	/** 群れのメンバーがリーダーの周りのスロットへついていくゴール。 */
	static final class FollowGoal extends Goal {
		/**
		 * The timer makes tick recompute only every 10 ticks, or every 3 while walking directly.
		 */
		private final SmallCrawler mob;
		private int timer;

		FollowGoal(SmallCrawler mob) {
			this.mob = mob;
			m_7021_(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean m_8036_() {
			CrawlerPack p = mob.pack();
			// Only non-leaders with no pack target, no target of their own and no march tag
			// follow, so this yields to ChaseGoal and to marching.
			return p != null && p.target == null && p.leader() != mob && !marching(mob)
					&& mob.m_5448_() == null;
		}

		@Override
		public boolean m_8045_() {
			return m_8036_();
		}

		@Override
		public boolean m_183429_() {
			return true;
		}

		@Override
		public void m_8041_() {
			mob.m_21573_().m_26573_();
		}

		@Override
		public void m_8037_() {
			// The first tick after the goal starts may just count down, since the timer is not
			// reset on start.
			if (--timer > 0) return;
			timer = 10;
			CrawlerPack p = mob.pack();
			if (p == null) return;
			Mob leader = p.leader();
			// Ring size grows with the square root of pack size: 9 members gives 1.5 + 3 × 0.6 =
			// 3.3, so the slot sits 3.3 × 0.7 = 2.31 blocks from the leader and the mob stops
			// within 1.65.
			double size = 1.5 + Math.sqrt(p.size()) * 0.6; // 群れが大きい程、輪を広げる
			// 黄金角で各個ばらけたスロット角: 同じ方向へ団子にならない
			double slot = (mob.m_19879_() * 2.399963) % (Math.PI * 2);
			// Each mob's angle depends only on its own m_19879_ value, so its slot stays at a
			// fixed bearing from the leader instead of being shuffled each cycle.
			double tx = leader.m_20185_() + Math.cos(slot) * size * 0.7;
			double tz = leader.m_20189_() + Math.sin(slot) * size * 0.7;
			double dx = tx - mob.m_20185_();
			double dz = tz - mob.m_20189_();
			double d = Math.sqrt(dx * dx + dz * dz);
			// 十分近ければ止まる
			if (d < size * 0.5) {
				// Stopping here keeps settled followers from jittering around their slot.
				mob.m_21573_().m_26573_();
				return;
			}
			// Speed 1.0 above 8 blocks; closer, the mob's stroll speed × 1.3.
			double spd = d > 8.0 ? 1.0 : mob.strollSpeed() * 1.3;
			// 遠いか高さ差がある時は経路に任せ、近く同じ高さなら m_6849_ で直接歩かせる
			if (d > 6.0 || Math.abs(leader.m_20186_() - mob.m_20186_()) > 1.2) {
				// The pathfinder target uses the leader's height, since the slot only fixes x and
				// z.
				mob.m_21573_().m_26519_(tx, leader.m_20186_(), tz, spd);
			} else {
				mob.m_21573_().m_26573_();
				// The path is cleared first so the navigator does not override this direct move
				// order.
				mob.m_21566_().m_6849_(tx, leader.m_20186_(), tz, spd);
				timer = 3; // 歩行中は短周期でスロットを追い直す
			}
		}
	}

	/** 標的を追い、近づいたら飛びかかり点か標的の周りの輪へ直接寄るゴール。 */
	static final class ChaseGoal extends Goal {
		/**
		 * Chase switches to close-in moves within 4 blocks horizontally and less than 1.5 blocks
		 * of height difference.
		 */
		static final double CLOSE = 4.0;
		static final double RING = 0.7;
		private final SmallCrawler mob;
		private int repath;

		ChaseGoal(SmallCrawler mob) {
			this.mob = mob;
			m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean m_8036_() {
			LivingEntity t = mob.m_5448_();
			// Depends only on the mob's own target, so a pack target set by the leader does not
			// start this goal by itself.
			return t != null && t.m_6084_();
		}

		@Override
		public boolean m_8045_() {
			return m_8036_();
		}

		@Override
		public boolean m_183429_() {
			return true;
		}

		@Override
		public void m_8056_() {
			// Zero here makes the first far-range tick request a path at once, since --repath then
			// falls to -1.
			repath = 0;
		}

		@Override
		public void m_8041_() {
			mob.m_21573_().m_26573_();
		}

		@Override
		public void m_8037_() {
			LivingEntity t = mob.m_5448_();
			if (t == null) return;
			double dx = t.m_20185_() - mob.m_20185_();
			double dz = t.m_20189_() - mob.m_20189_();
			if (Math.sqrt(dx * dx + dz * dz) <= CLOSE && Math.abs(t.m_20186_() - mob.m_20186_()) < 1.5) {
				mob.m_21573_().m_26573_();
				// A lunge point from the mob takes priority; the ring move below is only used when
				// it returns null.
				Vec3 lunge = mob.lungePoint(t);
				if (lunge != null) {
					mob.m_21566_().m_6849_(lunge.f_82479_, lunge.f_82480_, lunge.f_82481_, mob.rushSpeed());
					return;
				}
				// 黄金角で標的の周りに散らばる
				double ang = (mob.m_19879_() * 2.399963) % (Math.PI * 2);
				// Ring radius adds half of the target's m_20205_ value: for a value of 0.6 the
				// radius is 0.7 + 0.3 = 1.0.
				double r = RING + t.m_20205_() * 0.5;
				mob.m_21566_().m_6849_(t.m_20185_() + Math.cos(ang) * r, t.m_20186_(),
						t.m_20189_() + Math.sin(ang) * r, mob.rushSpeed());
				return;
			}
			// A new path is only requested when the countdown runs out or m_26571_ reports the
			// current path finished.
			if (--repath > 0 && !mob.m_21573_().m_26571_()) return;
			// The countdown is 10 to 13 ticks, chosen from the low two bits of m_19879_.
			repath = 10 + (mob.m_19879_() & 3); // 個体ごとに再経路の間隔をずらす
			mob.m_21573_().m_5624_(t, mob.rushSpeed());
		}
	}

	// ---- 外部群れ: 任意の Mob を束ねる混成群れ(type なし) ----
	private static final Map<Mob, CrawlerPack> EXTERNAL = new WeakHashMap<>();
	/**
	 * The stored value is the pack UUID; rejoin reads it back after the mob is reloaded.
	 */
	public static final String EXTERNAL_KEY = "ov_pack";

	public static CrawlerPack form(ServerLevel level, List<? extends Mob> mobs) {
		// New external packs get a random UUID and no type, so the rank-based leader rules apply
		// to them.
		CrawlerPack p = obtain(level, UUID.randomUUID(), null);
		for (Mob m : mobs) {
			p.add(m);
			EXTERNAL.put(m, p);
			// The UUID is written so the membership survives saving and can be restored by rejoin.
			m.getPersistentData().m_128362_(EXTERNAL_KEY, p.id);
		}
		if (!p.members.isEmpty()) {
			// Recording the first member as lastLeader stops the next prune or remove from
			// treating it as a leader change.
			p.lastLeader = p.members.get(0);
		}
		return p;
	}

	/** 永続データに記録された群れへ戻す。 */
	public static void rejoin(ServerLevel level, Mob mob) {
		// Mobs without a stored pack UUID are left alone.
		if (!mob.getPersistentData().m_128403_(EXTERNAL_KEY)) return;
		// If no pack with that UUID exists yet, a typeless one is created, so the first mob to
		// rejoin leads it.
		CrawlerPack p = obtain(level, mob.getPersistentData().m_128342_(EXTERNAL_KEY), null);
		p.add(mob);
		// lastLeader is not set here, so the next prune sees it as still null and runs a rank
		// election.
		EXTERNAL.put(mob, p);
	}

	/** 外部群れが行軍中・プレイヤーを狙っている時 true(1tick に1回だけ判定)。 */
	public static boolean inMovingPack(Mob mob) {
		// Only external membership is checked; typed crawler packs never make this true.
		CrawlerPack p = EXTERNAL.get(mob);
		if (p != null && !p.members.isEmpty() && mob.m_9236_() instanceof ServerLevel level) {
			long now = level.m_46467_();
			// The answer is cached per pack for each game tick, so many members asking in the same
			// tick cost one evaluation.
			if (p.movingAt != now) {
				p.movingAt = now;
				Mob leader = p.leader();
				// Moving means the leader marches, the leader targets a player, or any member has
				// a shared live player target.
				p.moving = marching(leader) || leader.m_5448_() instanceof Player || p.sharedTarget(level) != null;
			}
			return p.moving;
		}
		return false;
	}

	/**
	 * Game time at which moving was last computed, which keeps inMovingPack to one evaluation per
	 * tick.
	 */
	private long movingAt = Long.MIN_VALUE;
	private boolean moving;
	@Nullable
	private Mob lastLeader;
	/**
	 * Incremented on every electLeader call, including ones that keep the same leader.
	 */
	public static long leaderChanges;
	/** リーダーがこの距離だけ動いたら向きを更新する。 */
	static final double HEADING_STEP = 3.0;
	/**
	 * Last unit heading along x; headZ starts at 1.0 but both are overwritten on the first heading
	 * call.
	 */
	private double headX;

	static boolean inExternal(Mob mob) {
		return EXTERNAL.containsKey(mob);
	}

	@Nullable
	public static CrawlerPack externalOf(Mob mob) {
		CrawlerPack p = EXTERNAL.get(mob);
		if (p == null) return null;
		if (mob.m_9236_() instanceof ServerLevel level) {
			// Pruning can drop this mob or empty the pack, which is why the map is read again
			// afterwards.
			p.prune(level);
		}
		// Returns null if the prune just removed this mob from the pack.
		return EXTERNAL.get(mob);
	}

	/** 元の群れから抜けさせて外部群れへ加える。格上ならリーダーを選び直す。 */
	public static void addExternal(ServerLevel level, CrawlerPack pack, Mob mob) {
		// The old pack is left first so a mob is never listed in two external packs at once.
		CrawlerPack old = EXTERNAL.get(mob);
		if (old == pack) return;
		if (old != null) {
			old.remove(level, mob);
		}
		if (mob instanceof SmallCrawler crawler) {
			// Crawlers also leave their own typed pack, so they stop following two leaders.
			crawler.leaveOwnPack(level);
		}
		pack.add(mob);
		EXTERNAL.put(mob, pack);
		mob.getPersistentData().m_128362_(EXTERNAL_KEY, pack.id);
		// A first member becomes leader directly; a later member only forces an election if its
		// rank beats the current leader's.
		if (pack.members.size() == 1) {
			pack.lastLeader = mob;
		} else if (rank(mob) < rank(pack.leader())) {
			pack.electLeader();
		}
	}

	public static CrawlerPack formExternal(ServerLevel level, List<? extends Mob> mobs) {
		// Members are added in ascending rank, so the first one added leads and later ones never
		// outrank it, which avoids re-elections while forming.
		CrawlerPack p = obtain(level, UUID.randomUUID(), null);
		List<Mob> sorted = new ArrayList<>(mobs);
		sorted.sort(Comparator.comparingInt(CrawlerPack::rank));
		for (Mob m : sorted) {
			addExternal(level, p, m);
		}
		return p;
	}

	public static void leaveExternal(ServerLevel level, Mob mob) {
		CrawlerPack p = EXTERNAL.get(mob);
		if (p != null) {
			p.remove(level, mob);
		}
		// The map entry and stored UUID are removed even when no pack was found, so a stale tag
		// cannot bring the mob back through rejoin.
		EXTERNAL.remove(mob);
		mob.getPersistentData().m_128473_(EXTERNAL_KEY);
	}

	/** 小さい方の群れを大きい方へ移す。 */
	public static CrawlerPack mergeExternal(ServerLevel level, CrawlerPack a, CrawlerPack b) {
		// Merging a pack with itself is a no-op.
		if (a == b) return a;
		// On equal sizes the first argument is kept.
		CrawlerPack larger = a.size() >= b.size() ? a : b;
		CrawlerPack smaller = larger == a ? b : a;
		// A copy is walked because addExternal removes each mob from the smaller pack's list; once
		// that list empties, remove unregisters the smaller pack.
		for (Mob m : new ArrayList<>(smaller.members)) {
			addExternal(level, larger, m);
		}
		return larger;
	}

	/** 役割の序列(小さいほど前衛)。役割なしは 4。 */
	static int rank(Mob mob) {
		// The role's ordinal is used directly, so declaration order sets precedence and members
		// with no role rank last at 4.
		SpawnTable.Role role = DirectorHooks.roleOf(mob.m_6095_());
		return role == null ? 4 : role.ordinal();
	}

	public int[] roleCounts() {
		// Only ranks 0 to 3 are counted; role-less members (rank 4) are left out.
		int[] counts = new int[4];
		for (Mob m : members) {
			int r = rank(m);
			if (r < 4) {
				counts[r]++;
			}
		}
		return counts;
	}

	/** 序列が最も小さいメンバーを先頭(リーダー)へ移す。 */
	void electLeader() {
		if (members.isEmpty()) return;
		// Ties go to the earliest index, and the scan stops at the first rank 0 because nothing
		// can beat it: ranks [2,4,1,0] pick index 3, which is swapped to the front.
		int best = 0;
		int bestRank = Integer.MAX_VALUE;
		for (int i = 0; i < members.size(); i++) {
			int r = rank(members.get(i));
			if (r < bestRank) {
				best = i;
				bestRank = r;
				if (r == 0) break;
			}
		}
		if (best != 0) {
			Collections.swap(members, 0, best);
		}
		// Recording the new leader here is what lets prune and remove spot the next leader change.
		lastLeader = members.get(0);
		leaderChanges++;
	}

	/** リーダーが前回の向き更新地点から HEADING_STEP 未満しか動いていない時 true。 */
	boolean leaderIdle(Mob leader) {
		// Reports false until heading has been called once, so a fresh pack is never treated as
		// idle.
		if (Double.isNaN(headAtX)) return false;
		double dx = leader.m_20185_() - headAtX;
		double dz = leader.m_20189_() - headAtZ;
		return dx * dx + dz * dz < HEADING_STEP * HEADING_STEP;
	}

	/** 群れの進行方向(単位ベクトル x, z)。最初は向き、その後は移動方向から求める。 */
	double[] heading(Mob leader) {
		if (Double.isNaN(headAtX)) {
			// The first heading comes from the leader's yaw in radians; after that only movement
			// updates it.
			float yaw = leader.m_146908_() * Mth.DEG_TO_RAD;
			headX = -Mth.m_14031_(yaw);
			headZ = Mth.m_14089_(yaw);
			headAtX = leader.m_20185_();
			headAtZ = leader.m_20189_();
		}
		double dx = leader.m_20185_() - headAtX;
		double dz = leader.m_20189_() - headAtZ;
		double sq = dx * dx + dz * dz;
		// The heading is only recomputed after 3 blocks of travel: moving by (3, 4) gives length 5
		// and heading (0.6, 0.8), and the anchor moves to the new spot.
		if (sq >= HEADING_STEP * HEADING_STEP) {
			double len = Math.sqrt(sq);
			headX = dx / len;
			headZ = dz / len;
			headAtX = leader.m_20185_();
			headAtZ = leader.m_20189_();
		}
		return new double[]{headX, headZ};
	}

	private double headZ = 1.0;
	/**
	 * NaN marks that no heading has been taken yet; heading and leaderIdle both test for it.
	 */
	private double headAtX = Double.NaN;
	private double headAtZ;

	/** メンバーの誰かが狙っている生存プレイヤー(クリエイティブ・観戦を除く)。1tick に1回だけ判定。 */
	@Nullable
	LivingEntity sharedTarget(ServerLevel level) {
		long now = level.m_46467_();
		// The result is cached per game tick, so callers in the same tick get the first answer
		// even if targets changed since.
		if (now == sharedAt) return shared;
		sharedAt = now;
		shared = null;
		for (Mob m : members) {
			LivingEntity t = m.m_5448_();
			// The first member in list order with a qualifying player target wins, so the leader's
			// target is preferred when it qualifies.
			if (t instanceof Player player && player.m_6084_() && !player.m_7500_() && !player.m_5833_()) {
				shared = t;
				break;
			}
		}
		return shared;
	}

	private long sharedAt = Long.MIN_VALUE;
	@Nullable
	private LivingEntity shared;
	public static long pathCalls;
	public static long steerCalls;
	public static long idleSkips;
	public static long flowSteers;

	public static String externalStats() {
		// Identity set because many EXTERNAL entries share one pack and each pack must be counted
		// once.
		Set<CrawlerPack> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		int followers = 0;
		int near = 0;
		int largest = 0;
		double sum = 0.0;
		double max = 0.0;
		// A copy of the values is iterated so the weak map can change without breaking the loop.
		for (CrawlerPack p : new ArrayList<>(EXTERNAL.values())) {
			if (!seen.add(p) || p.members.isEmpty()) continue;
			largest = Math.max(largest, p.size());
			Mob leader = p.leader();
			for (Mob m : p.members) {
				if (m == leader || !m.m_6084_()) continue;
				// A follower counts as near when within 12 blocks of its leader; dead members are
				// skipped.
				double d = m.m_20270_(leader);
				followers++;
				sum += d;
				max = Math.max(max, d);
				if (d <= 12.0) {
					near++;
				}
			}
		}
		return String.format(Locale.ROOT,
				"\u5916\u306e\u7fa4\u308c %d\u30fb\u5f8c\u7d9a %d(\u5148\u5c0e\u5f79\u304b\u3089 12 \u4ee5\u5185 %d)\u30fb\u8ddd\u96e2 \u5e73\u5747 %.1f\u30fb\u6700\u5927 %.1f\u30fb\u3044\u3061\u3070\u3093\u5927\u304d\u3044\u7fa4\u308c %d\u30fb\u5148\u5c0e\u5f79\u306e\u4ea4\u4ee3 %d\u30fb\u5f8c\u7d9a\u306e\u7d4c\u8def %d\u30fb\u771f\u3063\u76f4\u3050 %d\u30fb\u6b62\u307e\u3063\u3066\u3044\u305f %d",
				seen.size(), followers, near, followers > 0 ? sum / followers : 0.0, max, largest,
				leaderChanges, pathCalls, steerCalls, idleSkips);
	}

	public static boolean anchored(Mob mob) {
		// Such mobs are pulled out of their external pack by ExternalFollowGoal's start check.
		return mob instanceof GestatrixEntity g && g.state() != 0;
	}

	/** 外部群れのメンバーを、リーダーの進行方向に対する役割ごとのスロットへ並ばせるゴール。 */
	public static final class ExternalFollowGoal extends Goal {
		/**
		 * Direct walking is used up to 10 blocks from the slot with at most 1.5 blocks of height
		 * difference; beyond that, flow steering or pathing takes over.
		 */
		static final double PATH_FAR = 10.0;
		static final double STEP_DY = 1.5;
		/**
		 * Inside 10 blocks of its own target a follower stops following so its attack goals can
		 * run.
		 */
		static final double ENGAGE = 10.0;
		static final double SETTLED = 2.0;
		static final double IDLE_NEAR = 8.0;
		static final int STEER_EVERY = 4;
		static final int REPATH = 30;
		static final int FLOW_BEHIND = 40;
		/**
		 * Flow steering state kept between ticks so it can be re-applied on the three in-between
		 * ticks.
		 */
		private final FlowFields.Steer flow = new FlowFields.Steer();
		private boolean direct;
		private double directX;
		private double directZ;
		private double directSpeed;
		private final PathfinderMob mob;
		private int timer;
		private int repath;

		public ExternalFollowGoal(PathfinderMob mob) {
			this.mob = mob;
			m_7021_(EnumSet.of(Flag.MOVE));
		}

		@Override
		public boolean m_8036_() {
			// externalOf prunes, so a dead leader is replaced before the leader check below.
			CrawlerPack p = externalOf(mob);
			if (p == null || p.members.isEmpty()) return false;
			if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
			if (anchored(mob)) {
				// Anchored mobs leave the pack here, as a side effect of the start check.
				leaveExternal(level, mob);
				return false;
			}
			LivingEntity t = mob.m_5448_();
			if (t == null) {
				// 群れの誰かが狙うプレイヤーを引き継ぐ
				LivingEntity shared = p.sharedTarget(level);
				if (shared != null && mob.m_6779_(shared)) {
					// Adopting the shared player target happens even if this check then returns
					// false, so engaging members pick up the pack's player.
					mob.m_6710_(shared);
					t = shared;
				}
			}
			Mob leader = p.leader();
			if (leader == mob) return false;
			if (t != null && mob.m_20280_(t) < ENGAGE * ENGAGE) return false; // 交戦距離では攻撃AIに任せる
			// A marching follower only follows while its leader is marching too.
			return !marching(mob) || marching(leader);
		}

		@Override
		public boolean m_8045_() {
			return m_8036_();
		}

		@Override
		public boolean m_183429_() {
			return true;
		}

		@Override
		public void m_8056_() {
			timer = 0;
			repath = 0;
		}

		@Override
		public void m_8041_() {
			if (mob instanceof ArboraEntity a) {
				// This entity type stops through its own mover instead of the navigator.
				a.mover().stop();
			} else {
				mob.m_21573_().m_26573_();
			}
		}

		/** 役割ごとの前後(fwd)・左右(side)オフセットを進行方向へ回した、follower のスロット座標(x, z)。 */
		static double[] slot(CrawlerPack pack, Mob leader, Mob follower, int size) {
			// Slot spacing grows with pack size: 16 members gives 1.6 + 4 × 0.35 = 3.0.
			double spacing = 1.6 + Math.sqrt(size) * 0.35;
			// The unsigned shift leaves h non-negative, so h % 5, h % 4 and h % 3 give fixed
			// per-mob offsets from 0 upward.
			int h = follower.m_19879_() * -1640531535 >>> 8;
			double fwd;
			double side;
			switch (rank(follower)) {
				case 0:
					// Rank 0 goes ahead of the leader: with spacing 3.0 it sits 4.5 forward and -6
					// to 6 sideways.
					fwd = 1.5 * spacing;
					side = (h % 5 - 2) * spacing;
					break;
				case 1:
					// Rank 1 trails 2.5 or 3.5 spacings behind, spread over four lanes.
					fwd = -2.5 * spacing - h % 2 * spacing;
					side = (h % 4 - 1.5) * spacing;
					break;
				case 3:
					fwd = -1.5 * spacing;
					side = (h % 3 - 1) * 0.8 * spacing;
					break;
				default:
					fwd = (h % 3 - 1) * spacing;
					// Role-less and rank-2 members flank on a side picked by h's lowest bit, 2.5
					// or 3.5 spacings out.
					side = ((h & 1) == 0 ? 1 : -1) * (2.5 + (h >> 1) % 2) * spacing;
					break;
			}
			double[] head = pack.heading(leader);
			double hx = head[0];
			double hz = head[1];
			// fwd and side are rotated into world x and z; with heading (0, 1) the slot is at
			// leader x − side and leader z + fwd.
			return new double[]{leader.m_20185_() + hx * fwd - hz * side, leader.m_20189_() + hz * fwd + hx * side};
		}

		@Override
		public void m_8037_() {
			if (--timer > 0) {
				// 間の tick は前回の舵取りを掛け直す
				if (flow.active()) {
					// Between the 4-tick decisions the last flow step or direct move is re-issued
					// so the move control keeps its order.
					flow.reapply(mob);
				} else if (direct) {
					mob.m_21566_().m_6849_(directX, mob.m_20186_(), directZ, directSpeed);
				}
				return;
			}
			// Each decision cycle first drops the last direct move and pauses the flow, then picks
			// again.
			timer = STEER_EVERY;
			direct = false;
			flow.pause();
			CrawlerPack p = externalOf(mob);
			if (p == null || p.members.isEmpty()) return;
			Mob leader = p.leader();
			double[] s = slot(p, leader, mob, p.size());
			double dx = s[0] - mob.m_20185_();
			double dz = s[1] - mob.m_20189_();
			double d = Math.sqrt(dx * dx + dz * dz);
			double dy = Math.abs(leader.m_20186_() - mob.m_20186_());
			if (mob instanceof ArboraEntity a) {
				// Followers move unless within 2 blocks of the slot, or the leader is idle and
				// they are near: for 9 members, near means under 8 + 3 × 1.5 = 12.5 blocks.
				if (!(d < SETTLED)
						&& (!p.leaderIdle(leader) || !(mob.m_20270_(leader) < IDLE_NEAR + Math.sqrt(p.size()) * 1.5))) {
					if (--repath <= 0) {
						// Mover requests are limited to once every 3 decision cycles, that is
						// every 12 ticks.
						repath = 3;
						a.mover().moveTo(new Vec3(s[0], leader.m_20186_(), s[1]), d > 8.0 ? 1.0 : 0.8, 1.0);
					}
				} else {
					a.mover().stop();
				}
				return;
			}
			double toLeader = mob.m_20270_(leader);
			if (!(d < SETTLED)
					&& (!p.leaderIdle(leader) || !(toLeader < IDLE_NEAR + Math.sqrt(p.size()) * 1.5) || !(dy <= STEP_DY))) {
				// Speed is 1.0 when more than 6 blocks from the slot, otherwise 0.8.
				double spd = d > 6.0 ? 1.0 : 0.8;
				// 近く段差もなければ直接歩かせる
				if (!(d > PATH_FAR) && !(dy > STEP_DY)) {
					mob.m_21573_().m_26573_();
					// The direct target keeps the mob's own height, since this branch only runs
					// when height differs by at most 1.5.
					mob.m_21566_().m_6849_(s[0], mob.m_20186_(), s[1], spd);
					direct = true;
					directX = s[0];
					directZ = s[1];
					directSpeed = spd;
					steerCalls++;
					return;
				}
				// 行軍中は行軍目標への流れ場で舵を取る
				Vec3 march = marching(leader) ? PlantMarch.target(leader) : null;
				// The flow field is used only while the leader marches and has a march target;
				// success resets repath so pathing is asked for at once if the flow stops
				// applying.
				if (march != null && flow.steer(mob, march.f_82479_, march.f_82481_, spd, FLOW_BEHIND, leader)) {
					repath = 0;
					flowSteers++;
					return;
				}
				if (--repath <= 0 || mob.m_21573_().m_26571_()) {
					// Pathing repeats every 7 decision cycles (28 ticks), or sooner once m_26571_
					// reports the path done.
					repath = 7;
					mob.m_21573_().m_26519_(s[0], leader.m_20186_(), s[1], spd);
					pathCalls++;
				}
				return;
			}
			// スロットに居る・リーダーが止まっていて近い時は止まる
			if (!mob.m_21573_().m_26571_()) {
				// The navigator is only stopped when it still has work, so repeated idle cycles do
				// not issue stop calls.
				mob.m_21573_().m_26573_();
			}
			idleSkips++;
		}
	}
}
