/*
 * Keeps the nether spread's per-level bookkeeping in primitive long-keyed maps, sets and one list,
 * plus a speed factor and the time of the last leap check. get returns the instance registered
 * under ID for a ServerLevel through FACTORY. load rebuilds it from a tag, and save writes every
 * map back as a flat long[] of alternating key and value, and every set or list as bare keys.
 * Callers read through the accessor and copy methods, while the fields stay package-private. Both
 * test helpers finish with the inherited m_77762_ call after changing state.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * 下界蔓延的账本：按格记录到达时间、前沿、地形、渲染阶段、植被标记、根丝链等状态，
 * 存档时把各张表平铺成 long[]。
 */
public final class NetherLedgerData extends OvSavedData {
    /**
     * 下界总账 ID。
     * v2 格式：键值对平铺为 long[]（键、值交替）。
     * v1 只有 overgrown 集合，读档时放进 {@link #legacy}，其余账面留空。
     */
    private static final String ID = "overgrown_vegetation_nether_ledger";
    /**
     * Written into every save. load treats any stored version below this as the v1 layout, so
     * raising it would send tags saved at version 2 down the v1 branch and drop their tables.
     */
    private static final int VERSION = 2;

    /**
     * The loader lambda ignores the registry provider and hands the tag to load. The constructor
     * reference yields an empty ledger with its sentinels already set.
     */
    public static final Factory<NetherLedgerData> FACTORY =
            new Factory<>(NetherLedgerData::new, (tag, regs) -> load(tag), null);

    /** 格 → 到达 tick。Long.MIN_VALUE 哨兵 = 未到达。 */
    final Long2LongOpenHashMap arrival = new Long2LongOpenHashMap();
    /** 前沿格 → 值。Long.MAX_VALUE 哨兵 = 不在前沿。 */
    final Long2LongOpenHashMap frontier = new Long2LongOpenHashMap();
    /** 格 → 地形标记。-1 哨兵 = 未采样。 */
    final Long2ByteOpenHashMap terrain = new Long2ByteOpenHashMap();
    /** 格 → 已应用的阶段。0 = 未应用。 */
    final Long2ByteOpenHashMap applied = new Long2ByteOpenHashMap();
    /** 已计为枯干（overgrown）的格子。 */
    final LongOpenHashSet counted = new LongOpenHashSet();
    /** 格 → 所在岩浆湖的格数。 */
    final Long2IntOpenHashMap lakeCells = new Long2IntOpenHashMap();
    /** 烟柱格。 */
    final LongOpenHashSet pillars = new LongOpenHashSet();

    /** 蔓延原点列表。 */
    final LongArrayList origins = new LongArrayList();
    /** 前沿格 → 它所属的原点。 */
    final Long2LongOpenHashMap frontierOrigin = new Long2LongOpenHashMap();
    /** 已判过蔓延的原点。 */
    final LongOpenHashSet creepOrigins = new LongOpenHashSet();
    /** 根丝已到达海面的格。 */
    final LongOpenHashSet rootDone = new LongOpenHashSet();
    /** 格 → 覆盖原点；缺省时按区块中心推算，见 {@link #coverOriginOf}。 */
    final Long2LongOpenHashMap coverOrigin = new Long2LongOpenHashMap();
    /** 根丝的上一格。 */
    final Long2LongOpenHashMap rootPrev = new Long2LongOpenHashMap();
    /** 根丝的下一格。 */
    final Long2LongOpenHashMap rootNext = new Long2LongOpenHashMap();
    /** 根丝的起点。 */
    final Long2LongOpenHashMap rootStart = new Long2LongOpenHashMap();
    /** 格 → 植被标记位；位 4 = tube。 */
    final Long2ByteOpenHashMap flora = new Long2ByteOpenHashMap();
    /** tube 格 → 记录的 y。 */
    final Long2IntOpenHashMap tubes = new Long2IntOpenHashMap();

    /**
     * Kept unchanged across saves. load falls back to 1.0 when the tag has no speed entry, and
     * clearForTests resets it to the same value.
     */
    double speed = 1.0;
    /** 上一轮跳判的游戏时；Long.MIN_VALUE = 从未判过。 */
    long lastLeapCheck = Long.MIN_VALUE;

