/*
 * Runs the life of underground fissures on the server level whose key equals Level.f_46428_. Each
 * tick, onLevelTick walks the fissures. Pending ones are resolved: a chunk is scanned for cave
 * floors near a ley line, the floors are route-tested toward a surface mouth, and the fissure is
 * opened as a nest. Open ones corrupt layers around the core, find or reuse a route, grow roots
 * along it with age and spill onto the surface once the fissure reports reaching its mouth; dead
 * ones wither the blocks they placed. Progress is kept on each FissureData.Fissure, while
 * unfinished resolve scans and route searches sit in static maps keyed by fissure id so heavy work
 * spreads over ticks. TickBudget and a shared root budget cap each tick's work, and pump records
 * kept in sync by chunk load, place and break events make fissures move or be dropped when a pump
 * is near.
 */
package com.veltera.overgrownvegetation.corruption.fissure;

import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.CorruptionSpreader;
import com.veltera.overgrownvegetation.corruption.FloorGrowth;
import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.ley.LeyPumpBlock;
import com.veltera.overgrownvegetation.ley.LeyPumpBlockEntity;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.CorruptionCounter;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.field.CaveMouths;
import com.veltera.overgrownvegetation.spore.field.SporeSprouts;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FissureWorld {

    private FissureWorld() {
    }

    /**
     * Dust colour for spore puffs, given as red, green and blue fractions between 0 and 1.
     */
    private static final Vector3f SPORE_GREEN = new Vector3f(0.34f, 0.72f, 0.27f);
    /**
     * Passed as the update flags to every block change this class makes directly.
     */
    private static final int FLAGS = 3;

    /* 処理時間の統計（ナノ秒）。 */
    static long statTickMaxNs, statTickSumNs, statTicks;
    /**
     * statResolveLastNs and statResolveMaxNs cover every resolve call that reaches the floor
     * search, early returns included; statScanMaxNs times only the floor scan and statOpenNs only
     * the latest open call.
     */
    static long statResolveMaxNs, statResolveLastNs, statScanMaxNs, statOpenNs;
    static long statSearchMaxNs, statUpdateMaxNs;
    static long statMeasureMaxNs, statApplyMaxNs;
    /**
     * Counts of ticks whose measureTick phase took over 10 ms and over 1 ms; a 12 ms measure
     * raises both counters.
     */
    static long statMeasureOver10, statMeasureOver1;

    /**
     * Per-tick driver, run only for the level whose key equals Level.f_46428_, only when fissures
     * exist and only when TickBudget lets the UNDERGROUND_FISSURE job start. work sums the units
     * done and is handed to TickBudget.end, which runs in the finally block even if a step throws.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        FissureData data = FissureData.get(level);
        if (data.fissures().isEmpty()) {
            return;
        }
        //TickBudgetに従う
        if (!TickBudget.mayStart(PerfJob.UNDERGROUND_FISSURE)) {
            return;
        }
        long spent = TickBudget.begin();
        int work = 0;
        try {
            FissureTable t = DesignData.fissure();
            long now = PhaseData.clockNow(level);
            long gt = level.m_46467_();
            // One root budget is shared by every fissure this tick: grow calls draw it down in
            // list order, and once it reaches zero the loop stops, so fissures later in the list
            // wait for a later tick.
            int rootBudget = Math.max(1, t.roots.cellsPerTick);

            // Iterates over a copy because resolve can call data.remove through relocate while the
            // loop is running.
            for (FissureData.Fissure f : List.copyOf(data.fissures())) {
                switch (f.state) {
                    case PENDING -> {
                        //20tickに一回決めるが、ジョブが途中の亀裂はそのつど進める
                        if (t.enabled && ((gt + f.id) % 20 == 0 || JOBS.containsKey(f.id))) {
                            resolve(level, data, f);
                            work++;
                        }
                    }
                    case OPEN -> {
                        if (!t.enabled) {
                            break;
                        }
                        // Math.max keeps a zero or negative interval from dividing by zero; the
                        // same guard recurs for each configured divisor in this class.
                        if ((gt + f.id) % Math.max(1, t.ledger.intervalTicks) == 0) {
                            long s = System.nanoTime();
                            work += 1 + FissureLedger.update(level, data, f, now);
                            statUpdateMaxNs = Math.max(statUpdateMaxNs, System.nanoTime() - s);
                        }
                        if ((gt + f.id) % 20 == 0) {
                            work += FissureLedger.formBorers(level, data, f);
                        }
                        // The units grow reports are both subtracted from the shared root budget
                        // and added to work.
                        int used = grow(level, data, f, now, rootBudget);
                        rootBudget -= used;
                        work += used;
                        // overflow is given at least one unit even when grow has spent the whole
                        // root budget.
                        if (f.reachedMouth()) {
                            work += overflow(level, data, f, now, Math.max(1, rootBudget));
                        }
                        // A puffTicks of zero or less turns the periodic small puff off; the
                        // positive check also keeps the modulo from dividing by zero.
                        if (t.omen.puffTicks > 0 && (gt + f.id) % t.omen.puffTicks == 0) {
                            puff(level, f, false);
                        }
                    }
                    // Dead fissures still refresh the ledger on the same interval and turn their
                    // placed blocks to the withered look a few per tick.
                    case DEAD -> {
                        if ((gt + f.id) % Math.max(1, t.ledger.intervalTicks) == 0) {
                            work += FissureLedger.update(level, data, f, now);
                        }
                        work += witherSome(level, data, f, t.roots.witherPerTick);
                    }
                    default -> {
                    }
                }
                // Runs for every fissure in the loop whatever its state, pending ones included.
                work += FissureLedger.witherBorers(level, data, f, t.roots.witherPerTick);
                // The break ends only the fissure loop; measure, apply and drain below still run
                // if time is left.
                if (rootBudget <= 0 || !TickBudget.timeLeft()) {
                    break;
                }
            }
            // Only the measure phase is timed on its own; statApplyMaxNs covers apply and drain
            // together.
            long m0 = System.nanoTime();
            if (TickBudget.timeLeft()) {
                work += FissureLedger.measureTick(level, data);
            }
            long measured = System.nanoTime();
            statMeasureMaxNs = Math.max(statMeasureMaxNs, measured - m0);
            if (measured - m0 > 10_000_000L) {
                statMeasureOver10++;
            }
            if (measured - m0 > 1_000_000L) {
                statMeasureOver1++;
            }
            if (TickBudget.timeLeft()) {
                work += FissureLedger.applyTick(level, data, now);
            }
            if (TickBudget.timeLeft()) {
                // drain gets an absolute deadline 2 ms after this moment.
                work += FissureLook.drain(System.nanoTime() + 2_000_000L);
            }
            statApplyMaxNs = Math.max(statApplyMaxNs, System.nanoTime() - measured);
        } finally {
            // Ticks that did no work are left out of the statistics, so statTickSumNs / statTicks
            // is the mean over working ticks.
            if (work > 0) {
                long dt = System.nanoTime() - spent;
                statTickMaxNs = Math.max(statTickMaxNs, dt);
                statTickSumNs += dt;
                statTicks++;
            }
            TickBudget.end(PerfJob.UNDERGROUND_FISSURE, spent, work);
        }
    }

    /** 保留中の亀裂の床を決めて開く。結果を文字列で返す。 */
    public static String resolve(ServerLevel level, FissureData data, FissureData.Fissure f) {
        // Returns a status text: "not pending", a "wait:" text while work is spread over ticks,
        // "moved:" or "dropped:" from relocate, or "opened". The tick loop ignores the text.
        if (f.state != FissureData.State.PENDING) {
            return "not pending";
        }
        // Block to chunk coordinates by dropping four bits: x = -1 gives chunk -1 and x = 31 gives
        // chunk 1.
        int cx = f.x >> 4;
        int cz = f.z >> 4;
        // All nine chunks around the planned spot must be present before any scan, since floors,
        // pumps and routes read them directly.
        if (!neighbourhoodReady(level, cx, cz)) {
            return "wait: 読み込まれていない";
        }
        //周りのチャンクの汲み上げ器を覚え直す
        FissureTable t = DesignData.fissure();
        // Chunk radius of the pump refresh: pumpClearBlocks 40 gives 40 >> 4 = 2, plus 1, so a 7
        // by 7 chunk square is refreshed. Chunks that are not present are skipped.
        int reach = (t.plan.pumpClearBlocks >> 4) + 1;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                LevelChunk c = level.m_7726_().m_7131_(cx + dx, cz + dz);
                if (c != null) {
                    rememberPumps(level, data, c);
                }
            }
        }
        // Because the records were just refreshed, this check uses the current pumps of the nearby
        // loaded chunks rather than old records.
        if (FissurePlanner.nearKnownPump(data, f.x, f.z)) {
            return relocate(level, data, f, "汲み上げ器が近い");
        }
        //床集めは重いので座標ごとに一度だけ
        long s = System.nanoTime();
        try {
            ResolveJob job = JOBS.get(f.id);
            // A job built for other coordinates belongs to a site the fissure has since left
            // through relocate, so it is rebuilt; relocate does not clear JOBS on the move path.
            if (job == null || job.x != f.x || job.z != f.z) {
                long s2 = System.nanoTime();
                job = new ResolveJob(f.x, f.z, caveFloors(level, cx, cz, f.seed));
                statScanMaxNs = Math.max(statScanMaxNs, System.nanoTime() - s2);
                if (job.floors.isEmpty()) {
                    JOBS.remove(f.id);
                    return relocate(level, data, f, "洞窟が無い");
                }
                JOBS.put(f.id, job);
                // When mouth routes are preferred, this call ends after the scan, so the scan and
                // the first route search land on different ticks. Without that preference the call
                // falls through and opens on floor 0 at once.
                if (t.cave.preferMouth) {
                    return "wait: 洞窟の床を集めた(" + job.floors.size() + ")";
                }
            }

            BlockPos mouth = null;
            FissureData.Fissure tried = null;
            // Each call tests at most one floor; job.next is the index of the floor under test and
            // advances only when its search finishes.
            if (t.cave.preferMouth && job.next < job.floors.size()) {
                //1床ぶんのA*を続きから進める。切れたら帰る
                if (job.search == null) {
                    job.search = new RouteSearch(level,
                            BlockPos.m_122022_(job.floors.getLong(job.next)));
                }
                long s2 = System.nanoTime();
                // step expands at most searchPerTick cells and keeps its open set inside
                // job.search, so an unfinished search continues on the next call.
                boolean done = job.search.step(level, Math.max(1, t.roots.searchPerTick));
                statSearchMaxNs = Math.max(statSearchMaxNs, System.nanoTime() - s2);
                if (!done) {
                    return "wait: 口に届くか試している(" + (job.next + 1) + "/" + job.floors.size() + ")";
                }
                // The candidate fissure only receives the route from applyTo; its id, seed and
                // last argument are zero and it is never added to data.
                long best = job.floors.getLong(job.next++);
                //形だけの亀裂を作って経路を写す
                FissureData.Fissure cand = new FissureData.Fissure(0,
                        BlockPos.m_121983_(best), BlockPos.m_122015_(best), 0, 0L);
                cand.floor = BlockPos.m_122022_(best);
                job.search.applyTo(cand);
                job.search = null;

                // A route is weak when it reaches a mouth in fewer than minMouthRoute cells: with
                // minMouthRoute 12, a 9-cell mouth route is rejected and a 20-cell one is taken at
                // once.
                boolean weak = cand.routeHitsMouth
                        && cand.route.length < t.cave.minMouthRoute;
                if (cand.routeHitsMouth && !weak) {
                    mouth = cand.floor;
                    tried = cand;
                } else {
                    // The first floor whose route is not weak becomes the fallback, whether or not
                    // that route reached a mouth; weak floors are never kept.
                    if (!weak && job.fallback == Long.MIN_VALUE) {
                        job.fallback = best;
                    }
                    // Remaining floors are tried on later calls; the progress count here already
                    // includes the floor just finished.
                    if (job.next < job.floors.size()) {
                        return "wait: 口に届くか試している(" + (job.next) + "/" + job.floors.size() + ")";
                    }
                }
            }
            // Choice once the searching has stopped: without mouth preference the best-ranked
            // floor is used, otherwise the fallback; with neither, the fissure is relocated.
            if (mouth == null) {
                if (!t.cave.preferMouth) {
                    mouth = BlockPos.m_122022_(job.floors.getLong(0));
                } else if (job.fallback != Long.MIN_VALUE) {
                    mouth = BlockPos.m_122022_(job.fallback);
                } else {
                    JOBS.remove(f.id);
                    return relocate(level, data, f, "洞窟の入口に近すぎる");
                }
            }
            // The job is dropped on every path from here on.
            JOBS.remove(f.id);
            // The chosen floor can lie anywhere in the same chunk, so the pump distance is checked
            // again at its own x and z.
            if (FissurePlanner.nearKnownPump(data, mouth.m_123341_(), mouth.m_123343_())) {
                return relocate(level, data, f, "汲み上げ器が近い");
            }
            long s3 = System.nanoTime();
            open(level, data, f, mouth);
            statOpenNs = System.nanoTime() - s3;
            // Only a route found during resolve is copied here; without one, grow searches for a
            // route itself once the nest is done, as it does whenever route is null.
            if (tried != null) {
                f.route = tried.route;
                f.routeHitsMouth = tried.routeHitsMouth;
                FissureLedger.markRoute(data, f.route, f.routeHitsMouth);
                data.changed();
            }
            return "opened";
        } finally {
            statResolveLastNs = System.nanoTime() - s;
            statResolveMaxNs = Math.max(statResolveMaxNs, statResolveLastNs);
        }
    }

    /** resolve()をtickをまたいで続きから進めるための状態。 */
    private static final class ResolveJob {
        /**
         * Coordinates the floors were scanned for; resolve compares them with the fissure's
         * coordinates to notice a move.
         */
        final int x, z;
        /**
         * Packed floor positions in caveFloors order, best first.
         */
        final LongArrayList floors;
        /**
         * Index of the floor currently, or next, under route search.
         */
        int next;
        /**
         * Packed fallback floor; Long.MIN_VALUE means none has been chosen yet.
         */
        long fallback = Long.MIN_VALUE;
        /** 今の床の経路探索（続きから進める）。 */
        @Nullable RouteSearch search;

        ResolveJob(int x, int z, LongArrayList floors) {
            this.x = x;
            this.z = z;
            this.floors = floors;
        }
    }

    /**
     * Unfinished resolve work by fissure id. It lives only in this static map, not in FissureData,
     * and an entry is removed when its fissure opens, is dropped or has no floors.
     */
    private static final Int2ObjectOpenHashMap<ResolveJob> JOBS = new Int2ObjectOpenHashMap<>();

    /** 亀裂ごとのgrowの経路探索。 */
    private static final Int2ObjectOpenHashMap<RouteSearch> GROW_SEARCH =
            new Int2ObjectOpenHashMap<>();

    /** 取り消し／場所替えの共通部分。 */
    private static String relocate(ServerLevel level, FissureData data,
            FissureData.Fissure f, String reason) {
        // Every attempt is counted, and once relocations exceeds maxRelocations no new site is
        // sought: with maxRelocations 3, the call that raises the count to 4 drops the fissure.
        FissureTable t = DesignData.fissure();
        f.relocations++;
        int[] site = f.relocations > t.plan.maxRelocations
                ? null : FissurePlanner.chooseSite(level, data, level.m_213780_(), f.id);
        // Dropping removes the fissure and its job, refunds whatever was paid for it through
        // ForestDirector, and leaves a note with the amount.
        if (site == null) {
            data.remove(f.id);
            JOBS.remove(f.id);
            if (f.paid > 0) {
                ForestDirector.get(level).refund(level, f.paid);
            }
            ForestDirector.get(level).note(String.format(Locale.ROOT,
                    "亀裂 #%d を取り消した(%s。%.0f 戻した)", f.id, reason, f.paid));
            return "dropped: " + reason;
        }
        // Moving keeps the fissure PENDING at the new site and restarts its planned time, so the
        // omen window in open is measured from the move.
        f.x = site[0];
        f.z = site[1];
        f.plannedAt = PhaseData.clockNow(level);
        data.changed();
        return "moved: " + reason;
    }

    //開く

    /** 周りの3x3チャンクが読み込まれているか。 */
    static boolean neighbourhoodReady(ServerLevel level, int cx, int cz) {
        // Returns false at the first of the nine chunks around (cx, cz) for which m_7131_ gives
        // null.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.m_7726_().m_7131_(cx + dx, cz + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 地脈の線に寄った洞窟の床を集める。 */
    static LongArrayList caveFloors(ServerLevel level, int cx, int cz, int seed) {
        // Default form, which keeps only floors near a ley line.
        return caveFloors(level, cx, cz, seed, true);
    }

    static LongArrayList caveFloors(ServerLevel level, int cx, int cz, int seed,
            boolean nearLine) {
        // With preferMouth, up to mouthTries floors are collected for route testing; otherwise one
        // floor is enough. At most 64 candidates are examined.
        FissureTable t = DesignData.fissure();
        return caveFloors(level, cx, cz, seed, nearLine,
                Math.max(1, t.cave.preferMouth ? t.cave.mouthTries : 1), 64);
    }

    /**
     * 床探しの本体。スコア順に最大cap個の候補を調べ、互いに6ブロック以上離れた
     * 良い床をlimit個まで返す。
     */
    static LongArrayList caveFloors(ServerLevel level, int cx, int cz, int seed,
            boolean nearLine, int limit, int cap) {
        // Candidates arrive sorted by rank with step 1, so every column of the chunk is
        // considered.
        long[] scored = caveCandidates(level, cx, cz, seed, nearLine, 1);
        LongArrayList floors = new LongArrayList();
        int checks = 0;
        for (long packed : scored) {
            // checks counts each candidate looked at, accepted or not, so cap bounds the flood
            // fills too. With limit 3 and cap 64, the loop ends at the third accepted floor or the
            // 64th candidate.
            if (checks++ >= cap || floors.size() >= limit) {
                break;
            }
            BlockPos pos = BlockPos.m_122022_(packed);
            boolean crowded = false;
            for (LongIterator it = floors.iterator(); it.hasNext();) {
                // A candidate closer than 6 blocks to any floor already accepted is skipped, with
                // 36 being the squared distance. This cheap test runs before the flood fill in
                // goodFloor.
                if (pos.m_123331_(BlockPos.m_122022_(it.nextLong())) < 36.0) {
                    crowded = true;
                }
            }
            if (!crowded && goodFloor(level, pos)) {
                floors.add(packed);
            }
        }
        return floors;
    }

    /** 亀裂になれる床かの足切り。 */
    static boolean goodFloor(ServerLevel level, BlockPos pos) {
        // A floor must not see the sky, must lie outside every ring ward's guard, and must connect
        // to at least minAir passable cells, with the count limited by airScanCap.
        FissureTable t = DesignData.fissure();
        return !skyOpen(level, pos) && !RingWards.guarded(level, pos)
                && countAir(level, pos, t.cave.airScanCap) >= t.cave.minAir;
    }

    /** チャンク内の洞窟の床の候補を、線からの距離と揺らぎの和の小さい順に返す。 */
    static long[] caveCandidates(ServerLevel level, int cx, int cz, int seed,
            boolean nearLine, int step) {
        FissureTable t = DesignData.fissure();
        // Returns an empty array when the chunk is not present.
        LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
        if (chunk == null) {
            return new long[0];
        }
        long worldSeed = level.m_7328_();
        // Floors are sought only from floorMargin blocks above the world's lowest y up to minDepth
        // blocks below the column's ground top.
        int floorY = level.m_141937_() + t.cave.floorMargin;
        LongArrayList floors = new LongArrayList();
        DoubleArrayList rank = new DoubleArrayList();
        //順位の揺らぎをseedで決定的にする
        RandomSource r = RandomSource.m_216335_(seed ^ 0x5f155e7dL);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // step samples every st-th column on both axes; step 4 would look at 16 of the 256
        // columns.
        int st = Math.max(1, step);
        for (int ox = 0; ox < 16; ox += st) {
            for (int oz = 0; oz < 16; oz += st) {
                int x = (cx << 4) + ox;
                int z = (cz << 4) + oz;
                //線からの距離をスコアに入れる。
                double lineDist = nearLine ? LeyLines.distanceToLine(worldSeed, x, z) : 0;
                // Columns farther than lineBlocks from the line are skipped. Without nearLine
                // every distance is 0, so the test passes whenever lineBlocks is not negative.
                if (lineDist > t.plan.lineBlocks) {
                    continue;
                }
                int surface = CaveMouths.groundTop(chunk, x,
                        chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ox, oz),
                        z, level.m_141937_());
                //固体の上の空気を床とみなす
                boolean wasFloor = false;
                // One column can yield several floors, one for each air cell directly above a cell
                // that passed the floor test.
                for (int y = floorY; y <= surface - t.cave.minDepth; y++) {
                    m.m_122178_(x, y, z);
                    BlockState s = chunk.m_8055_(m);
                    boolean air = s.m_60795_();
                    if (air && wasFloor) {
                        floors.add(m.m_121878_());
                        // The rank is the line distance plus a jitter under 2 blocks: a floor 3.0
                        // from the line always comes before one at 5.5, while floors at 3.0 and
                        // 4.0 may swap.
                        rank.add(lineDist + r.m_188500_() * 2.0);
                    }
                    // The test applied to the cell below: not air, free of fluid by the same check
                    // groundAt uses, and m_280555_ true.
                    wasFloor = !air && s.m_60819_().m_76178_() && s.m_280555_();
                }
            }
        }
        //スコア順へ並べ替える
        int n = floors.size();
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        IntArrays.quickSort(idx, (a, b) -> Double.compare(rank.getDouble(a), rank.getDouble(b)));
        long[] out = new long[n];
        for (int i = 0; i < n; i++) {
            out[i] = floors.getLong(idx[i]);
        }
        return out;
    }

    /**
     * 亀裂を置く床を選ぶ。口まで経路が届く床を優先し、
     * 届く床が無ければ短すぎない経路を持つ最初の床で妥協する。
     */
    @Nullable
    public static BlockPos findCaveFloor(ServerLevel level, int cx, int cz, int seed) {
        // Same choice rule as resolve, but each route search runs to completion within this one
        // call.
        LongArrayList floors = caveFloors(level, cx, cz, seed);
        if (floors.isEmpty()) {
            return null;
        }
        FissureTable.Cave t = DesignData.fissure().cave;
        if (!t.preferMouth) {
            return BlockPos.m_122022_(floors.getLong(0));
        }
        BlockPos fallback = null;
        for (LongIterator it = floors.iterator(); it.hasNext();) {
            long packed = it.nextLong();
            FissureData.Fissure probe =
                    new FissureData.Fissure(0, BlockPos.m_121983_(packed), BlockPos.m_122015_(packed), 0, 0L);
            probe.floor = BlockPos.m_122022_(packed);
            buildRoute(level, probe);
            //短すぎる経路で口に届いても採らない
            boolean thin = probe.routeHitsMouth && probe.route.length < t.minMouthRoute;
            if (probe.routeHitsMouth && !thin) {
                return probe.floor;
            }
            // The fallback is the first floor whose route is not too short, routes that stop
            // before a mouth included. Null comes back when every floor had a too-short mouth
            // route.
            if (!thin && fallback == null) {
                fallback = probe.floor;
            }
        }
        return fallback;
    }

    /** 通れるセルを数える。上限に達した時点で打ち切る。 */
    static int countAir(ServerLevel level, BlockPos origin, int cap) {
        // Breadth-first flood over the six face neighbours from origin; the origin is counted even
        // if it is not passable itself.
        LongOpenHashSet seen = new LongOpenHashSet();
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        queue.enqueue(origin.m_121878_());
        seen.add(origin.m_121878_());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The cap is checked before each cell is expanded, and one expansion can add up to six
        // cells, so the result can exceed cap by up to five.
        while (!queue.isEmpty() && seen.size() < cap) {
            long cell = queue.dequeueLong();
            for (Direction d : Direction.values()) {
                m.m_122188_(cell).m_122173_(d);
                long n = m.m_121878_();
                if (!seen.contains(n) && passable(level, m)) {
                    seen.add(n);
                    queue.enqueue(n);
                }
            }
        }
        return seen.size();
    }

    /**
     * A cell is passable when it lies inside the build height and in a present chunk, and is
     * either air or both m_247087_ and free of fluid; && binds tighter than ||.
     */
    static boolean passable(ServerLevel level, BlockPos pos) {
        if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()) {
            return false;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState s = chunk.m_8055_(pos);
        return s.m_60795_() || s.m_247087_() && s.m_60819_().m_76178_();
    }

    /**
     * The nest is built from a random source seeded with the fissure's seed, which also decides
     * the axis. placeWithCore records the placed blocks in f.placed and returns the core position.
     */
    public static void open(ServerLevel level, FissureData data, FissureData.Fissure f, BlockPos pos) {
        FissureTable t = DesignData.fissure();
        RandomSource r = RandomSource.m_216335_(f.seed);
        Direction.Axis axis = r.m_188499_() ? Direction.Axis.X : Direction.Axis.Z;
        f.core = FissureLook.placeWithCore(level, FissureLook.NEST.build(pos, axis, r, t.nest), f.placed);
        f.floor = pos.m_7949_();
        f.state = FissureData.State.OPEN;
        // Keeping openedAt no later than plannedAt makes grow count root age from the planned
        // time: planned at 1000 and opened at 1500, roots grow as if opened at 1000.
        long now = PhaseData.clockNow(level);
        //開いた時刻は予定時刻より後にしない
        f.openedAt = Math.min(now, f.plannedAt);

        // The chunk's known marker is set to 2 only while it still reads 0, so a value set earlier
        // is kept.
        long key = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (data.known(key) == 0) {
            data.setKnown(key, (byte) 2, null);
        }
        data.changed();

        ForestDirector.get(level).note(String.format(Locale.ROOT,
                "亀裂 #%d が開いた(%s)", f.id, pos.m_123344_()));

        //予兆の時間窓を過ぎていれば音も煙も出さない
        if (now - f.plannedAt > t.omen.windowTicks) {
            return;
        }
        // The rumble goes only to players who are underground and within puffRange; a volume of 0
        // or less skips the sound.
        if (t.omen.rumbleVolume > 0f) {
            var opened = ModSounds.EARTHQUAKE_FISSURE.getDelegate();
            for (ServerPlayer p : level.m_6907_()) {
                if (!FissureWorld.underground(level, p)) {
                    continue;
                }
                if (p.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                        > (double) t.omen.puffRange * t.omen.puffRange) {
                    continue;
                }
                // Pitch is fixed at 1.35, and the packet's seed comes from the level's random
                // source.
                p.f_8906_.m_9829_(new ClientboundSoundPacket(
                        opened, SoundSource.HOSTILE,
                        pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                        t.omen.rumbleVolume, 1.35f, level.m_213780_().m_188505_()));
            }
        }
        // The burst puff follows the sound under the same omen window, even when the rumble is
        // turned off.
        puff(level, f, true);
    }

    /** 床から胞子の煙を出す。近くの地下にいるプレイヤーにだけ送る。 */
    static void puff(ServerLevel level, FissureData.Fissure f, boolean burst) {
        // Nothing is sent while the fissure has no floor.
        if (f.floor == null) {
            return;
        }
        int r = DesignData.fissure().omen.puffRange;
        double x = f.floor.m_123341_() + 0.5;
        double y = f.floor.m_123342_() + 0.2;
        double z = f.floor.m_123343_() + 0.5;
        for (ServerPlayer p : level.m_6907_()) {
            if (!FissureWorld.underground(level, p)) {
                continue;
            }
            if (p.m_20275_(x, y, z) > (double) r * r) {
                continue;
            }
            // A burst sends 60 larger dust particles in a taller spread plus 20 of a second
            // particle type; the periodic puff sends 4 smaller ones.
            level.m_8624_(p, new DustParticleOptions(SPORE_GREEN, burst ? 1.6f : 1.0f),
                    false, x, y, z, burst ? 60 : 4, 0.8, burst ? 1.5 : 0.4, 0.8, 0.02);
            if (burst) {
                level.m_8624_(p, ParticleTypes.f_123755_, false, x, y, z, 20, 0.6, 0.3, 0.6, 0.02);
            }
        }
    }

    /** 目の位置が空の下に出ていないか。 */
    static boolean underground(ServerLevel level, ServerPlayer p) {
        // A player counts as underground when the block at the eye position does not see the sky;
        // since skyOpen is false for a chunk that is not present, such a player counts as
        // underground too.
        return !skyOpen(level, BlockPos.m_274446_(p.m_146892_()));
    }

    // ────────────────────────────────────────────────────────────────
    // 成長
    // ────────────────────────────────────────────────────────────────

    /**
     * 芯のまわりを層ごとに腐らせ、次に床から口への経路を探し、
     * 時間に応じて経路に沿って根を伸ばす。処理した数を返す。
     */
    public static int grow(ServerLevel level, FissureData data, FissureData.Fissure f, long now, int budget) {
        // Phases run in order, each finishing before the next: nest layers, then the route search,
        // then root cells. The nest phase returns after one layer, and the route phase returns
        // while its search is unfinished.
        FissureTable t = DesignData.fissure();
        if (f.state != FissureData.State.OPEN || f.floor == null || f.core == null) {
            return 0;
        }
        // Root age in ticks after the delay, with 24000 ticks per day: rootDelayDays 0.5 makes
        // roots wait 12000 ticks after openedAt.
        long rootAge = now - f.openedAt - (long) (t.nest.rootDelayDays * 24000.0);
        if (rootAge < 0) {
            return 0;
        }
        int cx = f.floor.m_123341_() >> 4;
        int cz = f.floor.m_123343_() >> 4;
        if (!neighbourhoodReady(level, cx, cz)) {
            return 0;
        }
        int done = 0;

        if (!f.nestSpread) {
            //芯のまわりを1tickに1層ずつ腐らせる
            int r = t.nest.spreadRadius;
            corruptLayer(level, f.core, r, f.nestLayer - r, t.roots.plantShare);
            f.nestLayer++;
            if (f.nestLayer > 2 * r) {
                f.nestSpread = true;
            }
            data.changed();
            // One layer costs one unit regardless of the budget.
            return done + 1;
        }

        // A route already copied in by resolve skips this search.
        if (f.route == null) {
            // The search is kept per fissure id between ticks and dropped once it has been
            // applied.
            RouteSearch search = GROW_SEARCH.computeIfAbsent(f.id,
                    id -> new RouteSearch(level, f.floor));
            if (!search.step(level, Math.max(1, t.roots.searchPerTick))) {
                return done + 1;
            }
            search.applyTo(f);
            GROW_SEARCH.remove(f.id);
            FissureLedger.markRoute(data, f.route, f.routeHitsMouth);
            data.changed();
            done++;
        }

        // Cells due grow with age: with ticksPerCell 200 and a root age of 1000, 5 cells are due,
        // never more than the route length.
        long due = Math.min(f.route.length,
                rootAge / Math.max(1, t.roots.ticksPerCell));
        // The route unit already counted in done also counts against budget.
        while (f.grown < due && done < budget) {
            BlockPos target = BlockPos.m_122022_(f.route[f.grown]);
            // A route cell that is unloaded or guarded halts growth without advancing grown, so
            // the same cell is retried on a later call.
            if (level.m_7726_().m_7131_(target.m_123341_() >> 4, target.m_123343_() >> 4) == null
                    || RingWards.guarded(level, target)) {
                break;
            }
            // The root block goes on the cell rootHost picks for the target, if there is one and
            // it is not guarded; the corruption around the route cell happens either way.
            BlockPos cell = FissureLook.rootHost(level, target);
            if (cell != null && !RingWards.guarded(level, cell)) {
                level.m_7731_(cell, FissureLook.state(FissureLook.Part.ROOT), FLAGS);
                f.placed.add(cell.m_121878_());
            }
            corruptAround(level, target, t.roots.corruptRadius, t.roots.plantShare);
            f.grown++;
            done++;
            data.changed();
        }
        return done;
    }

    /** 経路探索を最後まで一度に回す。 */
    static void buildRoute(ServerLevel level, FissureData.Fissure f) {
        // Loops step until the search reports done, which happens at the latest once searchCells
        // cells have been expanded.
        RouteSearch search = new RouteSearch(level, f.floor);
        while (!search.step(level, Integer.MAX_VALUE)) {
        }
        search.applyTo(f);
    }

    /** tickをまたいで続きから進めるA*。口か、地表に最も近いセルまでの経路を作る。 */
    static final class RouteSearch {
        final long start;
        /**
         * Maps each reached cell to the cell it was reached from; the start maps to itself so the
         * walk in applyTo stops there.
         */
        final Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
        /**
         * Steps from start. Missing cells read Integer.MAX_VALUE, so any first visit counts as an
         * improvement.
         */
        final Long2IntOpenHashMap gScore = new Long2IntOpenHashMap();
        /**
         * Entries are {priority, steps, cell}. The lowest priority wins, and on a tie the entry
         * with more steps comes first.
         */
        final PriorityQueue<long[]> open = new PriorityQueue<>((a, b) ->
                a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(b[1], a[1]));
        /**
         * Packed mouth cell, or Long.MIN_VALUE until one is found.
         */
        long mouth = Long.MIN_VALUE;
        /**
         * best is the expanded cell nearest the surface, and bestH is its depth.
         */
        long best;
        int bestH;
        int expanded;
        boolean done;

        RouteSearch(ServerLevel level, BlockPos origin) {
            this.start = origin.m_121878_();
            gScore.defaultReturnValue(Integer.MAX_VALUE);
            parent.put(start, start);
            gScore.put(start, 0);
            this.best = start;
            this.bestH = toSurface(level, start);
            // Priority is steps plus 1.5 times the depth below the surface, which pulls the search
            // upward: a cell 10 deep after 4 steps gets 4 + 15 = 19.
            open.add(new long[]{(long) (1.5 * bestH), 0, start});
        }

        /** 最大budgetセルぶん進める。探索が終わればtrue。 */
        boolean step(ServerLevel level, int budget) {
            if (done) {
                return true;
            }
            FissureTable.Roots t = DesignData.fissure().roots;
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // The loop body runs budget times, and stale entries use up budget like real
            // expansions.
            for (int i = 0; i++ < budget;) {
                // Reaching searchCells ends the search with best as the tip.
                if (open.isEmpty() || expanded >= t.searchCells) {
                    done = true;
                    return true;
                }
                long[] entry = open.poll();
                long cell = entry[2];
                int dist = (int) entry[1];
                //遅延削除。同じセルが戻ってくる
                if (dist != gScore.get(cell)) {
                    continue;
                }
                expanded++;
                // The start itself is never taken as a mouth, even if it passes isMouth.
                if (cell != start && isMouth(level, m.m_122188_(cell))) {
                    mouth = cell;
                    done = true;
                    return true;
                }
                int h = toSurface(level, cell);
                //地表に最も近いセルを覚えておく。同じ深さなら遠い方
                if (h < bestH || h == bestH && dist > gScore.get(best)) {
                    bestH = h;
                    best = cell;
                }
                // Cells at maxLength steps are still checked as mouth or best but are not
                // expanded, so routes hold at most maxLength + 1 cells.
                if (dist >= t.maxLength) {
                    continue;
                }
                for (Direction d : Direction.values()) {
                    m.m_122188_(cell).m_122173_(d);
                    long n = m.m_121878_();
                    // A neighbour is queued only if this path is shorter than any known one and
                    // the cell is passable; older queue entries for it become stale.
                    if (dist + 1 >= gScore.get(n) || !passable(level, m)) {
                        continue;
                    }
                    gScore.put(n, dist + 1);
                    parent.put(n, cell);
                    open.add(new long[]{dist + 1 + (long) (1.5 * toSurface(level, n)), dist + 1, n});
                }
            }
            return false;
        }

        boolean hitsMouth() {
            return mouth != Long.MIN_VALUE;
        }

        void applyTo(FissureData.Fissure f) {
            // The tip is the mouth if one was found, else the best cell. Walking parents back and
            // reversing gives route[0] = start and the tip last, so a route always holds at least
            // the start.
            long tip = hitsMouth() ? mouth : best;
            LongArrayList out = new LongArrayList();
            long c = tip;
            while (true) {
                out.add(c);
                if (c == start) {
                    break;
                }
                c = parent.get(c);
            }
            Collections.reverse(out);
            f.route = out.toLongArray();
            f.routeHitsMouth = hitsMouth();
        }
    }

    /** その位置から地表までの深さ。 */
    static int toSurface(ServerLevel level, long packed) {
        // Depth is the column's heightmap top minus y, floored at 0; a chunk that is not present
        // also gives 0.
        int x = BlockPos.m_121983_(packed);
        int z = BlockPos.m_122015_(packed);
        LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        if (chunk == null) {
            return 0;
        }
        int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        return Math.max(0, top - BlockPos.m_122008_(packed));
    }

    /** 中心から高さdyの円の層のうち、空気に面したブロックを腐らせる。 */
    static int corruptLayer(ServerLevel level, BlockPos center, int r, int dy, double plantShare) {
        // Takes the horizontal disc of the sphere at height dy: r 3 and dy 2 leave r2 = 5, so
        // offset (2,1) is in and (2,2) is out. Returns 0 when |dy| exceeds r.
        RandomSource rand = level.m_213780_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int done = 0;
        int r2 = r * r - dy * dy;
        if (r2 < 0) {
            return 0;
        }
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (dx * dx + dz * dz > r2) {
                    continue;
                }
                m.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
                // Cells outside the build height or in chunks that are not present are skipped.
                if (m.m_123342_() < level.m_141937_() || m.m_123342_() >= level.m_151558_()
                        || level.m_7726_().m_7131_(m.m_123341_() >> 4, m.m_123343_() >> 4) == null) {
                    continue;
                }
                BlockState s = level.m_8055_(m);
                // Only non-air, fluid-free blocks with an air neighbour are offered to corruptOne,
                // and done counts those it reports as changed or newly covered.
                if (!s.m_60795_() && s.m_60819_().m_76178_() && facesAir(level, m)
                        && corruptOne(level, m.m_7949_(), s, rand, plantShare)) {
                    done++;
                }
            }
        }
        return done;
    }

    /** 球の中で空気に面したブロックを腐らせる。 */
    static int corruptAround(ServerLevel level, BlockPos center, int r, double plantShare) {
        // Full-sphere version of corruptLayer with the same per-block tests: r 1 covers the centre
        // and its six face neighbours.
        RandomSource rand = level.m_213780_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int done = 0;
        int r2 = r * r;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > r2) {
                        continue;
                    }
                    m.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
                    if (m.m_123342_() < level.m_141937_() || m.m_123342_() >= level.m_151558_()
                            || level.m_7726_().m_7131_(m.m_123341_() >> 4, m.m_123343_() >> 4) == null) {
                        continue;
                    }
                    BlockState s = level.m_8055_(m);
                    if (!s.m_60795_() && s.m_60819_().m_76178_() && facesAir(level, m)
                            && corruptOne(level, m.m_7949_(), s, rand, plantShare)) {
                        done++;
                    }
                }
            }
        }
        return done;
    }

    /**
     * Neighbours in chunks that are not present count as not air.
     */
    private static boolean facesAir(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            m.m_122159_(pos, d);
            if (level.m_7726_().m_7131_(m.m_123341_() >> 4, m.m_123343_() >> 4) != null
                    && level.m_8055_(m).m_60795_()) {
                return true;
            }
        }
        return false;
    }

    /** 1ブロックを腐らせる。plantShareの確率で上に植物も生やす。 */
    public static boolean corruptOne(ServerLevel level, BlockPos pos, BlockState state, RandomSource rand,
            double plantShare) {
        // Rejection checks, in order: guarded by a ring ward, already a corrupted cell, or not
        // corruptible.
        if (RingWards.guarded(level, pos)) {
            return false;
        }
        if (OvergrownLayerData.isCorruptedCell(level, pos, state)) {
            return false;
        }
        if (!CorruptionRegistry.canCorrupt(level, pos, state)) {
            return false;
        }
        BlockState to = CorruptionRegistry.corrupt(level, pos, state, rand);
        // The plant roll draws from rand only when plantShare is above 0.
        boolean plant = plantShare > 0.0 && rand.m_188500_() < plantShare;
        if (CorruptionRegistry.noChange(state, to)) {
            //見た目が変わらないブロックは覆いの層として数える
            boolean covered = OvergrownLayerData.takeNewlyCovered(pos);
            // A newly covered block is counted; plants also need a successful roll.
            if (covered) CorruptionCounter.record(level, 1L);
            if (plant && covered) {
                growPlants(level, pos, state);
            }
            // Returns whether the block counts as newly covered, so an unchanged block that was
            // already covered gives false.
            return covered;
        }
        // A block whose look changes is placed and reported as done.
        CorruptionRegistry.placeCorrupted(level, pos, state, to, FLAGS);
        if (plant) {
            growPlants(level, pos, to);
        }
        return true;
    }

    /**
     * Horsetail is tried first; surface plants grow only when that fails.
     */
    static void growPlants(ServerLevel level, BlockPos pos, BlockState state) {
        if (!FloorGrowth.tryHorsetail(level, pos)) {
            CorruptionSpreader.growSurfacePlants(level, pos, state,
                    CorruptionSpreader.surfaceGrowthChance(level, pos));
        }
    }

    /**
     * 口に届いた亀裂から地表へあふれさせる。塚を置き、腕を伸ばし、
     * 腕の先に胞子の芽を増やす。処理した数を返す。
     */
    public static int overflow(ServerLevel level, FissureData data, FissureData.Fissure f, long now, int budget) {
        // Surface spill in three stages: the mound once, then arm cells, then spore points. All
        // stages are limited by budget and by age since mouthAt.
        FissureTable.Mouth t = DesignData.fissure().mouth;
        BlockPos mouth = f.mouth();
        if (f.state != FissureData.State.OPEN || mouth == null || !f.reachedMouth()) {
            return 0;
        }
        if (!neighbourhoodReady(level, mouth.m_123341_() >> 4, mouth.m_123343_() >> 4)) {
            return 0;
        }
        long age = Math.max(0L, now - f.mouthAt);
        int done = 0;
        // The first call fixes the outlet yaw and the arm count and queues the mound at moundBase;
        // later calls reuse these values from the fissure.
        if (!f.moundDone) {
            f.outletYaw = outwardYaw(level, mouth);
            f.armDone = new int[Math.max(0, t.arms)];
            FissureLook.enqueue(level,
                    FissureLook.mouthMound(moundBase(level, mouth), f.outletYaw, f.seed), f.placed);
            f.moundDone = true;
            data.changed();
            done++;
        }
        // Arm reach grows with age up to 64: ticksPerArmCell 40 and age 100 give 100 / 40 + 1 = 3
        // cells per arm.
        int reach = (int) Math.min(64L, age / Math.max(1, t.ticksPerArmCell) + 1L);
        for (int arm = 0; arm < f.armDone.length && done < budget; arm++) {
            // armPath depends only on the arm index, arm count, yaw and seed, so each call gets
            // the same path.
            int[][] path = FissureLook.armPath(arm, f.armDone.length, f.outletYaw, f.seed);
            int limit = Math.min(path.length, reach);
            while (f.armDone[arm] < limit && done < budget) {
                int step = f.armDone[arm];
                int x = mouth.m_123341_() + path[step][0];
                int z = mouth.m_123343_() + path[step][1];
                if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                    break;
                }
                BlockPos ground = groundAt(level, x, z);
                //段差が大きすぎたらその腕は終わり
                if (ground == null || Math.abs(ground.m_123342_() - (moundBase(level, mouth).m_123342_() - 1))
                        > t.maxStep + step / 2) {
                    f.armDone[arm] = path.length;
                    break;
                }
                FissureLook.place(level, new FissureLook.Cell(ground, FissureLook.Part.SPILL), f.placed);
                // The first two cells of an arm also get a spill block put on top.
                if (step < 2) {
                    FissureLook.place(level,
                            new FissureLook.Cell(ground.m_7494_(), FissureLook.Part.SPILL, FissureLook.Mode.PUT),
                            f.placed);
                }
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    // Which sides get corrupted is fixed by a hash of the side position with seed
                    // + 13: a side is corrupted when the hash mod 10 is below 4.
                    if (FissureLook.hs(x + d.m_122429_(), z + d.m_122431_(), f.seed + 13) % 10 < 4) {
                        BlockPos side = groundAt(level, x + d.m_122429_(), z + d.m_122431_());
                        if (side != null) {
                            corruptOne(level, side, level.m_8055_(side), level.m_213780_(), 0.5);
                        }
                    }
                }
                f.armDone[arm] = step + 1;
                done++;
                data.changed();
            }
        }
        // Spore points also grow with age, capped at maxPoints: ticksPerPoint 600 and age 1300
        // give 1300 / 600 + 1 = 3 points.
        int points = (int) Math.min(t.maxPoints, age / Math.max(1, t.ticksPerPoint) + 1L);
        while (f.pointsDone < points && done < budget) {
            // Points rotate over the arms as pointsDone mod the arm count; Math.max avoids
            // dividing by zero when there are no arms.
            int arm = f.pointsDone % Math.max(1, f.armDone.length);
            BlockPos spot = null;
            if (f.armDone.length > 0 && f.armDone[arm] > 0) {
                int[][] path = FissureLook.armPath(arm, f.armDone.length, f.outletYaw, f.seed);
                // The spot is the last placed cell of the arm, and Math.min keeps an arm ended
                // early, whose armDone equals path.length, inside the path.
                int[] tip = path[Math.min(path.length, f.armDone[arm]) - 1];
                spot = groundAt(level, mouth.m_123341_() + tip[0], mouth.m_123343_() + tip[1]);
            }
            // With no arms, an arm not yet started or no usable ground there, the point goes to
            // the ground at the mouth.
            if (spot == null) {
                spot = groundAt(level, mouth.m_123341_(), mouth.m_123343_());
            }
            // The point is counted as done even when its spot is guarded or missing, so it is not
            // retried.
            if (spot != null && !RingWards.guarded(level, spot)) {
                SporeSprouts.addPoint(level, spot);
            }
            f.pointsDone++;
            done++;
            data.changed();
        }
        return done;
    }

    /** 四方2ブロック先の地面の高さのうち下から2番目（無ければ最も低い）の1つ上を塚の土台にする。 */
    static BlockPos moundBase(ServerLevel level, BlockPos pos) {
        // Heights 64, 66, 65 and 70 sort to 64, 65, 66, 70, giving a base y of 65 + 1 = 66; with
        // one sample its height is used, and with none pos itself.
        int[] heights = new int[4];
        int n = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos ground = groundAt(level, pos.m_123341_() + d.m_122429_() * 2,
                    pos.m_123343_() + d.m_122431_() * 2);
            if (ground != null) {
                heights[n++] = ground.m_123342_();
            }
        }
        if (n == 0) {
            return pos;
        }
        Arrays.sort(heights, 0, n);
        return new BlockPos(pos.m_123341_(), heights[Math.min(n - 1, 1)] + 1, pos.m_123343_());
    }

    /** その列の地面の上。液体なら null。 */
    @Nullable
    static BlockPos groundAt(ServerLevel level, int x, int z) {
        // The position is the column's MOTION_BLOCKING_NO_LEAVES heightmap value, the first cell
        // above the ground; a chunk that is not present gives null.
        LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        if (chunk == null) {
            return null;
        }
        int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        BlockPos ground = new BlockPos(x, top, z);
        if (!level.m_8055_(ground).m_60819_().m_76178_()) {
            return null;
        }
        return ground;
    }

    /** 周り8方向で最も低い地面の向き。ほぼ平らなら NaN。 */
    static double outwardYaw(ServerLevel level, BlockPos pos) {
        // Samples eight points 4 blocks away with rounded offsets, so at 45 degrees the offset is
        // (3, 3). The first lowest sample sets the yaw, since ties do not replace it.
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        double yaw = Double.NaN;
        for (int i = 0; i < 8; i++) {
            double a = 2.0 * Math.PI * i / 8.0;
            BlockPos ground = groundAt(level, pos.m_123341_() + (int) Math.round(Math.cos(a) * 4.0),
                    pos.m_123343_() + (int) Math.round(Math.sin(a) * 4.0));
            if (ground == null) {
                continue;
            }
            if (ground.m_123342_() < low) {
                low = ground.m_123342_();
                yaw = a;
            }
            high = Math.max(high, ground.m_123342_());
        }
        // A spread of at most 1 block gives NaN, and with no usable sample yaw stays NaN anyway.
        return high - low <= 1 ? Double.NaN : yaw;
    }

    /** 空に開いていて、周りの地面以上の高さなら口。 */
    static boolean isMouth(ServerLevel level, BlockPos pos) {
        // A sky-open cell is a mouth when its y is at least the lowest heightmap top among four
        // points 3 blocks away; when none of those chunks is present, any sky-open cell qualifies.
        if (!skyOpen(level, pos)) {
            return false;
        }
        int targetY = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int x = pos.m_123341_() + d.m_122429_() * 3;
            int z = pos.m_123343_() + d.m_122431_() * 3;
            LevelChunk c = level.m_7726_().m_7131_(x >> 4, z >> 4);
            if (c != null) {
                targetY = Math.min(targetY,
                        c.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15));
            }
        }
        return targetY == Integer.MAX_VALUE || pos.m_123342_() >= targetY;
    }

    /** WORLD_SURFACE より上なら空が見える。 */
    static boolean skyOpen(ServerLevel level, BlockPos pos) {
        // Cells above the WORLD_SURFACE heightmap value count as open; a chunk that is not present
        // gives false.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk != null
                && pos.m_123342_() > chunk.m_5885_(Heightmap.Types.WORLD_SURFACE,
                        pos.m_123341_() & 15, pos.m_123343_() & 15);
    }

    /** hubからyaw方向へr離れた地面。液体なら null。 */
    @Nullable
    static BlockPos armGround(ServerLevel level, BlockPos hub, double yaw, int r) {
        // Same ground rule as groundAt, at distance r along yaw from hub: yaw 0 and r 5 mean 5
        // blocks toward +x.
        int x = hub.m_123341_() + (int) Math.round(Math.cos(yaw) * r);
        int z = hub.m_123343_() + (int) Math.round(Math.sin(yaw) * r);
        LevelChunk chunk = level.m_7726_().m_7131_(x >> 4, z >> 4);
        if (chunk == null) {
            return null;
        }
        int top = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        BlockPos ground = new BlockPos(x, top, z);
        return level.m_8055_(ground).m_60819_().m_76178_() ? ground : null;
    }

    // ────────────────────────────────────────────────────────────────
    // 枯死
    // ────────────────────────────────────────────────────────────────

    /** 芯が消えた時の処理。 */
    public static void onCoreRemoved(ServerLevel level, BlockPos pos) {
        // Kills only the first open fissure whose core matches; when none matches, the position
        // goes to FissureLedger for borers.
        if (level.m_46472_() != Level.f_46428_) {
            return;
        }
        FissureData data = FissureData.get(level);
        for (FissureData.Fissure f : data.fissures()) {
            if (f.state == FissureData.State.OPEN && pos.equals(f.core)) {
                kill(level, data, f, "芯が壊れた");
                return;
            }
        }
        FissureLedger.onBorerCoreRemoved(level, data, pos);
    }

    public static void kill(ServerLevel level, FissureData data, FissureData.Fissure f, String reason) {
        // Returns early for a fissure that is already dead, so points and budget are taken only
        // once.
        if (f.state == FissureData.State.DEAD) {
            return;
        }
        f.state = FissureData.State.DEAD;
        f.diedAt = PhaseData.clockNow(level);
        // Resetting withered makes witherSome start again from the first placed block.
        f.withered = 0;

        FissureTable t = DesignData.fissure();
        // Point loss is skipped when wither.points is 0 or less. The budget loss is wither.budget
        // plus a share of the director's cap: 50 plus 1000 × 0.1 asks for 150.
        long lost = t.wither.points > 0 ? PhaseData.get(level).removePoints(t.wither.points) : 0;
        double budgetLost = takeBudget(level, t.wither.budget
                + ForestDirector.cap(level) * t.wither.budgetCapShare);

        data.changed();
        ForestDirector.get(level).note(String.format(Locale.ROOT,
                "亀裂 #%d が枯れた(%s)。ポイント −%d・予算 −%.0f",
                f.id, reason, lost, budgetLost));
    }

    /** 予算を取れるだけ取る。 */
    static double takeBudget(ServerLevel level, double want) {
        // Takes the smaller of what is wanted and what is available, so with 80 available a
        // request of 150 takes 80; the amount asked of tryPay is returned.
        if (want <= 0) {
            return 0;
        }
        ForestDirector d = ForestDirector.get(level);
        double got = Math.min(d.available(level), want);
        if (got > 0) {
            d.tryPay(level, got);
        }
        return got;
    }

    /** 置いたブロックをperTick個ずつ枯れた姿に変える。 */
    public static int witherSome(ServerLevel level, FissureData data, FissureData.Fissure f, int perTick) {
        // Walks f.placed from index withered, and a chunk that is not present stops the walk
        // without advancing, so it resumes there. With perTick 8, 30 blocks take four calls.
        int done = 0;
        while (f.withered < f.placed.size() && done < perTick) {
            BlockPos pos = BlockPos.m_122022_(f.placed.getLong(f.withered));
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
                break;
            }
            BlockState now = level.m_8055_(pos);
            BlockState dead = FissureLook.withered(now);
            // A block whose withered look is the same state object is left untouched but still
            // counted.
            if (dead != now) {
                level.m_7731_(pos, dead, FLAGS);
            }
            f.withered++;
            done++;
        }
        if (done > 0) {
            data.changed();
        }
        return done;
    }

    // ────────────────────────────────────────────────────────────────
    // イベント結線
    // ────────────────────────────────────────────────────────────────

    /** 読み込まれたチャンクの汲み上げ器を覚え直す。 */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Only the level whose key equals Level.f_46428_ and only LevelChunk instances are
        // handled.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_) {
            return;
        }
        if (!(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        boolean hasBe = false;
        for (BlockEntity entry : chunk.m_62954_().values()) {
            if (entry instanceof LeyPumpBlockEntity) {
                hasBe = true;
                break;
            }
        }
        FissureData data = FissureData.get(level);
        // With no pump block entity in the chunk and no pump records at all, there is nothing to
        // add or drop.
        if (!hasBe && data.pumps().isEmpty()) {
            return;
        }
        rememberPumps(level, data, chunk);
    }

    /** チャンク内の汲み上げ器の記録をブロックエンティティに合わせる。 */
    static void rememberPumps(ServerLevel level, FissureData data, LevelChunk chunk) {
        // Records inside this chunk with no pump block entity at their position are dropped, then
        // every pump block entity in the chunk is added.
        int cx = chunk.m_7697_().f_45578_;
        int cz = chunk.m_7697_().f_45579_;
        //もう汲み上げ器ではない記録は落とす
        LongArrayList stale = new LongArrayList();
        for (LongIterator it = data.pumps().iterator(); it.hasNext();) {
            long p = it.nextLong();
            if (BlockPos.m_121983_(p) >> 4 == cx && BlockPos.m_122015_(p) >> 4 == cz
                    && !(chunk.m_7702_(BlockPos.m_122022_(p)) instanceof LeyPumpBlockEntity)) {
                stale.add(p);
            }
        }
        // Removals happen after the walk, so the pump set is not changed while it is being
        // iterated.
        for (LongIterator it = stale.iterator(); it.hasNext();) {
            data.removePump(BlockPos.m_122022_(it.nextLong()));
        }
        for (BlockEntity entry : chunk.m_62954_().values()) {
            if (entry instanceof LeyPumpBlockEntity) {
                data.addPump(entry.m_58899_());
            }
        }
    }

    /**
     * Adds a record when an entity places a pump block in that level.
     */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_() == Level.f_46428_
                && event.getPlacedBlock().m_60734_() instanceof LeyPumpBlock) {
            FissureData.get(level).addPump(event.getPos());
        }
    }

    /**
     * Drops the record when a pump block is broken; chunk loads and resolve also reconcile the
     * records.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_() == Level.f_46428_
                && event.getState().m_60734_() instanceof LeyPumpBlock) {
            FissureData.get(level).removePump(event.getPos());
        }
    }
}
