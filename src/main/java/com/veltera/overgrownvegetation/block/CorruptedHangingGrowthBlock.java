package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A corrupted plant hanging from the underside of a block (weeping tendril, drip moss, spore
 * tendril). It needs the block straight above it and falls away as air when that goes.
 */
public class CorruptedHangingGrowthBlock extends Block {

    /** A 12 × 12 column hanging from the top of the cell, 12 pixels long. */
    private static final VoxelShape SHAPE = Block.m_49796_(2.0D, 4.0D, 2.0D, 14.0D, 16.0D, 14.0D);

    public CorruptedHangingGrowthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos above = pos.m_7494_();
        BlockState aboveState = level.m_8055_(above);
        // Leaves and hanging-only blocks hold it as well as any sturdy underside.
        return aboveState.m_204336_(BlockTags.f_13035_) || aboveState.m_204336_(ModTags.GROWTH_HANGING_ONLY)
                || aboveState.m_60783_(level, above, Direction.DOWN);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                              BlockPos pos, BlockPos neighborPos) {
        // Only a change above can take the support away.
        return direction == Direction.UP && !state.m_60710_(level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
