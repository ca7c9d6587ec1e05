/*
 * Pushes corruption downward, column by column, through loaded chunks in proportion to the time
 * since each chunk was first overgrown. Chunk load and unload events keep a rotating set of chunk
 * keys. The level tick takes chunks from that set to plan a Job: a slice of progress in parts per
 * million. It then works the Job's 256 columns within time, cell and placement budgets. Saved
 * progress lives in a chunk attachment and is written when a job completes. The active job, the
 * column-top cache and the deferred plant-growth queue are static state shared across ticks and
 * cleared when the server stops. Timing counters build up until takeStats reads and resets them.
 */
package com.veltera.overgrownvegetation.spore.field;

import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.corruption.FloorGrowth;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.UnderwaterPlants;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 菌糸の浸食：汚染されたチャンクで、初汚染からの経過に比例して地表から下へ汚染を進める。
 * 進行度はチャンクごとのppm(0..SCALE)としてチャンクアタッチメントに保存する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MyceliumSeep {

    /**
     * Full progress. At SCALE, doneDepth returns the whole column depth, so every cell from the
     * top down to the minimum Y has been worked.
     */
    public static final int SCALE = 1_000_000;

    /** オーバーワールドでロード中のチャンク（巡回順） */
    private static final LongLinkedOpenHashSet LOADED = new LongLinkedOpenHashSet();
    /**
     * The one job in progress, kept across ticks until its cursor reaches 256 or workJob abandons
     * it. busy records whether the last search found a job.
     */
    private static Job current;
    private static boolean busy;

    private MyceliumSeep() {}

    /** 1チャンク分の進行ジョブ。列索引＝ローカルx + ローカルz*16 */
    private static final class Job {
        /**
         * Packed chunk key, the same long used in LOADED and TOP_CACHE.
         */
        final long key;
        /**
         * Progress already applied when the job was planned; toPpm is written to the attachment
         * once all columns finish.
         */
        final int fromPpm;
        final int toPpm;
        /** 列ごとの地表Y。Integer.MIN_VALUE=未測定 */
        final int[] top = new int[256];
        /** 完了時に地表キャッシュへ書き戻すか */
        boolean measureTops;
        /**
         * Next column index, 0..256. Index lx maps to local x = lx & 15 and local z = lx >> 4; 256
         * means done.
         */
        int cursor;
        /** カーソル列の作業済み深さ。予算切れで中断した列の再開位置。-1=未着手 */
        int colD = -1;
        Job(long key, int fromPpm, int toPpm) {
            this.key = key;
            this.fromPpm = fromPpm;
            this.toPpm = toPpm;
        }
    }

    /** 経過tickと完遂までの日数から目標進行度(ppm) */
    public static int targetPpm(long elapsedTicks, double days) {
        // Zero or negative elapsed time gives no progress. This also covers a clock reading
        // earlier than the start tick.
        if (elapsedTicks <= 0) return 0;
        // Fraction of the full duration, at 24000 ticks per day. Example: days 2 and elapsed 12000
        // give part 0.25, which returns 250000 ppm.
        double part = elapsedTicks / (days * 24000.0);
        // Clamped to SCALE once the fraction reaches 1. Before that, floor keeps the result below
        // SCALE.
        return part >= 1.0 ? SCALE : (int) Math.floor(part * SCALE);
    }

    /** 地表から最下層までの深さ */
    static int columnDepth(int top, int landY) { return Math.max(0, top - landY + 1); }

    /** 進行度ppmに対する完了深さ（積はlongで計算） */
    public static int doneDepth(int ppm, int depth) {
        // The product is taken in long because ppm at full scale times a depth above 2147 would
        // exceed int. Example: ppm 250000 at depth 100 gives 25 done cells; the result truncates
        // toward zero.
        return (int) ((long) ppm * depth / SCALE);
    }

    /** 浸食前線のY */
    public static int frontY(int top, int landY, int ppm) {
        // The lowest Y already worked, or top + 1 when nothing is done. Example: top 70, landY -64
        // gives depth 135. At ppm 200000, done is 27, so depths 0..26 cover Y 70..44 and the
        // method returns 44.
        return top + 1 - doneDepth(ppm, columnDepth(top, landY));
    }

    /** 列の地表（葉を除く高さマップから）の2格下 */
    static int columnTop(LevelChunk chunk, int x, int z, int minY) {
        // The heightmap height at the local column goes through CaveMouths.groundTop, and the
        // result is lowered by two. Work therefore starts two cells below that value.
        return CaveMouths.groundTop(chunk, x,
                chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15), z, minY) - 2;
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only server levels equal to Level.f_46428_ are tracked; the tick handler applies the
        // same test, so the set matches the level being worked. A new key joins the end of the
        // rotation.
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_() == Level.f_46428_) {
            LOADED.add(event.getChunk().m_7697_().m_45588_());
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_() == Level.f_46428_) {
            // Removing the key stops findJob from visiting the chunk. An active job for it is not
            // touched here.
            LOADED.remove(event.getChunk().m_7697_().m_45588_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static fields survive across server instances in the same JVM, so all shared state is
        // reset here. Per-chunk progress sits in chunk attachments and is unaffected.
        LOADED.clear();
        TOP_CACHE.clear();
        GROW_QUEUE.clear();
        current = null;
        busy = false;
        maxPlacedInTick = 0;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        if (CorruptionSwitch.isOff()) return;
        SporeFieldTable t = DesignData.sporeField();
        if (!t.seepEnabled()) return;
        // A new search happens only when no job is active; an active job is resumed first.
        if (current == null) {
            // 直前にジョブが見つかっていれば周期を待たずに次を探す
            if (t.seepIntervalTicks() > 0 && !LOADED.isEmpty()
                    && (busy || level.m_46467_() % t.seepIntervalTicks() == 0)) {
                // Searches run when game time is a multiple of seepIntervalTicks, or on every tick
                // while the previous search found work. A non-positive interval disables
                // searching, but an existing job and the grow queue are still worked.
                current = findJob(level, t);
                busy = current != null;
            }
            // ジョブが無くても成長キューが残っていれば消化する
            if (current == null && GROW_QUEUE.isEmpty()) return;
        }
        // The shared tick budget decides whether this job may run at all this tick. The begin/end
        // pair reports the cell count returned by work.
        if (!TickBudget.mayStart(PerfJob.MYCELIUM_SEEP)) return;
        long startBudget = TickBudget.begin();
        long started = System.nanoTime();
        int finishedFor = 0;
        try {
        finishedFor = work(level, t, true);
        } finally {
        TickBudget.end(PerfJob.MYCELIUM_SEEP, startBudget, finishedFor);
        long dt = System.nanoTime() - started;
        statTicks++;
        statSumNs += dt;
        statMaxNs = Math.max(statMaxNs, dt);
        if (dt > 2_000_000L) statOver2++;
        if (dt > 1_000_000L) statOver1++;
        }
    }

    // ---- 負荷の観測（takeStatsで読み出してリセット） ----
    private static long statTicks, statSumNs, statMaxNs, statJobs, statPlaced,
            statCatchUpJobs, statMaxColNs, statMaxFindNs, statMaxPlaceNs, statOver2;
    /** 成長の後回し・破棄・汚染済みセルへの成長の回数 */
    private static long statGrowDeferred, statGrowDropped, statGrowOnOld;
    /** 1msを超えたtick数と成長1回の最大時間 */
    private static long statOver1, statMaxGrowNs;
    /**
     * Averages are milliseconds per recorded tick, or 0 when no tick was recorded. The queue
     * length is the live size, not a counter. Each call reports the span since the previous call.
     */
    public static String takeStats() {
        String row = String.format(Locale.ROOT,
                "ticks %d avg %.3f ms max %.3f ms (>2ms %d) jobs %d catchup %d placed %d maxPlacedInTick %d"
                + " | col %.3f find %.3f place %.3f grow %.3f ms (>1ms %d) \u690d\u7269\u306e\u56de\u3057 %d \u6368\u3066 %d \u5f85\u3061 %d \u6c5a\u67d3\u6e08\u307f\u3078 %d",
                statTicks, statTicks == 0 ? 0.0 : (statSumNs / 1_000_000.0) / statTicks,
                statMaxNs / 1_000_000.0, statOver2, statJobs, statCatchUpJobs, statPlaced,
                maxPlacedInTick,
                statMaxColNs / 1_000_000.0, statMaxFindNs / 1_000_000.0,
                statMaxPlaceNs / 1_000_000.0, statMaxGrowNs / 1_000_000.0, statOver1,
                statGrowDeferred, statGrowDropped, GROW_QUEUE.size(),
                statGrowOnOld);
        // A chained assignment resets every counter at once.
        statGrowOnOld = statGrowDropped = statGrowDeferred = statOver1 = statMaxGrowNs =
        statOver2 = statMaxPlaceNs = statMaxFindNs = statMaxColNs = statCatchUpJobs =
        statPlaced = statJobs = statMaxNs = statSumNs = statTicks = 0;
        maxPlacedInTick = 0;
        return row;
    }

    /** ロード中のチャンクを巡回し、最大seepChunksPerPass個まで調べて最初のジョブを返す */
    private static Job findJob(ServerLevel level, SporeFieldTable t) {
        PhaseData data = PhaseData.get(level);
        // The phase clock from PhaseData is compared with each chunk's overgrownSinceTick; level
        // game time is not used here.
        long now = data.clock(level.m_7654_());
        // Limited to the set size, so one search never visits a key twice.
        int span = Math.min(t.seepChunksPerPass(), LOADED.size());
        for (int i = 0; i < span; i++) {
            // Rotation: the first key is moved to the end, so successive searches continue around
            // the set instead of restarting at the same chunks.
            long key = LOADED.removeFirstLong();
            LOADED.add(key);
            ChunkPos pos = new ChunkPos(key);
            LevelChunk chunk = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            // A key whose chunk the chunk source no longer returns is dropped from the set.
            if (chunk == null) {
                LOADED.remove(key);
                continue;
            }
            // The first chunk that yields a plan wins; unvisited chunks wait for later searches.
            Job job = planJob(level, chunk, data.overgrownSinceTick(pos), now, t);
            if (job != null) return job;
        }
        return null;
    }

    /**
     * チャンクの進行ジョブを計画する。未汚染・完了済み・目標に達している・
     * 進める量が小さすぎる・周囲が未ロードのときはnull。
     */
    private static Job planJob(ServerLevel level, LevelChunk chunk, long since,
                               long now, SporeFieldTable t) {
        // A negative start tick means the chunk has no overgrowth start, so there is nothing to
        // plan.
        if (since < 0) return null;
        Optional<Integer> live = OvAttach.getExistingData(chunk,
                ModAttachments.MYCELIUM_SEEP.get());
        // A missing attachment counts as 0 ppm.
        int currentPpm = live.orElse(0);
        if (currentPpm >= SCALE) return null;
        ChunkPos pos = chunk.m_7697_();
        // speedOf divides the duration, so a speed of 3 makes the chunk finish in a third of the
        // days.
        int target = targetPpm(now - since, t.seepDays()
                / speedOf(level, pos, t));
        if (target <= currentPpm) return null;
        int minY = level.m_141937_();
        // Estimates chunk depth from the highest of five heightmap samples (centre and four
        // corners), minus 2 as columnTop does, with a floor of 1. Example for the wait rule below:
        // maxD 135 and seepStepBlocks 2 need a gap of at least 14815 ppm before a job is planned.
        int maxD = Math.max(1, columnDepth(Math.max(Math.max(
                chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 8, 8),
                chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0)),
                Math.max(Math.max(chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 15, 0),
                chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 15)),
                chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 15, 15))) - 2, minY));
        // 完遂前はseepStepBlocks分の深さが溜まるまで待つ
        if (target < SCALE && (long) (target - currentPpm) * maxD
                < (long) t.seepStepBlocks() * SCALE) return null;
        // Checked after the cheap tests; column work reads blocks through a 3×3 chunk Area.
        if (!LoadedChunks.neighbourhoodLoaded(level, pos.f_45578_, pos.f_45579_)) return null;
        // 1ジョブで進めるのは最大seepSlabBlocks分の深さ
        int toPpm = (int) Math.min(target, (long) currentPpm
                + Math.max(1, (int) Math.min((long) SCALE,
                (long) t.seepSlabBlocks() * SCALE / maxD)));
        Job job = new Job(pos.m_45588_(), currentPpm, toPpm);
        statJobs++;
        if (toPpm < target) statCatchUpJobs++;
        // Cached tops are reused only if recorded no more than TOP_CACHE_TICKS ago and not in the
        // future. Otherwise each column is measured when first reached and the row is cached on
        // completion.
        long[] cached = TOP_CACHE.getAndMoveToLast(pos.m_45588_());
        long nowTick = level.m_46467_();
        if (cached != null && nowTick - cached[0] <= TOP_CACHE_TICKS && nowTick >= cached[0]) {
            for (int i = 0; i < 256; i++) job.top[i] = (int) cached[i + 1];
        } else {
            Arrays.fill(job.top, Integer.MIN_VALUE);
            job.measureTops = true;
        }
        return job;
    }

    /** 地表キャッシュ：[0]=記録tick、[1..256]=列ごとの地表Y */
    private static final int TOP_CACHE_MAX = 256;
    /**
     * 6000 ticks.
     */
    private static final long TOP_CACHE_TICKS = 20L * 60 * 5;
    private static final Long2ObjectLinkedOpenHashMap<long[]> TOP_CACHE =
            new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Largest placement count of a single work call since the last takeStats.
     */
    private static int maxPlacedInTick;

    /**
     * Row layout is [tick, 256 tops]. putAndMoveToLast plus removeFirst keep at most TOP_CACHE_MAX
     * rows, evicting the least recently stored or reused chunk.
     */
    private static void rememberTops(ServerLevel level, Job job) {
        long[] row = new long[257];
        row[0] = level.m_46467_();
        for (int i = 0; i < 256; i++) row[i + 1] = job.top[i];
        TOP_CACHE.putAndMoveToLast(job.key, row);
        while (TOP_CACHE.size() > TOP_CACHE_MAX) TOP_CACHE.removeFirst();
    }

    /**
     * 時間・セル・配置の予算内でジョブを進め、終わったら次のジョブを探す。
     * @param drainGrow 成長キューを消化し、続けて次のジョブへ進むか
     * @return 処理したセル数（最低1）
     */
    private static int work(ServerLevel level, SporeFieldTable t, boolean drainGrow) {
        // Deadline from seepMaxMillisPerTick; fractional milliseconds are kept through the
        // nanosecond conversion.
        long deadline = System.nanoTime() + (long)(t.seepMaxMillisPerTick() * 1_000_000);
        // spent counts cells, spent2 counts placements and spent3 counts columns.
        int spent = 0;
        int spent2 = 0;
        int spent3 = 0;
        // Grown plants count against the cell budget. If draining uses the whole budget, workJob
        // gets a non-positive budget and works no column.
        if (drainGrow && !GROW_QUEUE.isEmpty()) spent += drainGrowQueue(level, t, deadline);
        // While nothing has been done yet, the job runs even past the deadline, so a tick is not
        // wasted. After any work, the deadline is enforced.
        while (current != null
                && (spent3 == 0 && spent == 0 || System.nanoTime() < deadline)) {
            int[] step = workJob(level, t, current, t.seepCellsPerTick() - spent,
                    t.seepPlacementsPerTick() - spent2, deadline, spent3 == 0 && spent == 0);
            spent += step[0];
            spent2 += step[1];
            spent3 += step[2];
            // A new job is searched for in the same tick only when the current one finished,
            // drainGrow is set and every budget still has room. With drainGrow false, one call
            // never starts another job.
            if (current != null || !drainGrow || spent >= t.seepCellsPerTick()
                    || spent2 >= t.seepPlacementsPerTick()
                    || System.nanoTime() >= deadline || !TickBudget.timeLeft()) {
                break;
            }
            long findStarted = System.nanoTime();
            current = findJob(level, t);
            long dtFind = System.nanoTime() - findStarted;
            statMaxFindNs = Math.max(statMaxFindNs, dtFind);
            busy = current != null;
        }
        // Placements are reported to CorruptionCounter in one batch per call.
        if (spent2 > 0) {
            CorruptionCounter.record(level, spent2);
        }
        statPlaced += spent2;
        maxPlacedInTick = Math.max(maxPlacedInTick, spent2);
        // At least 1, so the tick budget always records some work.
        return Math.max(1, spent);
    }

    /**
     * ジョブを列単位で進める。最初の1列は予算に関わらず処理できる。
     * @return {処理セル数, 配置数, 処理列数}
     */
    private static int[] workJob(ServerLevel level, SporeFieldTable t, Job job,
                                 int budget, int placementBudget, long deadline, boolean runAtLeastOne) {
        ChunkPos pos = new ChunkPos(job.key);
        // The job is dropped without saving; the attachment still holds fromPpm, so a later search
        // plans it again.
        if (!LoadedChunks.neighbourhoodLoaded(level, pos.f_45578_, pos.f_45579_)) {
            current = null;
            return new int[]{0, 0, 0};
        }
        // A fresh Area per call means the per-section openness memo never outlives one tick.
        Area area = new Area(level, pos);
        RandomSource r = level.f_46441_;
        int spent = 0;
        int spent2 = 0;
        int colDone = 0;
        int minY = level.m_141937_();
        // Columns continue while the cell and placement budgets last. The first column ignores
        // time when runAtLeastOne is set.
        while (job.cursor < 256 && (spent < budget) && spent2 < placementBudget
                && (runAtLeastOne && colDone == 0
                    || TickBudget.timeLeft() && System.nanoTime() < deadline)) {
            colDone++;
            long colStarted = System.nanoTime();
            int lx = job.cursor;
            // Example: lx 37 is local x 5, local z 2.
            int gx = pos.m_45604_() + (lx & 15);
            int gz = pos.m_45605_() + (lx >> 4);
            if (job.top[lx] == Integer.MIN_VALUE) {
                job.top[lx] = columnTop(area.chunk(pos.f_45578_, pos.f_45579_), gx, gz, minY);
            }
            int top = job.top[lx];
            int maxD = columnDepth(top, minY);
            int toD = doneDepth(job.toPpm, maxD);
            // Resumes at the depth saved by an interrupted column, or else starts at the depth
            // matching fromPpm. The Y limits passed here are unbounded.
            int[] colResult = column(level, area, gx, gz, top,
                    job.colD >= 0 ? job.colD : doneDepth(job.fromPpm, maxD), toD,
                    Integer.MIN_VALUE, Integer.MAX_VALUE,
                    r, t, deadline, placementBudget - spent2);
            spent += colResult[0];
            spent2 += colResult[1];
            statMaxColNs = Math.max(statMaxColNs, System.nanoTime() - colStarted);
            // A reached depth below toD means the column stopped early, so the cursor stays on it.
            if (colResult[2] < toD) {
                // 列の途中で中断：次回はこの深さから再開
                job.colD = colResult[2];
                break;
            }
            job.cursor++;
            job.colD = -1;
        }
        // Progress is stored only after all 256 columns. An interrupted, abandoned job leaves the
        // attachment at fromPpm.
        if (job.cursor >= 256) {
            if (job.measureTops) rememberTops(level, job);
            OvAttach.setData(area.chunk(pos.f_45578_, pos.f_45579_), ModAttachments.MYCELIUM_SEEP.get(), job.toPpm);
            area.chunk(pos.f_45578_, pos.f_45579_).m_8092_(true);
            current = null;
        }
        return new int[]{spent, spent2, colDone};
    }

    /**
     * 1列を深さfromDからtoDの手前まで進める。空気（または水）に面したセルを汚染し、
     * 汚染済みセルには植物を生やす。
     * @return {処理セル数, 配置数, 到達深さ}
     */
    private static int[] column(ServerLevel level, Area area, int x, int z, int top, int fromD, int toD,
                                int minCellY, int maxCellY, RandomSource r, SporeFieldTable t,
                                long deadline, int placementBudget) {
        // cells counts every depth examined in range, including cells skipped for being enclosed
        // or air.
        int cells = 0;
        int placed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = level.m_141937_();
        boolean water = t.seepWaterFacing();
        boolean heavy = false;
        for (int d = fromD; d < toD; d++) {
            // 配置予算切れ、または重い処理の直後か16セルごとに時間切れなら中断
            if (d > fromD && (placed >= placementBudget
                    || (heavy || ((d - fromD) & 15) == 0) && System.nanoTime() >= deadline)) {
                return new int[]{cells, placed, d};
            }
            heavy = false;
            int y = top - d;
            // Reaching the floor or minCellY ends the column, and the full toD is reported, so the
            // column counts as finished.
            if (y < minY || y < minCellY) {
                break;
            }
            // Cells above maxCellY are skipped without being counted.
            if (y > maxCellY) {
                continue;
            }
            cells++;
            // Section-level prefilter: with no open section nearby, the block itself is never
            // read.
            if (!area.openNear(y, water)) {
                continue;
            }
            BlockState state = area.state(x, y, z);
            // Skips cells where m_60795_ holds or where the fluid-state test that isOpen also uses
            // fails.
            if (state.m_60795_() || !state.m_60819_().m_76178_()) {
                continue;
            }
            // Bit 1 means an open neighbour. Bit 2 means a wet neighbour, and only when water
            // facing is enabled. 0 means enclosed.
            int facing = area.openFacing(x, y, z, water);
            if (facing == 0) {
                continue;
            }
            pos.m_122178_(x, y, z);
            if (OvergrownLayerData.isCorruptedCell(area.chunk(x >> 4, z >> 4), pos, state)) {
                // Already-corrupted cells only get a chance at plants, which needs an open
                // neighbour and m_280555_ to hold.
                if ((facing & 1) != 0 && state.m_280555_() && t.seepPlantShare() > 0.0
                        && r.m_188500_() < t.seepPlantShare()) {
                    BlockPos cell = pos.m_7949_();
                    // Grows now if the grow margin still fits before the deadline; otherwise the
                    // position is queued for a later tick.
                    if (System.nanoTime() + growMarginNs(t) <= deadline) {
                        long growStarted = System.nanoTime();
                        growAt(level, cell, state);
                        statMaxGrowNs = Math.max(statMaxGrowNs, System.nanoTime() - growStarted);
                    } else {
                        deferGrow(cell, t);
                    }
                    statGrowOnOld++;
                    heavy = true;
                }
            } else if (CorruptionRegistry.canCorrupt(level, pos, state)) {
                BlockState corrupted = CorruptionRegistry.corrupt(level, pos, state, r);
                boolean plant = t.seepPlantShare() > 0.0 && r.m_188500_() < t.seepPlantShare();
                // No state change: only the overlay's newly-covered flag decides whether this
                // counts as one corruption and may grow a plant.
                if (CorruptionRegistry.noChange(state, corrupted)) {
                    boolean newlyCovered = OvergrownLayerData.takeNewlyCovered(pos);
                    if (newlyCovered) CorruptionCounter.record(level, 1L);
                    if (plant && newlyCovered) {
                        BlockPos cell = pos.m_7949_();
                        if (System.nanoTime() + growMarginNs(t) <= deadline) {
                            long growStarted = System.nanoTime();
                            growAt(level, cell, state);
                            statMaxGrowNs = Math.max(statMaxGrowNs, System.nanoTime() - growStarted);
                        } else {
                            deferGrow(cell, t);
                        }
                        heavy = true;
                    }
                } else {
                    // A changed state is placed with flag 3 and counts toward the placement
                    // budget. A wet neighbour also triggers underwater plants, and CaveWallCreep
                    // may be seeded by chance.
                    BlockPos cell = pos.m_7949_();
                    long placeStarted = System.nanoTime();
                    CorruptionRegistry.placeCorrupted(level, cell, state, corrupted, 3);
                    if ((facing & 2) != 0) {
                        UnderwaterPlants.grow(level, cell, corrupted);
                    }
                    statMaxPlaceNs = Math.max(statMaxPlaceNs, System.nanoTime() - placeStarted);
                    if (plant) {
                        if (System.nanoTime() + growMarginNs(t) <= deadline) {
                            long growStarted = System.nanoTime();
                            growAt(level, cell, corrupted);
                            statMaxGrowNs = Math.max(statMaxGrowNs, System.nanoTime() - growStarted);
                        } else {
                            deferGrow(cell, t);
                        }
                    }
                    placed++;
                    heavy = true;
                    if (t.seepCreepSeedChance() > 0.0 && r.m_188500_() < t.seepCreepSeedChance()) {
                        CaveWallCreep.seed(level, cell);
                    }
                }
            }
        }
        // The whole range was worked, so the caller advances to the next column.
        return new int[]{cells, placed, toD};
    }

    /** 時間が足りず後回しにした成長の位置 */
    private static final LongArrayFIFOQueue GROW_QUEUE = new LongArrayFIFOQueue();

    private static long growMarginNs(SporeFieldTable t) {
        // Converts the configured margin from milliseconds to nanoseconds.
        return (long) (t.seepGrowMarginMillis() * 1_000_000);
    }

    private static void deferGrow(BlockPos pos, SporeFieldTable t) {
        // The queue is capped at seepGrowQueueMax; positions beyond it are dropped and counted.
        if (GROW_QUEUE.size() < t.seepGrowQueueMax()) {
            GROW_QUEUE.enqueue(pos.m_121878_());
        } else {
            statGrowDropped++;
        }
    }

    private static void growAt(ServerLevel level, BlockPos pos, BlockState state) {
        // Surface plants are tried only when FloorGrowth.tryHorsetail returns false.
        if (!FloorGrowth.tryHorsetail(level, pos)) {
            CorruptionSpreader.growSurfacePlants(level, pos, state,
                    CorruptionSpreader.surfaceGrowthChance(level, pos));
        }
    }

    /** 後回しにした成長を時間内の限り消化する（最初の1件は必ず）。成長させた数を返す */
    private static int drainGrowQueue(ServerLevel level, SporeFieldTable t, long deadline) {
        int grown = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only successful grows raise grown, so skipped entries do not end the loop. It runs past
        // the deadline until one grows or the queue empties; after that, the margin and tick
        // budget apply.
        while (!GROW_QUEUE.isEmpty()
                && (grown == 0 || System.nanoTime() + growMarginNs(t) <= deadline && TickBudget.timeLeft())) {
            pos.m_122188_(GROW_QUEUE.dequeueLong());
            // An entry whose area is not loaded is discarded, not re-queued.
            if (!LoadedChunks.neighbourhoodLoaded(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            // The state is re-read because the cell may have changed since it was queued; air and
            // uncorrupted cells are skipped.
            if (!state.m_60795_() && OvergrownLayerData.isCorruptedCell(level, pos, state)) {
                long growStarted = System.nanoTime();
                growAt(level, pos.m_7949_(), state);
                statMaxGrowNs = Math.max(statMaxGrowNs, System.nanoTime() - growStarted);
                statGrowDeferred++;
                grown++;
            }
        }
        return grown;
    }

    /** 対象チャンクと周囲8チャンクをまとめて読むための窓 */
    private static final class Area {
        final int cx, cz, minSection, sections;
        /**
         * Indexed (dx+1)*3 + (dz+1) with the centre at 4. Entries are null where the chunk source
         * returned none.
         */
        final LevelChunk[] chunks = new LevelChunk[9];
        /** セクションごとの開口判定。0=未判定／1=開口あり／2=なし */
        final byte[] airNear;

        Area(ServerLevel level, ChunkPos pos) {
            cx = pos.f_45578_;
            cz = pos.f_45579_;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    chunks[(dx + 1) * 3 + dz + 1] = level.m_7726_()
                            .m_7131_(cx + dx, cz + dz);
                }
            }
            minSection = level.m_151560_();
            sections = level.m_151559_();
            airNear = new byte[sections];
        }

        LevelChunk chunk(int x, int z) {
            int dx = x - cx;
            int dz = z - cz;
            // Chunk coordinates outside the 3×3 window give null.
            return dx < -1 || dx > 1 || dz < -1 || dz > 1 ? null : chunks[(dx + 1) * 3 + dz + 1];
        }

        /** 窓の外や高さ範囲外は石として扱う */
        BlockState state(int x, int y, int z) {
            LevelChunk chunk = chunk(x >> 4, z >> 4);
            // A missing chunk or an out-of-range section yields Blocks.f_50069_'s default state.
            if (chunk == null) return Blocks.f_50069_.m_49966_();
            int si = (y >> 4) - minSection;
            if (si < 0 || si >= sections) return Blocks.f_50069_.m_49966_();
            LevelChunkSection section = chunk.m_183278_(si);
            // When m_188008_ reports true, the section is not read and Blocks.f_50016_'s default
            // state is returned.
            if (section.m_188008_()) return Blocks.f_50016_.m_49966_();
            return section.m_62982_(x & 15, y & 15, z & 15);
        }

        /** 隣接6面のビット和：空気側に面すれば1、水側に面すれば2 */
        int openFacing(int x, int y, int z, boolean water) {
            // Neighbours across chunk borders are read through the window, so this works on column
            // edges.
            return kind(state(x + 1, y, z), water) | kind(state(x - 1, y, z), water)
                    | kind(state(x, y + 1, z), water) | kind(state(x, y - 1, z), water)
                    | kind(state(x, y, z + 1), water) | kind(state(x, y, z - 1), water);
        }

        private static int kind(BlockState state, boolean water) {
            // Open takes priority over wet, so one neighbour adds at most one bit.
            if (isOpen(state)) return 1;
            return water && isWet(state) ? 2 : 0;
        }

        /** そのセクションか上下・四方の隣接セクションに開口がありうるか */
        boolean openNear(int y, boolean water) {
            // Memoised per section: 0 unknown, 1 open, 2 closed. Checks the centre chunk's section
            // and the ones above and below, plus the same section in the four side chunks;
            // diagonal chunks are not consulted.
            int si = (y >> 4) - minSection;
            if (si < 0 || si >= sections) return false;
            if (airNear[si] == 0) {
                boolean near = hasOpen(chunk(cx, cz), si, water) || hasOpen(chunk(cx, cz), si - 1, water)
                        || hasOpen(chunk(cx, cz), si + 1, water) || hasOpen(chunk(cx + 1, cz), si, water)
                        || hasOpen(chunk(cx - 1, cz), si, water) || hasOpen(chunk(cx, cz + 1), si, water)
                        || hasOpen(chunk(cx, cz - 1), si, water);
                airNear[si] = (byte) (near ? 1 : 2);
            }
            return airNear[si] == 1;
        }

        private boolean hasOpen(LevelChunk chunk, int si, boolean water) {
            if (chunk == null || si < 0 || si >= sections) return false;
            LevelChunkSection section = chunk.m_183278_(si);
            // A section counts as open when m_188008_ holds or m_63002_ accepts the chosen
            // predicate.
            return section.m_188008_() || section.m_63002_(water
                    ? MyceliumSeep::isOpenOrWater : MyceliumSeep::isOpen);
        }
    }

    private static boolean isOpenOrWater(BlockState s) {
        return isOpen(s) || isWet(s);
    }

    static boolean isWet(BlockState s) {
        return s.m_60819_().m_205070_(FluidTags.f_13131_);
    }

    /** 空気、または固体でなく流体も無いブロック */
    static boolean isOpen(BlockState s) {
        return s.m_60795_() || (!s.m_280555_() && s.m_60819_().m_76178_());
    }

    /** 巨大樹の根元（上位32bit=x、下位32bit=z）。tickごとに取り直す */
    private static long[] treeOrigins = new long[0];
    /**
     * The snapshot is refreshed at most once per game tick, however many chunks are planned in it.
     */
    private static long treeOriginsTick = Long.MIN_VALUE;
    /** 巨大樹の根元からseepRootRadius以内のチャンクは進行がseepRootSpeed倍になる */
    static double speedOf(ServerLevel level, ChunkPos pos, SporeFieldTable t) {
        // A speed of 1 or less, or a radius of 0 or less, disables the boost.
        if (t.seepRootSpeed() <= 1 || t.seepRootRadius() <= 0) return 1;
        long now = level.m_46467_();
        if (now != treeOriginsTick) {
            treeOrigins = PhaseData.get(level).giantTreeOriginSnapshot();
            treeOriginsTick = now;
        }
        int cx = pos.m_151390_();
        int cz = pos.m_151393_();
        // Compared as squared distances in long. Example: radius 4 gives 16, and dx 3, dz 2 gives
        // 13, so the boost applies.
        long r = (long) t.seepRootRadius() * t.seepRootRadius();
        for (long tree : treeOrigins) {
            int dx = cx - (int) (tree >> 32);
            int dz = cz - (int) tree;
            // The first matching tree returns, so boosts from several trees do not stack.
            if ((long) dx * dx + (long) dz * dz <= r) return t.seepRootSpeed();
        }
        return 1;
    }

    /** テスト用：チャンクを進められる限り進め、実行したジョブ数を返す */
    public static int runChunkForTests(ServerLevel level, ChunkPos pos, long since, long now) {
        SporeFieldTable t = DesignData.sporeField();
        // The live job is saved and restored in finally, so a test run does not disturb the tick
        // loop.
        Job held = current;
        int spent = 0;
        try {
            // At most 10000 jobs. Each is worked until current changes, and drainGrow false keeps
            // work from starting another job.
            for (int i = 0; i < 10_000; i++) {
                LevelChunk chunk = level.m_7726_()
                        .m_7131_(pos.f_45578_, pos.f_45579_);
                if (chunk == null) {
                    break;
                }
                Job job = planJob(level, chunk, since, now, t);
                if (job == null) {
                    break;
                }
                spent++;
                current = job;
                while (current == job) {
                    work(level, t, false);
                }
            }
            while (!GROW_QUEUE.isEmpty()) {
                // A deadline this far off leaves the queue length as the only bound.
                drainGrowQueue(level, t, Long.MAX_VALUE / 2);
            }
            return spent;
        } finally {
            current = held;
        }
    }

    public static String debugState() {
        // Shows the loaded-chunk count and, for an active job, its chunk, ppm range and column
        // cursor.
        return "loaded " + LOADED.size() + " job " + (current == null ? "-"
                : new ChunkPos(current.key) + " " + current.fromPpm + "→" + current.toPpm
                + " col " + current.cursor);
    }

    /** テスト用：セルが浸食されるかどうかの診断 */
    public static String whyForTests(ServerLevel level, BlockPos pos) {
        // Reports, for one cell, the inputs column uses to decide whether to corrupt it.
        SporeFieldTable t = DesignData.sporeField();
        Area area = new Area(level, new ChunkPos(pos));
        BlockState state = area.state(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        LevelChunk chunk = level.m_46745_(pos);
        return "状態 " + state + " 面 "
                + area.openFacing(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), t.seepWaterFacing())
                + " 区画 " + area.openNear(pos.m_123342_(), t.seepWaterFacing())
                + " canCorrupt " + CorruptionRegistry.canCorrupt(level, pos, state)
                + " 汚染済み " + OvergrownLayerData.isCorruptedCell(chunk, pos, state)
                + " 地表 " + columnTop(chunk, pos.m_123341_(), pos.m_123343_(), level.m_141937_())
                + " 上 " + level.m_8055_(pos.m_7494_());
    }

    /**
     * 0 when the chunk has no attachment.
     */
    public static int progressPpm(LevelChunk chunk) {
        Optional<Integer> live = OvAttach.getExistingData(chunk,
                ModAttachments.MYCELIUM_SEEP.get());
        return live.orElse(0);
    }

    public static int columnTopForStats(LevelChunk chunk, int x, int z, int minY) {
        return columnTop(chunk, x, z, minY);
    }
}
