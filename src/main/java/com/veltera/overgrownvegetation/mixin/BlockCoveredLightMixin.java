package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.corruption.CoveredLight;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.extensions.IForgeBlock;

import org.spongepowered.asm.mixin.Mixin;

/** A lit block's light emission is adjusted by {@link CoveredLight} when the block is covered. */
@Mixin(Block.class)
public abstract class BlockCoveredLightMixin implements IForgeBlock {

    /**
     * This overrides the Forge default on every Block, so all blocks pass through here.
     * CoveredLight is only consulted for states whose base emission is above zero.
     */
    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // Unlit blocks keep their vanilla value.
        int light = state.m_60791_();
        return light <= 0 ? light : CoveredLight.emission(state, level, pos, light);
    }
}
