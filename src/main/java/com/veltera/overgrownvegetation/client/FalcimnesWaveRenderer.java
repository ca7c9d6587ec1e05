package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.FalcimnesWaveEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the Falcimnes force wave as a glowing translucent band, as wide as the wave's hit band,
 * standing across its direction of travel. It grows in over its first ticks and fades out before
 * its lifetime runs out.
 */
public class FalcimnesWaveRenderer extends EntityRenderer<FalcimnesWaveEntity> {
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/falcimnes_wave.png");
    private static final float GROW_TICKS = 2;
    private static final float FADE_TICKS = 4;
    /** Full-bright light: the wave glows in the dark. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public FalcimnesWaveRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The wave casts no shadow.
        this.f_114477_ = 0;
    }

    @Override
    public void m_7392_(FalcimnesWaveEntity wave, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        float age = wave.f_19797_ + partialTick;
        // Grows from 40% to full width over 2 ticks, then fades over the last 4 ticks of its life.
        float half = wave.width() * 0.5F * Mth.m_14036_(0.4F + 0.6F * age / GROW_TICKS, 0.4F, 1);
        float alpha = Mth.m_14036_((wave.life() - age) / FADE_TICKS, 0, 1);
        int a = (int) (alpha * 255);
        if (a <= 0) return;
        float height = wave.m_20206_();

        poseStack.m_85836_();
        // The band faces the direction of travel: the entity's yaw turns it, so its width lies
        // across the path.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-wave.m_146908_()));
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(TEXTURE));
        // One quad from the ground of the box up to its top, drawn from both sides.
        vertex(vc, pose, -half, 0, 0, 1, a);
        vertex(vc, pose, half, 0, 1, 1, a);
        vertex(vc, pose, half, height, 1, 0, a);
        vertex(vc, pose, -half, height, 0, 0, a);
        vertex(vc, pose, -half, height, 0, 0, a);
        vertex(vc, pose, half, height, 1, 0, a);
        vertex(vc, pose, half, 0, 1, 1, a);
        vertex(vc, pose, -half, 0, 0, 1, a);
        poseStack.m_85849_();
        super.m_7392_(wave, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float u, float v, int alpha) {
        vc.m_252986_(pose.m_252922_(), x, y, 0).m_6122_(255, 255, 255, alpha).m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_252939_(pose.m_252943_(), 0, 0, 1)
            .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(FalcimnesWaveEntity wave) {
        return TEXTURE;
    }
}
