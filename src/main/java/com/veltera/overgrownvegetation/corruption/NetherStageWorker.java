/*
 * Turns the time since the Nether front reached a chunk into rebuilt ground, done a little on
 * every server tick. tick() rescans the ledger every ringTicks ticks, queuing a stage job for each
 * loaded chunk whose stage has run ahead of its applied ground stage and sorting chunks into the
 * pioneer and heat sets; then runJobs, pioneers and heat run in that order, sharing one block
 * budget held in a one-element array so each sees what the earlier ones spent. A finished job
 * stores its stage in the ledger and, if time has moved on, queues the next stage. clear() empties
 * every queue and forces a rescan on the next tick, and timing counters are kept for perfLine().
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.NetherSpreadTable;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * ネザーの段階を盤面へ当てはめる働き手。{@link NetherLedger} から毎ティック呼ばれる。
 * <ul>
 * <li>先駆け：届いたばかりの段階 1 のチャンクは、前線が広がるように ringTicks ごとに地面を少しずつ覆い、
 * 先住植物に号令を出す。段階 2 に達したら植物の仕上げが済むまで待つ。</li>
 * <li>余熱：先駆けの後は植物（管の樹）の余熱の号令を、段階 3 からは締めの号令として、片付くまで出す。</li>
 * <li>段階の当てはめ：読み込まれたチャンクの段階が地面の段階を超えたら、一段ずつ地面を作り直す
 * （2：覆いと溶岩の殻、3：泥炭と後の覆い、4：湖と池、5：仕上げ）。1 ティックに sectionsPerTick 区画、
 * blocksPerTick ブロックまで。終わったら地面の段階を記録し、植物に知らせる。</li>
 * </ul>
 * 状態は作業の待ち行列だけで、台帳（到達・地面の段階・湖）から作り直せる。
 */
final class NetherStageWorker {

    /** 先駆けの中のチャンク。 */
    private static final LongLinkedOpenHashSet PIONEERS = new LongLinkedOpenHashSet();
    /** 余熱の中のチャンク。 */
    private static final LongLinkedOpenHashSet HEAT = new LongLinkedOpenHashSet();
    /** 段階の当てはめの作業（チャンクキー → 作業）。 */
    private static final Long2ObjectOpenHashMap<Job> JOBS = new Long2ObjectOpenHashMap<>();
    /** 先駆けで次に覆う区画の番号。 */
    private static final Long2IntOpenHashMap PIONEER_SECTION = new Long2IntOpenHashMap();
    /** 先駆けの覆いを最後に進めた時刻。 */
    private static final Long2IntOpenHashMap PIONEER_RING = new Long2IntOpenHashMap();
    /**
     * Game time of the last scan; MIN_VALUE means no scan has happened, so the next tick scans at
     * once.
     */
    private static long lastScan = Long.MIN_VALUE;

    // 計測
    private static long perfTicks, perfNanos, perfMaxNanos, perfBlocks, perfStages, perfLakes;

    /** 一段ぶんの作業：手順の並びとその位置。 */
    private static final class Job {
        /**
         * The stage this job builds; written to data.applied only once every step has run.
         */
        final int stage;
        /**
         * Packed step codes from step(), run in order; cursor is the index of the next one and
         * persists across ticks, so a job stopped by the section or block limit resumes there.
         */
        final IntArrayList steps = new IntArrayList();
        int cursor;

        Job(int stage) {
            this.stage = stage;
        }
    }

    // 手順の種類（下位 8 ビット）と区画の Y（上位）
    private static final int PIONEER = 1, COVER = 2, LATE = 3, CRUST = 4, PEAT = 5, LAKE = 6, PONDS = 7,
            OUTSIDE = 8, CRUST_MATURE = 9, LAKE_MATURE = 10;

    private NetherStageWorker() {
    }

    /**
     * Resets lastScan as well, so the next tick() rebuilds all work from the ledger; the timing
     * counters are left to resetPerf().
     */
    static void clear() {
        PIONEERS.clear();
        HEAT.clear();
        JOBS.clear();
        PIONEER_SECTION.clear();
        PIONEER_RING.clear();
        lastScan = Long.MIN_VALUE;
    }

