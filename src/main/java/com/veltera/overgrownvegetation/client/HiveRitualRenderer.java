/*
 * Draws the Hive ritual model and, on each main render pass, passes the world-space matrix of its
 * camera bone to HiveRitualClient.updateCamera. preRender turns on matrix tracking for that bone
 * before drawing starts. renderRecursively then reads the bone's matrix right after the bone has
 * been posed, so the camera follows the animated bone.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.entity.HiveRitualEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renders the Hive ritual and hands the world matrix of its "camera" bone to HiveRitualClient. */
public class HiveRitualRenderer extends GeoEntityRenderer<HiveRitualEntity> {

    /** カメラの位置と向きを拾うボーン */
    static final String CAMERA = "camera";

    public HiveRitualRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HiveRitualModel());
    }

    @Override
    public void preRender(PoseStack poseStack, HiveRitualEntity animatable,
                          BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // Tracking must be on before the bone is drawn, or its world-space matrix is not kept for
        // the read below. A model without the bone draws normally and never updates the camera.
        model.getBone(CAMERA).ifPresent(bone -> bone.setTrackingMatrices(true));
        super.preRender(poseStack, animatable, model, buffers, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, HiveRitualEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // The parent call comes first, so the matrix read below has already been set by this pass.
        super.renderRecursively(poseStack, animatable, bone, renderType, buffers, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        // Re-render passes are skipped, so each frame sends the camera only from the main pass.
        if (!isReRender && CAMERA.equals(bone.getName()) && bone.isTrackingMatrices()) {
            HiveRitualClient.updateCamera(animatable, bone.getWorldSpaceMatrix(), bone.getWorldSpaceMatrix());
        }
    }
}
