/*
 * Points GeckoLib at the ianthasaurus geometry and animation files, which are the same for every
 * entity. The texture is chosen for each entity through MobVariantTextures under the base name
 * "ianthasaurus".
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.IanthasaurusEntity;

import net.minecraft.resources.ResourceLocation;

public class IanthasaurusModel extends LodGeoModel<IanthasaurusEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/ianthasaurus.geo.json");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/ianthasaurus.animation.json");

    @Override
    public ResourceLocation getModelResource(IanthasaurusEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(IanthasaurusEntity animatable) {
        // Resolved on each call, so a variant on this entity changes only its texture.
        return MobVariantTextures.of(animatable, "ianthasaurus");
    }

    @Override
    public ResourceLocation getAnimationResource(IanthasaurusEntity animatable) {
        return ANIMATION;
    }
}
