// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelWriter (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