    /** チャンクに前線が届いた：先駆けを始める。 */
    static void noticeArrival(ServerLevel level, long key) {
        // The set ignores a key already present, and scan() would add a stage 1 chunk anyway, so a
        // repeated arrival changes nothing.
        PIONEERS.add(key);
    }

    /** 覆いの起点から持ち主の列までのいちばん遠い距離（ブロック）。少なくとも frontBlocks。 */
    static int farthest(int[] columns, long origin, int frontBlocks) {
        // ox and oz are the origin's x and z; columns holds x,z pairs, and the i + 1 bound skips a
        // trailing odd value. Squared distances are compared and the root is taken once: origin
        // (0,0) with columns {3,4, 6,8} gives best 100 and radius 10, so frontBlocks 12 returns 12
        // and frontBlocks 8 returns 10. Empty columns return frontBlocks.
        double ox = BlockPos.m_121983_(origin), oz = BlockPos.m_122015_(origin);
        double best = 0;
        for (int i = 0; i + 1 < columns.length; i += 2) {
            double dx = columns[i] - ox, dz = columns[i + 1] - oz;
            best = Math.max(best, dx * dx + dz * dz);
        }
        return Math.max(frontBlocks, (int) Math.ceil(Math.sqrt(best)));
    }

    static void tick(ServerLevel level, NetherLedgerData data, NetherSpreadTable spread, long now) {
        long t0 = System.nanoTime();
        // A one-element array so the called methods can subtract from the same budget.
        int[] budget = {spread.blocksPerTick};
        // Scans on the first tick, once ringTicks ticks have passed, or when now is below lastScan
        // because game time went back, which would otherwise stall scanning until time caught up.
        if (lastScan == Long.MIN_VALUE || now - lastScan >= spread.ringTicks || now < lastScan) {
            lastScan = now;
            scan(level, data, spread, now);
        }
        // Stage jobs spend the budget first; pioneers and heat only run if some is left.
        runJobs(level, data, spread, budget);
        if (budget[0] > 0) pioneers(level, data, spread, now, budget);
        if (budget[0] > 0) heat(level, data, spread, now, budget);
        long dt = System.nanoTime() - t0;
        perfTicks++;
        perfNanos += dt;
        perfMaxNanos = Math.max(perfMaxNanos, dt);
        // Counts the blocks spent; an overspent, negative budget counts as fully spent, so the
        // overshoot itself is not added.
        perfBlocks += spread.blocksPerTick - Math.max(0, budget[0]);
    }

    /** 読み込まれた届いたチャンクの段階を見て、作業・先駆け・余熱の行き先をそろえる。 */
    private static void scan(ServerLevel level, NetherLedgerData data, NetherSpreadTable spread, long now) {
        // Walks every chunk the front has reached, loaded or not.
        for (Long2LongMap.Entry e : data.arrival.long2LongEntrySet()) {
            long key = e.getLongKey();
            int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
            // A null chunk is skipped and gets no new work this scan.
            if (level.m_7726_().m_7131_(cx, cz) == null) continue;
            // The stage follows from the time elapsed since arrival.
            int stage = spread.stageAt(now - e.getLongValue());
            int applied = data.applied.get(key);
            // Only the stage after the applied one is queued: applied 1 with stage 4 queues stage
            // 2, and runJobs queues 3 and then 4 as each finishes. An existing job is kept so its
            // cursor progress is not lost.
            if (stage > applied && !JOBS.containsKey(key)) JOBS.put(key, job(applied + 1, spread));
            // A chunk past stage 1 that is still in PIONEERS is not put into HEAT here; pioneers()
            // moves it once its finish is done.
            if (stage <= 1) {
                PIONEERS.add(key);
            } else if (!PIONEERS.contains(key) && !data.tubes.containsKey(key)) {
                // 再起動後：管の樹が済んでいなければ余熱から続ける
                HEAT.add(key);
            }
        }
    }