    /** v1 存档的 overgrown 集合：只在读档时填入，v2 起不再写入。 */
    final LongOpenHashSet legacy = new LongOpenHashSet();

    /**
     * The sentinels are installed here instead of being stored in the tag, so both a fresh ledger
     * and one built by load answer absent keys with them. Maps not listed here keep the fastutil
     * default of zero.
     */
    private NetherLedgerData() {
        this.arrival.defaultReturnValue(Long.MIN_VALUE);
        this.frontier.defaultReturnValue(Long.MAX_VALUE);
        this.terrain.defaultReturnValue((byte) -1);
        this.applied.defaultReturnValue((byte) 0);
    }

    /**
     * In the v1 branch only the overgrown array is copied into legacy before the early return, so
     * every v2 table stays empty and speed and lastLeapCheck keep their constructor values.
     */
    private static NetherLedgerData load(CompoundTag tag) {
        NetherLedgerData data = new NetherLedgerData();
        int version = tag.m_128451_("version");
        if (version < VERSION) {
            for (long key : tag.m_128467_("overgrown")) data.legacy.add(key);
            return data;
        }
        readMap(tag.m_128467_("arrival"), data.arrival);
        readMap(tag.m_128467_("frontier"), data.frontier);
        long[] t = tag.m_128467_("terrain");
        // Pairs are read while i + 1 < length, so an odd-length array drops its last element: [10,
        // 3, 11] stores only 10 → 3. The byte cast undoes the widening done in save, so a stored
        // -1 comes back as -1.
        for (int i = 0; i + 1 < t.length; i += 2) data.terrain.put(t[i], (byte) t[i + 1]);
        long[] a = tag.m_128467_("applied");
        for (int i = 0; i + 1 < a.length; i += 2) data.applied.put(a[i], (byte) a[i + 1]);
        // Sets are stored as bare keys, and any duplicate keys in the array collapse into one
        // entry.
        for (long key : tag.m_128467_("counted")) data.counted.add(key);
        long[] lk = tag.m_128467_("lakeCells");
        for (int i = 0; i + 1 < lk.length; i += 2) data.lakeCells.put(lk[i], (int) lk[i + 1]);
        for (long key : tag.m_128467_("pillars")) data.pillars.add(key);
        // origins is a list, so the array's order and any duplicates in it are kept.
        for (long key : tag.m_128467_("origins")) data.origins.add(key);
        readMap(tag.m_128467_("frontierOrigin"), data.frontierOrigin);
        readMap(tag.m_128467_("coverOrigin"), data.coverOrigin);
        readMap(tag.m_128467_("rootPrev"), data.rootPrev);
        readMap(tag.m_128467_("rootNext"), data.rootNext);
        readMap(tag.m_128467_("rootStart"), data.rootStart);
        long[] f = tag.m_128467_("flora");
        for (int i = 0; i + 1 < f.length; i += 2) data.flora.put(f[i], (byte) f[i + 1]);
        long[] tb = tag.m_128467_("tubes");
        for (int i = 0; i + 1 < tb.length; i += 2) data.tubes.put(tb[i], (int) tb[i + 1]);
        for (long key : tag.m_128467_("creepOrigins")) data.creepOrigins.add(key);
        for (long key : tag.m_128467_("rootDone")) data.rootDone.add(key);
        // If either scalar is missing from the tag, it gets the same default a fresh ledger has.
        data.speed = tag.m_128441_("speed") ? tag.m_128459_("speed") : 1.0;
        data.lastLeapCheck = tag.m_128441_("lastLeapCheck") ? tag.m_128454_("lastLeapCheck") : Long.MIN_VALUE;
        return data;
    }

    /**
     * put replaces existing values, so when a key repeats in the array, its last value wins.
     */
    private static void readMap(long[] raw, Long2LongOpenHashMap into) {
        for (int i = 0; i + 1 < raw.length; i += 2) into.put(raw[i], raw[i + 1]);
    }

