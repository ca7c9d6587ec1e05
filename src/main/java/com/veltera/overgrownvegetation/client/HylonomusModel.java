/*
 * Points GeckoLib at the hylonomus geometry and animation files, which are the same for every
 * entity. The texture is chosen for each entity through MobVariantTextures under the base name
 * "hylonomus".
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.HylonomusEntity;

import net.minecraft.resources.ResourceLocation;

public class HylonomusModel extends LodGeoModel<HylonomusEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/hylonomus.geo.json");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/hylonomus.animation.json");

    @Override
    public ResourceLocation getModelResource(HylonomusEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HylonomusEntity animatable) {
        // Resolved on each call, so a variant on this entity changes only its texture.
        return MobVariantTextures.of(animatable, "hylonomus");
    }

    @Override
    public ResourceLocation getAnimationResource(HylonomusEntity animatable) {
        return ANIMATION;
    }
}
