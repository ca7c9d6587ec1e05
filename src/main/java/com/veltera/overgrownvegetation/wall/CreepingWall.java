/*
 * Grows a wall outward from an origin block, treating each block as a cell and settling cells in
 * order of travel cost, like Dijkstra's algorithm, until the cost reaches a limit set by elapsed
 * game time. Each tick() call does the same steps in order: it resolves blocks that have finished
 * being chewed, takes back cells parked at unloaded chunks and cells held as dormant outside the
 * active radius, settles queued cells up to the current reach, prunes the front a little, and
 * stops the wall once stopTick passes. stop() freezes the search and moves the remaining front
 * cells into a lump queue. After that, placeTrail() drains the lump and trail queues within a
 * per-call budget until isFinished() reports both are empty.
 */
package com.veltera.overgrownvegetation.wall;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.CorruptionDropSuppressor;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * はい回る壁の1基。起点から距離順（Dijkstra）に帯を広げ、経過時間から決まる
 * reach までのセルを埋めていく。止まった後は残った痕を少しずつ置く。
 */
public final class CreepingWall {

    /** 基準距離：1ブロック（格子の寸法）。3D 距離はこの単位で測る。 */
    public static final int UNIT = 32;
    /** 面（6 近傍）の移動コスト。 */
    private static final int COST_FACE = UNIT;
    /** 辺（12 近傍の斜め移動）のコスト。面の約 1.414×UNIT。 */
    private static final int COST_EDGE = (int) Math.round(UNIT * 1.41421356d);

    /** 辺（12 近傍）の座標差。各座標 0,±1 で、0 でない成分が 2 つ。 */
    private static final int[][] EDGES = new int[12][];
    /** 面 6 近傍（dir.ordinal() 順：D,U,N,S,W,E）。 */
    private static final net.minecraft.core.Direction[] DIRS =
            net.minecraft.core.Direction.values();
    /** 辺ごとの構成面（どちらかの構成面が帯なら辺方向へも広げる）。 */
    private static final int[][] EDGE_FACES = new int[12][2];
    static {
        // Each sign pair (a, b) from {-1, 1} gives three diagonals, one per axis pair, so 4 pairs
        // × 3 = 12 edge offsets, and every offset has exactly two non-zero parts.
        int n = 0;
        for (int a = -1; a <= 1; a += 2) {
            for (int b = -1; b <= 1; b += 2) {
                EDGES[n++] = new int[]{a, b, 0};
                EDGES[n++] = new int[]{a, 0, b};
                EDGES[n++] = new int[]{0, a, b};
            }
        }
        // For each edge, store the ordinals of its two face directions; for example {1, 1, 0} maps
        // to the +X face and the up face, so settle() can test whether either face is open.
        for (int e = 0; e < EDGES.length; e++) {
            int k = 0;
            if (EDGES[e][0] != 0) EDGE_FACES[e][k++] = net.minecraft.core.Direction.m_122378_(EDGES[e][0], 0, 0).ordinal();
            if (EDGES[e][1] != 0) EDGE_FACES[e][k++] = net.minecraft.core.Direction.m_122378_(0, EDGES[e][1], 0).ordinal();
            if (EDGES[e][2] != 0) EDGE_FACES[e][k++] = net.minecraft.core.Direction.m_122378_(0, 0, EDGES[e][2]).ordinal();
        }
    }

    final int id;
    final ServerLevel level;
    final BlockPos origin;
    /** 前兆が明けて這い回りが始まる game time。 */
    long startTick;
    /**
     * Game time when crawling ends: swallowOne() pushes it later, flinch() shifts it, and stop()
     * clamps it to the actual stop time.
     */
    long stopTick;
    int swallowed;

    /** 活空間の半径。どのアンカーからもこれより遠いセルは保留にする。0 = 無効。 */
    public int activeRadius = WallTuning.activeRadius;
    /** プレイヤー以外の活空間の芯。 */
    public final List<BlockPos> extraAnchors = new java.util.ArrayList<>();
    private final LongArrayList anchors = new LongArrayList();
    /**
     * Total ticks added to stopTick by swallowOne(), kept at or below
     * WallTuning.maxExtensionTicks.
     */
    int extendedTicks;

