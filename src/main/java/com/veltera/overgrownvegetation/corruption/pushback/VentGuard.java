/*
 * Tells whether a chunk lies within a radius, in chunks, of any chunk listed by
 * Ventilators.runningChunks, in the Level.f_46428_ dimension only. The list is cached in static
 * fields keyed by game time, so every call in the same tick shares one fetch. invalidate forces
 * the next call to fetch again.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.survival.vent.Ventilators;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * 稼働中の換気筒の周囲チャンクかどうかの判定。半径は
 * PushBackTable.vent.noSproutRadiusChunks(チャンク単位)。オーバーワールドのみ。
 * 稼働チャンクの一覧はゲーム刻ごとに一度だけ取り直す。
 */
public final class VentGuard {

    private static long cacheTick = Long.MIN_VALUE;
    private static long[] cacheChunks = new long[0];

    private VentGuard() {}

    /** チャンク (cx, cz) が稼働中の換気筒の範囲に入るか。 */
    public static boolean covers(ServerLevel sl, int cx, int cz) {
        if (sl.m_46472_() != Level.f_46428_) return false;
        long time = sl.m_46467_();
        // Only one dimension gets past the check above, so game time alone is enough as the cache
        // key.
        if (time != cacheTick) {
            cacheChunks = Ventilators.runningChunks(sl);
            cacheTick = time;
        }
        if (cacheChunks.length == 0) return false;
        double r = DesignData.pushBack().vent.noSproutRadiusChunks;
        double r2 = r * r;
        for (long packed : cacheChunks) {
            int dx = ChunkPos.m_45592_(packed) - cx;
            int dz = ChunkPos.m_45602_(packed) - cz;
            // The distance is measured in chunks. With r = 2, dx=1, dz=1 is covered (2 ≤ 4) but
            // dx=2, dz=1 is not (5 > 4).
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }

    public static boolean covers(ServerLevel sl, BlockPos pos) {
        // An arithmetic shift rounds down, so block x = -1 maps to chunk -1, not 0.
        return covers(sl, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** キャッシュを捨て、次の判定で稼働チャンクを取り直させる。 */
    public static void invalidate() {
        cacheTick = Long.MIN_VALUE;
    }
}
