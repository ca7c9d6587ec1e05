/*
 * Ground growth block with one added boolean state property, CARPET, which is false in the default
 * state; nothing in this class reads or changes it afterwards.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LycopsidPlantBlock extends CorruptedGroundGrowthBlock {
    public static final BooleanProperty CARPET = BooleanProperty.m_61465_("carpet");

    public LycopsidPlantBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state must be reset here, once the property is registered, so new placements
        // start with CARPET false.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(CARPET, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(CARPET);
    }
}
