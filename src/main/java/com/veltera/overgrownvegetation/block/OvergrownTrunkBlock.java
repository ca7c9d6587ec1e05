/*
 * A plain block whose only override makes the pick-block hook return a new stack of
 * ModBlocks.OVERGROWN_BLOCK instead of an item of the trunk itself.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class OvergrownTrunkBlock extends Block {
    public OvergrownTrunkBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Pick block on the trunk yields the overgrown block, not a trunk. */
    @Override
    public ItemStack m_7397_(BlockGetter getter, BlockPos pos, BlockState state) {
        return new ItemStack(ModBlocks.OVERGROWN_BLOCK.get());
    }
}
