/*
 * Keeps a saved ledger for each level that maps packed block positions to an amount of dirt, plus
 * a list of room bounding boxes used as a fast nearness filter. The add method tops a room up only
 * while the room's mass divided by its volume stays under roomMaxPercent. Once per second, the
 * Ticker calls decay, which halves each amount by half-life. A cell with a running vent within
 * radiusChunks uses the vent half-life, and the mass it loses becomes whole units of filter load.
 * Amounts below EPSILON are removed and boxes left without any dirt are pruned. The save and load
 * methods persist both the amounts and the boxes.
 */
package com.veltera.overgrownvegetation.survival.room;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.DirtSpec;
import com.veltera.overgrownvegetation.data.VentSpec;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;
import com.veltera.overgrownvegetation.survival.vent.AirFilters;
import com.veltera.overgrownvegetation.survival.vent.VentBlockEntity;
import com.veltera.overgrownvegetation.survival.vent.Ventilators;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 部屋の中にたまった塵の帳簿。住所ごとに塵の量を持ち、半減期で薄める。
 * 換気が掛かっている所の塵は換気の半減期で薄まり、減った分はフィルタの汚れになる。
 */
public final class RoomDirt extends OvSavedData {
    /**
     * This is the key under which the level's data storage keeps this ledger.
     */
    private static final String NAME = "overgrown_vegetation_room_dirt";

    /** これ未満の量は捨てる。 */
    static final double EPSILON = 0.01;

    /** 件数がこれを超えたら一番小さい所を捨てる。 */
    static final int MAX_DEPOSITS = 4096;

    /** key = 住所(BlockPos の long) / value = 塵の量。 */
    final Long2DoubleOpenHashMap mass = new Long2DoubleOpenHashMap();

    /** フィルタへ移し切れていない端数。 */
    private double filterCarry;

    /**
     * Unlike peek, this creates and registers an empty ledger when none exists yet.
     */
    public static RoomDirt get(ServerLevel level) {
        return OvSavedData.computeIfAbsent(level.m_8895_(),
                new Factory<>(RoomDirt::new, RoomDirt::load, null), NAME);
    }

    /** 塵を足した部屋の箱 {minX, minY, minZ, maxX, maxY, maxZ}。{@link #anyNear} で遠い所を早く捨てるのに使う。 */
    final List<int[]> boxes = new ArrayList<>();
    /**
     * When the list grows past this size, the oldest box at index 0 is dropped first.
     */
    static final int MAX_BOXES = 256;

    private void addBox(RoomScan scan) {
        int[] box = {scan.minX(), scan.minY(), scan.minZ(), scan.maxX(), scan.maxY(), scan.maxZ()};
        // A box exactly equal to one already stored is not added again, so re-adding the same room
        // does not grow the list.
        for (int[] b : boxes) if (Arrays.equals(b, box)) return;
        boxes.add(box);
        if (boxes.size() > MAX_BOXES) boxes.remove(0);
    }

    private static boolean inBox(int[] b, int x, int y, int z) {
        // The test is inclusive on both ends, in the same layout as addBox builds.
        return x >= b[0] && x <= b[3] && y >= b[1] && y <= b[4] && z >= b[2] && z <= b[5];
    }

    /** 中に塵の残っていない箱を捨てる。 */
    private void pruneBoxes() {
        // A box is kept while at least one deposit lies inside it, so this costs boxes times
        // deposits.
        boxes.removeIf(b -> {
            for (long key : mass.keySet()) {
                if (inBox(b, BlockPos.m_121983_(key), BlockPos.m_122008_(key), BlockPos.m_122015_(key))) return false;
            }
            return true;
        });
    }

    /** データがまだ無ければ作らずに null を返す。 */
    static RoomDirt peek(ServerLevel level) {
        return level.m_8895_().m_164858_(new Factory<>(RoomDirt::new, RoomDirt::load, null).load(), NAME);
    }

    /** 塵の設定値。 */
    static DirtSpec spec() {
        return DesignData.sporeField().dirt();
    }

    public boolean isEmpty() {
        return this.mass.isEmpty();
    }

    /** {@code pos} の近く(margin マスの余裕)に塵を足した部屋の箱があるか。 */
    public boolean anyNear(BlockPos pos, int margin) {
        // With no deposits this answers false even if stale boxes remain.
        if (this.mass.isEmpty()) return false;
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        for (int[] b : this.boxes) {
            // The margin widens every side. For example, a box spanning x 0 to 4 with margin 2
            // matches x from -2 to 6.
            if (x >= b[0] - margin && x <= b[3] + margin && y >= b[1] - margin && y <= b[4] + margin
                    && z >= b[2] - margin && z <= b[5] + margin) return true;
        }
        return false;
    }

