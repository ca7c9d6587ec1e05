/*
 * Supplies GeckoLib with the geometry, texture and animation locations for spine projectiles. Each
 * getter ignores the entity passed in and returns a constant built once when the class loads, so
 * every spine uses the same three resources.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.AcumnesSpine;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** Spine projectile model; shares the Acumnes texture and animation file. */
public class AcumnesSpineModel extends GeoModel<AcumnesSpine> {

    /**
     * Geometry is the one resource unique to the spine, so its bone names must match the bones the
     * shared animation file drives.
     */
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/acumnes_spine.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/acumnes.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/acumnes.animation.json");

    @Override
    public ResourceLocation getModelResource(AcumnesSpine animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(AcumnesSpine animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(AcumnesSpine animatable) { return ANIMATION; }
}
