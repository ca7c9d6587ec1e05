/*
 * Stores, for each block position packed into a long, the clock tick at which burnt ground is due
 * to revive, as world saved data reached through get. schedule sets the due tick from PhaseData's
 * clock, due removes an entry once it has expired or was never set, and forget removes it early.
 * schedule, due and forget mark the data changed when they alter the map. The map is saved as two
 * parallel long arrays of positions and due ticks.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * 焼けた位置 → 復帰刻の台帳（世界データ）。
 */
public final class ReviveTimers extends OvSavedData {

    public static final String ID = "overgrown_vegetation_ash_timers";

    public static final Factory<ReviveTimers> FACTORY = new Factory<>(
            ReviveTimers::new,
            (tag, registries) -> load(tag),
            null);

    /**
     * Keys are BlockPos values packed by m_121878_; values are clock ticks.
     */
    private final Long2LongOpenHashMap due = new Long2LongOpenHashMap();

    static ReviveTimers get(ServerLevel level) {
        return level.m_8895_()
                .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    private static ReviveTimers load(CompoundTag tag) {
        ReviveTimers t = new ReviveTimers();
        long[] pos = tag.m_128467_("pos");
        long[] due = tag.m_128467_("due");
        // Pairs entries by index up to the shorter array, so extra entries in a longer array are
        // dropped.
        for (int i = 0; i < Math.min(pos.length, due.length); i++) {
            t.due.put(pos[i], due[i]);
        }
        return t;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        long[] pos = new long[due.size()];
        long[] dues = new long[due.size()];
        int i = 0;
        // Both arrays are filled in one pass over the entries, so position i stays matched with
        // due tick i.
        for (Long2LongMap.Entry e : due.long2LongEntrySet()) {
            pos[i] = e.getLongKey();
            dues[i] = e.getLongValue();
            i++;
        }
        tag.m_128388_("pos", pos);
        tag.m_128388_("due", dues);
        return tag;
    }

    /** 今から burntDays 後の復帰刻を記す */
    static void schedule(ServerLevel level, BlockPos pos) {
        ReviveTimers t = get(level);
        // burntDays 1.0 becomes 24000 ticks after the current clock; scheduling the same position
        // again replaces the earlier tick.
        t.due.put(pos.m_121878_(), PhaseData.clockNow(level)
                + (long) (DesignData.pushBack().fire.burntDays * 24000L));
        t.m_77762_();
    }

    /** 満期か未登録なら台帳から外して true を返す */
    static boolean due(ServerLevel level, BlockPos pos) {
        ReviveTimers t = get(level);
        long key = pos.m_121878_();
        // The due tick is boxed so a missing key reads as null instead of the map's default value.
        Long due = t.due.containsKey(key) ? t.due.get(key) : null;
        // An entry due exactly now counts as expired.
        if (due == null || due <= PhaseData.clockNow(level)) {
            t.due.remove(key);
            t.m_77762_();
            return true;
        }
        return false;
    }

    /** 台帳から外す */
    static void forget(ServerLevel level, BlockPos pos) {
        ReviveTimers t = get(level);
        if (t.due.containsKey(pos.m_121878_())) {
            t.due.remove(pos.m_121878_());
            t.m_77762_();
        }
    }

    /** テスト用：その位置の満期を強制する */
    public static void expireForTests(ServerLevel level, BlockPos pos) {
        get(level).due.put(pos.m_121878_(), Long.MIN_VALUE / 4);
    }

    public static int size(ServerLevel level) {
        return get(level).due.size();
    }
}
