// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;
    public BlockItem(Block block, Properties props) { super(props); this.block = block; registerBlockItem(block, this); }
    public Block getBlock() { return block; }
    public Block m_40614_() { return getBlock(); }
    /** The context placement happens in (null refuses placement). */
    public net.minecraft.world.item.context.BlockPlaceContext m_7732_(net.minecraft.world.item.context.BlockPlaceContext ctx) { return ctx; }
}
