/*
 * GeckoLib model that returns the same fixed protective mask geo, texture and animation locations
 * for every item. The locations are resolved once into static constants, so the argument is
 * ignored and each call returns the same ResourceLocation instance.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.item.ProtectiveMaskItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ProtectiveMaskModel extends GeoModel<ProtectiveMaskItem> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/armor/protective_mask.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/armor/protective_mask.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/armor/protective_mask.animation.json");

    @Override
    public ResourceLocation getModelResource(ProtectiveMaskItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ProtectiveMaskItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ProtectiveMaskItem animatable) {
        return ANIMATION;
    }
}