    /** 部屋のマスにある塵の量の合計。 */
    public double massIn(RoomScan scan) {
        if (this.mass.isEmpty() || scan == null) return 0.0D;
        double sum = 0.0D;
        for (var e : this.mass.long2DoubleEntrySet()) {
            // Only deposits whose address is one of the scan's cells are counted.
            if (scan.cells().contains(e.getLongKey())) sum += e.getDoubleValue();
        }
        return sum;
    }

    /** 部屋の塵の割合(roomMaxPercent まで)。 */
    public double percentIn(RoomScan scan) {
        if (scan == null || scan.volume() <= 0) return 0.0D;
        // This is mass per cell, capped. For example, mass 50 in volume 100 gives 0.5 unless
        // roomMaxPercent is lower.
        return Math.min(spec().roomMaxPercent(), massIn(scan) / scan.volume());
    }

    /** 部屋の割合が roomMaxPercent を超えない分だけ、住所 {@code address} に塵を足す。 */
    public void add(RoomScan scan, long address, double requestedPercent) {
        if (scan == null || requestedPercent <= 0 || scan.volume() <= 0) return;
        double current = massIn(scan) / scan.volume();
        // Worked case: volume 100, current 0.3, request 0.5 and cap 0.6 give a target of 0.6, so
        // 30 is added, all at the one address.
        double target = Math.min(spec().roomMaxPercent(), current + requestedPercent);
        // When the room is already at the cap, nothing changes and the data is not marked for
        // saving.
        if (target <= current) return; // 上限に達している
        double added = (target - current) * scan.volume();
        this.mass.addTo(address, added);
        addBox(scan);
        // The map holds at most MAX_DEPOSITS entries after each add. The entry dropped can be the
        // one just added if it is now the smallest.
        if (this.mass.size() > MAX_DEPOSITS) {
            dropSmallest();
        }
        // This marks the data as changed so that it is written on the next save.
        m_77762_();
    }

    private void dropSmallest() {
        // This is a linear scan where a tie keeps the first entry found. It is only called when
        // the map is over its limit, so drop is always a real key.
        long drop = 0L;
        double smallest = Double.MAX_VALUE;
        for (var e : this.mass.long2DoubleEntrySet()) {
            if (e.getDoubleValue() < smallest) {
                smallest = e.getDoubleValue();
                drop = e.getLongKey();
            }
        }
        this.mass.remove(drop);
    }

    /** 塵を {@code elapsedSeconds} 秒ぶん半減期で薄める。換気の掛かる所は換気の半減期を使い、減った分をフィルタへ移す。 */
    public void decay(ServerLevel level, double elapsedSeconds) {
        if (this.mass.isEmpty() || elapsedSeconds <= 0) return;
        DirtSpec spec = spec();
        VentSpec ventSpec = DesignData.sporeField().vent();
        List<VentBlockEntity> vents = Ventilators.running(level);
        // These are the fractions kept after the elapsed time. For example, 1 second with a
        // 10-second half-life keeps 0.5^0.1, about 0.933.
        double roomKeep = Math.pow(0.5D, elapsedSeconds / spec.roomHalfLifeSeconds());
        double ventKeep = Math.pow(0.5D, elapsedSeconds / spec.roomVentHalfLifeSeconds());

        boolean dropped = false;
        var it = this.mass.long2DoubleEntrySet().fastIterator();
        while (it.hasNext()) {
            var e = it.next();
            // When no vents are running, the coverage search is skipped and every cell uses
            // roomKeep.
            VentBlockEntity vent = vents.isEmpty() ? null : coveringVent(vents, e.getLongKey(), ventSpec);
            double before = e.getDoubleValue();
            double after = before * (vent != null ? ventKeep : roomKeep);
            if (vent != null) {
                // 減った分をフィルタの汚れに換算し、整数になった分だけ移す
                filterCarry += (before - after) / spec.roomRefVolume() * spec.roomVentFilterLoadPerPercent();
                int units = (int) filterCarry;
                // While the vent's filter stack is empty, whole units stay in filterCarry and are
                // not lost.
                if (units > 0 && !vent.filter().m_41619_()) {
                    filterCarry -= units;
                    AirFilters.absorb(vent.filter(), units);
                    vent.m_6596_();
                }
            }
            // Removing through the iterator is what allows deleting during the pass, and an entry
            // decayed under EPSILON is dropped rather than kept.
            if (after < EPSILON) {
                it.remove();
                dropped = true;
            } else {
                e.setValue(after);
            }
        }
        // Boxes can only become empty when an entry was removed, so pruning is skipped otherwise.
        if (dropped) pruneBoxes();
        m_77762_();
    }

