/*
 * Per-cell infection ledger kept in the overworld's saved data storage. Each cell holds a capacity
 * split into animals and villagers, a fractional infection, and a lack that recovers linearly; the
 * current lack is computed on read from the stored amount and the clock value lackAt. Each cell
 * also holds a synced head count and a marking state, and the ledger keeps three running totals.
 * Mutators call m_77762_, which markDirty wraps, so changes get saved. write packs cells into
 * parallel arrays, and load rebuilds them up to the shortest array.
 */
package com.veltera.overgrownvegetation.ecosystem.map;

import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * セルごとの感染台帳。overworldの{@code SavedData}として保存する。
 */
public final class MapLedger extends OvSavedData {

    /**
     * The key under which the storage files this ledger.
     */
    private static final String ID = "overgrown_vegetation_map_ecosystem";

    /**
     * New worlds use the empty constructor and saved ones use load; the provider argument is
     * ignored.
     */
    public static final OvSavedData.Factory<MapLedger> FACTORY = new OvSavedData.Factory<>(MapLedger::new, (tag, provider) -> load(tag), null);

    /**
     * The fields are public and mutated directly by MapEcology, which must call markDirty itself.
     */
    public static final class Cell {
        public int animals;
        public int villagers;
        /** 0 … {@link #full()}。 */
        public double infected;
        /** 回復待ちの不足分。時間とともに解析的に減る。 */
        double lack;
        /**
         * The clock value at which lack was last brought up to date; lack holds the amount at that
         * moment.
         */
        long lackAt;
        /** 実モブ側から数えた感染頭数。 */
        public int synced;
        /** {@link #NONE}/{@link #DONE}/{@link #PARTIAL}。 */
        public byte state;

        /** 基礎容量 ── 健全の上限。 */
        public int full() {
            return animals + villagers;
        }
    }

    /**
     * NONE means unmarked and DONE means finished; a DONE cell is never marked again.
     */
    public static final byte NONE = 0;
    public static final byte DONE = 1;
    /** 一部のチャンクだけに印が付いた状態。再試行の対象。 */
    public static final byte PARTIAL = 2;

    private final Long2ObjectOpenHashMap<Cell> cells = new Long2ObjectOpenHashMap<>();

    // 累計の統計値
    long infectedMap;
    /**
     * Whole heads infected from the real-mob side; the field above counts map-side heads. Both are
     * raised by MapEcology.
     */
    long infectedReal;
    /**
     * Raised once per cell, on its first overgrown edge.
     */
    long overgrownCells;

    private MapLedger() {
    }

    public static MapLedger get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        // Returns the stored ledger under ID, creating an empty one when absent.
        return overworld.m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    public static MapLedger createDetachedForTests() {
        return new MapLedger();
    }

    // ---- 減衰(解析解) -------------------------

    /** 経過時間を差し引いた現在の不足分。 */
    public static double lackNow(double lack, long elapsed, int full, double ticksToFull) {
        // Recovery runs at max(1, full)/ticksToFull per tick. For example, lack 5, full 10,
        // ticksToFull 48000 and 12000 ticks elapsed give 5 − 2.5 = 2.5. A negative elapsed time
        // counts as 0.
        if (lack <= 0.0) {
            return 0.0;
        }
        if (ticksToFull <= 0.0) {
            return lack; // 回復しない
        }
        return Math.max(0.0, lack - (Math.max(1, full) / ticksToFull) * Math.max(0L, elapsed));
    }

    public static double lackNow(Cell cell, long now, double ticksToFull) {
        return lackNow(cell.lack, now - cell.lackAt, cell.full(), ticksToFull);
    }

    /** 感染も不足もしていない健全。整数化しない。 */
    public static double healthy(Cell cell, long now, double ticksToFull) {
        // Fractional and never negative.
        return Math.max(0.0, cell.full() - cell.infected - lackNow(cell, now, ticksToFull));
    }

    public static double ratio(Cell cell) {
        // Capped at 1; an empty cell has ratio 0.
        return cell.full() <= 0 ? 0.0 : Math.min(1.0, cell.infected / cell.full());
    }

    // ---- 操作 -------------------------------

    public Cell get(long cellKey) {
        return cells.get(cellKey);
    }

    /**
     * Capacity is copied only when the cell is created, so later changes in the cached capacity do
     * not reach an existing cell.
     */
    public Cell getOrCreate(long cellKey, MapCapacity.Info capacity) {
        Cell cell = cells.get(cellKey);
        if (cell == null) {
            cell = new Cell();
            cell.animals = capacity.animals();
            cell.villagers = capacity.villagers();
            cells.put(cellKey, cell);
            m_77762_();
        }
        return cell;
    }

    /** 不足分を現在まで減衰させてから積む。健全を超えない。 */
    public void addLack(Cell cell, double quota, long now, double ticksToFull) {
        double current = lackNow(cell, now, ticksToFull);
        // Capped at full minus infected so lack cannot push healthy below zero; lackAt moves to
        // now, so decay restarts from here.
        cell.lack = Math.min(Math.max(0.0, cell.full() - cell.infected), current + quota);
        cell.lackAt = now;
        m_77762_();
    }