    /**
     * Builds [k0, v0, k1, v1, ...] in the map's iteration order. The array is sized to exactly
     * twice the entry count, so {5 → 9} becomes [5, 9] and an empty map becomes an empty array.
     */
    private static long[] flat(Long2LongOpenHashMap map) {
        long[] raw = new long[map.size() * 2];
        int i = 0;
        for (Long2LongMap.Entry entry : map.long2LongEntrySet()) {
            raw[i++] = entry.getLongKey();
            raw[i++] = entry.getLongValue();
        }
        return raw;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider regs) {
        // Every table is written, even an empty one. A ledger loaded from v1 therefore saves back
        // as version 2, and legacy is not written at all.
        tag.m_128405_("version", VERSION);
        tag.m_128388_("arrival", flat(arrival));
        tag.m_128388_("frontier", flat(frontier));
        // Byte values widen to long with their sign kept, so the -1 terrain marker is stored as
        // -1L and matches the cast in load.
        long[] tArr = new long[terrain.size() * 2];
        int ti = 0;
        for (Long2ByteMap.Entry entry : terrain.long2ByteEntrySet()) {
            tArr[ti++] = entry.getLongKey();
            tArr[ti++] = entry.getByteValue();
        }
        tag.m_128388_("terrain", tArr);
        long[] aArr = new long[applied.size() * 2];
        int ai = 0;
        for (Long2ByteMap.Entry entry : applied.long2ByteEntrySet()) {
            aArr[ai++] = entry.getLongKey();
            aArr[ai++] = entry.getByteValue();
        }
        tag.m_128388_("applied", aArr);
        // Sets and the origins list are stored as plain key arrays with no values.
        tag.m_128388_("counted", counted.toLongArray());
        long[] lkArr = new long[lakeCells.size() * 2];
        int lki = 0;
        for (Long2IntMap.Entry entry : lakeCells.long2IntEntrySet()) {
            lkArr[lki++] = entry.getLongKey();
            lkArr[lki++] = entry.getIntValue();
        }
        tag.m_128388_("lakeCells", lkArr);
        tag.m_128388_("pillars", pillars.toLongArray());
        tag.m_128388_("origins", origins.toLongArray());
        tag.m_128388_("frontierOrigin", flat(frontierOrigin));
        tag.m_128388_("coverOrigin", flat(coverOrigin));
        tag.m_128388_("rootPrev", flat(rootPrev));
        tag.m_128388_("rootNext", flat(rootNext));
        tag.m_128388_("rootStart", flat(rootStart));
        long[] fArr = new long[flora.size() * 2];
        int fi = 0;
        for (Long2ByteMap.Entry entry : flora.long2ByteEntrySet()) {
            fArr[fi++] = entry.getLongKey();
            fArr[fi++] = entry.getByteValue();
        }
        tag.m_128388_("flora", fArr);
        long[] tbArr = new long[tubes.size() * 2];
        int tbi = 0;
        for (Long2IntMap.Entry entry : tubes.long2IntEntrySet()) {
            tbArr[tbi++] = entry.getLongKey();
            tbArr[tbi++] = entry.getIntValue();
        }
        tag.m_128388_("tubes", tbArr);
        tag.m_128388_("creepOrigins", creepOrigins.toLongArray());
        tag.m_128388_("rootDone", rootDone.toLongArray());
        tag.m_128347_("speed", speed);
        tag.m_128356_("lastLeapCheck", lastLeapCheck);
        return tag;
    }

