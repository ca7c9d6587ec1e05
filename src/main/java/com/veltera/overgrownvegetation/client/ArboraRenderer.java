package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.client.crowd.CrowdGeoEntityRenderer;
import com.veltera.overgrownvegetation.entity.ArboraEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/**
 * Crowd-rendered Arbora: upright poses use the standard rotations, other poses are
 * rotated about the body's mid-height.
 */
public class ArboraRenderer extends CrowdGeoEntityRenderer<ArboraEntity> {
    public ArboraRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ArboraModel());
        crowd(true);
        this.f_114477_ = 0.6f;
    }

    /**
     * Upright: the standard rotations. Otherwise the pose's rotation is applied about half the
     * entity's height (divided by the render scale), followed by the death tilt while dying.
     */
    @Override
    protected void applyRotations(ArboraEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        float scale = PortRenderScale.of(animatable);
        if (animatable.pose().upright(partialTick)) {
            super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);
        } else {
            // Half the height in world units, divided by the render scale: a height of 2.0 at
            // scale 2 puts the pivot 0.5 up.
            float pivotY = animatable.m_20206_() * 0.5f / scale;
            poseStack.m_252880_(0.0f, pivotY, 0.0f);
            poseStack.m_252781_(animatable.pose().rotation(partialTick, new Quaternionf()));
            poseStack.m_252880_(0.0f, -pivotY, 0.0f);
            // Dying only adds this tilt on the non-upright branch; upright poses leave death
            // handling to the standard rotations.
            if (animatable.f_20919_ > 0) {
                // The same easing as the standard death tilt: at deathTime 5 with partialTick 0,
                // (5 − 1) / 20 × 1.6 = 0.32, √0.32 ≈ 0.57 of the maximum. It reaches the full
                // angle once deathTime + partialTick − 1 reaches 12.5.
                float death = (animatable.f_20919_ + partialTick - 1.0f) / 20.0f * 1.6f;
                poseStack.m_252781_(Axis.f_252403_.m_252977_(Math.min(Mth.m_14116_(death), 1.0f) * getDeathMaxRotation(animatable)));
            }
        }
    }
}
