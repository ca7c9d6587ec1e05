/*
 * Keeps the road state saved with the overworld: a set of packed block positions with a covered
 * flag for each, the roads built between sites, the last day a road between each site pair was
 * attempted, and each site's port top y. Cells are also indexed by chunk so that cellsIn can
 * answer without scanning the whole set. The index and the counters version and roadsStamp are not
 * saved; they are rebuilt or restart at zero on load. Cell changes go through changed(), which
 * bumps version and marks the data dirty, while retry, port-top and progress updates only mark it
 * dirty.
 */
package com.veltera.overgrownvegetation.base.road;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

/**
 * 存在主世界里的道路账本：账内格子及其 covered 标记、工地之间的路、
 * 修路重试日和各工地港口顶面。
 */
public final class RoadLedger extends OvSavedData {
    private static final String ID = "overgrown_vegetation_roads";
    /**
     * The loader ignores the registry provider and reads everything through load.
     */
    public static final Factory<RoadLedger> FACTORY =
            new Factory<>(RoadLedger::new, (tag, provider) -> load(tag), null);

    private final LongOpenHashSet cells = new LongOpenHashSet();
    private final LongOpenHashSet covered = new LongOpenHashSet();
    /** 同一份账按区块建的索引，供 {@link #cellsIn} 查询。 */
    private final transient Long2ObjectOpenHashMap<LongOpenHashSet> byChunk = new Long2ObjectOpenHashMap<>();
    private transient int version;

    /** 工地之间已建的路。 */
    private final List<AlliedRoad> roads = new ArrayList<>();
    /** 递增不复用。 */
    private int nextRoadId = 1;
    /** 工地对（无向，键 {@link #pair}）→ 上次尝试修路的日戳。 */
    private final Long2LongOpenHashMap retry = new Long2LongOpenHashMap();
    /** 工地 id → 港口顶面 y。 */
    private final Int2IntOpenHashMap portTop = new Int2IntOpenHashMap();
    private transient int roadsStamp;

    private RoadLedger() {}

    public static RoadLedger get(MinecraftServer server) {
        // There is one ledger per server, kept in the overworld's data storage under ID.
        return OvSavedData.computeIfAbsent(server.overworld().getDataStorage(), FACTORY, ID);
    }

    private static RoadLedger load(CompoundTag tag) {
        RoadLedger ledger = new RoadLedger();
        for (long cell : tag.getLongArray("cells")) {
            ledger.cells.add(cell);
            // byChunk is rebuilt here because save does not write it.
            ledger.index(cell);
        }
        for (long cell : tag.getLongArray("covered")) {
            // Covered entries whose cell is missing are dropped, which keeps covered a subset of
            // cells.
            if (ledger.cells.contains(cell)) ledger.covered.add(cell);
        }

        // 旧档无 nextRoadId 落 0——推大到现有最大者之后再续号。
        ledger.nextRoadId = Math.max(1, tag.getInt("nextRoadId"));
        ListTag rt = tag.getList("roads", Tag.TAG_COMPOUND);
        for (int i = 0; i < rt.size(); i++) {
            AlliedRoad road = AlliedRoad.load(rt.getCompound(i));
            // 不足 2 格的路无效，丢弃。
            if (road.length() > 1) {
                ledger.roads.add(road);
                // Raising the counter past every loaded id keeps addRoad from reissuing an id: a
                // stored nextRoadId of 0 with roads 3 and 7 yields 8.
                ledger.nextRoadId = Math.max(ledger.nextRoadId, road.id + 1);
            }
        }
        // 重试表：键与日戳分两列存放，按较短的一列配对。
        long[] retryKeys = tag.getLongArray("retryKeys");
        long[] retryDays = tag.getLongArray("retryDays");
        for (int i = 0; i < Math.min(retryKeys.length, retryDays.length); i++) {
            ledger.retry.put(retryKeys[i], retryDays[i]);
        }
        int[] portTopData = tag.getIntArray("portTop");
        // portTop is stored flat as site, y, site, y; an odd trailing value is ignored.
        for (int i = 0; i + 1 < portTopData.length; i += 2) {
            ledger.portTop.put(portTopData[i], portTopData[i + 1]);
        }
        return ledger;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putLongArray("cells", cells.toLongArray());
        tag.putLongArray("covered", covered.toLongArray());
        tag.putInt("nextRoadId", nextRoadId);
        ListTag rt = new ListTag();
        for (AlliedRoad road : roads) rt.add(road.save());
        tag.put("roads", rt);
        // 重试表按同一键序拆成两列。
        tag.putLongArray("retryKeys", retry.keySet().toLongArray());
        long[] rd = new long[retry.size()];
        int ri = 0;
        // Iterating the same unmodified key set again gives the same order as toLongArray above,
        // so retryDays[i] belongs to retryKeys[i].
        for (LongIterator it = retry.keySet().iterator(); it.hasNext(); ) rd[ri++] = retry.get(it.nextLong());
        tag.putLongArray("retryDays", rd);
        int[] pt = new int[portTop.size() * 2];
        int pi = 0;
        for (IntIterator it = portTop.keySet().iterator(); it.hasNext(); ) {
            int k = it.nextInt();
            pt[pi++] = k; pt[pi++] = portTop.get(k);
        }
        tag.putIntArray("portTop", pt);
        return tag;
    }

    /** 工地港口顶面——未记录的为 {@link Integer#MIN_VALUE}。 */
    public int portTop(int siteId) {
        // The containsKey check is needed because the map's default return value is 0, which is a
        // real height.
        return portTop.containsKey(siteId) ? portTop.get(siteId) : Integer.MIN_VALUE;
    }

    public void setPortTop(int siteId, int y) {
        if (!portTop.containsKey(siteId) || portTop.get(siteId) != y) {
            portTop.put(siteId, y);
            setDirty();
        }
    }

