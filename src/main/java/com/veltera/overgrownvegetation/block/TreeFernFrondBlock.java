/*
 * Tree fern frond block that keeps every behaviour of the parent fringe block and overrides only
 * the two fire hooks, each with a constant.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tree fern frond — a {@link SigillariaFringeBlock} with the frond burn rate
 * (30 spread / 60 flammability).
 */
public class TreeFernFrondBlock extends SigillariaFringeBlock {
    public TreeFernFrondBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        // Ignores state, position and face, so every frond face burns alike.
        return 60;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        // Half the flammability above, for every face.
        return 30;
    }
}
