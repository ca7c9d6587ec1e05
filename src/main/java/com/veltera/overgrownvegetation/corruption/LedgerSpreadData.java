package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/**
 * The pending marker table of the ledger spread: the chunk keys still owed a
 * conversion, grouped by region.
 *
 * <p>While attached to a server the pending set is stored in per-region files
 * through {@link LedgerPendingStore}; without a server it is saved inline.
 */
public final class LedgerSpreadData extends OvSavedData {

    private static final String ID = "overgrown_vegetation_ledger_spread";

    public static final OvSavedData.Factory<LedgerSpreadData> FACTORY = new OvSavedData.Factory<>(
            LedgerSpreadData::new,
            (tag, provider) -> load(tag),
            null);

    /** The {@code pendingFormat} of a save whose pending set lives in region files. */
    static final int PENDING_FORMAT_REGIONS = 2;

    /** Chunks ever added to the ledger. */
    private long markedTotal;
    /** The first judgement period not yet judged; -1 until periods are counted. */
    private long pendingPeriod = -1L;
    /** The interval pendingPeriod is counted in; 0 in older saves, which count again. */
    private int pendingInterval;
    /** Chunks marked by the latest judgement. */
    private int lastPeriodMarked;
    // byRegion is the whole pending set; count and dirtyRegions summarise it.
    // put and removePending keep them in step.
    private final Long2ObjectOpenHashMap<LongOpenHashSet> byRegion = new Long2ObjectOpenHashMap<>();
    /**
     * Always equals the total number of keys over all sets in byRegion. The inline save and the
     * test dump size their arrays by it.
     */
    private int count;
    // Regions changed since the last flush.
    private final LongOpenHashSet dirtyRegions = new LongOpenHashSet();
    /** Set once attached; while set, the pending set is file-backed. */
    @Nullable
    private transient MinecraftServer server;
    /** {@link #PENDING_FORMAT_REGIONS} = region files; anything else = older inline save. */
    private int pendingFormat;

    private LedgerSpreadData() {
    }

