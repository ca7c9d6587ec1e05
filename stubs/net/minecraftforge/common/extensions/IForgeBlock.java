// Stand-in for Forge 1.20.1's net.minecraftforge.common.extensions.IForgeBlock (plain host stand-in, not the real class).
package net.minecraftforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Forge's additions to Block. */
public interface IForgeBlock {
    /** The light the block gives off at the position; by default the state's own emission. */
    default int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60791_();
    }
}
