/*
 * Gives the parasitized cow fixed geo and animation files and resolves its texture per entity
 * through MobVariantTextures.of with base name overgrown_cow. Only the texture getter reads the
 * entity; the other two return constants shared by every cow.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ParasitizedCow;

import net.minecraft.resources.ResourceLocation;

/** 被寄生牛模型（LOD 版，{@link LodGeoModel}），纹理按变体选择。 */
public class ParasitizedCowModel extends LodGeoModel<ParasitizedCow> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/overgrown_cow.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/overgrown_cow.animation.json");

    @Override
    public ResourceLocation getModelResource(ParasitizedCow animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ParasitizedCow animatable) {
        return MobVariantTextures.of(animatable, "overgrown_cow");
    }

    @Override
    public ResourceLocation getAnimationResource(ParasitizedCow animatable) {
        return ANIMATION;
    }
}
