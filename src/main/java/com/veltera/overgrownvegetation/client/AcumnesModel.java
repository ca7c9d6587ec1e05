package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.AcumnesEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Geo model for {@link AcumnesRenderer}: tilts the needle bone by the entity's needle
 * depression and scales the stinger-charge bone by its pin glow.
 */
public class AcumnesModel extends GeoModel<AcumnesEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/acumnes.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/acumnes.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/acumnes.animation.json");

    @Override
    public ResourceLocation getModelResource(AcumnesEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(AcumnesEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(AcumnesEntity entity) {
        return ANIMATION;
    }

    /** Every rendered frame: the needle depresses by the entity's angle, the charge scales by the glow. */
    @Override
    public void setCustomAnimations(AcumnesEntity entity, long instanceId, AnimationState<AcumnesEntity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);
        float pt = animationState.getPartialTick();
        GeoBone needle = (GeoBone) getAnimationProcessor().getBone("needle_aim");
        if (needle != null) {
            // Degrees to radians (Mth.DEG_TO_RAD ≈ π/180; 30° → 0.524 rad). Working from the initial
            // snapshot rather than the current rotation keeps the tilt from adding up frame after
            // frame.
            needle.setRotX(needle.getInitialSnapshot().getRotX() - entity.needleDepression(pt) * Mth.DEG_TO_RAD);
            needle.resetStateChanges();
        }
        float w = entity.pinGlow(pt);
        // A glow of exactly 1 would leave the scale unchanged, so the bone lookup is skipped.
        if (w == 1.0f) return;
        GeoBone charge = (GeoBone) getAnimationProcessor().getBone("stinger_charge");
        if (charge != null) {
            // Multiplies the animated scale, so a glow of 0.5 halves the bone on every axis and 0
            // collapses it.
            charge.setScaleX(charge.getScaleX() * w);
            charge.setScaleY(charge.getScaleY() * w);
            charge.setScaleZ(charge.getScaleZ() * w);
            charge.resetStateChanges();
        }
    }
}
