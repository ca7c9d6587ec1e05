/*
 * Gives GeckoLib fixed model, texture and animation paths for the beam shield block entity. Each
 * frame it also poses four named bones from block-entity state: the base yaws from azimuth, two
 * panels rise with deploy progress, and the handle spins briefly after its last use. Any bone
 * missing from the model is skipped. Elapsed handle time is measured against the level's game time
 * plus the partial tick.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.BeamShieldBlockEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class BeamShieldGeoModel extends GeoModel<BeamShieldBlockEntity> {

    public static final String BONE_BASE = "base";
    public static final String BONE_PANEL2 = "panel2";
    public static final String BONE_PANEL3 = "panel3";
    public static final String BONE_HANDLE = "handle";

    // 手柄一次转动的时长（tick）
    private static final float HANDLE_SPIN_TICKS = 10F;

    private static final ResourceLocation MODEL =
        OvergrownVegetation.id("geo/beam_shield.geo.json");
    private static final ResourceLocation TEXTURE =
        OvergrownVegetation.id("textures/block/beam_shield.png");
    private static final ResourceLocation ANIMATION =
        OvergrownVegetation.id("animations/beam_shield.animation.json");

    @Override
    public ResourceLocation getModelResource(BeamShieldBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(BeamShieldBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(BeamShieldBlockEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(BeamShieldBlockEntity blockEntity, long tick, AnimationState<BeamShieldBlockEntity> state) {
        float partialTick = state.getPartialTick();
        float progress = blockEntity.deployProgress();
        GeoBone base = getAnimationProcessor().getBone(BONE_BASE);
        if (base != null) {
            // Yaw is 90 minus azimuth in degrees. For example, azimuth 0 gives 90° and azimuth 90
            // gives 0°.
            base.setRotY((float) Math.toRadians(90.0 - blockEntity.azimuth()));
        }
        GeoBone panel2 = getAnimationProcessor().getBone(BONE_PANEL2);
        if (panel2 != null) {
            // 面板随展开进度沿滑轨升起
            panel2.setPosY((float) (26.0 * progress));
        }
        GeoBone panel3 = getAnimationProcessor().getBone(BONE_PANEL3);
        if (panel3 != null) {
            // panel3 rises twice as far as panel2, 52 against 26 units at full progress. At
            // progress 0.5 they sit at 26 and 13.
            panel3.setPosY((float) (52.0 * progress));
        }
        GeoBone handle = getAnimationProcessor().getBone(BONE_HANDLE);
        // A stored Long.MIN_VALUE is treated as no recorded use. Skipping it also avoids the long
        // overflow that game time minus MIN_VALUE would cause.
        if (handle != null && blockEntity.getLevel() != null && blockEntity.lastHandleGameTime() != Long.MIN_VALUE) {
            float since = blockEntity.getLevel().getGameTime() - blockEntity.lastHandleGameTime() + partialTick;
            // The spin lasts only 10 ticks. Rotation falls from a full turn at since 0 down to 0;
            // at since 5 it is (1 − 0.5)·2π = π.
            if (since >= 0F && since < HANDLE_SPIN_TICKS) {
                handle.setRotZ((1F - since / HANDLE_SPIN_TICKS) * Mth.TWO_PI);
            }
        }
    }
}
