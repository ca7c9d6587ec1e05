/*
 * Draws a milk puddle entity as one flat textured square on the ground, sized and faded by its
 * age. Each frame the age is the tick count plus the partial tick. It drives a radius that grows
 * from 35% to full over GROW_TICKS and an alpha that falls to zero over the last FADE_TICKS before
 * the puddle's duration. Nothing is drawn once the alpha reaches zero. A small height offset and a
 * turn, both derived from the entity id, keep overlapping puddles apart.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.g1.skill.G1MilkPuddle;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Flat translucent milk decal on the ground that grows in and fades out at the end of its duration.
 */
public class G1MilkPuddleRenderer extends EntityRenderer<G1MilkPuddle> {
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/g1_milk_puddle.png");
    /**
     * Ticks taken to grow from 35% to the full radius.
     */
    private static final float GROW_TICKS = 6;
    /**
     * Ticks before the duration at which fading begins.
     */
    private static final float FADE_TICKS = 20;

    public G1MilkPuddleRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Set to 0; the G1GeoRenderer constructor fills this same field with its shadow radius.
        this.f_114477_ = 0;
    }

    @Override
    public void m_7392_(G1MilkPuddle puddle, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        float age = puddle.f_19797_ + partialTick;
        // Example: at age 3 the factor is 0.35 + 0.65 * 0.5 = 0.675, and from age 6 on it is
        // clamped to 1.
        float radius = puddle.radius() * Mth.m_14036_(0.35F + 0.65F * age / GROW_TICKS, 0.35F, 1);
        // Example: with a duration of 100, alpha stays 1 until age 80, is 0.5 at age 90, and is 0
        // from age 100 on.
        float alpha = Mth.m_14036_((puddle.duration() - age) / FADE_TICKS, 0, 1);
        int a = (int) (alpha * 255);
        // Skips drawing once the alpha truncates to 0, which includes every age past the duration.
        if (a <= 0) return;

        poseStack.m_85836_();
        // small per-entity height offset and rotation so overlapping puddles don't z-fight or look identical
        poseStack.m_252880_(0, 0.012F + (puddle.m_19879_() % 5) * 0.002F, 0);
        // Multiplying by 73 before taking mod 360 scatters consecutive ids over the circle: id 5
        // gives 365 % 360 = 5 degrees, and id 6 gives 78 degrees.
        poseStack.m_252781_(Axis.f_252436_.m_252977_((puddle.m_19879_() * 73) % 360));
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(TEXTURE));
        // The four corners lie at height 0 and span -radius to radius in x and z, with UVs
        // covering the whole texture.
        vertex(vc, pose, -radius, -radius, 0, 0, a, packedLight);
        vertex(vc, pose, -radius, radius, 0, 1, a, packedLight);
        vertex(vc, pose, radius, radius, 1, 1, a, packedLight);
        vertex(vc, pose, radius, -radius, 1, 0, a, packedLight);
        poseStack.m_85849_();
        super.m_7392_(puddle, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float z, float u, float v,
                               int alpha, int packedLight) {
        // Each vertex is white and tinted only by alpha, with no overlay and an upward normal, so
        // its brightness comes from packedLight.
        vc.m_252986_(pose.m_252922_(), x, 0, z).m_6122_(255, 255, 255, alpha).m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0)
            .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(G1MilkPuddle puddle) {
        return TEXTURE;
    }
}
