/*
 * Subclass of CorruptedCorpseBlock that passes its properties straight to the parent and changes
 * only the render shape, so everything else comes from CorruptedCorpseBlock.
 */
package com.veltera.overgrownvegetation.block;

import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class GeoCorruptedCorpseBlock extends CorruptedCorpseBlock {
    public GeoCorruptedCorpseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The normal block model is not rendered.
        return RenderShape.INVISIBLE;
    }
}
