/*
 * A hanging root block that can be placed only into an existing still water source, keeps a water
 * source inside itself and takes in no other fluid. Placement and neighbour updates look at the
 * block below to set TIP, so only the lowest root of a column ends up as the tip. Support is
 * decided by the shared static isSupported, which both the survival check and the neighbour update
 * go through. When support fails, the block is replaced by plain water, so the source it held
 * stays in the world.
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 水根 —— 只能放在水源里的垂挂根须。
 *
 * 自身始终含水源，不接收外来流体；失去支撑时变回水。
 */
public class WaterRootsBlock extends Block implements LiquidBlockContainer {
    /** 末端须子：下面不是自己。 */
    public static final BooleanProperty TIP = BooleanProperty.m_61465_("tip");

    /** 视觉+碰撞：占据方块正中 {@code [3,13]²}、整格高的一根须子。 */
    private static final VoxelShape SHAPE = m_49796_(3, 0, 3, 13, 16, 13);

    public WaterRootsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // TIP starts as true, which is the state of a single root with nothing of its kind below
        // it.
        m_49959_(f_49792_.m_61090_().m_61124_(TIP, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TIP);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        FluidState fluid = ctx.m_43725_().m_6425_(ctx.m_8083_());
        // Placement returns null and is refused unless the clicked position already holds a water
        // source; flowing water does not qualify.
        if (!fluid.m_192917_(Fluids.f_76193_) || !fluid.m_76170_()) return null;
        BlockState below = ctx.m_43725_().m_8055_(ctx.m_8083_().m_7495_());
        // The new root is a tip only when the block below it is not another root, so placing above
        // an existing root makes it a non-tip at once.
        return m_49966_().m_61124_(TIP, !below.m_60713_(this));
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return isSupported(level, pos, this);
    }

    /**
     * 上面是同类、或上面方块的底面坚固时托得住；
     * 否则任一水平侧面贴着朝向本格的坚固面也算托得住。
     */
    public static boolean isSupported(LevelReader level, BlockPos pos, Block self) {
        BlockPos above = pos.m_7494_();
        BlockState aboveState = level.m_8055_(above);
        // A root directly above counts as support without checking that root's own support, so a
        // whole column hangs from its top root.
        if (aboveState.m_60713_(self) || aboveState.m_60783_(level, above, Direction.DOWN)) return true;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(dir);
            // The side block must be sturdy on the face pointing back at this root; for the east
            // neighbour, that is its west face.
            if (level.m_8055_(side).m_60783_(level, side, dir.m_122424_())) return true;
        }
        return false;
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Support is checked before the TIP update, so an unsupported root becomes water rather
        // than being reshaped. Each root removed this way updates the one below it, so a column
        // collapses in turn.
        if (!state.m_60710_(level, pos)) return Blocks.f_49990_.m_49966_();
        if (dir == Direction.DOWN) return state.m_61124_(TIP, !neighborState.m_60713_(this));
        return super.m_7417_(state, dir, neighborState, level, pos, neighborPos);
    }

    // --- 流体：不接收外来流体，自身始终是水源 ---

    @Override
    public boolean m_6044_(BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // Always false, so no outside fluid can ever be placed into this block.
        return false;
    }

    @Override
    public boolean m_7361_(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // A non-falling source for every state, so the block always reads as full still water.
        return Fluids.f_76193_.m_76068_(false);
    }
}
