/*
 * Works out which building sites can reach each other over road blocks. Road positions are first
 * grouped into vertical columns keyed by packed (x, z). Every column within one block of a port
 * column is then assigned to the first port in list order that claims it. For each port, a
 * breadth-first search starts from all road blocks in its claimed ring and walks to nearby road
 * blocks within STEP in height. It stops at, and records, any column claimed by another site, so
 * the result maps each site id to the ids it reached.
 */
package com.veltera.overgrownvegetation.base.road;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterable;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * 由路面方块算出各工地之间沿路可达的邻接表。
 */
public final class RoadGraph {
    private RoadGraph() {}

    /** 相邻路面之间允许的最大高差。 */
    private static final int STEP = 1;

    /**
     * @param ports 各工地的港口列
     * @return 每个工地沿路能摸到的其余工地 id 集合——空集合意味着这座工地与别家不连通。
     */
    public static Int2ObjectMap<IntSet> neighbors(LongIterable roadBlocks, List<Port> ports) {
        // 按柱子装：(x,z) → 该列上所有路面的 y。
        Long2ObjectOpenHashMap<IntArrayList> columns =
                new Long2ObjectOpenHashMap<>();
        for (LongIterator it = roadBlocks.iterator(); it.hasNext(); ) {
            long pos = it.nextLong();
            // ChunkPos.asLong is used here only to pack block x and z, not chunk coordinates. A
            // column with several road layers, such as a bridge over a road, keeps every y.
            columns.computeIfAbsent(ChunkPos.asLong(BlockPos.getX(pos), BlockPos.getZ(pos)),
                    c -> new IntArrayList(1)).add(BlockPos.getY(pos));
        }

        // 港口列及其周围一圈归属于该工地；重叠处先到先得。
        Long2IntOpenHashMap chunkOwner = new Long2IntOpenHashMap();
        chunkOwner.defaultReturnValue(-1);
        for (Port p : ports) {
            for (long ch : p.columns()) {
                int cx = ChunkPos.getX(ch);
                int cz = ChunkPos.getZ(ch);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // putIfAbsent lets the earlier port in the list win a shared column, so
                        // two sites one column apart split their rings by list order, not by
                        // distance.
                        chunkOwner.putIfAbsent(ChunkPos.asLong(cx + dx, cz + dz), p.siteId());
                    }
                }
            }
        }

        Int2ObjectMap<IntSet> out = new Int2ObjectOpenHashMap<>();
        for (Port from : ports) {
            IntSet hit = new IntOpenHashSet();
            LongOpenHashSet seen = new LongOpenHashSet();
            LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
            for (long ch : from.columns()) {
                int cx = ChunkPos.getX(ch);
                int cz = ChunkPos.getZ(ch);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        IntArrayList ys = columns.get(ChunkPos.asLong(cx + dx, cz + dz));
                        if (ys == null) continue;
                        for (int i = 0; i < ys.size(); i++) {
                            long p = BlockPos.asLong(cx + dx, ys.getInt(i), cz + dz);
                            // seen keeps a block from being queued twice, both across overlapping
                            // seed rings and during the search.
                            if (seen.add(p)) queue.enqueue(p);
                        }
                    }
                }
            }
            while (!queue.isEmpty()) {
                long pos = queue.dequeueLong();
                int x = BlockPos.getX(pos);
                int y = BlockPos.getY(pos);
                int z = BlockPos.getZ(pos);
                int stepOnto = chunkOwner.get(ChunkPos.asLong(x, z));
                // This check also applies to seeds, so a seed column already claimed by another
                // site counts as a hit at once. Columns owned by the same site or by nobody (-1)
                // are walked through.
                if (stepOnto != -1 && stepOnto != from.siteId()) { // 踩到别家工地的范围，不再往前
                    hit.add(stepOnto);
                    continue;
                }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        IntArrayList ys = columns.get(ChunkPos.asLong(x + dx, z + dz));
                        if (ys == null) continue;
                        for (int i = 0; i < ys.size(); i++) {
                            int ny = ys.getInt(i);
                            // From y = 64 this accepts y 63 to 65 in any of the eight neighbouring
                            // columns, and y 63 or 65 in the same column, so a one-block step is
                            // walkable but a two-block cliff is not.
                            if (Math.abs(ny - y) > STEP || (dx == 0 && dz == 0 && ny == y)) continue;
                            long n = BlockPos.asLong(x + dx, ny, z + dz);
                            if (seen.add(n)) queue.enqueue(n);
                        }
                    }
                }
            }
            // A site that reaches nobody still gets an entry, with an empty set.
            out.put(from.siteId(), hit);
        }
        return out;
    }

    /**
     * 一座工地的港口。
     *
     * @param columns 方块列坐标（以 {@link ChunkPos#asLong} 打包的 x、z）
     */
    public record Port(int siteId, long[] columns) {}

}
