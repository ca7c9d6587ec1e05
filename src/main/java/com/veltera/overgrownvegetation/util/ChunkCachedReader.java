/*
 * Caches up to four chunk references so that repeated block and fluid reads around one area skip
 * the chunk source. chunkNow picks a slot from the low bits of the chunk coordinates and returns
 * the held chunk when the slot's key matches; otherwise it asks the chunk source. Every read
 * method goes through chunkNow or through chunkOrLoad, which builds on it. The slot arrays and the
 * shared scratch position are unsynchronized, so one instance must stay on one thread.
 */
package com.veltera.overgrownvegetation.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * チャンクを直接参照する読み取りヘルパ。
 * チャンク座標の偶奇で選ぶ 4 スロットに LevelChunk を保持し、
 * 同じチャンクへの繰り返しアクセスではチャンクソースを引き直さない。
 *
 * スレッド: シングルスレッドのみ。
 */
public final class ChunkCachedReader {

    private static final int SLOTS = 4;

    private final Level level;
    private final int minY;
    private final int maxY;

    /**
     * These are parallel arrays indexed by slot. A slot's chunk is used only when its valid flag
     * is set and its key equals the key of the requested chunk.
     */
    private final LevelChunk[] chunks = new LevelChunk[SLOTS];
    private final long[] keys = new long[SLOTS];
    private final boolean[] valid = new boolean[SLOTS];

    /**
     * Reused by every lookup that needs a BlockPos, so reads on one instance must not overlap.
     */
    private final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

    public ChunkCachedReader(Level level) {
        this.level = level;
        // Captured once at construction. isOutsideBuildHeight treats minY as inclusive and maxY as
        // exclusive.
        this.minY = level.m_141937_();
        this.maxY = level.m_151558_();
    }

    public Level level() {
        return level;
    }

    /** スロットをすべて無効化する。次の読み取りでチャンクを引き直す。 */
    public void reset() {
        // Clears the chunk references as well as the flags, so no old chunk stays referenced. keys
        // can stay as they are because valid guards them.
        for (int i = 0; i < SLOTS; i++) {
            valid[i] = false;
            chunks[i] = null;
        }
    }

    /** y がビルド高さの範囲外か。 */
    public boolean isOutsideBuildHeight(int y) {
        // With minY 0 and maxY 16, y 0 is inside and y 16 is outside.
        return y < minY || y >= maxY;
    }

    /** チャンクがロード済みなら LevelChunk。そうでなければ null。ロードは発生させない。 */
    @Nullable
    public LevelChunk chunkNow(int x, int z) {
        // The arithmetic shift floors, so x = -1 gives chunk -1, not chunk 0.
        int cx = x >> 4;
        int cz = z >> 4;
        // Two parity bits give a 2x2 slot layout: cx 5 and cz -2 give 1 | 0, which is slot 1. Any
        // 2x2 block of neighbouring chunks fills four distinct slots, while chunks with the same
        // parity evict each other.
        int i = (cx & 1) | ((cz & 1) << 1);
        long key = ChunkPos.m_45589_(cx, cz);
        if (valid[i] && keys[i] == key) {
            return chunks[i];
        }
        LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
        // Null results are not stored, so an unloaded chunk is asked for again on every call.
        if (chunk != null) {
            chunks[i] = chunk;
            keys[i] = key;
            valid[i] = true;
        }
        return chunk;
    }

    /** ロード済みでなければ level から取得してスロットに保持する。getBlockState / getFluidState 用。 */
    private LevelChunk chunkOrLoad(int x, int z) {
        LevelChunk chunk = chunkNow(x, z);
        if (chunk != null) {
            return chunk;
        }
        int cx = x >> 4;
        int cz = z >> 4;
        // Unlike chunkNow, this stores the result of m_6325_ without a null check.
        LevelChunk loaded = level.m_6325_(cx, cz);
        int i = (cx & 1) | ((cz & 1) << 1);
        chunks[i] = loaded;
        keys[i] = ChunkPos.m_45589_(cx, cz);
        valid[i] = true;
        return loaded;
    }

    /** y が範囲内で、かつチャンクがロード済みなら true。 */
    public boolean isLoaded(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) {
            return false;
        }
        return chunkNow(x, z) != null;
    }

    /** ロード済みなら BlockState を、範囲外か未ロードなら null。 */
    @Nullable
    public BlockState stateIfLoaded(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) {
            return null;
        }
        LevelChunk chunk = chunkNow(x, z);
        if (chunk == null) {
            return null;
        }
        scratch.m_122178_(x, y, z);
        return chunk.m_8055_(scratch);
    }

    /** BlockState。範囲外なら既定の状態を返し、未ロードのチャンクは取得する。 */
    public BlockState getBlockState(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) {
            // An out-of-range y returns the default state of Blocks.f_50626_ without touching any
            // chunk.
            return Blocks.f_50626_.m_49966_();
        }
        scratch.m_122178_(x, y, z);
        LevelChunk chunk = chunkOrLoad(x, z);
        return chunk.m_8055_(scratch);
    }

    /** FluidState（同上）。 */
    public FluidState getFluidState(int x, int y, int z) {
        if (isOutsideBuildHeight(y)) {
            return Fluids.f_76191_.m_76145_();
        }
        LevelChunk chunk = chunkOrLoad(x, z);
        // This call takes raw coordinates, so it does not need the scratch position.
        return chunk.m_62814_(x, y, z);
    }
}
