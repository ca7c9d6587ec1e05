/*
 * Draws spine projectiles as four quads cut from the vanilla arrow texture and set 90 degrees
 * apart, turned to the flight's yaw and pitch. The two factories pick a per-kind length function,
 * a thickness and a packed tint; the length is read per entity on each render while thickness and
 * tint stay fixed for the renderer. Each quad corner is written through vertex.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.AcumnesSpine;
import com.veltera.overgrownvegetation.entity.PilimnesSpine;

import java.util.function.ToDoubleFunction;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Draws a spine projectile with the vanilla arrow texture, turned to the way it flies and
 * stretched and tinted per kind.
 */
public class SpineRenderer<T extends Projectile> extends EntityRenderer<T> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/entity/projectiles/arrow.png");

    /**
     * Read per entity on each render, so a spine's kind decides its drawn length.
     */
    private final ToDoubleFunction<T> length;
    private final float thickness;
    private final int color;

    public SpineRenderer(EntityRendererProvider.Context context,
            ToDoubleFunction<T> length, float thickness, int color) {
        super(context);
        this.length = length;
        this.thickness = thickness;
        this.color = color;
    }

    /** Acumnes spines; kind 2 is the short one. */
    public static SpineRenderer<AcumnesSpine> acumnes(
            EntityRendererProvider.Context context) {
        // Kind 2 gives a long scale of 0.05625 × 0.7 ≈ 0.039 and any other kind 0.09; the 0.8
        // thickness gives 0.045 across.
        return new SpineRenderer<>(context, spine -> spine.kind() == 2 ? 0.7 : 1.6, 0.8f,
                -3612560);
    }

    /** Pilimnes spines; kind 0 is the long one. */
    public static SpineRenderer<PilimnesSpine> pilimnes(
            EntityRendererProvider.Context context) {
        // Kind 0 scales to 0.05625 × 1.8 ≈ 0.101 along the spine and the others to about 0.073;
        // thickness 0.9 gives about 0.051 across.
        return new SpineRenderer<>(context, spine -> spine.kind() == 0 ? 1.8 : 1.3, 0.9f,
                -4679062);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        // Face the flight's yaw and pitch.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(
                Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()) - 90f));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(
                Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())));

        poseStack.m_252781_(Axis.f_252529_.m_252977_(45f));
        // Only the long axis takes the per-kind length and the other two take the fixed thickness,
        // so the quads' x from -8 to 8 spans 16 × size.
        float size = 0.05625f * (float) length.applyAsDouble(entity);
        poseStack.m_85841_(size, 0.05625f * thickness, 0.05625f * thickness);
        poseStack.m_252880_(-4f, 0f, 0f);

        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110452_(TEXTURE));
        // Each pass turns another 90 degrees before drawing, so the four quads sit 90 degrees
        // apart, each covering u 0 to 0.5 and v 0 to 0.15625 of the texture.
        for (int i = 0; i < 4; i++) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90f));
            PoseStack.Pose pose = poseStack.m_85850_();
            vertex(pose, consumer, -8, -2, 0.0f, 0.0f, packedLight);
            vertex(pose, consumer, 8, -2, 0.5f, 0.0f, packedLight);
            vertex(pose, consumer, 8, 2, 0.5f, 0.15625f, packedLight);
            vertex(pose, consumer, -8, 2, 0.0f, 0.15625f, packedLight);
        }
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private void vertex(PoseStack.Pose pose, VertexConsumer consumer, int x, int y,
            float u, float v, int packedLight) {
        // Every corner gets the same tint, packed light and fixed (0, 1, 0) vector; only position
        // and u, v differ between corners.
        consumer.m_252986_(pose.m_252922_(), x, y, 0.0f).m_193479_(color).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0f, 1.0f, 0.0f).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // The same arrow texture the quads are drawn with.
        return TEXTURE;
    }
}
