/*
 * Supplies GeckoLib with the siege cannon's model, texture and animation resources, and poses two
 * bones every frame from the block entity's aim and recoil. The bone named by BONE_BASE turns
 * about Y to follow the aim azimuth. The bone named by BONE_BARREL tilts about Z to the elevation
 * and slides back along its tilted axis by the recoil amount. A bone missing from the model is
 * silently skipped.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.SiegeCannonBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SiegeCannonGeoModel extends GeoModel<SiegeCannonBlockEntity> {
    public static final String BONE_BASE = "dodai";
    public static final String BONE_BARREL = "housin";
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/siege_cannon.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/block/siege_cannon.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/siege_cannon.animation.json");

    @Override
    public ResourceLocation getModelResource(SiegeCannonBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SiegeCannonBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SiegeCannonBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(SiegeCannonBlockEntity animatable, long instanceId,
                                    AnimationState<SiegeCannonBlockEntity> animationState) {
        float partialTick = animationState.getPartialTick();
        double azimuth = animatable.aimAzimuth(partialTick);
        double elevation = animatable.aimElevation(partialTick);
        float recoil = animatable.recoil(
                animatable.getLevel() != null ? animatable.getLevel().getGameTime() : 0L, partialTick);

        GeoBone dodaiBone = this.getAnimationProcessor().getBone(BONE_BASE);
        if (dodaiBone != null) {
            // The pivot is set again on every frame, before the rotation that uses it.
            dodaiBone.updatePivot(-15.5F, 0.0F, 0.0F);
            // Azimuth 90 gives a rotation of 0 radians, and azimuth 0 gives 90 degrees; the angle
            // runs opposite to azimuth.
            dodaiBone.setRotY((float) Math.toRadians(90.0 - azimuth));
        }
        GeoBone barrelBone = this.getAnimationProcessor().getBone(BONE_BARREL);
        if (barrelBone != null) {
            barrelBone.setRotZ((float) Math.toRadians(elevation));
            // Recoil pushes the barrel back along its own axis.
            double rad = Math.toRadians(elevation);
            // recoil 0.5 at elevation 0 moves the barrel 8 units along X; at elevation 90 the
            // shift is almost all Y, -8.
            barrelBone.setPosX((float) (16.0 * recoil * Math.cos(rad)));
            barrelBone.setPosY((float) (-16.0 * recoil * Math.sin(rad)));
        }
    }
}
