/*
 * Catches up the growth of corrupted saplings that sat in unloaded chunks. record and
 * ensureRecorded keep a planting time per position in each chunk's SaplingRecords attachment, and
 * forget removes it. onChunkLoad compares those times with the game time and only queues the due
 * positions. onLevelTick then grows queued saplings a few at a time under the TickBudget for
 * PerfJob.SAPLING_OFFLINE. QUEUE is shared by all levels, so each level's tick passes over other
 * levels' entries.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.veltera.overgrownvegetation.block.CorruptedSaplingBlock;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * チャンクが読み込まれていない間に育つはずだった腐敗苗木を、チャンクが読み込まれた時に育てる。
 * 苗木の植わった時刻をチャンクごとに記録し({@link SaplingRecords})、読み込み時に十分な時間が
 * 経っていたものを待ち行列に積んで、tick ごとに予算の範囲で育てる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SaplingOfflineGrowth {

    /**
     * pos is the packed long key taken from the chunk's records and is written straight back into
     * a mutable position in grow.
     */
    private record Pending(ServerLevel level, long pos) {}

    /** 待ち行列に残っている成熟候補の数。 */
    public static int queued() {
        return QUEUE.size();
    }

    /** 育てる順番を待っている苗木。 */
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();
    /** 待ち行列の上限。 */
    private static final int MAX_QUEUE = 4096;

    private SaplingOfflineGrowth() {}

    private static boolean enabled() {
        return OvergrownVegetationConfig.COMMON.saplingOfflineGrowth.get();
    }

    /** 苗木の植わった時刻を記録する(既に記録があれば上書きしない)。 */
    public static void record(ServerLevel level, BlockPos pos) {
        if (!enabled()) {
            return;
        }
        LevelChunk chunk = level.m_46745_(pos);
        // The first recorded time wins. m_8092_(true) is called only when a new entry was added,
        // so a repeated call does not reset the clock.
        if (OvAttach.getData(chunk, ModAttachments.SAPLING_PLANTED).recordIfAbsent(pos, level.m_46467_())) {
            chunk.m_8092_(true);
        }
    }

    /** 記録が無い苗木なら今の時刻で記録する。 */
    public static void ensureRecorded(ServerLevel level, BlockPos pos) {
        if (!enabled()) {
            return;
        }
        LevelChunk chunk = level.m_46745_(pos);
        // When the chunk has no attachment or no entry for pos, this falls through to record,
        // which stores the current game time. An existing time is kept.
        if (OvAttach.hasData(chunk, ModAttachments.SAPLING_PLANTED)
                && OvAttach.getData(chunk, ModAttachments.SAPLING_PLANTED).contains(pos)) {
            return;
        }
        record(level, pos);
    }

    /** 苗木の記録を消す。記録が空になったらチャンクのデータごと外す。 */
    public static void forget(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.m_46745_(pos);
        if (!OvAttach.hasData(chunk, ModAttachments.SAPLING_PLANTED)) {
            return;
        }
        SaplingRecords records = OvAttach.getData(chunk, ModAttachments.SAPLING_PLANTED);
        // The attachment is removed once it is empty, so onChunkLoad's hasData check skips chunks
        // with nothing left. The chunk is flagged only when an entry was actually removed.
        if (records.forget(pos)) {
            if (records.isEmpty()) {
                OvAttach.removeData(chunk, ModAttachments.SAPLING_PLANTED);
            }
            chunk.m_8092_(true);
        }
    }

    // ---- 読み込み時の引き取り ----

    /**
     * チャンク読み込み時にその場では育てず、成熟時刻を過ぎた苗木を待ち行列に積むだけにする。
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)
                || !OvAttach.hasData(chunk, ModAttachments.SAPLING_PLANTED) || !enabled()) {
            return;
        }
        SaplingRecords records = OvAttach.getData(chunk, ModAttachments.SAPLING_PLANTED);
        if (records.isEmpty()) {
            return;
        }
        long maturityTicks = (long) OvergrownVegetationConfig.COMMON.saplingOfflineGrowthTicks.get().intValue();
        long gameTime = level.m_46467_();
        // Allocated lazily, so a chunk with no mature saplings creates no list.
        List<Long> due = null;
        for (Long2LongMap.Entry entry : records.entries()) {
            // Due once at least maturityTicks have passed since planting. Example: planted at 1000
            // with 24000 maturity, it is due from game time 25000. Queuing does not remove the
            // record.
            if (gameTime - entry.getLongValue() >= maturityTicks) {
                if (due == null) {
                    due = new ArrayList<>();
                }
                due.add(entry.getLongKey());
            }
        }
        if (due == null) {
            return;
        }

        // 上限を超える分は積まない。
        for (long pos : due) {
            // Positions past MAX_QUEUE are dropped here but keep their records, so they are found
            // again the next time the chunk loads. A chunk that loads again before its entries are
            // processed queues them a second time.
            if (QUEUE.size() >= MAX_QUEUE) {
                break;
            }
            QUEUE.add(new Pending(level, pos));
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (QUEUE.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // 予算が無ければ待ち行列に触らない。
        if (!TickBudget.mayStart(PerfJob.SAPLING_OFFLINE)) {
            return;
        }
        // left starts at perTick, so if grow throws, the finally block reports zero grown.
        long start = TickBudget.begin();
        int perTick = OvergrownVegetationConfig.COMMON.saplingOfflineGrowthPerTick.get();
        int left = perTick;
        try {
            left = grow(level, perTick);
        } finally {
            // 育てた件数を予算に報告する。
            TickBudget.end(PerfJob.SAPLING_OFFLINE, start, perTick - left);
        }
    }

    /**
     * Returns the unused part of budget. rounds is the queue length on entry, so entries pushed
     * back for other levels or missing neighbours are not polled again this tick. Example: 3
     * queued with budget 10 polls at most 3 and returns at least 7.
     */
    private static int grow(ServerLevel level, int budget) {
        int left = budget;
        // 待ち行列を最大 1 周だけ回し、残りは次 tick へ。
        int rounds = QUEUE.size();
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        while (left > 0 && rounds > 0 && !QUEUE.isEmpty()) {
            Pending pending = QUEUE.poll();
            rounds--;
            if (pending.level() != level) {
                // 他レベルの分はそのレベルの tick に預ける。
                QUEUE.add(pending);
                continue;
            }
            mutablePos.m_122188_(pending.pos());
            int cx = mutablePos.m_123341_() >> 4;
            int cz = mutablePos.m_123343_() >> 4;
            if (!LoadedChunks.loaded(level, cx, cz)) {
                // チャンクが外れた苗木は捨てる——再ロードのチャンクイベントで記録から引き直す。
                continue;
            }
            if (!LoadedChunks.neighbourhoodLoaded(level, cx, cz)) {
                // 周りのチャンクが揃うまで着手しない。
                QUEUE.add(pending);
                continue;
            }

            BlockState stateNow = level.m_8055_(mutablePos);
            if (!(stateNow.m_60734_() instanceof CorruptedSaplingBlock sapling)) {
                // 苗木ではなくなったので記録を消す。
                forget(level, mutablePos.m_7949_());
                continue;
            }

            sapling.growNow(level, mutablePos.m_7949_(), stateNow, level.f_46441_);
            // left starts at budget and only falls, so the time check runs after every sapling
            // grown. Skipped or re-queued entries use no budget and trigger no check.
            if (--left < budget) {
                if (!TickBudget.timeLeft()) {
                    break;
                }
            }
        }
        return left;
    }

    /** レベルのアンロード時にそのレベルの分を待ち行列から外す(記録は残す)。 */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Records stay in the chunk attachments, so these saplings are queued again when their
            // chunks next load.
            QUEUE.removeIf(pending -> pending.level() == level);
        }
    }
}
