/*
 * Supplies GeckoLib with one fixed geometry, texture and animation resource for every
 * Coelurosauravus entity.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.CoelurosauravusEntity;

import net.minecraft.resources.ResourceLocation;

public class CoelurosauravusModel extends LodGeoModel<CoelurosauravusEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/coelurosauravus.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/coelurosauravus.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/coelurosauravus.animation.json");

    /**
     * Each getter ignores its entity argument, so every individual shares the same assets,
     * whatever its state.
     */
    @Override
    public ResourceLocation getModelResource(CoelurosauravusEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CoelurosauravusEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(CoelurosauravusEntity entity) {
        return ANIMATION;
    }
}
