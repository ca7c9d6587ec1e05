/*
 * A plain block whose only change is pick-block: for any state, it hands back a stack of
 * ModBlocks.OVERGROWN_BLOCK instead of its own item.
 */
package com.veltera.overgrownvegetation.covered;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An overgrown trunk block.
 */
public class OvergrownTrunkBlock extends Block
{
    public OvergrownTrunkBlock(Properties properties)
    {
        super(properties);
    }

    /**
     * Pick-block yields the overgrown block item.
     */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state)
    {
        // A fresh single-item stack is built on every call, and the level, position and state are
        // all ignored.
        return new ItemStack(ModBlocks.OVERGROWN_BLOCK.get());
    }
}
