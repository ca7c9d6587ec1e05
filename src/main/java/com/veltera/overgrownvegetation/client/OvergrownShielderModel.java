/*
 * Gives the shielder fixed geo and animation files and resolves its texture per entity through
 * MobVariantTextures.of with the base name overgrown_shielder. Only the texture getter reads the
 * entity; the geometry and animation are shared constants for every instance.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.OvergrownShielderEntity;

import net.minecraft.resources.ResourceLocation;

/** 枯荣盾卫模型（LOD 版）：加载 geo/animation，纹理按变体选择。 */
public class OvergrownShielderModel extends LodGeoModel<OvergrownShielderEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/overgrown_shielder.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/overgrown_shielder.animation.json");

    @Override
    public ResourceLocation getModelResource(OvergrownShielderEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(OvergrownShielderEntity animatable) {
        return MobVariantTextures.of(animatable, "overgrown_shielder");
    }

    @Override
    public ResourceLocation getAnimationResource(OvergrownShielderEntity animatable) {
        return ANIMATION;
    }

}
