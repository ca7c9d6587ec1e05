/*
 * Plans, builds and places paved roads between overworld base sites. A background planner thread
 * finds each route. Each server tick first applies finished plans from a queue and records the
 * surface heights measured at site tips. Construction then advances from the world clock every 20
 * ticks, paid from each site's stock, and a new pair is chosen every 200 ticks. Built stretches
 * become chunk jobs that are placed a few chunks per tick within the tick budget. Static state
 * (the job queue, the chunk indexes, the planning flag and the generation counter) lives for the
 * whole server and is reset on server stop.
 */
package com.veltera.overgrownvegetation.base.road;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.base.BaseBlocks;
import com.veltera.overgrownvegetation.base.build.BaseEconomy;
import com.veltera.overgrownvegetation.base.build.BaseSite;
import com.veltera.overgrownvegetation.base.build.BaseSites;
import com.veltera.overgrownvegetation.base.plan.Lobe;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.BaseRoadConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * 同盟拠点どうしを結ぶ道を計画し、工事を進め、完成した区間をブロックとして置く。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoadWorks {

    /** 工事を進める間隔(tick)。 */
    private static final int ADVANCE_INTERVAL = 20;
    /** 新しい道を計画する間隔(tick)。 */
    private static final int PLAN_INTERVAL = 200;
    /** 1tick で配置に回すチャンク数。*/
    private static final int CHUNKS_PER_TICK = 2;
    /** 1tick で調べるジョブ数の上限。 */
    private static final int JOB_SCAN_PER_TICK = 64;
    /** 変更を知らせる工事の刻み(ブロック)。 */
    private static final int RECOUNT_STRIDE = 16;
    /** 基点の区画のまわりに空ける余白。 */
    private static final int BASE_MARGIN = 6;
    /** 橋脚の最大の深さ。 */
    private static final int PILLAR_DEPTH = 64;
    /** 上の空きの天井より上を掘る高さ。 */
    private static final int OPEN_CUT = 32;

    /** 配置を待つチャンク。 */
    private static final LongLinkedOpenHashSet JOBS = new LongLinkedOpenHashSet();

    /** チャンクから、そこを通る道への索引。 */
    private static Long2ObjectOpenHashMap<IntArrayList> chunkRoads =
            new Long2ObjectOpenHashMap<>();
    /** 索引を作ったときの道の世代。 */
    private static int indexedStamp = -1;
    /**
     * Width and lamp spacing the chunk index was built with; together with indexedStamp, any
     * mismatch makes index() rebuild, because cell layout depends on both.
     */
    private static int indexedWidth = -1;
    private static int indexedLamp = -1;

    /**
     * The order matters: planner results are applied before the GameTest early return, so tests
     * still receive them. Port measuring, advancing and planning follow, and job processing runs
     * on every tick.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // 計画スレッドの結果をサーバースレッドで受け取る
        Runnable done;
        // Each queued completion clears the planning flag and writes to the ledger, so it must run
        // here on the server thread rather than on the planner thread.
        while ((done = PLAN_DONE.poll()) != null) {
            done.run();
        }
        // GameTest サーバーでは道を進めない
        if (server instanceof GameTestServer) return;
        // 読み込まれた翼の地表を測る
        if (!MEASURE.isEmpty()) {
            // Ids come from onChunkLoad. A missing site, or a measurement of Integer.MIN_VALUE
            // (building, other dimension, unloaded), leaves the stored top unchanged. The set is
            // cleared afterwards, so each load triggers one measurement.
            RoadLedger ledger = RoadLedger.get(server);
            BaseSites sites = BaseSites.get(server);
            for (int id : MEASURE) {
                BaseSite site = sites.byId(id);
                int top = site == null ? Integer.MIN_VALUE
                        : measurePort(server.overworld(), site);
                if (top != Integer.MIN_VALUE) ledger.setPortTop(id, top);
            }
            MEASURE.clear();
        }
        // Advancing uses the phase clock, not the tick count, so progress follows elapsed game
        // time and not just how many ticks ran.
        int tick = server.getTickCount();
        if (tick % ADVANCE_INTERVAL == 0) {
            advance(server, PhaseData.clockNow(server.overworld()));
            RoadCrews.tick(server);
        }
        // maybePlan returns at once while a plan is still running, so at most one route search is
        // in flight.
        if (tick % PLAN_INTERVAL == 0) maybePlan(server);
        processJobs(server.overworld());
    }

    /** チャンクが読み込まれたら、翼の地表を測る予約と、道の配置ジョブを積む。*/
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only fully loaded overworld chunks count; other dimensions and chunks that are still
        // generating are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD
                || !(event.getChunk() instanceof LevelChunk chunk)) return;
        ChunkPos pos = chunk.getPos();

        // 翼の頭があるチャンクなら、その基点の地表を測る
        IntArrayList wings = portChunks(level.getServer()).get(pos.toLong());
        // The list holds every site whose port tip falls in this chunk, so several sites can be
        // queued for measuring at once.
        if (wings != null) {
            for (int i = 0; i < wings.size(); i++) MEASURE.add(wings.getInt(i));
        }

        RoadLedger ledger = RoadLedger.get(level.getServer());
        // With no roads there is nothing to place, so the index is not built.
        if (ledger.roads().isEmpty()) return;
        Long2ObjectOpenHashMap<IntArrayList> index = index(ledger);
        // 道の幅ぶん隣のチャンクにもはみ出すので、周囲も積む
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            // Only chunks the index names are queued. The linked set drops duplicates and keeps
            // insertion order, so processJobs handles older jobs first.
            long key = ChunkPos.asLong(pos.x + x, pos.z + z);
            if (index.containsKey(key)) JOBS.add(key);
        }
    }

    /** サーバー停止で索引とキューを捨てる。*/
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all static state so a later server in the same JVM does not reuse another world's
        // jobs or indexes.
        JOBS.clear();
        chunkRoads = new Long2ObjectOpenHashMap<>();
        indexedStamp = -1;
        // 走っている計画の結果を捨てる
        generation++;
        // Allows a new server to plan at once. A stale completion still in flight sets this flag
        // false again but then returns because its generation no longer matches.
        planning = false;
        MEASURE.clear();
        portChunks = new Long2ObjectOpenHashMap<>();
        // A stamp of -1 forces portChunks() to rebuild on first use.
        portChunksStamp = -1L;
    }

    // ── 翼の地表の高さ ────────────────────────────────────────

    /** 地表を測る基点 id。 */
    private static final IntOpenHashSet MEASURE = new IntOpenHashSet();

    /** 翼の頭があるチャンク → 基点 id。 */
    private static Long2ObjectOpenHashMap<IntArrayList> portChunks =
            new Long2ObjectOpenHashMap<>();
    /**
     * Rolling hash of the site list that the current portChunks map was built from.
     */
    private static long portChunksStamp = -1L;

    /**
     * 翼の頭のチャンク表。基点の数・id・レベルが変わったら作り直す。
     */
    private static Long2ObjectOpenHashMap<IntArrayList> portChunks(MinecraftServer server) {
        List<BaseSite> sites = BaseSites.get(server).all();
        // Folds the count, each id times 8 and each level into the stamp in list order. For
        // example, one site with id 3 at level 2 gives 1*31 + 24 + 2 = 57.
        long stamp = sites.size();
        for (BaseSite site : sites) stamp = stamp * 31 + site.id * 8L + site.level();
        if (stamp != portChunksStamp) {
            Long2ObjectOpenHashMap<IntArrayList> index = new Long2ObjectOpenHashMap<>();
            for (BaseSite site : sites) {
                if (!site.dimension.equals(Level.OVERWORLD)) continue;
                // The tip of port 0 decides the chunk. Shifting by 4 converts a block coordinate
                // into a chunk coordinate and also floors negatives, so x = -1 gives chunk -1.
                BlockPos p = BaseRoads.portEnd(site, 0);
                index.computeIfAbsent(ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4),
                        k -> new IntArrayList()).add(site.id);
            }
            portChunks = index;
            portChunksStamp = stamp;
        }
        return portChunks;
    }

    /**
     * 翼の頭の地表の高さ。建設中・別次元・チャンク未読み込みなら Integer.MIN_VALUE。
     */
    static int measurePort(ServerLevel level, BaseSite site) {
        // A building site has no settled tip yet, so it is not measured.
        if (site.building() || !site.dimension.equals(Level.OVERWORLD)) return Integer.MIN_VALUE;
        BlockPos tip = BaseRoads.portEnd(site, 0);
        // Checking the load state first avoids forcing a chunk load just to read a height.
        if (!LoadedChunks.loaded(level, tip.getX() >> 4, tip.getZ() >> 4)) return Integer.MIN_VALUE;
        // This heightmap ignores leaves, so tree canopy does not lift the recorded surface.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tip.getX(), tip.getZ());
    }

    /**
     * 翼の地表の高さ。読めたら記録し、読めなければ記録されている値を返す。
     */
    private static int portTop(ServerLevel level, BaseSite site) {
        // A fresh measurement overwrites the ledger value. Otherwise the last stored value is
        // used, so the planner can still use a tip whose chunk is now unloaded.
        int top = measurePort(level, site);
        RoadLedger ledger = RoadLedger.get(level.getServer());
        if (top != Integer.MIN_VALUE) {
            ledger.setPortTop(site.id, top);
            return top;
        }
        return ledger.portTop(site.id);
    }

    // ── 伸ばす ──────────────────────────────────────────────────────────

    /** 全道の工事を、前回からの時計の差分だけ進める。 */
    public static void advance(MinecraftServer server, long clock) {
        RoadLedger ledger = RoadLedger.get(server);
        if (ledger.roads().isEmpty()) return;
        BaseSites sites = BaseSites.get(server);
        BaseRoadConfig config = DesignData.defense().baseRoad();

        // Iterates over a copy because removeRoad changes the ledger's list during the loop.
        for (AlliedRoad road : List.copyOf(ledger.roads())) {
            BaseSite a = sites.byId(road.siteA);
            BaseSite b = sites.byId(road.siteB);
            if (a == null || b == null) {
                // 基点が消えた道は捨てる
                ledger.removeRoad(road);
                continue;
            }

            // lastClock is updated before the done and zero checks, so finished or idle roads do
            // not bank time. If the clock went backwards, due is negative and nothing is built,
            // but the clock is still reset.
            long due = clock - road.lastClock;
            road.lastClock = clock;
            if (road.done() || due <= 0) continue;

            // 一度に進めるのは 30 日分まで
            double budget = config.blocksPerDay * Math.min(due, 720000L) / 24000.0;
            int preA = (int) road.builtA;
            int preB = (int) road.builtB;
            // The 16-block step reached before paying; crossing it later triggers a change notice.
            int preStep = (int) ((road.builtA + road.builtB) / RECOUNT_STRIDE);

            double left = road.length() - road.builtA - road.builtB;
            double fromA;
            // Example: 10 blocks left and a budget of 12 give fromA = 5 when B can pay. If B
            // cannot pay, fromA = min(12, 10) = 10.
            if (!canPay(b, config)) {
                // B 側が払えなければ A 側が全部受け持つ
                fromA = Math.min(budget, left);
            } else {
                // 両側で半分ずつ
                fromA = Math.min(budget, left / 2.0);
            }
            double doneA = pay(sites, a, fromA, config, road, true);
            road.builtA += doneA;
            double remainder = left - doneA;
            // B is asked for whatever A left, capped by the budget, so B can take more than half
            // when A paid short.
            double doneB = pay(sites, b, Math.min(budget, Math.max(0, remainder)), config, road, false);
            road.builtB += doneB;
            remainder -= doneB;

            // A 側の予算が余っていれば、B 側が残した分も A 側が払う
            if (doneA >= fromA - 1.0E-9 && remainder > 1.0E-9 && fromA < budget) {
                double more = pay(sites, a, Math.min(budget - fromA, remainder), config, road, true);
                road.builtA += more;
                doneA += more;
            }
            // No progress means no notice and no jobs; the elapsed time is already consumed
            // through lastClock.
            if (doneA + doneB <= 0) continue;

            ledger.progressed();
            // 完成した分のチャンクをジョブに積む
            queueBuilt(server.overworld(), road, preA, (int) road.builtA, true, config);
            queueBuilt(server.overworld(), road, preB, (int) road.builtB, false, config);
            // 完成したか、刻みを越えたときだけ変更を知らせる
            if (road.done() || (int) ((road.builtA + road.builtB) / RECOUNT_STRIDE) != preStep) {
                ledger.roadsChanged();
            }
        }
    }

    /** 在庫の下限を超えて払えるか。 */
    static boolean canPay(BaseSite site, BaseRoadConfig config) {
        // The check is strict, so stock exactly at the floor cannot pay.
        return !site.fallen() && site.stock() > stockFloor(site, config);
    }

    /**
     * 道の工事で手を付けない在庫の下限。
     */
    static int stockFloor(BaseSite site, BaseRoadConfig config) {
        // Example: a stock cap of 100 and a fraction of 0.25 give a floor of 25 that road work
        // never dips below.
        return (int) Math.ceil(DesignData.defense().baseStockCap(site.level()) * config.minStockFraction);
    }

    /**
     * この基点が払えるだけ払い、進んだ長さを返す。
     * 費用の端数はその側の道に持ち越す。
     */
    private static double pay(BaseSites sites, BaseSite site, double amount, BaseRoadConfig config,
                              AlliedRoad road, boolean sideA) {
        // Returns 0 when asked for nothing or when the site is fallen or at its floor.
        if (amount <= 0 || !canPay(site, config)) return 0;
        int floor = stockFloor(site, config);
        // A cost of zero or less makes building free, so the full amount is granted with no
        // spending.
        if (config.costPerBlock <= 0) return amount;

        // Only whole units are billed, and the fraction carries over. Example: carry 0.4, amount
        // 2.5 and cost 1.0 give debt 2.9, bill 2 and a new carry of 0.9.
        double debt = (sideA ? road.carryA : road.carryB) + amount * config.costPerBlock;
        int bill = (int) Math.floor(debt);
        int spent = BaseEconomy.spend(sites, site, bill, floor);
        // 払い切れなければ払えた分だけ進め、持ち越しは消す
        double made;
        double carry;
        if (spent >= bill) {
            made = amount;
            carry = debt - bill;
        } else {
            // On a shortfall, progress is what was spent plus the old carry, divided by the cost.
            // Example: spent 1, carry 0.4, cost 1 → 1.4 blocks. The carry is then dropped.
            made = (spent + (sideA ? road.carryA : road.carryB)) / config.costPerBlock;
            carry = 0;
        }
        if (sideA) road.carryA = carry;
        else road.carryB = carry;
        return Math.max(0, made);
    }

    /** 新しく完成した区間のチャンクをジョブへ積む。 */
    private static void queueBuilt(ServerLevel level, AlliedRoad road, int from, int to,
                                   boolean sideA, BaseRoadConfig config) {
        if (to <= from) return;
        int len = road.length();
        // Side A counts points from the start and side B from the end, so B's built range [from,
        // to) maps to points [len-to, len-from). Example: len 100, B from 3 to 7 → points 93 to
        // 96.
        int a = sideA ? from : Math.max(0, len - to);
        int b = sideA ? Math.min(len, to) : len - from;
        // Half the widened road plus one. Example: width 5 gives (5+3)/2+1 = 5.
        int reach = (config.width + 3) / 2 + 1;
        for (int t = a; t < b; t++) {
            int x = road.pointX(t);
            int z = road.pointZ(t);
            // 道幅はチャンク境界をまたぐ。
            for (int dx = -reach; dx <= reach; dx += reach) {
                for (int dz = -reach; dz <= reach; dz += reach) {
                    int cx = (x + dx) >> 4;
                    int cz = (z + dz) >> 4;
                    if (LoadedChunks.loaded(level, cx, cz)) JOBS.add(ChunkPos.asLong(cx, cz));
                }
            }
        }
    }

    // ── 出す ────────────────────────────────────────────────────────────

    /**
     * チャンクから道への索引。道・幅・灯りの間隔が変わったら作り直す。
     */
    static Long2ObjectOpenHashMap<IntArrayList> index(RoadLedger ledger) {
        BaseRoadConfig config = DesignData.defense().baseRoad();
        // The cached index is reused only while the roads stamp, width and lamp spacing all match
        // what it was built from.
        if (indexedStamp == ledger.roadsStamp()
                && indexedWidth == config.width
                && indexedLamp == config.lampSpacing) return chunkRoads;
        Long2ObjectOpenHashMap<IntArrayList> index = new Long2ObjectOpenHashMap<>();
        for (AlliedRoad road : ledger.roads()) {
            // Every chunk holding any of a road's cells maps to that road id, so one chunk can
            // list several roads.
            for (long key : road.cells(config.width, config.lampSpacing).byChunk().keySet()) {
                index.computeIfAbsent(key, k -> new IntArrayList()).add(road.id);
            }
        }
        chunkRoads = index;
        indexedStamp = ledger.roadsStamp();
        indexedWidth = config.width;
        indexedLamp = config.lampSpacing;
        return chunkRoads;
    }

    private static void processJobs(ServerLevel level) {
        // Nothing runs when no jobs are queued or the shared tick budget refuses to start this job
        // kind.
        if (JOBS.isEmpty() || !TickBudget.mayStart(PerfJob.BASE_ROADS)) return;
        long start = TickBudget.begin();
        int done = 0;
        int scanned = 0;
        // At most 64 keys are examined per tick, so a long queue of chunks waiting for neighbours
        // cannot stall the tick.
        for (LongIterator it = JOBS.iterator();
                it.hasNext() && scanned++ < JOB_SCAN_PER_TICK; ) {
            long key = it.nextLong();
            int x = ChunkPos.getX(key);
            int z = ChunkPos.getZ(key);
            // Jobs for unloaded chunks are dropped; onChunkLoad queues them again when the chunk
            // returns.
            if (!LoadedChunks.loaded(level, x, z)) {
                it.remove();
                continue;
            }
            // 周囲のチャンクがそろうまで待つ
            if (!LoadedChunks.neighbourhoodLoaded(level, x, z)) continue;
            // The job is removed before placing, so a chunk that turns out to be cut is not
            // retried until it is queued again.
            it.remove();
            materializeChunk(level, key);
            // Stops after two placed chunks, or earlier when the tick's time runs out.
            if (++done >= CHUNKS_PER_TICK || !TickBudget.timeLeft()) break;
        }
        TickBudget.end(PerfJob.BASE_ROADS, start, done);
    }

    /**
     * 1 枚のチャンクに、完成した区間を置く。置いたブロック数を返す。
     * 汚染で切れているチャンクには置かない。
     */
    public static int materializeChunk(ServerLevel level, long key) {
        RoadLedger ledger = RoadLedger.get(level.getServer());
        IntArrayList roads = index(ledger).get(key);
        // Chunks with no roads, and cut chunks, place nothing.
        if (roads == null || cut(level, key)) return 0;
        BaseRoadConfig config = DesignData.defense().baseRoad();
        int placed = 0;
        for (int i = 0; i < roads.size(); i++) {
            AlliedRoad road = ledger.road(roads.getInt(i));
            if (road == null) continue;
            AlliedRoad.Cells cells = road.cells(config.width, config.lampSpacing);
            // Cell indices of this road that fall inside this chunk.
            IntArrayList cutsHere = cells.byChunk().get(key);
            if (cutsHere == null) continue;
            for (int j = 0; j < cutsHere.size(); j++) {
                int cut = cutsHere.getInt(j);
                // cells.index maps a cell to its road point; only points already built on either
                // side are placed.
                if (!road.isBuilt(cells.index(cut))) continue;
                placed += placeCell(level, cells, cut, config);
            }
        }
        return placed;
    }

    /**
     * そのチャンクが汚染されていて、胞子装置に守られていないか。
     */
    static boolean cut(ServerLevel level, long key) {
        // テスト用の差し替え
        if (BaseEconomy.ledgerForTests != null) {
            // When the test ledger hook is set, its predicates replace the phase and spore-device
            // lookups entirely.
            return BaseEconomy.ledgerForTests.test(key)
                    && (BaseEconomy.guardedForTests == null
                    || !BaseEconomy.guardedForTests.test(key));
        }
        // A chunk is cut only when it is overgrown and no spore device guards it.
        return PhaseData.get(level).isOvergrownKey(key)
                && !SporeDeviceData.guardsChunkFromLedger(
                level, ChunkPos.getX(key), ChunkPos.getZ(key));
    }

    /** 1 マスぶんを置く。置いたブロック数を返す。*/
    static int placeCell(ServerLevel level, AlliedRoad.Cells cells, int index, BaseRoadConfig config) {
        long packedPos = cells.pos()[index];
        int x = BlockPos.getX(packedPos);
        int topY = BlockPos.getY(packedPos);
        int z = BlockPos.getZ(packedPos);
        // Kind 0 is the road surface, kind 2 a wall with a lamp, and any other kind is treated as
        // a shoulder.
        int kind = cells.kind(index);
        boolean paved = cells.slab(index);
        boolean bridged = cells.bridge(index);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int placed = 0;

        // ハーフを載せるときは 1 段上が路面の天面
        int padTop = topY + (paved ? 1 : 0);
        // Clears from just above the walking surface up to the headroom, raised by one when a slab
        // sits on top.
        placed += clearAbove(level, pos, x, z, padTop + 1,
                topY + config.headroom + (paved ? 1 : 0));

        if (kind == 0) {
            // 路面
            placed += put(level, pos.set(x, topY, z), BaseBlocks.ASPHALT.get().defaultBlockState());
            // A bottom slab on top of the asphalt makes a half-step surface.
            if (paved) {
                placed += put(level, pos.set(x, topY + 1, z), BaseBlocks.ASPHALT_SLAB.get().defaultBlockState()
                        .setValue(SlabBlock.TYPE, SlabType.BOTTOM));
            }
            // 路面を覆う汚染の層を剥がす
            for (int y = topY; y <= padTop; y++) {
                // Corruption layers over the surface and the slab are removed; immutable() is
                // needed because pos is reused.
                if (OvergrownLayerData.isCovered(level, pos.set(x, y, z))) {
                    OvergrownLayerData.uncover(level, pos.immutable());
                }
            }
            // gapDepth stops at maxFill+3, so deep is true only when that whole depth is empty.
            // Example: maxFill 4 → the gap must reach 7.
            boolean deep = !bridged && gapDepth(level, pos, x, topY - 1, z, config.maxFill + 3)
                    > config.maxFill + 2;
            // Shallow gaps under ordinary road are filled with dirt, up to maxFill+2 blocks.
            if (!bridged && !deep) {
                placed += fillBelow(level, pos, x, topY - 1, z, config.maxFill + 2);
            } else if (cells.pillar(index) || deep && cells.pillarSpot(index)) {
                placed += pillar(level, pos, x, topY - 1, z);
            }
            return placed;
        }

        // 路肩は橋や深い谷の上には置かない
        if (bridged || gapDepth(level, pos, x, topY - 1, z, config.maxFill + 3)
                > config.maxFill + 2) return placed;

        // Grass goes only into an empty spot, so existing ground is kept.
        if (empty(level.getBlockState(pos.set(x, topY, z)))) {
            level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            placed++;
        }
        placed += fillBelow(level, pos, x, topY - 1, z, config.maxFill + 2);
        // The wall is two blocks high, with the lamp placed above it; each piece is placed only
        // where the space is empty.
        if (kind == 2) {
            // 壁と灯り
            BlockState wall = BaseBlocks.REINFORCED_CONCRETE_WALL.get().defaultBlockState();
            for (int y = topY + 1; y <= topY + 2; y++) {
                if (empty(level.getBlockState(pos.set(x, y, z)))) {
                    level.setBlock(pos, wall, Block.UPDATE_ALL);
                    placed++;
                }
            }
            if (empty(level.getBlockState(pos.set(x, topY + 3, z)))) {
                level.setBlock(pos, BaseBlocks.JAMMING_LAMP.get().defaultBlockState(),
                        Block.UPDATE_ALL);
                placed++;
            }
        }
        return placed;
    }

    /** 上の空きを掘る。自然のブロックだけ消し、木は幹ごと切る。 */
    private static int clearAbove(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z,
                                  int from, int to) {
        int cleared = 0;
        // 天井より上も、途切れるまでは掘る
        int ceiling = to + OPEN_CUT;
        for (int y = from; y <= ceiling; y++) {
            BlockState state = level.getBlockState(pos.set(x, y, z));
            // Below the headroom, unnatural blocks, air and fluids are skipped. Above it, the
            // first such block ends the cut, so only a continuous natural mass gets removed.
            if (state.isAir() || !state.getFluidState().isEmpty() || !natural(state)) {
                if (y > to) break;
                continue;
            }
            // A log removes the trunk above it, up to 48 blocks, so trees do not float. Leaves are
            // natural and are cleared one by one.
            if (state.is(BlockTags.LOGS)) {
                for (int up = y; up < y + 48
                        && level.getBlockState(pos.set(x, up, z)).is(BlockTags.LOGS); up++) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    cleared++;
                }
            } else {
                level.setBlock(pos.set(x, y, z), Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL);
                cleared++;
            }
        }
        return cleared;
    }

    /** 空気か自然のブロックなら置き換える。同じブロックなら(ハーフ以外)手を付けない。 */
    private static int put(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState old = level.getBlockState(pos);
        // An identical state is left alone and counts as nothing placed.
        if (old == state) return 0;
        // The same block in another state is kept unless it is a slab, so a slab is forced to the
        // requested bottom type.
        if (old.is(state.getBlock()) && !(state.getBlock() instanceof SlabBlock)) return 0;
        // Player or other non-natural blocks are never overwritten.
        if (!old.isAir() && !natural(old) && !old.is(state.getBlock())) return 0;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        return 1;
    }

    /** 下の空きを土で埋める(最大 maxFill ブロック)。 */
    private static int fillBelow(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int topY,
                                 int z, int maxFill) {
        int filled = 0;
        // Stops at the first solid block or at the world's minimum height, whichever comes first.
        for (int i = 0; i < maxFill; i++) {
            int y = topY - i;
            if (y < level.getMinBuildHeight()) break;
            if (!empty(level.getBlockState(pos.set(x, y, z)))) break;
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
            filled++;
        }
        return filled;
    }

    /** 下の空きの深さ(limit まで)。*/
    private static int gapDepth(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int topY,
                                int z, int limit) {
        int depth = 0;
        // Counts consecutive empty blocks downward from topY, stopping at limit or the world
        // floor.
        while (depth < limit && topY - depth >= level.getMinBuildHeight()
                && empty(level.getBlockState(pos.set(x, topY - depth, z)))) depth++;
        return depth;
    }

    /** 下へ橋脚を伸ばす。 */
    private static int pillar(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int topY,
                              int z) {
        int built = 0;
        BlockState leg = BaseBlocks.REINFORCED_CONCRETE.get().defaultBlockState();
        // Same walk as fillBelow but with concrete and up to 64 blocks.
        for (int i = 0; i < PILLAR_DEPTH; i++) {
            int y = topY - i;
            if (y < level.getMinBuildHeight()) break;
            if (!empty(level.getBlockState(pos.set(x, y, z)))) break;
            level.setBlock(pos, leg, Block.UPDATE_ALL);
            built++;
        }
        return built;
    }

    /** 置き換えてよい中身か。 */
    private static boolean empty(BlockState state) {
        // Precedence makes this isAir() || (canBeReplaced() && !hasBlockEntity()), so replaceable
        // blocks that carry data are kept.
        return state.isAir() || state.canBeReplaced() && !state.hasBlockEntity();
    }

    /**
     * 道が掘ってよい自然のブロックか。
     */
    static boolean natural(BlockState state) {
        // Blocks with block entities and unbreakable blocks (a negative destroy time) are never
        // dug.
        if (state.hasBlockEntity() || state.getBlock().defaultDestroyTime() < 0) return false;
        // 道のブロックは掘らない
        if (state.is(ModTags.ROAD_BLOCKS)) return false;
        return state.canBeReplaced()
                || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.TERRACOTTA) || state.is(BlockTags.SNOW)
                || state.is(BlockTags.ICE) || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS) || state.is(Tags.Blocks.GRAVELS)
                || state.is(Tags.Blocks.ORES) || state.is(Tags.Blocks.STONES)
                || state.is(Blocks.CLAY) || state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.MUD) || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.MOSS_CARPET) || state.is(Blocks.VINE)
                || state.is(Blocks.CALCITE) || state.is(Blocks.POINTED_DRIPSTONE)
                || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.CACTUS)
                || state.is(Blocks.SUGAR_CANE) || state.is(Blocks.BAMBOO)
                || state.is(Blocks.PUMPKIN) || state.is(Blocks.MELON)
                || state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE)
                || state.is(Blocks.MUSHROOM_STEM)
                || state.is(Blocks.BROWN_MUSHROOM_BLOCK) || state.is(Blocks.RED_MUSHROOM_BLOCK)
                || state.is(ModTags.CORRUPTED);
    }
    // ── 引く(基点から基点へ線を決める) ────────────────────────────────────────

    /** 道がなく再挑戦日を過ぎた近い組を 1 つ選んで計画を始める。 */
    static void maybePlan(MinecraftServer server) {
        if (planning) return;
        RoadLedger ledger = RoadLedger.get(server);
        BaseRoadConfig config = DesignData.defense().baseRoad();
        long today = BaseEconomy.today(server);

        // Id-sorted candidates make the choice of pair deterministic for the same set of sites.
        List<BaseSite> all = candidates(server);
        for (BaseSite self : all) {
            // A building site is skipped as the origin but can still be chosen as the far end.
            if (self.building()) continue;
            List<BaseSite> near = nearest(self, all, config);
            for (BaseSite other : near) {
                if (ledger.roadBetween(self.id, other.id) != null) continue;
                if (ledger.retryDay(self.id, other.id) > today) continue;
                // Only the first eligible pair is started; the rest wait for later plan intervals.
                startPlan(server, self, other, null);
                return;
            }
        }
    }

    /** 道を引く対象になる基点(地上で陥落していないもの)。id 順。 */
    static List<BaseSite> candidates(MinecraftServer server) {
        List<BaseSite> out = new ArrayList<>();
        for (BaseSite site : BaseSites.get(server).all()) {
            if (!site.dimension.equals(Level.OVERWORLD) || site.fallen()) continue;
            out.add(site);
        }
        out.sort(Comparator.comparingInt(s -> s.id));
        return out;
    }

    /**
     * 最大距離内の他の基点を近い順に、最大 maxLinks 件。
     */
    static List<BaseSite> nearest(BaseSite self, List<BaseSite> all, BaseRoadConfig config) {
        List<BaseSite> near = new ArrayList<>();
        for (BaseSite other : all) {
            if (other == self) continue;
            // Compares squared horizontal distances in double, avoiding a square root and int
            // overflow.
            if (dist2(self, other)
                    > (double) config.maxDistance * config.maxDistance) continue;
            near.add(other);
        }
        // Equal distances fall back to id order.
        near.sort(Comparator.comparingDouble((BaseSite other) -> dist2(self, other))
                .thenComparingInt(other -> other.id));
        // Returns a view of the sorted list limited to maxLinks entries.
        return near.subList(0, Math.min(config.maxLinks, near.size()));
    }

    private static double dist2(BaseSite self, BaseSite other) {
        double dx = self.center.getX() - other.center.getX();
        double dz = self.center.getZ() - other.center.getZ();
        return dx * dx + dz * dz;
    }

    /** 基点の前方の向き(x, z)。 */
    static int[] facing(BaseSite site) {
        // Transforming one local step along z and subtracting the origin gives the site's forward
        // vector after rotation, for example (0, 1) or (-1, 0).
        BlockPos origin = site.toWorld(0, 0, 0);
        BlockPos ahead = site.toWorld(0, 0, 1);
        return new int[] { ahead.getX() - origin.getX(), ahead.getZ() - origin.getZ() };
    }

    // ── 完成・配置 ────────────────────────────────────────

    /**
     * 残りを A 側ですべて完成させる。
     */
    public static void finish(MinecraftServer server, AlliedRoad road) {
        int preA = (int) road.builtA;
        // Side A takes everything B has not built, so the road becomes complete.
        road.builtA = road.length() - road.builtB;
        RoadLedger.get(server).roadsChanged();
        // Only the newly finished A range is queued; placing still waits for loaded chunks.
        queueBuilt(server.overworld(), road, preA, (int) road.builtA, true,
                DesignData.defense().baseRoad());
    }

    /**
     * 箱の中にある完成したマスだけを置く。置いたブロック数を返す。
     */
    public static int materializeWithin(ServerLevel level, AlliedRoad road, BoundingBox box) {
        BaseRoadConfig config = DesignData.defense().baseRoad();
        AlliedRoad.Cells cells = road.cells(config.width, config.lampSpacing);
        int placed = 0;
        for (int i = 0; i < cells.size(); i++) {
            long packed = cells.pos()[i];
            if (!road.isBuilt(cells.index(i))) continue;
            // The box is tested against each cell's surface position only.
            if (!box.isInside(BlockPos.getX(packed), BlockPos.getY(packed),
                    BlockPos.getZ(packed))) continue;
            placed += placeCell(level, cells, i, config);
        }
        return placed;
    }

    /** 2 基点を結ぶ計画の依頼を作る。 */
    public static RoadPlanner.Request request(ServerLevel level, BaseSite a, BaseSite b,
                                              BaseRoadConfig config, @Nullable RoadTerrain terrain) {
        int[] ca = facing(a);
        int[] cb = facing(b);
        BlockPos aHead = BaseRoads.portEnd(a, 0);
        BlockPos bHead = BaseRoads.portEnd(b, 0);
        // Endpoints are one step beyond each port tip along the site's facing, so the route starts
        // outside the port.
        int aX = aHead.getX() + ca[0];
        int aZ = aHead.getZ() + ca[1];
        int bX = bHead.getX() + cb[0];
        int bZ = bHead.getZ() + cb[1];

        // 地上の全基点の区画を、余白をつけて避ける
        List<int[]> keepOut = new ArrayList<>();
        for (BaseSite site : BaseSites.get(level.getServer()).all()) {
            if (!site.dimension.equals(Level.OVERWORLD)) continue;
            for (Lobe lb : site.plan(site.level()).lobes) {
                BlockPos p0 = site.toWorld(lb.x0(), 0, lb.z0());
                BlockPos p1 = site.toWorld(lb.x1(), 0, lb.z1());
                // Corners are min/max'd because toWorld may rotate the lobe, and each rectangle is
                // widened by BASE_MARGIN on every side.
                keepOut.add(new int[] { Math.min(p0.getX(), p1.getX()) - BASE_MARGIN,
                        Math.min(p0.getZ(), p1.getZ()) - BASE_MARGIN,
                        Math.max(p0.getX(), p1.getX()) + BASE_MARGIN,
                        Math.max(p0.getZ(), p1.getZ()) + BASE_MARGIN });
            }
        }

        // 探す範囲のチャンクのうち、汚染で切れているものを集める
        double span = Math.hypot(bX - aX, bZ - aZ);
        // The search area grows with the distance between endpoints. Example: span 400 gives pad
        // max(128, 200) + 16 = 216 blocks.
        int pad = (int) Math.max(128, span / 2) + 16;
        int minCx = (Math.min(aX, bX) - pad) >> 4;
        int minCz = (Math.min(aZ, bZ) - pad) >> 4;
        int maxCx = (Math.max(aX, bX) + pad) >> 4;
        int maxCz = (Math.max(aZ, bZ) + pad) >> 4;
        LongOpenHashSet sealed = new LongOpenHashSet();
        // Cut chunks are collected here on the server thread; the planner only sees this set
        // through sealed::contains.
        for (int cx = minCx; cx <= maxCx; cx++) for (int cz = minCz; cz <= maxCz; cz++) {
            long key = ChunkPos.asLong(cx, cz);
            if (cut(level, key)) sealed.add(key);
        }

        // With a given terrain, port tops are passed as Integer.MIN_VALUE instead of being read
        // from the world.
        return new RoadPlanner.Request(aX, aZ, ca[0], ca[1], bX, bZ, cb[0], cb[1],
                keepOut, sealed::contains, terrain != null ? terrain : RoadTerrain.noise(level),
                config,
                terrain != null ? Integer.MIN_VALUE : portTop(level, a),
                terrain != null ? Integer.MIN_VALUE : portTop(level, b));
    }

    /**
     * 2 基点の道筋の計画を始める。計画中なら false。
     * 結果はサーバースレッドで台帳に書き、source があれば報告する。
     */
    static boolean startPlan(MinecraftServer server, BaseSite a, BaseSite b,
                             @Nullable CommandSourceStack source) {
        if (planning) return false;
        ServerLevel level = server.overworld();
        BaseRoadConfig config = DesignData.defense().baseRoad();
        // The request reads world state, so it is built here before any hand-off to the planner
        // thread.
        RoadPlanner.Request request = request(level, a, b, config, null);
        long today = BaseEconomy.today(server);
        int idA = a.id;
        int idB = b.id;
        Consumer<RoadPlanner.Outcome> apply = outcome -> {
            RoadLedger ledger = RoadLedger.get(server);
            BaseSites sites = BaseSites.get(server);
            // 計画中に基点が消えたか、先に道が引かれていたら捨てる
            if (sites.byId(idA) == null || sites.byId(idB) == null
                    || ledger.roadBetween(idA, idB) != null) return;
            RoadPlanner.Plan plan = outcome.plan();
            if (plan == null) {
                // A failed search bars this pair until today plus retryDays, which maybePlan
                // respects.
                ledger.setRetry(idA, idB, today + config.retryDays);
                OvergrownVegetation.LOGGER.info("同盟軍の道 #{} → #{}: {}",
                        idA, idB, outcome.failure());
                if (source != null) {
                    source.sendSuccess(() -> Component.literal("#" + idA + " → #" + idB
                            + " の道筋が見つからなかった: " + outcome.failure() + "("
                            + config.retryDays + " 日あとに探し直す)"), false);
                }
                return;
            }
            // The current clock becomes the road's start, so construction counts only time after
            // it was laid out.
            AlliedRoad road = ledger.addRoad(idA, idB, plan, PhaseData.clockNow(server.overworld()));
            OvergrownVegetation.LOGGER.info("同盟軍の道 #{}: #{} → #{} 長さ {}・橋 {} 点",
                    road.id, idA, idB, road.length(), road.bridgePoints());
            if (source != null) {
                source.sendSuccess(() -> Component.literal("道 #" + road.id + " を引いた: #" + idA
                        + " → #" + idB + "(長さ " + road.length() + "・橋 "
                        + road.bridgePoints() + " 点)"), true);
            }
        };
        if (server instanceof GameTestServer) {
            // テストでは同じスレッドで決める
            apply.accept(RoadPlanner.planWithReason(request));
            return true;
        }
        planning = true;
        // Captures the generation so a result arriving after a server stop can be recognised and
        // discarded.
        int gen = generation;
        PLANNER.execute(() -> {
            long started = System.nanoTime();
            RoadPlanner.Outcome outcome;
            try {
                outcome = RoadPlanner.planWithReason(request);
            } catch (Throwable e) {
                OvergrownVegetation.LOGGER.error("同盟軍の道筋を探すのに失敗: #{} → #{}",
                        idA, idB, e);
                outcome = new RoadPlanner.Outcome(null, "探している途中でエラー(" + e + ")");
            }
            long ms = (System.nanoTime() - started) / 1000000L;
            RoadPlanner.Outcome result = outcome;
            PLAN_DONE.add(() -> {
                // Cleared before the generation check, so even a discarded result frees the
                // planner.
                planning = false;
                // サーバーが止まったあとの結果は捨てる
                if (gen != generation) return;
                OvergrownVegetation.LOGGER.debug("同盟軍の道筋 #{} → #{}: {} ms", idA, idB, ms);
                apply.accept(result);
            });
        });
        return true;
    }

    /** 道筋を探す計画スレッド。 */
    private static final ExecutorService PLANNER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Overgrown Vegetation roads");
                // A daemon thread does not keep the JVM alive, and its lowered priority favours
                // the server thread.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    /** 計画スレッドの結果をサーバースレッドへ渡すキュー。 */
    private static final ConcurrentLinkedQueue<Runnable> PLAN_DONE =
            new ConcurrentLinkedQueue<>();

    /** 計画中か。一度に 1 つだけ走らせる。*/
    private static volatile boolean planning;
    /** サーバー停止で増やし、古い計画の結果を捨てる。 */
    private static volatile int generation;

    /**
     * 基点につながる道の工事中の進み具合と、汚染で切れている道の報告。どちらもなければ null。
     */
    @Nullable
    public static Component describeWorks(MinecraftServer server, BaseSite site) {
        RoadLedger ledger = RoadLedger.get(server);
        BaseRoadConfig config = DesignData.defense().baseRoad();
        StringBuilder building = new StringBuilder();
        StringBuilder deep = new StringBuilder();
        int buildingCount = 0;
        for (AlliedRoad road : ledger.roads()) {
            if (!road.touches(site.id)) continue;
            // The id of the road's far end as seen from this site.
            int other = road.siteA == site.id ? road.siteB : road.siteA;
            if (!road.done()) {
                if (buildingCount > 0) building.append(' ');
                building.append('#').append(other).append(' ')
                        .append(Math.round(road.progress() * 100)).append('%');
                buildingCount++;
                continue;
            }
            // Only finished roads are checked for a cut chunk.
            BlockPos open = cutAt(server.overworld(), road, config);
            if (open != null) {
                if (!deep.isEmpty()) deep.append(' ');
                deep.append('#').append(other).append(" (").append(open.getX())
                        .append(", ").append(open.getZ()).append(')');
            }
        }
        MutableComponent out = null;
        if (buildingCount > 0) {
            out = Component.translatable(
                    "message.overgrown_vegetation.base.roads_building",
                    buildingCount, building.toString());
        }
        if (!deep.isEmpty()) {
            MutableComponent cut = Component.translatable(
                    "message.overgrown_vegetation.base.roads_cut", deep.toString());
            // With both reports present, they are joined with a space.
            out = out == null
                    ? cut
                    : Component.empty().append(out).append(" ").append(cut);
        }
        return out;
    }

    /**
     * 道が汚染で切れているチャンクの中心。なければ null。
     */
    @Nullable
    public static BlockPos cutAt(ServerLevel level, AlliedRoad road, BaseRoadConfig config) {
        // Returns the first cut chunk in the map's key order, placed at y = 0 in the chunk's
        // centre column.
        for (long key : road.cells(config.width, config.lampSpacing).byChunk().keySet()) {
            if (cut(level, key)) {
                return new BlockPos(ChunkPos.getX(key) * 16 + 8, 0,
                        ChunkPos.getZ(key) * 16 + 8);
            }
        }
        return null;
    }

    /**
     * コマンド用の道の一覧。
     */
    static List<Component> listRoads(MinecraftServer server) {
        List<Component> out = new ArrayList<>();
        RoadLedger ledger = RoadLedger.get(server);
        BaseRoadConfig config = DesignData.defense().baseRoad();
        for (AlliedRoad road : ledger.roads()) {
            int open = road.frontier(true);
            // A negative frontier is shown as finished; otherwise the coordinates of that point
            // are shown.
            String tip = open < 0 ? "済み" : "先頭 (" + road.pointX(open) + ", "
                    + road.pointZ(open) + ")";
            BlockPos deep = road.done() ? cutAt(server.overworld(), road, config) : null;
            String cut = deep == null
                    ? ""
                    : "・汚染で切れている (" + deep.getX() + ", " + deep.getZ() + " 付近)";
            // Locale.ROOT keeps the number formatting independent of the server's locale.
            out.add(Component.literal(String.format(Locale.ROOT,
                    "道 #%d: #%d → #%d 長さ %d・工事 %d%%(A 側 %d / B 側 %d)" +
                            "・橋 %d 点・%s%s",
                    road.id, road.siteA, road.siteB, road.length(),
                    Math.round(road.progress() * 100), (int) road.builtA, (int) road.builtB,
                    road.bridgePoints(), tip, cut)));
        }
        return out;
    }

    /**
     * Holds only static members, so no instances are made.
     */
    private RoadWorks() {}
}
