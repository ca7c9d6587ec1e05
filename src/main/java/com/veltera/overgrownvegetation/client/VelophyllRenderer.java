/*
 * Draws the Velophyll through GeckoLib and adds two client-side touches. After the normal model
 * render, an entity that reports a shadow target gets a flat translucent quad at that target's
 * feet, sized and faded by how far above the target the Velophyll is. During rotation setup, the
 * entity's bank and pitch for the partial tick tilt the pose around a point half a block above the
 * feet, after the parent's rotations.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.VelophyllEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VelophyllRenderer extends GeoEntityRenderer<VelophyllEntity> {

    /**
     * Half a block up; pitch and bank turn about this point rather than about the feet.
     */
    static final float PIVOT_Y = 0.5F;

    /// Texture of the shadow drawn under the dive target
    static final ResourceLocation SHADOW = ResourceLocation.withDefaultNamespace("textures/misc/shadow.png");
    /// Shadow opacity range, from far to near
    static final float SHADOW_ALPHA_MIN = 0.25F;
    static final float SHADOW_ALPHA_MAX = 0.75F;
    /// Shadow radius range, from far to near
    static final float SHADOW_R_MIN = 1.2F;
    static final float SHADOW_R_MAX = 3.0F;
    /// Height above the target over which the shadow fades in
    static final float SHADOW_NEAR = 6.0F;
    static final float SHADOW_FAR = 40.0F;

    @Override
    public void m_7392_(VelophyllEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The model is drawn first, and the shadow pushes and pops its own pose, so the stack is
        // left as the parent left it.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        Entity target = entity.shadowTarget();
        if (target != null) {
            renderDiveShadow(entity, target, partialTick, poseStack, bufferSource);
        }
    }

    /// Flat shadow quad at the target's feet, slightly raised; it grows and darkens as the
    /// height gap between this entity and the target shrinks.
    private static void renderDiveShadow(VelophyllEntity entity, Entity target,
                                         float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Both positions are blended by the partial tick, so the shadow follows the rendered
        // positions rather than stepping once per tick.
        double x = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double y = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        double z = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
        double tx = Mth.m_14139_(partialTick, target.f_19854_, target.m_20185_());
        double ty = Mth.m_14139_(partialTick, target.f_19855_, target.m_20186_());
        double tz = Mth.m_14139_(partialTick, target.f_19856_, target.m_20189_());
        // commit is 1 when the Velophyll is 6 blocks or less above the target, 0 at 40 or more,
        // and linear between: a 23 block gap gives (40 - 23) / 34 = 0.5, so radius 2.1 and alpha
        // 0.5. Being below the target also clamps to 1.
        float commit = (float) Mth.m_14008_((SHADOW_FAR - (y - ty)) / (SHADOW_FAR - SHADOW_NEAR), 0.0, 1.0);
        float r = Mth.m_14179_(commit, SHADOW_R_MIN, SHADOW_R_MAX);
        float alpha = Mth.m_14179_(commit, SHADOW_ALPHA_MIN, SHADOW_ALPHA_MAX);

        poseStack.m_85836_();
        // The pose is still centred on the Velophyll, so the quad is moved by the
        // target-minus-entity offset, lifted 0.03 blocks.
        poseStack.m_85837_(tx - x, ty - y + 0.03, tz - z);
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110485_(SHADOW));
        // Truncated, so alpha 0.5 becomes 127.
        int a = (int) (alpha * 255.0F);
        // Corners of a square 2r wide in the XZ plane, mapping the texture's full 0 to 1 range
        // corner to corner.
        vertex(vc, pose, -r, -r, 0.0F, 0.0F, a);
        vertex(vc, pose, -r, r, 0.0F, 1.0F, a);
        vertex(vc, pose, r, r, 1.0F, 1.0F, a);
        vertex(vc, pose, r, -r, 1.0F, 0.0F, a);
        poseStack.m_85849_();
    }

    /// Full-bright vertex with no overlay and an upward normal
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
                               float x, float z, float u, float v, int alpha) {
        vc.m_252986_(pose.m_252922_(), x, 0.0F, z)
                .m_6122_(255, 255, 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    public VelophyllRenderer(EntityRendererProvider.Context context) {
        super(context, new VelophyllModel());
        this.f_114477_ = 0.8F;
    }

    @Override
    protected void applyRotations(VelophyllEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        PortRenderScale.of(entity);
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick);
        float bank = entity.bank(partialTick);
        float pitch = entity.pitch(partialTick);
        // Near-zero angles leave the pose as the parent set it.
        if (Math.abs(bank) < 0.01F && Math.abs(pitch) < 0.01F) {
            return;
        }
        // Pitch and bank around a pivot raised above the feet
        poseStack.m_252880_(0.0F, PIVOT_Y, 0.0F);
        // Raise, rotate, lower: pitch about X goes before bank about Z, both negated, so the tilt
        // happens around the raised pivot.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-bank));
        poseStack.m_252880_(0.0F, -PIVOT_Y, 0.0F);
    }
}