    /** どのアンカーからも {@link #activeRadius} を超えるか（3D ユークリッド）。 */
    private boolean far(long cell) {
        // The squared distance is computed in long, so large coordinate gaps cannot overflow int;
        // with a radius of 64, r2 is 4096, and a cell offset (30, 40, 0) from an anchor gives
        // 2500, so it is not far. With no anchors the loop never runs and the method returns true,
        // which is why callers check activeRadius > 0 first.
        long r2 = (long) activeRadius * activeRadius;
        int x = BlockPos.m_121983_(cell);
        int y = BlockPos.m_122008_(cell);
        int z = BlockPos.m_122015_(cell);
        for (int i = 0; i < anchors.size(); i++) {
            long a = anchors.getLong(i);
            long dx = x - BlockPos.m_121983_(a);
            long dy = y - BlockPos.m_122008_(a);
            long dz = z - BlockPos.m_122015_(a);
            if (dx * dx + dy * dy + dz * dz <= r2) {
                return false;
            }
        }
        return true;
    }

    /**
     * 活空間の外で保留中のセルとそのコスト。活性化したら、このコストと現在の
     * {@link #reach} の大きい方でキューへ戻す。
     */
    public final it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap dormant =
            new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();

    /** 停止済みかどうか。 */
    boolean stopped;
    /** 停止した game time。 */
    long stoppedAt;

    // --- 帯（到達済みのセル）---
    final CellSet filled = new CellSet();

    // --- 侵食フロンティア（Dijkstra）---
    private final it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap tentative =
            new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
    private final it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap<LongArrayList> queue =
            new it.unimi.dsi.fastutil.ints.Int2ObjectRBTreeMap<>();
    /** 崩している途中のセル（位置→崩れる tick）。 */
    final it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap chewing =
            new it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap();
    /** 未ロード側への境界にいる先頭の距離。読み込まれたら取り込む。 */
    private final it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap parked =
            new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
    /**
     * 帯のセルのうち、まだ未着地へ広がる可能性のあるもの。
     *
     * <p>周りがすべて帯か壁になったセルはここから外す。
     */
    final it.unimi.dsi.fastutil.longs.LongOpenHashSet front =
            new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    /** 枝刈り走査の作業リスト（frontCursor まで走査済み）。 */
    private it.unimi.dsi.fastutil.longs.LongArrayList frontList =
            new it.unimi.dsi.fastutil.longs.LongArrayList();
    /**
     * Index into frontList of the next entry that pruneFrontStep() will check.
     */
    private int frontCursor;
    /** 直近 fill tick に着地した数（遅い tick の内訳デバッグ用）。 */
    private int settledThisTick;
    /** 着地処理に使った累計時間。 */
    long settleNanos;
    /** これまでに着地した累計。 */
    long settledTotal;
    /** 着地時に流体を含んでいたセルの数。 */
    long waterCells;

    /** その位置が今ロード済みか。 */
    boolean loaded(BlockPos pos) {
        // Per-instance shortcut that fixes the level to this wall's own.
        return loadedNow(level, pos);
    }