    private static LedgerSpreadData load(CompoundTag tag) {
        LedgerSpreadData data = new LedgerSpreadData();
        data.markedTotal = tag.m_128454_("markedTotal");
        data.pendingPeriod = tag.m_128441_("pendingPeriod") ? tag.m_128454_("pendingPeriod") : -1L;
        data.pendingInterval = tag.m_128451_("pendingInterval");
        data.lastPeriodMarked = tag.m_128451_("lastPeriodMarked");
        data.pendingFormat = tag.m_128451_("pendingFormat");
        // Keys go through put, so duplicates collapse and count stays exact. No region is marked
        // dirty here.
        for (long key : tag.m_128467_("pending")) {
            data.put(key);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.m_128356_("markedTotal", markedTotal);
        tag.m_128356_("pendingPeriod", pendingPeriod);
        tag.m_128405_("pendingInterval", pendingInterval);
        tag.m_128405_("lastPeriodMarked", lastPeriodMarked);
        if (server != null) {
            // File-backed: the saved-data file keeps the scalars, the set flushes to
            // region files.
            tag.m_128405_("pendingFormat", PENDING_FORMAT_REGIONS);
            flush();
        } else {
            // Filling this array relies on count matching the sets exactly. A mismatch overflows
            // it or leaves trailing zeros.
            long[] keys = new long[count];
            int i = 0;
            for (LongOpenHashSet set : byRegion.values()) {
                for (long key : set) {
                    keys[i++] = key;
                }
            }
            tag.m_128388_("pending", keys);
        }
        return tag;
    }

    /**
     * Write the dirty regions, together with any regions whose earlier write
     * the store reported as failed.
     */
    private void flush() {
        Long failed;
        // Regions whose earlier write failed are written again even if they have not changed
        // since.
        while ((failed = LedgerPendingStore.FAILED.poll()) != null) {
            dirtyRegions.add(failed.longValue());
        }
        if (dirtyRegions.isEmpty()) {
            return;
        }
        long[] regions = dirtyRegions.toLongArray();
        // Dirty marks are cleared before the write. A write that fails comes back through FAILED
        // at a later flush.
        dirtyRegions.clear();
        List<long[]> sets = new ArrayList<>(regions.length);
        for (long region : regions) {
            LongOpenHashSet set = byRegion.get(region);
            // removePending drops emptied regions from byRegion, so such a region is written as an
            // empty array.
            sets.add(set == null ? new long[0] : set.toLongArray());
        }
        LedgerPendingStore.write(server, regions, sets);
    }

    public static LedgerSpreadData get(MinecraftServer server) {
        LedgerSpreadData data = server.m_129783_().m_8895_()
                .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
        // Attach runs the first time this instance sees this server, or when the server changes.
        if (data.server != server) data.attach(server);
        return data;
    }

    /**
     * Bind to the server. A region-format save reads its pending set from the
     * region files; an older save with entries marks every region dirty so the
     * next save writes them out as region files.
     */
    private void attach(MinecraftServer server) {
        this.server = server;
        // An older save with an empty inline set still reads existing region files.
        boolean payFromLegacy = pendingFormat != PENDING_FORMAT_REGIONS
                && count == 0 && Files.isDirectory(LedgerPendingStore.dir(server));
        if (pendingFormat == PENDING_FORMAT_REGIONS || payFromLegacy) {
            long t = System.nanoTime();
            int loaded = 0;
            // Keys repeated across files go through put once each, so loaded can exceed count.
            for (long[] keys : LedgerPendingStore.loadAll(server)) {
                for (long key : keys) {
                    put(key);
                }
                loaded += keys.length;
            }
            OvergrownVegetation.LOGGER.info("台帳の書き換え待ちを区域のファイルから読みました: {} チャンク・{} ms",
                    loaded, (System.nanoTime() - t) / 1_000_000);
        } else if (count > 0) {
            // Every region is marked dirty and the data set dirty, so the next save writes region
            // files and records the region format.
            dirtyRegions.addAll(byRegion.keySet());
            m_77762_();
            OvergrownVegetation.LOGGER.info("台帳の書き換え待ち {} チャンクを区域のファイルへ移します(前の形のセーブ)",
                    count);
        }
    }

    private boolean put(long key) {
        long region = LedgerPendingStore.regionOf(key);
        LongOpenHashSet set = byRegion.get(region);
        if (set == null) {
            set = new LongOpenHashSet();
            byRegion.put(region, set);
        }
        // A key that is already present changes nothing and returns false, so callers count only
        // new keys.
        if (!set.add(key)) {
            return false;
        }
        count++;
        return true;
    }

    public long markedTotal() {
        return markedTotal;
    }

    /** Whether judgement periods are being counted yet. */
    public boolean started() {
        return pendingPeriod >= 0L;
    }

    public long pendingPeriod() {
        return pendingPeriod;
    }

    int pendingInterval() {
        return pendingInterval;
    }

    public int lastPeriodMarked() {
        return lastPeriodMarked;
    }

    /** Sets the first judgement period not yet judged, counted in {@code interval}. */
    void setPendingPeriod(long period, int interval) {
        pendingPeriod = period;
        pendingInterval = interval;
        m_77762_();
    }

    /** Records how many chunks the latest judgement marked. */
    void notePeriodMarked(int marked) {
        lastPeriodMarked = marked;
        m_77762_();
    }

    /** A chunk enters the ledger: counted once, and pending until removed. */
    void addPending(long chunkKey) {
        if (put(chunkKey)) {
            // Only new keys count. A key removed and added again counts a second time.
            markedTotal++;
            dirtyRegions.add(LedgerPendingStore.regionOf(chunkKey));
            m_77762_();
        }
    }

    boolean isPending(long chunkKey) {
        LongOpenHashSet set = byRegion.get(LedgerPendingStore.regionOf(chunkKey));
        return set != null && set.contains(chunkKey);
    }

    /** Drop a pending entry and mark its region dirty. */
    public void removePending(long chunkKey) {
        long region = LedgerPendingStore.regionOf(chunkKey);
        LongOpenHashSet set = byRegion.get(region);
        if (set != null && set.remove(chunkKey)) {
            count--;
            if (set.isEmpty()) {
                // Empty sets are dropped so byRegion holds only regions with keys. The region is
                // still marked dirty below.
                byRegion.remove(region);
            }
            dirtyRegions.add(region);
            m_77762_();
        }
    }

    public int pendingCount() {
        return count;
    }

    /** Everything pending, across regions. */
    long[] pendingKeysForTests() {
        long[] all = new long[count];
        int i = 0;
        for (LongOpenHashSet set : byRegion.values()) {
            for (long key : set) {
                all[i++] = key;
            }
        }
        return all;
    }

    /** Test hook: wait for the asynchronous region writes to finish. */
    static void awaitWritesForTests() {
        LedgerPendingStore.await();
    }
}
