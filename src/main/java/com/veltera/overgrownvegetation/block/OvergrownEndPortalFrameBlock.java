package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An end portal frame the corruption has ripped open: the frame keeps its facing but holds no
 * eye, so an overgrown ring no longer lights a portal.
 */
public class OvergrownEndPortalFrameBlock extends HorizontalDirectionalBlock {

    /** The frame's slab, 13 pixels tall like the frame it replaces. */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 13, 16);

    public OvergrownEndPortalFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Like the frame: the open side turns toward the player who placed it.
        return this.m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }
}
