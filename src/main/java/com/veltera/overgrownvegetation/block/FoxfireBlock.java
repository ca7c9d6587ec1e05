/*
 * Growth block for overgrown ground that adds one boolean wood state, defaulting to false.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * 狐火。侵食地に生える植物で、wood プロパティ(既定値 false)を持つ。
 */
public class FoxfireBlock extends CorruptedGroundGrowthBlock {

    /**
     * Stored under the name wood, with only true and false as values.
     */
    public static final BooleanProperty WOOD = BooleanProperty.m_61465_("wood");

    public FoxfireBlock(BlockBehaviour.Properties props) {
        super(props);
        // WOOD must already be declared through m_7926_ for this default to be set on it.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(WOOD, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(WOOD);
    }
}
