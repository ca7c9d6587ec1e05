/*
 * Supplies the Arbora's model, texture and animation locations, the same three for every entity,
 * and switches on the tick-rate animation option inherited from LodGeoModel.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ArboraEntity;

import net.minecraft.resources.ResourceLocation;

/**
 * The model resources for {@link ArboraRenderer}, with tick-rate animation enabled
 * ({@link #tickRateAnimation}).
 */
public class ArboraModel extends LodGeoModel<ArboraEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/arbora.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/arbora.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/arbora.animation.json");

    @Override
    protected boolean tickRateAnimation() {
        // Returning true opts this model into LodGeoModel's tick-rate animation path; the
        // behaviour of that path is defined in the base class.
        return true;
    }

    @Override
    public ResourceLocation getModelResource(ArboraEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ArboraEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ArboraEntity entity) {
        return ANIMATION;
    }

}
