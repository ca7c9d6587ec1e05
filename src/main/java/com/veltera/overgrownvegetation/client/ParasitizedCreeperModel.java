/*
 * Gives the parasitized creeper fixed geo and animation files and picks its texture per entity via
 * MobVariantTextures.of with base name overgrown_creeper. Model and animation locations are
 * constants shared by all creepers; only the texture lookup depends on the entity passed in.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ParasitizedCreeper;

import net.minecraft.resources.ResourceLocation;

/** 被寄生苦力怕模型（LOD 版）。 */
public class ParasitizedCreeperModel extends LodGeoModel<ParasitizedCreeper> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/overgrown_creeper.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/overgrown_creeper.animation.json");

    @Override
    public ResourceLocation getModelResource(ParasitizedCreeper animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ParasitizedCreeper animatable) {
        return MobVariantTextures.of(animatable, "overgrown_creeper");
    }

    @Override
    public ResourceLocation getAnimationResource(ParasitizedCreeper animatable) {
        return ANIMATION;
    }
}
