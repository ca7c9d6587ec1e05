/*
 * Holds one chunk's map from packed block position to the game time a corrupted sapling was
 * planted there. CODEC stores it as a flat list of longs, each key followed by its time. Writers
 * use recordIfAbsent, so the first time stays. forget, contains and entries trim or read the map
 * for SaplingOfflineGrowth.
 */
package com.veltera.overgrownvegetation.worldgen;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * チャンクごとの記録: 腐敗苗木が植わった座標 → 植わったゲーム時刻。
 * {@link SaplingOfflineGrowth} の帳簿。座標と時刻を交互に並べた long の列として保存する。
 */
public final class SaplingRecords {

    /**
     * Round trip: {A→100, B→250} becomes [A, 100, B, 250], with pair order following the hash map,
     * and fromList reads it back in pairs.
     */
    public static final Codec<SaplingRecords> CODEC = Codec.LONG.listOf().xmap(SaplingRecords::fromList, SaplingRecords::toList);

    private final Long2LongOpenHashMap planted;

    public SaplingRecords() {
        this.planted = new Long2LongOpenHashMap();
        // 記録が無かったことを示す番兵。
        this.planted.defaultReturnValue(Long.MIN_VALUE);
    }

    private static SaplingRecords fromList(List<Long> longs) {
        SaplingRecords records = new SaplingRecords();
        // index + 1 < size stops before a trailing value without a partner, so [A, 100, B]
        // restores only A→100. An empty list gives empty records, and a repeated key keeps its
        // later time.
        for (int index = 0; index + 1 < longs.size(); index += 2) {
            records.planted.put(longs.get(index).longValue(), longs.get(index + 1).longValue());
        }
        return records;
    }

    private static List<Long> toList(SaplingRecords records) {
        List<Long> longs = new ArrayList<>(records.planted.size() * 2);
        for (Long2LongMap.Entry entry : records.planted.long2LongEntrySet()) {
            longs.add(entry.getLongKey());
            longs.add(entry.getLongValue());
        }
        return longs;
    }

    /** 未記録のときだけ時刻を記録する(既存の時刻は上書きしない)。 */
    public boolean recordIfAbsent(BlockPos pos, long gameTime) {
        long key = pos.m_121878_();
        if (this.planted.containsKey(key)) {
            return false;
        }
        this.planted.put(key, gameTime);
        return true;
    }

    public boolean forget(BlockPos pos) {
        // remove returns the default Long.MIN_VALUE when pos had no entry, so false means nothing
        // was removed.
        return this.planted.remove(pos.m_121878_()) != Long.MIN_VALUE;
    }

    public boolean contains(BlockPos pos) {
        return this.planted.containsKey(pos.m_121878_());
    }

    public boolean isEmpty() {
        return this.planted.isEmpty();
    }

    public int size() {
        return this.planted.size();
    }

    /** 成熟判定の走査用。キーは座標を long に詰めた値。 */
    public Iterable<Long2LongMap.Entry> entries() {
        // Returns the map's live entry set, so the map must not change while a caller iterates it.
        return this.planted.long2LongEntrySet();
    }
}
