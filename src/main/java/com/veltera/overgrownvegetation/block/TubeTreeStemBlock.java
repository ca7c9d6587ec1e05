/*
 * A post-shaped stem block whose states carry a BASE flag and a WATERLOGGED flag, both false by
 * default. Placement sets WATERLOGGED from whether the target position already holds
 * Fluids.f_76193_. That flag then controls the fluid state the block reports, a fluid tick
 * scheduled on each neighbour update, and the answer m_7420_ gives. Nothing in this class changes
 * BASE after it sets the default.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 管树枝：可含水的柱状方块，带 BASE 标记。
 */
public class TubeTreeStemBlock extends Block implements SimpleWaterloggedBlock {

    public static final BooleanProperty BASE = BooleanProperty.m_61465_("base");
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /** 中心柱：xz 在 4..12 之间，y 满高。 */
    private static final VoxelShape SHAPE = Block.m_49796_(4, 0, 4, 12, 16, 12);

    public TubeTreeStemBlock(BlockBehaviour.Properties props) {
        super(props);
        // m_7926_ adds both properties to the state definition; setting a property the definition
        // lacks would throw.
        m_49959_(f_49792_.m_61090_().m_61124_(BASE, false).m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(BASE, WATERLOGGED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter g, BlockPos pos, CollisionContext ctx) {
        return SHAPE; // 所有状态共用同一形状
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Only the fluid type is compared, and no m_76170_ test is made as in SunkenCarpetBlock; a
        // type that does not match gives a dry state rather than a refused placement.
        boolean wet = ctx.m_43725_().m_6425_(ctx.m_8083_()).m_76152_() == Fluids.f_76193_;
        return m_49966_().m_61124_(WATERLOGGED, wet);
    }

    @Override public FluidState m_5888_(BlockState state) {
        // Dry states fall back to the superclass fluid state.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState other,
                               LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        if (state.m_61143_(WATERLOGGED)) {
            // Schedules a tick for the fluid at this position, using the delay that m_6718_ gives
            // for this level, so the contained fluid is processed again after the neighbour
            // change.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        return super.m_7417_(state, dir, other, level, pos, otherPos);
    }

    /** 不含水时天光可向下透过。 */
    @Override
    public boolean m_7420_(BlockState state, BlockGetter g, BlockPos pos) {
        return !state.m_61143_(WATERLOGGED);
    }
}
