/*
 * GeckoLib model for the Arthropleura, built on LodGeoModel. Geometry and animation paths are
 * fixed constants. The texture is looked up per entity by MobVariantTextures from the base name
 * "arthropleura", so entities can differ in texture but share one mesh.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ArthropleuraEntity;

import net.minecraft.resources.ResourceLocation;

public class ArthropleuraModel extends LodGeoModel<ArthropleuraEntity> {

    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/arthropleura.geo.json");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/arthropleura.animation.json");

    @Override
    public ResourceLocation getModelResource(ArthropleuraEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(ArthropleuraEntity animatable) {
        // Looked up on every call rather than cached, unlike the constant model and animation
        // paths.
        return MobVariantTextures.of(animatable, "arthropleura");
    }

    @Override
    public ResourceLocation getAnimationResource(ArthropleuraEntity animatable) { return ANIMATION; }
}
