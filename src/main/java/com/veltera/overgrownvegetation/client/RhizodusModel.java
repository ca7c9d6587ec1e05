/*
 * Supplies the resource locations for the Rhizodus's geometry, animation and texture. The geometry
 * and animation are constants built once when the class loads, while the texture is looked up on
 * each call from the entity being drawn.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.RhizodusEntity;

import net.minecraft.resources.ResourceLocation;

/**
 * Selects the Rhizodus geometry, its per-variant texture, and its
 * animation file.
 */
public class RhizodusModel extends LodGeoModel<RhizodusEntity> {
    /**
     * Shared by every Rhizodus, since getModelResource ignores its argument.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/rhizodus.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/rhizodus.animation.json");

    @Override
    public ResourceLocation getModelResource(RhizodusEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RhizodusEntity animatable) {
        // Not cached, because the result depends on the entity passed in and its base name
        // "rhizodus".
        return MobVariantTextures.of(animatable, "rhizodus");
    }

    @Override
    public ResourceLocation getAnimationResource(RhizodusEntity animatable) {
        return ANIMATION;
    }
}
