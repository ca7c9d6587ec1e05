// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.lighting.LightEngine (plain host stand-in, not the real class).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Light spreading between blocks. */
public abstract class LightEngine {
    /** How much light is lost going from one block into its neighbour: the greater of 1 and the target's own blocking. */
    public static int getLightBlockInto(BlockGetter level, BlockState from, BlockPos fromPos, BlockState to, BlockPos toPos, Direction dir, int toOpacity) {
        return Math.max(1, toOpacity);
    }
    public static int m_284282_(BlockGetter level, BlockState from, BlockPos fromPos, BlockState to, BlockPos toPos, Direction dir, int toOpacity) {
        return getLightBlockInto(level, from, fromPos, to, toPos, dir, toOpacity);
    }
}
