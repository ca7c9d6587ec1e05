/*
 * A carpet block one unit thick that reports a fixed fluid state of its own and accepts no fluid
 * from outside. Placement gives its default state only where the target position already holds
 * Fluids.f_76193_ that also passes m_76170_; otherwise it returns null. m_7898_ requires the block
 * below to pass m_60783_ on its upper face, and m_7417_ runs that check again on every neighbour
 * update, replacing the carpet with the default state of Blocks.f_49990_ when the check fails.
 */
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

/** 溺影地毯：只能放在水源里，本体自带水。 */
public class SunkenCarpetBlock extends Block implements LiquidBlockContainer {

    /**
     * Covers the full 16 by 16 footprint but rises only from y 0 to 1, and every state uses this
     * shape.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 1, 16);

    public SunkenCarpetBlock(BlockBehaviour.Properties props) { super(props); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter g, BlockPos pos, CollisionContext ctx) { return SHAPE; }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        FluidState fs = ctx.m_43725_().m_6425_(ctx.m_8083_());
        // Both tests must hold, and a null result refuses the placement.
        return (fs.m_192917_(Fluids.f_76193_) && fs.m_76170_()) ? m_49966_() : null;
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        // Only the block directly below is checked; the side neighbours play no part.
        return level.m_8055_(below).m_60783_(level, below, Direction.UP);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState other,
                               LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        // When m_60710_ fails for this state and position, the carpet gives way to
        // Blocks.f_49990_'s default state; otherwise the normal update result is kept.
        return !state.m_60710_(level, pos) ? Blocks.f_49990_.m_49966_() : super.m_7417_(state, dir, other, level, pos, otherPos);
    }

    /** 始终返回静止的水流体。 */
    @Override
    public FluidState m_5888_(BlockState state) { return Fluids.f_76193_.m_76068_(false); }

    // 不与流体交互：既不能放入液体，也不接收液体。
    @Override
    public boolean m_6044_(BlockGetter g, BlockPos pos, BlockState state, Fluid fluid) { return false; }

    /**
     * Returns false without touching the level, so an offered FluidState is never stored here.
     */
    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) { return false; }
}
