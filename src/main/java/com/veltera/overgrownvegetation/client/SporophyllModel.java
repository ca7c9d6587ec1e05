/*
 * Gives GeckoLib the sporophyll's fixed geometry and animation locations, while the texture is
 * chosen per entity through MobVariantTextures.of with the "sporophyll" base name.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.SporophyllEntity;

import net.minecraft.resources.ResourceLocation;

public class SporophyllModel extends LodGeoModel<SporophyllEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/sporophyll.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/sporophyll.animation.json");

    @Override
    public ResourceLocation getModelResource(SporophyllEntity animatable) {
        return MODEL;
    }

    /**
     * This is evaluated for each entity on each call, so different sporophylls can show different
     * textures while sharing one model and animation.
     */
    @Override
    public ResourceLocation getTextureResource(SporophyllEntity animatable) {
        return MobVariantTextures.of(animatable, "sporophyll");
    }

    @Override
    public ResourceLocation getAnimationResource(SporophyllEntity animatable) {
        return ANIMATION;
    }
}
