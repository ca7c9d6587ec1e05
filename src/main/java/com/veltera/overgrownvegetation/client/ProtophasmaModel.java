/*
 * Supplies the resource locations for the Protophasma's geometry, animation and texture. The
 * geometry and animation are constants built once when the class loads, while the texture is
 * worked out on each call from the entity being drawn.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ProtophasmaEntity;

import net.minecraft.resources.ResourceLocation;

/**
 * Selects the Protophasma geometry, its per-variant texture, and its
 * animation file.
 */
public class ProtophasmaModel extends LodGeoModel<ProtophasmaEntity> {
    /**
     * Shared by every Protophasma, since getModelResource ignores its argument.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/protophasma.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/protophasma.animation.json");

    @Override
    public ResourceLocation getModelResource(ProtophasmaEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ProtophasmaEntity animatable) {
        // Not cached, because the result depends on the entity passed in and its base name
        // "protophasma".
        return MobVariantTextures.of(animatable, "protophasma");
    }

    @Override
    public ResourceLocation getAnimationResource(ProtophasmaEntity animatable) {
        return ANIMATION;
    }
}
