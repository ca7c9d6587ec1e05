/*
 * Plain block item that places the block passed in at construction and adds no behaviour of its
 * own.
 */
package com.veltera.overgrownvegetation.ley;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * 灯杭のアイテム。置くと {@link LeyPylonBlock} になる。
 */
public class LeyPylonItem extends BlockItem {

    public LeyPylonItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
