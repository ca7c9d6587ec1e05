package com.veltera.overgrownvegetation.worldgen;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Copy of the block sections of the loaded chunks around a position.
 *
 * <p>Sections are copied as whole {@link PalettedContainer}s. Positions in chunks that
 * were not captured, or in empty sections, read as air; positions outside the build
 * height read as void air. Block entities are never available.
 */
public final class TreeTerrainSnapshot implements TreeTerrain {

    /**
     * A radius of 16 spans 33 × 33 = 1089 chunks.
     */
    static final int RADIUS_CHUNKS = 16;
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState VOID_AIR = Blocks.f_50626_.m_49966_();

    /**
     * Keys are ChunkPos longs. Each array is indexed by section counted from the lowest build
     * section, with null for empty sections.
     */
    private final Long2ObjectOpenHashMap<PalettedContainer<BlockState>[]> chunks = new Long2ObjectOpenHashMap<>();
    private final int minY;
    private final int height;
    private final int minSection;

    /** Block reads that fell into a chunk that was not captured. */
    final AtomicInteger misses = new AtomicInteger();

    /** Chunks captured. */
    int chunkCount;
    /** Largest chunk distance from the center chunk that was read. */
    int maxReachChunks;
    private int centerCx;
    private int centerCz;
    int sectionCount;
    long captureNanos;

    private TreeTerrainSnapshot(final ServerLevel level) {
        this.minY = level.m_141937_();
        this.height = level.m_141928_();
        this.minSection = level.m_151560_();
    }

    /**
     * Copies every non-empty section in a {@code radius}-chunk square around
     * {@code around}. A chunk that is not loaded is skipped; reads there return air
     * and count as misses.
     */
    public static TreeTerrainSnapshot capture(final ServerLevel level, final BlockPos around, final int radius) {
        final long started = System.nanoTime();
        final TreeTerrainSnapshot snapshot = new TreeTerrainSnapshot(level);
        // >> 4 floors, so x = -1 falls in chunk -1.
        final int originX = around.m_123341_() >> 4;
        final int originZ = around.m_123343_() >> 4;
        snapshot.centerCx = originX;
        snapshot.centerCz = originZ;
        for (int cx = originX - radius; cx <= originX + radius; cx++) {
            for (int cz = originZ - radius; cz <= originZ + radius; cz++) {
                // A chunk that is not loaded gets no entry, so reads there count as misses.
                final LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                if (chunk == null) {
                    continue;
                }
                final LevelChunkSection[] source = chunk.m_7103_();
                final PalettedContainer<BlockState>[] copy = new PalettedContainer[source.length];
                for (int i = 0; i < source.length; i++) {
                    final LevelChunkSection section = source[i];
                    if (section == null || section.m_188008_()) {
                        continue;
                    }
                    // Each non-empty section's block container is stored as its own copy, so later
                    // changes in the level are not seen.
                    copy[i] = section.m_63019_().m_199931_();
                    snapshot.sectionCount++;
                }
                // A loaded chunk is kept even when every section is empty, so reads there return
                // air without counting a miss.
                snapshot.chunks.put(ChunkPos.m_45589_(cx, cz), copy);
            }
        }
        snapshot.chunkCount = snapshot.chunks.size();
        snapshot.captureNanos = System.nanoTime() - started;
        return snapshot;
    }

    @Override
    public boolean isLoaded(final BlockPos pos) {
        reach(pos);
        // Positions outside the build height still update the reach.
        return !m_151570_(pos) && chunks.containsKey(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(final BlockPos pos) {
        return null;
    }

    @Override
    public BlockState m_8055_(final BlockPos pos) {
        final int y = pos.m_123342_();
        // Out-of-height reads return before reach(), so they never change maxReachChunks or
        // misses.
        if (m_151562_(y)) {
            return VOID_AIR;
        }
        reach(pos);
        final PalettedContainer<BlockState>[] sections = chunks.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (sections == null) {
            // Chunk was not captured.
            misses.incrementAndGet();
            return AIR;
        }
        // y >> 4 floors, so with minSection -4, y = -64 maps to index 0 and y = 5 to index 4.
        final int sectionY = (y >> 4) - minSection;
        if (sectionY < 0 || sectionY >= sections.length || sections[sectionY] == null) {
            return AIR;
        }
        // & 15 gives the in-section coordinate even for negatives: x = -1 maps to 15.
        return sections[sectionY].m_63087_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
    }

    /** Records the Chebyshev chunk distance of {@code pos} from the center chunk. */
    private void reach(final BlockPos pos) {
        final int dx = Math.abs((pos.m_123341_() >> 4) - centerCx);
        final int dz = Math.abs((pos.m_123343_() >> 4) - centerCz);
        final int reach = Math.max(dx, dz);
        if (reach > maxReachChunks) {
            maxReachChunks = reach;
        }
    }

    @Override
    public FluidState m_6425_(final BlockPos pos) {
        if (m_151562_(pos.m_123342_())) {
            return Fluids.f_76191_.m_76145_();
        }
        return m_8055_(pos).m_60819_();
    }

    public int m_141928_() {
        return height;
    }

    @Override
    public int m_141937_() {
        return minY;
    }
}
