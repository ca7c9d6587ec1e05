package com.veltera.overgrownvegetation.base;

import net.minecraft.world.level.block.Block;

/**
 * Base lighting: a plain metal lamp block. Its full light level and sound come from the
 * properties {@link BaseBlocks} gives it.
 */
public class FloodlightBlock extends Block {

    public FloodlightBlock(Properties properties) {
        super(properties);
    }
}
