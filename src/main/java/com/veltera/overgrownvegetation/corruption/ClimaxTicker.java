/*
 * Drives climax progress in the overworld on every level tick. Chunk load events record chunk keys
 * in PENDING, and each tick drains a few loaded ones. Chunks already recorded as climax get their
 * biome forced and are queued for ClimaxDeepConverter, while unrecorded chunks whose biome is
 * fully overgrown are adopted into the phase data. The same tick advances ClimaxDeepConverter and
 * OrganWither and, at intervals, starts a background promotion scan over a snapshot of the phase
 * ledger; its findings are rechecked against current data before they are marked. While
 * CorruptionSwitch is off, only withering runs and PENDING is pruned of unloaded chunks.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.organ.OrganWither;
import com.veltera.overgrownvegetation.perf.BackgroundTask;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.util.LoadedChunks;
import com.veltera.overgrownvegetation.util.TickPhases;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/**
 * 極相チャンクへの昇格と、読み込まれたチャンクの極相変換を進める。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClimaxTicker {

    /**
     * At most this many loaded chunks are handled per drain; unloaded keys removed along the way
     * do not count toward it.
     */
    private static final int MAX_MATERIALIZE_PER_TICK = 4;

    private ClimaxTicker() {
    }

    /**
     * Both limits are passed to the promotion scans to bound the work done in a single pass.
     */
    private static final int MAX_NEIGHBOUR_CHECKS = 256;
    private static final int MAX_PROMOTIONS = 16;

    /**
     * 読み込まれたがまだ処理していないチャンク。
     */
    private static final LongLinkedOpenHashSet PENDING = new LongLinkedOpenHashSet();

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) {
            return;
        }
        // The set keeps load order and ignores a chunk that loads again before it has been
        // drained.
        PENDING.add(event.getChunk().getPos().toLong());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) {
            return;
        }
        // This call comes before the switch check, so it runs on every overworld tick.
        OvergrowthRegionMap.rememberSpawn(level);
        ClimaxTable tbl = DesignData.climax();
        if (CorruptionSwitch.isOff()) {
            OrganWither.tick(level);
            // 停止中も、読み込まれていないチャンクを定期的に捨てる
            if (level.getGameTime() % 200L == 0L) {
                // Every 200 game ticks, unloaded keys are dropped. drainPending does not run while
                // the switch is off, so otherwise the set would only grow.
                PENDING.removeIf(key -> !LoadedChunks.loaded(level, ChunkPos.getX(key), ChunkPos.getZ(key)));
            }
            return;
        }
        // Draining first lets chunks enqueued here start their deep conversion in the same tick.
        drainPending(level, tbl);
        ClimaxDeepConverter.tick(level); // 数チャンクずつ深層変質を進める(時間予算)
        OrganWither.tick(level);
        if (TickPhases.isDue(level.getGameTime(), 71, tbl.checkIntervalTicks())) {
            promoteInBackground(level, tbl);
        }
    }

    private static final BackgroundTask<PhaseData.ClimaxScan> PROMOTE_TASK =
            new BackgroundTask<>("極相の判定");

    /**
     * 昇格候補の走査を裏で行い、結果を反映する。
     */
    private static void promoteInBackground(ServerLevel level, ClimaxTable tbl) {
        PhaseData data = PhaseData.get(level);
        // Only one scan runs at a time; a new one is not started while the previous one is still
        // running.
        if (data.getPhase() < tbl.minPhase() || PROMOTE_TASK.running()) return;

        // All inputs are captured here, so the scan works on a ledger snapshot and fixed values
        // rather than on live PhaseData.
        Long2LongOpenHashMap ledger = data.snapshotLedger();
        int scanCursor = data.climaxScanCursor();
        int radius = tbl.neighborRadiusChunks();
        long minAge = effectiveMinAgeTicks(level, tbl);
        long clock = data.clock(level.getServer());
        PROMOTE_TASK.start(level.getServer(),
                () -> PhaseData.scanClimaxPromotions(ledger, scanCursor, radius,
                        minAge, clock, MAX_NEIGHBOUR_CHECKS, MAX_PROMOTIONS),
                scan -> {
                    // PhaseData is fetched again when the result arrives, and the next cursor is
                    // stored so that the following scan resumes where this one stopped.
                    PhaseData current = PhaseData.get(level);
                    current.setClimaxScanCursor(scan.nextCursor());
                    // 走査中に状態が変わったかもしれないので再確認する
                    List<ChunkPos> due = new ArrayList<>(scan.found().size());
                    for (ChunkPos chunk : scan.found()) {
                        if (current.canStillPromote(chunk, radius)) due.add(chunk);
                    }
                    markPromotions(level, current, due);
                });
    }

    private static void drainPending(ServerLevel level, ClimaxTable tbl) {
        if (PENDING.isEmpty() || !TickBudget.mayStart(PerfJob.CLIMAX_MATERIALIZE)) return;
        long t0 = TickBudget.begin();
        try {
            drainPendingInBudget(level);
        } finally {
            // Reports a work count of 1 per drain, however many chunks were handled.
            TickBudget.end(PerfJob.CLIMAX_MATERIALIZE, t0, 1);
        }
    }

    private static void drainPendingInBudget(ServerLevel level) {
        PhaseData data = PhaseData.get(level);
        int done = 0;
        LongIterator it = PENDING.iterator();
        while (it.hasNext() && done < MAX_MATERIALIZE_PER_TICK) {
            // The first chunk is always handled; later ones are handled only while time is left.
            if (done > 0 && !TickBudget.timeLeft()) break;
            long key = it.nextLong();
            // Keys are removed before the loaded check, so an unloaded chunk is dropped here and
            // comes back only through a later load event.
            it.remove();
            ChunkPos chunk = new ChunkPos(key);
            if (!LoadedChunks.loaded(level, chunk.x, chunk.z)) continue;
            done++;
            if (data.isClimaxChunk(chunk)) {
                // 極相として記録済み: バイオームと深層変質を適用する
                OvergrownBiomeConverter.forceClimax(level, chunk);
                ClimaxDeepConverter.enqueue(level, chunk);
            } else if (ModBiomes.isFullyOvergrown(level.getBiome(chunk.getMiddleBlockPosition(level.getMinBuildHeight())))
                    && !data.isOvergrownChunk(chunk)) {
                // 繁茂バイオームなのに未記録のチャンクを取り込む
                data.adoptOvergrownChunk(level, chunk);
            }
        }
    }

    /** クライマックス判定を今 tick で行う。 */
    public static int promoteNow(ServerLevel level) {
        // Runs synchronously on live data instead of going through the background task.
        return promote(level, DesignData.climax());
    }

    private static int promote(ServerLevel level, ClimaxTable tbl) {
        PhaseData data = PhaseData.get(level);
        if (data.getPhase() < tbl.minPhase()) {
            return 0;
        }
        List<ChunkPos> promotions = data.collectClimaxPromotions(
                tbl.neighborRadiusChunks(), effectiveMinAgeTicks(level, tbl),
                data.clock(level.getServer()),
                MAX_NEIGHBOUR_CHECKS, MAX_PROMOTIONS);
        markPromotions(level, data, promotions);
        // Returns the number of chunks found, even when markPromotions marks nothing because the
        // switch is off.
        return promotions.size();
    }

    private static void markPromotions(ServerLevel level, PhaseData data, List<ChunkPos> promotions) {
        if (CorruptionSwitch.isOff()) return;
        // Every chunk in the list is marked, but only loaded ones are converted now.
        for (ChunkPos chunk : promotions) {
            data.markClimaxChunk(level, chunk);
            if (LoadedChunks.loaded(level, chunk.x, chunk.z)) {
                OvergrownBiomeConverter.forceClimax(level, chunk);
                ClimaxDeepConverter.enqueue(level, chunk);
            }
            // 未ロードは onChunkLoad 経由で PENDING に入り、ロードごとに変換される
        }
    }

    public static long effectiveMinAgeTicks(ServerLevel level, ClimaxTable tbl) {
        // The base minimum age plus an offset that PhaseData derives from the server and the
        // minimum phase.
        return tbl.minAgeTicks()
                + PhaseData.get(level).climaxAgeOffsetTicks(level.getServer(), tbl.minPhase());
    }
}
