/*
 * Runs the Nether spore field beside the Overworld one: it loads the field and its clock from its
 * own store when the server starts, advances it on background work triggered from Nether level
 * ticks, and writes the result back on the main thread. Other code queues emissions and deposits
 * into INPUTS, and they only reach the field when the next compute drains them under LOCK. Each
 * run receives a snapshot of the Nether ledger plus the lava percentages recorded at chunk load,
 * and builds the terrain temperature from them. apply then publishes READOUT and the summary and
 * hands sprouts to the ledger. A stop bumps epoch so late results are dropped.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.NetherLedger;
import com.veltera.overgrownvegetation.corruption.NetherSurface;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NetherSpreadTable;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.perf.BackgroundTask;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 胞子の場・ロジック層（ネザー）。オーバーワールドとは別インスタンス・別ストア
 * （{@code overgrown_vegetation_spore_field_nether}）・別ティッカーで回す。
 * 計算は {@link BackgroundTask} で背景スレッドに逃がし、結果はメインスレッドで盤面へ反映する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NetherSporeFieldServer {
    private static final long SEED_SALT = 0x4E45544845524649L; // "NETHERFI"
    /**
     * Guards field, epoch, CURRENT and the field's contents across the main thread, the compute
     * thread and the off-thread save.
     */
    private static final java.util.concurrent.locks.ReentrantLock LOCK = new java.util.concurrent.locks.ReentrantLock();
    /**
     * Queued field mutations, added from any thread and applied in order only inside compute under
     * LOCK, so a queued emit waits until the next run starts.
     */
    static final java.util.concurrent.ConcurrentLinkedQueue<java.util.function.Consumer<SporeField>> INPUTS = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Only one compute may be in flight; tick refuses to start another while this reports running.
     */
    private static final BackgroundTask<Result> TASK = new BackgroundTask<>("胞子の場(ネザー)");

    private static SporeField field;    // サーバー稼働中のみ非 null
    /**
     * Field-clock time up to which the field has been stepped; Long.MIN_VALUE means no reference
     * yet, and the next tick only records the current clock.
     */
    private static volatile long fieldClock = Long.MIN_VALUE;

    /**
     * Replaced wholesale by apply; readers take the reference once into a local so a single lookup
     * never mixes two runs.
     */
    private static volatile Long2ObjectOpenHashMap<SporeFieldServer.Readout> READOUT = new Long2ObjectOpenHashMap<>();
    /**
     * Tile keys that are read out every run even with no player near them.
     */
    private static final it.unimi.dsi.fastutil.longs.LongOpenHashSet WATCH_EXTRA = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private static volatile String lastSummary = "まだ回っていない";
    /** テスト用：true のあいだ、発芽の結果を盤面へ反映しない（場の中だけで進める）。 */
    private static boolean discardSproutsForTests;
    /**
     * サーバー停止ごとに進む世代。
     * 計算の開始時と世代が変わっていたら、その計算は何もせずに捨てる。
     */
    private static volatile int epoch;

    /** 最後の計算で使った地形温度。 */
    static volatile NetherThermal CURRENT;

    /**
     * Everything compute needs, gathered on the main thread so the background thread reads no live
     * world state.
     */
    private record Inputs(long fromClock, int steps, int stepTicks, long dayTimeNow, long clockNow,
                          long[] watchTiles, SporeFieldTable table,
                          NetherThermal.Snapshot snap, int epoch) {}

    /**
     * sprouts holds chunk keys whose sprout flag was 1 and seconds holds the others; toClock is
     * the clock the field has reached.
     */
    private record Result(long toClock, int steps, long[] sprouts, long[] seconds, long nanos, int tiles,
                          long corrupted, Long2ObjectOpenHashMap<SporeFieldServer.Readout> readout) {}

    /** 場があり、ネザーの台帳が有効なとき true。 */
    public static boolean running() {
        return field != null && live();
    }

    /** ネザーが存在し、その台帳が有効か。 */
    private static boolean live() {
        var srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        var lvl = srv == null ? null : srv.m_129880_(Level.f_46429_);
        return lvl != null && com.veltera.overgrownvegetation.corruption.NetherLedger.active(lvl);
    }

    /** 点 (x,z) から量 vc を放出する入力を積む（次の計算の先頭で場に流す）。 */
    public static void emitPoint(int x, int z, double vc) {
        // The negated test also rejects NaN, and nothing is queued while the Nether ledger is
        // inactive.
        if (!(vc > 0) || !live()) return;
        INPUTS.add(f -> f.emitPoint(x, z, vc));
    }

    /** 点 (x,z) に量 vc を直接沈着させる入力を積む。 */
    public static void depositPoint(int x, int z, double vc) {
        if (!(vc > 0) || !live()) return;
        INPUTS.add(f -> f.depositPoint(x, z, vc));
    }

    /** プレイヤー以外の目線として、チャンク (cx,cz) を含む区画を読み取り対象に加える。 */
    static void watch(int cx, int cz) {
        // A tile spans 32 chunks, and the arithmetic shift rounds down, so chunk 70 lands in tile
        // 2 and chunk -1 in tile -1.
        WATCH_EXTRA.add(SporeField.key(cx >> 5, cz >> 5));
    }

    /** テスト用の公開入口。 */
    public static void watchForTests(int cx, int cz) { watch(cx, cz); }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        var srv = e.getServer();
        var level = srv.m_129880_(Level.f_46429_);
        // Both are cleared before the null-level return, so nothing queued in a previous world
        // survives even when there is no Nether.
        INPUTS.clear();
        WATCH_EXTRA.clear(); // 前の世の目線を持ち込まない
        if (level == null) return;

        var f = new SporeField(SEED_SALT ^ WindWeatherData.windSeed(srv), NetherSporeFieldServer.netherParams());
        f.ground = new NetherGround(level);
        f.underground = false;
        // One-element array used as an out parameter through which the store returns the saved
        // field clock.
        long[] clock = new long[1];
        // field and fieldClock are published together under the lock, so a compute or save never
        // sees the field without its clock.
        LOCK.lock();
        int tiles;
        try {
            tiles = SporeFieldStore.load(srv, f, clock, "overgrown_vegetation_spore_field_nether");
            field = f;
            fieldClock = clock[0];
        } finally {
            LOCK.unlock();
        }
        OvergrownVegetation.LOGGER.info("胞子の場(ネザー): 区画 {} 個・汚染されたチャンク {} を読み込みました", tiles, f.corruptedCount);
    }

    @SubscribeEvent
    public static void onServerStopping(net.minecraftforge.event.server.ServerStoppingEvent e) {
        // Saved with the bulk flag before the field is dropped, because save does nothing once
        // field is null.
        save(e.getServer(), true);
        // 場を破棄して世代を進める（走行中の計算の結果は捨てられる）
        LOCK.lock();
        try {
            field = null;
            // Any compute that already captured the old epoch finds a mismatch and returns an
            // empty result.
            epoch++;
            CURRENT = null;
        } finally {
            LOCK.unlock();
        }
        // Reset so a following server start begins without a backlog.
        fieldClock = Long.MIN_VALUE;
        lastSummary = "まだ回っていない";
        READOUT = new Long2ObjectOpenHashMap<>();
        WATCH_EXTRA.clear();
        INPUTS.clear();
        LAVA.clear();
    }

    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save e) {
        if (!(e.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46429_) return;
        // Ordinary level saves use the non-bulk path; only shutdown passes true.
        if (field != null) save(level.m_7654_(), false);
    }

    /** 場を {@link SporeFieldStore} 経由で別スレッドに保存する。 */
    private static void save(MinecraftServer srv, boolean bulkFlush) {
        SporeField f = field;
        if (f == null) return;
        SporeFieldStore.saveOffThread(srv, LOCK, f, () -> fieldClock, "overgrown_vegetation_spore_field_nether", bulkFlush, false);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46429_) return;
        if (field == null) return;
        // ゲームテストサーバーでは自動では回さない
        if (level.m_7654_() instanceof net.minecraft.gametest.framework.GameTestServer) return;
        tick(level);
    }

    public static boolean tick(ServerLevel level) {
        MinecraftServer srv = level.m_7654_();
        SporeFieldTable table = DesignData.sporeField();
        var pd = PhaseData.get(srv.m_129783_());
        long clock = pd.clock(srv);

        // While the ledger or the phase gates are off, the clock is pulled forward each tick, so
        // switching back on does not replay the idle period.
        if (!com.veltera.overgrownvegetation.corruption.NetherLedger.active(level)) {
            fieldClock = clock; // 止まっていた間の遅れは持ち越さない
            return false;
        }

        if (!table.enabled() || com.veltera.overgrownvegetation.corruption.CorruptionSwitch.isOff()
                || pd.getPhase() < 1 || pd.isFrozen()) {
            fieldClock = clock; // 止まっていた間の遅れは持ち越さない
            return false;
        }

        // Ticks are skipped while a run is still in flight; the backlog keeps growing and is
        // caught up by the next run.
        if (TASK.running()) return false;           // 直前の計算が終わっていない
        // First tick after loading with no stored clock only sets the reference point.
        if (fieldClock == Long.MIN_VALUE) { fieldClock = clock; return false; }
        // True only when a run was actually started with at least one step.
        return startRun(level, table, clock) > 0;
    }

    /** テスト用：指定したクロック分の遅れを作って一度走らせ、進めた歩数を返す。 */
    public static int catchUpForTests(ServerLevel level, long backlogClocks, boolean applySprouts) {
        if (field == null) return 0;
        MinecraftServer srv = level.m_7654_();
        long clock = PhaseData.get(srv.m_129783_()).clock(srv);
        // Placing fieldClock behind by backlogClocks makes startRun see that much backlog, capped
        // as usual by maxStepsPerRun.
        fieldClock = clock - backlogClocks;
        discardSproutsForTests = !applySprouts;
        try { return startRun(level, DesignData.sporeField(), clock); }
        finally { discardSproutsForTests = false; }
    }

    private static int startRun(ServerLevel level, SporeFieldTable table, long clock) {
        int stepTicks = table.updateTicks();
        // Steps are whole updateTicks; with stepTicks 20 and backlog 130 the run takes 6 steps, or
        // 4 if maxStepsPerRun is 4, and the leftover stays as backlog.
        long backlog = clock - fieldClock;
        if (backlog < stepTicks) return 0;
        int steps = (int) Math.min(table.maxStepsPerRun(), backlog / stepTicks);

        // fromClock is captured now; fieldClock itself moves only when apply runs, which is why
        // TASK.running blocks a second start.
        Inputs in = new Inputs(fieldClock, steps, stepTicks,
                level.m_7654_().m_129783_().m_46468_(), clock, watchTiles(level), table,
                snapshot(level), epoch);
        SporeField f = field;
        // The test flag is captured here and set again in the callback, because the finally in
        // catchUpForTests clears it before the callback runs.
        boolean discard = discardSproutsForTests;
        TASK.start(level.m_7654_(), () -> compute(f, in), r -> {
            discardSproutsForTests = discard;
            try { apply(level, r); } finally { discardSproutsForTests = false; }
        });
        return steps;
    }

    private static Result compute(SporeField f, Inputs in) {
        long t0 = System.nanoTime();
        LongArrayList gone = new LongArrayList();
        LongArrayList secs = new LongArrayList();
        LOCK.lock();
        try {
            // Stale run after a stop: toClock equals fromClock and steps is 0, so applying it
            // changes nothing.
            if (in.epoch != epoch) return new Result(in.fromClock, 0, new long[0], new long[0], 0, 0, 0, new Long2ObjectOpenHashMap<>());

            // 溜まった入力を歩を進める前に場へ流す
            java.util.function.Consumer<SporeField> next;
            while ((next = INPUTS.poll()) != null) next.accept(f);

            // Built after the inputs are drained and stored in CURRENT, so germFactor reads the
            // temperature of the run in progress.
            NetherThermal thermal = new NetherThermal(in.snap, LAVA, DesignData.netherSpread());
            CURRENT = thermal;
            f.thermal = thermal;
            // Copies ledger arrivals into the field before stepping, so each step sees chunks that
            // the ledger has already corrupted.
            syncLedger(f, in);

            PrevailingWind.Sample wind = new PrevailingWind.Sample();
            for (int s = 1; s <= in.steps; s++) {
                long gt = in.fromClock + (long) s * in.stepTicks;
                // Day time is shifted back by how far this step lies behind the present: with
                // clockNow 1000, gt 960 and dayTimeNow 6000 the step uses 5960.
                long dt = in.dayTimeNow - (in.clockNow - gt);
                f.step(new SporeField.Conditions(gt, dt, false, false, false), wind);
                for (int[] n : f.newSprouts) {
                    // A sprout entry holds chunk x, chunk z, and a flag at index 3; the flag
                    // selects which list the packed chunk key goes into.
                    if (n[3] == 1) gone.add(ChunkPos.m_45589_(n[0], n[1]));
                    else secs.add(ChunkPos.m_45589_(n[0], n[1]));
                }
            }
            // Equal to fromClock plus steps times stepTicks, so a partial tick is never consumed.
            long last = in.fromClock + (long) in.steps * in.stepTicks;
            return new Result(last, in.steps, gone.toLongArray(), secs.toLongArray(),
                    System.nanoTime() - t0, f.tileCount(), f.corruptedCount,
                    SporeFieldServer.readoutOf(f, in.watchTiles, last));
        } finally {
            LOCK.unlock();
        }
    }

    private static void apply(ServerLevel level, Result r) {
        if (field == null) return; // 計算中にサーバーが止まった
        // max keeps the clock from moving backwards if a result arrives after the clock was moved
        // forward.
        fieldClock = Math.max(fieldClock, r.toClock);
        if (r.sprouts.length > 0 && !com.veltera.overgrownvegetation.corruption.CorruptionSwitch.isOff()
                && !discardSproutsForTests) {
            // Only the chunk keys the ledger call returns are queued to unsprout, and the field
            // sees them at the start of the next compute.
            for (long k : NetherLedger.acceptFieldSprouts(level, r.sprouts)) {
                int cx = ChunkPos.m_45592_(k), cz = ChunkPos.m_45602_(k);
                INPUTS.add(f -> f.unsprout(cx, cz));
            }
        }
        if (r.seconds.length > 0 && !com.veltera.overgrownvegetation.corruption.CorruptionSwitch.isOff()
                && !discardSproutsForTests) {
            for (long k : r.seconds) SporeSprouts.onSecondSprout(level, k);
        }

        // Readouts, summary and the follow-up refreshes are updated even when sprouting is
        // switched off or discarded for tests.
        READOUT = r.readout;
        lastSummary = String.format("更新 %d 回 / %.1f ms・区画 %d・汚染されたチャンク %d・発芽 %d",
                r.steps, r.nanos / 1e6, r.tiles, r.corrupted, r.sprouts.length);
        PortalSeepage.afterUpdate(level.m_7654_());
        SporeSweeping.refresh(level);
        SporeDustSync.send(level);
    }

    /** 最後の計算で使った地形温度（まだ無ければ null）。 */
    @Nullable public static NetherThermal currentThermal() { return CURRENT; }

    /** ネザーの場のパラメータ（設定を写し、{@code nether_spread.json} の {@code spores} で個別値を上書き）。 */
    public static SporeField.Params netherParams() {
        // Works on a copy of the configured params, so the Nether overrides never alter the shared
        // settings.
        SporeField.Params p = DesignData.sporeField().field().copy();
        for (var e : DesignData.netherSpread().spores.entrySet()) {
            // A key that set rejects is logged and skipped, and the remaining overrides still
            // apply.
            try { p.set(e.getKey(), e.getValue()); }
            catch (IllegalArgumentException ex) { OvergrownVegetation.LOGGER.warn("nether_spread.json の spores: {}", ex.getMessage()); }
        }
        return p;
    }

    private static NetherThermal.Snapshot snapshot(ServerLevel level) {
        var d = com.veltera.overgrownvegetation.corruption.NetherLedgerData.get(level);
        // Taken on the main thread; the game time stored here is the base that syncLedger and
        // stage measure elapsed time from.
        return new NetherThermal.Snapshot(d.arrivalCopy(), d.terrainCopy(), d.originsArray(), level.m_46467_(), d.lakeCellsCopy(), d.tubesCopy());
    }

    /** 台帳の到着時刻を、まだ汚染されていない場のチャンクへ場の時計に換算して写す。 */
    private static void syncLedger(SporeField f, Inputs in) {
        for (var e : in.snap.arrival().long2LongEntrySet()) {
            int cx = ChunkPos.m_45592_(e.getLongKey());
            int cz = ChunkPos.m_45602_(e.getLongKey());
            if (f.isCorrupted(cx, cz)) continue;
            // Converts a ledger game time into field-clock time: with gameTime 5000, arrival 4200
            // and clockNow 900 the chunk is marked corrupted at 100.
            f.setCorrupted(cx, cz, in.clockNow - (in.snap.gameTime() - e.getLongValue()));
        }
    }

    /** 各プレイヤーの周りの 3×3 区画と、追加の目線の区画。 */
    private static long[] watchTiles(ServerLevel level) {
        var set = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        for (ServerPlayer p : level.m_6907_()) {
            // Block coordinate to chunk (>> 4) and then to tile (>> 5); a player at x 1000 is in
            // chunk 62 and tile 1, so x tiles 0 to 2 are read.
            int ctx = (p.m_146903_() >> 4) >> 5, ctz = (p.m_146907_() >> 4) >> 5;
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) set.add(SporeField.key(ctx + dx, ctz + dz));
        }
        // Extra watch keys are merged into the same set, so a tile already near a player is not
        // counted twice.
        set.addAll(WATCH_EXTRA);
        return set.toLongArray();
    }

    // ---- 読み取り口 ----

    public static SporeFieldServer.Cell cell(int wx, int wz) {
        // Returns null when the tile containing the point was not read out in the last run.
        Long2ObjectOpenHashMap<SporeFieldServer.Readout> snap = READOUT;
        SporeFieldServer.Readout r = snap.get(SporeField.key(wx >> 5, wz >> 5));
        if (r == null) return null;
        // The tile is chosen with the same >> 5 shift that watch applies to chunk coordinates, and
        // idx picks the cell inside that tile.
        int idx = SporeField.idx(wx, wz);
        return new SporeFieldServer.Cell(r.conc[idx], r.dep[idx], r.stage[idx], r.age[idx], r.count[idx]);
    }

    public static double airAt(int wx, int wz) {
        Long2ObjectOpenHashMap<SporeFieldServer.Readout> snap = READOUT;
        SporeFieldServer.Readout r = snap.get(SporeField.key(wx >> 5, wz >> 5));
        return r == null ? 0 : r.air[SporeField.idx(wx, wz)];
    }

    public static String summary() { return lastSummary; }

    public static <T> T withFieldForTests(java.util.function.Function<SporeField, T> fn) {
        LOCK.lock();
        try { return field == null ? null : fn.apply(field); } finally { LOCK.unlock(); }
    }

    // ---- 溶岩比率の記録（チャンクのロード時に測る） ----

    /** チャンクごとの溶岩比率（%）。サーバー停止で空にする。 */
    private static final ConcurrentHashMap<Long, Byte> LAVA = new ConcurrentHashMap<>();
    /** これ以上の溶岩比率で「溶岩」扱い。 */
    private static final int LAVA_DRY_PERCENT = 25;

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load e) {
        if (!(e.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46429_) return;
        if (!(e.getChunk() instanceof LevelChunk chunk)) return;
        // 台帳が無効な世界では走査しない
        if (!com.veltera.overgrownvegetation.corruption.NetherLedger.active(level)) return;
        long key = chunk.m_7697_().m_45588_();
        // Each chunk is measured once per server run, and the map is cleared on stop.
        if (LAVA.containsKey(key)) return; // 記録済みなら測り直さない
        LAVA.put(key, (byte) lavaPercent(level, chunk));
    }

    /** チャンク内 4×4 の 16 点を上から走査し、空気の直下に溶岩（または指定ブロック）がある点の割合（%）を返す。 */
    static int lavaPercent(ServerLevel level, LevelChunk chunk) {
        int top = NetherSurface.topY(level), bot = NetherSurface.bottomY(level);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        int hot = 0;
        for (int i = 0; i < 16; i++) {
            // The 16 samples sit at offsets 2, 6, 10 and 14 on each axis; i 5 gives offsets (6,
            // 6).
            int wx = chunk.m_7697_().m_45604_() + (i & 0b11) * 4 + 2;
            int wz = chunk.m_7697_().m_45605_() + (i >> 2) * 4 + 2;
            boolean air = false;
            for (int y = top; y >= bot; y--) {
                BlockState s = chunk.m_8055_(cur.m_122178_(wx, y, wz));
                if (s.m_60795_()) { air = true; continue; }
                // Only a match directly under air counts; any other solid block clears the air
                // flag, so lava sealed under rock further down is not counted.
                if (air && (s.m_60819_().m_192917_(Fluids.f_76195_) || s.m_60713_(Blocks.f_50450_))) {
                    hot++; break;
                }
                air = false;
            }
        }
        // Integer division: 5 hot samples give 31 percent, while 4 give exactly the 25 that
        // LAVA_DRY_PERCENT needs.
        return hot * 100 / 16;
    }

    /** ネザーの地面：溶岩比率の記録とバイオーム源だけから答える。 */
    static final class NetherGround implements SporeField.Ground {
        private final BiomeSource src;
        private final Climate.Sampler sam;

        NetherGround(ServerLevel level) {
            ServerLevel over = level;
            // Keeps the biome source and climate sampler so that biome lookups answer from them
            // instead of from loaded chunks.
            this.src = over.m_7726_().m_8481_().m_62218_();
            this.sam = over.m_7726_().m_214994_().m_224579_();
        }

        private Holder<Biome> at(int x, int z) {
            // Chunk x times 4 plus 2 is the biome quart cell near the chunk's centre; the height
            // argument is fixed at quart 16.
            int bx = (x << 2) + 2, bz = (z << 2) + 2;
            return src.m_203407_(bx, 16, bz, sam);
        }

        /** 発芽倍率：地形温度が高いほど上がる（温度が未計算なら 1）。 */
        @Override public float germFactor(int x, int z) {
            // Before the first compute, CURRENT is null and every chunk gets factor 1.
            NetherThermal t = CURRENT;
            NetherSpreadTable ns = DesignData.netherSpread();
            return t == null ? 1f : (float) (ns.germBase + ns.germHeatGain * t.heat(x, z));
        }
        /** 湿った扱いのバイオームか。 */
        @Override public boolean wet(int x, int z) {
            Holder<Biome> h = at(x, z);
            return h.m_203565_(Biomes.f_48200_) || h.m_203565_(Biomes.f_48201_) || h.m_203565_(Biomes.f_48175_);
        }
        /**
         * 拡散倍率：溶岩比率が閾値以上なら設定値、それ以外はバイオームで 2.0／1.5／1.0。
         */
        @Override public float spreadFactor(int x, int z) {
            Byte lp = LAVA.get(ChunkPos.m_45589_(x, z));
            // A lava chunk takes the configured multiplier no matter its biome; chunks never
            // measured go on to the biome check.
            if (lp != null && lp >= LAVA_DRY_PERCENT) return (float) DesignData.netherSpread().spreadLavaMul;
            Holder<Biome> h = at(x, z);
            if (h.m_203565_(Biomes.f_48175_)) return 2.0f;
            if (h.m_203565_(Biomes.f_48200_) || h.m_203565_(Biomes.f_48201_)) return 1.5f;
            return 1.0f;
        }
    }
}
