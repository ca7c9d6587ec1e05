/*
 * Steps the overworld spore field on the server. Entry points queue changes as closures in INPUTS.
 * On each level tick, once enough ticks of backlog build up, startRun snapshots world state into
 * an Inputs record. compute then replays the queue and steps the field under LOCK on a background
 * task, and apply feeds the Result into the ledger, ventilators, readout and summary. Readers
 * never touch the field itself, only the READOUT map that each run swaps in whole. Server start
 * loads the field and reconciles it with the ledger; server stop saves, bumps epoch and clears
 * every shared structure.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.LedgerSpread;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.perf.BackgroundTask;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.survival.vent.Ventilators;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 胞子の場・ロジック層（オーバーワールド）。場は {@link SporeField}、保存は {@link SporeFieldStore}
 * （{@code overgrown_vegetation_spore_field}）。計算は {@link BackgroundTask} で背景スレッドに逃がし、
 * 結果（芽吹き・読み取り）はメインスレッドで台帳と盤面へ反映する。
 * 場に触れる入力はすべて {@link #INPUTS} に積み、次の計算の先頭で LOCK の中で流す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeFieldServer {
    /**
     * Name under which SporeFieldStore loads and saves the field; both load and both save calls
     * pass this same string.
     */
    static final String STORE = "overgrown_vegetation_spore_field";
    /**
     * Guards the field's contents. compute, server start and stop, withFieldForTests and saves
     * (which receive the lock) all mutate or read the field only while holding it.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * Changes wait here from any thread. They reach the field only when compute drains the queue,
     * so a change queued during a run lands in the next run.
     */
    public static final ConcurrentLinkedQueue<Consumer<SporeField>> INPUTS = new ConcurrentLinkedQueue<>();
    /**
     * Runs one computation at a time; tick checks TASK.running() and skips while one is in flight,
     * letting backlog pile up instead.
     */
    private static final BackgroundTask<Result> TASK = new BackgroundTask<>("胞子の場");

    /**
     * Only the reference is read without the lock. Many entry points drop their input when this is
     * null, so nothing queues before start or after stop.
     */
    private static SporeField field;    // サーバー稼働中のみ非 null
    /** Long.MIN_VALUE は時計の基準がまだ無い。最初の tick は基準を置くだけで回さない。 */
    private static volatile long fieldClock = Long.MIN_VALUE;
    /**
     * Cached at server start so windNow and the field share one seed; zero means not yet set.
     */
    private static volatile long windSeed;
    /** 各計算で丸ごと差し替える。読み手は参照を一度だけ写す。 */
    private static volatile Long2ObjectOpenHashMap<Readout> READOUT = new Long2ObjectOpenHashMap<>();
    /**
     * Tiles (keyed by chunk coordinates shifted right by 5) that are read even with no player
     * nearby. Entries are added by watch and removed only on server start and stop. Guarded by
     * synchronizing on the set itself.
     */
    private static final LongOpenHashSet WATCH_EXTRA = new LongOpenHashSet();
    /**
     * Human-readable line from the last apply, shown by describe.
     */
    private static volatile String lastSummary = "まだ回っていない";
    /** サーバー停止ごとに進む世代。古い計算の結果は捨てる。 */
    private static volatile int epoch;
    /** 噴火した割れ目（計算スレッドだけが触る）{cx, cz, 始まりの時計}。 */
    private static final List<long[]> RIFTS = new ArrayList<>();
    /**
     * Hand-off from onRiftErupt on any thread to compute, which turns each {cx, cz} into a RIFTS
     * entry.
     */
    private static final ConcurrentLinkedQueue<int[]> NEW_RIFTS = new ConcurrentLinkedQueue<>();
    /** 深い測定（総量）を何回に一度するか。0 は行わない。 */
    private static volatile int deepEvery;
    /**
     * Last deep-measurement text, written in compute and shown by devShape.
     */
    private static volatile String deepLine = "deep off";

    /** 読み取った 1 セル。 */
    public record Cell(double conc, double dep, int stage, double age, int count,
                       double under, double underDep, int caveCount) {
        /**
         * Shorter form for fields without underground data: under, underDep and caveCount are
         * zero.
         */
        public Cell(double conc, double dep, int stage, double age, int count) {
            this(conc, dep, stage, age, count, 0.0, 0.0, 0);
        }
    }

    /** 1 区画ぶんの読み取り（各配列は {@link SporeField#idx} で引く）。 */
    public static final class Readout {
        /**
         * conc holds only the low air layer; air below holds low plus high, as filled in by
         * readoutOf.
         */
        public final float[] conc = new float[SporeField.N];
        public final float[] air = new float[SporeField.N];
        public final float[] dep = new float[SporeField.N];
        public final float[] under = new float[SporeField.N];
        public final float[] underDep = new float[SporeField.N];
        public final float[] age = new float[SporeField.N];
        /**
         * Byte arrays: readoutOf casts stage into a byte and copies count and cave from the tile
         * unchanged.
         */
        public final byte[] stage = new byte[SporeField.N];
        public final byte[] count = new byte[SporeField.N];
        public final byte[] cave = new byte[SporeField.N];
    }

    /** 計測値（開発用コマンドが読む）。 */
    public static final class DevStats {
        /**
         * Written from the main thread in apply and startRun and read by dev commands. The fields
         * are volatile, but += and Math.max are separate read and write steps.
         */
        public static volatile long runs, steps, computeNanos, computeMaxNanos, lastComputeNanos;
        public static volatile long gatherNanos, gatherMaxNanos, applyNanos, applyMaxNanos, loadNanos;
        public static volatile long mainLockWaits, mainLockWaitNanos, mainLockWaitMaxNanos;
        public static volatile int lastTiles, lastParcels;
        public static volatile long saves, savesSkipped, saveLockNanos, saveLockMaxNanos, saveSnapNanos, saveSnapMaxNanos;
        public static volatile int lastSaveTiles, lastSaveChanged;
        public static volatile long lastWriteNanos;

        private DevStats() {}

        /**
         * Clears the timing and save counters. lastTiles, lastParcels, lastSaveTiles and loadNanos
         * keep their values.
         */
        public static void reset() {
            runs = steps = computeNanos = computeMaxNanos = lastComputeNanos = 0;
            gatherNanos = gatherMaxNanos = applyNanos = applyMaxNanos = 0;
            mainLockWaits = mainLockWaitNanos = mainLockWaitMaxNanos = 0;
            saves = savesSkipped = saveLockNanos = saveLockMaxNanos = saveSnapNanos = saveSnapMaxNanos = 0;
            lastSaveChanged = 0;
            lastWriteNanos = 0;
        }
    }

    /** 巨樹の発生源を受け取る（キーは x<<32|z のブロック座標、値は 1 日あたりの量）。 */
    @FunctionalInterface
    public interface TreeSink {
        /**
         * Called once per living giant tree, up to the table's cap, with the tree's origin key and
         * its current per-day release.
         */
        void accept(long key, double perDay);
    }

    /**
     * Everything compute needs, gathered on the main thread. compute reads only this record and
     * the field, never the level. fromClock is where stepping starts, and epoch ties the run to
     * one server life.
     */
    private record Inputs(long fromClock, int steps, int stepTicks, long dayTimeNow, long clockNow,
                          long[] watchTiles, SporeFieldTable table, PrevailingWind.Weather weather,
                          boolean rain, boolean thunder, long lastRainEnd, Long2DoubleOpenHashMap trees,
                          int epoch, Ventilators.Snapshot vents) {}

    /**
     * toClock is fromClock plus steps times stepTicks. sprouts and seconds are chunk keys split by
     * the sprout flag. pulled[v] is what vent v drew, in the same order as ventPos.
     */
    private record Result(long toClock, int steps, long[] sprouts, long[] seconds, long nanos, int tiles,
                          long corrupted, int parcels, Long2ObjectOpenHashMap<Readout> readout,
                          long[] ventPos, double[] pulled) {}

    // ---- 状態 ----

    /** 場が有効で回っているか。 */
    public static boolean enabled() {
        // Both the live field and the design-data switch must hold. tick checks the table's switch
        // separately before each run.
        return field != null && DesignData.sporeField().enabled();
    }

    public static long fieldClockForTests() {
        return fieldClock;
    }

    /**
     * Takes LOCK so the function never overlaps a compute or a load; returns null when no field
     * exists.
     */
    public static <T> T withFieldForTests(java.util.function.Function<SporeField, T> fn) {
        LOCK.lock();
        try { return field == null ? null : fn.apply(field); } finally { LOCK.unlock(); }
    }

    // ---- 入力（どこからでも呼べる。場には次の計算で流れる） ----

    /** ブロック位置のセルへ空気中の胞子を出す（オーバーワールドとネザー）。 */
    public static void emitPoint(ServerLevel level, BlockPos pos, double amount) {
        // Written as !(amount > 0) so that zero, negative and NaN amounts are all dropped before
        // anything is queued.
        if (!(amount > 0)) return;
        // Shifting right by 4 floors a block coordinate to its chunk: block 37 gives 2, block -1
        // gives -1.
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        // The dimension matching f_46429_ goes to NetherSporeFieldServer. Any dimension other than
        // it and f_46428_ is ignored.
        if (level.m_46472_() == Level.f_46429_) {
            NetherSporeFieldServer.emitPoint(cx, cz, amount);
        } else if (level.m_46472_() == Level.f_46428_ && field != null) {
            // cx, cz and amount are captured by value, so the closure applies exactly this
            // emission when compute drains the queue.
            INPUTS.add(f -> f.emitPoint(cx, cz, amount));
        }
    }

    /** ブロック位置のセルへ直接沈着させる（オーバーワールドとネザー）。 */
    public static void depositPoint(ServerLevel level, BlockPos pos, double amount) {
        if (!(amount > 0)) return;
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        if (level.m_46472_() == Level.f_46429_) {
            NetherSporeFieldServer.depositPoint(cx, cz, amount);
        } else if (level.m_46472_() == Level.f_46428_ && field != null) {
            INPUTS.add(f -> f.depositPoint(cx, cz, amount));
        }
    }

    /** チャンク (cx,cz) のセルへ出す（オーバーワールド）。 */
    public static void emitCell(int cx, int cz, double amount) {
        // Takes chunk coordinates directly and does not check the dimension; callers must pass
        // overworld chunks.
        if (!(amount > 0) || field == null) return;
        INPUTS.add(f -> f.emitPoint(cx, cz, amount));
    }

    /** 掃いた地表の沈着を share だけ減らす（オーバーワールド）。 */
    public static void sweep(BlockPos pos, double share) {
        if (field == null) return;
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        // Unlike the emit methods, share is passed on without a range check.
        INPUTS.add(f -> f.sweep(cx, cz, share));
    }

    /** 落雷：emit を空気へ、lift を高い層へ。 */
    public static void lightningBurst(BlockPos at, double emit, double lift) {
        if (field == null) return;
        int cx = at.m_123341_() >> 4, cz = at.m_123343_() >> 4;
        // Both halves sit in one closure, so the air and high-layer parts of a strike land in the
        // same run.
        INPUTS.add(f -> {
            f.emitPoint(cx, cz, emit);
            f.liftPoint(cx, cz, lift);
        });
    }

    /** 胞子の塊を高い風に乗せて遠くへ飛ばす。 */
    public static void launchParcel(ServerLevel level, BlockPos from, double mass) {
        if (field == null || level.m_46472_() != Level.f_46428_ || !(mass > 0)) return;
        int cx = from.m_123341_() >> 4, cz = from.m_123343_() >> 4;
        INPUTS.add(f -> f.launchParcel(cx, cz, mass));
    }

    /** 台帳にチャンクが入った：場でも汚染にする。 */
    public static void onLedgerAdded(long key, long clock) {
        if (field == null) return;
        // Splits the packed chunk key back into its two coordinates, as the ledger stores chunks
        // as single longs.
        int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
        INPUTS.add(f -> f.setCorrupted(cx, cz, clock));
    }

    /** 台帳からチャンクが消えた：場の汚染も消す。 */
    public static void onLedgerRemoved(long key) {
        if (field == null) return;
        int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
        INPUTS.add(f -> f.clearCorrupted(cx, cz));
    }

    /** 根づいた芽が壊された：そのセルの芽吹きを一つ戻す。 */
    public static void onSproutRemoved(BlockPos pos) {
        if (field == null) return;
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        INPUTS.add(f -> f.unsprout(cx, cz));
    }

    /** 割れ目が噴火した（チャンク座標）。噴出と広がる前線は次の計算から。 */
    public static void onRiftErupt(int cx, int cz) {
        if (field == null) return;
        // Rifts bypass INPUTS. compute records each one with the run's fromClock as its start and
        // applies the first burst there.
        NEW_RIFTS.add(new int[]{cx, cz});
        // Watching the rift's tile lets the next readout cover the eruption even when no player is
        // near.
        watch(cx, cz);
    }

    /** 洞窟の口を測った（0..1）。 */
    public static void onMouthMeasured(int cx, int cz, float mouth) {
        if (field == null) return;
        INPUTS.add(f -> f.setMouth(cx, cz, mouth));
    }

    /** コマンド：セルの沈着を発芽しきい値の percent % にする。 */
    public static void setDepositForCommand(ServerLevel level, int cx, int cz, double percent) {
        // The target is computed inside the closure from that field's own germThreshold. Example:
        // percent 50 sets the deposit to half the threshold.
        Consumer<SporeField> in = f -> f.setDeposit(cx, cz, percent / 100.0 * f.p.germThreshold);
        if (level.m_46472_() == Level.f_46429_) {
            NetherSporeFieldServer.INPUTS.add(in);
            NetherSporeFieldServer.watch(cx, cz);
        } else if (field != null) {
            INPUTS.add(in);
            watch(cx, cz);
        }
    }

    /** プレイヤー以外の目線として、チャンク (cx,cz) を含む区画を読み取り対象に加える。 */
    static void watch(int cx, int cz) {
        // Only the tile key is kept, so every chunk in the same 32-by-32 block of chunks shares
        // one entry.
        synchronized (WATCH_EXTRA) {
            WATCH_EXTRA.add(SporeField.key(cx >> 5, cz >> 5));
        }
    }

    public static void watchForTests(int cx, int cz) { watch(cx, cz); }

    // ---- 読み取り ----

    /** オーバーワールドのセル（最後の計算で見ていない区画なら null）。 */
    @Nullable
    public static Cell cell(int cx, int cz) {
        // Reads the current READOUT once; a run swapping it in afterwards does not affect this
        // lookup.
        Readout r = READOUT.get(SporeField.key(cx >> 5, cz >> 5));
        if (r == null) return null;
        int i = SporeField.idx(cx, cz);
        // Builds a fresh record from the float and byte arrays, so callers get a copy at float
        // precision.
        return new Cell(r.conc[i], r.dep[i], r.stage[i], r.age[i], r.count[i], r.under[i], r.underDep[i], r.cave[i]);
    }

    /** そのディメンションの場のセル（場の無いディメンションは null）。 */
    @Nullable
    public static Cell cell(ServerLevel level, int cx, int cz) {
        // Routes by dimension; the overworld branch returns null when the tile was not in the last
        // readout.
        if (level.m_46472_() == Level.f_46429_) return NetherSporeFieldServer.cell(cx, cz);
        if (level.m_46472_() == Level.f_46428_) return cell(cx, cz);
        return null;
    }

    /** 空気中の量（低い層と高い層）。見ていない区画は 0。 */
    public static double airAt(int cx, int cz) {
        Readout r = READOUT.get(SporeField.key(cx >> 5, cz >> 5));
        // Returns the sum of the low and high layers that readoutOf stored in air.
        return r == null ? 0 : r.air[SporeField.idx(cx, cz)];
    }

    /** そのディメンションの空気中の量。場の無いディメンションは NaN。 */
    public static double airAt(ServerLevel level, int cx, int cz) {
        if (level.m_46472_() == Level.f_46429_) {
            // NaN separates a dimension with no running field from one whose field reads zero.
            return NetherSporeFieldServer.running() ? NetherSporeFieldServer.airAt(cx, cz) : Double.NaN;
        }
        if (level.m_46472_() == Level.f_46428_ && field != null) return airAt(cx, cz);
        return Double.NaN;
    }

    /** いまの風（オーバーワールドの天気と、その世界の時刻から）。 */
    public static PrevailingWind.Sample windNow(ServerLevel level) {
        MinecraftServer srv = level.m_7654_();
        PrevailingWind.Sample s = new PrevailingWind.Sample();
        // Before server start, or if the cached seed is zero, the seed is read straight from
        // WindWeatherData.
        long seed = windSeed != 0 ? windSeed : WindWeatherData.windSeed(srv);
        PrevailingWind.sample(seed, level.m_46468_(), WindWeatherData.get(srv).weather(), s);
        return s;
    }

    /** 逆転層の高さ：日ごとにゆらぎ、夜は低い。 */
    public static double inversionNow(ServerLevel level) {
        SporeField.Params p = DesignData.sporeField().field();
        long dayTime = level.m_46468_();
        // Whole days since time zero, with floorDiv so negative day times still fall on the
        // earlier day.
        long day = Math.floorDiv(dayTime, 24000L);
        // A hash of the level seed, salted with a constant, and the day number gives u, fixed for
        // the whole day.
        double u = PrevailingWind.unit(PrevailingWind.hash(level.m_7328_() ^ 0x1A7E5L, day));
        double dayness = SporeField.dayness(Math.floorMod(dayTime, 24000L));
        // Height is inversionY, plus jitter scaled by 2u-1, minus jitter scaled by how far from
        // full day it is. Example: jitter 10, u 0.75, dayness 0 gives inversionY + 5 - 10, five
        // below the base.
        return p.inversionY + p.inversionJitter * (2 * u - 1) - p.inversionJitter * (1.0 - dayness);
    }

    /** 天蓋の朝の放出（1 日あたり）：日の出からの山で、1 日の平均が canopyMorningPerDay。 */
    public static double canopyMorningPerDay(SporeFieldTable table, long dayTime) {
        // Scales the table's daily average by SporeField.morningPulse at this time of day.
        return table.canopyMorningPerDay() * SporeField.morningPulse(dayTime);
    }

    /**
     * 生きている巨樹ごとの 1 日あたりの放出。成長を始めてからの日数で若い木から成熟へ補間し、
     * 多くても giantTreeMaxTrees 本まで。
     */
    public static void forEachTreeSource(PhaseData data, long now, SporeFieldTable table, TreeSink sink) {
        // Counts down once per tree passed to sink. Dead trees are skipped before the count, so
        // they never use up the cap.
        int left = table.giantTreeMaxTrees();
        for (long key : data.giantTreeOriginSnapshot()) {
            if (left <= 0) break;
            if (data.isGiantTreeDead(key)) continue;
            long born = data.giantTreeBorn(key);
            // A tree with no recorded birth is given age Double.MAX_VALUE, the same age compute
            // uses for the rift burst.
            double days = born == Long.MIN_VALUE ? Double.MAX_VALUE : (now - born) / 24000.0;
            sink.accept(key, table.giantTreePerDay(days));
            left--;
        }
    }

    /** 足元の場の様子（最後の行は 1 行にまとめた値）。 */
    public static List<String> describe(ServerLevel level, BlockPos pos) {
        List<String> out = new ArrayList<>();
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        boolean nether = level.m_46472_() == Level.f_46429_;
        // Asking about a chunk also adds its tile to the watch list, so a missing cell shows up
        // after the next run.
        if (nether) NetherSporeFieldServer.watch(cx, cz); else watch(cx, cz);
        SporeFieldTable table = DesignData.sporeField();
        double full = table.fullAt();
        double germ = table.field().germThreshold;
        // Read after the watch is added, so on a first query this is normally null and the early
        // lines below are returned.
        Cell c = cell(level, cx, cz);
        out.add(String.format(Locale.ROOT, "胞子の場(%s): %s", nether ? "ネザー" : "オーバーワールド",
                nether ? NetherSporeFieldServer.summary() : lastSummary));
        if (c == null) {
            out.add(String.format(Locale.ROOT, "チャンク (%d, %d) はまだ読み取っていない(次の更新で)", cx, cz));
            out.add(String.format(Locale.ROOT, "cell=%d,%d none", cx, cz));
            return out;
        }
        double air = nether ? NetherSporeFieldServer.airAt(cx, cz) : airAt(cx, cz);
        // Concentration and air are shown against fullAt, while deposit is shown against
        // germThreshold; 100% deposit means the germination point.
        out.add(String.format(Locale.ROOT, "チャンク (%d, %d): 濃度 %.1f%% ・空気 %.1f%% ・降り積もり %.1f%% ・段階 %d ・芽吹き %d",
                cx, cz, c.conc() / full * 100, air / full * 100, c.dep() / germ * 100, c.stage(), c.count()));
        if (!nether) {
            out.add(String.format(Locale.ROOT, "地下 %.1f%% ・地下の沈着 %.1f%% ・洞窟の芽吹き %d ・汚染から %.1f 日 ・逆転層 %.0f",
                    c.under() / full * 100, c.underDep() / germ * 100, c.caveCount(), c.age(), inversionNow(level)));
        }
        // The nether has no wind sample here, so its last line prints NaN for both wind values.
        PrevailingWind.Sample w = nether ? null : windNow(level);
        out.add(String.format(Locale.ROOT, "cell=%d,%d conc=%.4f air=%.4f dep=%.4f stage=%d count=%d under=%.4f udep=%.4f cave=%d age=%.2f wind=%.0f/%.2f",
                cx, cz, c.conc(), air, c.dep(), c.stage(), c.count(), c.under(), c.underDep(), c.caveCount(), c.age(),
                w == null ? Double.NaN : w.angleDeg(), w == null ? Double.NaN : w.ground()));
        return out;
    }

    // ---- 読み取りの作成（ネザーの場も使う） ----

    /** 見ている区画ごとの読み取り。場に無い区画は 0 で埋めたものになる。 */
    public static Long2ObjectOpenHashMap<Readout> readoutOf(SporeField f, long[] tiles, long clock) {
        // Each watched tile gets a Readout even when the field has no such tile; that Readout
        // stays all zeros, so readers see zero rather than null.
        Long2ObjectOpenHashMap<Readout> out = new Long2ObjectOpenHashMap<>(tiles.length);
        for (long k : tiles) {
            Readout r = new Readout();
            SporeField.Tile t = f.tiles.get(k);
            if (t != null) {
                for (int i = 0; i < SporeField.N; i++) {
                    r.conc[i] = t.air[i];
                    r.air[i] = t.air[i] + t.high[i];
                    r.dep[i] = t.dep[i];
                    r.under[i] = t.under[i];
                    r.underDep[i] = t.underDep[i];
                    // Stage and age depend on the clock, so they are computed as of the run's last
                    // step, not read from storage.
                    r.stage[i] = (byte) f.stageOf(t, i, clock);
                    r.age[i] = (float) SporeField.ageDays(t, i, clock);
                    r.count[i] = t.count[i];
                    r.cave[i] = t.cave[i];
                }
            }
            out.put(k, r);
        }
        return out;
    }

    // ---- サーバーの一生 ----

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // Clears inputs, rifts and the watch list first, so leftovers from a previous server life
        // never reach the new field, even when the level is null.
        MinecraftServer srv = e.getServer();
        ServerLevel level = srv.m_129783_();
        INPUTS.clear();
        NEW_RIFTS.clear();
        synchronized (WATCH_EXTRA) { WATCH_EXTRA.clear(); }
        if (level == null) return;
        // Read once per start; the new field and windNow both use this value.
        windSeed = WindWeatherData.windSeed(srv);
        SporeField f = new SporeField(windSeed, DesignData.sporeField().field());
        f.ground = new OverworldGround(level, f.p);
        // One-element array that SporeFieldStore.load fills with the saved clock.
        long[] clock = new long[1];
        int tiles;
        LOCK.lock();
        try {
            tiles = SporeFieldStore.load(srv, f, clock, STORE);
            // 台帳を正とする：台帳にあって場に無いものは汚染にし、場にだけあるものは消す
            PhaseData pd = PhaseData.get(level);
            it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap ledger = pd.snapshotLedger();
            for (Long2LongMap.Entry en : ledger.long2LongEntrySet()) {
                f.setCorrupted(ChunkPos.m_45592_(en.getLongKey()), ChunkPos.m_45602_(en.getLongKey()), en.getLongValue());
            }
            // Chunks corrupted in the field but missing from the ledger are gathered first and
            // cleared after the walk, so clearCorrupted never runs while f.tiles is being
            // iterated.
            LongArrayList stale = new LongArrayList();
            for (var te : f.tiles.long2ObjectEntrySet()) {
                SporeField.Tile t = te.getValue();
                if (t.corruptedCells == 0) continue;
                // The low 32 bits of the tile key give the x tile and the high bits the z tile;
                // shifting left by 5 gives the tile's first chunk.
                int bx = (int) te.getLongKey() << 5, bz = (int) (te.getLongKey() >> 32) << 5;
                for (int i = 0; i < SporeField.N; i++) {
                    if (t.corrupted[i] == Long.MIN_VALUE) continue;
                    // Cell i sits at chunk offset (i & 31, i >> 5) inside the tile.
                    long ck = ChunkPos.m_45589_(bx + (i & 31), bz + (i >> 5));
                    if (!ledger.containsKey(ck)) stale.add(ck);
                }
            }
            for (long ck : stale) f.clearCorrupted(ChunkPos.m_45592_(ck), ChunkPos.m_45602_(ck));
            // field and fieldClock are published only after reconciling, still inside the lock, so
            // no run sees a half-reconciled field.
            field = f;
            fieldClock = clock[0];
        } finally {
            LOCK.unlock();
        }
        OvergrownVegetation.LOGGER.info("胞子の場: 区画 {} 個・汚染されたチャンク {} を読み込みました", tiles, f.corruptedCount);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent e) {
        // Saves while field is still set; afterwards field is nulled and save would do nothing.
        save(e.getServer(), true, false);
        LOCK.lock();
        try {
            field = null;
            // A run started in this life carries the old epoch. compute compares it under the same
            // lock and returns an empty result instead of touching the field.
            epoch++;
            RIFTS.clear();
        } finally {
            LOCK.unlock();
        }
        // Back to the no-base value, so the first tick after a restart only sets a base.
        fieldClock = Long.MIN_VALUE;
        lastSummary = "まだ回っていない";
        READOUT = new Long2ObjectOpenHashMap<>();
        synchronized (WATCH_EXTRA) { WATCH_EXTRA.clear(); }
        INPUTS.clear();
        NEW_RIFTS.clear();
    }

    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save e) {
        // Only the overworld's save event triggers a save of this field.
        if (!(e.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        if (field != null) save(level.m_7654_(), false, false);
    }

    private static void save(MinecraftServer srv, boolean bulkFlush, boolean wait) {
        SporeField f = field;
        if (f == null) return;
        // Passes the lock and a live clock supplier so the store can snapshot the field
        // consistently away from the main thread.
        SporeFieldStore.saveOffThread(srv, LOCK, f, () -> fieldClock, STORE, bulkFlush, wait);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        if (!(e.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        if (field == null) return;
        // ゲームテストサーバーでは自動では回さない
        if (level.m_7654_() instanceof net.minecraft.gametest.framework.GameTestServer) return;
        // Ticks whenever a field exists. Game-test servers are skipped and drive runs themselves
        // through catchUpForTests.
        tick(level);
    }

    /** 遅れが 1 歩ぶん以上たまっていれば計算を始める。始めたら true。 */
    static boolean tick(ServerLevel level) {
        MinecraftServer srv = level.m_7654_();
        SporeFieldTable table = DesignData.sporeField();
        PhaseData pd = PhaseData.get(level);
        // The phase clock drives the field, not the level's day time; day time is only used to
        // place steps within the day.
        long clock = pd.clock(srv);
        if (!table.enabled() || CorruptionSwitch.isOff() || pd.getPhase() < 1 || pd.isFrozen()) {
            // While paused, the base keeps moving with the clock, so re-enabling does not trigger
            // a burst of catch-up steps.
            fieldClock = clock; // 止まっていた間の遅れは持ち越さない
            return false;
        }
        // Checked before the base is set, so a running task holds fieldClock where it is until
        // apply moves it.
        if (TASK.running()) return false;
        // The first tick with no base only records the clock; stepping starts from there on a
        // later tick.
        if (fieldClock == Long.MIN_VALUE) { fieldClock = clock; return false; }
        return startRun(level, table, clock) > 0;
    }

    /** テスト用：backlog ティックぶんの遅れを作って一度走らせ、進めた歩数を返す。 */
    public static int catchUpForTests(ServerLevel level, long backlog) {
        if (field == null) return 0;
        long clock = PhaseData.get(level).clock(level.m_7654_());
        // Forces a backlog of backlog ticks behind the current clock before starting the run.
        fieldClock = clock - backlog;
        return startRun(level, DesignData.sporeField(), clock);
    }

    private static int startRun(ServerLevel level, SporeFieldTable table, long clock) {
        long g0 = System.nanoTime();
        int stepTicks = table.updateTicks();
        long backlog = clock - fieldClock;
        // Below one step of backlog nothing starts; startRun returns 0 and the leftover ticks keep
        // adding up.
        if (backlog < stepTicks) return 0;
        // Caps the steps per run. Example: 20 ticks per step, backlog 95, max 4 gives 4 steps;
        // backlog 45 gives 2 steps, and the 5 leftover ticks stay in backlog.
        int steps = (int) Math.min(table.maxStepsPerRun(), backlog / stepTicks);
        MinecraftServer srv = level.m_7654_();
        WindWeatherData ww = WindWeatherData.get(srv);
        Long2DoubleOpenHashMap trees = new Long2DoubleOpenHashMap();
        // Tree keys hold x in the high 32 bits and z in the low. Each tree's daily amount is
        // divided by COLUMNS and summed per chunk, so two trees in one chunk add together.
        forEachTreeSource(PhaseData.get(level), level.m_46467_(), table, (key, perDay) -> {
            int bx = (int) (key >> 32), bz = (int) key;
            trees.addTo(SporeField.key(bx >> 4, bz >> 4), perDay / SporeField.COLUMNS);
        });
        Inputs in = new Inputs(fieldClock, steps, stepTicks, level.m_46468_(), clock, watchTiles(level), table,
                ww.weather(), level.m_46471_(), level.m_46470_(), ww.lastRainEnd(), trees, epoch,
                Ventilators.snapshot(level, steps, table));
        // Captured on the main thread and handed to compute, which rejects it when null or when
        // the epoch has moved on.
        SporeField f = field;
        long gather = System.nanoTime() - g0;
        DevStats.gatherNanos += gather;
        DevStats.gatherMaxNanos = Math.max(DevStats.gatherMaxNanos, gather);
        // compute runs on the task's thread; apply receives its Result and must run where the
        // level may be changed.
        TASK.start(srv, () -> compute(f, in), r -> apply(level, r));
        return steps;
    }

    private static Result compute(SporeField f, Inputs in) {
        long t0 = System.nanoTime();
        LongArrayList gone = new LongArrayList();
        LongArrayList secs = new LongArrayList();
        LOCK.lock();
        try {
            // A stale or missing field yields an empty result whose toClock equals fromClock, so
            // apply leaves the clock unchanged.
            if (in.epoch != epoch || f == null) {
                return new Result(in.fromClock, 0, new long[0], new long[0], 0, 0, 0, 0, new Long2ObjectOpenHashMap<>(),
                        new long[0], new double[0]);
            }
            Consumer<SporeField> next;
            while ((next = INPUTS.poll()) != null) next.accept(f);
            SporeFieldTable table = in.table;
            // Per-column share of the canopy's daily morning release, taken fresh from this run's
            // table.
            f.canopyPerDay = table.canopyMorningPerDay() / SporeField.COLUMNS;
            double gtLift = table.giantTreeLiftPerDay();
            // A lift ratio L becomes the fraction L/(1+L) sent aloft. Example: L = 3 lifts three
            // quarters and leaves one quarter near the ground.
            f.setSources(in.trees, gtLift / (1.0 + gtLift));
            int[] nr;
            while ((nr = NEW_RIFTS.poll()) != null) {
                RIFTS.add(new long[]{nr[0], nr[1], in.fromClock});
                // Burst size is riftTreeMultiple times a fully mature tree's daily release, spread
                // over COLUMNS. It is split below by the same L/(1+L) rule as trees.
                double mass = table.riftTreeMultiple() * table.giantTreePerDay(Double.MAX_VALUE) / SporeField.COLUMNS;
                double lift = table.riftLiftPerDay() / (1.0 + table.riftLiftPerDay());
                f.emitPoint(nr[0], nr[1], mass * (1.0 - lift));
                f.liftPoint(nr[0], nr[1], mass * lift);
            }
            PrevailingWind.Sample wind = new PrevailingWind.Sample();
            int afterTicks = f.p.afterRainTicks;
            long[] vents = in.vents.pos();
            double[] pulled = new double[vents.length];
            for (int s = 1; s <= in.steps; s++) {
                // Game clock at the end of step s. Example: fromClock 1000 and 20 ticks per step
                // give 1020, then 1040.
                long gt = in.fromClock + (long) s * in.stepTicks;
                // Day time is shifted back by how far this step lags the current clock. Example:
                // day time 6000, clock 1045, step at 1020 gives 5975.
                long dt = in.dayTimeNow - (in.clockNow - gt);
                PrevailingWind.sample(f.seed, dt, in.weather, wind);
                // The after-rain window applies only while it is not raining and a rain end is
                // known, for afterRainTicks of day time after that end.
                boolean after = !in.rain && in.lastRainEnd != Long.MIN_VALUE && dt - in.lastRainEnd < afterTicks;
                // Rift fronts are raised before the step, so each step starts from their floor
                // levels.
                applyRifts(f, table, gt);
                f.step(new SporeField.Conditions(gt, dt, in.rain, in.thunder, after), wind);
                // 換気機はそれぞれの予算を歩数で割った量まで周りの空気から引く
                for (int v = 0; v < vents.length; v++) {
                    // Each step asks for budget divided by steps, so over one run a vent asks for
                    // its whole budget once, however many steps were taken.
                    pulled[v] += f.extractAround(BlockPos.m_121983_(vents[v]) >> 4, BlockPos.m_122015_(vents[v]) >> 4,
                            table.vent().radiusChunks(), in.vents.budget()[v] / in.steps);
                }
                for (int[] n : f.newSprouts) {
                    // Flag 1 marks a new sprout that goes to the ledger through sprouts; any other
                    // value goes to seconds.
                    if (n[3] == 1) gone.add(ChunkPos.m_45589_(n[0], n[1]));
                    else secs.add(ChunkPos.m_45589_(n[0], n[1]));
                }
            }
            // Clock reached by this run; partial steps are never taken, so the remainder stays as
            // backlog.
            long last = in.fromClock + (long) in.steps * in.stepTicks;
            // runs is only bumped later in apply, so runs + 1 is this run's number. Example:
            // deepEvery 5 measures when runs is 4, 9, and so on.
            if (deepEvery > 0 && (DevStats.runs + 1) % deepEvery == 0) {
                deepLine = String.format(Locale.ROOT, "deep air=%.3f tiles=%d", f.totalAir(), f.tileCount());
            }
            // Readout is built as of the last step and only for tiles watched when the run was
            // gathered.
            Long2ObjectOpenHashMap<Readout> readout = readoutOf(f, in.watchTiles, last);
            long nanos = System.nanoTime() - t0;
            return new Result(last, in.steps, gone.toLongArray(), secs.toLongArray(), nanos, f.tileCount(),
                    f.corruptedCount, f.parcelCount(), readout, vents, pulled);
        } finally {
            LOCK.unlock();
        }
    }

    /** 噴火した割れ目の前線：広がりながら周りの空気を下限まで引き上げる。 */
    private static void applyRifts(SporeField f, SporeFieldTable table, long gt) {
        // RIFTS is touched only here and in compute and stop, all under LOCK.
        if (RIFTS.isEmpty()) return;
        double full = table.fullAt();
        double maxR = table.riftFrontRadius();
        // Walks backwards so remove(k) does not shift entries not yet visited.
        for (int k = RIFTS.size() - 1; k >= 0; k--) {
            long[] r = RIFTS.get(k);
            // Ticks since eruption divided by 20 gives seconds; max with 0 guards steps before the
            // start clock.
            double secs = Math.max(0, gt - r[2]) / 20.0;
            // The front grows at riftFrontSpeed chunks per second until it reaches
            // riftFrontRadius.
            double reach = Math.min(maxR, table.riftFrontSpeed() * secs);
            int ri = (int) Math.ceil(reach);
            for (int dz = -ri; dz <= ri; dz++) {
                for (int dx = -ri; dx <= ri; dx++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    // The square loop is cut to a disc; chunks farther than the current reach are
                    // skipped.
                    if (d > reach) continue;
                    // Inside the floor radius the level is flat. Beyond it, the level falls off as
                    // a power of the remaining distance but never drops below the front minimum.
                    // Example: full radius 10, falloff 2, distance 5 gives 25%.
                    double pct = d <= table.riftFloorRadius() ? table.riftFloorPercent()
                            : Math.max(table.riftFrontMinPercent(),
                            100.0 * Math.pow(Math.max(0.0, 1.0 - d / table.riftFrontFullRadius()), table.riftFrontFalloff()));
                    // raiseAir receives a target level as a fraction of fullAt, not an amount to
                    // add.
                    f.raiseAir((int) r[0] + dx, (int) r[1] + dz, pct / 100.0 * full);
                }
            }
            // 前線が広がりきってから 1 分で終わる
            if (secs > maxR / table.riftFrontSpeed() + 60.0) RIFTS.remove(k);
        }
    }

    /**
     * Skips everything once the server has stopped, so a late result never touches the ledger.
     */
    private static void apply(ServerLevel level, Result r) {
        if (field == null) return;
        long a0 = System.nanoTime();
        // max keeps the clock from moving back, for example when an empty stale result returns
        // fromClock.
        fieldClock = Math.max(fieldClock, r.toClock);
        if (r.sprouts.length > 0 && !CorruptionSwitch.isOff()) {
            // 受け入れられなかった芽吹きは次の計算で取り消す
            for (long k : LedgerSpread.acceptFieldSprouts(level, r.sprouts)) {
                int cx = ChunkPos.m_45592_(k), cz = ChunkPos.m_45602_(k);
                INPUTS.add(f -> f.unsprout(cx, cz));
            }
        }
        if (r.seconds.length > 0 && !CorruptionSwitch.isOff()) {
            for (long k : r.seconds) SporeSprouts.onSecondSprout(level, k);
        }
        // Vents get what they actually pulled plus the step count, for the same table the next run
        // will read.
        Ventilators.apply(level, r.ventPos, r.pulled, r.steps, DesignData.sporeField());
        // One reference write swaps the whole map; readers that copied the old reference keep a
        // consistent view.
        READOUT = r.readout;
        lastSummary = String.format(Locale.ROOT, "更新 %d 回 / %.1f ms・区画 %d・汚染されたチャンク %d・芽吹き %d・飛翔 %d",
                r.steps, r.nanos / 1e6, r.tiles, r.corrupted, r.sprouts.length, r.parcels);
        DevStats.runs++;
        DevStats.steps += r.steps;
        DevStats.computeNanos += r.nanos;
        DevStats.computeMaxNanos = Math.max(DevStats.computeMaxNanos, r.nanos);
        DevStats.lastComputeNanos = r.nanos;
        DevStats.lastTiles = r.tiles;
        DevStats.lastParcels = r.parcels;
        // These follow-up refreshes run after READOUT is swapped, so they read the new values.
        PortalSeepage.afterUpdate(level.m_7654_());
        SporeSweeping.refresh(level);
        SporeDustSync.send(level);
        long applied = System.nanoTime() - a0;
        DevStats.applyNanos += applied;
        DevStats.applyMaxNanos = Math.max(DevStats.applyMaxNanos, applied);
    }

    /** 各プレイヤーの周りの 3×3 区画と、追加の目線の区画。 */
    private static long[] watchTiles(ServerLevel level) {
        LongOpenHashSet set = new LongOpenHashSet();
        for (ServerPlayer p : level.m_6907_()) {
            // Player block coordinates become chunk coordinates (shift right by 4) and then tile
            // coordinates (shift right by 5).
            int ctx = (p.m_146903_() >> 4) >> 5, ctz = (p.m_146907_() >> 4) >> 5;
            // Each player adds the 3×3 tiles around their own, and the set removes overlaps
            // between players.
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) set.add(SporeField.key(ctx + dx, ctz + dz));
        }
        synchronized (WATCH_EXTRA) { set.addAll(WATCH_EXTRA); }
        return set.toLongArray();
    }

    // ---- 開発用 ----

    /** 台帳の一括登録に合わせて場も一括で汚染にする。 */
    public static void devBulkCorrupt(long[] keys, long clock) {
        if (field == null) return;
        // The array is copied now, so a caller reusing keys after this call does not change what
        // the closure marks.
        long[] copy = keys.clone();
        INPUTS.add(f -> {
            for (long k : copy) f.setCorrupted(ChunkPos.m_45592_(k), ChunkPos.m_45602_(k), clock);
        });
    }

    /** 深い測定の間隔（0 で止める）。 */
    public static void devDeepEvery(int every) {
        // Negative values are stored as 0, which turns measuring off.
        deepEvery = Math.max(0, every);
        if (deepEvery == 0) deepLine = "deep off";
    }

    /** 場をいま保存し、書き終わるまで待つ。 */
    public static void devSave(MinecraftServer srv) {
        long t0 = System.nanoTime();
        // Only probes whether a run holds the lock and releases it at once; save takes the lock
        // itself.
        boolean free = LOCK.tryLock();
        if (free) {
            LOCK.unlock();
        } else {
            DevStats.mainLockWaits++;
        }
        save(srv, false, true);
        // Measured across the waiting save as well, so a contended call records lock wait plus the
        // write.
        long waited = System.nanoTime() - t0;
        if (!free) {
            DevStats.mainLockWaitNanos += waited;
            DevStats.mainLockWaitMaxNanos = Math.max(DevStats.mainLockWaitMaxNanos, waited);
        }
    }

    /** 動いている場の様子（1 行）。 */
    public static String devLive() {
        SporeField f = field;
        if (f == null) return "live off";
        // Reads the shared sizes without locks, so the numbers are approximate while a run is in
        // flight.
        return String.format(Locale.ROOT, "live clock=%d inputs=%d readout=%d watch=%d", fieldClock, INPUTS.size(),
                READOUT.size(), WATCH_EXTRA.size());
    }

    /** 場の形（区画・汚染・飛翔・割れ目と深い測定）。 */
    public static String devShape() {
        // Reads RIFTS without the lock, so the rift count may lag a running compute.
        return String.format(Locale.ROOT, "shape tiles=%d parcels=%d rifts=%d keepEmpty=%s %s", DevStats.lastTiles,
                DevStats.lastParcels, RIFTS.size(), SporeField.devKeepEmptyTiles, deepLine);
    }

    // ---- 地面 ----

    /** オーバーワールドの地面：チャンク中心のバイオームから発芽倍率を決める（結果は覚えておく）。 */
    static final class OverworldGround implements SporeField.Ground {
        /**
         * Biome kinds are cached per chunk as one of these bytes.
         */
        private static final byte LAND = 0, RIVER = 1, OCEAN = 2, MOUNTAIN = 3;
        private final BiomeSource src;
        private final Climate.Sampler sam;
        private final SporeField.Params p;
        private final int seaY;
        /**
         * Concurrent map because lookups come from whichever thread steps the field; each chunk's
         * biome is sampled once and then kept.
         */
        private final ConcurrentHashMap<Long, Byte> kinds = new ConcurrentHashMap<>();

        OverworldGround(ServerLevel level, SporeField.Params p) {
            this.src = level.m_7726_().m_8481_().m_62218_();
            this.sam = level.m_7726_().m_214994_().m_224579_();
            this.p = p;
            this.seaY = level.m_5736_();
        }

        private byte kind(int x, int z) {
            return kinds.computeIfAbsent(ChunkPos.m_45589_(x, z), k -> {
                // x << 2 plus 2 and seaY >> 2 sample at the middle of the chunk, at sea level, on
                // a grid of four-block units.
                Holder<Biome> h = src.m_203407_((x << 2) + 2, seaY >> 2, (z << 2) + 2, sam);
                // Tags are tested in order, so a biome carrying the first tags counts as OCEAN
                // even if a later tag also matches.
                if (h.m_203656_(BiomeTags.f_207602_) || h.m_203656_(BiomeTags.f_207603_)) return OCEAN;
                if (h.m_203656_(BiomeTags.f_207605_)) return RIVER;
                if (h.m_203656_(BiomeTags.f_207606_)) return MOUNTAIN;
                return LAND;
            });
        }

        /** 川は発芽しやすく、山はしにくく、海の上では芽吹かない。 */
        @Override public float germFactor(int x, int z) {
            return switch (kind(x, z)) {
                case RIVER -> (float) p.riverMul;
                case MOUNTAIN -> (float) p.mountMul;
                // Ocean chunks get factor 0, so nothing germinates there; plain land keeps factor
                // 1.
                case OCEAN -> 0f;
                default -> 1f;
            };
        }

        /** 川の湿りは germFactor の riverMul に含める。 */
        @Override public boolean wet(int x, int z) {
            // Always false: a river's extra moisture is counted only through riverMul.
            return false;
        }

        @Override public float spreadFactor(int x, int z) {
            // Every chunk spreads at the same rate.
            return 1f;
        }
    }

    private SporeFieldServer() {}
}
