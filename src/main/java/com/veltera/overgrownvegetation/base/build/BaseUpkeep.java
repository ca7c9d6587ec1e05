/*
 * Keeps each active base supplied and in repair through its engineer soldiers, driven by the
 * server tick. For each active site it lazily builds a per-site State and computes a Layout on the
 * background executor. The Layout lists the planned turrets, purifier devices, warehouse stores
 * and gate waypoints. Once the Layout is ready, four tasks run on separate tick cadences:
 * chunk-by-chunk comparison against the plan, device scans, restocking and job assignment. Scans
 * and comparisons add UpkeepJob entries that mark their device or cells busy, and assign hands
 * free jobs to live engineers by priority and distance. The engineer AI reports back through
 * jobFor, owns, retry, done, skipFix, carrying and fixed, and a failed target is kept in a
 * cooldown map keyed by packed BlockPos longs.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.ally.SoldierEntity;
import com.veltera.overgrownvegetation.ally.SoldierKind;
import com.veltera.overgrownvegetation.base.plan.BaseEmitter;
import com.veltera.overgrownvegetation.base.plan.BasePlan;
import com.veltera.overgrownvegetation.base.plan.BuildingKind;
import com.veltera.overgrownvegetation.base.plan.Facing;
import com.veltera.overgrownvegetation.base.plan.Pal;
import com.veltera.overgrownvegetation.base.plan.Plot;
import com.veltera.overgrownvegetation.base.plan.States;
import com.veltera.overgrownvegetation.block.GunTurretBlock;
import com.veltera.overgrownvegetation.block.GunTurretBlockEntity;
import com.veltera.overgrownvegetation.block.SporeDeviceBlockEntity;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.spore.SporeFilters;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;

/**
 * 拠点の維持管理。整備工の兵士に、砲台と除去装置の補充・交換と、計画から外れたマスの
 * 修理と解体 ([BaseRepair]) をさせる。補充の品は倉庫の箱から出す ([BaseWarehouse])。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseUpkeep {

    /** 整備全体のスイッチ。 */
    public static boolean enabled = true;

    /** 詳細トレースのスイッチ。 */
    public static boolean trace = false;

    /** 仕事の受け渡しの間隔(ティック)。 */
    private static final int STEP = 20;
    /** 1 拠点の見回りの間隔(ティック)。 */
    static final int SCAN_INTERVAL = 200;
    /** 見比べの間隔(ティック)。 */
    private static final int SWEEP_INTERVAL = 4;
    /** この時間(ティック)経っても工びとが付かない仕事は捨てて拾い直す。 */
    private static final int JOB_TTL = 12000;
    /** やり直しになった仕事を再び受け付けるまでの時間(ティック)。 */
    private static final int RETRY_DELAY = 1200;
    /** 作業が行けなかった場所を諦める時間(ティック)。 */
    private static final int COOLDOWN = 200 * 12;
    /** 拠点が持つ直し仕事の上限。 */
    private static final int MAX_FIX_JOBS = 64;
    /** 直し仕事を 1 本にまとめる上限。 */
    private static final int FIX_GROUP = 24;
    /** 群にまとめる直し場の広がり(この距離以内なら 1 本)。 */
    private static final int FIX_RADIUS = 6;

    /**
     * computeLayout compares these ids with States.id of every emitted block state. A state
     * matching none of them, and not a shelf or gate id, contributes nothing to the Layout.
     */
    private static final String TURRET_ID = States.id(Pal.gunTurret(Facing.SOUTH));
    private static final String PURIFIER_ID = States.id(Pal.sporePurifier(Facing.SOUTH));
    private static final String DECONTAMINATOR_ID = States.id(Pal.decontaminator(Facing.SOUTH));
    private static final String CRATE_ID = States.id(Pal.crate(Facing.SOUTH));
    /** 倉庫の棚として数える箱。 */
    private static final Set<String> SHELF_IDS = Set.of(
        States.id("minecraft:barrel[facing=up,open=false]"),
        States.id(Pal.chest(Facing.SOUTH))
    );
    /** 門の戸口。 */
    private static final String GATE_ID = "minecraft:dark_oak_fence_gate";

    /**
     * 計画の設備と倉庫の現物。
     * @param gates 門ごとの待ち場(内側と外側)。
     */
    public record Layout(
        int level,
        boolean purifiers,
        List<BlockPos> turrets,
        List<BlockPos> purifierDevices,
        List<BaseWarehouse.Store> stores,
        List<BlockPos[]> gates
    ) {

        /** 門なしの現物。 */
        public Layout(int level, boolean purifiers, List<BlockPos> turrets,
                      List<BlockPos> purifierDevices, List<BaseWarehouse.Store> stores) {
            // With an empty gate list, gateFor returns null for every engineer, so no routing
            // through a gate is offered.
            this(level, purifiers, turrets, purifierDevices, stores, List.of());
        }
    }

    /** 拠点ごとの整備状態(実行時だけに持つ)。 */
    static final class State {
        /**
         * Together with purifiers, this is the key that state() compares with the site. Any
         * mismatch replaces the whole State, including jobs, cooldowns and counters.
         */
        int level = -1;
        boolean purifiers;
        /** バックグラウンドで進行中の下ごしらえ。 */
        @Nullable CompletableFuture<Layout> pendingLayout;
        /**
         * Stays null until layoutReady joins the background result or layoutNow computes it
         * directly. Until then onServerTick skips every other step for the site.
         */
        @Nullable Layout layout;
        /** 進行中の仕事(待ちと稼働中の両方)。 */
        final List<UpkeepJob> jobs = new ArrayList<>();
        /** 仕事の付いている設備の位置。 */
        final LongOpenHashSet busyDevices = new LongOpenHashSet();
        /**
         * Packed positions of every cell that belongs to some FIX job. addFixJobs skips these
         * cells so one cell is never queued twice, and release removes them again.
         */
        final LongOpenHashSet busyCells = new LongOpenHashSet();
        /** 行けなかった場所(設備 pos / 直し場)→ 再挑戦まで。 */
        final Long2LongOpenHashMap cooldown = new Long2LongOpenHashMap();
        /** 持ち出され中のフィルター(荷は箱から減っているが設備にまだない)。 */
        final Map<UUID, Integer> carriedFilters = new HashMap<>();
        /** 見比べの順番(中心から外へ)と、次に見るチャンクの位置。 */
        long[] sweepChunks = new long[0];
        /**
         * Index into sweepChunks of the next chunk to try. sweepStep wraps it to 0 after the last
         * entry and counts a finished pass in sweeps.
         */
        int sweepCursor;
        /**
         * Only one background chunk plan runs per site. sweepStep starts no new one until this
         * result has been consumed or has failed.
         */
        @Nullable CompletableFuture<BaseRepair.ChunkPlan> pendingSweep;
        /** 次に補充する時刻(tick)。 */
        long nextRestock;
        /** 計画が読めなかった拠点。このレベルの間は整備しない。 */
        boolean broken;
        /** 読み込まれている整備工の数。 */
        int engineers;
        /**
         * A value of -1 means the warehouse has not been counted yet. onServerTick counts once as
         * soon as all stores are loaded, and describe shows the no-warehouse message while it is
         * negative.
         */
        int rounds = -1;
        /**
         * These four values are filled by count() from the warehouse crates. They are only read
         * for display.
         */
        int redstone;
        int filters;
        int repair;
        /**
         * Completed sweep passes. fixed counts cells reported through fixed(), and serviced counts
         * device jobs finished with success.
         */
        int sweeps;
        int fixed;
        int serviced;
        /** 直前の見比べが見つけたマス。 */
        final List<String> lastSweep = new ArrayList<>();
    }

    /** 直前の見比べが見つけたマス(最大 8 件)。 */
    public static List<String> lastSweep(BaseSite site) {
        // Only sweepNow fills this list, and it stops at eight entries. The copy keeps callers
        // from changing the stored list.
        return site.upkeep == null ? List.of() : List.copyOf(site.upkeep.lastSweep);
    }

    /** 計画を流して設備・倉庫・門の現物の位置を読む。 */
    static Layout computeLayout(BaseSite site, int level, boolean purifiers) {
        // Called from layoutReady on the background executor and from layoutNow on the caller's
        // thread. The emitter for the requested level supplies both the plan and the planned
        // column height.
        var em = site.emitter(level);
        BasePlan plan = em.plan();
        // Reports the planned target height as both ground and surface. Emission therefore follows
        // the plan's own terrain and not the live world.
        var natural = new BaseEmitter.Natural() {
            @Override
            public int groundY(int x, int z) {
                return em.target(x, z);
            }

            @Override
            public int surfaceY(int x, int z) {
                return em.target(x, z);
            }
        };
        // This first pass picks the store mode. If any plot is a warehouse, only warehouse plots
        // yield stores; otherwise only ammo bunker plots do.
        boolean hasWarehouse = false;
        for (var plot : plan.plots) {
            if (isWarehouse(plot.kind())) {
                hasWarehouse = true;
                break;
            }
        }
        // Copied into an effectively final local so the emit callback lambda can read it.
        boolean warehouseMode = hasWarehouse;
        var turrets = new ArrayList<BlockPos>();
        var purifierDevices = new ArrayList<BlockPos>();
        // Insertion-ordered maps keep stores and gates in the order in which their first block was
        // emitted.
        Map<Plot, List<Object[]>> storeEntries = new LinkedHashMap<>();
        Map<Plot, List<int[]>> gateEntries = new LinkedHashMap<>();
        // 計画の列の高さに沿って 16x16 ずつ流し、設備・倉庫の箱・門を拾う
        for (int bx = plan.minX(); bx <= plan.maxX(); bx += 16) {
            for (int bz = plan.minZ(); bz <= plan.maxZ(); bz += 16) {
                // Each tile is clamped to the plan's maximum. For example, minX 0 and maxX 40 give
                // the x ranges 0–15, 16–31 and 32–40. The column and plot filters accept
                // everything.
                em.emit(bx, bz, Math.min(bx + 15, plan.maxX()), Math.min(bz + 15, plan.maxZ()),
                    natural, (x, z) -> true, p -> true, (x, y, z, state) -> {
                    String id = States.id(state);
                    if (id.equals(TURRET_ID)) {
                        turrets.add(site.toWorld(x, y, z));
                    } else if (id.equals(PURIFIER_ID)) {
                        // Purifier positions are kept only when the site has purifiers. The same
                        // flag is part of State's key, so toggling it recomputes the Layout.
                        if (purifiers) {
                            purifierDevices.add(site.toWorld(x, y, z));
                        }
                    } else if (id.equals(GATE_ID)) {
                        // A gate block counts only if it sits in a gatehouse plot and its facing
                        // property parses. It is stored as local x, y, z plus the facing's dx and
                        // dz.
                        var plot = plan.plotAt(x, z);
                        var facing = Facing.byName(States.prop(state, "facing"));
                        if (plot != null && plot.kind() == BuildingKind.GATEHOUSE && facing != null) {
                            gateEntries.computeIfAbsent(plot, p -> new ArrayList<>())
                                .add(new int[]{x, y, z, facing.dx, facing.dz});
                        }
                    } else if (id.equals(CRATE_ID) || id.equals(DECONTAMINATOR_ID)
                        || SHELF_IDS.contains(id)) {
                        var plot = plan.plotAt(x, z);
                        // Each entry keeps the world position and the placed state rotated by the
                        // site rotation. The decontaminator facing read later is therefore a world
                        // direction.
                        if (plot != null && (warehouseMode
                            ? isWarehouse(plot.kind()) : plot.kind() == BuildingKind.AMMO_BUNKER)) {
                            storeEntries.computeIfAbsent(plot, p -> new ArrayList<>())
                                .add(new Object[]{site.toWorld(x, y, z), States.rotate(state, site.rotation)});
                        }
                    }
                });
            }
        }
        // Second pass. Each plot's entries are split into crates, decontaminators and shelves;
        // anything that is not a crate or decontaminator came in through SHELF_IDS.
        var stores = new ArrayList<BaseWarehouse.Store>();
        for (var entry : storeEntries.entrySet()) {
            var crates = new ArrayList<BlockPos>();
            var shelves = new ArrayList<BlockPos>();
            var decontaminators = new ArrayList<BlockPos>();
            BlockPos stand = null;
            for (Object[] parts : entry.getValue()) {
                BlockPos pos = (BlockPos) parts[0];
                String placed = (String) parts[1];
                String id = States.id(placed);
                if (id.equals(CRATE_ID)) {
                    crates.add(pos);
                } else if (id.equals(DECONTAMINATOR_ID)) {
                    decontaminators.add(pos);
                    var out = Direction.byName(States.prop(placed, "facing"));
                    // Only the first decontaminator with a readable facing sets the stand, at the
                    // block it faces. Later decontaminators are listed but do not move it.
                    if (stand == null && out != null) {
                        stand = pos.relative(out);
                    }
                } else {
                    shelves.add(pos);
                }
            }
            // Without a decontaminator stand, the stand is the plot's doorstep, one block above
            // its planned ground height.
            if (stand == null) {
                int[] door = BaseGarrison.doorstep(entry.getKey());
                stand = site.toWorld(door[0], em.target(door[0], door[1]) + 1, door[1]);
            }
            stores.add(new BaseWarehouse.Store(
                List.copyOf(crates), List.copyOf(shelves), List.copyOf(decontaminators), stand));
        }
        // 門ごとの(内側, 外側)の待ち場。門の中ほどから向きに沿って 3 マスずつ離す。
        var gates = new ArrayList<BlockPos[]>();
        for (var list : gateEntries.values()) {
            // The gate blocks are sorted by x, then z, and the middle one is taken. For three
            // blocks this is index 1; for two it is index 1, the higher one.
            list.sort(java.util.Comparator.comparingInt((int[] g) -> g[0]).thenComparingInt(g -> g[2]));
            int[] gate = list.get(list.size() / 2);
            // Waypoints are placed 3 blocks along and against the facing. A gate at local (10, 64,
            // 20) with dx 0 and dz 1 gives the candidates (10, 23) and (10, 17).
            int ix = gate[0] + 3 * gate[3];
            int iz = gate[2] + 3 * gate[4];
            int ox = gate[0] - 3 * gate[3];
            int oz = gate[2] - 3 * gate[4];
            // A candidate counts as inside when it lies in the plan and off the perimeter. Exactly
            // one of the two must be inside, otherwise the gate is skipped.
            boolean insideFirst = plan.inside(ix, iz) && !plan.isPerimeter(ix, iz);
            boolean outsideInside = plan.inside(ox, oz) && !plan.isPerimeter(ox, oz);
            if (insideFirst == outsideInside) {
                continue; // 内と外の区別がつかない門は使わない
            }
            BlockPos in = site.toWorld(ix, em.target(ix, iz) + 1, iz);
            // An outer point that lies neither in the plan nor on a plot has no planned height, so
            // it uses the gate block's own y.
            BlockPos out = site.toWorld(ox,
                !plan.inside(ox, oz) && plan.plotAt(ox, oz) == null ? gate[1] : em.target(ox, oz) + 1, oz);
            // When the facing points outward, the (ix, iz) point is the outside one. It takes the
            // planned height only when it lies on a plot, and gate y otherwise.
            if (!insideFirst) {
                in = site.toWorld(ix, plan.plotAt(ix, iz) != null ? em.target(ix, iz) + 1 : gate[1], iz);
                out = site.toWorld(ox, em.target(ox, oz) + 1, oz);
            }
            // Whatever the facing, each stored pair is [inside waypoint, outside waypoint].
            // gateFor relies on this order.
            gates.add(insideFirst ? new BlockPos[]{in, out} : new BlockPos[]{out, in});
        }
        return new Layout(level, purifiers, List.copyOf(turrets), List.copyOf(purifierDevices),
            List.copyOf(stores), List.copyOf(gates));
    }

    /** 計画が倉庫として数える棟。 */
    private static boolean isWarehouse(BuildingKind kind) {
        return kind == BuildingKind.WAREHOUSE_TENT || kind == BuildingKind.WAREHOUSE;
    }

    /** この拠点の見比べを済ませるチャンクの順番(中心から外へ)。 */
    static long[] sweepChunks(BaseSite site) {
        // 計画の範囲の角をワールドへ移し、その外接箱のチャンクを並べる
        BasePlan plan = site.plan(site.level());
        // Site rotation can swap the corners, so min and max are taken again in world space. The
        // shift by 4 gives chunk coordinates and rounds down for negative values too.
        BlockPos ca = site.toWorld(plan.minX(), 0, plan.minZ());
        BlockPos cb = site.toWorld(plan.maxX(), 0, plan.maxZ());
        int minX = Math.min(ca.getX(), cb.getX()) >> 4;
        int minZ = Math.min(ca.getZ(), cb.getZ()) >> 4;
        int maxX = Math.max(ca.getX(), cb.getX()) >> 4;
        int maxZ = Math.max(ca.getZ(), cb.getZ()) >> 4;
        var chunks = new ArrayList<long[]>();
        // Each chunk is paired with its squared chunk distance from the centre chunk. Sorting by
        // that pair's second value orders chunks from the centre outward, and the stable sort
        // keeps x-then-z order among ties.
        int cx = site.center.getX() >> 4;
        int cz = site.center.getZ() >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                chunks.add(new long[]{ChunkPos.asLong(x, z),
                    (long) (x - cx) * (x - cx) + (long) (z - cz) * (z - cz)});
            }
        }
        chunks.sort(java.util.Comparator.comparingLong(a -> a[1]));
        // The distances are dropped, leaving packed ChunkPos longs in sweep order.
        long[] axis = new long[chunks.size()];
        for (int i = 0; i < axis.length; i++) {
            axis[i] = chunks.get(i)[0];
        }
        return axis;
    }

    /** 整備を回す拠点か(落ちていない・建設中でない・最新・駐屯済み・プレイヤーがいる)。 */
    static boolean active(MinecraftServer server, BaseSite site) {
        // A site that fails any of these checks has its jobs dropped by onServerTick on every
        // tick.
        return enabled && !site.fallen() && !site.building() && !site.outdated()
            && site.garrisoned() && server.getLevel(site.dimension) != null
            && BaseEconomy.present(server, site);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!enabled) {
            return;
        }
        var server = event.getServer();
        var sites = BaseSites.get(server);
        if (sites.all().isEmpty()) {
            return;
        }
        // Uses the server tick count, not level time. Cadences, job ages, retry delays and
        // cooldowns all use this same clock.
        long gameTime = server.getTickCount();
        // Iterates a snapshot so changes to the site list during the loop do not disturb it.
        for (BaseSite site : List.copyOf(sites.all())) {
            if (!active(server, site)) {
                // 整備を回さない拠点の仕事は捨てる
                if (site.upkeep != null && !site.upkeep.jobs.isEmpty()) {
                    // Only jobs and busy marks are cleared; cooldowns and carried-filter
                    // declarations are kept.
                    clearJobs(site.upkeep);
                }
                continue;
            }
            var level = server.getLevel(site.dimension);
            var state = state(site);
            // Returns false while the Layout is still being computed or after it failed. Nothing
            // else runs for the site until it returns true.
            if (!layoutReady(site, state)) {
                continue;
            }
            // 倉庫が読み込まれたのを見たら、補充の予定を待たずに一度数える。
            if (state.rounds < 0 && storesLoaded(level, state)) {
                count(level, state);
            }
            // Runs every 4 ticks. Each step either consumes one finished chunk plan or starts at
            // most one new one.
            if (gameTime % SWEEP_INTERVAL == 0) {
                sweepStep(level, site, state, gameTime);
            }
            // The site id offsets the cadence so sites scan on different ticks. Site id 3 scans
            // when gameTime mod 200 equals 197.
            if ((gameTime + site.id) % SCAN_INTERVAL == 0) {
                scan(level, site, state, gameTime);
            }
            // 定期の補充
            if (gameTime >= state.nextRestock) {
                // nextRestock starts at 0, so a new State restocks on its first ready tick. The
                // next time is set before the attempt, so if the stores are unloaded the retry
                // still waits a full interval.
                state.nextRestock = gameTime + DesignData.defense().baseUpkeepRestockIntervalTicks();
                restock(level, sites, site, state);
            }
            // Assignment runs every 20 ticks, offset by site id just like the scan.
            if ((gameTime + site.id) % 20 == 0) {
                assign(level, site, state, gameTime);
            }
        }
    }

    /** 拠点の整備状態。レベルか除去装置の有無が変わったら作り直す。 */
    static State state(BaseSite site) {
        // A new State drops the old jobs, cooldowns, layout and counters. A level change therefore
        // forces a fresh Layout and fresh sweep chunks.
        var state = site.upkeep;
        if (state == null || state.level != site.level() || state.purifiers != site.purifiers()) {
            state = new State();
            state.level = site.level();
            state.purifiers = site.purifiers();
            site.upkeep = state;
        }
        return state;
    }

    /** 計画を読む(初回のみ、バックグラウンドで)。読めなかったレベルの間は整備しない。 */
    private static boolean layoutReady(BaseSite site, State state) {
        if (state.layout != null) {
            return true;
        }
        // The level and purifier flag are captured now so the background task computes for the
        // values this State was keyed on.
        if (state.pendingLayout == null) {
            final int level = site.level();
            final boolean purifiers = site.purifiers();
            state.pendingLayout = CompletableFuture
                .supplyAsync(() -> computeLayout(site, level, purifiers), Util.backgroundExecutor());
            return false;
        }
        // Once broken is set, this State never retries. Only a new State, from a level or purifier
        // change or from forget, tries again.
        if (state.pendingLayout.isDone() && !state.broken) {
            try {
                // join rethrows a failure of computeLayout as a RuntimeException, which is caught
                // below. sweepChunks is then computed on the server thread.
                state.layout = state.pendingLayout.join();
                state.sweepChunks = sweepChunks(site);
                return true;
            } catch (RuntimeException e) {
                OvergrownVegetation.LOGGER.warn("基地 #{} の整備の下ごしらえに失敗した(このレベルの間は整備しない)", site.id, e);
                state.broken = true;
            }
        }
        return false;
    }

    /** 下ごしらえの完了を待たずに現物を読む。 */
    public static Layout layoutNow(BaseSite site) {
        // Computes on the calling thread when no Layout exists yet. Dropping pendingLayout means a
        // background result still in flight is never joined.
        var state = state(site);
        if (state.layout == null) {
            state.layout = computeLayout(site, site.level(), site.purifiers());
            state.sweepChunks = sweepChunks(site);
            state.pendingLayout = null;
        }
        return state.layout;
    }

    /**
     * Clears only jobs and busy marks. Cooldowns, carried filters and counters stay.
     */
    private static void clearJobs(State state) {
        state.jobs.clear();
        state.busyDevices.clear();
        state.busyCells.clear();
    }

    // ===== 設備の要求(内容物の読み) =====

    /** 砲台が今ほしい弾数(0 = 要らない)。基準値より多くあれば動かない。 */
    public static int roundsWanted(GunTurretBlockEntity turret) {
        // Refill only starts at or below the threshold and tops up to the fill value. With a
        // threshold of 16 and a fill of 64, 10 rounds want 54 and 20 rounds want 0.
        var defense = DesignData.defense();
        int rounds = turret.ammoCount();
        return rounds <= defense.baseUpkeepTurretRefillBelow()
            ? Math.max(0, defense.baseUpkeepTurretFill() - rounds) : 0;
    }

    /** 除去装置がほしい赤石燃料の数(基準値より多くあれば動かない)。 */
    public static int redstoneWanted(SporeDeviceBlockEntity device) {
        var defense = DesignData.defense();
        // Slot 0 holds the fuel. The same threshold and top-up rule as for rounds applies to it.
        int count = device.getItem(0).getCount();
        return count <= defense.baseUpkeepFuelRefillBelow()
            ? Math.max(0, defense.baseUpkeepFuelFill() - count) : 0;
    }

    /** 除去装置のフィルターを替える必要があるか(無い・使えない・すり減った)。 */
    public static boolean filterWanted(SporeDeviceBlockEntity device) {
        // Slot 2 holds the filter.
        ItemStack filter = device.getItem(2);
        if (filter.isEmpty() || !SporeFilters.isUsable(filter)) {
            return true; // 無いもの・使えないものは替える
        }
        // Wear is compared as a fraction of maximum damage. A factor of 0.75 with maxDamage 200
        // asks for a swap at damage 150. A usable filter that cannot take damage is never swapped.
        return filter.isDamageableItem()
            && filter.getDamageValue() >= DesignData.defense().baseUpkeepFilterSwapWear() * filter.getMaxDamage();
    }

    /** 除去装置に空にする胞子が溜まっているか。 */
    public static boolean sporesWanted(SporeDeviceBlockEntity device) {
        // Slot 1 holds collected spores. Emptying is wanted once the count reaches the configured
        // level.
        return device.getItem(1).getCount() >= DesignData.defense().baseUpkeepSporesEmptyAt();
    }

    /** 砲台のほしさ: 2 = 要処置(覆われた・弾切れ)、1 = 補充、0 = 要らない。 */
    static int turretNeed(BlockState state, GunTurretBlockEntity turret) {
        // An overgrown turret, or one with no ammo at all, is urgent whatever the refill threshold
        // says.
        if ((state.hasProperty(GunTurretBlock.OVERGROWN) && state.getValue(GunTurretBlock.OVERGROWN))
            || turret.ammoCount() == 0) {
            return 2;
        }
        return roundsWanted(turret) > 0 ? 1 : 0;
    }

    /** 除去装置のほしさ: 2 = 止まっている、1 = 補充・交換・空にする、0 = 放っておいてよい。 */
    static int purifierNeed(SporeDeviceBlockEntity purifier) {
        ItemStack filter = purifier.getItem(2);
        // A device counts as stopped when it is jammed, idle with no fuel, or lacks a usable
        // filter.
        if (purifier.isJammed() || (purifier.getItem(0).isEmpty() && !purifier.isActive())
            || filter.isEmpty() || !SporeFilters.isUsable(filter)) {
            return 2;
        }
        return sporesWanted(purifier) || redstoneWanted(purifier) > 0 || filterWanted(purifier)
            ? 1 : 0;
    }

    /** 設備を見回り、手当ての要るものを仕事にする。見つけた数を返す。 */
    static int scan(ServerLevel level, BaseSite site, State state, long gameTime) {
        // Returns 0 when no Layout exists, so scanNow can safely run before the Layout is loaded.
        if (state.layout == null) {
            return 0;
        }
        int found = 0;
        for (BlockPos pos : state.layout.turrets()) {
            if (skip(level, state, pos, gameTime)) {
                continue;
            }
            if (!(level.getBlockEntity(pos) instanceof GunTurretBlockEntity turret)) {
                continue; // 設備が置かれていない
            }
            int need = turretNeed(level.getBlockState(pos), turret);
            if (need > 0) {
                // The argument is 0 for urgent needs and 1 for routine ones. assign ranks free
                // jobs by priority() ascending before distance.
                addDeviceJob(state, UpkeepJob.device(
                    UpkeepJob.Kind.TURRET, site.id, pos, need == 2 ? 0 : 1, gameTime));
                found++;
            }
        }
        for (BlockPos pos : state.layout.purifierDevices()) {
            if (skip(level, state, pos, gameTime)) {
                continue;
            }
            if (!(level.getBlockEntity(pos) instanceof SporeDeviceBlockEntity device)) {
                continue;
            }
            int need = purifierNeed(device);
            if (need > 0) {
                addDeviceJob(state, UpkeepJob.device(
                    UpkeepJob.Kind.PURIFIER, site.id, pos, need == 2 ? 0 : 1, gameTime));
                found++;
            }
        }
        return found;
    }

    /** 設備の走査の除外判定(仕事持ち・クールダウン中・未読み込みチャンク)。 */
    private static boolean skip(ServerLevel level, State state, BlockPos pos, long gameTime) {
        // Devices are keyed by packed BlockPos longs, the same keys used in busyDevices and
        // cooldown.
        long key = pos.asLong();
        return state.busyDevices.contains(key)
            || state.cooldown.getOrDefault(key, 0L) > gameTime
            || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null;
    }

    /**
     * Marking the position busy keeps later scans from queuing a second job for the same device
     * until release.
     */
    private static void addDeviceJob(State state, UpkeepJob job) {
        state.jobs.add(job);
        state.busyDevices.add(job.pos().asLong());
    }

    // ===== 見比べ(チャンクを 1 枚ずつ計画と付け合わせる) =====

    /**
     * 1 歩。進行中の見比べが済んでいればその結果を直し仕事にし、無ければ次の読み込まれた
     * チャンクの計画をバックグラウンドで読み始める。
     */
    private static void sweepStep(ServerLevel level, BaseSite site, State state, long gameTime) {
        // If a result is pending, this step only consumes it; a new chunk plan starts on a later
        // step.
        if (state.pendingSweep != null) {
            if (!state.pendingSweep.isDone()) {
                return;
            }
            // The budget is checked only once a result is ready. A refused step leaves the
            // finished future in place, and a later step picks it up.
            if (!TickBudget.mayStart(PerfJob.BASE_UPKEEP_COMPARE)) {
                return; // このティックの予算が尽きた
            }
            BaseRepair.ChunkPlan plan;
            try {
                plan = state.pendingSweep.join();
            } catch (RuntimeException e) {
                OvergrownVegetation.LOGGER.warn("基地 #{} の見比べに失敗した", site.id, e);
                state.pendingSweep = null;
                return;
            }
            state.pendingSweep = null;
            // The result is dropped if the site's level changed while the plan was built, or if
            // the chunk has since unloaded.
            if (plan.level == site.level()
                && level.getChunkSource().getChunkNow(ChunkPos.getX(plan.chunk), ChunkPos.getZ(plan.chunk)) != null) {
                // Measures the comparison and the job creation against the per-tick budget for
                // this job type.
                long s = TickBudget.begin();
                try {
                    addFixJobs(site, state, BaseRepair.compare(level, site, plan), gameTime);
                } finally {
                    TickBudget.end(PerfJob.BASE_UPKEEP_COMPARE, s, 1);
                }
            }
            return;
        }
        // engineers is set by assign, so no plan starts before the first assignment finds an
        // engineer.
        if (state.engineers == 0 || state.sweepChunks.length == 0
            || fixJobs(state) >= MAX_FIX_JOBS) {
            return;
        }
        // 読み込まれていないチャンクは跳ばす(1 歩で見るのは 32 枚まで)。
        for (int i = 0; i < Math.min(32, state.sweepChunks.length); i++) {
            long chunk = state.sweepChunks[state.sweepCursor];
            state.sweepCursor++;
            if (state.sweepCursor >= state.sweepChunks.length) {
                state.sweepCursor = 0;
                state.sweeps++;
            }
            if (level.getChunkSource().getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) != null) {
                // The level is captured here so that the result check above can detect a level
                // change.
                int siteLevel = site.level();
                boolean purifiers = site.purifiers();
                state.pendingSweep = CompletableFuture.supplyAsync(
                    () -> BaseRepair.plan(site, siteLevel, purifiers, chunk), Util.backgroundExecutor());
                return;
            }
        }
    }

    /** 読み込まれた全チャンクの見比べを同期で済ませる。見つけたマスの数を返す。 */
    public static int sweepNow(ServerLevel level, BaseSite site) {
        // Builds the Layout if needed, then compares every loaded chunk on the calling thread.
        var state = state(site);
        layoutNow(site);
        state.lastSweep.clear();
        long gameTime = level.getServer().getTickCount();
        int found = 0;
        for (long chunk : state.sweepChunks) {
            if (level.getChunkSource().getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) != null) {
                var fixes = BaseRepair.compare(level, site,
                    BaseRepair.plan(site, site.level(), site.purifiers(), chunk));
                found += fixes.size();
                for (var f : fixes) {
                    if (state.lastSweep.size() < 8) {
                        // Each summary line reads kind@position expected→actual, using block
                        // registry paths.
                        state.lastSweep.add(f.kind() + "@" + f.pos().toShortString() + " "
                            + BuiltInRegistries.BLOCK.getKey(f.expected().getBlock()).getPath()
                            + "→" + BuiltInRegistries.BLOCK.getKey(f.state().getBlock()).getPath());
                    }
                }
                // addFixJobs applies the cooldown, busy and cap rules, so the returned count can
                // exceed the number of cells actually queued.
                addFixJobs(site, state, fixes, gameTime);
            }
        }
        return found;
    }

    /**
     * A linear count over all jobs. addFixJobs calls it once per new group.
     */
    private static int fixJobs(State state) {
        int n = 0;
        for (UpkeepJob job : state.jobs) {
            if (job.kind() == UpkeepJob.Kind.FIX) {
                n++;
            }
        }
        return n;
    }

    /** 見つけたマス矯正を近い場ごとの仕事にまとめて受け入れる。 */
    static void addFixJobs(BaseSite site, State state, List<UpkeepJob.Fix> found, long gameTime) {
        // Cells already in a job, or still cooling down, are filtered out before grouping.
        var pending = new ArrayList<UpkeepJob.Fix>();
        for (UpkeepJob.Fix fix : found) {
            long key = fix.pos().asLong();
            if (state.busyCells.contains(key) || state.cooldown.getOrDefault(key, 0L) > gameTime) {
                continue; // 仕事中・クールダウン中のマスは外す
            }
            pending.add(fix);
        }
        // Sorted by priority, then by height. Each group's seed is the most urgent and lowest
        // remaining cell.
        pending.sort(java.util.Comparator.comparingInt(UpkeepJob.Fix::priority)
            .thenComparingInt(f -> f.pos().getY()));
        // Grouping stops at the job cap. Leftover cells are dropped here and can be found again by
        // a later sweep.
        while (!pending.isEmpty() && fixJobs(state) < MAX_FIX_JOBS) {
            UpkeepJob.Fix seed = pending.remove(0);
            var group = new ArrayList<UpkeepJob.Fix>();
            group.add(seed);
            // The index advances only when a candidate stays, because remove shifts the list.
            // Membership is measured from the seed, not chained: with a seed at (0, 64, 0), (6,
            // 70, -6) joins but (7, 64, 0) does not.
            for (int i = 0; i < pending.size() && group.size() < FIX_GROUP; ) {
                var candidate = pending.get(i);
                if (Math.abs(candidate.pos().getX() - seed.pos().getX()) <= FIX_RADIUS
                    && Math.abs(candidate.pos().getZ() - seed.pos().getZ()) <= FIX_RADIUS
                    && Math.abs(candidate.pos().getY() - seed.pos().getY()) <= FIX_RADIUS) {
                    group.add(pending.remove(i));
                } else {
                    i++;
                }
            }
            // 下から順に直す
            group.sort(java.util.Comparator.comparingInt(f -> f.pos().getY()));
            // The job takes its position and priority from the seed, which decides where assign
            // measures distance.
            var job = new UpkeepJob(UpkeepJob.Kind.FIX, site.id, seed.pos(), seed.priority(), group, gameTime);
            state.jobs.add(job);
            for (var fix : group) {
                state.busyCells.add(fix.pos().asLong());
            }
        }
    }

    // ===== 倉庫(数える・届ける) =====

    private static boolean storesLoaded(ServerLevel level, State state) {
        // With no stores this returns false, so restock and the first count never run for a base
        // without a warehouse.
        if (state.layout == null || state.layout.stores().isEmpty()) {
            return false;
        }
        for (var store : state.layout.stores()) {
            if (!BaseWarehouse.loaded(level, store)) {
                return false;
            }
        }
        return true;
    }

    /** 倉庫が全部読み込まれていれば、片付けて補充し、数え直す。 */
    private static void restock(ServerLevel level, BaseSites sites, BaseSite site, State state) {
        if (!storesLoaded(level, state)) {
            return;
        }
        // Every store is housekept before restocking.
        for (var store : state.layout.stores()) {
            BaseWarehouse.housekeep(level, store);
        }
        // Filters carried by engineers are left out of the crates. Their total is handed to the
        // restock so those filters are accounted for.
        int filters = 0;
        for (int n : state.carriedFilters.values()) {
            filters += n;
        }
        BaseWarehouse.restock(level, sites, site, state.layout.stores(),
            state.layout.turrets().size(), state.layout.purifierDevices().size(), filters);
        count(level, state);
    }

    /** 倉庫の箱の中身を数えて控える。 */
    private static void count(ServerLevel level, State state) {
        // Needs a non-null Layout; both callers only reach it after storesLoaded returned true.
        var stores = state.layout.stores();
        state.rounds = BaseWarehouse.count(level, stores, BaseWarehouse.Supply.ROUNDS);
        state.redstone = BaseWarehouse.count(level, stores, BaseWarehouse.Supply.REDSTONE);
        state.filters = BaseWarehouse.count(level, stores, BaseWarehouse.Supply.FILTER);
        state.repair = BaseWarehouse.count(level, stores, BaseWarehouse.Supply.REPAIR);
    }

    /** 今すぐ補充する。拠点の備蓄の減った数を返す。 */
    public static int restockNow(ServerLevel level, BaseSite site) {
        // Builds the Layout if needed and runs one restock now. Nothing happens if any store is
        // unloaded, and the result is then 0.
        var state = state(site);
        layoutNow(site);
        int before = site.stock();
        restock(level, BaseSites.get(level.getServer()), site, state);
        return before - site.stock();
    }

    // ===== 仕事の受け渡し =====

    /** 整備工を数え、古い仕事を片付け、手の空いた整備工に仕事を渡す。 */
    private static void assign(ServerLevel level, BaseSite site, State state, long gameTime) {
        // Finds engineers near the garrison box, widened by 18 blocks horizontally, that belong to
        // this site and are alive.
        var engineers = new ArrayList<>(level.getEntitiesOfClass(SoldierEntity.class,
            BaseGarrison.box(level, site).inflate(18.0, 0, 18.0),
            soldier -> soldier.siteId() == site.id
                && soldier.kind() == SoldierKind.ENGINEER && soldier.isAlive()));
        // 駐屯台帳の整備工で、範囲の外にいる者も拾う。
        for (var entry : site.roster.entrySet()) {
            // The contains check keeps an engineer found both ways from being counted twice.
            if (entry.getValue() == SoldierKind.ENGINEER
                && level.getEntity(entry.getKey()) instanceof SoldierEntity soldier
                && soldier.isAlive() && !engineers.contains(soldier)) {
                engineers.add(soldier);
            }
        }
        // This count gates sweepStep until the next assignment.
        state.engineers = engineers.size();
        // 工びとが死んだ・消えた仕事は手放す。
        for (var job : state.jobs) {
            // alive also needs the engineer to stand in an entity-ticking position, so a job whose
            // engineer is in a non-ticking area is freed.
            if (job.worker != null && !alive(level, job.worker)) {
                job.worker = null;
            }
        }
        // 長く誰も付かなかった仕事は捨てる。
        for (var iterator = state.jobs.iterator(); iterator.hasNext(); ) {
            UpkeepJob job = iterator.next();
            // Only unassigned jobs expire, measured from when they were created. Expired jobs
            // release their busy marks so a later scan or sweep can find them again.
            if (job.worker == null && gameTime - job.created > JOB_TTL) {
                release(state, job);
                iterator.remove();
            }
        }
        // Declarations from engineers that no longer pass alive are dropped, so restock stops
        // counting them.
        state.carriedFilters.keySet().removeIf(id -> !alive(level, id));
        // クールダウンの掃除(無制限に育たない)。
        state.cooldown.long2LongEntrySet().removeIf(entry -> entry.getLongValue() <= gameTime);
        int range = DesignData.defense().baseUpkeepEngageRange();
        double range2 = (double) range * range;
        for (SoldierEntity engineer : engineers) {
            // Engineers that already hold a job, or stand in a non-ticking position, take nothing.
            if (busy(state, engineer.getUUID()) || !level.isPositionEntityTicking(engineer.blockPosition())) {
                continue;
            }
            // 近くの敵と交戦中の整備工は仕事を取らない。
            if (engineer.getTarget() != null && engineer.getTarget().isAlive()
                && engineer.distanceToSqr(engineer.getTarget()) <= range2) {
                continue;
            }
            UpkeepJob best = null;
            double bestScore = Double.MAX_VALUE;
            // Score is priority times 10,000,000 plus squared distance. A priority 0 job 3000
            // blocks away, at 9,000,000, still beats a priority 1 job right beside the engineer.
            for (UpkeepJob job : state.jobs) {
                // Skips jobs that are taken, still in their retry delay, or in a non-ticking
                // position.
                if (job.worker != null || job.notBefore > gameTime
                    || !level.isPositionEntityTicking(job.pos())) {
                    continue;
                }
                double distance = engineer.distanceToSqr(job.pos().getX() + 0.5,
                    job.pos().getY(), job.pos().getZ() + 0.5);
                double score = job.priority() * 10_000_000.0 + distance;
                if (score < bestScore) {
                    bestScore = score;
                    best = job;
                }
            }
            if (best != null) {
                // Claiming at once keeps the next engineer in this loop from picking the same job.
                best.worker = engineer.getUUID();
            }
        }
    }

    /**
     * Requires a SoldierEntity, not any entity, and a ticking position.
     */
    private static boolean alive(ServerLevel level, UUID id) {
        return level.getEntity(id) instanceof SoldierEntity s && s.isAlive()
            && level.isPositionEntityTicking(s.blockPosition());
    }

    /**
     * A linear scan, so each engineer holds at most one job.
     */
    private static boolean busy(State state, UUID workerId) {
        for (UpkeepJob job : state.jobs) {
            if (workerId.equals(job.worker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the busy marks for the job's kind: the grouped cells for FIX jobs, the device
     * position otherwise.
     */
    private static void release(State state, UpkeepJob job) {
        if (job.kind() == UpkeepJob.Kind.FIX) {
            for (var fix : job.fixes()) {
                state.busyCells.remove(fix.pos().asLong());
            }
        } else {
            state.busyDevices.remove(job.pos().asLong());
        }
    }

    // ===== 整備工の AI から =====

    @Nullable
    private static BaseSite siteOf(SoldierEntity soldier) {
        // Returns null for soldiers with no positive site id, off the server, or whose site has no
        // upkeep State yet. Every AI callback then does nothing.
        if (soldier.siteId() <= 0 || !(soldier.level() instanceof ServerLevel level)) {
            return null;
        }
        var site = BaseSites.get(level.getServer()).byId(soldier.siteId());
        return site != null && site.upkeep != null ? site : null;
    }

    /** この兵士が今受けている仕事。 */
    @Nullable
    public static UpkeepJob jobFor(SoldierEntity soldier) {
        var site = siteOf(soldier);
        if (site == null) {
            return null;
        }
        // Returns the first job whose worker matches the soldier's UUID.
        for (UpkeepJob job : site.upkeep.jobs) {
            if (soldier.getUUID().equals(job.worker)) {
                return job;
            }
        }
        return null;
    }

    /** 工びとが今も自分の仕事の担い手か。 */
    public static boolean owns(SoldierEntity engineer, UpkeepJob job) {
        // The contains check matters because a job dropped by clearJobs, by expiry or by a new
        // State can still name this engineer as worker.
        var site = siteOf(engineer);
        return site != null && engineer.getUUID().equals(job.worker)
            && site.upkeep.jobs.contains(job);
    }

    /** 拠点の倉庫(無ければ null)。 */
    @Nullable
    public static List<BaseWarehouse.Store> storesOf(SoldierEntity engineer) {
        var site = siteOf(engineer);
        // Returns null, not an empty list, when there is no Layout or no stores.
        return site != null && site.upkeep.layout != null && !site.upkeep.layout.stores().isEmpty()
            ? site.upkeep.layout.stores() : null;
    }

    /**
     * もっとも近い読み込み済みの倉庫。
     * @param job 与えられれば、その仕事の品がある倉庫だけを見る。
     */
    @Nullable
    public static BaseWarehouse.Store nearestStore(SoldierEntity engineer, @Nullable UpkeepJob job) {
        var stores = storesOf(engineer);
        if (stores == null || !(engineer.level() instanceof ServerLevel level)) {
            return null;
        }
        BaseWarehouse.Store best = null;
        double bestDistance = Double.MAX_VALUE;
        for (var store : stores) {
            // Skips stores whose chunks or stand are not ready. When a job is given, it also skips
            // stores that lack that job's supply.
            if (!BaseWarehouse.loaded(level, store) || !level.isPositionEntityTicking(store.stand())
                || (job != null && !hasFor(level, store, job))) {
                continue;
            }
            double distance = engineer.distanceToSqr(store.stand().getX() + 0.5,
                store.stand().getY(), store.stand().getZ() + 0.5);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = store;
            }
        }
        return best;
    }

    /** 倉庫の箱にその仕事の品があるか。 */
    private static boolean hasFor(ServerLevel level, BaseWarehouse.Store store, UpkeepJob job) {
        // A purifier job accepts a store that has either fuel or filters.
        return switch (job.kind()) {
            case TURRET -> BaseWarehouse.has(level, store, BaseWarehouse.Supply.ROUNDS);
            case PURIFIER -> BaseWarehouse.has(level, store, BaseWarehouse.Supply.REDSTONE)
                || BaseWarehouse.has(level, store, BaseWarehouse.Supply.FILTER);
            case FIX -> BaseWarehouse.has(level, store, BaseWarehouse.Supply.REPAIR);
        };
    }

    /**
     * 整備工と行き先が拠点の内と外に分かれるとき、通る門の待ち場。
     * @return {@code [0]} 今いる側、{@code [1]} 行き先の側。門を越えないなら null。
     */
    @Nullable
    public static BlockPos[] gateFor(SoldierEntity engineer, BlockPos target) {
        var site = siteOf(engineer);
        if (site == null || site.upkeep.layout == null || site.upkeep.layout.gates().isEmpty()) {
            return null;
        }
        // Returns null unless the engineer and the target are on opposite sides of the base edge.
        boolean inside = inside(site, engineer.getBlockX(), engineer.getBlockZ());
        if (inside == inside(site, target.getX(), target.getZ())) {
            return null;
        }
        BlockPos[] best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos[] gate : site.upkeep.layout.gates()) {
            // Scores a gate by the squared distance from the engineer to its near waypoint, plus
            // the squared distance from its far waypoint to the target.
            double score = (inside ? gate[0] : gate[1]).distSqr(engineer.blockPosition())
                + (inside ? gate[1] : gate[0]).distSqr(target);
            if (score < bestScore) {
                bestScore = score;
                best = gate;
            }
        }
        // Layout pairs are [inside, outside]. The pair is reversed for an engineer outside so that
        // [0] is always the engineer's side.
        return best == null ? null : inside ? best : new BlockPos[]{best[1], best[0]};
    }

    /** ワールドの列が拠点の内側(計画の中か区画の上)か。 */
    private static boolean inside(BaseSite site, int x, int z) {
        // Unlike the gate test in computeLayout, perimeter columns and plot columns here count as
        // inside.
        int[] local = site.toLocal(x, z);
        BasePlan plan = site.plan(site.level());
        return plan.inside(local[0], local[1]) || plan.plotAt(local[0], local[1]) != null;
    }

    /** 仕事を手放し、しばらく受け付けない。 */
    public static void retry(SoldierEntity engineer, UpkeepJob job) {
        // The engineer is always released. The delay is set only on a server level, and until then
        // assign skips the job.
        job.worker = null;
        if (engineer.level() instanceof ServerLevel level) {
            job.notBefore = level.getServer().getTickCount() + RETRY_DELAY;
        }
    }

    // ===== 即時の実行 =====

    /** 設備の巡回を済ませる。 */
    public static int scanNow(ServerLevel level, BaseSite site) {
        // Builds the Layout if needed and scans on the calling thread, using the current server
        // tick.
        var state = state(site);
        layoutNow(site);
        return scan(level, site, state, level.getServer().getTickCount());
    }

    /** 仕事の受け渡しを済ませる。 */
    public static void assignNow(ServerLevel level, BaseSite site) {
        // Runs one assignment now, on the calling thread.
        var state = state(site);
        layoutNow(site);
        assign(level, site, state, level.getServer().getTickCount());
    }

    /** 進行中の仕事。 */
    public static List<UpkeepJob> jobs(BaseSite site) {
        // A snapshot; the jobs themselves are shared, so their worker fields remain live.
        return site.upkeep == null ? List.of() : List.copyOf(site.upkeep.jobs);
    }

    /** 状態を破棄する(次のティックに作り直される)。 */
    public static void forget(BaseSite site) {
        // The next access through state() creates a new State, which drops jobs, cooldowns and
        // counters.
        site.upkeep = null;
    }

    /** テスト用: 現物を差し替える。 */
    public static void setLayoutForTests(BaseSite site, Layout layout) {
        // The empty sweepChunks makes sweepStep and sweepNow do nothing for this site.
        var state = state(site);
        state.layout = layout;
        state.pendingLayout = null;
        state.sweepChunks = new long[0];
    }

    /** テスト用: 直しを 1 マス当てる ([BaseRepair#apply])。 */
    public static boolean applyForTests(ServerLevel level, BaseSite site, UpkeepJob.Fix fix) {
        return BaseRepair.apply(level, site, fix);
    }

    // ===== 仕事の終了 =====

    /**
     * 仕事を終える。
     * @param success 設備を整えられたか(失敗時は対象をクールダウンに入れる)。
     */
    public static void done(SoldierEntity engineer, UpkeepJob job, boolean success) {
        // Does nothing for a soldier without a site State.
        var site = siteOf(engineer);
        if (site == null) {
            return;
        }
        var state = site.upkeep;
        // Returns quietly if the job was already dropped, so a late report neither clears busy
        // marks nor adds cooldowns.
        if (!state.jobs.remove(job)) {
            return;
        }
        release(state, job);
        // Only device jobs count as serviced; repaired cells are counted through fixed().
        if (success && job.kind() != UpkeepJob.Kind.FIX) {
            state.serviced++;
        }
        if (!success && engineer.level() instanceof ServerLevel level) {
            // On failure the target is skipped for 2400 ticks: every cell for a FIX job, or the
            // device position otherwise.
            long until = level.getServer().getTickCount() + COOLDOWN;
            if (job.kind() == UpkeepJob.Kind.FIX) {
                for (var fix : job.fixes()) {
                    state.cooldown.put(fix.pos().asLong(), until);
                }
            } else {
                state.cooldown.put(job.pos().asLong(), until);
            }
        }
    }

    /** 持ち出し中のフィルターの申告。 */
    public static void carrying(SoldierEntity engineer, List<ItemStack> carried) {
        var site = siteOf(engineer);
        if (site == null) {
            return;
        }
        // Only filter stacks are counted. The new total replaces the engineer's previous
        // declaration, and zero removes it.
        int filters = 0;
        for (ItemStack stack : carried) {
            if (SporeFilters.is(stack)) {
                filters += stack.getCount();
            }
        }
        if (filters > 0) {
            site.upkeep.carriedFilters.put(engineer.getUUID(), filters);
        } else {
            site.upkeep.carriedFilters.remove(engineer.getUUID());
        }
    }

    /** 直しに行けなかったマスをしばらく外す。 */
    public static void skipFix(SoldierEntity engineer, UpkeepJob.Fix fix) {
        var site = siteOf(engineer);
        if (site == null || !(engineer.level() instanceof ServerLevel level)) {
            return;
        }
        // Puts just this cell into cooldown, so later sweeps skip it until the cooldown ends.
        site.upkeep.cooldown.put(fix.pos().asLong(), level.getServer().getTickCount() + COOLDOWN);
    }

    /** 直したマスを数える。 */
    public static void fixed(SoldierEntity engineer) {
        var site = siteOf(engineer);
        if (site != null) {
            // Only a display counter; no job or cell state changes here.
            site.upkeep.fixed++;
        }
    }

    // ===== 生死 =====

    /** 整備工が死んだら、持ち出し中のフィルターの申告を消す。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // Registered at the lowest priority. With the default receiveCanceled, a death event
        // canceled by another listener does not reach it.
        if (!(event.getEntity() instanceof SoldierEntity soldier) || soldier.kind() != SoldierKind.ENGINEER) {
            return;
        }
        var site = siteOf(soldier);
        if (site == null) {
            return;
        }
        site.upkeep.carriedFilters.remove(soldier.getUUID());
    }

    // ===== 表示 =====

    /** 拠点パネルの 1 行(備蓄 / 目標 / 仕事)。 */
    public static Component describe(BaseSite site) {
        // A building or outdated base gets its own message before any State is looked at.
        if (site.building()) {
            return Component.translatable("message.overgrown_vegetation.base.upkeep_building");
        }
        if (site.outdated()) {
            return Component.translatable("message.overgrown_vegetation.base.upkeep_outdated");
        }
        var state = site.upkeep;
        // Also covers a base whose warehouse has never been counted, while rounds is still -1.
        if (state == null || state.layout == null || state.layout.stores().isEmpty() || state.rounds < 0) {
            return Component.translatable("message.overgrown_vegetation.base.upkeep_no_warehouse");
        }
        var layout = state.layout;
        int level = site.level();
        int turrets = layout.turrets().size();
        int purifiers = layout.purifierDevices().size();
        // Counts jobs that currently have an engineer. The message shows this next to the total.
        int busy = 0;
        for (UpkeepJob job : state.jobs) {
            if (job.worker != null) {
                busy++;
            }
        }
        return Component.translatable("message.overgrown_vegetation.base.upkeep",
            state.rounds, BaseWarehouse.target(BaseWarehouse.Supply.ROUNDS, level, turrets, purifiers),
            state.redstone, BaseWarehouse.target(BaseWarehouse.Supply.REDSTONE, level, turrets, purifiers),
            state.filters, BaseWarehouse.target(BaseWarehouse.Supply.FILTER, level, turrets, purifiers),
            state.repair, BaseWarehouse.target(BaseWarehouse.Supply.REPAIR, level, turrets, purifiers),
            state.jobs.size(), busy);
    }

    /** 詳しめの表示行。 */
    public static List<String> details(BaseSite site) {
        var lines = new ArrayList<String>();
        var state = site.upkeep;
        if (state == null) {
            lines.add("整備の控えがまだ無い(プレイヤーのいる基地で作る)");
            return lines;
        }
        if (state.layout == null) {
            lines.add("計画の設備と倉庫を数えている途中");
            return lines;
        }
        // Indexed by job kind ordinal. The summary below reads indexes 0, 1 and 2 as turret,
        // purifier and repair.
        int[] counts = new int[3];
        int[] kinds = new int[UpkeepJob.FixKind.values().length];
        for (UpkeepJob job : state.jobs) {
            counts[job.kind().ordinal()]++;
            for (var fix : job.fixes()) {
                kinds[fix.kind().ordinal()]++;
            }
        }
        lines.add("計画の機関砲台 " + state.layout.turrets().size()
            + "・除去装置 " + state.layout.purifierDevices().size()
            + "・倉庫 " + state.layout.stores().size() + " 棟(除染機 "
            + state.layout.stores().stream().mapToInt(s -> s.decontaminators().size()).sum()
            + ")・工兵 " + state.engineers + " 人(読み込まれている)");
        lines.add("仕事: 機関砲台 " + counts[0] + "・除去装置 " + counts[1] + "・修理と解体 " + counts[2]
            + "(置く " + kinds[UpkeepJob.FixKind.RESTORE.ordinal()]
            + "・取り除く " + kinds[UpkeepJob.FixKind.REMOVE.ordinal()]
            + "・元に戻す " + kinds[UpkeepJob.FixKind.REVERT.ordinal()]
            + "・覆いを剥がす " + kinds[UpkeepJob.FixKind.UNCOVER.ordinal()] + " マス)");
        lines.add("見比べ: " + state.sweepCursor + " / " + state.sweepChunks.length
            + " チャンク(" + state.sweeps + " 周)・直したマス " + state.fixed
            + "・整備した設備 " + state.serviced
            + "・運んでいるフィルター " + state.carriedFilters.values().stream().mapToInt(Integer::intValue).sum());
        if (!state.cooldown.isEmpty()) {
            var sb = new StringBuilder("行けなかったので外している所 " + state.cooldown.size() + ":");
            int shown = 0;
            // Lists at most six cooldown positions, in the map's own iteration order.
            for (long key : state.cooldown.keySet()) {
                if (shown++ >= 6) {
                    break;
                }
                sb.append(' ').append(BlockPos.of(key).toShortString());
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private BaseUpkeep() {
    }
}
