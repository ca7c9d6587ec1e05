/*
 * Resolves a corpse block item's geometry and texture from the block it places, through
 * CorruptedCorpseModel's per-block lookups.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.item.GeoCorpseBlockItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class CorruptedCorpseItemModel extends GeoModel<GeoCorpseBlockItem> {

    @Override
    public ResourceLocation getModelResource(GeoCorpseBlockItem animatable) {
        return CorruptedCorpseModel.geoFor(animatable.getBlock());
    }

    @Override
    public ResourceLocation getTextureResource(GeoCorpseBlockItem animatable) {
        return CorruptedCorpseModel.textureFor(animatable.getBlock());
    }

    /**
     * Only the animation is shared by every corpse item, whatever its block.
     */
    @Override
    public ResourceLocation getAnimationResource(GeoCorpseBlockItem animatable) {
        return CorruptedCorpseModel.animation();
    }
}
