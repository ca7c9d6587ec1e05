/*
 * Defines a tissue block that also carries a three-way axis. The state definition stacks the axis
 * onto the inherited withered flag. The default state is upright and alive, and placement takes
 * the axis from the clicked face.
 */
package com.veltera.overgrownvegetation.organ;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * 器官の肋。組織として枯れ（{@link #WITHERED}）を持ち、柱のように向き（{@link #AXIS}）を持つ。
 */
public class OrganRibBlock extends OrganTissueBlock {

    /** 肋の伸びる軸。 */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;

    public OrganRibBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A free-standing rib stands upright.
        m_49959_(m_49966_().m_61124_(AXIS, Direction.Axis.Y));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Calling the parent first keeps the withered flag in the state; without it, the parent
        // constructor's default state would name a property the block lacks.
        super.m_7926_(builder);
        builder.m_61104_(AXIS);
    }

    /**
     * Starts from the default state, so a placed rib is always alive; clicking the top of a block
     * gives axis Y, and a side face gives X or Z.
     */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Like a log: the rib runs along the axis of the clicked face.
        return m_49966_().m_61124_(AXIS, context.m_43719_().m_122434_());
    }
}
