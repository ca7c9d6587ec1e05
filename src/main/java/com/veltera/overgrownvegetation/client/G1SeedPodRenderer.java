package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SeedPod;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the seed pod as a small textured box turned by its random facing. In the second half of
 * its fuse it swells on every pulse, in step with the pulse sound ({@link G1SeedPod#pulsePeriod}),
 * so the beats quicken towards the burst.
 */
public class G1SeedPodRenderer extends EntityRenderer<G1SeedPod> {
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/g1_seed_pod.png");
    /** Half width and height of the box, matching the 0.4 × 0.45 entity size. */
    private static final float HALF = 0.2F;
    private static final float HEIGHT = 0.45F;
    /** How much a pulse swells the pod at its peak. */
    private static final float SWELL = 0.15F;

    public G1SeedPodRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.25F;
    }

    @Override
    public void m_7392_(G1SeedPod pod, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        float age = pod.f_19797_ + partialTick;
        int fuse = pod.fuse();
        float scale = 1.0F;
        // Pulses only in the second half of the fuse, like the sound. Each pulse peaks at its
        // start and eases back over the period: with period 10, 5 ticks in gives 0.25 of SWELL.
        if (age > fuse / 2.0F) {
            int period = G1SeedPod.pulsePeriod(pod.f_19797_, fuse);
            float phase = 1.0F - (age % period) / period;
            scale += SWELL * phase * phase;
        }

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-pod.m_146908_()));
        poseStack.m_85841_(scale, scale, scale);
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110452_(TEXTURE));
        float h = HALF, t = HEIGHT;
        // Top and bottom.
        quad(vc, pose, packedLight, 0, 1, 0, -h, t, -h, -h, t, h, h, t, h, h, t, -h);
        quad(vc, pose, packedLight, 0, -1, 0, -h, 0, h, -h, 0, -h, h, 0, -h, h, 0, h);
        // The four sides.
        quad(vc, pose, packedLight, 0, 0, -1, h, t, -h, h, 0, -h, -h, 0, -h, -h, t, -h);
        quad(vc, pose, packedLight, 0, 0, 1, -h, t, h, -h, 0, h, h, 0, h, h, t, h);
        quad(vc, pose, packedLight, -1, 0, 0, -h, t, -h, -h, 0, -h, -h, 0, h, -h, t, h);
        quad(vc, pose, packedLight, 1, 0, 0, h, t, h, h, 0, h, h, 0, -h, h, t, -h);
        poseStack.m_85849_();
        super.m_7392_(pod, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** One face with the whole texture on it, corners counter-clockwise seen from outside. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, int light, float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        vertex(vc, pose, light, x0, y0, z0, 0, 0, nx, ny, nz);
        vertex(vc, pose, light, x1, y1, z1, 0, 1, nx, ny, nz);
        vertex(vc, pose, light, x2, y2, z2, 1, 1, nx, ny, nz);
        vertex(vc, pose, light, x3, y3, z3, 1, 0, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, int light, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz) {
        vc.m_252986_(pose.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz)
            .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(G1SeedPod pod) {
        return TEXTURE;
    }
}
