/*
 * Gives GeckoLib the nest core's geometry, texture and animation files, all fixed paths built with
 * OvergrownVegetation.id.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.NestCoreEntity;

import net.minecraft.resources.ResourceLocation;

public class NestCoreModel extends LodGeoModel<NestCoreEntity> {

    @Override
    public ResourceLocation getModelResource(NestCoreEntity animatable) {
        return OvergrownVegetation.id("geo/nest_core.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(NestCoreEntity animatable) {
        // This ignores the entity, so every nest core gets the same texture, unlike the queen's
        // variant lookup.
        return OvergrownVegetation.id("textures/entity/nest_core.png");
    }

    @Override
    public ResourceLocation getAnimationResource(NestCoreEntity animatable) {
        return OvergrownVegetation.id("animations/nest_core.animation.json");
    }
}
