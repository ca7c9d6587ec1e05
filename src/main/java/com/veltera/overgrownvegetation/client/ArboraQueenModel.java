/*
 * Supplies GeckoLib with the Arbora queen's geometry, texture and animation files. Geometry and
 * animation are fixed paths, while the texture comes from a lookup that is given the entity and a
 * base name.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ArboraQueenEntity;

import net.minecraft.resources.ResourceLocation;

public class ArboraQueenModel extends LodGeoModel<ArboraQueenEntity> {

    @Override
    public ResourceLocation getModelResource(ArboraQueenEntity animatable) {
        return OvergrownVegetation.id("geo/arbora_queen.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ArboraQueenEntity animatable) {
        // Unlike the other two paths, this is not a fixed location, because the entity itself goes
        // into the lookup.
        return MobVariantTextures.of(animatable, "arbora_queen");
    }

    @Override
    public ResourceLocation getAnimationResource(ArboraQueenEntity animatable) {
        return OvergrownVegetation.id("animations/arbora_queen.animation.json");
    }
}
