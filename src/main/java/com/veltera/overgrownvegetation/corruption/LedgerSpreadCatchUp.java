package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.data.SpreadTable;
import com.veltera.overgrownvegetation.perf.PerfJob;
import com.veltera.overgrownvegetation.perf.TickBudget;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.spore.field.SporeSprouts;
import com.veltera.overgrownvegetation.util.LoadedChunks;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * The ledger's throttled overflow.
 *
 * <p>Chunks queued here are converted in arrival order against a per-tick
 * column budget taken from {@link SpreadTable#columnsPerTick}; each converted
 * chunk spends {@link #COST_PER_CHUNK} columns.
 */
final class LedgerSpreadCatchUp {

    /** Columns a single conversion is worth. */
    private static final int COST_PER_CHUNK = 16;

    /** Chunks waiting to convert, in arrival order. */
    private static final LongLinkedOpenHashSet QUEUE = new LongLinkedOpenHashSet();

    /**
     * Adding a key that is already queued keeps it at its first place, so repeated enqueues
     * neither duplicate it nor move it back.
     */
    static void enqueue(long chunkKey) {
        QUEUE.add(chunkKey);
    }

    static int queued() {
        return QUEUE.size();
    }

    static void clear() {
        QUEUE.clear();
    }

    /**
     * Drains the queue until the tick's column budget has been spent. Entries
     * are re-checked against the live ledger: anything no longer pending, or
     * whose neighbourhood is not loaded, is dropped.
     */
    static void tick(ServerLevel level, SpreadTable table) {
        if (QUEUE.isEmpty()) {
            return;
        }
        // Skipped when the tick budget does not let this job start.
        if (!TickBudget.mayStart(PerfJob.LEDGER_CATCH_UP)) {
            return;
        }
        long t = TickBudget.begin();
        int spent = 0;
        try {
            // If work throws, spent stays 0, but the finally block still closes the timing begun
            // above.
            spent = work(level, table);
        } finally {
            TickBudget.end(PerfJob.LEDGER_CATCH_UP, t, spent);
        }
    }

    /** The drain itself; returns the columns its conversions cost. */
    private static int work(ServerLevel level, SpreadTable table) {
        int budget = table.columnsPerTick();
        LedgerSpreadData ledger = LedgerSpreadData.get(level.m_7654_());
        while (budget > 0 && !QUEUE.isEmpty()) {
            // Until the first conversion of the tick the drain ignores the
            // time left; after that, it stops once the tick runs out of time.
            if (budget != table.columnsPerTick() && !TickBudget.timeLeft()) {
                break;
            }
            // The key leaves the queue before the checks, so a dropped entry is gone and must be
            // enqueued again to retry.
            long key = QUEUE.removeFirstLong();
            ChunkPos pos = new ChunkPos(key);
            if (!ledger.isPending(key)
                    || !neighbourhoodLoaded(level, pos.f_45578_, pos.f_45579_)) {
                continue;
            }
            convertChunk(level, ledger, pos);
            // The budget can go below zero. With columnsPerTick 20, two conversions leave -12, so
            // work reports 32 spent.
            budget -= COST_PER_CHUNK;
        }
        // With columnsPerTick 64 and three conversions, the budget ends at 16 and this returns 48.
        return table.columnsPerTick() - budget;
    }

    /**
     * Convert one chunk: the pending entry goes away, the field decides the
     * depth, and the spore sprouts restart.
     *
     * @param ledger the caller's handle, so a drain fetches
     *               {@link LedgerSpreadData#get} only once.
     * @return false if a spore device guards the chunk, true otherwise.
     */
    static boolean convertChunk(ServerLevel level, LedgerSpreadData ledger, ChunkPos pos) {
        long key = pos.m_45588_();
        // The entry is removed before the guard check, so a guarded chunk also leaves the ledger
        // and is not retried.
        ledger.removePending(key);
        // A chunk guarded by a spore device is not converted; only its fresh
        // sprouts are cleared.
        if (SporeDeviceData.guardsChunkFromLedger(level, pos.f_45578_, pos.f_45579_)) {
            SporeSprouts.clearFresh(level, key);
            return false;
        }
        // A stage-1 field cell converts only if the converter allows it;
        // anything else is forced overgrown.
        SporeFieldServer.Cell cell = SporeFieldServer.enabled()
                ? SporeFieldServer.cell(pos.f_45578_, pos.f_45579_) : null;
        if (cell != null && cell.stage() == 1) {
            OvergrownBiomeConverter.maybeConvertToOvergrowth(level, pos);
        } else {
            OvergrownBiomeConverter.forceOvergrown(level, pos);
        }
        SporeSprouts.start(level, pos);
        return true;
    }

    /** Whether the chunk and its neighbours are loaded. */
    static boolean neighbourhoodLoaded(ServerLevel level, int cx, int cz) {
        return LoadedChunks.neighbourhoodLoaded(level, cx, cz);
    }

    /**
     * Marks the chunk pending and converts it at once.
     * Returns whether the chunk actually converted.
     */
    static boolean convertNow(ServerLevel level, ChunkPos pos) {
        LedgerSpreadData ledger = LedgerSpreadData.get(level.m_7654_());
        // A key that is already pending is not counted again in markedTotal.
        ledger.addPending(pos.m_45588_());
        return convertChunk(level, ledger, pos);
    }

    private LedgerSpreadCatchUp() {
    }
}
