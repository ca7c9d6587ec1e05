/*
 * Gives the Vesicaria one fixed geometry, texture and animation location through the LodGeoModel
 * base; each getter ignores the entity it is passed and returns the same constant.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.VesicariaEntity;

import net.minecraft.resources.ResourceLocation;

public class VesicariaModel extends LodGeoModel<VesicariaEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/vesicaria.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/vesicaria.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/vesicaria.animation.json");

    @Override
    public ResourceLocation getModelResource(VesicariaEntity e) { return MODEL; }
    @Override
    public ResourceLocation getTextureResource(VesicariaEntity e) { return TEXTURE; }
    @Override
    public ResourceLocation getAnimationResource(VesicariaEntity e) { return ANIMATION; }
}
