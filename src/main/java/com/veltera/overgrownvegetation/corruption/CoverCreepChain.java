/*
 * Schedules when each chunk holding creep records next needs attention, and on a periodic sweep
 * covers blocks whose creep time has run out. NEXT maps each level to packed chunk keys and the
 * earliest tick at which that chunk should be checked. CoverCreepData and chunk loads feed it
 * through track; unloads and server stop drop entries. The level tick handler runs sweep inside
 * the tick budget. sweep reschedules each handled chunk to its next pending due tick or a retry
 * tick, or drops it.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 拡がり中のブロックをチャンク単位の期限で管理し、期限が来たら被覆するやつ
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CoverCreepChain {
    /**
     * 1回の掃引で被覆する上限
     */
    static final int COVERS_PER_SWEEP = 256;
    /**
     * 汚染できなかったときの再試行までのtick
     */
    static final long RETRY_TICKS = 1_200L;
    private static final int SWEEP_TICKS = 20;
    /**
     * Per-level schedule from packed chunk key to next due tick; a chunk absent here is never
     * swept, even if its attachment still holds records.
     */
    private static final Map<ResourceKey<Level>, Long2LongOpenHashMap> NEXT = new HashMap<>();

    private CoverCreepChain() {
    }

    /**
     * 拡がり始めてから被覆されるまでのtick
     */
    public static long durationTicks() {
        // Example: creepSeconds 7.5 gives 150 ticks.
        return Math.round(DesignData.cover().creepSeconds() * 20.0);
    }

    /**
     * チャンクの次の期限を登録する（既にあれば早い方を残す）
     */
    static void track(ServerLevel level, long chunkKey, long nextSec) {
        Long2LongOpenHashMap levelMap = NEXT.computeIfAbsent(level.m_46472_(), k -> new Long2LongOpenHashMap());
        // Keeps the earliest time, so a later registration never delays an earlier check;
        // Long.MIN_VALUE always wins and is due on the next sweep.
        if (!levelMap.containsKey(chunkKey) || levelMap.get(chunkKey) > nextSec) {
            levelMap.put(chunkKey, nextSec);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // Only chunks with a non-empty creep attachment are scheduled; after a reload, the stored
        // start ticks decide which records are already finished.
        if (OvAttach.getExistingData(chunk, ModAttachments.COVER_CREEP.get())
                .map(map -> !map.isEmpty()).orElse(false)) {
            /* 次の掃引ですぐ見る */
            track(level, chunk.m_7697_().m_45588_(), Long.MIN_VALUE);
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            Long2LongOpenHashMap levelMap = NEXT.get(level.m_46472_());
            if (levelMap != null) {
                // The schedule entry is dropped with the chunk and is rebuilt from the attachment
                // by onChunkLoad.
                levelMap.remove(event.getChunk().m_7697_().m_45588_());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        NEXT.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || CorruptionSwitch.isOff()
                || level.m_46467_() % SWEEP_TICKS != 0L) {
            return;
        }
        Long2LongOpenHashMap levelMap = NEXT.get(level.m_46472_());
        if (levelMap == null || levelMap.isEmpty()) {
            return;
        }
        if (!TickBudget.mayStart(PerfJob.COVER_CREEP)) {
            return;
        }
        long t0 = TickBudget.begin();
        int calls = 0;
        try {
            calls = sweep(level);
        } finally {
            // end runs even if sweep throws, and it is given at least 1 as the call count even
            // when nothing was covered.
            TickBudget.end(PerfJob.COVER_CREEP, t0, Math.max(1, calls));
        }
    }

    /**
     * 期限の来たチャンクを処理し、被覆した数を返す
     */
    public static int sweep(ServerLevel level) {
        Long2LongOpenHashMap levelMap = NEXT.get(level.m_46472_());
        if (levelMap == null || levelMap.isEmpty() || CorruptionSwitch.isOff()) {
            return 0;
        }
        long now = level.m_46467_();
        long duration = durationTicks();
        LongArrayList due = new LongArrayList();
        // Due keys are copied out first because the loop below removes and re-adds entries in
        // levelMap, which must not happen while iterating it.
        for (Long2LongMap.Entry entry : levelMap.long2LongEntrySet()) {
            if (entry.getLongValue() <= now) {
                due.add(entry.getLongKey());
            }
        }
        int budget = COVERS_PER_SWEEP;
        int calls = 0;
        for (long packed : due) {
            // Chunks left over when the budget is spent keep their entry, so they stay due and are
            // handled by the next sweep.
            if (budget <= 0) {
                break;
            }
            levelMap.remove(packed); /* 次の期限は下で計算し直す */
            int cx = ChunkPos.m_45592_(packed);
            int cz = ChunkPos.m_45602_(packed);
            LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
            Long2LongOpenHashMap creeping = chunk == null ? null
                    : OvAttach.getExistingData(chunk, ModAttachments.COVER_CREEP.get()).orElse(null);
            // A missing chunk or an empty attachment leaves the chunk unscheduled, because its
            // entry was already removed above.
            if (creeping == null || creeping.isEmpty()) {
                continue;
            }
            long minDue = Long.MAX_VALUE;
            LongArrayList finished = new LongArrayList();
            for (Long2LongMap.Entry entry : creeping.long2LongEntrySet()) {
                // Example: start 1000 with duration 200 finishes at tick 1200. Before that, 1200
                // is a candidate for the chunk's next due tick.
                long creepDue = CoverCreepData.startTick(entry.getLongValue()) + duration;
                if (creepDue <= now) {
                    finished.add(entry.getLongKey());
                } else {
                    minDue = Math.min(minDue, creepDue);
                }
            }
            boolean blocked = false;
            for (int i = 0; i < finished.size(); i++) {
                // The budget counts only successful covers and is shared across all chunks in this
                // sweep.
                if (budget <= 0) {
                    /* 残りは次の掃引に回す */
                    minDue = now;
                    break;
                }
                BlockPos pos = BlockPos.m_122022_(finished.getLong(i));
                BlockState state = chunk.m_8055_(pos);
                if (!CoverCreepData.eligible(state)
                        || OvergrownLayerData.isCovered(chunk, pos, state)) {
                    /* もう対象でなければ記録を消す */
                    CoverCreepData.remove(level, pos);
                    continue;
                }
                // Such records stay in the attachment and do not set minDue.
                if (!OvergrownLayerData.canCover(state)) {
                    continue;
                }
                if (!CorruptionRegistry.canCorrupt(level, pos, state)) {
                    /* 今は汚染できないので後で再試行する */
                    blocked = true;
                    continue;
                }
                // Only a cover that returns true counts toward calls and the budget.
                if (OvergrownLayerData.cover(level, pos)) {
                    CorruptionSpreader.growPlantsIfNewlyCovered(level, pos, state);
                    calls++;
                    budget--;
                }
            }
            if (blocked) {
                // Example: a block blocked at tick 5000 makes the chunk due again by tick 6200 at
                // the latest.
                minDue = Math.min(minDue, now + RETRY_TICKS);
            }
            // With no pending, deferred or blocked records, minDue stays at Long.MAX_VALUE and the
            // chunk drops out of the schedule.
            if (minDue != Long.MAX_VALUE) {
                track(level, packed, minDue);
            }
        }
        return calls;
    }
}
