// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.NoiseColumn (plain host stand-in, not the real class).
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** One column of generated block states from minY upward. */
public final class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    public BlockState getBlock(int y) {
        int i = y - minY;
        return i >= 0 && i < column.length ? column[i] : Blocks.AIR.defaultBlockState();
    }
    public BlockState m_183556_(int y) { return getBlock(y); }
}
