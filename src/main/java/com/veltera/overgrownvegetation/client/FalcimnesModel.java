/*
 * Supplies the model, texture and animation for the falcimnes entity from fixed resource paths,
 * then adds four procedural rigs after the base animation pass. They run in a fixed order, each
 * working on the bone pose left by the ones before, so the leg rig solves against the posture and
 * shape changes and the bend rig runs after the legs are planted.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.FalcimnesEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;

public class FalcimnesModel extends LodGeoModel<FalcimnesEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/falcimnes.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/falcimnes.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/falcimnes.animation.json");

    @Override
    public ResourceLocation getModelResource(FalcimnesEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FalcimnesEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FalcimnesEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(FalcimnesEntity animatable, long instanceId, AnimationState<FalcimnesEntity> animationState) {
        // The base class's pass runs before any of the rigs.
        super.setCustomAnimations(animatable, instanceId, animationState);
        FalcimnesPostureRig.apply(this, animatable, animationState);
        FalcimnesShapeRig.apply(this, animatable, animationState);
        FalcimnesLegRig.apply(this, animatable, animationState);
        FalcimnesBendRig.apply(this, animatable, animationState);
    }
}
