/*
 * Gives the Xenacanthus shared model and animation resources. The texture is the only resource
 * resolved per entity, through MobVariantTextures with the "xenacanthus" name, so different
 * individuals can look different.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.XenacanthusEntity;

import net.minecraft.resources.ResourceLocation;

public class XenacanthusModel extends LodGeoModel<XenacanthusEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/xenacanthus.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/xenacanthus.animation.json");

    @Override
    public ResourceLocation getModelResource(XenacanthusEntity animatable) {
        return MODEL;
    }

    /** 按实体的变体取贴图。 */
    @Override
    public ResourceLocation getTextureResource(XenacanthusEntity animatable) {
        // This is resolved on each call rather than stored in a constant.
        return MobVariantTextures.of(animatable, "xenacanthus");
    }

    @Override
    public ResourceLocation getAnimationResource(XenacanthusEntity animatable) {
        return ANIMATION;
    }
}
