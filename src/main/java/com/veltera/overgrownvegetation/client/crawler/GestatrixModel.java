/*
 * Gestatrix model with fixed geo, texture and animation locations held in static constants, so
 * each getter returns the same object whatever entity it is asked about. GestatrixRenderer uses
 * this model and hides some of its bones for each entity.
 */
package com.veltera.overgrownvegetation.client.crawler;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.LodGeoModel;
import com.veltera.overgrownvegetation.entity.GestatrixEntity;

import net.minecraft.resources.ResourceLocation;

public class GestatrixModel extends LodGeoModel<GestatrixEntity> {
    /**
     * These are built once at class load and shared by every GestatrixModel instance.
     */
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/gestatrix.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/gestatrix.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/gestatrix.animation.json");

    @Override
    public ResourceLocation getModelResource(GestatrixEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(GestatrixEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(GestatrixEntity entity) {
        return ANIMATION;
    }
}
