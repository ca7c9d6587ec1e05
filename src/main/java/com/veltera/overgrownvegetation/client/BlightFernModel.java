/*
 * Points GeckoLib at the blight fern's model, texture and animation through LodGeoModel, returning
 * the same three constants for every entity instance.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;

import net.minecraft.resources.ResourceLocation;

public class BlightFernModel extends LodGeoModel<BlightFernEntity> {

    /**
     * All three paths are resolved once into the mod's namespace. Each getter ignores its
     * animatable argument, so every blight fern shares one set of assets.
     */
    private static final ResourceLocation MODEL =
        OvergrownVegetation.id("geo/blight_fern.geo.json");
    private static final ResourceLocation TEXTURE =
        OvergrownVegetation.id("textures/entity/blight_fern.png");
    private static final ResourceLocation ANIMATION =
        OvergrownVegetation.id("animations/blight_fern.animation.json");

    @Override
    public ResourceLocation getModelResource(BlightFernEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(BlightFernEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BlightFernEntity animatable) {
        return ANIMATION;
    }
}
