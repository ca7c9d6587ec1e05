/*
 * Supplies the GeckoLib geometry, animation and texture locations for the Megarachne. Geometry and
 * animation are fixed, while the texture is chosen per entity by MobVariantTextures under the
 * "megarachne" base name. Extending LodGeoModel lets MobRenderLod include it in its animation
 * budget.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.MegarachneEntity;

import net.minecraft.resources.ResourceLocation;

public class MegarachneModel extends LodGeoModel<MegarachneEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/megarachne.geo.json");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/megarachne.animation.json");

    @Override
    public ResourceLocation getModelResource(MegarachneEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(MegarachneEntity animatable) {
        return MobVariantTextures.of(animatable, "megarachne");
    }

    @Override
    public ResourceLocation getAnimationResource(MegarachneEntity animatable) {
        return ANIMATION;
    }
}
