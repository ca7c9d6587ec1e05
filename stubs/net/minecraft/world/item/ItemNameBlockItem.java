// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemNameBlockItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class ItemNameBlockItem extends BlockItem {
    public ItemNameBlockItem(Block block, Properties props) { super(block, props); }
    @Override public String getDescriptionId() { return super.getDescriptionId(); }
}