    /** 段階 stage を当てはめる手順。 */
    private static Job job(int stage, NetherSpreadTable spread) {
        Job j = new Job(stage);
        // Sections 0 to 7 are walked from 7 down to 0, so the higher sections are rebuilt first.
        int lo = 0, hi = 7;
        switch (stage) {
            // Stage 2 has 17 steps: a pioneer cover and a cover for each of the eight sections,
            // then one crust step; stage 3 also has 17, stage 4 has 2 and stage 5 has 19.
            case 2 -> {
                for (int s = hi; s >= lo; s--) j.steps.add(step(PIONEER, s));
                for (int s = hi; s >= lo; s--) j.steps.add(step(COVER, s));
                j.steps.add(step(CRUST, 0));
            }
            case 3 -> {
                for (int s = hi; s >= lo; s--) j.steps.add(step(COVER, s));
                for (int s = hi; s >= lo; s--) j.steps.add(step(LATE, s));
                j.steps.add(step(PEAT, 0));
            }
            case 4 -> {
                j.steps.add(step(LAKE, 0));
                j.steps.add(step(PONDS, 0));
            }
            case 5 -> {
                for (int s = hi; s >= lo; s--) j.steps.add(step(LATE, s));
                j.steps.add(step(PEAT, 0));
                j.steps.add(step(CRUST_MATURE, 0));
                j.steps.add(step(LAKE_MATURE, 0));
                for (int s = hi; s >= lo; s--) j.steps.add(step(OUTSIDE, s));
            }
            // Any other stage gets an empty job, which runJobs completes at once, recording the
            // stage without spending sections or blocks.
            default -> {
                // 段階 1 の地面は先駆けが少しずつ覆う
            }
        }
        return j;
    }

    private static int step(int kind, int sectionIndex) {
        // Kind in the low 8 bits, section index above: step(COVER, 3) is 3 << 8 | 2 = 770, which
        // runStep splits back into kind 2 and index 3; kinds must stay below 256.
        return sectionIndex << 8 | kind;
    }

    /** 区画番号（0 から）をワールドの区画 Y に直す。 */
    private static int sectionY(ServerLevel level, int index) {
        // The shifts turn block Y into section Y; indices count up from the bottom section and are
        // capped at the top one. If bottomY were 0 and topY 127, sections would run 0 to 7 and
        // index 9 would be clamped to 7.
        int bottom = NetherSurface.bottomY(level) >> 4;
        int top = NetherSurface.topY(level) >> 4;
        return Math.min(top, bottom + index);
    }

    private static void runJobs(ServerLevel level, NetherLedgerData data, NetherSpreadTable spread, int[] budget) {
        // One allowance of steps for all jobs this tick, separate from the block budget.
        int sections = spread.sectionsPerTick;
        long seed = level.m_7328_();
        // The loop stops once either the step allowance or the block budget runs out.
        for (var it = JOBS.long2ObjectEntrySet().iterator(); it.hasNext() && sections > 0 && budget[0] > 0; ) {
            var e = it.next();
            long key = e.getLongKey();
            Job job = e.getValue();
            int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            if (chunk == null) {
                // 読み込まれていなければ捨て、次の見回りで作り直す
                it.remove();
                continue;
            }
            // Owned columns, cover origin and radius are worked out once per chunk and shared by
            // all its steps this tick.
            int[] cols = NetherJitter.ownedColumns(seed, new ChunkPos(key), spread.edgeJitterBlocks, spread.edgeJitterScale);
            long origin = data.coverOriginOf(key);
            int radius = farthest(cols, origin, spread.coverFrontBlocks);
            // Each step uses one of the step allowance whatever it changed, and its block count,
            // with negatives taken as 0, from the budget; a step may overshoot the budget, and the
            // loop stops after it.
            while (job.cursor < job.steps.size() && sections > 0 && budget[0] > 0) {
                int st = job.steps.getInt(job.cursor++);
                budget[0] -= Math.max(0, runStep(level, data, spread, key, job.stage, st, cols, origin, radius, chunk));
                sections--;
            }
            if (job.cursor >= job.steps.size()) {
                // Recording the stage happens before the biome update and the flora notice, and
                // stage 3 and above passes true to the biome update.
                data.applied.put(key, (byte) job.stage);
                data.m_77762_();
                OvergrownBiomeConverter.setNetherStageBiome(level, chunk.m_7697_(), job.stage >= 3);
                perfStages++;
                NetherFloraHooks.stageApplied(level, chunk, job.stage);
                it.remove();
                // 次の段階が待っていれば続けて積む
                long arrival = data.arrivalOf(key);
                // Recomputes the stage from the level's current time, since it may have moved past
                // this job's stage while the job ran over several ticks.
                int stage = spread.stageAt(level.m_46467_() - arrival);
                if (stage > job.stage) JOBS.put(key, job(job.stage + 1, spread));
                // 反復子が壊れないよう、このティックはここまで
                break;
            }
        }
    }

