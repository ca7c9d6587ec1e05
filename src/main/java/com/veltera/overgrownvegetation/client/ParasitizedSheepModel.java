/*
 * Gives the parasitized sheep fixed geo and animation files and resolves its texture per entity
 * via MobVariantTextures.of with base name overgrown_sheep. Only the texture getter reads the
 * entity; the model and animation locations are constants shared by every sheep.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ParasitizedSheep;

import net.minecraft.resources.ResourceLocation;

/** 被寄生羊模型（LOD 版）。 */
public class ParasitizedSheepModel extends LodGeoModel<ParasitizedSheep> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/overgrown_sheep.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/overgrown_sheep.animation.json");

    @Override
    public ResourceLocation getModelResource(ParasitizedSheep animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ParasitizedSheep animatable) {
        return MobVariantTextures.of(animatable, "overgrown_sheep");
    }

    @Override
    public ResourceLocation getAnimationResource(ParasitizedSheep animatable) {
        return ANIMATION;
    }
}
