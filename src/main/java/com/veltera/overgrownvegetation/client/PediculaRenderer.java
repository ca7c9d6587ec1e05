/*
 * Draws the Pedicula entity with GeckoLib. It rolls the whole model about a raised pivot and
 * copies the world position and facing of its "lip" bone back onto the entity each frame.
 * preRender turns on matrix tracking for that bone before the base render runs, and
 * renderRecursively reads the bone's world matrices once it has been drawn. applyRotations fills
 * the shared angles array from the entity's own tumble data and turns the pose stack with it.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.entity.PediculaEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class PediculaRenderer extends GeoEntityRenderer<PediculaEntity> {

    /** 転がりの回転の中心の高さ */
    static final float PIVOT_Y = 1.8125F;

    /** 転がりの角度 (x, y, z) */
    private final float[] angles = new float[3];

    /** 口の位置と向きを拾うボーン */
    static final String LIP = "lip";

    /** -Dov.devbridge=true で口の位置と向きをログに出す開発用表示 */
    private static final boolean DEV_LIP = Boolean.getBoolean("ov.devbridge");

    public PediculaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PediculaModel());
        // f_114477_ is set to zero for this entity.
        this.f_114477_ = 0.0F;
    }

    @Override
    public RenderType getRenderType(PediculaEntity animatable, ResourceLocation texture,
                                    MultiBufferSource buffers, float partialTick) {
        // The render type comes straight from the texture through m_110473_; buffers and
        // partialTick are not used.
        return RenderType.m_110473_(texture);
    }

    /**
     * 口ボーンの行列を追跡させる。
     */
    @Override
    public void preRender(PoseStack poseStack, PediculaEntity animatable,
                          BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // Tracking must be switched on before super.preRender runs the bone pass.
        // renderRecursively returns early when isTrackingMatrices is false. If the model has no
        // lip bone, the lip fields on the entity are never written.
        model.getBone(LIP).ifPresent(bone -> bone.setTrackingMatrices(true));
        super.preRender(poseStack, animatable, model, buffers, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * 口ボーンを描いたあと、そのワールド位置と向きをエンティティへ書き戻す。
     * 再描画では書かない。
     */
    @Override
    public void renderRecursively(PoseStack poseStack, PediculaEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // The base bone pass runs first so this frame's world matrices for the bone exist before
        // they are read below.
        super.renderRecursively(poseStack, animatable, bone, renderType, buffers, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);

        // Only the lip bone with tracking on is sampled, and only on the first pass, so a
        // re-render cannot overwrite the sample.
        if (isReRender || !LIP.equals(bone.getName()) || !bone.isTrackingMatrices()) {
            return;
        }
        Vector3d pos = bone.getWorldPosition();
        // transformDirection ignores translation, so this is the bone's local +Y axis expressed in
        // world space.
        Vector3f dir = bone.getWorldSpaceMatrix().transformDirection(new Vector3f(0, 1, 0));
        // A near-zero vector (squared length up to 1e-6, a length of about 0.001) is left as is
        // rather than normalized, which avoids dividing by almost nothing.
        if (dir.lengthSquared() > 1.0E-6F) {
            dir.normalize();
        }
        animatable.lipX = pos.x;
        animatable.lipY = pos.y;
        animatable.lipZ = pos.z;
        animatable.lipDx = dir.x;
        animatable.lipDy = dir.y;
        animatable.lipDz = dir.z;
        // The sample is stamped with f_19797_ so the tick it was taken on is stored next to it.
        animatable.lipSeenTick = animatable.f_19797_;

        // With the flag set, a line is printed only on ticks where f_19797_ is a multiple of 100,
        // such as 0, 100 and 200.
        if (DEV_LIP && animatable.f_19797_ % 100 == 0) {
            System.out.println("[pedicula-lip] 体 " + animatable.m_20182_()
                    + " 口 " + pos + " 向き " + dir);
        }
    }

    @Override
    public int getPackedOverlay(PediculaEntity animatable, float u, float v) {
        // While m_21224_ is true, the fixed f_118083_ overlay replaces whatever super would
        // return.
        if (animatable.m_21224_()) {
            return OverlayTexture.f_118083_;
        }
        return super.getPackedOverlay(animatable, u, v);
    }

    @Override
    protected void applyRotations(PediculaEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        PortRenderScale.of(animatable);

        PediculaEntity.tumbleAngles(
                animatable.m_20148_(), animatable.tumbleClock(partialTick), angles);

        // PIVOT_Y を中心に転がす
        poseStack.m_252880_(0.0F, PIVOT_Y, 0.0F);
        // Translating up by PIVOT_Y, rotating, then translating back turns the model about a point
        // 1.8125 up its vertical axis rather than about its base. The angles are applied as
        // rotationZYX(z, y, x) from angles[2], [1] and [0].
        poseStack.m_252781_(new Quaternionf().rotationZYX(angles[2], angles[1], angles[0]));
        poseStack.m_252880_(0.0F, -PIVOT_Y, 0.0F);
    }
}
