/*
 * Keeps large groups of enemies as points in saved data that hold a head count per entity type,
 * and turns them into real mobs only near players. onServerTick runs three phases, each on its own
 * tick interval. move advances each swarm toward its target and drops swarms that have expired or
 * finished retreating. materialize spawns mobs from swarms within range of a player, limited by a
 * real-mob budget. dematerialize folds far-away marching mobs, and stationed unit mobs, back into
 * swarms. Swarms with front >= 0 are units, which survive at zero heads. A per-front index is
 * rebuilt lazily from a static layoutVersion, and each swarm's paid amount shrinks and grows in
 * proportion to its heads.
 */
package com.veltera.overgrownvegetation.horde;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.PerfTable;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.director.LargeRaids;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerPack;
import com.veltera.overgrownvegetation.front.UnitTerrain;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.spawn.DirectorHooks;
import com.veltera.overgrownvegetation.spawn.EnemySpawns;
import com.veltera.overgrownvegetation.spawn.PlantMarch;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * 仮想の群れ —— 多数の敵を Entity にせず、種類ごとの頭数だけで動かす。
 * <p>プレイヤーの近くに来た群れだけを本物にし、遠く離れた本物は群れに戻す。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VirtualHordes extends OvSavedData {

    /**
     * Key under which get stores and finds this data.
     */
    public static final String ID = "overgrown_vegetation_virtual_hordes";
    /** 群れから出た本物に付く EntityTag。 */
    public static final String TAG = "ov_virtual_horde";
    /**
     * Persistent-data key that stores the swarm's extraTag on each real mob. dematerialize reads
     * it back to find a matching swarm and to spot raid mobs.
     */
    static final String EXTRA_KEY = TAG + "_tag";
    /**
     * Holds the raid generation as a double. ofLiveRaid compares it to the live generation with
     * exact equality.
     */
    static final String RAID_KEY = TAG + "_raid";

    /** ゲームテスト用: {@code null} = ForestDirector から読む、それ以外 = その値を襲撃の世代として使う。 */
    @Nullable
    public static Double raidForTests;

    /**
     * Squared in dematerialize: a marching mob within this many blocks of its march target is
     * never folded back.
     */
    static final double KEEP_NEAR_TARGET = 48.0;
    /**
     * Radius within which a folded-back mob joins an existing swarm instead of starting a new one.
     */
    static final double MERGE_BLOCKS = 24.0;
    /**
     * move treats a swarm this close to its target as arrived.
     */
    static final double ARRIVE_BLOCKS = 8.0;
    /**
     * Base sideways shift after a failed placement. It is multiplied by the failure count, so each
     * retry moves farther out.
     */
    static final double NUDGE_BLOCKS = 8.0;
    /**
     * Per-swarm head cap, enforced by addHeads, spawn, absorb, returnToUnit and the per-type clamp
     * in load.
     */
    public static final int MAX_SWARM = 512;

    /** 進行中の大襲撃の世代。襲撃が無ければ NaN。 */
    static double liveRaid(ServerLevel level) {
        // The test override is returned as is, NaN included.
        if (raidForTests != null) return raidForTests;
        ForestDirector director = ForestDirector.get(level);
        // The generation is the tick the director entered LARGE mood. Two raids therefore differ
        // by start time, and the result is NaN unless the mood is LARGE and a raid target exists.
        return director.mood() == ForestDirector.Mood.LARGE
                && LargeRaids.target(level) != null
                ? director.moodSince() : Double.NaN;
    }

    /** 襲撃の世代を載せて襲撃側の敵を作る(ゲームテスト用)。 */
    public static void markRaidAttackerForTests(Mob attacker, double raid, int targetBaseId, double tx, double tz) {
        // The same literal tag marks raid swarms in onServerTick, materialize and dematerialize.
        String tag = "ov_large_raid";
        attacker.m_20049_(TAG);
        attacker.m_20049_(tag);
        attacker.getPersistentData().m_128359_(EXTRA_KEY, tag);
        attacker.getPersistentData().m_128347_(RAID_KEY, raid);
        // Starts the same march that real raid mobs get, so dematerialize treats the attacker like
        // one.
        VirtualHordes.marchTo(attacker, targetBaseId, tx, tz);
    }

    /** 襲撃の印を持つ個体が、いま進行中の襲撃に属するか。 */
    static boolean ofLiveRaid(Mob mob, double live) {
        if (Double.isNaN(live)) return false;                               // 襲撃は無い
        CompoundTag d = mob.getPersistentData();
        // A mob with no stamped generation counts as part of any live raid.
        return !d.m_128441_(RAID_KEY) || d.m_128459_(RAID_KEY) == live;     // 印なし、または印が今の世代
    }

    /**
     * New data comes from the no-argument constructor and stored data from load. The provider
     * argument is ignored.
     */
    public static final OvSavedData.Factory<VirtualHordes> FACTORY = new OvSavedData.Factory<>(VirtualHordes::new,
            (tag, provider) -> load(tag), null);

    /**
     * When non-null, each {x, z} entry stands for a player in both nearest-player lookups.
     * Spectator filtering is skipped in that mode.
     */
    public static List<double[]> playersForTests;
    /**
     * When non-null, replaces the REAL_CAP difficulty value in materialize.
     */
    public static Integer realCapForTests;
    /** ゲームテスト中も定期処理を走らせる。 */
    public static boolean tickInGameTests;
    /**
     * Static counters shared by every instance. They are never saved and are only reported by
     * describe.
     */
    public static long materialized, dematerialized, placeFailures, expired, retreated;
    /** 定期処理の所要時間 (ナノ秒) と回数。 */
    public static long moveNanos, moveRuns, materializeNanos, maxMaterializeNanos, runs;

    /**
     * One moving point that holds heads per type. The same class serves plain swarms (front -1)
     * and units (front >= 0), and unit-only fields are saved only for the latter.
     */
    public static final class Swarm {
        final long id;
        double x, y, z;
        /**
         * Unit heading, starting at (1, 0). faceTarget leaves it unchanged when the target is
         * within 1.0E-3, so a swarm sitting on its target keeps its last heading.
         */
        float dirX = 1F, dirZ;
        double speed;
        int baseId;
        double tx, tz;
        double originX, originZ;               // 生まれた場所。撤退の行き先
        boolean retreating;
        final String extraTag;
        /**
         * Insertion order decides which types takeHeads, materializeOne and materialize use first.
         */
        final LinkedHashMap<ResourceLocation, Integer> counts = new LinkedHashMap<>();
        /** 到着した tick。-1 = まだ。 */
        long arrivedAt = -1L;
        /** 本物にできなかった回数。 */
        int failures;
        /** 本物にできる順番が来るまで歩かせない。 */
        boolean waiting;
        /** 配置の通し番号。本物にするたびに進む。 */
        int firstIndex;

        /**
         * The birth point becomes the origin that retreatTag sends the swarm back to.
         */
        Swarm(long id, double x, double y, double z, double speed, int baseId, double tx, double tz, String extraTag) {
            this.id = id; this.x = x; this.y = y; this.z = z;
            this.speed = speed; this.baseId = baseId; this.tx = tx; this.tz = tz;
            this.extraTag = extraTag;
            originX = x; originZ = z;
            faceTarget();
        }

        public long id() { return id; }

        public double x() { return x; }

        public double y() { return y; }

        public double z() { return z; }

        public float dirX() { return dirX; }

        public float dirZ() { return dirZ; }

        public int firstIndex() { return firstIndex; }

        /**
         * Reports 0 while blocked or after arrival, so callers see a stopped swarm even though the
         * stored speed is kept.
         */
        public double speed() { return waiting || arrivedAt >= 0 ? 0d : speed; }

        public Map<ResourceLocation, Integer> counts() { return counts; }

        /**
         * Sums all types on every call; there is no cached total.
         */
        public int size() { int n = 0; for (int c : counts.values()) n += c; return n; }

        void add(ResourceLocation type, int count) { counts.merge(type, count, Integer::sum); }

        /** 目的地の方へ向きを更新する。 */
        void faceTarget() {
            double ex = tx - x, ez = tz - z;
            double d = Math.sqrt(ex * ex + ez * ez);
            // Skipped near zero distance to avoid dividing by a tiny length.
            if (d > 1.0E-3) { dirX = (float) (ex / d); dirZ = (float) (ez / d); }
        }

        /** 頭数を足す。合計 MAX_SWARM を超えない分だけ足し、足せた頭数を返す。 */
        public int addHeads(ResourceLocation type, int n, double paidEach) {
            // Clamps to the space left: size 500 and n 20 give m 12, and a negative n gives 0.
            int m = Math.max(0, Math.min(n, MAX_SWARM - size()));
            if (m <= 0) return 0;
            add(type, m);
            // Paid grows only for the heads actually added.
            paid += paidEach * m;
            return m;
        }

        /** 動かせる頭数を最大 n 取り出す。STATIONARY の型は残す。 */
        public LinkedHashMap<ResourceLocation, Integer> takeHeads(int n) {
            // Walks types in insertion order, skipping STATIONARY ones. For counts {a:3, b:5} and
            // n 4, it takes a fully and 1 of b, returning {a:3, b:1}.
            var out = new LinkedHashMap<ResourceLocation, Integer>();
            int total = size();
            if (n <= 0 || total <= 0) return out;
            int left = Math.min(n, total);
            int want = left;
            var it = counts.entrySet().iterator();
            while (it.hasNext() && left > 0) {
                var e = it.next();
                if (VirtualHordes.STATIONARY.test(e.getKey())) continue;
                int k = Math.min(left, e.getValue());
                e.setValue(e.getValue() - k);
                out.merge(e.getKey(), k, Integer::sum);
                left -= k;
                if (e.getValue() <= 0) it.remove();
            }
            // 取り出した割合だけ支払い済みの額を減らす
            paid -= paid * (want - left) / total;
            return out;
        }

        /**
         * 指定した型だけを取り出す。{@link #takeHeads(int)} と違い STATIONARY の型も取り出せる。
         */
        public int takeHeadsOf(ResourceLocation type, int n) {
            // The count is clamped to what the type holds. total is read before removal, so 2 of
            // 10 heads with paid 50 leaves paid 40.
            int have = counts.getOrDefault(type, 0);
            int k = Math.min(have, Math.max(0, n));
            if (k <= 0) return 0;
            int total = size();
            if (have - k <= 0) counts.remove(type);
            else counts.put(type, have - k);
            paid -= paid * k / total;
            return k;
        }

        /** 新しい任務と目的地を与える。 */
        public void assign(UnitPurpose p, double tx, double tz, long now) {
            // purposeSince resets only when the purpose actually changes, so reassigning the same
            // purpose keeps its start tick.
            if (p != purpose) purposeSince = now;
            purpose = p;
            this.tx = tx; this.tz = tz;
            // Clearing arrival lets move advance the swarm again. Any retreat in progress is also
            // cancelled.
            arrivedAt = -1L; retreating = false;
            faceTarget();
        }

        /** 支払い済みの額を増減する (0 未満にはしない)。 */
        public void paidAdd(double delta) { paid = Math.max(0d, paid + delta); }

        public void setFront(int id) {
            // A front change bumps layoutVersion so that ofFront rebuilds its index. Writing the
            // field directly would leave the index stale.
            if (front != id) layoutChanged();
            front = id;
        }

        public void setHunt(@Nullable UUID hunt) { this.hunt = hunt; }

        /**
         * Changing the base does not affect the front index, so no layout bump is needed.
         */
        public void setBase(int base) { baseId = base; }
        public boolean arrived() { return arrivedAt >= 0; }
        public boolean retreating() { return retreating; }
        public boolean blocked() { return waiting; }

        /** 属する前線。-1 = 部隊ではない群れ。 */
        int front = -1;
        /**
         * Default purpose for a plain swarm. materialize uses purpose.marches to order swarms and
         * to decide whether spawned mobs march.
         */
        UnitPurpose purpose = UnitPurpose.MARCH;
        /** 群れ全体の支払い済みの額。 */
        double paid;
        /**
         * Saved only for units, like the other unit-only fields.
         */
        @Nullable
        UUID hunt;
        /** 今の任務に就いた tick。 */
        long purposeSince;

        public UnitPurpose purpose() { return purpose; }
        public int front() { return front; }
        public boolean unit() { return front >= 0; }
        public double paid() { return paid; }
        @Nullable
        public UUID hunt() { return hunt; }

        public long purposeSince() { return purposeSince; }

        public int baseId() { return baseId; }

        public double tx() { return tx; }

        public double tz() { return tz; }
    }

    /**
     * List order matters: materialize keeps it within each purpose group, and dematerialize merges
     * into the first matching swarm.
     */
    private final List<Swarm> swarms = new ArrayList<>();
    /**
     * Next swarm id. load moves it past every loaded id so new ids never collide.
     */
    private long nextId = 1L;
    /** 群れの並びや前線が変わるたびに上がる版。 */
    private static long layoutVersion;

    /**
     * The data lives on the level from m_129783_, which onServerTick also uses as the working
     * level.
     */
    public static VirtualHordes get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public List<Swarm> swarms() { return swarms; }

    /**
     * Starts at -1 so the first ofFront call always builds, because layoutVersion starts at 0 and
     * only rises.
     */
    private long frontIndexVersion = -1L;
    private final Int2ObjectOpenHashMap<List<Swarm>> byFront = new Int2ObjectOpenHashMap<>();

    static void layoutChanged() { layoutVersion++; }

    /** 前線に属する群れの一覧。版が変わっていれば索引を作り直す。 */
    public List<Swarm> ofFront(int frontIndex) {
        // The rebuild groups every swarm, including plain swarms under key -1.
        if (frontIndexVersion != layoutVersion) {
            byFront.clear();
            for (Swarm s : swarms)
                byFront.computeIfAbsent(s.front, k -> new ArrayList<>()).add(s);
            frontIndexVersion = layoutVersion;
        }
        List<Swarm> hit = byFront.get(frontIndex);
        hit = hit == null ? List.of() : hit;
        // ゲームテストでは索引を全件走査と照らし合わせる
        if (ServerLifecycleHooks.getCurrentServer() instanceof GameTestServer) {
            List<Swarm> reference = new ArrayList<>();
            for (Swarm s : swarms) if (s.front == frontIndex) reference.add(s);
            if (!reference.equals(hit)) throw new IllegalStateException("前線 " + frontIndex + " の部隊の索引が食い違う: 索引 " + hit.size() + " / 全部 " + reference.size());
        }
        // Returns a read-only view. append replaces lists instead of mutating them, so views
        // handed out earlier never change underneath callers.
        return Collections.unmodifiableList(hit);
    }

    private void append(Swarm swarm) {
        // 索引が最新なら作り直さずに足す
        boolean fresh = frontIndexVersion == layoutVersion;
        swarms.add(swarm);
        layoutChanged();
        if (fresh) {
            List<Swarm> was = byFront.get(swarm.front);
            // Builds a copy instead of adding in place, so lists already returned by ofFront stay
            // as they were.
            List<Swarm> grown = was == null ? new ArrayList<>(1) : new ArrayList<>(was.size() + 1);
            if (was != null) grown.addAll(was);
            grown.add(swarm);
            byFront.put(swarm.front, grown);
            // Marks the patched index as current again after the bump.
            frontIndexVersion = layoutVersion;
        }
    }

    /** 世界難易度で VIRTUAL_HORDES が有効なとき動く。 */
    public static boolean enabled() {
        return WorldDifficultyData.onCurrent(DifficultySetting.VIRTUAL_HORDES);
    }

    /** 群れに入れられる型か。 */
    public static boolean allowed(EntityType<?> type) {
        // Accepts types that DirectorHooks reports as marchable, plus the entity type of any
        // G1Species value.
        if (DirectorHooks.marchable(type)) return true;
        for (G1Species s : G1Species.values())
            if (s.entityType() == type) return true;
        return false;
    }

    /** 仮想の上限までの残り頭数。 */
    public int room() {
        // Caps the sum of heads across all swarms. When the count is over the cap, room is 0
        // rather than negative.
        int cap = (int) Math.round(WorldDifficultyData.ofCurrent(DifficultySetting.VIRTUAL_CAP));
        return Math.max(0, cap - virtualHeads());
    }

    /**
     * 群れを作る。入れられた頭数が 0 なら作らずに null を返す。
     */
    @Nullable
    public Swarm spawn(double x, double y, double z, int baseId, double tx, double tz, String extraTag, Map<EntityType<?>, Integer> mix) {
        // left is min(MAX_SWARM, room()). With room 100 and mix {a:80, b:50}, a gets 80 and b 20,
        // and the loop stops at the first type that would get nothing.
        PerfTable perf = DesignData.perf();
        Swarm s = new Swarm(nextId++, x, y, z, perf.virtualSpeed, baseId, tx, tz, extraTag == null ? "" : extraTag);
        int placed = 0, left = Math.min(MAX_SWARM, room());
        for (Map.Entry<EntityType<?>, Integer> e : mix.entrySet()) {
            // Types that are not allowed, and non-positive counts, are skipped without using any
            // room.
            if (!allowed(e.getKey()) || e.getValue() <= 0) continue;
            int put = Math.min(e.getValue(), left - placed);
            if (put <= 0) break;
            s.add(BuiltInRegistries.f_256780_.m_7981_(e.getKey()), put);
            placed += put;
        }
        // Nothing is stored in this case, although an id has already been used up.
        if (placed == 0) return null;
        append(s);
        m_77762_();
        return s;
    }

    /** 本物にしない型。 */
    public static Predicate<ResourceLocation> STATIONARY = id -> false;

    /**
     * The swarm id is stored on unit mobs. dematerialize uses its presence to spot them, and
     * returnToUnit uses its value to find the unit.
     */
    public static final String UNIT_KEY = "ov_unit";
    public static final String FRONT_KEY = "ov_unit_front";
    static final String PURPOSE_KEY = "ov_unit_purpose";

    /**
     * 空の部隊を 1 つ作る。到着済みの状態で始まる。
     */
    public Swarm newUnit(double x, double y, double z, int front, UnitPurpose purpose, long now) {
        // Target equals position and baseId is -1. Setting arrivedAt to now makes move skip the
        // unit until assign or redirect gives it a target.
        Swarm s = new Swarm(nextId++, x, y, z, DesignData.front().unitSpeed, -1, x, z, "");
        s.front = front; s.purpose = purpose; s.purposeSince = now;
        s.arrivedAt = now;
        append(s);
        m_77762_();
        return s;
    }

    /** 群れから 1 体だけ指定の場所に作る。ワールドには加えない。 */
    @Nullable
    public Mob materializeOne(ServerLevel level, Swarm swarm, BlockPos pos, RandomSource random) {
        // Uses the first type with heads. If creation fails it returns null and leaves counts
        // untouched, and the caller must add the returned mob to the world.
        for (Map.Entry<ResourceLocation, Integer> entry : swarm.counts.entrySet()) {
            if (entry.getValue() <= 0) continue;
            Mob mob = EnemySpawns.create(level, BuiltInRegistries.f_256780_.m_7745_(entry.getKey()), pos,
                    MobSpawnType.EVENT, random);
            if (mob == null) return null;
            mob.m_20049_(TAG);
            mob.getPersistentData().m_128359_(EXTRA_KEY, swarm.extraTag);
            mob.getPersistentData().m_128356_(UNIT_KEY, swarm.id);
            mob.getPersistentData().m_128405_(FRONT_KEY, swarm.front);
            mob.getPersistentData().m_128359_(PURPOSE_KEY, swarm.purpose.name());
            int size = swarm.size();
            // The mob gets an equal share computed before the decrement: paid 30 over 3 heads
            // gives the mob 10 and leaves the swarm 20.
            if (size > 0) ForestEconomy.markPaid(mob, swarm.paid / size);
            swarm.paid -= size > 0 ? swarm.paid / size : 0.0;
            entry.setValue(entry.getValue() - 1);
            // Removes the emptied type so counts never keeps zero entries.
            swarm.counts.values().removeIf(count -> count <= 0);
            m_77762_();
            return mob;
        }
        return null;
    }

    /** 本物の 1 体を群れに吸い込んで消す。群れが満員なら false。 */
    public boolean absorb(ServerLevel level, Swarm swarm, Mob mob) {
        // A full swarm leaves the mob fully untouched.
        if (swarm.size() >= MAX_SWARM) return false;
        swarm.add(BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()), 1);
        swarm.paid += ForestEconomy.paid(mob);
        // The mob's paid value has just moved to the swarm, and this removes the ov_paid entry
        // from its data.
        mob.getPersistentData().m_128473_("ov_paid");
        // Leaves its crawler pack before being discarded.
        if (CrawlerPack.externalOf(mob) != null) CrawlerPack.leaveExternal(level, mob);
        mob.m_146870_();
        m_77762_();
        return true;
    }

    public void removeUnit(Swarm swarm) {
        // Bumps the layout and saves only if the swarm was actually present.
        if (swarms.remove(swarm)) {
            layoutChanged();
            m_77762_();
        }
    }

    public void touch() {
        m_77762_();
    }

    @Nullable
    public Swarm byId(long id) {
        // Linear scan over every swarm.
        for (Swarm s : swarms) if (s.id == id) return s;
        return null;
    }

    /** 群れの目的地を差し替える。見つからなければ false。 */
    public boolean redirect(long id, int baseId, double tx, double tz) {
        Swarm s = byId(id);
        if (s == null) return false;
        s.baseId = baseId;
        s.tx = tx; s.tz = tz;
        s.arrivedAt = -1L;
        s.retreating = false;
        s.faceTarget();
        m_77762_();
        return true;
    }

    public static int retreat(ServerLevel level, String extraTag) {
        return get(level.m_7654_()).retreatTag(extraTag);
    }

    /** 指定のタグの群れを生まれた場所へ引き返させる。 */
    public int retreatTag(String extraTag) {
        int count = 0;
        for (Swarm s : swarms) {
            // Swarms already retreating are skipped, so the count covers only newly turned swarms
            // and repeated calls change nothing.
            if (s.extraTag.equals(extraTag) && !s.retreating) {
                s.retreating = true;
                s.tx = s.originX; s.tz = s.originZ;
                s.arrivedAt = -1L;
                s.faceTarget();
                ++count;
            }
        }
        if (count > 0) m_77762_();
        return count;
    }

    /**
     * Parasitized monsters carry their own march state; all other mobs go through PlantMarch.
     * marching, marchTarget and marchBase split the same way.
     */
    static void beginMarch(Mob who, int baseId, double tx, double tz) {
        if (who instanceof AbstractParasitizedMonster parasitized)
            parasitized.march().beginTo(tx, tz, baseId);
        else PlantMarch.begin(who, baseId, tx, tz);
    }

    /** 外部用: 指定の個体に進軍を始めさせる。 */
    public static void marchTo(Mob who, int baseId, double tx, double tz) {
        beginMarch(who, baseId, tx, tz);
    }

    static boolean marching(Mob who) {
        if (who instanceof AbstractParasitizedMonster parasitized)
            return parasitized.march().active();
        return PlantMarch.active(who);
    }

    @Nullable
    static Vec3 marchTarget(Mob who) {
        // The march target is built using the mob's current y.
        if (who instanceof AbstractParasitizedMonster parasitized)
            return parasitized.march().active()
                    ? parasitized.march().target(who.m_20186_()) : null;
        return PlantMarch.target(who);
    }

    static int marchBase(Mob who) {
        if (who instanceof AbstractParasitizedMonster parasitized)
            return parasitized.march().baseId();
        return PlantMarch.baseId(who);
    }

    /** 仮想の頭数の合計。 */
    public int virtualHeads() {
        int n = 0;
        for (Swarm s : swarms) n += s.size();
        return n;
    }

    /** 群れから出た本物の頭数。 */
    public static int realHeads(ServerLevel level) {
        int n = 0;
        // Scans every entity in the level on each call, counting live mobs that carry TAG.
        for (Entity entity : level.m_8583_())
            if (entity instanceof Mob mob && mob.m_6084_() && mob.m_19880_().contains(TAG)) ++n;
        return n;
    }

    public int total(ServerLevel level) {
        return virtualHeads() + realHeads(level);
    }

    // ── 定期処理 ──

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Nothing runs at all while the VIRTUAL_HORDES setting is off.
        if (!enabled()) return;
        MinecraftServer server = event.getServer();
        if (!tickInGameTests && server instanceof GameTestServer) return;
        ServerLevel level = server.m_129783_();
        VirtualHordes data = get(server);
        PerfTable perf = DesignData.perf();
        // The server tick count is taken modulo each interval, so every interval must be positive.
        int tick = server.m_129921_();

        if (!data.swarms.isEmpty() && tick % perf.virtualMoveIntervalTicks == 0) {
            // 大襲撃が終わっていたら襲撃の群れを引き返させる
            if (Double.isNaN(liveRaid(level)))
                data.retreatTag("ov_large_raid");
            long moveStartedAt = System.nanoTime();
            data.move(level, perf.virtualMoveIntervalTicks, perf);
            moveNanos += System.nanoTime() - moveStartedAt;
            ++moveRuns;
        }

        if (!data.swarms.isEmpty() && tick % perf.virtualMaterializeIntervalTicks == 0) {
            long materializeStartedAt = System.nanoTime();
            data.materialize(level, perf);
            long elapsed = System.nanoTime() - materializeStartedAt;
            materializeNanos += elapsed;
            maxMaterializeNanos = Math.max(maxMaterializeNanos, elapsed);
            ++runs;
        }

        // Runs even with no swarms, because real horde mobs can still be out in the world.
        if (tick % perf.virtualDematerializeIntervalTicks == 0)
            data.dematerialize(level, perf);
    }

    /**
     * 群れを目的地へ進める。仕事量は群れの数だけに比例し、頭数には依らない。
     */
    public void move(ServerLevel level, int intervalTicks, PerfTable perf) {
        // Game time is the same clock used for arrivedAt and purposeSince.
        long now = level.m_46467_();
        Iterator<Swarm> it = swarms.iterator();
        while (it.hasNext()) {
            Swarm s = it.next();
            // 到着済みの部隊は動かさない
            if (s.front >= 0 && s.arrivedAt >= 0) continue;
            // Empty plain swarms are dropped, while empty units are kept.
            if (s.size() <= 0) { if (!s.unit()) { it.remove(); layoutChanged(); } continue; }
            // 到着した群れは一定時間で消える (部隊は消えない)
            if (s.arrivedAt >= 0) {
                // A plain swarm stays at its target for virtualLifeAfterArriveTicks and is then
                // dropped, with its heads added to expired.
                if (s.unit() || now - s.arrivedAt <= perf.virtualLifeAfterArriveTicks) continue;
                expired += s.size(); it.remove(); layoutChanged();
                continue;
            }
            // waiting is set by materialize and cleared at the start of its next pass, so a
            // blocked swarm holds still in between.
            if (s.waiting) continue;
            double dx = s.tx - s.x, dz = s.tz - s.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist <= ARRIVE_BLOCKS) {
                // A retreating swarm that reaches its origin disappears, with its heads counted in
                // retreated.
                if (s.retreating) { retreated += s.size(); it.remove(); layoutChanged(); }  // 引き返し終えた群れは消える
                else s.arrivedAt = now;
                continue;
            }
            // Stops 4 blocks short so the swarm lands inside ARRIVE_BLOCKS and arrives on the next
            // run. For example, with speed 0.1 over 20 ticks at distance 9, the step is min(2, 5)
            // = 2. Any dist past ARRIVE_BLOCKS keeps dist - 4 positive.
            double step = Math.min(s.speed * intervalTicks, dist - 4.0);
            if (s.unit()) {
                // 部隊は地形に沿って進む向きと速さの倍率を受け取る
                double[] g = UnitTerrain.stepDir(level, s.x, s.z, dx / dist, dz / dist, step);
                if (g == null) { s.waiting = true; continue; }   // 進めない
                double scaled = step * g[2];
                s.x += g[0] * scaled;
                s.z += g[1] * scaled;
            } else {
                s.x += dx / dist * step;
                s.z += dz / dist * step;
            }
            s.faceTarget();
            // Height comes from the heightmap plus one. When the chunk is not loaded, the old y is
            // kept.
            double y = surfaceY(level, s.x, s.z);
            if (!Double.isNaN(y)) s.y = y;
        }
        // Saves after every run, whether or not anything moved.
        m_77762_();
    }

    static double surfaceY(ServerLevel level, double x, double z) {
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        // Block coordinates shift right by 4 to pick the chunk and are masked with 15 for the
        // column inside it.
        LevelChunk chunk = level.m_7726_().m_7131_(bx >> 4, bz >> 4);
        if (chunk == null) return Double.NaN;   // チャンクが読み込まれていない
        return chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15) + 1;
    }

    /** 最寄りのプレイヤー (観戦者を除く) までの水平距離の二乗。 */
    static double nearestPlayerSq(ServerLevel level, double x, double z) {
        // Stays at MAX_VALUE when there are no players, so every swarm then counts as far from all
        // of them.
        double best = Double.MAX_VALUE;
        if (playersForTests != null) {
            for (double[] p : playersForTests)
                best = Math.min(best, (p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z));
            return best;
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            double dx = player.m_20185_() - x, dz = player.m_20189_() - z;
            best = Math.min(best, dx * dx + dz * dz);
        }
        return best;
    }

    /** プレイヤーの近くの群れを本物にする。 */
    public void materialize(ServerLevel level, PerfTable perf) {
        // The radius is squared to match nearestPlayerSq.
        double sq = perf.virtualMaterializeBlocks * perf.virtualMaterializeBlocks;
        int cap = realCapForTests != null ? realCapForTests
                : (int) Math.round(WorldDifficultyData.of(level.m_7654_(), DifficultySetting.REAL_CAP));
        // For example, cap 100, 90 real and virtualSpawnPerRun 20 give a budget of 10. The budget
        // can go negative, which the budget <= 0 check treats as none.
        int budget = Math.min(cap - realHeads(level), perf.virtualSpawnPerRun);
        RandomSource random = level.m_213780_();
        double raid = liveRaid(level);
        // Shared across every swarm in this pass. VirtualRaids.room reads it, and placements add
        // to it afterwards.
        var raidLeft = new Int2IntOpenHashMap();
        // 進軍する群れを先に、それ以外を後に
        List<Swarm> ordered = new ArrayList<>(swarms.size());
        // Marching swarms go first so they spend the budget before the others.
        for (Swarm s : swarms) if (s.purpose.marches) ordered.add(s);
        for (Swarm s : swarms) if (!s.purpose.marches) ordered.add(s);
        for (Swarm s : ordered) {
            // Cleared for every swarm, even ones about to be skipped, so only swarms blocked in
            // this pass end up waiting.
            s.waiting = false;
            // Retreating swarms never spawn mobs.
            if (s.retreating) continue;
            if (nearestPlayerSq(level, s.x, s.z) > sq) continue;
            BlockPos pos = BlockPos.m_274561_(s.x, s.y, s.z);
            // A swarm whose chunk is not loaded, or whose position fails the next check, is
            // skipped without being marked waiting.
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) continue;
            if (!level.m_143340_(pos)) continue;
            int room = VirtualRaids.room(level, s, raidLeft);
            // With no budget or room left, the swarm is marked waiting so move holds it, and it is
            // pushed out beyond sight.
            if (budget <= 0 || room <= 0) { s.waiting = true; holdOutside(level, s, perf); continue; }
            // For example, budget 10 and room 4 give due 4 and left 6. If only 1 mob is placed,
            // due ends at 3 and the budget carried on becomes 9.
            int due = Math.min(budget, room);    // この群れから出せる頭数
            int left = budget - due;
            int placed = 0;
            boolean dirty = false;

            // After the first failed placement, no further types are tried for this swarm in this
            // pass.
            for (Map.Entry<ResourceLocation, Integer> entry : s.counts.entrySet()) {
                if (dirty) break;
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(entry.getKey());
                int pending = entry.getValue();
                while (pending > 0 && due > 0) {
                    // The layout offset depends on the swarm id, the running slot and the type.
                    // firstIndex advances only on success, so a failed slot is tried again next
                    // time.
                    double[] off = VirtualHordeLayout.offset(s.id, s.firstIndex, type);
                    int bx = Mth.m_14107_(s.x + off[0]), bz = Mth.m_14107_(s.z + off[1]);
                    BlockPos spawn = TreeCanopyGroundFinder.findSpawnSurface(level, bx, bz);
                    Mob mob = spawn == null || !level.m_143340_(spawn) || !level.m_6425_(spawn).m_76178_()
                            ? null : EnemySpawns.create(level, type, spawn, MobSpawnType.EVENT, random);
                    // 部隊だけは近くの場所でやり直す
                    for (int attempt = 0; mob == null && s.unit() && attempt < 6; ++attempt) {
                        BlockPos alt = TreeCanopyGroundFinder.findSpawnSurface(level,
                                bx + random.m_188503_(7) - 3, bz + random.m_188503_(7) - 3);
                        if (alt == null || !level.m_143340_(alt) || !level.m_6425_(alt).m_76178_()) continue;
                        mob = EnemySpawns.create(level, type, alt, MobSpawnType.EVENT, random);
                    }
                    if (mob == null) { dirty = true; break; }
                    ++s.firstIndex;
                    mob.m_20049_(TAG);
                    if (!s.extraTag.isEmpty()) mob.m_20049_(s.extraTag);
                    // 進む向きを向かせる
                    mob.m_146922_((float) Math.toDegrees(Math.atan2(-s.dirX, s.dirZ)));
                    mob.getPersistentData().m_128359_(EXTRA_KEY, s.extraTag);
                    if (s.unit()) {
                        mob.getPersistentData().m_128356_(UNIT_KEY, s.id);
                        mob.getPersistentData().m_128405_(FRONT_KEY, s.front);
                        mob.getPersistentData().m_128359_(PURPOSE_KEY, s.purpose.name());
                        // The share uses paid and size as they stand at that moment, because the
                        // swarm's paid is reduced only after the loop.
                        if (s.size() > 0) ForestEconomy.markPaid(mob, s.paid / s.size());
                    }
                    // Stamps the current generation. A NaN stamp never equals any later live
                    // value, so such a mob is discarded when folded back.
                    if ("ov_large_raid".equals(s.extraTag))
                        mob.getPersistentData().m_128347_(RAID_KEY, raid);
                    // If the world refuses the mob, its slot is rolled back and this swarm stops
                    // for the pass.
                    if (!level.m_7967_(mob)) { --s.firstIndex; dirty = true; break; }
                    // Only purposes that march give the new mob a march toward the swarm's base
                    // and target.
                    if (s.purpose.marches) beginMarch(mob, s.baseId, s.tx, s.tz);
                    --pending; --due; ++placed;
                }
                // Written back even after a break, so heads already placed are always deducted.
                entry.setValue(pending);
            }
            int before = s.size();
            s.counts.values().removeIf(count -> count <= 0);
            // 出した頭数の割合だけ支払い済みの額を減らす
            if (placed > 0 && before + placed > 0)
                s.paid -= s.paid * placed / (before + placed);
            // Any part of this swarm's share that went unused returns to the budget for the next
            // swarm.
            budget = due + left;                 // 使わなかった分は次の群れへ
            // Placements are added only for raid keys that VirtualRaids.room already put in the
            // map.
            Integer vk = placed > 0 ? VirtualRaids.countKey(level, s) : null;
            if (vk != null && raidLeft.containsKey(vk)) raidLeft.addTo(vk, placed);
            materialized += placed;
            // An emptied plain swarm is dropped; an emptied unit stays.
            if (s.size() <= 0) { if (!s.unit() && swarms.remove(s)) layoutChanged(); }
            else if (placed == 0) {
                ++s.failures; ++placeFailures;
                // 進む向きと直交する方向へ、左右交互に幅を広げてずらす
                double shift = (s.failures % 2 == 0 ? 1 : -1) * NUDGE_BLOCKS * s.failures;
                s.x += -s.dirZ * shift;
                s.z += s.dirX * shift;
            }
            // Saves once per swarm that got this far.
            m_77762_();
        }
    }

    /**
     * 本物にできない群れを最寄りのプレイヤーから見える範囲の外に押し出す。
     */
    static void holdOutside(ServerLevel level, Swarm swarm, PerfTable perf) {
        // Does nothing when there is no player.
        double[] near = nearestPlayer(level, swarm.x, swarm.z);
        if (near == null) return;
        double width = 1.0;
        // width is the largest m_20678_ value among the swarm's types, and at least 1.
        for (ResourceLocation id : swarm.counts.keySet())
            width = Math.max(width, BuiltInRegistries.f_256780_.m_7745_(id).m_20678_());
        // Distance grows with the square root of slots used plus heads. For radius 64, width 1,
        // firstIndex 0 and 24 heads: 64 + 1.4 × √24.5 + 2 ≈ 72.9.
        double keep = perf.virtualMaterializeBlocks
                + 1.4 * width * Math.sqrt(swarm.firstIndex + swarm.size() + 0.5) + 2.0;
        double ex = swarm.x - near[0], ez = swarm.z - near[1];
        double d = Math.sqrt(ex * ex + ez * ez);
        // Swarms already far enough away, or sitting almost exactly on the player, are left where
        // they are.
        if (d >= keep || d < 1.0E-3) return;
        // Pushes the swarm straight out along the line from the player.
        swarm.x = near[0] + ex / d * keep;
        swarm.z = near[1] + ez / d * keep;
    }

    /** 最寄りのプレイヤー (観戦者を除く) の {x, z}。居なければ null。 */
    @Nullable
    static double[] nearestPlayer(ServerLevel level, double x, double z) {
        double best = Double.MAX_VALUE;
        double[] near = null;
        if (playersForTests != null) {
            for (double[] p : playersForTests) {
                double d = (p[0] - x) * (p[0] - x) + (p[1] - z) * (p[1] - z);
                // In test mode the stored array itself is returned, not a copy.
                if (d < best) { best = d; near = p; }
            }
            return near;
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            double d = (player.m_20185_() - x) * (player.m_20185_() - x) + (player.m_20189_() - z) * (player.m_20189_() - z);
            if (d < best) { best = d; near = new double[]{player.m_20185_(), player.m_20189_()}; }
        }
        return near;
    }

    /**
     * プレイヤーから遠い本物を仮想の群れに戻す。戻した頭数を返す。
     */
    public int dematerialize(ServerLevel level, PerfTable perf) {
        // Both thresholds are squared, matching nearestPlayerSq.
        double dis = perf.virtualDematerializeBlocks * perf.virtualDematerializeBlocks;
        double march = KEEP_NEAR_TARGET * KEEP_NEAR_TARGET;   // 目的地のこの範囲内では戻さない
        double merge = MERGE_BLOCKS * MERGE_BLOCKS;           // 既存の群れに合流する距離
        List<Mob> absorbed = new ArrayList<>();
        // 進軍しない部隊の個体は、遠ければ部隊へ戻す
        List<Mob> stationed = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            // Keeps only live mobs carrying TAG that pass the further state checks shown. Mobs
            // targeting a player, or with an attacker recorded within 200 ticks, are excluded.
            if (!(entity instanceof Mob mob) || !mob.m_6084_() || !mob.m_19880_().contains(TAG)
                    || mob.m_8077_() || mob.m_20159_() || mob.m_20160_()
                    || mob.m_5448_() instanceof Player
                    || (mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < 200))
                continue;   // 最近殴られた個体は戻さない
            // Unit mobs whose purpose does not march return to their unit once no player is within
            // range. Their distance to any target is never checked.
            if (mob.getPersistentData().m_128441_(UNIT_KEY)
                    && !UnitPurpose.byName(mob.getPersistentData().m_128461_(PURPOSE_KEY)).marches) {
                if (nearestPlayerSq(level, mob.m_20185_(), mob.m_20189_()) > dis) stationed.add(mob);
                continue;
            }
            // Mobs without an active march are left alone. Marching unit mobs continue to the
            // target checks below.
            if (!marching(mob)) continue;
            Vec3 target = marchTarget(mob);
            if (target == null) continue;
            double tx = target.f_82479_ - mob.m_20185_(), tz = target.f_82481_ - mob.m_20189_();
            // A mob is kept if it is still within 48 blocks of its target or within range of a
            // player.
            if (tx * tx + tz * tz < march || nearestPlayerSq(level, mob.m_20185_(), mob.m_20189_()) <= dis) continue;
            absorbed.add(mob);
        }
        // Stationed mobs are handled first. returnToUnit may append new units, which the merge
        // scan below then also sees.
        for (Mob mob : stationed) returnToUnit(level, mob);
        // The raid generation is looked up only when there is something to check against it.
        double hostileRaid = absorbed.isEmpty() ? Double.NaN : liveRaid(level);
        for (Mob mob : absorbed) {
            Vec3 target = marchTarget(mob);
            int baseId = marchBase(mob);
            String extraTag = mob.getPersistentData().m_128461_(EXTRA_KEY);
            // 終わった襲撃の個体は群れに戻さず消す
            if ("ov_large_raid".equals(extraTag) && !ofLiveRaid(mob, hostileRaid)) {
                if (CrawlerPack.externalOf(mob) != null) CrawlerPack.leaveExternal(level, mob);
                mob.m_146870_();
                ++retreated;
                continue;
            }
            // Marching unit mobs go back to their own unit, not to a plain swarm.
            if (mob.getPersistentData().m_128441_(UNIT_KEY)) { returnToUnit(level, mob); continue; }
            Swarm collected = null;
            for (Swarm s : swarms) {
                double dx = s.x - mob.m_20185_();
                double dz = s.z - mob.m_20189_();
                // A match needs the same base, a target within 1 block on each axis, a distance
                // within 24 blocks, the same tag and free space. The first match in list order
                // wins.
                if (s.baseId == baseId
                        && Math.abs(s.tx - target.f_82479_) < 1.0 && Math.abs(s.tz - target.f_82481_) < 1.0
                        && dx * dx + dz * dz <= merge
                        && s.extraTag.equals(extraTag) && s.size() < MAX_SWARM) { collected = s; break; }
            }
            if (collected == null) {
                // The new swarm starts at the mob's position, which also becomes its origin for
                // any later retreat.
                collected = new Swarm(nextId++, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                        DesignData.perf().virtualSpeed, baseId, target.f_82479_, target.f_82481_, extraTag);
                append(collected);
            }
            // Resets the slot counter once it passes MAX_SWARM, which keeps layout offsets
            // bounded.
            if (collected.firstIndex > MAX_SWARM) collected.firstIndex = 0;
            // Unlike absorb and returnToUnit, this adds no paid amount to the swarm.
            collected.add(BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()), 1);
            if (CrawlerPack.externalOf(mob) != null) CrawlerPack.leaveExternal(level, mob);
            mob.m_146870_();
            ++dematerialized;
        }
        if (!absorbed.isEmpty() || !stationed.isEmpty()) m_77762_();
        // The count includes raid mobs that were discarded rather than kept.
        return absorbed.size() + stationed.size();
    }

    /**
     * 部隊の個体を元の部隊に戻して消す。部隊が無くなっていれば、その場に作り直す。
     */
    void returnToUnit(ServerLevel level, Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        // A missing key reads as id 0, which byId does not find unless a swarm has that id.
        Swarm unit = byId(tag.m_128454_(UNIT_KEY));
        if (unit == null) {
            // A lost unit is recreated under a fresh id, taking its front and purpose from the
            // mob's data.
            unit = new Swarm(nextId++, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), DesignData.front().unitSpeed, -1,
                    mob.m_20185_(), mob.m_20189_(), "");
            unit.front = tag.m_128451_(FRONT_KEY);
            unit.purpose = UnitPurpose.byName(tag.m_128461_(PURPOSE_KEY));
            unit.purposeSince = level.m_46467_();
            unit.arrivedAt = level.m_46467_();              // 到着済みで始まる
            append(unit);
        }
        if (unit.firstIndex > MAX_SWARM) unit.firstIndex = 0;
        // When the unit is full the head is not added, but the mob is still discarded below.
        if (unit.size() < MAX_SWARM) {
            unit.add(BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()), 1);
            unit.paid += ForestEconomy.paid(mob);
        }
        if (CrawlerPack.externalOf(mob) != null) CrawlerPack.leaveExternal(level, mob);
        mob.m_146870_();
        ++dematerialized;
    }

    /** 仮想の群れをすべて捨てる。捨てた頭数を返す。 */
    public int clear() {
        // Counts heads before clearing. Static counters are left as they are.
        int removed = virtualHeads();
        swarms.clear();
        layoutChanged();
        m_77762_();
        return removed;
    }

    /** 状態と統計の一行の説明。 */
    public String describe(ServerLevel level) {
        int real = realHeads(level);
        // Averages are in milliseconds and show 0 until the phase has run at least once.
        return String.format(Locale.ROOT,
                "仮想の群れ: %s・群れ %d・仮想 %d 体・本物 %d 体(合計 %d)・本物にした %d・戻した %d・置けなかった回 %d・寿命で消えた %d・引き返して消えた %d・進める 平均 %.3f ms・本物にする 平均 %.2f ms 最大 %.2f ms(%d 回)",
                enabled() ? "入" : "切", swarms.size(), virtualHeads(),
                real, virtualHeads() + real, materialized, dematerialized, placeFailures,
                expired, retreated,
                moveRuns == 0 ? 0.0 : moveNanos / 1_000_000.0 / moveRuns,
                runs == 0L ? 0.0 : materializeNanos / 1_000_000.0 / runs,
                maxMaterializeNanos / 1_000_000.0, runs);
    }

    // ── 保存 ──

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Swarm swarm : swarms) {
            CompoundTag s = new CompoundTag();
            s.m_128356_("Id", swarm.id);
            s.m_128347_("X", swarm.x);
            s.m_128347_("Y", swarm.y);
            s.m_128347_("Z", swarm.z);
            s.m_128347_("Speed", swarm.speed);
            s.m_128405_("Base", swarm.baseId);
            s.m_128347_("TX", swarm.tx);
            s.m_128347_("TZ", swarm.tz);
            s.m_128359_("Tag", swarm.extraTag);
            s.m_128356_("Arrived", swarm.arrivedAt);
            s.m_128347_("OX", swarm.originX);
            s.m_128347_("OZ", swarm.originZ);
            s.m_128379_("Retreat", swarm.retreating);
            s.m_128405_("First", swarm.firstIndex);
            // Unit-only fields are written only for units; load uses the presence of Front to
            // decide whether to read them.
            if (swarm.unit()) {
                s.m_128405_("Front", swarm.front);
                s.m_128359_("Purpose", swarm.purpose.name());
                s.m_128347_("Paid", swarm.paid);
                s.m_128356_("Since", swarm.purposeSince);
                if (swarm.hunt != null) s.m_128362_("Hunt", swarm.hunt);
            }
            ListTag counts = new ListTag();
            for (Map.Entry<ResourceLocation, Integer> entry : swarm.counts.entrySet()) {
                CompoundTag count = new CompoundTag();
                count.m_128359_("Type", entry.getKey().toString());
                count.m_128405_("N", entry.getValue());
                counts.add(count);
            }
            s.m_128365_("Counts", counts);
            list.add(s);
        }
        tag.m_128365_("Swarms", list);
        tag.m_128356_("NextId", nextId);
        return tag;
    }

    public static VirtualHordes load(CompoundTag tag) {
        VirtualHordes data = new VirtualHordes();
        // nextId is kept at 1 or more, even when the tag has no NextId.
        data.nextId = Math.max(1L, tag.m_128454_("NextId"));
        for (Tag raw : tag.m_128437_("Swarms", 10)) {
            CompoundTag s = (CompoundTag) raw;
            // The constructor sets the origin to the saved position and faces the target. A saved
            // origin replaces it just below.
            Swarm swarm = new Swarm(s.m_128454_("Id"), s.m_128459_("X"), s.m_128459_("Y"), s.m_128459_("Z"),
                    s.m_128459_("Speed"), s.m_128451_("Base"), s.m_128459_("TX"), s.m_128459_("TZ"), s.m_128461_("Tag"));
            swarm.arrivedAt = s.m_128454_("Arrived");
            // When OX is absent, the origin stays at the saved position.
            if (s.m_128441_("OX")) { swarm.originX = s.m_128459_("OX"); swarm.originZ = s.m_128459_("OZ"); }
            swarm.retreating = s.m_128471_("Retreat");
            // A negative slot counter is raised to 0.
            swarm.firstIndex = Math.max(0, s.m_128451_("First"));
            if (s.m_128441_("Front")) {
                swarm.front = s.m_128451_("Front");
                swarm.purpose = UnitPurpose.byName(s.m_128461_("Purpose"));
                // A negative saved paid amount becomes 0.
                swarm.paid = Math.max(0d, s.m_128459_("Paid"));
                swarm.purposeSince = s.m_128454_("Since");
                if (s.m_128403_("Hunt")) swarm.hunt = s.m_128342_("Hunt");
            }
            for (Tag rawCount : s.m_128437_("Counts", 10)) {
                CompoundTag count = (CompoundTag) rawCount;
                // Type names that fail to parse or are not registered are dropped. Each count is
                // clamped to 0..MAX_SWARM per type.
                ResourceLocation key = ResourceLocation.m_135820_(count.m_128461_("Type"));
                if (key != null && BuiltInRegistries.f_256780_.m_7804_(key)) {
                    int n = Math.max(0, Math.min(MAX_SWARM, count.m_128451_("N")));
                    if (n > 0) swarm.add(key, n);
                }
            }
            // Empty plain swarms are dropped, but nextId still moves past their ids.
            if (swarm.size() > 0 || swarm.unit()) data.swarms.add(swarm);  // 部隊は頭数 0 でも残す
            data.nextId = Math.max(data.nextId, swarm.id + 1);
        }
        return data;
    }
}
