/*
 * Supplies the GeckoLib geometry, animation and texture locations for the Orthacanthus. Geometry
 * and animation are fixed, while the texture is chosen per entity by MobVariantTextures under the
 * "orthacanthus" base name. Extending LodGeoModel lets MobRenderLod include it in its animation
 * budget.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.OrthacanthusEntity;

import net.minecraft.resources.ResourceLocation;

public class OrthacanthusModel extends LodGeoModel<OrthacanthusEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/orthacanthus.geo.json");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/orthacanthus.animation.json");

    @Override
    public ResourceLocation getModelResource(OrthacanthusEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(OrthacanthusEntity animatable) {
        return MobVariantTextures.of(animatable, "orthacanthus");
    }

    @Override
    public ResourceLocation getAnimationResource(OrthacanthusEntity animatable) {
        return ANIMATION;
    }
}
