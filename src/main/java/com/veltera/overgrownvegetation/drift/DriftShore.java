package com.veltera.overgrownvegetation.drift;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Queries on water surfaces and shores that never load chunks.
 */
public final class DriftShore {

    private DriftShore() {
    }

    /**
     * The Y of the top water block in the column at {@code near} (or the block
     * below it), climbing at most eight blocks, or {@link Integer#MIN_VALUE} when
     * the chunk is not loaded or there is no water there.
     */
    public static int waterSurfaceY(ServerLevel level, BlockPos near) {
        // Checks the chunk before any block read, so this query never loads chunks.
        if (chunk(level, near.m_123341_(), near.m_123343_()) == null) {
            return Integer.MIN_VALUE;
        }
        BlockPos.MutableBlockPos cursor = near.m_122032_();
        if (!water(level, cursor)) {
            // Not in water here: try one block down.
            cursor.m_122184_(0, -1, 0);
            if (!water(level, cursor)) {
                return Integer.MIN_VALUE;
            }
        }
        // The cursor stops on the first non-water block or after 8 steps; water 60 to 62 from near
        // Y 60 returns 62. Deeper water caps the result at 7 above the start block.
        for (int i = 0; i < 8 && water(level, cursor.m_122184_(0, 1, 0)); i++) {
            // stepped upward to the surface
        }
        return cursor.m_123342_() - 1;
    }

    static boolean water(ServerLevel level, BlockPos pos) {
        return level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
    }

    /** The loaded chunk at the block position, or null; chunks are never loaded here. */
    @Nullable
    static LevelChunk chunk(ServerLevel level, int x, int z) {
        return level.m_7726_().m_7131_(x >> 4, z >> 4);
    }

    /**
     * State of the column at {@code y}, without loading anything. An unloaded
     * column is {@link Col#UNKNOWN}.
     */
    public static Col column(ServerLevel level, int x, int z, int y) {
        LevelChunk chunk = chunk(level, x, z);
        if (chunk == null) {
            return Col.UNKNOWN;
        }
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = chunk.m_8055_(pos);
        // Any fluid counts as WATER here, not only water.
        if (!state.m_60819_().m_76178_()) {
            return Col.WATER;
        }
        if (solid(chunk, pos, state)) {
            return Col.LAND;
        }
        // Empty here: land only if something solid and dry sits underneath.
        BlockPos below = pos.m_7495_();
        BlockState under = chunk.m_8055_(below);
        if (under.m_60819_().m_76178_() && solid(chunk, below, under)) {
            return Col.LAND;
        }
        // Anything else counts as water.
        return Col.WATER;
    }

    private static boolean solid(LevelChunk chunk, BlockPos pos, BlockState state) {
        // Shared with standOn; changing it moves both LAND detection and landing spots.
        return !state.m_60795_()
                && !state.m_204336_(BlockTags.f_13035_)
                && !state.m_60713_(Blocks.f_50375_)
                && state.m_60838_(chunk, pos);
    }

