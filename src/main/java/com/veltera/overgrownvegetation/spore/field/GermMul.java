/*
 * Copies a caller's cell map into a sparse multiplier table, indexes the 32-block tiles it
 * touches, and answers block lookups with 1 for unrecorded cells; publish queues the finished
 * instance for the spore field.
 */
package com.veltera.overgrownvegetation.spore.field;

import it.unimi.dsi.fastutil.longs.Long2FloatMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.world.level.ChunkPos;

/**
 * 按格存放的发芽修正系数（小于 1 的格才记录），未记录的格返回 1。
 */
public final class GermMul {
    private final Long2FloatOpenHashMap byCell;          // 格键 -> [0.01, 1)
    private final LongOpenHashSet tiles = new LongOpenHashSet();
    private final int shift;

    public GermMul(Long2FloatOpenHashMap map, int shift) {
        // Clamped to 0..5, so a cell is 1 to 32 blocks wide and never spans two tiles.
        this.shift = Math.max(0, Math.min(5, shift));
        this.byCell = new Long2FloatOpenHashMap(map.size());
        this.byCell.defaultReturnValue(1f);
        for (var it = map.long2FloatEntrySet().iterator(); it.hasNext(); ) {
            Long2FloatMap.Entry e = it.next();
            float v = e.getFloatValue();
            // The negated test also drops NaN values along with values of 1 or more.
            if (!(v < 1f)) continue;               // 无修正的格不存
            long k = e.getLongKey();
            byCell.put(k, Math.max(0.01f, v));
            // With shift 3, cell x 5 starts at block 40, which lies in tile 40 >> 5 = 1.
            int bx = ChunkPos.m_45592_(k) << this.shift, bz = ChunkPos.m_45602_(k) << this.shift;
            tiles.add(ChunkPos.m_45589_(bx >> 5, bz >> 5));
        }
    }

    public boolean isEmpty() { return byCell.isEmpty(); }
    public int size() { return byCell.size(); }
    boolean hasTile(int chunkX, int chunkZ) { return tiles.contains(ChunkPos.m_45589_(chunkX, chunkZ)); }

    /**
     * Cells that were never stored return 1 through the map's default return value.
     */
    public float at(int worldX, int worldZ) { return byCell.get(ChunkPos.m_45589_(worldX >> shift, worldZ >> shift)); }

    /** 把此修正交给孢子场，在其下次处理输入时生效 */
    public static void publish(GermMul mul) { SporeFieldServer.INPUTS.add(f -> f.germMul = mul); }
}