    /** 无向键——A↔B 与 B↔A 为同一段路。 */
    static long pair(int a, int b) {
        // The smaller id goes into the high 32 bits and the larger into the low 32, masked so a
        // negative id does not spill sign bits. For example, pair(5, 3) and pair(3, 5) both give
        // (3 << 32) | 5.
        return ((long) Math.min(a, b) << 32) | (Math.max(a, b) & 0xFFFFFFFFL);
    }

    // ── 工地之间的路 ──

    public List<AlliedRoad> roads() {
        return Collections.unmodifiableList(roads);
    }

    public @Nullable AlliedRoad road(int id) {
        for (AlliedRoad r : roads) if (r.id == id) return r;
        return null;
    }

    public @Nullable AlliedRoad roadBetween(int siteA, int siteB) {
        for (AlliedRoad r : roads) if (r.links(siteA, siteB)) return r;
        return null;
    }

    public AlliedRoad addRoad(int siteA, int siteB, RoadPlanner.Plan plan, long now) {
        // Ids come from nextRoadId and are never handed out again, even after removeRoad.
        AlliedRoad r = new AlliedRoad(nextRoadId++, siteA, siteB, plan, now);
        roads.add(r);
        retry.remove(pair(siteA, siteB)); // 已有路，清掉这对工地的重试记录
        // roadsStamp lets callers detect road-set changes apart from version; roadsChanged also
        // bumps version and marks the data dirty.
        roadsStamp++;
        roadsChanged();
        return r;
    }

    public boolean removeRoad(AlliedRoad r) {
        boolean removed = roads.remove(r);
        if (removed) {
            roadsStamp++;
            roadsChanged();
        }
        return removed;
    }

    /** 路集合每增删一次自增的戳（不存档）。 */
    public int roadsStamp() {
        return roadsStamp;
    }

    /** 上次尝试修这段路的日戳；未试过为 {@link Long#MIN_VALUE}。 */
    public long retryDay(int siteA, int siteB) {
        // As with portTop, the check separates a missing pair from a stored day of 0.
        return retry.containsKey(pair(siteA, siteB)) ? retry.get(pair(siteA, siteB)) : Long.MIN_VALUE;
    }

    public void setRetry(int siteA, int siteB, long day) {
        // This only marks the data dirty; version is not bumped, so retry changes are invisible to
        // code watching version.
        retry.put(pair(siteA, siteB), day);
        setDirty();
    }

    public void roadsChanged() {
        changed();
    }

    public void progressed() {
        // Marks the data dirty without bumping version or roadsStamp.
        setDirty();
    }

    static long chunkOf(long cell) {
        // The arithmetic shift rounds toward negative infinity, so block x = -1 falls in chunk -1
        // and x = 16 in chunk 1.
        return ChunkPos.asLong(BlockPos.getX(cell) >> 4, BlockPos.getZ(cell) >> 4);
    }

    private void index(long cell) {
        byChunk.computeIfAbsent(chunkOf(cell), k -> new LongOpenHashSet()).add(cell);
    }

    private void changed() {
        version++;
        setDirty();
    }

    /**
     * 记一格账，并按 {@code isCovered} 设定它的 covered 位。账面有变动时返回 {@code true}。
     */
    public boolean add(long cell, boolean isCovered) {
        boolean grew = cells.add(cell);
        if (grew) index(cell);
        // Sets or clears the flag for new and existing cells alike; covering is true only when the
        // flag actually flipped.
        boolean covering = isCovered ? covered.add(cell) : covered.remove(cell);
        // For example, re-adding an existing covered cell with isCovered true changes nothing and
        // returns false without bumping version.
        if (grew || covering) {
            changed();
            return true;
        }
        return false;
    }

    /** 从账上划掉一格。 */
    public boolean remove(long cell) {
        if (!cells.remove(cell)) return false;
        covered.remove(cell);
        LongOpenHashSet set = byChunk.get(chunkOf(cell));
        if (set != null) {
            set.remove(cell);
            // Empty chunk sets are removed so that byChunk holds only chunks with cells; cellsIn
            // then returns the shared empty set.
            if (set.isEmpty()) byChunk.remove(chunkOf(cell));
        }
        changed();
        return true;
    }

    /**
     * 翻已在账内格子的 covered 位；cell 不在账内一律拒绝——不能凭空造账。
     */
    public boolean setCovered(long cell, boolean isCovered) {
        if (!cells.contains(cell)) return false;
        // Uses the same flip logic as add, but never creates the cell.
        boolean changed = isCovered ? covered.add(cell) : covered.remove(cell);
        if (changed) {
            changed();
        }
        return changed;
    }

    public boolean has(long cell) {
        return cells.contains(cell);
    }

    public boolean isCovered(long cell) {
        return covered.contains(cell);
    }

    public LongSet cells() {
        return LongSets.unmodifiable(cells);
    }

    /** 某区块内的账内格子。 */
    public LongSet cellsIn(long chunk) {
        LongOpenHashSet set = byChunk.get(chunk);
        return set == null ? LongSets.EMPTY_SET : LongSets.unmodifiable(set);
    }

    public int size() {
        return cells.size();
    }

    public int coveredCount() {
        return covered.size();
    }

    /**
     * 账面每改一笔自增（不存档）。只记改了没，不记在哪改。
     */
    public int version() {
        return version;
    }

    public void clear() {
        // An empty ledger returns early, so clearing it neither bumps version nor marks the data
        // dirty. Only cells, covered flags and the chunk index are cleared; roads, retry days and
        // port tops remain.
        if (cells.isEmpty()) return;
        cells.clear();
        covered.clear();
        byChunk.clear();
        changed();
    }
}
