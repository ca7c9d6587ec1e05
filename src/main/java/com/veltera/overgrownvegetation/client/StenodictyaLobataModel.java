/*
 * Gives GeckoLib the same fixed model, texture and animation locations for every
 * StenodictyaLobataEntity; the three locations are built once when the class loads.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.StenodictyaLobataEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class StenodictyaLobataModel extends GeoModel<StenodictyaLobataEntity> {

    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/stenodictya_lobata.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/stenodictya_lobata.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/stenodictya_lobata.animation.json");

    @Override
    public ResourceLocation getModelResource(StenodictyaLobataEntity animatable) {
        // The animatable argument is ignored, so no entity state can pick different assets here.
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(StenodictyaLobataEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(StenodictyaLobataEntity animatable) {
        return ANIMATION;
    }
}
