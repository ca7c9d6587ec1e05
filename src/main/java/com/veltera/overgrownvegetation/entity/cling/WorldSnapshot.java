/*
 * Captures, in one pass, the block-state containers of every chunk section that overlaps a box and
 * answers BlockGetter queries from that grid instead of from the live level. The constructor walks
 * the section grid column by column. It marks columns whose chunk lookup returns null as unloaded,
 * and it leaves sections that fail the m_188008_ check, or fall outside the chunk's section range,
 * as null. m_8055_ maps a position to the same flattened index and reads the stored container.
 * Fluid states are derived from those block states, and no block entities are held.
 */
package com.veltera.overgrownvegetation.entity.cling;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.material.FluidState;

import org.jetbrains.annotations.Nullable;

/**
 * 指定範囲のブロック状態をセクション単位で複製して保持する読み取り専用のコピー。
 * 取得後のブロック更新は反映されない。範囲外は空気、未ロードのチャンクは void air、
 * ワールドの高さ範囲外は岩盤を返す。
 */
@SuppressWarnings("deprecation")
public final class WorldSnapshot implements BlockGetter {
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final BlockState UNLOADED = Blocks.f_50626_.m_49966_();

    private final int minY;
    private final int height;
    private final BlockPos min;
    private final BlockPos max;

    private final int sx0;
    private final int sy0;
    private final int sz0;
    private final int nsx;
    private final int nsy;
    private final int nsz;

    /**
     * Flattened nsx*nsy*nsz grid addressed through index(); a null entry reads as AIR.
     */
    private final PalettedContainer<BlockState>[] sections;
    /**
     * Parallel to sections. True marks a column whose chunk was not available at capture time, and
     * it takes precedence over any section entry.
     */
    private final boolean[] unloaded;

    private WorldSnapshot(ServerLevel level, BlockPos min, BlockPos max) {
        this.minY = level.m_141937_();
        this.height = level.m_141928_();
        this.min = min.m_7949_();
        this.max = max.m_7949_();

        // Origin and extent are in section units, so the captured area is rounded out to whole
        // sections. With min x = 5 and max x = 20 this gives sx0 = 0 and nsx = 2, covering x
        // 0..31. Expects min not above max on each axis; otherwise a count drops to zero or below.
        this.sx0 = SectionPos.m_123171_(min.m_123341_());
        this.sy0 = SectionPos.m_123171_(min.m_123342_());
        this.sz0 = SectionPos.m_123171_(min.m_123343_());
        this.nsx = SectionPos.m_123171_(max.m_123341_()) - sx0 + 1;
        this.nsy = SectionPos.m_123171_(max.m_123342_()) - sy0 + 1;
        this.nsz = SectionPos.m_123171_(max.m_123343_()) - sz0 + 1;

        this.sections = new PalettedContainer[nsx * nsy * nsz];
        this.unloaded = new boolean[nsx * nsy * nsz];

        for (int i = 0; i < nsx; i++) {
            for (int k = 0; k < nsz; k++) {
                // The chunk is looked up once per (x, z) column and reused for every vertical
                // section in it.
                LevelChunk chunk = level.m_7726_().m_7131_(sx0 + i, sz0 + k);
                for (int j = 0; j < nsy; j++) {
                    int idx = index(i, j, k);
                    if (chunk == null) {
                        unloaded[idx] = true;
                        continue;
                    }
                    int secIdx = chunk.m_151566_(sy0 + j);
                    // Section indices outside the chunk's stored range stay null and are not
                    // marked unloaded, so they read as AIR.
                    if (secIdx < 0 || secIdx >= chunk.m_151559_()) {
                        continue;
                    }
                    LevelChunkSection section = chunk.m_183278_(secIdx);
                    if (!section.m_188008_()) { // 空気のみのセクションは null のまま（空気扱い）
                        sections[idx] = section.m_63019_().m_199931_();
                    }
                }
            }
        }
    }

    public static WorldSnapshot capture(ServerLevel level, BlockPos min, BlockPos max) {
        return new WorldSnapshot(level, min, max);
    }

    private int index(int i, int j, int k) {
        // The vertical index is innermost. With nsx = 2, nsy = 3, nsz = 2, index(1, 2, 1) = (1*2 +
        // 1)*3 + 2 = 11, the last of 12 slots.
        return (i * nsz + k) * nsy + j;
    }

    /** 開境界（min, max を除く内部）に対象ボクセルがあるか。 */
    public boolean inside(BlockPos p) {
        // Strict comparisons exclude the boundary faces. For min (0,0,0) and max (4,4,4), only
        // coordinates 1..3 on each axis count.
        return p.m_123341_() > min.m_123341_() && p.m_123341_() < max.m_123341_()
                && p.m_123342_() > min.m_123342_() && p.m_123342_() < max.m_123342_()
                && p.m_123343_() > min.m_123343_() && p.m_123343_() < max.m_123343_();
    }

    public BlockPos min() {
        return min;
    }

    public BlockPos max() {
        return max;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        // The height check runs first, so positions above or below the level get the answer below
        // even when unloaded or outside the grid. With minY = -64 and height 384 the accepted
        // range is -64..319.
        if (y < minY || y >= minY + height) {
            return Blocks.f_50752_.m_49966_(); // ワールドの高さ範囲外は岩盤
        }
        int i = SectionPos.m_123171_(pos.m_123341_()) - sx0;
        int j = SectionPos.m_123171_(y) - sy0;
        int k = SectionPos.m_123171_(pos.m_123343_()) - sz0;
        // Positions outside the section grid read as AIR. Positions inside the grid but beyond
        // min/max still return captured blocks, because capture works on whole sections.
        if (i < 0 || j < 0 || k < 0 || i >= nsx || j >= nsy || k >= nsz) {
            return AIR;
        }
        int idx = index(i, j, k);
        if (unloaded[idx]) {
            return UNLOADED; // 未ロードのチャンクは void air
        }
        PalettedContainer<BlockState> section = sections[idx];
        // The & 15 masks give the offset within the section and also hold for negatives, e.g. x =
        // -1 gives 15.
        return section == null ? AIR : section.m_63087_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        // Derived from the snapshot's own block state, so fluid answers stay consistent with block
        // answers.
        return m_8055_(pos).m_60819_();
    }

    @Override
    public @Nullable BlockEntity m_7702_(BlockPos pos) {
        return null; // ブロックエンティティは複製しない
    }

    @Override
    public int m_141928_() {
        return height;
    }

    @Override
    public int m_141937_() {
        return minY;
    }
}
