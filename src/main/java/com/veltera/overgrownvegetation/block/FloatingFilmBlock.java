/*
 * A flat film whose survival depends on the fluid states at and below its position. m_7417_
 * repeats the m_7898_ check on every neighbour change and swaps in Blocks.f_50016_'s default state
 * once it fails.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FloatingFilmBlock extends Block {
    /**
     * Covers the full footprint, from height 0 to 1.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D);

    public FloatingFilmBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        FluidState fluidBelow = level.m_6425_(pos.m_7495_());
        // All three terms must hold: the fluid below matches Fluids.f_76193_ through m_192917_ and
        // passes m_76170_, and the fluid state at pos itself passes m_76178_. Evaluation stops at
        // the first false term.
        return fluidBelow.m_192917_(Fluids.f_76193_) && fluidBelow.m_76170_() && level.m_6425_(pos).m_76178_();
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // There is no direction filter here, so a change on any side triggers the check.
        if (!state.m_60710_(level, pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        return super.m_7417_(state, direction, neighbor, level, pos, neighborPos);
    }
}
