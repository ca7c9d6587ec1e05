/*
 * Supplies fixed geometry, texture and animation locations for the Scutimnes. Each getter ignores
 * the entity passed in, so every Scutimnes looks the same.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ScutimnesEntity;

import net.minecraft.resources.ResourceLocation;

public class ScutimnesModel extends LodGeoModel<ScutimnesEntity> {
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/scutimnes.geo.json");
    /**
     * Unlike the Protophasma and Rhizodus models, this texture is one constant, not a per-variant
     * lookup.
     */
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/scutimnes.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/scutimnes.animation.json");

    @Override
    public ResourceLocation getModelResource(ScutimnesEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ScutimnesEntity animatable) {
        // Returns the same texture whatever the entity's state.
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ScutimnesEntity animatable) {
        return ANIMATION;
    }
}