    /** Water blocks counted downward from {@code y}, up to {@code max}. Unloaded columns count {@code max}. */
    public static int depth(ServerLevel level, int x, int z, int y, int max) {
        LevelChunk chunk = chunk(level, x, z);
        if (chunk == null) {
            // Unknown columns report full depth, so callers treat them as deep enough.
            return max;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        int n = 0;
        while (n < max && chunk.m_8055_(cursor).m_60819_().m_205070_(FluidTags.f_13131_)) {
            n++;
            cursor.m_122184_(0, -1, 0);
        }
        return n;
    }

    /**
     * Scans down from {@code keelY + climb} to {@code keelY - 1} for the first
     * solid block without fluid and returns the position above it, or null when
     * the chunk is not loaded, nothing is found, or that position holds fluid.
     */
    @Nullable
    public static BlockPos standOn(ServerLevel level, int x, int z, int keelY, int climb) {
        LevelChunk chunk = chunk(level, x, z);
        if (chunk == null) {
            return null;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, keelY + climb, z);
        // Covers climb + 2 levels; keel 62 with climb 3 scans 65 down to 61.
        while (cursor.m_123342_() >= keelY - 1) {
            BlockState state = chunk.m_8055_(cursor);
            if (state.m_60819_().m_76178_() && solid(chunk, cursor, state)) {
                // If fluid sits on the first solid block, the column is rejected rather than
                // scanned further.
                return chunk.m_8055_(cursor.m_7494_()).m_60819_().m_76178_()
                        ? cursor.m_7494_().m_7949_()
                        : null;
            }
            cursor.m_122184_(0, -1, 0);
        }
        return null;
    }

    /**
     * The {@link Col#LAND} column at {@code y} nearest to ({@code x}, {@code z})
     * on the first ring, of radii growing by {@code step} up to {@code maxR}, that
     * has one, skipping columns whose chunk is {@code occupied}; null if none.
     */
    @Nullable
    public static BlockPos findShore(ServerLevel level, double x, double z, int y,
                                     int maxR, int step,
                                     LongPredicate occupied) {
        // A step below 1 is treated as 1, so the loop always advances.
        for (int r = Math.max(1, step); r <= maxR; r += Math.max(1, step)) {
            // About one sample per 2 blocks of circumference, with at least 8; r = 16 gives 51.
            int samples = Math.max(8, (int) Math.ceil(2.0 * Math.PI * r / 2.0));
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < samples; i++) {
                double a = Math.PI * 2.0 * i / samples;
                int cx = (int) Math.floor(x + Math.cos(a) * r);
                int cz = (int) Math.floor(z + Math.sin(a) * r);
                if (occupied.test(ChunkPos.m_45589_(cx >> 4, cz >> 4))) {
                    continue;
                }
                if (column(level, cx, cz, y) != Col.LAND) {
                    continue;
                }
                double d = (cx + 0.5 - x) * (cx + 0.5 - x) + (cz + 0.5 - z) * (cz + 0.5 - z);
                if (d < bestD) {
                    best = new BlockPos(cx, y, cz);
                    bestD = d;
                }
            }
            // Only the first ring with a hit is searched for the nearest column; farther rings are
            // never compared.
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    public enum Col {
        WATER,
        LAND,
        UNKNOWN
    }

    /**
     * A connected patch of loaded land surrounded by {@link Col#WATER}.
     *
     * @param columns how many columns the patch has
     * @param cx      centroid of the patch, block x
     * @param cz      centroid of the patch, block z
     * @param radius  radius of a disc with the patch's area
     */
    public record Island(int columns, int cx, int cz, double radius) {
    }

    /**
     * Floods outward from a LAND column over non-water columns.
     *
     * @param maxColumns the most columns an island may have
     * @param maxRadius  the farthest a column may lie from the start
     * @return the patch, or {@code null} when the start is not land, the patch has
     * more than {@code maxColumns} columns, reaches beyond {@code maxRadius},
     * or touches an unloaded column
     */
    @Nullable
    public static Island island(ServerLevel level, int startX, int startZ, int y,
                                int maxColumns, int maxRadius) {
        if (column(level, startX, startZ, y) != Col.LAND) {
            return null;
        }
        // Columns visited, and the flood queue.
        LongOpenHashSet seen = new LongOpenHashSet();
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        BlockPos start = BlockPos.m_274561_(startX, 0, startZ);
        // Keys use Y 0, so the start and its neighbours share one key space.
        seen.add(BlockPos.m_121882_(start.m_123341_(), 0, start.m_123343_()));
        queue.add(new long[]{startX, startZ});

        long sx = 0, sz = 0;
        int count = 0;
        int maxR2 = maxRadius * maxRadius;

        while (!queue.isEmpty()) {
            long[] at = queue.poll();
            int cx = (int) at[0];
            int cz = (int) at[1];
            count++;
            sx += cx;
            sz += cz;
            // Counted when a column is taken off the queue; the (maxColumns + 1)th column fails.
            if (count > maxColumns) {
                // Too many columns to be an island.
                return null;
            }
            for (int dir = 0; dir < 4; dir++) {
                int nx = cx + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                int nz = cz + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                long key = BlockPos.m_121882_(nx, 0, nz);
                if (!seen.add(key)) {
                    continue;
                }
                Col c = column(level, nx, nz, y);
                // Water is the border, and UNKNOWN returns early, so only LAND columns are queued.
                if (c == Col.WATER) {
                    continue;
                }
                if (c == Col.UNKNOWN) {
                    // The patch runs into an unloaded chunk.
                    return null;
                }
                int dx = nx - startX;
                int dz = nz - startZ;
                // Measured from the start column, not the centroid; any column beyond the radius
                // fails the whole patch.
                if (dx * dx + dz * dz > maxR2) {
                    return null;
                }
                queue.add(new long[]{nx, nz});
            }
        }
        double centreX = (double) sx / count;
        double centreZ = (double) sz / count;
        // Radius of a disc with the same area as the patch.
        double radius = Math.sqrt(count / Math.PI);
        return new Island(count, (int) Math.round(centreX), (int) Math.round(centreZ), radius);
    }
}
