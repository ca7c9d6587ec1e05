/*
 * Supplies GeckoLib with the geometry, texture and animation files for DriftMimicEntity. Each
 * getter ignores the entity passed in and returns one fixed location, so every drift mimic uses
 * the same three files. The locations are built once, as constants, through
 * OvergrownVegetation.id.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.drift.DriftMimicEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** 漂いのモデル・テクスチャ・アニメーション。 */
public class DriftMimicModel extends GeoModel<DriftMimicEntity> {

    /**
     * The paths are relative to the resource root under that id's namespace, for example
     * geo/drift_mimic.geo.json for the model.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/drift_mimic.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/drift_mimic.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/drift_mimic.animation.json");

    @Override
    public ResourceLocation getModelResource(DriftMimicEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(DriftMimicEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(DriftMimicEntity animatable) {
        return ANIMATION;
    }
}