    /**
     * 不足分を現在まで減衰させてから減らす。
     */
    public void reduceLack(Cell cell, double quota, long now, double ticksToFull) {
        double current = lackNow(cell, now, ticksToFull);
        // Does nothing once lack has fully recovered, leaving lackAt as it was.
        if (current <= 0.0) {
            return;
        }
        cell.lack = Math.max(0.0, current - quota);
        cell.lackAt = now;
        m_77762_();
    }

    /**
     * 感染も不足も印も無いセルを台帳から消す。
     */
    public void dropIfIdle(long cellKey, Cell cell, long now, double ticksToFull) {
        // All four conditions must hold, including full recovery of lack at now.
        if (cell.infected <= 0.0 && cell.state == NONE && cell.synced == 0
                && lackNow(cell, now, ticksToFull) <= 0.0) {
            cells.remove(cellKey);
            m_77762_();
        }
    }

    public int size() {
        return cells.size();
    }

    public Iterable<Long2ObjectMap.Entry<Cell>> entries() {
        // The fastutil fast iterator may reuse one entry object, so callers must not keep entries
        // past each step.
        return Long2ObjectMaps.fastIterable(cells);
    }

    public long infectedMap() {
        return infectedMap;
    }

    public long infectedReal() {
        return infectedReal;
    }

    public long overgrownCells() {
        return overgrownCells;
    }

    /** 全セルと統計を消す。 */
    public void reset() {
        cells.clear();
        infectedMap = 0;
        infectedReal = 0;
        overgrownCells = 0;
        m_77762_();
    }

    /** テストが状態を直接据える。 */
    public Cell putForTests(long cellKey, int animals, int villagers, double infected, double lack, long lackAt,
            int synced, byte state) {
        Cell cell = new Cell();
        cell.animals = animals;
        cell.villagers = villagers;
        cell.infected = infected;
        cell.lack = lack;
        cell.lackAt = lackAt;
        cell.synced = synced;
        cell.state = state;
        cells.put(cellKey, cell);
        m_77762_();
        return cell;
    }

    void markDirty() {
        m_77762_();
    }

    // ---- 永続化 ---------------------------------------------------------------

    public static MapLedger load(CompoundTag tag) {
        MapLedger ledger = new MapLedger();
        long[] longs = tag.m_128467_("Keys");
        int[] full = tag.m_128465_("Full");
        long[] infected = tag.m_128467_("Infected");
        long[] lack = tag.m_128467_("Lack");
        long[] lackAt = tag.m_128467_("LackAt");
        int[] synced = tag.m_128465_("Synced");
        byte[] state = tag.m_128463_("State");
        // Uses the shortest array, so arrays of mismatched length cannot overrun; the extra
        // entries are ignored.
        int n = Math.min(Math.min(longs.length, full.length),
                Math.min(Math.min(infected.length, lack.length),
                        Math.min(lackAt.length, Math.min(synced.length, state.length))));
        for (int i = 0; i < n; i++) {
            Cell cell = new Cell();
            // The upper 16 bits hold animals and the lower 16 hold villagers, so 0x00030002 loads
            // as 3 animals and 2 villagers.
            cell.animals = full[i] >>> 16;
            cell.villagers = full[i] & 0xFFFF;
            // Doubles are stored as raw bits in long arrays, so fractional values round-trip
            // exactly.
            cell.infected = Double.longBitsToDouble(infected[i]);
            cell.lack = Double.longBitsToDouble(lack[i]);
            cell.lackAt = lackAt[i];
            cell.synced = synced[i];
            cell.state = state[i];
            ledger.cells.put(longs[i], cell);
        }
        ledger.infectedMap = tag.m_128454_("InfectedMap");
        ledger.infectedReal = tag.m_128454_("InfectedReal");
        ledger.overgrownCells = tag.m_128454_("OvergrownCells");
        return ledger;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        return write(tag);
    }

    public CompoundTag write(CompoundTag tag) {
        int n = cells.size();
        long[] longs = new long[n];
        long[] infected = new long[n];
        long[] lack = new long[n];
        long[] lackAt = new long[n];
        int[] full = new int[n];
        int[] synced = new int[n];
        byte[] state = new byte[n];
        int i = 0;
        for (Long2ObjectMap.Entry<Cell> e : Long2ObjectMaps.fastIterable(cells)) {
            Cell cell = e.getValue();
            longs[i] = e.getLongKey();
            // 動物と村人を16bitずつにクランプして1つのintへ詰める
            full[i] = (Math.min(65535, cell.animals) << 16) | Math.min(65535, cell.villagers);
            infected[i] = Double.doubleToLongBits(cell.infected);
            lack[i] = Double.doubleToLongBits(cell.lack);
            lackAt[i] = cell.lackAt;
            synced[i] = cell.synced;
            state[i] = cell.state;
            i++;
        }
        tag.m_128388_("Keys", longs);
        tag.m_128385_("Full", full);
        tag.m_128388_("Infected", infected);
        tag.m_128388_("Lack", lack);
        tag.m_128388_("LackAt", lackAt);
        tag.m_128385_("Synced", synced);
        tag.m_128382_("State", state);
        tag.m_128356_("InfectedMap", infectedMap);
        tag.m_128356_("InfectedReal", infectedReal);
        tag.m_128356_("OvergrownCells", overgrownCells);
        return tag;
    }
}
