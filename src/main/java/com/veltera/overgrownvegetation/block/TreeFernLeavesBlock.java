/*
 * Leaves block for the tree fern crown that inherits all leaf behaviour and overrides only the two
 * fire hooks, with constants equal to the frond's values.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tree fern crown leaves — an {@link OvergrownLeavesBlock} with the fern burn rate.
 */
public class TreeFernLeavesBlock extends OvergrownLeavesBlock {
    public TreeFernLeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        // Same value for every state, position and face.
        return 60;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        // Half the flammability above, matching the frond.
        return 30;
    }
}
