/*
 * Gives the parasitized pig fixed geo and animation files and resolves its texture per entity via
 * MobVariantTextures.of with base name overgrown_pig. Only the texture getter uses the entity;
 * model and animation are shared constants for every pig.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ParasitizedPig;

import net.minecraft.resources.ResourceLocation;

/** 被寄生猪模型（LOD 版）。 */
public class ParasitizedPigModel extends LodGeoModel<ParasitizedPig> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/overgrown_pig.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/overgrown_pig.animation.json");

    @Override
    public ResourceLocation getModelResource(ParasitizedPig animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ParasitizedPig animatable) {
        return MobVariantTextures.of(animatable, "overgrown_pig");
    }

    @Override
    public ResourceLocation getAnimationResource(ParasitizedPig animatable) {
        return ANIMATION;
    }
}
