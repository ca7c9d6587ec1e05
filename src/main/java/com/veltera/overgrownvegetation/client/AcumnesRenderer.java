/*
 * Renders the Acumnes through AcumnesModel with a shadow radius of 1.0 and adds the entity's bank
 * and pitch on top of the standard body rotations. Both angles turn the model about a point
 * PIVOT_Y up the model, not about its feet, and dying adds no tilt.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.AcumnesEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Banks and pitches the model about the body pivot.
 */
public class AcumnesRenderer extends GeoEntityRenderer<AcumnesEntity> {
    /** Model-space height the bank and pitch rotate about. */
    static final float PIVOT_Y = 2.475f;

    public AcumnesRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new AcumnesModel());
        this.f_114477_ = 1.0f;
    }

    @Override
    protected void applyRotations(AcumnesEntity animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        PortRenderScale.of(animatable);
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick);
        float bank = animatable.bank(partialTick);
        float pitch = animatable.pitch(partialTick);
        // When both angles are under 0.01 degrees, the pose-stack work is skipped because the turn
        // would not be visible.
        if (Math.abs(bank) < 0.01f && Math.abs(pitch) < 0.01f) return;
        // Raise to the pivot, apply pitch about X and then bank about Z, and lower back, so the
        // model turns about the pivot height instead of its origin.
        poseStack.m_252880_(0, PIVOT_Y, 0);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-bank));
        poseStack.m_252880_(0, -PIVOT_Y, 0);
    }

    @Override
    protected float getDeathMaxRotation(AcumnesEntity entity) {
        return 0.0f;
    }
}
