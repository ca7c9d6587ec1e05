// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DoubleHighBlockItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Properties props) { super(block, props); }
}
