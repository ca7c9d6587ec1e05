package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.corruption.LeyVeinField;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

/**
 * Which chunks an organ grows on.
 *
 * The world is split into square cells of {@code cellSize} chunks. Within each
 * cell, of the chunks a ley vein crosses, the one with the smallest seeded hash
 * is the cell's site; a cell with no vein has none. Results are cached per cell.
 */
public final class OrganField {
    /**
     * Changing the salt moves every site in existing worlds.
     */
    private static final long SALT = 0x00000F9A21C7B34DL;
    /** Columns sampled per chunk when checking for a vein. */
    private static final int[][] SAMPLES = {{8, 8}, {3, 3}, {12, 3}, {3, 12}, {12, 12}};

    /**
     * cellSize is part of the key so different sizes never share an entry.
     */
    private record CellKey(long seed, int cellX, int cellZ, int cellSize) {}

    /**
     * Concurrent callers may compute the same cell twice. The result is deterministic, so either
     * write is the same.
     */
    private static final Map<CellKey, ChunkPos> CELLS = new ConcurrentHashMap<>();
    /**
     * This sentinel caches "no site", since ConcurrentHashMap cannot hold null values.
     */
    private static final ChunkPos NONE = new ChunkPos(Integer.MIN_VALUE, Integer.MIN_VALUE);

    private OrganField() {}

    public static boolean isSite(long seed, int chunkX, int chunkZ, int cellSize) {
        // cellSize must be positive, or floorDiv throws. floorDiv also puts chunk -1 with cellSize
        // 8 in cell -1, not 0.
        ChunkPos site = siteIn(seed, Math.floorDiv(chunkX, cellSize), Math.floorDiv(chunkZ, cellSize), cellSize);
        return site != null && site.x == chunkX && site.z == chunkZ;
    }

    @Nullable
    public static ChunkPos siteIn(long seed, int cellX, int cellZ, int cellSize) {
        CellKey key = new CellKey(seed, cellX, cellZ, cellSize);
        ChunkPos found = CELLS.get(key);
        if (found != null) return found == NONE ? null : found;

        ChunkPos best = null;
        long bestHash = Long.MAX_VALUE;
        int baseX = cellX * cellSize;
        int baseZ = cellZ * cellSize;
        for (int dx = 0; dx < cellSize; dx++) {
            for (int dz = 0; dz < cellSize; dz++) {
                int chunkX = baseX + dx;
                int chunkZ = baseZ + dz;
                if (!hasVein(seed, chunkX, chunkZ)) continue;
                long h = hash(seed, chunkX, chunkZ);
                // Strict comparison keeps the first chunk in dx, dz order on a tie.
                if (h < bestHash) {
                    bestHash = h;
                    best = new ChunkPos(chunkX, chunkZ);
                }
            }
        }
        CELLS.put(key, best != null ? best : NONE);
        return best;
    }

    /** True if a vein crosses any of the sampled columns of the chunk. */
    public static boolean hasVein(long seed, int chunkX, int chunkZ) {
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        for (int[] s : SAMPLES) {
            if (LeyVeinField.isVeinAt(seed, baseX + s[0], baseZ + s[1])) return true;
        }
        return false;
    }

    /**
     * The site closest to {@code from} among the cell containing it and the
     * eight cells around that one, or null if none of them has a site.
     */
    @Nullable
    public static ChunkPos nearestSite(long seed, ChunkPos from, int cellSize) {
        int cellX = Math.floorDiv(from.x, cellSize);
        int cellZ = Math.floorDiv(from.z, cellSize);
        ChunkPos best = null;
        long bestDist = Long.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ChunkPos site = siteIn(seed, cellX + dx, cellZ + dz, cellSize);
                if (site == null) continue;
                // Squared chunk distance is computed in long so far coordinates cannot overflow
                // int.
                long d = ((long) site.x - from.x) * ((long) site.x - from.x)
                        + ((long) site.z - from.z) * ((long) site.z - from.z);
                if (d < bestDist) {
                    bestDist = d;
                    best = site;
                }
            }
        }
        return best;
    }

    /** Clears the cached cell sites. */
    public static void forget() {
        // Cached cells are otherwise kept for the life of the process.
        CELLS.clear();
    }

    private static long hash(long seed, int x, int z) {
        long h = SALT ^ seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        h = (h ^ (h >>> 29)) * -4658895280553007687L;
        h = (h ^ (h >>> 32)) * -7723592293110705685L;
        // Clear the sign bit so hashes are never negative.
        return (h ^ (h >>> 29)) >>> 1;
    }
}
