// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.block.BlockColor (plain host stand-in, not the real class).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The tint of a block for one tint index; level and position are null for an item form. */
@FunctionalInterface
public interface BlockColor {
    int m_92566_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex);
}
