/*
 * Provides a plain block that never takes random ticks and, when mined without silk touch, drops
 * experience sampled from an IntProvider; the single-argument constructor uses a constant
 * provider.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class InertBlock extends Block {

    private final IntProvider xpRange;

    public InertBlock(BlockBehaviour.Properties properties) {
        this(properties, ConstantInt.f_146476_);
    }
    public InertBlock(BlockBehaviour.Properties properties, IntProvider xpRange) {
        super(properties);
        this.xpRange = xpRange;
    }

    @Override
    public boolean m_6724_(BlockState state) {
        return false;
    }

    @Override
    public int getExpDrop(BlockState state, LevelReader level, RandomSource random, BlockPos pos, int fortune, int silkTouch) { return silkTouch == 0 ? this.xpRange.m_214085_(random) : 0; }
}
