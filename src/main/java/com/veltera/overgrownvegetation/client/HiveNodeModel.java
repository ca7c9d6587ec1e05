/*
 * Maps every hive node entity to one fixed model, texture and animation file through LodGeoModel.
 * None of the three choices depends on the entity passed in; the constants are built once with
 * OvergrownVegetation.id.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.HiveNodeEntity;

import net.minecraft.resources.ResourceLocation;

public class HiveNodeModel extends LodGeoModel<HiveNodeEntity> {

    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/hive_node.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/hive_node.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/hive_node.animation.json");

    @Override
    public ResourceLocation getModelResource(HiveNodeEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HiveNodeEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(HiveNodeEntity animatable) {
        return ANIMATION;
    }
}
