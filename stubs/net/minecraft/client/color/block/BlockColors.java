// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.block.BlockColors (plain host stand-in, not the real class).
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint colours of blocks that have one (grass, leaves, water...). */
public class BlockColors {
    private final Map<Block, BlockColor> blockColors = new HashMap<>();

    /** The block's tint for the tint index, or -1 (untinted) for blocks with no tint. */
    public int m_92577_(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = blockColors.get(state.getBlock());
        return color == null ? -1 : color.m_92566_(state, level, pos, tintIndex);
    }
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        return m_92577_(state, level, pos, tintIndex);
    }

    public void m_92589_(BlockColor color, Block... blocks) {
        for (Block block : blocks) blockColors.put(block, color);
    }
    public void register(BlockColor color, Block... blocks) { m_92589_(color, blocks); }
}