    /**
     * Passes FACTORY's loader, its constructor and ID to the storage reached through m_8895_, so
     * the call can either build the ledger from a tag or create an empty one.
     */
    public static NetherLedgerData get(ServerLevel level) {
        return level.m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    /**
     * Reachability depends on whether the key is present, not on the stored tick.
     */
    public boolean isReached(long key) { return this.arrival.containsKey(key); }

    public long arrivalOf(long key) { return this.arrival.get(key); }

    /**
     * Only counted is checked, so keys held in legacy from a v1 save never count here or in
     * overgrownCount.
     */
    public boolean isOvergrown(long key) { return this.counted.contains(key); }

    /** 直接返回内部集合，不是拷贝。 */
    public LongOpenHashSet overgrownKeys() { return this.counted; }

    public int overgrownCount() { return this.counted.size(); }

    public int reachedCount() { return this.arrival.size(); }

    public int frontierCount() { return this.frontier.size(); }

    /**
     * An absent key gives 0. The byte widens to int with its sign kept.
     */
    public int appliedStage(long key) { return this.applied.get(key); }

    /**
     * An absent key gives 0, because lakeCells has no default set.
     */
    public int lakeCellsOf(long key) { return this.lakeCells.get(key); }

    /** 格的覆盖原点；没有记录时退回该区块中心、y = 0 的方块坐标。 */
    public long coverOriginOf(long key) {
        // Worked example: a key with chunk x = 2 and z = -1 gives (2 << 4) + 8 = 40 and (-1 << 4)
        // + 8 = -8, which is block (40, 0, -8). containsKey is checked first, so any stored value
        // is returned as it is.
        return this.coverOrigin.containsKey(key) ? this.coverOrigin.get(key)
                : BlockPos.m_121882_((ChunkPos.m_45592_(key) << 4) + 8, 0, (ChunkPos.m_45602_(key) << 4) + 8);
    }

    public boolean rootReachedSea(long key) { return this.rootDone.contains(key); }

    public int pillarCount() { return this.pillars.size(); }

    public double speed() { return this.speed; }

    /** 防御拷贝，保留未到达哨兵。 */
    public Long2LongOpenHashMap arrivalCopy() {
        // The sentinel is set on the copy explicitly, so get on an absent key still yields
        // Long.MIN_VALUE. Edits to the copy leave the ledger alone.
        Long2LongOpenHashMap copy = this.arrival.clone();
        copy.defaultReturnValue(Long.MIN_VALUE);
        return copy;
    }

    public Long2ByteOpenHashMap terrainCopy() {
        // The -1 unsampled marker is set again on the copy for the same reason as in arrivalCopy.
        Long2ByteOpenHashMap copy = this.terrain.clone();
        copy.defaultReturnValue((byte) -1);
        return copy;
    }

    /**
     * Unlike the other copy methods, this one sets no default on the result.
     */
    public Long2IntOpenHashMap lakeCellsCopy() { return this.lakeCells.clone(); }

    /** 只拷贝 flora 仍带 tube 标记（位 4）的 tube 记录；缺省值 -1。 */
    public Long2IntOpenHashMap tubesCopy() {
        Long2IntOpenHashMap copy = new Long2IntOpenHashMap();
        copy.defaultReturnValue(-1);
        // A tube key whose flora entry is absent reads 0 and is skipped. Flora 6 (0b110) keeps the
        // entry, while flora 3 (0b011) drops it.
        for (Long2IntMap.Entry e : this.tubes.long2IntEntrySet()) {
            if ((this.flora.get(e.getLongKey()) & 4) != 0) copy.put(e.getLongKey(), e.getIntValue());
        }
        return copy;
    }

    /**
     * An absent key gives 0, because tubes has no default set. tubesCopy answers -1 for the same
     * key.
     */
    public int tubesOf(long key) { return this.tubes.get(key); }

    /**
     * Returns a new array in list order, including any duplicates.
     */
    public long[] originsArray() { return this.origins.toLongArray(); }

    /** 测试夹具：抹掉单格的账面。 */
    public void forgetForTests(long key) {
        // Removes the key from the per-cell tables only. origins, creepOrigins, rootDone,
        // rootPrev, rootNext and rootStart are left as they were.
        this.arrival.remove(key);
        this.frontier.remove(key);
        this.frontierOrigin.remove(key);
        this.coverOrigin.remove(key);
        this.flora.remove(key);
        this.tubes.remove(key);
        this.terrain.remove(key);
        this.applied.remove(key);
        this.counted.remove(key);
        this.lakeCells.remove(key);
        this.pillars.remove(key);
        this.m_77762_();
    }

    /** 测试夹具：清空全部账本回到初始状态。 */
    public void clearForTests() {
        // clear leaves each map's defaultReturnValue as it was, so the sentinels set in the
        // constructor still hold afterwards. legacy and both scalars are reset as well.
        this.arrival.clear();
        this.frontier.clear();
        this.terrain.clear();
        this.applied.clear();
        this.counted.clear();
        this.lakeCells.clear();
        this.pillars.clear();
        this.origins.clear();
        this.frontierOrigin.clear();
        this.coverOrigin.clear();
        this.rootPrev.clear();
        this.rootNext.clear();
        this.rootStart.clear();
        this.flora.clear();
        this.tubes.clear();
        this.creepOrigins.clear();
        this.rootDone.clear();
        this.legacy.clear();
        this.speed = 1.0;
        this.lastLeapCheck = Long.MIN_VALUE;
        this.m_77762_();
    }

}
