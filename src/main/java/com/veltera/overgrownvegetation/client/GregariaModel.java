/*
 * Gives the LodGeoModel base the Gregaria entity's fixed model, texture and animation locations,
 * and turns on its tick-rate animation through the overridden hook.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.GregariaEntity;

import net.minecraft.resources.ResourceLocation;

/**
 * グレガリアの GeckoLib モデル。
 */
public class GregariaModel extends LodGeoModel<GregariaEntity> {
    /**
     * All three locations are built once with OvergrownVegetation.id and shared by every entity,
     * so each getter ignores its argument.
     */
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/gregaria.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/gregaria.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/gregaria.animation.json");

    @Override
    protected boolean tickRateAnimation() {
        return true;
    }

    @Override
    public ResourceLocation getModelResource(GregariaEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(GregariaEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(GregariaEntity animatable) {
        return ANIMATION;
    }
}
