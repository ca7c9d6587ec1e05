// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.PlaceOnWaterBlockItem (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class PlaceOnWaterBlockItem extends BlockItem {
    public PlaceOnWaterBlockItem(Block block, Properties props) { super(block, props); }
}
