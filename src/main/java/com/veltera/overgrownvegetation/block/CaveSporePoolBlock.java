package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The marker of a spore pool in a cave pit. The block itself draws nothing: the client finds the
 * markers and paints the pool over the pit floor around them. It lies on a sturdy floor and is
 * gone with it.
 */
public class CaveSporePoolBlock extends Block {

    /** A one-pixel film on the floor, for picking and breaking. */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 1, 16);

    public CaveSporePoolBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return direction == Direction.DOWN && !state.m_60710_(level, pos)
                ? Blocks.f_50016_.m_49966_()
                : super.m_7417_(state, direction, neighborState, level, pos, neighborPos);
    }
}
