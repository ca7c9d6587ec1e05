/*
 * Supplies the blight water grass entity's model, texture and animation locations through
 * LodGeoModel, returning one fixed set of constants no matter which entity is passed.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.BlightWaterGrassEntity;

import net.minecraft.resources.ResourceLocation;

public class BlightWaterGrassModel extends LodGeoModel<BlightWaterGrassEntity> {

    /**
     * The locations are built once with OvergrownVegetation.id when the class loads. The getters
     * below only return them, so swapping an asset means editing just these paths.
     */
    private static final ResourceLocation MODEL =
        OvergrownVegetation.id("geo/blight_water_grass.geo.json");
    private static final ResourceLocation TEXTURE =
        OvergrownVegetation.id("textures/entity/blight_water_grass.png");
    private static final ResourceLocation ANIMATION =
        OvergrownVegetation.id("animations/blight_water_grass.animation.json");

    @Override
    public ResourceLocation getModelResource(BlightWaterGrassEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(BlightWaterGrassEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BlightWaterGrassEntity animatable) {
        return ANIMATION;
    }
}
