/*
 * Head block of a downward-growing glowing tassel strand. It is paired with a body block through
 * m_7777_ and held up by hangsFrom, which GlowTasselPlantBlock reuses.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 天井から垂れる光る房の頭ブロック。下が空気の間だけ伸びる。
 */
public class GlowTasselBlock extends GrowingPlantHeadBlock {

    /**
     * Spans 4 to 16 vertically, so this box stops 4 short of the bottom of the block.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(4, 4, 4, 12, 16, 12);

    public GlowTasselBlock(BlockBehaviour.Properties props) {
        super(props, Direction.DOWN, SHAPE, false, 0.0);
    }

    @Override
    protected int m_213627_(RandomSource random) {
        // Always reports 1, the same fixed value the dangling roots tip uses.
        return 1;
    }

    @Override
    protected boolean m_5971_(BlockState state) {
        return state.m_60795_();
    }

    @Override
    protected Block m_7777_() {
        // Names GLOW_TASSEL as the body, while GlowTasselPlantBlock names GLOW_TASSEL_TIP as the
        // head, so those two registry entries must hold the matching classes.
        return ModBlocks.GLOW_TASSEL.get();
    }

    @Override
    public boolean m_6724_(BlockState state) {
        return false;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return hangsFrom(level, pos);
    }

    /** 上が房か天井の根網、または下面が頑丈なブロックならぶら下がれる。 */
    static boolean hangsFrom(LevelReader level, BlockPos pos) {
        var above = pos.m_7494_();
        var aboveState = level.m_8055_(above);
        // Unlike the dangling roots rule, a CEILING_ROOT_NET block above also counts as support.
        return aboveState.m_60713_(ModBlocks.GLOW_TASSEL.get())
                || aboveState.m_60713_(ModBlocks.GLOW_TASSEL_TIP.get())
                // 天井の根網にも吊り下がれる
                || aboveState.m_60713_(ModBlocks.CEILING_ROOT_NET.get())
                || aboveState.m_60783_(level, above, Direction.DOWN);
    }
}
