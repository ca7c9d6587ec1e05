/*
 * Keeps a per-level record of which Nether chunks the corruption has reached and at what tick, and
 * advances that record on each level tick. A portal seeds a root: either a staircase line of
 * chunks toward the nearest lava sea, each chunk scheduled at evenly spaced ticks, or, when no sea
 * is found, a four-way creep whose step cost depends on sea or land. Pending arrivals are stored
 * in the ledger's frontier map and mirrored in a static priority queue, which is rebuilt whenever
 * heapOwner no longer matches the ledger; queue entries whose tick disagrees with the frontier are
 * dropped as stale. Every new coverage passes through corrupt, which stores the arrival tick and a
 * source point, and leaps, overgrowth counting, legacy migration and catch-up all read that
 * arrival map. While the ledger is inactive or corruption is switched off, all recorded ticks are
 * shifted forward so that nothing ages.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NetherSpreadTable;
import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ネザーの侵食台帳。{@link NetherLedgerData}への到達の記録・根の経路・跳び・計数をここでまとめて扱う。
 * <ul>
 * <li>入口(ポータル)から最寄りの溶岩海へ一本の根を引き、経路上の到達時刻は経路上の位置と根の速度で決まる。</li>
 * <li>検査範囲内に溶岩海がない入口は、到達したチャンクから四方へ広がる。</li>
 * <li>跳びは侵食済みのチャンクから起こり、跳んだ先がすでに到達済みなら何も起きない。</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NetherLedger {

    /** 1回の侵食処理で処理する到達の最大件数。残りは次回へ持ち越す。 */
    private static final int ARRIVALS_PER_PASS = 4096;

    /** 覆ったチャンクを数える間隔(tick)。 */
    private static final int COUNT_INTERVAL = 100;

    /**
     * 保留中の到達。要素は { 到達予定tick, chunkKey }。古くなった要素は取り出した時に捨てる。
     */
    private static final PriorityQueue<long[]> HEAP = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
    /** {@link #HEAP}を組み立て済みの台帳。 */
    private static NetherLedgerData heapOwner;

    private NetherLedger() {
    }

    // ------------------------------------------------------------------
    // 適用範囲の判定
    // ------------------------------------------------------------------

    /** ワールドがネザーか。 */
    public static boolean isLedgerLevel(Level level) {
        return level.m_46472_() == Level.f_46429_;
    }

    /** このティックの処理を行うか。ネザー限定・DesignData・追加検査の3段。 */
    public static boolean active(Level level) {
        // The dimension test runs first, so the table and experimental checks are only reached for
        // the Nether.
        return isLedgerLevel(level) && DesignData.netherSpread().enabled
                && ExperimentalFeatures.enabled(level);
    }

    // ------------------------------------------------------------------
    // 記録(他の経路からの到達の通知):カウンターへの寄与だけ
    // ------------------------------------------------------------------

    /**
     * 本体以外の侵食を記録する。台帳が稼働中なら何もしない(到達は{@link #countOvergrown}で数える)。
     * ネザーでは同じチャンクを二重に数えない。
     */
    static void record(ServerLevel level, List<ChunkPos> chunks) {
        if (chunks.isEmpty()) {
            return;
        }
        // While the ledger runs, its own arrivals are counted by countOvergrown, so returning here
        // keeps a chunk from being counted through both paths.
        if (active(level)) {
            return;
        }
        // Outside the Nether every listed chunk contributes, including duplicates within the list.
        int contributed = chunks.size();
        if (isLedgerLevel(level)) {
            NetherLedgerData data = NetherLedgerData.get(level);
            contributed = 0;
            // The counted set's add returns true only the first time, so a list of three chunks,
            // one already counted, contributes 2.
            for (ChunkPos pos : chunks) {
                if (data.counted.add(pos.m_45588_())) {
                    contributed++;
                }
            }
            if (contributed == 0) {
                return; // すでに数えたチャンクだけだった
            }
            data.m_77762_();
        }
        PhaseData.get(level).addOvergrownChunks(level, contributed);
    }

    /**
     * 胞子の芽を受け入れる。範囲外のチャンクは受け入れず、範囲内で胞子装置に守られていないチャンクは侵食する。
     *
     * @return 受け入れなかった(範囲外の)チャンクキー
     */
    public static long[] acceptFieldSprouts(ServerLevel level, long[] chunkKeys) {
        // An empty result here means nothing was rejected, even though nothing was accepted
        // either.
        if (!active(level)) {
            return new long[0]; // 台帳が止まっている時は何も返さない
        }
        long now = level.m_46467_();
        LongArrayList rejected = new LongArrayList();
        NetherLedgerData data = NetherLedgerData.get(level);
        for (long key : chunkKeys) {
            if (!withinRadius(data, DesignData.netherSpread(), ChunkPos.m_45592_(key),
                    ChunkPos.m_45602_(key))) {
                rejected.add(key);
                continue;
            }
            // A chunk inside the radius that a spore device guards is neither rejected nor
            // corrupted, so it simply drops out.
            if (!SporeDeviceData.guardsChunkFromLedger(level, ChunkPos.m_45592_(key),
                    ChunkPos.m_45602_(key))) {
                // corrupt ignores chunks that are already reached, so repeated sprouts on one
                // chunk are harmless.
                corrupt(level, key, now, Cause.SPORE);
            }
        }
        return rejected.toLongArray();
    }

    // ------------------------------------------------------------------
    // ライフサイクル
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The queue and its owner are static and would otherwise survive into the next server,
        // where they would point at a ledger that no longer exists.
        HEAP.clear();
        heapOwner = null;
        NetherStageWorker.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isLedgerLevel(level)
                || !DesignData.netherSpread().enabled) {
            return;
        }
        NetherSpreadTable spread = DesignData.netherSpread();
        NetherLedgerData data = NetherLedgerData.get(level);
        long now = level.m_46467_();
        // Reaching here means only the experimental check failed. Every interval all ticks move
        // forward by one interval, so with an interval of 20 a chunk's age now minus arrival stays
        // the same while paused.
        if (!active(level)) {
            // 台帳が止まっている間は記録済みの時刻をずらし、進行を止めておく
            if (now % spread.ledgerTickInterval == 0L && (!data.arrival.isEmpty() || !data.frontier.isEmpty())) {
                shift(data, spread.ledgerTickInterval);
            }
            return;
        }
        // Unlike the inactive branch, this one shifts even when there is nothing recorded; shift
        // is cheap on empty maps.
        if (CorruptionSwitch.isOff()) {
            // 進行停止:時刻をずらして侵食を止める
            if (now % spread.ledgerTickInterval == 0L) {
                shift(data, spread.ledgerTickInterval);
            }
            return;
        }
        // 旧版の残りを今の台帳へ移す
        if (!data.legacy.isEmpty()) {
            migrateLegacy(level, data, spread, now);
        }
        // Spread and counting run at different offsets (3 and 7) from the interval and count
        // boundaries, so they usually do not fall on the same tick.
        if (now % spread.ledgerTickInterval == 3L) {
            spread(level, data, spread, now);
            leaps(level, data, spread, now);
        }
        if (now % COUNT_INTERVAL == 7L) {
            countOvergrown(level, data, spread, now);
        }
        NetherStageWorker.tick(level, data, spread, now);
    }

    // ------------------------------------------------------------------
    // ネザーポータルからの根の開始
    // ------------------------------------------------------------------

    /**
     * ポータルのチャンクを入口として登録し、最寄りの溶岩海へ根を引く。
     *
     * @return 根の行き先(海チャンク)。稼働していない時・すでに到達済みの時・海が見つからない時は null
     */
    public static ChunkPos seedFromPortal(ServerLevel level, BlockPos portalPos) {
        if (!active(level)) {
            return null;
        }
        NetherSpreadTable table = DesignData.netherSpread();
        NetherLedgerData data = NetherLedgerData.get(level);
        ChunkPos start = new ChunkPos(portalPos);
        long origin = start.m_45588_();
        // A portal in an already reached chunk starts no root and does not become an origin.
        if (data.isReached(origin)) {
            return null; // すでに到達済み
        }
        long now = level.m_46467_();
        // The origin is added first so that radius checks made during this call already include
        // the new portal.
        data.origins.add(origin);
        corrupt(level, origin, now, Cause.PORTAL);
        // The search predicate goes through isSea, so every chunk it probes is cached in the
        // ledger's terrain map.
        ChunkPos target = NetherTerrain.nearestSea(start, table.firstRootSearchChunks,
                (x, z) -> isSea(level, data, ChunkPos.m_45589_(x, z)));
        data.rootStart.put(origin, portalPos.m_121878_());
        // Building the queue before any offer lets offer push straight into it, because heapOwner
        // now equals this ledger.
        ensureHeap(data);
        // rootDone is set before any offers, so offer refuses every later arrival from this
        // origin.
        if (target != null && target.equals(start)) {
            // 入口のチャンクがすでに海:根は到達済みとする
            data.rootDone.add(origin);
        } else if (target != null) {
            // chain[0] is the portal chunk, already corrupted above, so scheduling starts at index
            // 1. With firstRootTicksPerChunk 200 and speed 2, chunk i arrives at now + 100·i, so
            // the third step lands at now + 300.
            List<ChunkPos> chain = line(start, target);
            recordPath(data, chain);
            double speed = table.firstRootTicksPerChunk / data.speed;
            for (int i = 1; i < chain.size(); i++) {
                long key = chain.get(i).m_45588_();
                if (!data.isReached(key)) {
                    offer(data, key, now + Math.round(speed * i), origin);
                }
            }
        } else {
            // 検査範囲内に溶岩海なし:入口から四方へ広げる
            data.creepOrigins.add(origin);
            pushNeighbours(level, data, table, origin, now, origin);
        }
        data.m_77762_();
        OvergrownVegetation.LOGGER.info("ネザーの根: {} から始まった(最初の根の行き先 {})",
                start, target);
        return target;
    }

    /** 経路の前後関係を記録する(既存の記録は上書きしない)。 */
    static void recordPath(NetherLedgerData data, List<ChunkPos> path) {
        // The first path to claim a link keeps it. A chunk that is itself a root start never gets
        // a predecessor, so walking rootPrev backward stops at a portal.
        for (int i = 0; i + 1 < path.size(); i++) {
            long current = path.get(i).m_45588_();
            long next = path.get(i + 1).m_45588_();
            if (!data.rootNext.containsKey(current)) {
                data.rootNext.put(current, next);
            }
            if (!data.rootPrev.containsKey(next) && !data.rootStart.containsKey(next)) {
                data.rootPrev.put(next, current);
            }
        }
    }

    // ------------------------------------------------------------------
    // 本体の侵食:線形配置の根と、その到達先から広がる本体
    // ------------------------------------------------------------------

    /** 始点から行き先までの線形の近似(各軸の残りの比に合うように階段状に進む)。始点・終点を含む。 */
    static List<ChunkPos> line(ChunkPos from, ChunkPos to) {
        // Only axis steps are taken, so the list has |dx| + |dz| + 1 entries. Each step moves
        // along the axis with the larger remaining fraction, and ties go to x. From (0,0) to (2,1)
        // the path is (0,0), (1,0), (1,1), (2,1).
        List<ChunkPos> result = new ArrayList<>();
        int x = from.f_45578_;
        int z = from.f_45579_;
        result.add(new ChunkPos(x, z));
        int dx = to.f_45578_ - from.f_45578_;
        int dz = to.f_45579_ - from.f_45579_;
        int steps = Math.abs(dx) + Math.abs(dz);
        for (int i = 0; i < steps; i++) {
            // Math.max(1, …) avoids division by zero when an axis has no distance; that axis is
            // already at the target, so the condition below never steps along it.
            double pastX = Math.abs(to.f_45578_ - x) / (double) Math.max(1, Math.abs(dx));
            double pastZ = Math.abs(to.f_45579_ - z) / (double) Math.max(1, Math.abs(dz));
            if (x == to.f_45578_ || (z != to.f_45579_ && pastX < pastZ)) {
                z += Integer.signum(dz);
            } else {
                x += Integer.signum(dx);
            }
            result.add(new ChunkPos(x, z));
        }
        return result;
    }

    /** 保留中の到達をヒープに組み立てる(台帳の切り替わりで作り直す)。 */
    private static void ensureHeap(NetherLedgerData data) {
        // Rebuilding from frontier yields exactly one entry per pending key, which also removes
        // every stale entry.
        if (heapOwner == data) {
            return;
        }
        HEAP.clear();
        for (Long2LongMap.Entry entry : data.frontier.long2LongEntrySet()) {
            HEAP.add(new long[]{entry.getLongValue(), entry.getLongKey()});
        }
        heapOwner = data;
    }

    /** 保留中の到達を登録する(より早い到達時刻の時だけ更新する)。 */
    private static void offer(NetherLedgerData data, long key, long arrivalTick, long origin) {
        // An origin whose root reached the sea schedules nothing more.
        if (data.rootDone.contains(origin)) {
            return; // 根が海に着いた入口からは登録しない
        }
        // A key absent from frontier is compared with the map's default return value. An offer for
        // a key already pending is accepted only if it is earlier.
        if (arrivalTick < data.frontier.get(key)) {
            data.frontier.put(key, arrivalTick);
            // The earlier offer also takes ownership, so cancelling the other origin later leaves
            // this entry in place.
            data.frontierOrigin.put(key, origin);
            // If the queue belongs to another ledger or was invalidated, only frontier changes;
            // the next ensureHeap rebuilds from it. The older queue entry for this key stays and
            // becomes stale.
            if (heapOwner == data) {
                HEAP.add(new long[]{arrivalTick, key});
            }
        }
    }

    /** 到達したチャンクの四方へ到達を予約する(海と陸で速度が違う)。 */
    private static void pushNeighbours(ServerLevel level, NetherLedgerData data, NetherSpreadTable table,
            long fromKey, long fromArrival, long origin) {
        int fromX = ChunkPos.m_45592_(fromKey);
        int fromZ = ChunkPos.m_45602_(fromKey);
        WorldBorder border = level.m_6857_();
        // Only the four edge neighbours are scheduled; diagonals are reached through them.
        for (int[] delta : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int nx = fromX + delta[0];
            int nz = fromZ + delta[1];
            long key = ChunkPos.m_45589_(nx, nz);
            if (data.isReached(key) || !withinRadius(data, table, nx, nz)
                    || !border.m_61927_(new ChunkPos(nx, nz))) {
                continue; // 到達済み・範囲外・ワールド境界外は飛ばす
            }
            double perChunk = isSea(level, data, key) ? table.seaTicksPerChunk : table.landTicksPerChunk;
            // Each step takes at least one tick. With seaTicksPerChunk 40 and speed 100, the cost
            // rounds to 0 and is raised to 1.
            offer(data, key, fromArrival + Math.max(1L, Math.round(perChunk / data.speed)), origin);
        }
    }

    /** 経路が海に到達した:その入口からの保留中の到達を取り消す。 */
    private static void rootReachedSea(NetherLedgerData data, long origin) {
        // add returns false when the origin is already done, which makes repeated calls no-ops.
        if (!data.rootDone.add(origin)) {
            return;
        }
        data.creepOrigins.remove(origin);
        // Every pending arrival claimed by this origin is removed from both maps, using the
        // iterator so that frontierOrigin can shrink during the walk.
        ObjectIterator<Long2LongMap.Entry> it = data.frontierOrigin.long2LongEntrySet().iterator();
        while (it.hasNext()) {
            Long2LongMap.Entry entry = it.next();
            if (entry.getLongValue() == origin) {
                data.frontier.remove(entry.getLongKey());
                it.remove();
            }
        }
        // The queue still holds the cancelled entries.
        heapOwner = null; // 取り消しを反映してヒープから作り直させる
        data.m_77762_();
    }

    /**
     * 時刻 now までに到達した保留を処理する。
     *
     * @return 侵食したチャンク数
     */
    static int spread(ServerLevel level, NetherLedgerData data, NetherSpreadTable table, long now) {
        // Ticks that are still pending stay in the queue for later calls.
        ensureHeap(data);
        int count = 0;
        // The cap counts only corruptions; stale pops and skipped done origins do not use up the
        // 4096.
        while (!HEAP.isEmpty() && count < ARRIVALS_PER_PASS) {
            long[] head = HEAP.peek();
            // The queue is ordered by tick, so the first future entry means nothing else is due.
            if (head[0] > now) {
                break;
            }
            HEAP.poll();
            long key = head[1];
            // The entry is stale if a later offer lowered this key's tick or the key was removed
            // by corrupt or by cancellation.
            if (data.frontier.get(key) != head[0]) {
                continue; // 陳腐化した要素
            }
            long origin = data.frontierOrigin.get(key);
            data.frontier.remove(key);
            data.frontierOrigin.remove(key);
            if (data.rootDone.contains(origin)) {
                continue;
            }
            // The scheduled tick, not now, is recorded, so chunks processed late still age from
            // their planned arrival.
            corrupt(level, key, head[0], Cause.ROOT);
            count++;
            if (isSea(level, data, key)) {
                // 根は海で止まる
                if (data.creepOrigins.contains(origin)) {
                    // A creeping origin has no precomputed path, so a straight path from the
                    // portal to the sea chunk is recorded once the sea is found.
                    recordPath(data, line(new ChunkPos(origin), new ChunkPos(key)));
                }
                rootReachedSea(data, origin);
                // Rebuilding right away keeps this loop from polling entries that were just
                // cancelled; if the origin was already done, heapOwner is unchanged and this does
                // nothing.
                ensureHeap(data); // 取り消した予約をヒープにも反映
            } else if (data.creepOrigins.contains(origin)) {
                // 海が見つからなかった入口は隣へ押し出し続ける
                pushNeighbours(level, data, table, key, head[0], origin);
            }
        }
        if (count > 0) {
            data.m_77762_();
        }
        return count;
    }

    // ------------------------------------------------------------------
    // 到達(corrupt)— すべての侵食が通る入口
    // ------------------------------------------------------------------

    public enum Cause {PORTAL, ROOT, SPORE, MOB, COMMAND, LEGACY}

    /**
     * 1チャンクを侵食する。到達済みなら何もしない。
     *
     * @return 新たに覆ったらtrue
     */
    public static boolean corrupt(ServerLevel level, long key, long arrivalTick, Cause cause) {
        // A null mobPos makes the source point come from the neighbours.
        return corrupt(level, key, arrivalTick, cause, null);
    }

    /**
     * @param mobPos あればその座標を {@code coverOrigin}に記録する。無ければ到達済みの隣接チャンクのうち
     *         最も早く到達したものの側を記録する
     */
    public static boolean corrupt(ServerLevel level, long key, long arrivalTick, Cause cause,
            @Nullable BlockPos mobPos) {
        NetherLedgerData data = NetherLedgerData.get(level);
        // Only the first arrival counts; later calls never overwrite the recorded tick.
        if (data.isReached(key)) {
            return false;
        }
        // Clearing the pending entry turns any queue entry for this key stale.
        data.frontier.remove(key);
        data.frontierOrigin.remove(key);
        // The arrival tick may lie in the past (legacy or test callers), which places the chunk in
        // a later stage at once.
        data.arrival.put(key, arrivalTick);
        int cx = ChunkPos.m_45592_(key);
        int cz = ChunkPos.m_45602_(key);
        // 発生源:座標があればそれ、無ければ到達済みの4近傍で到達が最小の側(無ければチャンク中心)
        long originXZ;
        if (mobPos != null) {
            // Only x and z are kept; y is stored as zero.
            originXZ = BlockPos.m_121882_(mobPos.m_123341_(), 0, mobPos.m_123343_());
        } else {
            // The strict comparison means that on equal ticks the first neighbour in the order +x,
            // −x, +z, −z wins.
            long bestArrival = Long.MAX_VALUE;
            int originBlockX = cx * 16 + 8;
            int originBlockZ = cz * 16 + 8;
            for (int[] delta : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                long n = ChunkPos.m_45589_(cx + delta[0], cz + delta[1]);
                if (data.isReached(n) && data.arrivalOf(n) < bestArrival) {
                    bestArrival = data.arrivalOf(n);
                    // The point sits on the edge shared with that neighbour. For chunk (2,3) with
                    // −x reached first, it is block (32, 56) instead of the centre (40, 56).
                    originBlockX = cx * 16 + 8 + delta[0] * 8;
                    originBlockZ = cz * 16 + 8 + delta[1] * 8;
                }
            }
            originXZ = BlockPos.m_121882_(originBlockX, 0, originBlockZ);
        }
        data.coverOrigin.put(key, originXZ);
        data.m_77762_();
        // The stage worker learns of every new coverage here, whatever its cause.
        NetherStageWorker.noticeArrival(level, key);
        return true;
    }

    /** 海チャンクか。判定はキャッシュする。 */
    static boolean isSea(ServerLevel level, NetherLedgerData data, long key) {
        // 1 means sea and 0 means land. A negative value is taken as not yet probed, which relies
        // on the terrain map's default for absent keys.
        byte cached = data.terrain.get(key);
        if (cached >= 0) {
            return cached == 1;
        }
        boolean sea = NetherTerrain.isSea(level, ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
        data.terrain.put(key, (byte) (sea ? 1 : 0));
        return sea;
    }

    /**
     * 通常の侵食の通知。そのチャンクが未到達で範囲内なら、到達として台帳に入れる。
     */
    static void noticeOrdinaryCorruption(ServerLevel level, BlockPos pos) {
        // The arithmetic shift floors, so block x = −1 falls in chunk −1 rather than 0.
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        NetherLedgerData data = NetherLedgerData.get(level);
        long key = ChunkPos.m_45589_(cx, cz);
        // This path does not check whether the ledger is active, only reach and radius.
        if (!data.isReached(key) && withinRadius(data, DesignData.netherSpread(), cx, cz)) {
            corrupt(level, key, level.m_46467_(), Cause.MOB, pos);
        }
    }

    /** チャンクが入口からの半径内か。 */
    public static boolean withinRadius(ServerLevel level, int cx, int cz) {
        return withinRadius(NetherLedgerData.get(level), DesignData.netherSpread(), cx, cz);
    }

    /** いずれかの入口から最大半径内か(半径が未設定か入口が無ければ常にtrue)。 */
    private static boolean withinRadius(NetherLedgerData data, NetherSpreadTable table, int cx, int cz) {
        // With no radius set or no origin yet, every chunk counts as inside.
        if (table.maxRadiusChunks <= 0 || data.origins.isEmpty()) {
            return true;
        }
        // The square is taken in long to avoid int overflow. The disc is inclusive: with radius
        // 10, offset (6,8) gives 100 ≤ 100, which is inside.
        long limit = (long) table.maxRadiusChunks * table.maxRadiusChunks;
        for (int i = 0; i < data.origins.size(); i++) {
            long origin = data.origins.getLong(i);
            long dx = cx - ChunkPos.m_45592_(origin);
            long dz = cz - ChunkPos.m_45602_(origin);
            if (dx * dx + dz * dz <= limit) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // 跳び
    // ------------------------------------------------------------------

    /** 侵食済みのチャンクから確率で離れたチャンクへ跳ぶ。1回の呼び出しで最大8回分の判定を消化する。 */
    private static void leaps(ServerLevel level, NetherLedgerData data, NetherSpreadTable table, long now) {
        if (table.leapChance <= 0 || data.arrival.isEmpty()) {
            return;
        }
        // Long.MIN_VALUE marks that no check has happened yet; the first call only sets the
        // baseline, so leaps are not back-filled from tick zero.
        if (data.lastLeapCheck == Long.MIN_VALUE) {
            data.lastLeapCheck = now; // 初回は判定の起点だけ記録する
            return;
        }
        RandomSource random = level.m_213780_();
        // A chunk may only launch a leap once its age reaches the start tick of stage
        // leapFromStage, which is a 1-based index into stageStartTicks.
        long leapGrace = table.stageStartTicks[table.leapFromStage - 1];
        // Checks are replayed at fixed steps, at most 8 per call. With leapCheckTicks 200, last
        // check 1000 and now 2100, checks run at 1200 through 2000 (5 steps).
        for (int step = 0; step < 8 && data.lastLeapCheck + table.leapCheckTicks <= now; step++) {
            long leapNow = data.lastLeapCheck + table.leapCheckTicks;
            data.lastLeapCheck = leapNow;
            // Targets are collected first because corrupt writes to the arrival map that is being
            // iterated.
            List<long[]> leaps = new ArrayList<>();
            for (Long2LongMap.Entry entry : data.arrival.long2LongEntrySet()) {
                // Every old enough chunk rolls independently on each check, so the number of leaps
                // grows with covered area.
                if (leapNow - entry.getLongValue() < leapGrace || random.m_188500_() >= table.leapChance) {
                    continue;
                }
                double angle = random.m_188500_() * Math.PI * 2.0;
                // The distance is uniform over leapMinChunks to leapMaxChunks inclusive.
                int distance = table.leapMinChunks
                        + random.m_188503_(table.leapMaxChunks - table.leapMinChunks + 1);
                // The polar offset is rounded to whole chunks, so the actual distance can differ
                // slightly from the rolled one.
                int tx = ChunkPos.m_45592_(entry.getLongKey()) + (int) Math.round(Math.cos(angle) * distance);
                int tz = ChunkPos.m_45602_(entry.getLongKey()) + (int) Math.round(Math.sin(angle) * distance);
                leaps.add(new long[]{ChunkPos.m_45589_(tx, tz), leapNow});
            }
            for (long[] leap : leaps) {
                // 跳んだ先がすでに到達済みなら何も起きない
                int leapX = ChunkPos.m_45592_(leap[0]);
                int leapZ = ChunkPos.m_45602_(leap[0]);
                if (!data.isReached(leap[0]) && withinRadius(data, table, leapX, leapZ)
                        && level.m_6857_().m_61927_(new ChunkPos(leapX, leapZ))) {
                    // The leap is dated at its check tick, so replayed checks produce chunks that
                    // are already aged.
                    corrupt(level, leap[0], leap[1], Cause.SPORE);
                }
            }
            data.m_77762_();
        }
    }

    // ------------------------------------------------------------------
    // 計数
    // ------------------------------------------------------------------

    /**
     * 3段目に達したチャンクを数えてフェーズへ加算する(二重計上は {@code counted}で防ぐ)。
     */
    private static void countOvergrown(ServerLevel level, NetherLedgerData data, NetherSpreadTable table, long now) {
        // Index 2 is the start tick of the third stage.
        long definedFrom = table.stageStartTicks[2];
        int count = 0;
        for (Long2LongMap.Entry entry : data.arrival.long2LongEntrySet()) {
            // The counted set is shared with record, so a chunk counted there is not counted again
            // here.
            if (now - entry.getLongValue() >= definedFrom && data.counted.add(entry.getLongKey())) {
                count++;
            }
        }
        if (count > 0) {
            data.m_77762_();
            PhaseData.get(level).addOvergrownChunks(level, count);
        }
    }

    /** 旧版の残りを、3段目に達した時刻の到達として記録する(数え済みとして扱う)。 */
    private static void migrateLegacy(ServerLevel level, NetherLedgerData data, NetherSpreadTable table, long now) {
        // The arrival is backdated by the third stage's start, so each migrated chunk is already
        // at that stage.
        long definitionArrival = now - table.stageStartTicks[2];
        ensureHeap(data);
        // The set is copied and cleared before the loop, so each legacy entry is handled once.
        List<Long> chunks = new ArrayList<>(data.legacy);
        data.legacy.clear();
        for (long key : chunks) {
            if (data.isReached(key)) {
                continue;
            }
            // Marking the chunk counted before corrupt keeps countOvergrown from adding it to the
            // phase again.
            data.counted.add(key);
            // The first unreached legacy chunk becomes an origin, so later radius checks have a
            // centre.
            if (data.origins.isEmpty()) {
                // 入口が無ければ最初の残りを入口にする
                data.origins.add(key);
            }
            corrupt(level, key, definitionArrival, Cause.LEGACY);
        }
        data.m_77762_();
    }

    // ------------------------------------------------------------------
    // 追いつき
    // ------------------------------------------------------------------

    /**
     * 経過時間ぶん記録済みの時刻を前へずらし、保留を処理して数え直す。
     */
    public static void advance(ServerLevel level, long passedTicks) {
        NetherLedgerData data = NetherLedgerData.get(level);
        // A negative shift ages every arrival and pending tick by passedTicks, so their arrivals
        // become due now.
        shift(data, -passedTicks);
        NetherSpreadTable table = DesignData.netherSpread();
        long now = level.m_46467_();
        // Each pass can schedule new creep arrivals that are already due. Passes repeat until one
        // corrupts nothing, up to 64 passes of at most 4096 each.
        for (int i = 0; i < 64 && spread(level, data, table, now) > 0; i++) {
        }
        countOvergrown(level, data, table, now);
    }

    /** 全ての到達・保留の時刻を一律にずらす(跳びの判定時刻も未設定でなければずらす)。 */
    private static void shift(NetherLedgerData data, long delta) {
        // Values are changed in place through the entries, which leaves the keys untouched.
        for (Long2LongMap.Entry entry : data.arrival.long2LongEntrySet()) {
            entry.setValue(entry.getLongValue() + delta);
        }
        for (Long2LongMap.Entry entry : data.frontier.long2LongEntrySet()) {
            entry.setValue(entry.getLongValue() + delta);
        }
        // The unset sentinel is left alone; shifting it would turn it into an ordinary tick.
        if (data.lastLeapCheck != Long.MIN_VALUE) {
            data.lastLeapCheck += delta;
        }
        // The ticks held in the queue no longer match frontier, so the queue must be rebuilt.
        heapOwner = null; // ヒープを作り直させる
        data.m_77762_();
    }

    // ------------------------------------------------------------------
    // 調整
    // ------------------------------------------------------------------

    /** 根の速度の係数を設定する(0.01〜1000に収める。既存の保留時刻は動かさない)。 */
    public static void setSpeed(ServerLevel level, double speed) {
        NetherLedgerData data = NetherLedgerData.get(level);
        // The value is clamped, so 0 becomes 0.01. It only scales later offers, because it divides
        // the ticks-per-chunk values in seedFromPortal and pushNeighbours.
        data.speed = Math.max(0.01, Math.min(1000.0, speed));
        data.m_77762_();
    }

    // ------------------------------------------------------------------
    // テスト支援
    // ------------------------------------------------------------------

    public static void recordForTests(ServerLevel level, List<ChunkPos> chunks) {
        record(level, chunks);
    }

    /** 覆っているチャンクの侵食段階。未到達なら0。 */
    public static int stageOf(ServerLevel level, long key) {
        NetherLedgerData data = NetherLedgerData.get(level);
        if (!data.isReached(key)) {
            return 0;
        }
        // The stage comes from the chunk's age, now minus arrival, which shift and advance change.
        return DesignData.netherSpread().stageAt(level.m_46467_() - data.arrivalOf(key));
    }

    /** テストからチャンクを入口として、指定tick前に到達させる。 */
    public static void reachForTests(ServerLevel level, ChunkPos chunk, long ticksBack) {
        NetherLedgerData data = NetherLedgerData.get(level);
        // Building the queue here first means any later offers for this ledger go straight into
        // it.
        ensureHeap(data);
        // The containment test keeps one chunk from being listed twice as an origin.
        if (!data.origins.contains(chunk.m_45588_())) {
            data.origins.add(chunk.m_45588_());
        }
        corrupt(level, chunk.m_45588_(), level.m_46467_() - ticksBack, Cause.COMMAND);
        data.m_77762_();
    }

    /** 本体の侵食処理をテストからも回す。 */
    public static int spreadForTests(ServerLevel level, long now) {
        return spread(level, NetherLedgerData.get(level), DesignData.netherSpread(), now);
    }

    /** テストから発生源座標つきでチャンクを到達させる。 */
    public static void reachForTests(ServerLevel level, ChunkPos chunk, long ticksBack, BlockPos sourceXZ) {
        NetherLedgerData data = NetherLedgerData.get(level);
        if (!data.origins.contains(chunk.m_45588_())) {
            data.origins.add(chunk.m_45588_());
        }
        corrupt(level, chunk.m_45588_(), level.m_46467_() - ticksBack, Cause.COMMAND, sourceXZ);
    }

    /** 海判定のキャッシュを直接上書きする。 */
    public static void setTerrainForTests(ServerLevel level, long key, boolean sea) {
        // This writes straight to the cache, so later isSea calls return this value without
        // consulting NetherTerrain.
        NetherLedgerData.get(level).terrain.put(key, (byte) (sea ? 1 : 0));
    }

    /**
     * Clearing the owner forces the next ensureHeap to rebuild from the ledger's frontier.
     */
    public static void resetHeapForTests() {
        HEAP.clear();
        heapOwner = null;
    }
}
