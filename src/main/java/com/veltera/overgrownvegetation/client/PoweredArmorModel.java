/*
 * GeckoLib model that returns the same fixed geo, texture and animation locations for every
 * powered armor item. The locations are built once into static constants, so each call returns the
 * same ResourceLocation instance whatever item is passed.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.item.PoweredArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class PoweredArmorModel extends GeoModel<PoweredArmorItem> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/armor/powered_armor.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/armor/powered_armor.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/armor/powered_armor.animation.json");

    @Override
    public ResourceLocation getModelResource(PoweredArmorItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(PoweredArmorItem animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(PoweredArmorItem animatable) {
        return ANIMATION;
    }
}
