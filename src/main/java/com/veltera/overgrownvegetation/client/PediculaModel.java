/*
 * GeckoLib model for the louse entity. It returns the same fixed geometry, texture and animation
 * for every entity and ignores the animatable argument. The three paths are built once under the
 * mod's namespace and shared by all instances.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.PediculaEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * シラミの GeckoLib モデル。
 */
public class PediculaModel extends GeoModel<PediculaEntity> {
    /**
     * Each resource path is built with OvergrownVegetation.id, so all three sit under this mod's
     * namespace.
     */
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/pedicula.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/pedicula.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/pedicula.animation.json");

    @Override
    public ResourceLocation getModelResource(PediculaEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(PediculaEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(PediculaEntity animatable) {
        return ANIMATION;
    }
}
