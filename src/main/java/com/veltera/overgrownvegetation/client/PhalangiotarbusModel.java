/*
 * Gives the Phalangiotarbus GeckoLib renderer its geometry, animation and texture locations.
 * Geometry and animation are fixed per class, while the texture is chosen from the entity being
 * drawn.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.PhalangiotarbusEntity;

import net.minecraft.resources.ResourceLocation;

public class PhalangiotarbusModel extends LodGeoModel<PhalangiotarbusEntity> {
    /**
     * Resolved once when the class loads and returned for every entity, so all of them share this
     * geometry file.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/phalangiotarbus.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/phalangiotarbus.animation.json");

    @Override
    public ResourceLocation getModelResource(PhalangiotarbusEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(PhalangiotarbusEntity tarbus) {
        // Resolved on each call because it depends on the entity passed in, with phalangiotarbus
        // as the base name.
        return MobVariantTextures.of(tarbus, "phalangiotarbus");
    }

    @Override
    public ResourceLocation getAnimationResource(PhalangiotarbusEntity animatable) { return ANIMATION; }
}
