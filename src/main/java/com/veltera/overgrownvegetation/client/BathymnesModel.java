/*
 * Supplies GeckoLib with the Bathymnes' fixed model, texture and animation files. After each
 * animation pass, it adds the entity's interpolated view pitch to the "body" bone's X rotation.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.BathymnesEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * GeckoLib model for the Bathymnes. On top of the animation file, the "body"
 * bone is pitched by the entity's view rotation each frame.
 */
public class BathymnesModel extends LodGeoModel<BathymnesEntity> {

    /**
     * These locations are shared by every Bathymnes instance; the getters ignore the entity.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/bathymnes.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/bathymnes.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/bathymnes.animation.json");

    @Override
    public ResourceLocation getModelResource(BathymnesEntity unused) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(BathymnesEntity unused) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BathymnesEntity unused) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(BathymnesEntity animatable, long instanceId,
                                    AnimationState<BathymnesEntity> animationState) {
        // The animation file's pose is applied first, so the pitch is added on top of it rather
        // than replacing it.
        super.setCustomAnimations(animatable, instanceId, animationState);

        // Tilt the whole body bone by the entity's pitch.
        GeoBone body = this.getAnimationProcessor().getBone("body");
        // `getBone` gives null when the geo file has no "body" bone, and the tilt is then skipped.
        if (body != null) {
            // The partial tick interpolates the pitch between game ticks for smooth motion.
            float pitch = animatable.getViewXRot(animationState.getPartialTick());
            if (pitch != 0f) {
                // Pitch is in degrees and bone rotation in radians, so it is converted before
                // being subtracted from the animated angle.
                body.setRotX(body.getRotX() - pitch * Mth.DEG_TO_RAD);
            }
        }
    }
}
