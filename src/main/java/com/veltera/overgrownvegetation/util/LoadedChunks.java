/*
 * Answers loaded-ness with static lookups through the level's chunk source (m_7131_), counting a
 * chunk as loaded when the result is non-null.
 */
package com.veltera.overgrownvegetation.util;

import net.minecraft.server.level.ServerLevel;

/**
 * チャンクのロードを誘発せずにロード状態を調べるヘルパ。
 *
 * 静的メソッドのみ。インスタンス状態を持たない。
 */
public final class LoadedChunks {

    /** 指定チャンクがロード済みか。 */
    public static boolean loaded(ServerLevel level, int cx, int cz) {
        return level.m_7726_().m_7131_(cx, cz) != null;
    }

    /**
     * 指定チャンク座標を中心とする 3x3 がすべてロード済みなら true。
     */
    public static boolean neighbourhoodLoaded(ServerLevel level, int cx, int cz) {
        // Makes at most nine lookups and returns false at the first missing chunk.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.m_7726_().m_7131_(cx + dx, cz + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private LoadedChunks() {}
}
