/*
 * A plain block whose only behaviour is fixed fire values: flammability 20 and fire spread speed
 * 5.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 可燃木板：自带燃烧性与火焰蔓延速度。
 */
public class WoodPlanksBlock extends Block {
    /**
     * Both values ignore the state, position and face passed to the fire callbacks, so every side
     * of every plank of this class burns alike.
     */
    private static final int FLAMMABILITY = 20;
    private static final int FIRE_SPREAD_SPEED = 5;

    public WoodPlanksBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return FLAMMABILITY;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return FIRE_SPREAD_SPEED;
    }
}