    /** 手順 1 つ。変えたブロック数を返す。 */
    private static int runStep(ServerLevel level, NetherLedgerData data, NetherSpreadTable spread, long key, int stage,
                               int st, int[] cols, long origin, int radius, LevelChunk chunk) {
        // Unpacks the code made by step().
        int kind = st & 0xFF, index = st >>> 8;
        int sy = sectionY(level, index);
        // At least 1, so the lava steps always get a positive cap even when blocksPerTick is 0 or
        // less.
        int max = Math.max(1, spread.blocksPerTick);
        return switch (kind) {
            case PIONEER -> NetherGround.pioneerSection(level, cols, sy, origin, 1.0, radius, spread.coverStage1);
            // Stage 3 and later covers use the stage 3 cover table, earlier ones the stage 1
            // table.
            case COVER -> NetherGround.coverSection(level, cols, sy, stage >= 3 ? spread.coverStage3 : spread.coverStage1,
                    origin, 1.0, radius);
            case LATE -> NetherGround.lateSection(level, cols, sy, spread);
            case PEAT -> NetherGround.peatColumns(level, cols, spread);
            case PONDS -> NetherGround.ponds(level, cols, spread);
            // The lava calls' results are floored at 0, so they never add budget back.
            case CRUST -> Math.max(0, NetherLava.crustRing(level, cols, false, max));
            case CRUST_MATURE -> Math.max(0, NetherLava.crustRing(level, cols, true, max));
            case LAKE, LAKE_MATURE -> lakes(level, data, spread, key, stage, cols, kind == LAKE_MATURE, max);
            // Passes the chunk's section at sy rather than the owned columns.
            case OUTSIDE -> NetherLava.outsideSection(level, chunk, chunk.m_151566_(sy));
            default -> 0;
        };
    }

    /** 湖の縁を固め、湖の水面の数を台帳に足す。初めて湖ができたら植物に知らせる。 */
    private static int lakes(ServerLevel level, NetherLedgerData data, NetherSpreadTable spread, long key, int stage,
                             int[] cols, boolean mature, int max) {
        // Output slot that lakeRing fills with the number of lake surface cells it counted.
        int[] capped = {0};
        int set = NetherLava.lakeRing(level, cols, spread, mature, max, capped);
        if (capped[0] > 0) {
            // Taken before the addition: a chunk with no recorded cells reads as the map's default
            // and counts as getting its first lake now.
            boolean first = data.lakeCells.get(key) <= 0;
            data.lakeCells.addTo(key, capped[0]);
            // The pillar mark follows the running total: with skyPillarLakeCells 40, a chunk at 30
            // that adds 15 reaches 45 and is marked.
            if (data.lakeCells.get(key) >= spread.skyPillarLakeCells) data.pillars.add(key);
            data.m_77762_();
            if (first) {
                perfLakes++;
                int cx = ChunkPos.m_45592_(key), cz = ChunkPos.m_45602_(key);
                // The notice goes to the chunk's centre column one block above the lava surface,
                // with the stage after this one.
                NetherFloraHooks.lakeReady(level, new BlockPos((cx << 4) + 8, NetherLava.surfaceY(level) + 1, (cz << 4) + 8),
                        stage + 1);
            }
        }
        return Math.max(0, set);
    }

