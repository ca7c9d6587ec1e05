/*
 * Gives every hive ritual entity the same vine model, texture and animation files through a plain
 * GeckoLib GeoModel. The entity argument is ignored by all three getters, so no per-entity state
 * changes which resources are used.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.HiveRitualEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class HiveRitualModel extends GeoModel<HiveRitualEntity> {

    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/hive_ritual_vines.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/hive_ritual_vines.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/hive_ritual_vines.animation.json");

    @Override
    public ResourceLocation getModelResource(HiveRitualEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HiveRitualEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(HiveRitualEntity animatable) {
        return ANIMATION;
    }
}
