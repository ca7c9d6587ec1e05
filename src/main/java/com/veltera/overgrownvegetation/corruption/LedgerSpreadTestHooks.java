package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.SpreadTable;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Test hooks for the ledger spread.
 */
public final class LedgerSpreadTestHooks {

    /** Credit a sleep advance against a default table whose sleep gives no phase points. */
    public static long creditSleep(ServerLevel level, long advance) {
        SpreadTable.Json raw = new SpreadTable.Json();
        // Every other field keeps the default of a fresh Json.
        raw.sleepGivesPhasePoints = false;
        return LedgerSpread.creditSleep(level, advance, SpreadTable.fromJson(raw));
    }

    /** Mark one chunk pending and convert it immediately. */
    public static boolean convertNow(ServerLevel level, ChunkPos pos) {
        return LedgerSpreadCatchUp.convertNow(level, pos);
    }

    public static boolean isPending(ServerLevel level, ChunkPos pos) {
        // Going through get attaches the data to the server if it is not attached yet.
        return LedgerSpreadData.get(level.m_7654_()).isPending(pos.m_45588_());
    }

    /**
     * Whether the unloaded sweep would block this chunk under the world's
     * current unloaded-spread setting.
     */
    public static boolean unloadedBlocked(ServerLevel level, ChunkPos pos) {
        // The setting is read at call time, so the result follows the world's current value.
        return LedgerSpread.unloadedBlocked(level,
                com.veltera.overgrownvegetation.difficulty.WorldDifficultyData.unloadedSpread(
                        level.m_7654_()), pos.f_45578_, pos.f_45579_);
    }

    /** The ledger's 4-side frontier with each chunk's contact count. */
    public static it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap frontier(com.veltera.overgrownvegetation.phase.PhaseData data) {
        return LedgerSpread.frontier(data);
    }

    private LedgerSpreadTestHooks() {
    }
}
