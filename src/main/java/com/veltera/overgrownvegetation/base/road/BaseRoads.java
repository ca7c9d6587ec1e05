package com.veltera.overgrownvegetation.base.road;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.base.build.BaseSite;
import com.veltera.overgrownvegetation.base.build.BaseSites;
import com.veltera.overgrownvegetation.base.plan.BasePlanner;
import com.veltera.overgrownvegetation.base.plan.BaseType;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DefenseTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.BackgroundTask;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * Road links between overworld bases. A snapshot of the road ledger is turned into a
 * base-to-base adjacency in the background and installed on the main thread; queries read
 * the installed int→IntSet map. Block events (placement, breaking, explosions, chunk load)
 * queue positions into a recheck set that the server tick drains in bounded batches,
 * keeping the ledger and its covered flags up to date.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseRoads {

    /** Periodic fallback recompute interval (ticks). */
    private static final int RECOMPUTE_INTERVAL = 1200;
    /** Minimum ticks since the last compute before a ledger change triggers a recompute. */
    private static final int RECOMPUTE_DEBOUNCE = 40;
    /** Recheck positions examined per tick. */
    private static final int RECHECKS_PER_TICK = 4096;

    /** siteId → linked site ids; owned by the server thread, swapped whole. */
    private static Int2ObjectMap<IntSet> neighbors = Int2ObjectMaps.emptyMap();
    /** Ledger version the installed graph was computed for. */
    private static int computedVersion = -1;
    /**
     * Half of MIN_VALUE keeps tick - lastComputeTick positive without overflow, so the first check
     * is always due. At tick 0 the gap is 2^30. With MIN_VALUE itself, 0 - MIN_VALUE would
     * overflow to a negative gap.
     */
    private static int lastComputeTick = Integer.MIN_VALUE / 2;

    /**
     * Position → placed. A true entry comes from a placement and may add a new cell to the
     * ledger; a false entry only re-verifies a cell the ledger already has.
     */
    private static final Long2BooleanOpenHashMap RECHECK = new Long2BooleanOpenHashMap();

    private static final BackgroundTask<Int2ObjectMap<IntSet>> TASK =
            new BackgroundTask<>("道のつながり");

    private BaseRoads() {
    }

    /** Ledger cells and ports snapshotted for a recompute. */
    record Input(LongArrayList cells, List<RoadGraph.Port> ports, int version) {
    }

    /** Chunk keys of the columns along the base's gate road, three blocks to each side of its axis. */
    public static long[] portColumns(BaseSite site) {
        // If span is below 34 the loop never runs and the result is empty. Otherwise each z adds 7
        // entries, for example span 40 gives 49, with no de-duplication.
        int span = BasePlanner.gateRoadEnd(site.plan(site.level()).lobes);
        int reach = 3;
        LongArrayList out = new LongArrayList();
        for (int z = 34; z <= span; z++) {
            for (int x = -reach; x <= reach; x++) {
                net.minecraft.core.BlockPos w = site.toWorld(x, 0, z);
                out.add(net.minecraft.world.level.ChunkPos.asLong(w.getX(), w.getZ()));
            }
        }
        return out.toLongArray();
    }

    /** World position of the outer end of the base's gate road at the given height. */
    public static net.minecraft.core.BlockPos portEnd(BaseSite site, int floorY) {
        int span = BasePlanner.gateRoadEnd(site.plan(site.level()).lobes);
        return site.toWorld(0, floorY, span);
    }

    /** Collects the usable road cells and the overworld base ports on the main thread. */
    static Input snapshot(MinecraftServer server) {
        ServerLevel level = server.overworld();
        RoadLedger ledger = RoadLedger.get(server);
        // Cells in overgrown chunks that no spore device guards are left out of the graph.
        LongPredicate ledgerForTests = com.veltera.overgrownvegetation.base.build.BaseEconomy.ledgerForTests;
        // Test hooks, when set, replace the world lookups.
        LongPredicate rotIn = ledgerForTests != null ? ledgerForTests
                : com.veltera.overgrownvegetation.phase.PhaseData.get(level)::isOvergrownKey;
        LongPredicate guardForTests = com.veltera.overgrownvegetation.base.build.BaseEconomy.guardedForTests;
        LongPredicate guarded;
        if (guardForTests != null) {
            guarded = guardForTests;
        } else {
            // The guard list is read once per snapshot and shared by every chunk test.
            final long[] guards = com.veltera.overgrownvegetation.spore.SporeDeviceData.ledgerGuards(level);
            guarded = ck -> com.veltera.overgrownvegetation.spore.SporeDeviceData.guards(
                    guards, net.minecraft.world.level.ChunkPos.getX(ck), net.minecraft.world.level.ChunkPos.getZ(ck));
        }
        // A chunk hides its cells only when it is overgrown and no guard covers it.
        java.util.function.LongPredicate hiddenByRot = chunk -> rotIn.test(chunk)
                && !guarded.test(chunk);
        // Per-chunk cache of the hidden test.
        Long2BooleanOpenHashMap hiddenCache = new Long2BooleanOpenHashMap();
        // Ledger cells that are not covered.
        LongArrayList frontier = new LongArrayList(ledger.size());
        for (LongIterator it = ledger.cells().iterator(); it.hasNext();) {
            long p = it.nextLong();
            // Covered cells never enter the graph.
            if (ledger.isCovered(p)) {
                continue;
            }
            long chunk = com.veltera.overgrownvegetation.base.road.RoadLedger.chunkOf(p);
            boolean cut;
            // Each chunk is tested at most once per snapshot; cells and road steps share the
            // cache.
            if (hiddenCache.containsKey(chunk)) {
                cut = hiddenCache.get(chunk);
            } else {
                cut = hiddenByRot.test(chunk);
                hiddenCache.put(chunk, cut);
            }
            if (!cut) {
                frontier.add(p);
            }
        }
        // Built step cells of allied roads; slab cells count one block higher.
        com.veltera.overgrownvegetation.data.BaseRoadConfig roadCfg =
                com.veltera.overgrownvegetation.data.DesignData.defense().baseRoad();
        for (com.veltera.overgrownvegetation.base.road.AlliedRoad road : ledger.roads()) {
            com.veltera.overgrownvegetation.base.road.AlliedRoad.Cells cells =
                    road.cells(roadCfg.width, roadCfg.lampSpacing);
            for (int k = 0; k < cells.size(); k++) {
                // Only kind-0 step cells that are already built count; lamps and unbuilt steps are
                // skipped.
                if (cells.kind(k) != 0
                        || !road.isBuilt(cells.index(k))) {
                    continue;
                }
                long pos = cells.pos()[k];
                if (cells.slab(k)) {
                    pos = net.minecraft.core.BlockPos.asLong(
                            net.minecraft.core.BlockPos.getX(pos), net.minecraft.core.BlockPos.getY(pos) + 1,
                            net.minecraft.core.BlockPos.getZ(pos));
                }
                long chunk = com.veltera.overgrownvegetation.base.road.RoadLedger.chunkOf(pos);
                boolean cut;
                if (hiddenCache.containsKey(chunk)) {
                    cut = hiddenCache.get(chunk);
                } else {
                    cut = hiddenByRot.test(chunk);
                    hiddenCache.put(chunk, cut);
                }
                if (!cut) {
                    frontier.add(pos);
                }
            }
        }
        java.util.List<RoadGraph.Port> ports = new ArrayList<>();
        for (BaseSite b : com.veltera.overgrownvegetation.base.build.BaseSites.get(server).all()) {
            // Only overworld bases take part in the road network.
            if (b.dimension.equals(net.minecraft.world.level.Level.OVERWORLD)) {
                ports.add(new RoadGraph.Port(b.id, portColumns(b)));
            }
        }
        return new Input(frontier, ports, ledger.version());
    }

    /** Synchronous: snapshot → compute → install. */
    public static void recomputeNow(MinecraftServer server) {
        Input in = snapshot(server);
        neighbors = RoadGraph.neighbors(in.cells(), in.ports());
        computedVersion = in.version();
        lastComputeTick = server.getTickCount();
    }

    /** Snapshot now, compute in the background, install when the task completes. */
    private static void recomputeLater(MinecraftServer server) {
        Input in = snapshot(server);
        // The tick is stamped at snapshot time, but the version is stamped only on install. Ledger
        // edits made during the compute therefore still count as changed afterwards.
        lastComputeTick = server.getTickCount();
        TASK.start(server, () -> RoadGraph.neighbors(in.cells(), in.ports()),
                result -> {
                    neighbors = result;
                    // This is the snapshot's version, not the current one, so changes made while
                    // computing trigger another recompute.
                    computedVersion = in.version();
                });
    }

    // ── queries ───────

    /**
     * Sites linked to `site`, in ascending id order. Empty for fallen or non-overworld sites
     * and for sites without links in the installed graph; fallen neighbours are skipped.
     */
    public static List<BaseSite> linked(MinecraftServer server, BaseSite site) {
        List<BaseSite> out = new ArrayList<>();
        if (site.fallen() || !site.dimension.equals(Level.OVERWORLD)) {
            return out;
        }
        // This reads the last installed graph, which can lag behind recent ledger edits.
        IntSet ids = neighbors.get(site.id);
        if (ids == null || ids.isEmpty()) {
            return out;
        }
        BaseSites sites = BaseSites.get(server);
        for (IntIterator it = ids.iterator(); it.hasNext();) {
            BaseSite n = sites.byId(it.nextInt());
            if (n != null && !n.fallen()) {
                out.add(n);
            }
        }
        // Sorted so callers and chat output get a stable order.
        out.sort((x, y) -> Integer.compare(x.id, y.id));
        return out;
    }

    /** Defense bonus from the directly linked sites; supply bases give their own bonus. */
    public static double bonus(MinecraftServer server, BaseSite site) {
        DefenseTable table = DesignData.defense();
        double total = 0.0;
        for (BaseSite n : linked(server, site)) {
            total += n.type == BaseType.SUPPLY ? table.baseSupplyBaseBonus() : table.baseConnectionBonus();
        }
        return total;
    }

    /** Chat text listing the linked sites and the bonus, followed by the road works status if any. */
    public static Component describe(MinecraftServer server, BaseSite site) {
        List<BaseSite> linked = linked(server, site);
        MutableComponent base;
        if (linked.isEmpty()) {
            base = Component.translatable("message.overgrown_vegetation.base.roads_none");
        } else {
            StringBuilder ids = new StringBuilder();
            for (BaseSite n : linked) {
                if (!ids.isEmpty()) {
                    ids.append(' ');
                }
                ids.append('#').append(n.id);
            }
            base = Component.translatable("message.overgrown_vegetation.base.roads",
                    linked.size(), Math.round(bonus(server, site) * 100), ids.toString());
        }
        // Appended only while works are live.
        Component works = RoadWorks.describeWorks(server, site);
        return works == null ? base : Component.empty().append(base).append(" ").append(works);
    }

    // ── ledger maintenance (events → bounded recheck → ledger) ──

    private static boolean tracked(LevelAccessor level) {
        // Only the server-side overworld is tracked; client levels and other dimensions are
        // ignored.
        return level instanceof ServerLevel sl && sl.dimension() == Level.OVERWORLD;
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (tracked(e.getLevel()) && e.getPlacedBlock().is(ModTags.ROAD_BLOCKS)) {
            // put rather than putIfAbsent, so a placement upgrades an already pending false
            // recheck.
            RECHECK.put(e.getPos().asLong(), true);
        }
    }

    // LOWEST: runs after other handlers; the recheck verifies the block state anyway.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (tracked(e.getLevel())) {
            recheckIfTracked((ServerLevel) e.getLevel(), e.getPos());
        }
    }

    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate e) {
        if (!tracked(e.getLevel())) {
            return;
        }
        RoadLedger ledger = RoadLedger.get(((ServerLevel) e.getLevel()).getServer());
        if (ledger.size() == 0) {
            return;   // nothing tracked — skip the per-block pass
        }
        for (BlockPos pos : e.getAffectedBlocks()) {
            long key = pos.asLong();
            if (ledger.has(key)) {
                // putIfAbsent so a pending placement (true) is never downgraded to a refresh.
                RECHECK.putIfAbsent(key, false);   // removal only after the recheck verifies it
            }
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load e) {
        // Only full LevelChunks are read; other chunk forms are skipped.
        if (!tracked(e.getLevel()) || !(e.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        RoadLedger ledger = RoadLedger.get(((ServerLevel) e.getLevel()).getServer());
        if (ledger.size() == 0) {
            return;
        }
        for (LongIterator it = ledger.cellsIn(chunk.getPos().toLong()).iterator(); it.hasNext();) {
            RECHECK.putIfAbsent(it.nextLong(), false);
        }
    }

    /** Updates the covered flag of a ledger cell. */
    public static void onCover(ServerLevel level, BlockPos pos, boolean covered) {
        if (level.dimension() == Level.OVERWORLD) {
            RoadLedger.get(level.getServer()).setCovered(pos.asLong(), covered);
        }
    }

    public static void onReplaced(LevelAccessor level, BlockPos pos) {
        if (tracked(level)) {
            recheckIfTracked((ServerLevel) level, pos);
        }
    }

    private static void recheckIfTracked(ServerLevel level, BlockPos pos) {
        long key = pos.asLong();
        if (RoadLedger.get(level.getServer()).has(key)) {
            // putIfAbsent keeps a pending placement flag intact.
            RECHECK.putIfAbsent(key, false);
        }
    }

    private static void processRechecks(MinecraftServer server) {
        ServerLevel level = server.overworld();
        RoadLedger ledger = RoadLedger.get(server);
        int budget = RECHECKS_PER_TICK;
        for (ObjectIterator<Long2BooleanMap.Entry> it = RECHECK.long2BooleanEntrySet().fastIterator();
                it.hasNext() && budget-- > 0;) {
            Long2BooleanMap.Entry entry = it.next();
            // Key and value are read before remove(), because the fast iterator may reuse its
            // entry object.
            long key = entry.getLongKey();
            boolean placed = entry.getBooleanValue();
            it.remove();
            // getChunkNow never loads a chunk, so the drain does not force chunk loading.
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    BlockPos.getX(key) >> 4, BlockPos.getZ(key) >> 4);
            if (chunk == null) {
                continue;   // re-enqueued by onChunkLoad when the chunk loads
            }
            BlockPos pos = BlockPos.of(key);
            BlockState state = chunk.getBlockState(pos);
            if (state.is(ModTags.ROAD_BLOCKS)) {
                // Placements add new cells; other rechecks only refresh cells already in the ledger.
                if (placed || ledger.has(key)) {
                    ledger.add(key, OvergrownLayerData.isCovered(chunk, pos, state));
                }
            } else {
                ledger.remove(key);   // verified against the chunk: no road block there
            }
        }
    }

    // ── server tick ─────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        if (!RECHECK.isEmpty()) {
            processRechecks(server);
        }
        // Under game tests the rechecks above still drain, but automatic recomputes are skipped.
        if (server instanceof GameTestServer) {
            return;
        }
        RoadLedger ledger = RoadLedger.get(server);
        // Nothing is tracked, the graph is empty and it matches the ledger, so no recompute is
        // needed.
        if (ledger.size() == 0 && ledger.roads().isEmpty() && neighbors.isEmpty()
                && ledger.version() == computedVersion) {
            return;
        }
        int tick = server.getTickCount();
        boolean changed = ledger.version() != computedVersion;
        // A ledger change waits until 40 ticks have passed since the last compute. The 1200-tick
        // interval fires even without a version change, which refreshes inputs read outside the
        // ledger (overgrowth, guards, sites).
        boolean due = (changed && tick - lastComputeTick >= RECOMPUTE_DEBOUNCE)
                || tick - lastComputeTick >= RECOMPUTE_INTERVAL;
        // Only one background compute runs at a time. lastComputeTick stays unchanged while
        // blocked, so the check stays due and retries on the next tick.
        if (due && !TASK.running()) {
            recomputeLater(server);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent e) {
        // Static state outlives a server in the same JVM. Resetting it makes the next server's
        // first tick recompute.
        neighbors = Int2ObjectMaps.emptyMap();
        computedVersion = -1;
        lastComputeTick = Integer.MIN_VALUE / 2;
        RECHECK.clear();
    }
}
