/*
 * Maps every Velophyll entity to one fixed geometry, texture and animation location, built once as
 * constants in the mod's namespace, so each getter returns the same value whatever entity it is
 * given.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.VelophyllEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class VelophyllModel extends GeoModel<VelophyllEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/velophyll.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/velophyll.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/velophyll.animation.json");

    @Override public ResourceLocation getModelResource(VelophyllEntity e) { return MODEL; }
    @Override public ResourceLocation getTextureResource(VelophyllEntity e) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(VelophyllEntity e) { return ANIMATION; }
}
