/*
 * Draws a root spike entity as two vertical quads crossed at right angles, turned to the entity's
 * yaw. The spike's growth value h for the partial tick sets the quad top to HEIGHT * h. It also
 * sets the lower texture coordinate to 1 - h, so a partly grown spike shows only the band of the
 * texture from v = 1 - h to 1, not a squeezed copy of the whole texture. Growth at or below 0.01
 * draws nothing.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.g1.skill.G1RootSpike;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Root spike drawn as two crossed quads whose height follows the spike's growth. */
public class G1RootSpikeRenderer extends EntityRenderer<G1RootSpike> {
    private static final ResourceLocation TEXTURE =
        OvergrownVegetation.id("textures/block/aerial_root_single_tip.png");
    /**
     * Top of the quads at full growth; WIDTH is centred on the axis, so each edge sits 0.5 out.
     */
    private static final float HEIGHT = 1.4F;
    private static final float WIDTH = 1.0F;

    public G1RootSpikeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0;
    }

    @Override
    public void m_7392_(G1RootSpike spike, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        float h = spike.height(partialTick);
        // Skips near-zero growth so no flat sliver is drawn.
        if (h <= 0.01F) return;
        poseStack.m_85836_();
        // The yaw is negated before turning, so the cross follows the entity's facing.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-spike.m_146908_()));
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110458_(TEXTURE));
        float top = HEIGHT * h;
        float hw = WIDTH * 0.5F;
        // only the part of the texture matching the current height is shown
        float v1 = 1 - h;
        // Two passes, the second drawn after a 90 degree turn about the same axis as the facing
        // turn, which forms the cross.
        for (int i = 0; i < 2; i++) {
            PoseStack.Pose pose = poseStack.m_85850_();
            vertex(vc, pose, -hw, top, 0, 0, 1, packedLight);
            vertex(vc, pose, hw, top, 0, 1, 1, packedLight);
            vertex(vc, pose, hw, 0, 0, 1, v1, packedLight);
            vertex(vc, pose, -hw, 0, 0, 0, v1, packedLight);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(90));
        }
        poseStack.m_85849_();
        super.m_7392_(spike, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int packedLight) {
        // The vertices are opaque white with no overlay, and both quads get an upward normal
        // rather than one facing out of the quad.
        vc.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight).m_252939_(pose.m_252943_(), 0, 1, 0)
            .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(G1RootSpike spike) {
        return TEXTURE;
    }
}
