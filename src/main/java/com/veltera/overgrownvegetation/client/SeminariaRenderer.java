package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.SeminariaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SeminariaRenderer extends GeoEntityRenderer<SeminariaEntity> {

    /** Render scale of the model. */
    static final float SCALE = 2f;
    /** Height in model pixels the pose is lowered by. */
    static final float SHIFT_Y = 18.8f;
    /** Height in model pixels of the pivot that bank and pitch turn about. */
    static final float PIVOT_Y = 24f;

    public SeminariaRenderer(EntityRendererProvider.Context context) {
        super(context, new SeminariaModel());
        withScale(SCALE);
        f_114477_ = 0.5f;
    }

    @Override
    protected void applyRotations(SeminariaEntity entity, PoseStack poseStack,
            float ageInTicks, float rotationYaw, float partialTick) {
        PortRenderScale.of(entity);
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick);

        // This drops the model by 18.8 pixels, 1.175 blocks, after the yaw from super and before
        // any bank or pitch.
        poseStack.m_252880_(0, -SHIFT_Y / 16f, 0);

        // Bank and pitch of the flight.
        float roll = entity.bank(partialTick);
        float pitch = entity.pitch(partialTick);
        // In near-level flight the pivot turn is skipped entirely.
        if (Math.abs(roll) < 0.01f && Math.abs(pitch) < 0.01f) {
            return;
        }
        // Turn about the pivot.
        poseStack.m_252880_(0, PIVOT_Y / 16f, 0);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-roll));
        poseStack.m_252880_(0, -PIVOT_Y / 16f, 0);
    }
}
