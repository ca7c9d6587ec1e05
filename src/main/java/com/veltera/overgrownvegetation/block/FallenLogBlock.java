/*
 * A log block with two state properties. AXIS is set at placement from
 * context.m_8125_().m_122434_() and swapped between X and Z by quarter-turn rotations; ROOT is a
 * boolean registered beside it. Both start at X and false in the default state, and placement
 * builds on that default without touching ROOT, so a placed log always has ROOT false.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class FallenLogBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61364_;
    public static final BooleanProperty ROOT = BooleanProperty.m_61465_("root");

    public FallenLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_()
                .m_61124_(AXIS, Direction.Axis.X)
                .m_61124_(ROOT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AXIS, ROOT);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(AXIS, context.m_8125_().m_122434_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // CLOCKWISE_90 and COUNTERCLOCKWISE_90 give the same result, because a quarter turn either
        // way swaps the axis: an X log becomes Z and a Z log becomes X. Any other Rotation returns
        // the state unchanged.
        if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
            return state.m_61124_(AXIS, state.m_61143_(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return state;
    }
}
