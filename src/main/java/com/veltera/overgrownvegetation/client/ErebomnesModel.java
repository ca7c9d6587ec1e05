/*
 * Points the LOD-aware base model at one geometry, texture and animation resource under the mod's
 * namespace. The same three locations are returned for every erebomnes instance, whatever its
 * state, so variants would need per-entity logic in these getters.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ErebomnesEntity;

import net.minecraft.resources.ResourceLocation;

/**
 * GeoModel for the erebomnes: geometry, texture and animation resources.
 */
public class ErebomnesModel extends LodGeoModel<ErebomnesEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/erebomnes.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/erebomnes.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/erebomnes.animation.json");

    @Override public ResourceLocation getModelResource(ErebomnesEntity animatable) { return MODEL; }
    @Override public ResourceLocation getTextureResource(ErebomnesEntity animatable) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(ErebomnesEntity animatable) { return ANIMATION; }
}
