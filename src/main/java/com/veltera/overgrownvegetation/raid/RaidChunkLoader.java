/*
 * Marks chunks as forced by adding their keys straight into the forced-chunks saved data and
 * flagging them on the chunk source, and returns only the keys it newly added. Callers keep that
 * array as the set they own and later pass it to release or releaseOutside, which clear the forced
 * state through the level. forceLoadingCenter does the same for a square and also loads the centre
 * chunk.
 */
package com.veltera.overgrownvegetation.raid;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ForcedChunksSavedData;

/**
 * チャンクを生成せずに強制読込する。
 *
 * <p>強制読込の一覧({@code ForcedChunksSavedData})へ直接キーを足し、チャンクキャッシュ側の
 * 強制フラグだけを立てる。チャンクを生成してしまう {@code ServerLevel} 経由の強制読込は
 * ここでは使わない。解除は {@link #release} で行う。
 */
public final class RaidChunkLoader {

    /**
     * 中心ブロック周辺 (2r+1)x(2r+1) チャンクをforced(生成しない)にし、新たに強制した分のキーを返す。
     */
    public static long[] forceWithoutLoading(ServerLevel level, BlockPos center, int radiusChunks) {
        ChunkPos cc = new ChunkPos(center);
        LongArrayList keys = new LongArrayList();
        // The square spans 2r+1 chunks per side: radius 1 gives 9 keys, radius 0 only the centre
        // chunk, and a negative radius none.
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                keys.add(ChunkPos.m_45589_(cc.f_45578_ + dx, cc.f_45579_ + dz));
            }
        }
        return forceKeysWithoutLoading(level, keys.toLongArray());
    }

    /**
     * チャンク群をforced(生成しない)にする(地割れ演出の亀裂足跡用にも使う)。既に強制中の
     * チャンクはそのまま(再掲しない)、新規分だけ返す(= 解除対象)。
     */
    public static long[] forceKeysWithoutLoading(ServerLevel level, long[] chunkKeys) {
        var dse = level.m_8895_();
        // Fetches the level's "chunks" saved-data entry, creating it if absent.
        var saved = dse.m_164861_(ForcedChunksSavedData::m_151483_,
                ForcedChunksSavedData::new, "chunks");
        LongArrayList added = new LongArrayList();
        for (long key : chunkKeys) {
            // add returns false for a key that is already forced or repeated earlier in the input,
            // so each key is handled and returned at most once.
            if (saved.m_46116_().add(key)) {
                // Marks the data dirty so the new key is written when the level saves.
                saved.m_77762_();
                // Only the chunk source's forced flag is set here; no chunk is requested.
                level.m_7726_().m_6692_(new ChunkPos(key), true);
                added.add(key);
            }
        }
        return added.toLongArray();
    }

    /** {@link #forceKeysWithoutLoading} が返した分だけ解除する(ユーザー/他modがForce中だったチャンクは除外済みなので触らない)。 */
    public static void release(ServerLevel level, long[] forced) {
        // A null list is a no-op, so an unset record can be passed straight in.
        if (forced == null) return;
        for (long key : forced) {
            // Unpacks x and z from the packed key and clears the forced state through the level.
            level.m_8602_(ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), false);
        }
    }

    /**
     * {@link #forceWithoutLoading} の周囲 radius チャンクに加え、中心のチャンクだけは読み込む(出現地点の
     * ブロックを読めるように)。新たに強制した分のキーを返す。
     */
    public static long[] forceLoadingCenter(ServerLevel level, BlockPos center, int radiusChunks) {
        long[] forced = forceWithoutLoading(level, center, radiusChunks);
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x 33 becomes chunk 2
        // and x -1 becomes chunk -1; this call is what actually loads the centre chunk.
        level.m_6325_(center.m_123341_() >> 4, center.m_123343_() >> 4);
        return forced;
    }

    /**
     * origin から半径 radius チャンクの正方形の外にある分だけ解除し、残りを返す。解除するものが無ければ
     * 同じ配列をそのまま返す(呼び出し側は参照の違いで変化を見分ける)。
     */
    public static long[] releaseOutside(ServerLevel level, long[] forced, ChunkPos origin, int radiusChunks) {
        if (forced == null) return null;
        LongArrayList kept = new LongArrayList();
        LongArrayList outside = new LongArrayList();
        for (long key : forced) {
            // Square test per axis: with origin (0, 0) and radius 2, chunk (2, -2) is kept and (3,
            // 1) is released.
            boolean inside = Math.abs(ChunkPos.m_45592_(key) - origin.f_45578_) <= radiusChunks
                    && Math.abs(ChunkPos.m_45602_(key) - origin.f_45579_) <= radiusChunks;
            (inside ? kept : outside).add(key);
        }
        if (outside.isEmpty()) return forced;
        release(level, outside.toLongArray());
        return kept.toLongArray();
    }

    private RaidChunkLoader() {}
}
