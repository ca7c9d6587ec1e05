/*
 * Draws one Fodimnes body part on a pose stack that the caller has already moved, rotated and
 * scaled to that part. renderPart sets the animatable and runs GeckoLib's default render, and
 * preRender then takes the current pose as the object transform. The overlay colour comes from the
 * parent entity, so every part flashes together with the head.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.entity.FodimnesEntity;
import com.veltera.overgrownvegetation.entity.FodimnesPart;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;

// Draws a single body part with the transform already set on the pose stack.
public class FodimnesPartRenderer extends GeoObjectRenderer<FodimnesPart> {

    public FodimnesPartRenderer(FodimnesPartModel model) {
        super(model);
    }

    public void renderPart(PoseStack poseStack, FodimnesPart part, MultiBufferSource bufferSource,
                           int packedLight, float partialTick) {
        // The renderer is shared by every part of one kind, so the field is set before each draw
        // and later steps of this render see the current part rather than the last one drawn.
        this.animatable = part;
        // Render type and buffer are left null for GeckoLib to resolve, and the yaw is zero
        // because the part's orientation is already on the pose stack.
        defaultRender(poseStack, part, bufferSource, null, null, 0.0f, partialTick, packedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, FodimnesPart animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          int colour) {
        // Use the current pose as-is instead of the default object translations.
        this.objectRenderTranslations = new Matrix4f(poseStack.last().pose());
    }

    @Override
    public int getPackedOverlay(FodimnesPart animatable, float u, float v) {
        // Flash red while the parent entity is hurt or dying.
        FodimnesEntity parent = animatable.getParent();
        // The u value passes through unchanged, and the v flag is true whenever either f_20916_ or
        // f_20919_ on the parent is above zero.
        return OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(parent.f_20916_ > 0 || parent.f_20919_ > 0));
    }
}