    /** 住所から半径 radiusChunks チャンク以内にある換気を返す。無ければ null。 */
    static VentBlockEntity coveringVent(List<VentBlockEntity> vents, long address, VentSpec spec) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, which floors
        // negatives correctly.
        int rx = BlockPos.m_121983_(address) >> 4;
        int rz = BlockPos.m_122015_(address) >> 4;
        // Squared chunk distance is compared with the squared radius, and the first covering vent
        // in list order wins. For example, radius 2 covers dx 1 and dz 1, since 2 ≤ 4.
        double r2 = spec.radiusChunks() * spec.radiusChunks();
        for (VentBlockEntity vent : vents) {
            int dx = (vent.m_58899_().m_123341_() >> 4) - rx;
            int dz = (vent.m_58899_().m_123343_() >> 4) - rz;
            if (dx * dx + dz * dz <= r2) return vent;
        }
        return null;
    }

    /** {@code pos} に動いている換気が掛かっているか。 */
    public static boolean ventCovers(ServerLevel level, BlockPos pos) {
        List<VentBlockEntity> vents = Ventilators.running(level);
        // The position is packed to a long so that the same coverage test as decay applies.
        return !vents.isEmpty() && coveringVent(vents, pos.m_121878_(), DesignData.sporeField().vent()) != null;
    }

    /** 塵と箱を合成した帳簿で decay を 1 回走らせ、かかった時間(ナノ秒)を返す。 */
    public static long benchDecayForTests(ServerLevel level, int deposits, int boxes) {
        RoomDirt dirt = new RoomDirt();
        for (int i = 0; i < deposits; i++) {
            // Deposits run along x at height 1000 with mass 1000 each.
            dirt.mass.put(BlockPos.m_121882_(i, 1000, 0), 1000.0D);
        }
        for (int i = 0; i < boxes; i++) {
            // Every synthetic box lies around y -500, so none of them contains a deposit.
            dirt.boxes.add(new int[]{-10 - i, -500, -10, -5 - i, -490, -5});
        }
        long t = System.nanoTime();
        // The timed run uses the level's running vents and the live dirt spec.
        dirt.decay(level, 1.0D);
        return System.nanoTime() - t;
    }

    public void clearAll() {
        this.mass.clear();
        this.boxes.clear();
        m_77762_();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each deposit is stored as a compound holding the address p and the mass m, and boxes are
        // stored as int arrays under rooms.
        ListTag list = new ListTag();
        for (var e : this.mass.long2DoubleEntrySet()) {
            CompoundTag d = new CompoundTag();
            d.m_128356_("p", e.getLongKey());
            d.m_128347_("m", e.getDoubleValue());
            list.add(d);
        }
        tag.m_128365_("deposits", list);
        ListTag rooms = new ListTag();
        for (int[] b : this.boxes) rooms.add(new IntArrayTag(b));
        tag.m_128365_("rooms", rooms);
        return tag;
    }

    public static RoomDirt load(CompoundTag tag, HolderLookup.Provider registries) {
        RoomDirt d = new RoomDirt();
        // The list type id must match, so only compound entries are read.
        ListTag list = tag.m_128437_("deposits", 10); // 10 = CompoundTag
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            double m = c.m_128459_("m");
            // Entries below EPSILON or with NaN or infinite mass are skipped rather than restored.
            if (m >= EPSILON && Double.isFinite(m)) {
                d.mass.put(c.m_128454_("p"), m);
            }
        }
        ListTag rooms = tag.m_128437_("rooms", 11); // 11 = IntArrayTag
        for (int i = 0; i < rooms.size(); i++) {
            int[] b = rooms.m_128767_(i);
            // Only arrays of six ints are taken, matching the layout inBox expects.
            if (b.length == 6) d.boxes.add(b);
        }
        return d;
    }

    /** 20 tick ごとに、塵のある次元の塵を 1 秒ぶん薄める。 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Ticker {
        private Ticker() {
        }

        @SubscribeEvent
        public static void onLevelTick(LevelTickEvent.Post event) {
            // Only server levels run this, and only on game times that are multiples of 20.
            if (!(event.getLevel() instanceof ServerLevel level) || level.m_46467_() % 20L != 0L) return;
            RoomDirt dirt = peek(level); // 塵の無い次元にデータを作らない
            // Each call passes 1.0 second because it fires once per 20 ticks.
            if (dirt != null && !dirt.isEmpty()) dirt.decay(level, 1.0D);
        }
    }
}
