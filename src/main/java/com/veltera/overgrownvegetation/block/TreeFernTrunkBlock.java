/*
 * Pillar block for the tree fern trunk that adds a boolean base flag on top of the inherited axis
 * state and returns low constant fire values. The flag is only registered and given a default
 * here; nothing in this class reads or changes it afterwards.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The tree fern's trunk — vanilla rotated-pillar behaviour with a {@code base} flag and low
 * flammability.
 */
public class TreeFernTrunkBlock extends RotatedPillarBlock {
    /** Marks a base trunk block. */
    public static final BooleanProperty BASE = BooleanProperty.m_61465_("base");

    public TreeFernTrunkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Builds on the inherited default state, which already carries the axis, so only the base
        // flag is set, to false.
        m_49959_(m_49966_().m_61124_(BASE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent call registers the axis property; without it the axis would be missing from
        // this block's states.
        super.m_7926_(builder);
        builder.m_61104_(BASE);
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        // Both fire values are 5 on every face, far below the fern foliage's 60 and 30.
        return 5;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return 5;
    }
}
