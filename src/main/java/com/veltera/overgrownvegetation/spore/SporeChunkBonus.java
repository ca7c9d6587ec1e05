/*
 * Reads and raises a per-chunk spore bonus kept as a chunk attachment, looking chunks up with
 * getChunkNow, which yields null for a chunk that is not loaded. get reports 0 for such a chunk or
 * one without the attachment. add clamps the stored value at 100 and, only on a real increase,
 * invalidates SporeConcentration's cached value for that chunk.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * 区块殖度加成:存于区块附件 SPORE_CHUNK_BONUS,只增不减,上限 100。
 * 只操作已加载的区块。
 */
public final class SporeChunkBonus {

    private static final double MAX_BONUS = 100.0;

    private SporeChunkBonus() {
    }

    public static double get(ServerLevel level, ChunkPos chunkPos) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        if (chunk != null && OvAttach.hasData(chunk, ModAttachments.SPORE_CHUNK_BONUS)) {
            return OvAttach.getData(chunk, ModAttachments.SPORE_CHUNK_BONUS);
        }
        return 0.0;
    }

    /** 区块已加载且加成确有增量时返回 true */
    public static boolean add(ServerLevel level, ChunkPos chunkPos, double amount) {
        if (amount <= 0) {
            return false;
        }
        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        if (chunk == null) {
            return false;
        }
        double current = OvAttach.hasData(chunk, ModAttachments.SPORE_CHUNK_BONUS)
                ? OvAttach.getData(chunk, ModAttachments.SPORE_CHUNK_BONUS) : 0.0;
        double next = Math.min(MAX_BONUS, current + amount);
        // Clamping turns an add at the cap into a no-op: current 98 plus 5 stores 100 and returns
        // true, while a later add at 100 returns false without touching the cache.
        if (next <= current) {
            return false;
        }
        OvAttach.setData(chunk, ModAttachments.SPORE_CHUNK_BONUS, next);
        // 使该区块的浓度缓存失效
        SporeConcentration.invalidate(level, chunkPos);
        return true;
    }
}
