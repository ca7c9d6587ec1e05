/*
 * Supplies one fixed geometry, texture and animation path for the Fodimnes entity's head model,
 * and gives every instance the same three paths whatever its state.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.FodimnesEntity;

import net.minecraft.resources.ResourceLocation;

public class FodimnesModel extends LodGeoModel<FodimnesEntity> {

    /**
     * These are built once when the class loads, and each getter below returns its constant
     * without looking at the animatable argument.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/fodimnes_head.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/fodimnes_head.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/fodimnes_head.animation.json");

    @Override
    public ResourceLocation getModelResource(FodimnesEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FodimnesEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FodimnesEntity animatable) {
        return ANIMATION;
    }
}
