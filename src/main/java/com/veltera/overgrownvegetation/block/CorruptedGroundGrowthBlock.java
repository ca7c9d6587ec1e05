package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A low plant of the corrupted ground (spore bloom, zenmai, peat sprouts, the pale cave plants).
 * It stands on any block whose top face is sturdy and breaks when that support goes.
 */
public class CorruptedGroundGrowthBlock extends BushBlock {

    /** A 12 × 12 footprint, 13 pixels tall. */
    private static final VoxelShape SHAPE = Block.m_49796_(2.0D, 0.0D, 2.0D, 14.0D, 13.0D, 14.0D);

    public CorruptedGroundGrowthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
        // Any block with a sturdy top face holds the plant, as for the undeveloped bush.
        return state.m_60783_(level, pos, Direction.UP);
    }
}
