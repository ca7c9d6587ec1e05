package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.SaltimnesEntity;
import com.veltera.overgrownvegetation.entity.leap.GroundFit;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class SaltimnesModel extends GeoModel<SaltimnesEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/saltimnes.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/saltimnes.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/saltimnes.animation.json");

    /**
     * The four upper leg bones: left middle, right middle, left hind, right hind, with the
     * lever length each leg swings about.
     */
    private static final String[] LEG_ROOT = {"mid0_l", "mid0_r", "hind0_l", "hind0_r"};
    private static final double[] LEG_LEVER = {8.5, 8.5, 5.5, 5.5};
    /** Largest angle a leg is swung by. */
    private static final double LEG_MAX = Math.toRadians(45);

    @Override
    public ResourceLocation getModelResource(SaltimnesEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SaltimnesEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SaltimnesEntity entity) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(SaltimnesEntity animatable, long instanceId,
            AnimationState<SaltimnesEntity> animationState) {
        // Apply the animation file first, then add the ground fit on top of it.
        super.setCustomAnimations(animatable, instanceId, animationState);

        float partialTick = animationState.getPartialTick();
        GroundFit leap = animatable.groundFit();
        // Converts the ground fit from blocks to model units at the entity's scale.
        double scale = 6.4 / Math.max(animatable.m_6134_(), 0.05F);
        GeoBone root = (GeoBone) getAnimationProcessor().getBone("root");
        if (root != null) {
            // Each offset is added to the rotation and position the animation file already set, so
            // the fit builds on the animated pose. Air pitch and leap pitch share the x axis.
            root.setRotX(root.getRotX() + (float) (leap.pitch(partialTick)
                    + animatable.airPitch(partialTick)));
            root.setRotZ(root.getRotZ() - (float) leap.roll(partialTick));
            root.setPosY(root.getPosY() + (float) (leap.lift(partialTick) * scale));
            root.resetStateChanges();
        }

        // Swing each leg toward the ground under its foot.
        for (int i = 0; i < LEG_ROOT.length; i++) {
            GeoBone leg = (GeoBone) getAnimationProcessor().getBone(LEG_ROOT[i]);
            if (leg == null) {
                continue;
            }
            // Index i must line up across LEG_ROOT, LEG_LEVER, footError and SaltimnesEntity.FEET,
            // so reordering one of them moves the fit onto the wrong leg.
            double drop = leap.footError(i, partialTick) * scale;
            // Drops under 0.001 model units leave the leg exactly as animated.
            if (Math.abs(drop) < 0.001) {
                continue;
            }
            // This is the angle of a lever whose tip moves by drop, clamped to 45 degrees either
            // way. A drop of 8.5 tilts a middle leg by 45 degrees. On a hind leg it would give
            // about 57 degrees, which is clamped to 45.
            double angle = Math.max(-LEG_MAX, Math.min(LEG_MAX, Math.atan2(drop, LEG_LEVER[i])));
            // A foot with positive x is on the right. The sign is mirrored for the left side, so
            // the same drop bends both sides alike.
            boolean rightSide = SaltimnesEntity.FEET[i][0] > 0;
            leg.setRotZ(leg.getRotZ() + (float) (rightSide ? angle : -angle));
            leg.resetStateChanges();
        }
    }
}
