/*
 * A plain block with no behaviour of its own; its shape and transparency come only from the
 * properties passed in.
 */
package com.veltera.overgrownvegetation.organ;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * 絡み合った根の塊。崖や地下の亀裂を覆い、{@code RootClimb} がよじ登れる足場として数える。
 * 形と透け方は {@link OrganBlocks} が渡す性質で決まる。
 */
public class TangledRootBlock extends Block {

    public TangledRootBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
