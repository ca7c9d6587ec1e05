/*
 * Gives GeckoLib the fixed geometry, texture and animation files for the lithopleura husk block
 * entity. These are the same files the husk item renderer uses, and the texture is the one the
 * living lithopleura uses.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.LithopleuraHuskBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class LithopleuraHuskModel extends GeoModel<LithopleuraHuskBlockEntity> {
    private static final ResourceLocation GEO = OvergrownVegetation.id("geo/lithopleura_husk.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/lithopleura.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/overgrown_corpse.animation.json");

    @Override
    public ResourceLocation getModelResource(LithopleuraHuskBlockEntity animatable) {
        return GEO;
    }

    @Override
    public ResourceLocation getTextureResource(LithopleuraHuskBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(LithopleuraHuskBlockEntity animatable) {
        return ANIMATION;
    }
}
