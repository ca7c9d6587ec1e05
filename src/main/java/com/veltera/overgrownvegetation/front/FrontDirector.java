/*
 * Runs the forest's fronts, one for the hive source and one per living giant tree, on a server
 * tick once a second. Each pass first matches fronts to the world. It then counts heads per front
 * (virtual size plus live tagged entities) and gives every front the same target. Next it buys
 * heads from the forest budget into a forming defend unit. On longer intervals it also returns,
 * sends and moves units between fronts and handles expand arrivals. HEADS and TARGET are rebuilt
 * each pass and then edited in place by later steps, so the order in tick matters. Reinforcement,
 * expand and attack state lives in static maps that saveState and loadState carry with Fronts, and
 * onDeath feeds decaying losses that decide whether a front is under attack.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.FrontTable;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.director.ForestUpkeep;
import com.veltera.overgrownvegetation.director.G1Fate;
import com.veltera.overgrownvegetation.horde.UnitPurpose;
import com.veltera.overgrownvegetation.horde.VirtualHordes;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.spawn.DirectorHooks;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 前線の頭脳。前線（本山と巨樹ごと）をそろえ、毎秒それぞれの前線で部隊の頭を生産し
 * （予算から払い、予備を割らず、目標数と全体の上限まで）、一定間隔で部隊の役目を振り分ける：
 * 守り（前線の持ち場＝森の縁か木の根元）と広げ（森の外の隣のセルへ）。
 * 攻められた前線には近くの前線から増援を送り、しばらくして帰す。目標を超えた前線の余りは
 * 足りない前線へ回し、近くの小さな守りの部隊はまとめる。苗床・前哨・監視塔の毎秒の処理もここから回す。
 * セルは 4×4 チャンク（64 ブロック）。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrontDirector {
    /** セルの一辺のチャンク数。 */
    static final int CELL_CHUNKS = 4;
    /** 持ち場の近くとみなす距離（ブロック）。 */
    private static final double FORMING_BLOCKS = 24.0;

    /** ゲームテストのサーバーでも回すか。 */
    public static boolean tickInGameTests;

    // ---- 統計 ----
    public static long produced, globalCapSkips, nurseryAtTargetSkips, nurseryGlobalCapSkips;
    /**
     * These counters are static and are only ever added to; onServerStopped does not clear them,
     * so they keep growing across worlds within one server process.
     */
    public static long expandSends, expandArrivals, expandInfected, routedInfected;
    /**
     * Distances are in blocks from a unit's position to its expand target at send time; arrival
     * days are ticks from send to first arrival divided by 24000.
     */
    public static double expandDistSum, expandDistMax, expandArriveDaysSum, expandArriveDaysMax;
    public static long postEdge, postTree, reposted;
    public static long rebalancedHeads, rebalancedUnits, overBefore, overShrunkBefore;
    public static long reinforceCalls, reinforcedHeads, reinforcedUnits, reinforceReturned;
    public static long reinforceNoEdge, reinforceNoInner, reinforceNoRoom;
    public static long raidLossesSkipped, absorbed;

    // ---- 状態（Fronts と一緒に保存） ----
    /** 前線 id → 最後に攻められた tick。 */
    private static final Int2LongOpenHashMap LAST_ATTACKED = new Int2LongOpenHashMap();
    /** 増援中の部隊 id → 帰る tick。 */
    private static final Long2LongOpenHashMap REINFORCE_UNTIL = new Long2LongOpenHashMap();
    /** 増援中の部隊 id → 帰る先の前線。 */
    private static final Long2IntOpenHashMap REINFORCE_HOME = new Long2IntOpenHashMap();
    /** 広げに出した部隊 id → 出した tick。 */
    private static final Long2LongOpenHashMap EXPAND_SENT = new Long2LongOpenHashMap();
    /** 着いたと数えた部隊 id（同じ行き先で二度数えない）。 */
    private static final LongOpenHashSet EXPAND_ARRIVED = new LongOpenHashSet();

    // ---- 毎秒の集計 ----
    private static final Int2IntOpenHashMap HEADS = new Int2IntOpenHashMap();
    /**
     * Holds each front's target as set by count; readers fall back to unitTargetMin or 0 for
     * fronts added since the last count.
     */
    private static final Int2IntOpenHashMap TARGET = new Int2IntOpenHashMap();
    /**
     * Game time of the current pass, set at the start of tick and also by onDeath; it is used as
     * the timestamp for assignments, sends and reinforcement deadlines.
     */
    private static volatile long now;
    /**
     * Long.MIN_VALUE means a step has never run, so the first pass after start or load runs both
     * the assign and the expand steps.
     */
    private static long lastAssign = Long.MIN_VALUE, lastExpand = Long.MIN_VALUE;
    /**
     * realAt is the game time realCache was built for; Long.MIN_VALUE forces a rebuild on first
     * use.
     */
    private static long realAt = Long.MIN_VALUE;
    private static Long2IntOpenHashMap realCache = new Long2IntOpenHashMap();

    static {
        // Unknown fronts read as never attacked, and unknown expand units read as having no
        // recorded send time.
        LAST_ATTACKED.defaultReturnValue(Long.MIN_VALUE);
        REINFORCE_UNTIL.defaultReturnValue(Long.MIN_VALUE);
        // -1 is what REINFORCE_HOME returns for a unit with no stored home front.
        REINFORCE_HOME.defaultReturnValue(-1);
        EXPAND_SENT.defaultReturnValue(Long.MIN_VALUE);
    }

    private FrontDirector() {
    }

    // =============================================================== 問い合わせ

    /** 前線が有効か（表の enabled と仮想の群れ）。 */
    public static boolean enabled() {
        // Both the design table flag and the virtual hordes switch must be on.
        return DesignData.front().enabled && VirtualHordes.enabled();
    }

    /** G1 種か。 */
    public static boolean isG1(@Nullable EntityType<?> type) {
        if (type == null) return false;
        // Compares entity types by identity against every G1 species' type.
        for (G1Species s : G1Species.values()) if (s.entityType() == type) return true;
        return false;
    }

    /** 根付いた形の種か。 */
    public static boolean isRootedForm(ResourceLocation id) {
        for (G1Species s : G1Species.values()) {
            EntityType<?> rooted = G1Fate.rootedTypeOf(s);
            // Species with no rooted form give null and are skipped; the others are matched by
            // their registry id.
            if (rooted != null && id.equals(BuiltInRegistries.f_256780_.m_7981_(rooted))) return true;
        }
        return false;
    }

    /** 生産する種：段の植物の割合で植物、それ以外は G1。 */
    @Nullable
    public static EntityType<?> pickType(ServerLevel level, RandomSource random, int phase) {
        // plantShare is the chance of trying a plant, e.g. 0.3 gives about three plant tries in
        // ten; if pickPlant finds none, a G1 type is used instead.
        if (random.m_188500_() < DesignData.front().plantShare(phase)) {
            EntityType<?> plant = DirectorHooks.pickPlant(level, random, 0);
            if (plant != null) return plant;
        }
        return DirectorHooks.pickG1(random).entityType();
    }

    /** 予算の予備：収入の reserveIncomeDays 日分、上限の reserveCapMaxShare まで。 */
    public static double reserve(ServerLevel level) {
        // Example: income 1000 per day with reserveIncomeDays 0.5 gives 500, cap 2000 with
        // reserveCapMaxShare 0.2 gives 400, so the reserve is 400.
        FrontTable t = DesignData.front();
        return Math.min(ForestDirector.incomePerDay(level) * t.reserveIncomeDays,
                ForestDirector.cap(level) * t.reserveCapMaxShare);
    }

    /** 部隊 id → その部隊の実体の数（この tick の分を使い回す）。 */
    public static Long2IntOpenHashMap realByUnit(ServerLevel level) {
        // The map is rebuilt at most once per game tick; every later call in the same tick gets
        // the same cached object back.
        long t = level.m_46467_();
        if (t == realAt) return realCache;
        Long2IntOpenHashMap m = new Long2IntOpenHashMap();
        for (Entity e : level.m_8583_()) {
            // Only living, alive entities carrying a unit id are counted, one per entity, under
            // that long id.
            if (!(e instanceof LivingEntity) || !e.m_6084_()) continue;
            CompoundTag d = e.getPersistentData();
            if (d.m_128441_(VirtualHordes.UNIT_KEY)) m.addTo(d.m_128454_(VirtualHordes.UNIT_KEY), 1);
        }
        realCache = m;
        realAt = t;
        return m;
    }

    /** セルのキー（ブロック座標から。x は上位 32 ビット）。 */
    public static long cellKey(double x, double z) {
        // Cells are 64 blocks wide and floorDiv rounds toward negative infinity, so x = -1 falls
        // in cell -1 and x = 130 falls in cell 2.
        int cx = Math.floorDiv((int) Math.floor(x), CELL_CHUNKS * 16);
        int cz = Math.floorDiv((int) Math.floor(z), CELL_CHUNKS * 16);
        // cz is masked to its low 32 bits so a negative cz does not fill the high half with ones;
        // cx 2 and cz -1 give 0x00000002FFFFFFFF.
        return (long) cx << 32 | cz & 0xffffffffL;
    }

    /** セルが森か：16 チャンクのうち半分以上が過繁茂。 */
    public static boolean cellForest(PhaseData pd, int cellX, int cellZ) {
        int n = 0;
        for (int dx = 0; dx < CELL_CHUNKS; dx++) {
            for (int dz = 0; dz < CELL_CHUNKS; dz++) {
                // Chunk coordinates of the cell's 4×4 chunks are cellX*4+dx and cellZ*4+dz.
                if (pd.isOvergrownKey(ChunkPos.m_45589_(cellX * CELL_CHUNKS + dx, cellZ * CELL_CHUNKS + dz))) n++;
            }
        }
        // With 16 chunks, n*2 >= 16 means at least 8, so a cell that is exactly half overgrown
        // counts as forest.
        return n * 2 >= CELL_CHUNKS * CELL_CHUNKS;
    }

    /** 群れが (x,z) から range ブロック以内か。 */
    public static boolean near(VirtualHordes.Swarm s, double x, double z, double range) {
        // Compares squared distances, which avoids a square root.
        double dx = s.x() - x, dz = s.z() - z;
        return dx * dx + dz * dz <= range * range;
    }

    /** 最後に攻められた tick（無ければ Long.MIN_VALUE）。 */
    public static long lastAttacked(int front) {
        return LAST_ATTACKED.get(front);
    }

    /** 減衰させた損失が、部隊に払った額の attackedLossShare 以上なら攻められている。 */
    public static boolean attacked(Fronts.Front f, double paid) {
        // A front with no decayed losses is never attacked, even when paid is 0. Example: decayed
        // losses 10, attackedLossShare 0.25 and paid 40 give 10 >= 10, so the front is attacked.
        return decayedLosses(f, now) > 0 && decayedLosses(f, now) >= DesignData.front().attackedLossShare * paid;
    }

    private static double decayedLosses(Fronts.Front f, long t) {
        // Losses decay exponentially. With attackDecayDays 1 (24000 ticks), a loss 24000 ticks old
        // keeps e^-1, about 37%. Negative ages, such as after time is set back, count as zero.
        if (f.losses <= 0) return 0;
        double age = Math.max(0, t - f.lossesAt);
        return f.losses * Math.exp(-age / (DesignData.front().attackDecayDays * 24000.0));
    }

    /** 増援中の部隊か。 */
    public static boolean reinforcing(long unitId) {
        return REINFORCE_UNTIL.containsKey(unitId);
    }

    /** 前線の踏み出し所（前線の位置のまわり）にいるか。 */
    public static boolean atFormingSpot(ServerLevel level, Fronts.Front front, double x, double z) {
        // A horizontal check only: within 24 blocks of the front's position.
        double dx = x - front.x, dz = z - front.z;
        return dx * dx + dz * dz <= FORMING_BLOCKS * FORMING_BLOCKS;
    }

    /** 前線の頭数が目標に届いているか（最後の集計と、その後に足した頭）。 */
    public static boolean atTarget(int front) {
        // A front missing from HEADS reads as 0 heads; one missing from TARGET uses unitTargetMin.
        return HEADS.get(front) >= TARGET.getOrDefault(front, DesignData.front().unitTargetMin);
    }

    /** 前線に 1 頭足したことを集計に載せる。 */
    public static void addHead(int front) {
        // produce calls this after each head so that atTarget and overGlobalCap see the new head
        // on the next loop step without waiting for the next count.
        HEADS.addTo(front, 1);
    }

    /**
     * The global cap is the sum of targets times unitGlobalCapShare, rounded up; three fronts with
     * target 20 and share 0.8 give ceil(48) = 48.
     */
    private static int globalCap(Fronts fronts) {
        int sum = 0;
        for (Fronts.Front f : fronts.fronts()) sum += TARGET.getOrDefault(f.id, DesignData.front().unitTargetMin);
        return (int) Math.ceil(sum * DesignData.front().unitGlobalCapShare);
    }

    private static int totalHeads(Fronts fronts) {
        int sum = 0;
        for (Fronts.Front f : fronts.fronts()) sum += HEADS.get(f.id);
        return sum;
    }

    /** 全体の頭数が全体の上限（目標の合計×unitGlobalCapShare）以上か。 */
    public static boolean overGlobalCap(Fronts fronts) {
        // With no fronts both sums are 0, so this reports true.
        return totalHeads(fronts) >= globalCap(fronts);
    }

    /** 全体の頭数 ÷ 全体の上限。 */
    public static double globalRatio(Fronts fronts) {
        int cap = globalCap(fronts);
        // A zero cap gives 0.0 instead of dividing by zero.
        return cap <= 0 ? 0.0 : (double) totalHeads(fronts) / cap;
    }

    /** 「頭数/目標」を前線ごとに並べた文字列。 */
    public static String targetStats(Fronts fronts) {
        StringBuilder sb = new StringBuilder();
        for (Fronts.Front f : fronts.fronts()) {
            if (sb.length() > 0) sb.append(' ');
            // Here a front with no target shows 0, not unitTargetMin.
            sb.append(f.id).append('=').append(HEADS.get(f.id)).append('/').append(TARGET.getOrDefault(f.id, 0));
        }
        return sb.toString();
    }

    /** 目標を超えた前線の数と、その超過の合計。 */
    public static String overTargetStats(Fronts fronts) {
        int over = 0, surplus = 0;
        for (Fronts.Front f : fronts.fronts()) {
            // Only positive excesses are summed; fronts below target add nothing.
            int d = HEADS.get(f.id) - TARGET.getOrDefault(f.id, 0);
            if (d > 0) {
                over++;
                surplus += d;
            }
        }
        return over + "," + surplus;
    }

    /** 守りの部隊のうち、森の縁の持ち場にいるものと木の根元にいるものの数。 */
    public static String defendEdgeStats(VirtualHordes hordes) {
        // Reads the running server through Forge's lifecycle hooks; with no server it returns
        // "0,0".
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return "0,0";
        Fronts fronts = Fronts.get(server);
        int edge = 0, tree = 0;
        for (VirtualHordes.Swarm s : hordes.swarms()) {
            if (!s.unit() || s.purpose() != UnitPurpose.DEFEND) continue;
            Fronts.Front f = fronts.byId(s.front());
            if (f == null) continue;
            // Classifies by the unit's target, not its position: a target within 24 blocks of the
            // front counts as a tree post, anything else as an edge post.
            if (atFormingSpot(server.m_129783_(), f, s.tx(), s.tz())) tree++;
            else edge++;
        }
        return edge + "," + tree;
    }

    /**
     * 守りの持ち場：postEdgeShare の確率で前線から森の縁へ向かった所（縁のチャンクの中央）、
     * それ以外は前線のそば。{x, z} を返す。
     */
    public static double[] post(ServerLevel level, Fronts.Front front, RandomSource random) {
        // If edgePost finds no forest, this falls through to a tree post, so the edge share can
        // come out lower than postEdgeShare.
        if (random.m_188500_() < DesignData.front().postEdgeShare) {
            double[] edge = edgePost(level, front, random);
            if (edge != null) {
                postEdge++;
                return edge;
            }
        }
        postTree++;
        // The distance is uniform from 0 to 18 blocks (0.75 × 24), so tree posts cluster toward
        // the front's centre rather than spreading evenly over the disc.
        double a = random.m_188500_() * Math.PI * 2, d = random.m_188500_() * FORMING_BLOCKS * 0.75;
        return new double[]{front.x + Math.cos(a) * d, front.z + Math.sin(a) * d};
    }

    /** 前線から任意の向きに森の中を進み、最後の過繁茂チャンクの中央（森が無ければ null）。 */
    @Nullable
    private static double[] edgePost(ServerLevel level, Fronts.Front front, RandomSource random) {
        // A radius of 0 or less turns edge posts off.
        int radius = DesignData.front().postRadiusChunks;
        if (radius <= 0) return null;
        PhaseData pd = PhaseData.get(level);
        double a = random.m_188500_() * Math.PI * 2;
        // An arithmetic shift by 4 turns a block coordinate into its chunk coordinate, rounding
        // down for negatives.
        int fx = (int) Math.floor(front.x) >> 4, fz = (int) Math.floor(front.z) >> 4;
        int lastX = Integer.MIN_VALUE, lastZ = 0;
        // Walks out along one random ray, one chunk step per r, and stops at the first chunk that
        // is not overgrown. If the front's own chunk is not overgrown, lastX stays at the
        // Integer.MIN_VALUE marker and the result is null.
        for (int r = 0; r <= radius; r++) {
            // Rounding to the chunk grid can land two steps on the same chunk, which is harmless
            // here.
            int cx = fx + (int) Math.round(Math.cos(a) * r), cz = fz + (int) Math.round(Math.sin(a) * r);
            if (!pd.isOvergrownKey(ChunkPos.m_45589_(cx, cz))) break;
            lastX = cx;
            lastZ = cz;
        }
        // Shifting back and adding 8 gives the block centre of the chunk, e.g. chunk 3 gives 56.
        return lastX == Integer.MIN_VALUE ? null : new double[]{(lastX << 4) + 8.0, (lastZ << 4) + 8.0};
    }

    // =============================================================== 保存

    public static void saveState(CompoundTag tag) {
        CompoundTag d = new CompoundTag();
        // Each map is stored as parallel arrays of keys and values. HEADS and TARGET are not
        // stored because count rebuilds them every pass.
        int[] ids = LAST_ATTACKED.keySet().toIntArray();
        long[] at = new long[ids.length];
        for (int i = 0; i < ids.length; i++) at[i] = LAST_ATTACKED.get(ids[i]);
        d.m_128385_("AttackedIds", ids);
        d.m_128388_("AttackedAt", at);
        long[] units = REINFORCE_UNTIL.keySet().toLongArray();
        long[] until = new long[units.length];
        int[] home = new int[units.length];
        for (int i = 0; i < units.length; i++) {
            until[i] = REINFORCE_UNTIL.get(units[i]);
            // REINFORCE_HOME is read with the same keys as REINFORCE_UNTIL, so both arrays line up
            // index by index.
            home[i] = REINFORCE_HOME.get(units[i]);
        }
        d.m_128388_("ReinforceUnits", units);
        d.m_128388_("ReinforceUntil", until);
        d.m_128385_("ReinforceHome", home);
        long[] sent = EXPAND_SENT.keySet().toLongArray();
        long[] sentAt = new long[sent.length];
        for (int i = 0; i < sent.length; i++) sentAt[i] = EXPAND_SENT.get(sent[i]);
        d.m_128388_("ExpandUnits", sent);
        d.m_128388_("ExpandSent", sentAt);
        tag.m_128365_("Director", d);
    }

    public static void loadState(CompoundTag tag) {
        // Everything, including the per-pass tallies, is cleared before reading so that no state
        // from a previous world survives.
        LAST_ATTACKED.clear();
        REINFORCE_UNTIL.clear();
        REINFORCE_HOME.clear();
        EXPAND_SENT.clear();
        EXPAND_ARRIVED.clear();
        HEADS.clear();
        TARGET.clear();
        // A missing Director tag or key reads as an empty compound or array, so loading older data
        // leaves the maps empty.
        CompoundTag d = tag.m_128469_("Director");
        int[] ids = d.m_128465_("AttackedIds");
        long[] at = d.m_128467_("AttackedAt");
        // Using the shorter length keeps mismatched arrays from throwing.
        for (int i = 0; i < Math.min(ids.length, at.length); i++) LAST_ATTACKED.put(ids[i], at[i]);
        long[] units = d.m_128467_("ReinforceUnits"), until = d.m_128467_("ReinforceUntil");
        int[] home = d.m_128465_("ReinforceHome");
        for (int i = 0; i < Math.min(units.length, Math.min(until.length, home.length)); i++) {
            REINFORCE_UNTIL.put(units[i], until[i]);
            REINFORCE_HOME.put(units[i], home[i]);
        }
        long[] sent = d.m_128467_("ExpandUnits"), sentAt = d.m_128467_("ExpandSent");
        for (int i = 0; i < Math.min(sent.length, sentAt.length); i++) EXPAND_SENT.put(sent[i], sentAt[i]);
    }

    // =============================================================== 毎秒

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once a second, on server ticks whose count mod 20 is 7.
        if (server.m_129921_() % 20 != 7) return;
        if (!enabled()) return;
        // Game test servers are skipped unless tickInGameTests is set.
        if (!tickInGameTests && server instanceof GameTestServer) return;
        // Only the overworld is processed, with one second of production per call.
        tick(server.m_129783_(), 1.0);
    }

    /** 1 回の処理（dtSeconds 秒ぶんの生産）。 */
    public static void tick(ServerLevel level, double dtSeconds) {
        MinecraftServer server = level.m_7654_();
        // now must be set before any step, because attacked, the assignments and the deadlines all
        // read it.
        now = level.m_46467_();
        Fronts fronts = Fronts.get(server);
        VirtualHordes hordes = VirtualHordes.get(server);
        syncFronts(level, fronts, hordes);
        // With no fronts, nothing else runs, including the nursery, outpost and watcher ticks.
        if (fronts.fronts().isEmpty()) return;
        Long2IntOpenHashMap real = realByUnit(level);
        // count has to come before produce, since produce's atTarget and overGlobalCap checks read
        // the HEADS and TARGET it fills.
        count(level, fronts, hordes, real);
        produce(level, fronts, hordes, dtSeconds);
        FrontTable t = DesignData.front();
        // Runs on the first pass, every assignIntervalSeconds × 20 ticks (30 seconds gives 600),
        // or at once if game time has gone backwards.
        if (lastAssign == Long.MIN_VALUE || now - lastAssign >= (long) (t.assignIntervalSeconds * 20) || now < lastAssign) {
            lastAssign = now;
            // Expired reinforcements are sent home first so they no longer count as help already
            // on the way. reinforce and rebalance then move heads and edit HEADS before assign
            // splits each front's units.
            returnReinforcements(level, fronts, hordes);
            reinforce(level, fronts, hordes, real);
            rebalance(level, fronts, hordes, real);
            assign(level, fronts, hordes, real);
            absorbStrays(level, fronts, hordes);
        }
        // Expand arrivals use their own interval with the same first-run and time-reversal rules.
        if (lastExpand == Long.MIN_VALUE || now - lastExpand >= (long) (t.expandIntervalSeconds * 20) || now < lastExpand) {
            lastExpand = now;
            arrivals(level, fronts, hordes);
        }
        FrontNurseries.get(server).tick(level, hordes);
        FrontOutposts outposts = FrontOutposts.get(server);
        outposts.takeRootedFromUnits(level, hordes);
        for (Fronts.Front f : new ArrayList<>(fronts.fronts())) outposts.rootDefenders(level, hordes, f);
        outposts.tick(level);
        FrontWatchers.get(server).tick(level);
    }

    /** 本山の前線を最初のハイヴノードに、巨樹の前線を生きた巨樹ごとに置き、枯れた木の前線を畳む。 */
    static void syncFronts(ServerLevel level, Fronts fronts, VirtualHordes hordes) {
        PhaseData pd = PhaseData.get(level);
        long[] nodes = pd.hiveNodeSnapshot();
        // The source front is placed only while none exists, at the block centre of the first hive
        // node, with Long.MIN_VALUE as its tree key.
        if (fronts.source() == null && nodes.length > 0) {
            BlockPos p = BlockPos.m_122022_(nodes[0]);
            fronts.add(Fronts.Kind.SOURCE, Long.MIN_VALUE, p.m_123341_() + 0.5, p.m_123343_() + 0.5);
        }
        LongOpenHashSet living = new LongOpenHashSet();
        for (long key : pd.giantTreeOriginSnapshot()) {
            if (pd.isGiantTreeDead(key)) continue;
            living.add(key);
            if (fronts.byTree(key) == null) {
                // A tree key holds x in its high 32 bits and z in its low 32 bits; adding 0.5
                // centres the front on the block.
                fronts.add(Fronts.Kind.TREE, key, (int) (key >> 32) + 0.5, (int) key + 0.5);
            }
        }
        // Loops over a copy because fronts.remove changes the list. Units of a dead tree's front
        // go to the nearest remaining front as defenders with a new post; if no front is left they
        // are removed.
        for (Fronts.Front f : new ArrayList<>(fronts.fronts())) {
            if (f.kind != Fronts.Kind.TREE || living.contains(f.treeKey)) continue;
            // 枯れた木の部隊は近くの前線の守りへ移る
            fronts.remove(f);
            Fronts.Front to = fronts.nearest(f.x, f.z, f.id);
            for (VirtualHordes.Swarm s : new ArrayList<>(hordes.ofFront(f.id))) {
                // ofFront may hand back units no longer owned by this front, so ownership is
                // checked again here and in the other loops over ofFront.
                if (s.front() != f.id) continue;
                if (to == null) {
                    hordes.removeUnit(s);
                    continue;
                }
                s.setFront(to.id);
                double[] p = post(level, to, level.m_213780_());
                s.assign(UnitPurpose.DEFEND, p[0], p[1], now);
            }
            // The removed front's attack time is dropped too.
            LAST_ATTACKED.remove(f.id);
            hordes.touch();
        }
    }

    /** 前線ごとの頭数（仮想＋実体）と目標。 */
    static void count(ServerLevel level, Fronts fronts, VirtualHordes hordes, Long2IntOpenHashMap real) {
        HEADS.clear();
        TARGET.clear();
        FrontTable t = DesignData.front();
        for (VirtualHordes.Swarm s : hordes.swarms()) {
            // Each unit adds its virtual size plus any live entities of that unit to its front.
            if (s.unit()) HEADS.addTo(s.front(), s.size() + real.get(s.id()));
        }
        int chunks = PhaseData.get(level).overgrownLedgerSize();
        // max(1) guards the division; tick only calls count with at least one front.
        int n = Math.max(1, fronts.fronts().size());
        // The overgrown chunk count is split evenly across fronts, but never below unitTargetMin.
        // Example: 60 chunks, unitTargetPerChunk 1 and 3 fronts give 20; with 0 chunks every front
        // gets the minimum.
        int each = Math.max(t.unitTargetMin, (int) Math.ceil(t.unitTargetPerChunk * chunks / n));
        for (Fronts.Front f : fronts.fronts()) TARGET.put(f.id, each);
    }

    /** 前線ごとに毎秒 producePerFrontPerSecond 頭を作り、守りの部隊に入れる。 */
    static void produce(ServerLevel level, Fronts fronts, VirtualHordes hordes, double dt) {
        FrontTable t = DesignData.front();
        int phase = DirectorGates.phase(level);
        int unitMax = t.unitMax(phase);
        ForestDirector director = ForestDirector.get(level);
        RandomSource random = level.m_213780_();
        boolean changed = false;
        for (Fronts.Front f : fronts.fronts()) {
            // Fractional rates build up across passes. At 0.4 per second the carry goes 0.4, 0.8,
            // 1.2, so the third second makes one head and leaves 0.2.
            f.produceCarry += t.producePerFrontPerSecond * dt;
            while (f.produceCarry >= 1.0) {
                if (atTarget(f.id)) {
                    // 目標に届いた前線は端数を持ち越さない
                    f.produceCarry = 0;
                    break;
                }
                if (overGlobalCap(fronts)) {
                    globalCapSkips++;
                    f.produceCarry = 0;
                    break;
                }
                EntityType<?> type = pickType(level, random, phase);
                if (type == null || !VirtualHordes.allowed(type)) {
                    // A type that is not allowed still uses up one head of carry without any
                    // payment.
                    f.produceCarry -= 1.0;
                    continue;
                }
                double price = ForestUpkeep.unitPrice(type, isG1(type));
                // The reserve check runs first; tryPayUnit is only tried when paying would leave
                // at least the reserve.
                if (director.available(level) - price < reserve(level)
                        || !director.tryPayUnit(level, price, price, false)) {
                    // 払えない間は端数を溜めておく
                    f.produceCarry = Math.min(f.produceCarry, 1.0);
                    break;
                }
                f.produceCarry -= 1.0;
                VirtualHordes.Swarm unit = formingUnit(level, hordes, f, unitMax);
                // The price is recorded on the unit as paid, which later feeds the attacked
                // threshold.
                unit.addHeads(BuiltInRegistries.f_256780_.m_7981_(type), 1, price);
                addHead(f.id);
                produced++;
                changed = true;
            }
        }
        // hordes and fronts are only touched when at least one head was made.
        if (changed) {
            hordes.touch();
            fronts.touch();
        }
    }

    /** 前線の踏み出し所で組んでいる、まだ満員でない守りの部隊（無ければ新しく作る）。 */
    private static VirtualHordes.Swarm formingUnit(ServerLevel level, VirtualHordes hordes, Fronts.Front f, int unitMax) {
        for (VirtualHordes.Swarm s : hordes.ofFront(f.id)) {
            // A unit is reused only if it defends this front, has room below unitMax, is not a
            // reinforcement and still sits within 24 blocks of the front.
            if (s.front() == f.id && s.purpose() == UnitPurpose.DEFEND && s.size() < unitMax
                    && !reinforcing(s.id()) && atFormingSpot(level, f, s.x(), s.z())) return s;
        }
        // A new unit starts on the motion-blocking, leaf-ignoring surface at the front's position
        // and is then given a defend post.
        double y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(f.x), (int) Math.floor(f.z));
        VirtualHordes.Swarm s = hordes.newUnit(f.x, y, f.z, f.id, UnitPurpose.DEFEND, now);
        double[] p = post(level, f, level.m_213780_());
        s.assign(UnitPurpose.DEFEND, p[0], p[1], now);
        return s;
    }

    /** 役目の振り分け：守りと広げの割合をそろえ、遠く離れた守りを持ち場へ戻す。 */
    static void assign(ServerLevel level, Fronts fronts, VirtualHordes hordes, Long2IntOpenHashMap real) {
        FrontTable t = DesignData.front();
        RandomSource random = level.m_213780_();
        // postRange is the edge-post radius plus 32 blocks, but never under 24; postRadiusChunks 4
        // gives 96 and 0 gives 32.
        double postRange = Math.max(FORMING_BLOCKS, t.postRadiusChunks * 16.0 + 32.0);
        for (Fronts.Front f : fronts.fronts()) {
            List<VirtualHordes.Swarm> units = new ArrayList<>();
            int total = 0, expanding = 0;
            double paid = 0;
            for (VirtualHordes.Swarm s : hordes.ofFront(f.id)) {
                // Reinforcements and units with other purposes, such as raids, are left out of the
                // split.
                if (s.front() != f.id || reinforcing(s.id())) continue;
                if (s.purpose() != UnitPurpose.DEFEND && s.purpose() != UnitPurpose.EXPAND) continue;
                int heads = s.size() + real.get(s.id());
                total += heads;
                paid += s.paid();
                if (s.purpose() == UnitPurpose.EXPAND) expanding += heads;
                units.add(s);
            }
            boolean hit = attacked(f, paid);
            // Example: total 40, expandShareQuiet 0.4 and defendShareQuiet 0.7 give min(0.4, 0.3)
            // × 40 = 12 heads to send out. An attacked front wants 0.
            int wantExpand = hit ? 0 : (int) Math.floor(Math.min(t.expandShareQuiet, 1.0 - t.defendShareQuiet) * total);
            if (expanding < wantExpand) {
                // 大きい守りの部隊から広げに出す
                units.sort(Comparator.comparingInt(VirtualHordes.Swarm::size).reversed());
                for (VirtualHordes.Swarm s : units) {
                    if (expanding >= wantExpand) break;
                    if (s.purpose() != UnitPurpose.DEFEND || s.size() <= 0) continue;
                    // The count includes live entities, so one large unit can push expanding past
                    // wantExpand.
                    if (sendExpand(level, f, s)) expanding += s.size() + real.get(s.id());
                }
            } else if (hit && expanding > 0) {
                // 攻められている間は広げの部隊を呼び戻す
                for (VirtualHordes.Swarm s : units) {
                    // Recalled units get a defend post and lose their send and arrival records, so
                    // a later send counts fresh.
                    if (s.purpose() != UnitPurpose.EXPAND) continue;
                    double[] p = post(level, f, random);
                    s.assign(UnitPurpose.DEFEND, p[0], p[1], now);
                    EXPAND_SENT.remove(s.id());
                    EXPAND_ARRIVED.remove(s.id());
                }
            }
            for (VirtualHordes.Swarm s : units) {
                // Only defend units that have arrived and now stand beyond postRange from the
                // front get a new post.
                if (s.purpose() != UnitPurpose.DEFEND || !s.arrived()) continue;
                if (!near(s, f.x, f.z, postRange)) {
                    double[] p = post(level, f, random);
                    s.assign(UnitPurpose.DEFEND, p[0], p[1], now);
                    reposted++;
                }
            }
        }
        hordes.touch();
    }

    /** 広げの行き先：前線から近い順に、森に接した森でないセル。見つからなければ false。 */
    static boolean sendExpand(ServerLevel level, Fronts.Front f, VirtualHordes.Swarm s) {
        long cell = expandTarget(level, f);
        // Long.MIN_VALUE is expandTarget's marker for no cell found.
        if (cell == Long.MIN_VALUE) return false;
        int cx = (int) (cell >> 32), cz = (int) cell;
        // Targets the middle of the cell's third chunk on each axis, 40 blocks into the cell; cell
        // x 1 gives (4+2)×16+8 = 104 within 64..127.
        double tx = (cx * CELL_CHUNKS + 2) * 16.0 + 8.0, tz = (cz * CELL_CHUNKS + 2) * 16.0 + 8.0;
        s.assign(UnitPurpose.EXPAND, tx, tz, now);
        // The send time is recorded and any earlier arrival mark cleared, so the next arrival is
        // counted and timed.
        EXPAND_SENT.put(s.id(), now);
        EXPAND_ARRIVED.remove(s.id());
        double d = Math.sqrt((tx - s.x()) * (tx - s.x()) + (tz - s.z()) * (tz - s.z()));
        expandSends++;
        expandDistSum += d;
        expandDistMax = Math.max(expandDistMax, d);
        return true;
    }

    /** 前線のセルから輪を広げて探す（半径は expandSearchChunks、見つからなければ expandSearchMaxChunks まで）。 */
    static long expandTarget(ServerLevel level, Fronts.Front f) {
        FrontTable t = DesignData.front();
        PhaseData pd = PhaseData.get(level);
        long home = cellKey(f.x, f.z);
        int hx = (int) (home >> 32), hz = (int) home;
        // Radii are in cells: expandSearchChunks 8 gives firstR 2 and expandSearchMaxChunks 32
        // gives maxR 8, and each is at least 1.
        int maxR = Math.max(1, t.expandSearchMaxChunks / CELL_CHUNKS);
        int firstR = Math.max(1, t.expandSearchChunks / CELL_CHUNKS);
        RandomSource random = level.m_213780_();
        // Beyond firstR, every odd ring with no find also bumps r, so the loop skips the next even
        // ring. With firstR 2 the rings tried are 1, 2, 3, 5, 7 and so on up to maxR.
        for (int r = 1; r <= maxR; r++) {
            List<long[]> found = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only cells exactly on ring r by Chebyshev distance.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int cx = hx + dx, cz = hz + dz;
                    // A candidate cell is not forest itself but shares a side with at least one
                    // forest cell.
                    if (cellForest(pd, cx, cz)) continue;
                    if (cellForest(pd, cx + 1, cz) || cellForest(pd, cx - 1, cz)
                            || cellForest(pd, cx, cz + 1) || cellForest(pd, cx, cz - 1)) {
                        found.add(new long[]{cx, cz});
                    }
                }
            }
            if (!found.isEmpty()) {
                // Picks one of the ring's candidates at random and packs it the same way as
                // cellKey.
                long[] c = found.get(random.m_188503_(found.size()));
                return c[0] << 32 | c[1] & 0xffffffffL;
            }
            // 近い輪で見つからず、探す半径を超えたら、残りは粗く探す
            if (r >= firstR && r % 2 == 1) r++;
        }
        return Long.MIN_VALUE;
    }

    /** 着いた広げの部隊：セルを感染させ、苗床・前哨・監視塔を試し、セルが森になっていれば次へ。 */
    static void arrivals(ServerLevel level, Fronts fronts, VirtualHordes hordes) {
        MinecraftServer server = level.m_7654_();
        PhaseData pd = PhaseData.get(level);
        FrontNurseries nurseries = FrontNurseries.get(server);
        FrontOutposts outposts = FrontOutposts.get(server);
        FrontWatchers watchers = FrontWatchers.get(server);
        // Send and arrival records of units that no longer exist are pruned first.
        for (long id : EXPAND_SENT.keySet().toLongArray()) {
            if (hordes.byId(id) == null) EXPAND_SENT.remove(id);
        }
        for (long id : EXPAND_ARRIVED.toLongArray()) {
            if (hordes.byId(id) == null) EXPAND_ARRIVED.remove(id);
        }
        for (VirtualHordes.Swarm s : new ArrayList<>(hordes.swarms())) {
            if (!s.unit() || s.purpose() != UnitPurpose.EXPAND || !s.arrived()) continue;
            Fronts.Front f = fronts.byId(s.front());
            // The cell comes from the unit's target, not its current position.
            long cell = cellKey(s.tx(), s.tz());
            int cx = (int) (cell >> 32), cz = (int) cell;
            // add returns true only on the first arrival after a send, so arrivals and travel
            // times are counted once per destination.
            if (EXPAND_ARRIVED.add(s.id())) {
                expandArrivals++;
                long sent = EXPAND_SENT.get(s.id());
                // Units with no recorded send time are counted as arrived but left out of the
                // travel time sums.
                if (sent != Long.MIN_VALUE) {
                    double days = Math.max(0, now - sent) / 24000.0;
                    expandArriveDaysSum += days;
                    expandArriveDaysMax = Math.max(expandArriveDaysMax, days);
                }
            }
            // Infection strength is the unit's virtual size; empty units skip infection, nurseries
            // and outposts.
            if (s.size() > 0) {
                CellLife.Result r = CellLife.get().infect(level, cx, cz, s.size(),
                        ForestEconomy.table().infectGain(0.0));
                if (r.infected() > 0) {
                    expandInfected += r.infected();
                    routedInfected += r.villagers();
                    FrontOutposts.noteInfected(s.id(), r.infected());
                    // Any gain from the infection is refunded to the forest director's budget.
                    if (r.gain() > 0) ForestDirector.get(level).refund(level, r.gain());
                }
                nurseries.tryMake(level, s, cx, cz);
                outposts.tryOutpost(level, s, f, cx, cz);
            }
            // A cell that has turned forest sends the unit on to the next target. Failing that, it
            // goes back to defending (if its front still exists) and its expand records are
            // cleared. A cell still not forest with a unit of 0 or 1 heads tries to plant a
            // watcher on each expand pass.
            if (cellForest(pd, cx, cz)) {
                // セルが森になった：次のセルへ（無ければ守りへ戻る）
                if (f == null || !sendExpand(level, f, s)) {
                    if (f != null) {
                        double[] p = post(level, f, level.m_213780_());
                        s.assign(UnitPurpose.DEFEND, p[0], p[1], now);
                    }
                    EXPAND_SENT.remove(s.id());
                    EXPAND_ARRIVED.remove(s.id());
                }
            } else if (s.size() <= 1) {
                // 頭が尽きかけた群れは、その場に目を植えて終わる
                watchers.tryPlant(level, s, cx, cz);
            }
        }
        hordes.touch();
    }

    /** 攻められた前線へ、近くの前線の守りから増援を出す。 */
    static void reinforce(ServerLevel level, Fronts fronts, VirtualHordes hordes, Long2IntOpenHashMap real) {
        FrontTable t = DesignData.front();
        // A reinforceShare of 0 or less turns reinforcement off.
        if (t.reinforceShare <= 0) return;
        int unitMax = t.unitMax(DirectorGates.phase(level));
        for (Fronts.Front f : fronts.fronts()) {
            double paid = 0;
            // All of the front's units count toward paid here, whatever their purpose.
            for (VirtualHordes.Swarm s : hordes.ofFront(f.id)) if (s.front() == f.id) paid += s.paid();
            if (!attacked(f, paid)) continue;
            // 増援がすでに向かっていれば出さない
            boolean coming = false;
            // Any reinforcing unit already owned by this front counts as help on the way, so no
            // second call is made.
            for (long id : REINFORCE_UNTIL.keySet()) {
                VirtualHordes.Swarm s = hordes.byId(id);
                if (s != null && s.front() == f.id) { coming = true; break; }
            }
            if (coming) continue;
            reinforceCalls++;
            // 増援は森の縁の持ち場へ向かう。縁が無ければ前線のそばへ
            double[] post = edgePost(level, f, level.m_213780_());
            if (post == null) {
                reinforceNoEdge++;
                post = post(level, f, level.m_213780_());
            }
            Fronts.Front from = null;
            double best = Double.MAX_VALUE;
            boolean any = false;
            // Finds the nearest other front within reinforceMaxBlocks that has more than
            // reinforceKeepHeads heads. any tells apart having no front in range from having
            // fronts in range with none to spare.
            for (Fronts.Front o : fronts.fronts()) {
                if (o.id == f.id) continue;
                double d = (o.x - f.x) * (o.x - f.x) + (o.z - f.z) * (o.z - f.z);
                if (d > t.reinforceMaxBlocks * t.reinforceMaxBlocks) continue;
                any = true;
                if (HEADS.get(o.id) <= t.reinforceKeepHeads) continue;
                if (d < best) { best = d; from = o; }
            }
            if (!any) { reinforceNoInner++; continue; }
            if (from == null) { reinforceNoRoom++; continue; }
            // Example: a donor front with 30 heads, reinforceKeepHeads 10 and reinforceShare 0.5
            // sends 10 heads.
            int spare = (int) Math.floor((HEADS.get(from.id) - t.reinforceKeepHeads) * t.reinforceShare);
            if (spare <= 0) { reinforceNoRoom++; continue; }
            VirtualHordes.Swarm unit = null;
            int moved = 0;
            // Heads are taken only from defend units of the donor front that are not
            // reinforcements themselves, stopping once spare heads have moved.
            for (VirtualHordes.Swarm donor : new ArrayList<>(hordes.ofFront(from.id))) {
                if (moved >= spare) break;
                if (donor.front() != from.id || donor.purpose() != UnitPurpose.DEFEND || reinforcing(donor.id())) continue;
                while (moved < spare && donor.size() > 0) {
                    // A new unit is opened whenever none exists or the current one is full. It
                    // starts at the donor's position, is owned by the attacked front and records
                    // its return time and home.
                    if (unit == null || unit.size() >= unitMax) {
                        unit = hordes.newUnit(donor.x(), donor.y(), donor.z(), f.id, UnitPurpose.DEFEND, now);
                        unit.assign(UnitPurpose.DEFEND, post[0], post[1], now);
                        REINFORCE_UNTIL.put(unit.id(), now + (long) (t.reinforceReturnDays * 24000));
                        REINFORCE_HOME.put(unit.id(), from.id);
                        reinforcedUnits++;
                    }
                    // Each step is bounded by the heads still to move and by the room left in the
                    // current unit.
                    int step = Math.min(spare - moved, unitMax - unit.size());
                    // Paid moves by the drop in the donor's paid amount, and heads are added at
                    // price 0 so the cost is not counted twice.
                    double before = donor.paid();
                    LinkedHashMap<ResourceLocation, Integer> heads = donor.takeHeads(step);
                    int n = 0;
                    for (Map.Entry<ResourceLocation, Integer> e : heads.entrySet()) {
                        unit.addHeads(e.getKey(), e.getValue(), 0.0);
                        n += e.getValue();
                    }
                    // If takeHeads yields nothing, this donor is dropped to avoid looping forever.
                    if (n <= 0) break;
                    unit.paidAdd(before - donor.paid());
                    moved += n;
                }
                // A donor left with no virtual heads and no live entities is removed.
                if (donor.size() <= 0 && real.get(donor.id()) <= 0) hordes.removeUnit(donor);
            }
            reinforcedHeads += moved;
            // HEADS is moved in place so that rebalance and assign later in this pass see the
            // transfer.
            HEADS.addTo(from.id, -moved);
            HEADS.addTo(f.id, moved);
        }
    }

    /** 期限の来た増援を元の前線の守りへ帰す。 */
    static void returnReinforcements(ServerLevel level, Fronts fronts, VirtualHordes hordes) {
        // Looping over a copied key array lets entries be removed during the loop; entries of
        // vanished units are simply dropped.
        for (long id : REINFORCE_UNTIL.keySet().toLongArray()) {
            VirtualHordes.Swarm s = hordes.byId(id);
            if (s == null) {
                REINFORCE_UNTIL.remove(id);
                REINFORCE_HOME.remove(id);
                continue;
            }
            if (now < REINFORCE_UNTIL.get(id)) continue;
            // Goes home if the home front still exists, otherwise to the unit's current front. If
            // neither exists the unit stays where it is, but it stops being a reinforcement.
            Fronts.Front home = fronts.byId(REINFORCE_HOME.get(id));
            if (home == null) home = fronts.byId(s.front());
            if (home != null) {
                s.setFront(home.id);
                double[] p = post(level, home, level.m_213780_());
                s.assign(UnitPurpose.DEFEND, p[0], p[1], now);
            }
            REINFORCE_UNTIL.remove(id);
            REINFORCE_HOME.remove(id);
            reinforceReturned++;
        }
    }

    /**
     * 目標を超えた前線の守りの部隊を、rebalanceMaxBlocks 以内の足りない前線へ回し、
     * mergeBlocks 以内の同じ前線の小さな守りの部隊をまとめる。
     */
    static void rebalance(ServerLevel level, Fronts fronts, VirtualHordes hordes, Long2IntOpenHashMap real) {
        FrontTable t = DesignData.front();
        if (!t.rebalanceEnabled) return;
        int unitMax = t.unitMax(DirectorGates.phase(level));
        for (Fronts.Front f : fronts.fronts()) {
            // Here a missing target reads as 0, so a front added since count shows all its heads
            // as surplus.
            int surplus = HEADS.get(f.id) - TARGET.getOrDefault(f.id, 0);
            if (surplus <= 0) continue;
            overBefore++;
            boolean shrunk = false;
            for (VirtualHordes.Swarm s : new ArrayList<>(hordes.ofFront(f.id))) {
                if (surplus <= 0) break;
                if (s.front() != f.id || s.purpose() != UnitPurpose.DEFEND || reinforcing(s.id()) || s.size() <= 0) continue;
                // Only whole units no larger than the surplus are moved; with surplus 5 a unit of
                // 3 moves and a unit of 8 stays.
                if (s.size() > surplus) continue;
                Fronts.Front to = null;
                // The destination is the nearest other front, measured from the unit and within
                // rebalanceMaxBlocks, that stays at or under its target after taking the unit.
                double best = t.rebalanceMaxBlocks * t.rebalanceMaxBlocks;
                for (Fronts.Front o : fronts.fronts()) {
                    if (o.id == f.id || HEADS.get(o.id) + s.size() > TARGET.getOrDefault(o.id, 0)) continue;
                    double d = (o.x - s.x()) * (o.x - s.x()) + (o.z - s.z()) * (o.z - s.z());
                    if (d <= best) { best = d; to = o; }
                }
                if (to == null) continue;
                // The size filter uses virtual heads, but the tallies move virtual plus live
                // heads.
                int heads = s.size() + real.get(s.id());
                s.setFront(to.id);
                double[] p = post(level, to, level.m_213780_());
                s.assign(UnitPurpose.DEFEND, p[0], p[1], now);
                HEADS.addTo(f.id, -heads);
                HEADS.addTo(to.id, heads);
                surplus -= heads;
                rebalancedHeads += heads;
                rebalancedUnits++;
                shrunk = true;
            }
            if (shrunk) overShrunkBefore++;
        }
        // 同じ前線の近い小さな守りの部隊をまとめる
        for (Fronts.Front f : fronts.fronts()) {
            // Collects arrived, non-reinforcing defend units that are neither empty nor full.
            List<VirtualHordes.Swarm> small = new ArrayList<>();
            for (VirtualHordes.Swarm s : hordes.ofFront(f.id)) {
                if (s.front() == f.id && s.purpose() == UnitPurpose.DEFEND && s.arrived() && !reinforcing(s.id())
                        && s.size() > 0 && s.size() < unitMax) small.add(s);
            }
            // Each earlier unit a takes in later units b while they fit; a.size() is read again so
            // a fills up step by step.
            for (int i = 0; i < small.size(); i++) {
                VirtualHordes.Swarm a = small.get(i);
                if (a.size() <= 0) continue;
                for (int j = i + 1; j < small.size(); j++) {
                    VirtualHordes.Swarm b = small.get(j);
                    // A unit with live entities is never emptied into another, and a pair is
                    // merged only if both fit in one unit within mergeBlocks.
                    if (b.size() <= 0 || a.size() + b.size() > unitMax || real.get(b.id()) > 0) continue;
                    if (!near(a, b.x(), b.z(), t.mergeBlocks)) continue;
                    // Paid is transferred by the drop in b's paid amount, as in reinforce.
                    double before = b.paid();
                    int n = 0;
                    for (Map.Entry<ResourceLocation, Integer> e : b.takeHeads(b.size()).entrySet()) {
                        a.addHeads(e.getKey(), e.getValue(), 0.0);
                        n += e.getValue();
                    }
                    a.paidAdd(before - b.paid());
                    // b is removed only once its virtual heads are all gone.
                    if (b.size() <= 0) {
                        hordes.removeUnit(b);
                        rebalancedUnits++;
                    }
                    rebalancedHeads += n;
                }
            }
        }
    }

    /** 部隊が無くなった実体（持ち主の部隊が消えた頭）を、absorbBlocks 以内の同じ前線の守りに吸い込む。 */
    static void absorbStrays(ServerLevel level, Fronts fronts, VirtualHordes hordes) {
        FrontTable t = DesignData.front();
        List<net.minecraft.world.entity.Mob> strays = new ArrayList<>();
        // Strays are alive mobs whose unit id no longer matches any existing unit.
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof net.minecraft.world.entity.Mob m) || !m.m_6084_()) continue;
            CompoundTag d = m.getPersistentData();
            if (!d.m_128441_(VirtualHordes.UNIT_KEY)) continue;
            if (hordes.byId(d.m_128454_(VirtualHordes.UNIT_KEY)) != null) continue;
            strays.add(m);
        }
        for (net.minecraft.world.entity.Mob m : strays) {
            // The front comes from the mob's own tag; a missing key reads as 0.
            int front = m.getPersistentData().m_128451_(VirtualHordes.FRONT_KEY);
            VirtualHordes.Swarm best = null;
            // Picks the nearest defend unit of that front within absorbBlocks; absorbed counts
            // only absorbs that succeed.
            double bd = (double) t.absorbBlocks * t.absorbBlocks;
            for (VirtualHordes.Swarm s : hordes.ofFront(front)) {
                if (s.front() != front || s.purpose() != UnitPurpose.DEFEND) continue;
                double d = (s.x() - m.m_20185_()) * (s.x() - m.m_20185_()) + (s.z() - m.m_20189_()) * (s.z() - m.m_20189_());
                if (d <= bd) { bd = d; best = s; }
            }
            if (best != null && hordes.absorb(level, best, m)) absorbed++;
        }
    }

    // =============================================================== 損失

    /** 部隊の頭が倒された：その前線の損失に値段を足す（襲撃に出ていた頭は数えない）。 */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // Deaths on the client side are ignored.
        if (!(e.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag d = e.getPersistentData();
        // Only entities tagged with both a front and a unit count.
        if (!d.m_128441_(VirtualHordes.FRONT_KEY) || !d.m_128441_(VirtualHordes.UNIT_KEY)) return;
        // Deaths of heads tagged as on a raid are counted separately and add no loss.
        if (UnitPurpose.RAID.name().equals(d.m_128461_("ov_unit_purpose"))) {
            raidLossesSkipped++;
            return;
        }
        Fronts fronts = Fronts.get(level.m_7654_());
        Fronts.Front f = fronts.byId(d.m_128451_(VirtualHordes.FRONT_KEY));
        if (f == null) return;
        // now is updated so that later attacked checks use this death's time.
        long t = level.m_46467_();
        now = t;
        // Old losses are decayed to now before the price is added. Example: 20 set one decay
        // period ago becomes about 7.36, plus a price of 5 gives 12.36.
        f.losses = decayedLosses(f, t) + ForestUpkeep.unitPrice(e);
        f.lossesAt = t;
        LAST_ATTACKED.put(f.id, t);
        fronts.touch();
    }

    /** 前の世界の状態を次の世界へ持ち込まない。 */
    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        // Clears every map, including those rebuilt each pass, so the next world starts empty.
        LAST_ATTACKED.clear();
        REINFORCE_UNTIL.clear();
        REINFORCE_HOME.clear();
        EXPAND_SENT.clear();
        EXPAND_ARRIVED.clear();
        HEADS.clear();
        TARGET.clear();
        // Resetting the timers makes the next world run assign and expand on its first pass.
        lastAssign = Long.MIN_VALUE;
        lastExpand = Long.MIN_VALUE;
        realAt = Long.MIN_VALUE;
        // A fresh map replaces the cache, and realAt's reset forces a rebuild.
        realCache = new Long2IntOpenHashMap();
    }

    // =============================================================== 説明

    public static String describe(ServerLevel level) {
        // Shows heads and targets from the last count, as changed since; Locale.ROOT keeps the
        // decimal point fixed.
        Fronts fronts = Fronts.get(level.m_7654_());
        return String.format(Locale.ROOT,
                "前線 %d・頭 %d / 上限 %d(%.2f)・予備 %.1f・生産 %d・広げ 送 %d 着 %d 感染 %d・持ち場 縁 %d 木 %d 戻 %d・増援 %d 回 %d 頭(帰 %d)・組み替え %d 頭・吸収 %d・上限で止めた %d・目標 %s",
                fronts.fronts().size(), totalHeads(fronts), globalCap(fronts), globalRatio(fronts), reserve(level),
                produced, expandSends, expandArrivals, expandInfected, postEdge, postTree, reposted,
                reinforceCalls, reinforcedHeads, reinforceReturned, rebalancedHeads, absorbed, globalCapSkips,
                targetStats(fronts));
    }
}