    /** 先駆け：段階 1 の間は覆いを少しずつ進めて号令を出し、段階 2 に達したら仕上げを待つ。 */
    private static void pioneers(ServerLevel level, NetherLedgerData data, NetherSpreadTable spread, long now, int[] budget) {
        long seed = level.m_7328_();
        LongArrayList done = new LongArrayList();
        // Iterates a copy, so HEAT can grow and removals are put off until the done loop below.
        for (long key : PIONEERS.toLongArray()) {
            if (budget[0] <= 0) break;
            // Chunks the ledger no longer marks as reached are dropped.
            if (!data.isReached(key)) {
                done.add(key);
                continue;
            }
            LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            // An unloaded chunk stays queued and is tried again next tick.
            if (chunk == null) continue;
            long elapsed = now - data.arrivalOf(key);
            if (spread.stageAt(elapsed) <= 1) {
                // Numbers the ringTicks window now falls in, so cover advances once per window per
                // chunk: with ringTicks 40, ticks 80 to 119 are ring 2.
                int ring = (int) (now / Math.max(1, spread.ringTicks));
                if (PIONEER_RING.getOrDefault(key, Integer.MIN_VALUE) != ring) {
                    PIONEER_RING.put(key, ring);
                    int[] cols = NetherJitter.ownedColumns(seed, new ChunkPos(key), spread.edgeJitterBlocks, spread.edgeJitterScale);
                    long origin = data.coverOriginOf(key);
                    // Share of the way from arrival to stageStartTicks[1], capped at 1, with the
                    // divisor kept at least 1: 300 elapsed ticks of 1200 give 0.25.
                    double fraction = Math.min(1.0, elapsed / (double) Math.max(1L, spread.stageStartTicks[1]));
                    // A new chunk reads the map's default and so starts at section 0.
                    int index = PIONEER_SECTION.get(key);
                    budget[0] -= NetherGround.pioneerSection(level, cols, sectionY(level, index), origin, fraction,
                            farthest(cols, origin, spread.coverFrontBlocks), spread.coverStage1);
                    // Cycles 0 to 7, so after section 7 the cover starts over at 0.
                    PIONEER_SECTION.put(key, (index + 1) % 8);
                }
                // Runs on every tick while in stage 1, not just when the ring changes.
                NetherFloraHooks.pioneerTick(level, chunk, elapsed, budget);
            } else if (NetherFloraHooks.finishPioneer(level, chunk, budget)) {
                done.add(key);
                HEAT.add(key);
            }
        }
        // Also drops the chunk's section and ring counters, so a later arrival starts fresh.
        for (long key : done) {
            PIONEERS.remove(key);
            PIONEER_SECTION.remove(key);
            PIONEER_RING.remove(key);
        }
    }

    /** 余熱：段階 3 からは締めの号令。片付いたら外す。 */
    private static void heat(ServerLevel level, NetherLedgerData data, NetherSpreadTable spread, long now, int[] budget) {
        long seed = level.m_7328_();
        LongArrayList done = new LongArrayList();
        for (long key : HEAT.toLongArray()) {
            if (budget[0] <= 0) break;
            if (!data.isReached(key)) {
                done.add(key);
                continue;
            }
            LevelChunk chunk = level.m_7726_().m_7131_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key));
            if (chunk == null) continue;
            // From stage 3 on, the heat call is the closing one.
            boolean close = spread.stageAt(now - data.arrivalOf(key)) >= 3;
            int[] cols = NetherJitter.ownedColumns(seed, new ChunkPos(key), spread.edgeJitterBlocks, spread.edgeJitterScale);
            // Only a true result in the closing phase removes the chunk; before stage 3 a true
            // result keeps it queued.
            if (NetherFloraHooks.heatTick(level, chunk, cols, close, budget) && close) done.add(key);
        }
        for (long key : done) HEAT.remove(key);
    }

    /**
     * The average is reported as 0 when no tick has been counted, avoiding a division by zero.
     */
    static String perfLine() {
        double ms = perfNanos / 1e6;
        return String.format(Locale.ROOT,
                "%d ティック・%.1f ms(平均 %.3f ms・最大 %.2f ms)・ブロック %d・段階 %d・湖 %d・先駆け %d・余熱 %d・待ち %d・植物の号令 %d 回 %.1f ms(最大 %.2f ms)・植物のブロック %d",
                perfTicks, ms, perfTicks == 0 ? 0.0 : ms / perfTicks, perfMaxNanos / 1e6, perfBlocks, perfStages, perfLakes,
                PIONEERS.size(), HEAT.size(), JOBS.size(), NetherFloraHooks.calls, NetherFloraHooks.nanos / 1e6,
                NetherFloraHooks.maxNanos / 1e6, NetherFloraHooks.blocks);
    }

    /**
     * Also zeroes the flora counters that perfLine() reports.
     */
    static void resetPerf() {
        perfTicks = perfNanos = perfMaxNanos = perfBlocks = perfStages = perfLakes = 0;
        NetherFloraHooks.calls = 0;
        NetherFloraHooks.nanos = 0;
        NetherFloraHooks.maxNanos = 0;
        NetherFloraHooks.blocks = 0;
    }
}
