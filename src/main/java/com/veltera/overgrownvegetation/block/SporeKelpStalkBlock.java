package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A section of spore kelp stalk, standing in water. A stalk rests on a sturdy floor or on the
 * stalk below; a side arm rests on a neighbouring stalk that itself stands. It always holds a
 * water source and turns back into water when its support goes.
 */
public class SporeKelpStalkBlock extends Block implements LiquidBlockContainer {

    private static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 16, 12);

    public SporeKelpStalkBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        FluidState fluid = ctx.m_43725_().m_6425_(ctx.m_8083_());
        if (!fluid.m_192917_(Fluids.f_76193_) || !fluid.m_76170_()) return null;
        BlockState state = m_49966_();
        return state.m_60710_(ctx.m_43725_(), ctx.m_8083_()) ? state : null;
    }

    /** Whether the cell below {@code pos} carries a stalk: another stalk or a sturdy floor. */
    private boolean standsAt(LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        return belowState.m_60713_(this) || belowState.m_60783_(level, below, Direction.UP);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        if (standsAt(level, pos)) return true;
        // An arm: held by a standing stalk beside it. A standing stalk never needs an arm, so the
        // two cannot hold each other up.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos beside = pos.m_121945_(side);
            if (level.m_8055_(beside).m_60713_(this) && standsAt(level, beside)) return true;
        }
        return false;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighborState, LevelAccessor level,
                              BlockPos pos, BlockPos neighborPos) {
        // The source the stalk held stays behind, and the sections above lose their support in
        // turn.
        if (!state.m_60710_(level, pos)) return Blocks.f_49990_.m_49966_();
        return super.m_7417_(state, dir, neighborState, level, pos, neighborPos);
    }

    @Override
    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76193_.m_76068_(false);
    }
}