    /** ロード判定の本体。 */
    public static boolean loadedNow(ServerLevel level, BlockPos pos) {
        // Positions outside the build height count as unloaded; otherwise the chunk column at x >>
        // 4, z >> 4 must already be present, and the arithmetic shift floors negatives, so x = -1
        // falls in chunk -1.
        if (level.m_151570_(pos)) return false;
        return level.m_7726_().m_7131_(
                pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /** 着地したばかりのセルの記録。 */
    final it.unimi.dsi.fastutil.longs.LongArrayList newlySettled =
            new it.unimi.dsi.fastutil.longs.LongArrayList();

    /** 直近 fill tick の所要と、これまでの最大・合計。 */
    long lastFillNanos, maxFillNanos, totalFillNanos, fillTicks;
    /** これまでに置いた痕の数。 */
    long trailPlaced;
    /**
     * Largest filled size seen at the end of any tick.
     */
    int maxFilled;
    /** 停止時の先頭（{@link #placeTrail} が土を置く）。 */
    private final it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue lumpQueue =
            new it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue();
    /** 痕を置く位置と時刻の遅延キュー。 */
    private final it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue trailPos =
            new it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue();
    /**
     * Due times kept in step with trailPos, one per queued cell, so both queues must always be
     * enqueued and dequeued together.
     */
    private final it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue trailTime =
            new it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue();
    /**
     * Every cell that has ever been queued for a trail, so each cell is queued at most once over
     * the wall's lifetime.
     */
    private final CellSet trailSeen = new CellSet();
    /** 列ごとの屋根の Y（XZ→Y）のキャッシュ。 */
    private final it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap roofCache =
            new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();

    // --- 帯のバウンディングボックス ---
    int minX, minY, minZ, maxX, maxY, maxZ;

    /** 屋根より上（空の下）か。屋根の高さは列ごとにキャッシュする。 */
    boolean isSky(BlockPos pos) {
        // Packs X into the high 32 bits and Z into the low 32; masking Z stops a negative Z such
        // as -1 from sign-extending over the X half.
        long key = ((long) pos.m_123341_() << 32) | (pos.m_123343_() & 0xFFFFFFFFL);
        int roof = roofCache.get(key);
        // The map's default of Integer.MIN_VALUE marks a column with no cached roof yet.
        if (roof == Integer.MIN_VALUE) {
            roof = WallCells.roofY(level, pos.m_123341_(), pos.m_123343_());
            roofCache.put(key, roof);
        }
        return pos.m_123342_() > roof;
    }

    /** 列が変わったので屋根の高さのキャッシュを捨てる。 */
    private void forgetRoof(BlockPos pos) {
        roofCache.remove(((long) pos.m_123341_() << 32) | (pos.m_123343_() & 0xFFFFFFFFL));
    }

    /**
     * Sets stopTick to a base duration after startTick and seeds the search with the origin at
     * cost 0. The defaults MAX_VALUE for tentative and parked let Math.min and push() treat
     * missing keys as unreached.
     */
    CreepingWall(int id, ServerLevel level, BlockPos origin, long startTick) {
        this.id = id;
        this.level = level;
        this.origin = origin.m_7949_();
        this.startTick = startTick;
        this.stopTick = startTick + WallTuning.baseDurationTicks;
        tentative.defaultReturnValue(Integer.MAX_VALUE);
        parked.defaultReturnValue(Integer.MAX_VALUE);
        roofCache.defaultReturnValue(Integer.MIN_VALUE);
        this.minX = this.maxX = origin.m_123341_();
        this.minY = this.maxY = origin.m_123342_();
        this.minZ = this.maxZ = origin.m_123343_();
        // 起点を距離 0 で投入する。
        push(origin.m_121878_(), 0);
    }

    public int id() { return id; }
    public BlockPos origin() { return origin; }
    public boolean isStopped() { return stopped; }
    public int filledCount() { return filled.size(); }
    public boolean isFilled(BlockPos pos) { return filled.contains(pos.m_121878_()); }
    public int swallowed() { return swallowed; }
    public long stopTick() { return stopTick; }
    /** 這い回りが始まる game time。 */
    public long startTick() { return startTick; }

    /** テスト用：停止時刻を設定する。 */
    public void setStopTickForTests(long tick) { this.stopTick = tick; }

    /** その位置を崩している途中か。 */
    public boolean isChewing(BlockPos pos) { return chewing.containsKey(pos.m_121878_()); }

    /** 経過時間から、今どこまで届いているか（速度 × 時間）。 */
    int reach(long time) {
        // Elapsed time is clamped to the range 0 to (stopTick - startTick), then converted from
        // ticks to seconds and multiplied by speed and UNIT. For example, if speed() returned 2,
        // then 100 ticks give 100 × 2 / 20 = 10 blocks, a reach of 320, which is ten face steps.
        long elapsed = Math.max(0, Math.min(time, stopTick) - startTick);
        return (int) Math.floor(elapsed * WallTuning.speed() / 20.0
                * UNIT);
    }

    /** 一つ呑み込み、上限まで壁の寿命を延ばす。 */
    public void swallowOne() {
        swallowed++;
        if (stopped) return; // 停止後は数えるだけで寿命に入れない
        int extend = WallTuning.ticksPerSwallow;
        // The extension is all or nothing: with 20 ticks per swallow, a cap of 100 and 90 already
        // used, 110 would exceed the cap, so nothing is added.
        if (extendedTicks + extend > WallTuning.maxExtensionTicks) return;
        // 喰えば喰うだけ寿命が伸びる（上限まで）。
        stopTick += extend;
        extendedTicks += extend;
    }

    // ---------- アルゴリズム本体 ----------

    private void push(long cell, int g) {
        // Lazy Dijkstra: a lower cost adds another queue entry instead of moving the old one, so
        // one cell can sit in several buckets, and tick() skips any entry whose cost no longer
        // matches tentative.
        if (g < tentative.get(cell)) {
            tentative.put(cell, g);
            queue.computeIfAbsent(g, k -> new it.unimi.dsi.fastutil.longs.LongArrayList()).add(cell);
        }
    }

    /**
     * Starts at half of Long.MIN_VALUE so that now - lastFlinch cannot overflow and is far above
     * any cooldown, which lets the first flinch through.
     */
    private long lastFlinch = Long.MIN_VALUE / 2;

    /** 這い回り中ならクールダウンを置いて開始・停止を後ろへずらす。 */
    public boolean flinch(long now, int shiftTicks) {
        // Moving startTick and stopTick forward by shiftTicks lowers reach(now) by what that many
        // ticks would cover, so the frontier pauses until time catches up.
        if (stopped || inOmen(now)) return false;
        if (now - lastFlinch < WallTuning.flinchCooldownTicks) return false;
        lastFlinch = now;
        startTick += shiftTicks;
        stopTick += shiftTicks;
        return true;
    }

    boolean inOmen(long now) { return now < startTick; }

    void beginOmen(long now) {
        // Restarts the schedule from now: crawling begins after omenTicks and lasts
        // baseDurationTicks from that point, replacing the times given to the constructor.
        omen = new WallOmen(this, now);
        // 這い回りは前兆の後に始まり、そこから baseDurationTicks 続く。
        startTick = now + WallTuning.omenTicks;
        stopTick = startTick + WallTuning.baseDurationTicks;
    }

    WallOmen omen;

    void tick(long time) {
        if (stopped) return;
        // Before startTick only the omen, if any, is ticked, and no cells move.
        if (time < startTick) { if (omen != null) omen.tick(time); return; }
        long tPre = System.nanoTime();
        final int limit = reach(time);
        // One mutable position is reused for every lookup in this tick.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // 崩し終えたセルを確定させる（種別はこの瞬間の現物で決める）。
        if (!chewing.isEmpty()) {
            // Finished keys are collected first and removed afterwards, so the chewing map is
            // never changed while its entry set is being iterated.
            it.unimi.dsi.fastutil.longs.LongArrayList done = null;
            for (var it = chewing.long2LongEntrySet().iterator(); it.hasNext();) {
                var en = it.next();
                if (en.getLongValue() <= time) {
                    if (done == null) done = new it.unimi.dsi.fastutil.longs.LongArrayList();
                    done.add(en.getLongKey());
                }
            }
            if (done != null) for (int i = 0; i < done.size(); i++) {
                long cell = done.getLong(i);
                chewing.remove(cell);
                mp.m_122188_(cell);
                if (!loaded(mp)) { // 未ロードなら保留
                    // A chewed cell in a chunk that is no longer loaded waits in parked with the
                    // lower of its old parked cost and the current reach.
                    parked.put(cell, Math.min(parked.get(cell), limit));
                    continue;
                }
                BlockState cs = level.m_8055_(mp);
                WallCells.Kind k = WallCells.kindOf(level, mp, cs);
                if (k == WallCells.Kind.CHEW) { // まだ崩せる状態なら流体だけ残して崩す
                    final BlockState keep = cs.m_60819_().m_76188_();
                    CorruptionDropSuppressor.run(() -> // ドロップを抑えて置き換える
                            level.m_7731_(mp, keep, 18));
                    // The column's blocks changed, so its cached roof height may be wrong and is
                    // dropped.
                    forgetRoof(mp);
                    // The cell is classified again after removal, because only a cell that is now
                    // PASS may enter the queue.
                    k = WallCells.kindOf(level, mp, level.m_8055_(mp));
                }
                if (k == WallCells.Kind.PASS) {
                    // A cell that lies above its column's roof after being cleared is left out of
                    // the queue.
                    if (isSky(mp)) continue; // 空の下には広げない
                    // The cell goes back to the queue at the current reach, so it settles during
                    // this same tick.
                    push(cell, limit);
                }
            }
        }

        long tChew = System.nanoTime();
        // 未ロード側への境界で待っていたセル。読み込まれた分だけ取り込む
        // （コストは巻き戻さない）。1 秒に 1 度。
        if (!parked.isEmpty() && (time - startTick) % 20 == 0) {
            it.unimi.dsi.fastutil.longs.LongArrayList arrived = new it.unimi.dsi.fastutil.longs.LongArrayList();
            for (var en : parked.long2IntEntrySet()) {
                if (loaded(mp.m_122188_(en.getLongKey()))) {
                    arrived.add(en.getLongKey());
                }
            }
            for (int i = 0; i < arrived.size(); i++) {
                long cell = arrived.getLong(i);
                // Costs are raised to the current reach, not rewound: a cell parked at 200 when
                // the reach is now 500 returns at 500 and settles this tick.
                int g = Math.max(parked.remove(cell), limit);
                if (filled.contains(cell)) continue;
                mp.m_122188_(cell);
                WallCells.Kind k = WallCells.classify(level, mp, this);
                if (k == WallCells.Kind.PASS) push(cell, g);
                else if (k == WallCells.Kind.CHEW && !chewing.containsKey(cell)) {
                    chewing.put(cell, time + chewTicks(mp));
                }
            }
        }

        // 活空間：観戦者以外のプレイヤーと extraAnchors をアンカーにする。
        anchors.clear();
        if (activeRadius > 0) {
            for (ServerPlayer sp : level.m_6907_()) {
                if (!sp.m_5833_()) anchors.add(sp.m_20183_().m_121878_());
            }
            for (BlockPos a : extraAnchors) anchors.add(a.m_121878_());
            // 保留の消化：活空間に入ったロード済みのセルをキューへ戻す。1 秒に 1 度。
            if (!dormant.isEmpty() && (time - startTick) % 20 == 0) {
                it.unimi.dsi.fastutil.longs.LongArrayList back = new it.unimi.dsi.fastutil.longs.LongArrayList();
                final BlockPos.MutableBlockPos mp2 = new BlockPos.MutableBlockPos();
                for (var en : dormant.long2IntEntrySet()) {
                    long cell = en.getLongKey();
                    if (far(cell)) continue;
                    if (loaded(mp2.m_122188_(cell))) back.add(cell);
                }
                for (int i = 0; i < back.size(); i++) {
                    long cell = back.getLong(i);
                    // As with parked cells, the stored cost is raised to the current reach.
                    int g = Math.max(dormant.remove(cell), limit);
                    if (!filled.contains(cell)) push(cell, g);
                }
            }
        }
        long tPark = System.nanoTime();

        // Dijkstra：到達済みの距離 ≤ reach なら、その距離で通り抜けられるセルを帯に加える。
        while (!queue.isEmpty()) {
            int g = queue.firstIntKey();
            // The tree map keeps costs sorted in ascending order, so once the smallest cost is
            // above the limit, every remaining bucket is too.
            if (g > limit) break; // 距離順に並んでいるのでここで打ち切ってよい
            var list = queue.remove(g);
            for (int i = 0; i < list.size(); i++) {
                long cell = list.getLong(i);
                // Stale duplicates from push(), and cells that have already settled, are dropped
                // here.
                if (tentative.get(cell) != g || filled.contains(cell)) continue; // 陳腐化した候補は捨てる
                tentative.remove(cell);
                // 活空間の外のセルは保留へ移す。
                if (activeRadius > 0 && far(cell)) {
                    // Keeps the lowest cost seen for the cell while it waits outside the active
                    // space.
                    dormant.put(cell, Math.min(dormant.getOrDefault(cell, Integer.MAX_VALUE), g));
                    continue;
                }
                settle(cell, g, time, mp);
            }
        }

        maxFilled = Math.max(maxFilled, filled.size());
        long tQueue = System.nanoTime();
        // 内側に埋まったセルを先頭から外す（走査は tick ごとに分割）。
        pruneFrontStep(Math.max(2000, frontList.size() / 40));
        long tFront = System.nanoTime();
        long pre = tFront - tPre;
        settleNanos += tQueue - tPark;
        settledTotal += settledThisTick;
        // 遅い tick の内訳をログに出す。
        if (pre > 100_000_000L) {
            OvergrownVegetation.LOGGER.info(
                    "[creeping_wall] #{} 重い tick {} ms(壊す {}・戻す {}・埋める {}・整理 {} ms): "
                            + "埋めた {} 升・壊し中 {}・脇の升 {}・先頭 {}・埋まり {}", id, pre / 1_000_000,
                    (tChew - tPre) / 1_000_000, (tPark - tChew) / 1_000_000,
                    (tQueue - tPark) / 1_000_000, (tFront - tQueue) / 1_000_000,
                    settledThisTick, chewing.size(), parked.size(), front.size(), filled.size());
        }
        settledThisTick = 0;
        lastFillNanos = pre;
        maxFillNanos = Math.max(maxFillNanos, pre);
        totalFillNanos += pre;
        fillTicks++;

        // The reach stops growing at stopTick, so the wall is frozen on the first tick at or after
        // it.
        if (time >= stopTick) {
            stop(time);
        }
    }

    /** 硬さに比例した崩しの所要 tick（最低 1）。 */
    private int chewTicks(BlockPos pos) {
        // Block hardness is scaled by chewTicksPerHardness and rounded, with a floor of 1; for
        // example, hardness 1.5 at 10 ticks per hardness gives 15 ticks.
        return Math.max(1, (int) Math.round(level.m_8055_(pos).m_60800_(level, pos) * WallTuning.chewTicksPerHardness));
    }

    /** セルを帯に着地させ、近傍へ広げる。 */
    private void settle(long cell, int g, long time, BlockPos.MutableBlockPos mp) {
        mp.m_122188_(cell);
        // An immutable copy is needed because mp is reused elsewhere and the lambda below captures
        // this position.
        BlockPos at = mp.m_7949_();
        WallCells.Kind kind = WallCells.classify(level, at, this);
        // A CHEW cell is not filled here; it gets a finish time, and tick() later clears it and
        // queues it again at the reach of that moment.
        if (kind == WallCells.Kind.CHEW) {
            if (!chewing.containsKey(cell)) {
                chewing.put(cell, time + chewTicks(at));
            }
            return;
        }
        // Any kind other than PASS or CHEW leaves the cell unsettled, and it is not added to the
        // front.
        if (kind != WallCells.Kind.PASS) {
            return;
        }
        filled.add(cell);
        front.add(cell);
        frontList.add(cell);
        settledThisTick++;
        newlySettled.add(cell);
        minX = Math.min(minX, at.m_123341_());
        minY = Math.min(minY, at.m_123342_());
        minZ = Math.min(minZ, at.m_123343_());
        maxX = Math.max(maxX, at.m_123341_());
        maxY = Math.max(maxY, at.m_123342_());
        maxZ = Math.max(maxZ, at.m_123343_());
        WallSporeTrail.mark(level, at, time);
        BlockState state = level.m_8055_(at);
        // A cell counts toward waterCells when it holds any fluid.
        if (!state.m_60819_().m_76178_()) {
            waterCells++;
        }
        if (WallCells.isLight(state)) {
            // 光源は流体だけ残して崩す。
            final BlockState keep = state.m_60819_().m_76188_();
            // Light sources inside the wall are replaced by their fluid content, with drops
            // suppressed.
            CorruptionDropSuppressor.run(() -> level.m_7731_(at, keep, 18));
            state = level.m_8055_(at);
        }
        // A passable cell that still holds a solid, non-liquid block gets a delayed trail.
        if (!state.m_60795_() && !(state.m_60734_() instanceof LiquidBlock)) {
            queueTrail(cell, time);
        }
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        boolean[] open = new boolean[6];
        // For each face neighbour, "open" means already filled or classified PASS; neighbours in
        // unloaded chunks are parked at one face step of cost and stay closed.
        for (Direction dir : DIRS) {
            nb.m_122159_(at, dir);
            long key = nb.m_121878_();
            if (filled.contains(key)) {
                open[dir.ordinal()] = true;
            } else if (!loaded(nb)) {
                parked.put(key, Math.min(parked.get(key), g + COST_FACE));
            } else {
                WallCells.Kind k = WallCells.classify(level, nb, this);
                open[dir.ordinal()] = k == WallCells.Kind.PASS;
                switch (k) {
                    case PASS:
                        push(key, g + COST_FACE);
                        break;
                    case CHEW:
                        if (!chewing.containsKey(key)) {
                            chewing.put(key, time + chewTicks(nb));
                        }
                        break;
                    case WALL:
                        // Solid walls along the band are marked for a trail.
                        queueTrail(key, time);
                        break;
                    default:
                        break;
                }
            }
        }
        // 辺：構成面のどちらかが通れるなら斜めにも広げる。
        for (int e = 0; e < EDGES.length; e++) {
            int[] d = EDGES[e];
            // A diagonal step needs at least one of its two faces to be open, so the wall cannot
            // slip between two blocking faces. It costs 45, round(32 × 1.41421356), which is less
            // than 64 for two face steps.
            if (open[EDGE_FACES[e][0]] || open[EDGE_FACES[e][1]]) {
                nb.m_122178_(at.m_123341_() + d[0], at.m_123342_() + d[1], at.m_123343_() + d[2]);
                long key = nb.m_121878_();
                if (!filled.contains(key) && loaded(nb)
                        && WallCells.classify(level, nb, this) == WallCells.Kind.PASS) {
                    push(key, g + COST_EDGE);
                }
            }
        }
    }

    /** 痕を遅延付きで一度だけ予約する。 */
    private void queueTrail(long cell, long time) {
        // The two FIFOs stay in due order as long as the time passed in never goes down, so
        // placeTrail() only needs to check the head.
        if (trailSeen.add(cell)) {
            trailPos.enqueue(cell);
            trailTime.enqueue(time + WallTuning.trailDelayTicks);
        }
    }

    void stop(long time) {
        // Calling stop() again does nothing, so neither the timestamps nor the lump queue change.
        if (stopped) {
            return;
        }
        stopped = true;
        this.stoppedAt = time;
        // Clamping stopTick to the stop time means reach() gives the frozen reach from now on.
        stopTick = Math.min(stopTick, time);
        // Only cells that still border non-filled, non-wall space remain after a full prune; each
        // of them gets one lump of dirt.
        pruneFront();
        LongIterator it = front.iterator();
        while (it.hasNext()) {
            lumpQueue.enqueue(it.nextLong());
        }
        // The search state is discarded, while filled and the trail queues are kept for queries
        // and for placeTrail().
        queue.clear();
        tentative.clear();
        parked.clear();
        chewing.clear();
        dormant.clear();
    }

    /** 先頭リストを最大 budget 件だけ走査し、埋まったセルを外す。一巡したら作り直す。 */
    private void pruneFrontStep(int budget) {
        // Cells that settle during a pass are added to the end of frontList, so this pass still
        // reaches them.
        int end = Math.min(frontList.size(), frontCursor + budget);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        while (frontCursor < end) {
            long cell = frontList.getLong(frontCursor);
            if (front.contains(cell) && enclosed(p.m_122188_(cell))) {
                front.remove(cell);
            }
            frontCursor++;
        }
        if (frontCursor >= frontList.size()) {
            // Once a pass is finished, the list is rebuilt from the current front, which drops
            // entries already removed.
            frontList = new it.unimi.dsi.fastutil.longs.LongArrayList(front);
            frontCursor = 0;
        }
    }

    /** 6 近傍がすべて帯か、ロード済みの壁か。 */
    private boolean enclosed(BlockPos pos) {
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        for (Direction dir : DIRS) {
            nb.m_122159_(pos, dir);
            // A neighbour closes a side only if it is filled or is a loaded WALL; unloaded, PASS
            // and CHEW neighbours all keep the cell on the front.
            if (!filled.contains(nb.m_121878_())
                    && (!loaded(nb) || WallCells.classify(level, nb, this) != WallCells.Kind.WALL)) {
                return false;
            }
        }
        return true;
    }

    /** 先頭全体から、周りが埋まったセルを外す。 */
    void pruneFront() {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        // This is the same test as enclosed(), but run over the whole front at once, with removal
        // through the iterator.
        LongIterator it = front.iterator();
        while (it.hasNext()) {
            p.m_122188_(it.nextLong());
            boolean open = false;
            for (Direction dir : DIRS) {
                nb.m_122159_(p, dir);
                long key = nb.m_121878_();
                if (!filled.contains(key)
                        && (!loaded(nb) || WallCells.classify(level, nb, this) != WallCells.Kind.WALL)) {
                    open = true;
                    break;
                }
            }
            if (!open) {
                it.remove();
            }
        }
    }

    /** 痕を最大 budget 件処理する。停止後の先頭には土、予約済みの痕は侵食。処理件数を返す。 */
    int placeTrail(long time, int budget) {
        int used = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Lumps are handled before trail cells and use up the same budget; a lump in an unloaded
        // chunk is still dequeued and counted, then dropped.
        while (used < budget && !lumpQueue.isEmpty()) {
            p.m_122188_(lumpQueue.dequeueLong());
            used++;
            if (!loaded(p)) {
                continue;
            }
            BlockState state = level.m_8055_(p);
            // A lump is placed only on air or a replaceable block that has no block entity and is
            // not guarded by RingWards.
            if (!state.m_60795_() && !state.m_247087_() || state.m_155947_() || RingWards.guarded(level, p)) {
                continue;
            }
            // Flag 3 updates neighbours and syncs the change to clients.
            level.m_7731_(p, ModBlocks.OVERGROWN_DIRT.get().m_49966_(), 3);
            trailPlaced++;
        }
        // Trail cells wait for their due time while the wall is running; once it has stopped, any
        // pending cell may be processed at once, within the budget.
        while (used < budget && !trailPos.isEmpty() && (trailTime.firstLong() <= time || stopped)) {
            long cell = trailPos.dequeueLong();
            trailTime.dequeueLong();
            p.m_122188_(cell);
            used++;
            long t0 = System.nanoTime();
            // corruptSingle runs only in loaded chunks, and its result decides whether trailPlaced
            // is counted.
            boolean placed = loaded(p) && CorruptionSpreader.corruptSingle(level, p.m_7949_());
            long took = System.nanoTime() - t0;
            if (took > 50_000_000L) {
                OvergrownVegetation.LOGGER.info("[creeping_wall] 重い跡 {} ms: {} {}",
                        took / 1_000_000, p.m_123344_(), level.m_8055_(p));
            }
            if (placed) {
                trailPlaced++;
            }
        }
        // The return value counts every dequeued entry, including skipped lumps and failed
        // placements.
        return used;
    }

    boolean isFinished() {
        // The wall is done only when it has stopped and both the lump queue and the trail queue
        // are empty.
        return stopped && trailPos.isEmpty() && lumpQueue.isEmpty();
    }

    int trailPending() {
        // Work still waiting for placeTrail(), counting lumps and trail cells together.
        return trailPos.size() + lumpQueue.size();
    }
}
