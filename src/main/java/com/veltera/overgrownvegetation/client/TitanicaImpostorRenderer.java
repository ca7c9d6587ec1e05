/*
 * Draws the Titanica model through GeckoLib with a single settable tint and the glow layer
 * attached. The render type depends on a config switch, and preRender records the current pose and
 * applies the renderer's scale.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.Color;

public final class TitanicaImpostorRenderer extends GeoObjectRenderer<TitanicaImpostor> {

    // Tint applied to the whole model, set through setColor.
    private Color color = Color.ofOpaque(0xFFFFFFFF);

    public TitanicaImpostorRenderer(GeoModel<TitanicaImpostor> model) {
        super(model);
        // The glow layer is attached once here, so every render of this renderer includes the
        // glowing bone pass.
        addRenderLayer(new TitanicaGlowLayer<>(this));
    }

    @Override
    public RenderType getRenderType(TitanicaImpostor animatable, ResourceLocation texture,
            @Nullable MultiBufferSource bufferSource, float partialTick) {
        // Back faces are culled when the config asks for it.
        return OvergrownVegetationConfig.COMMON.siegeCullBackFaces.get()
                ? RenderType.entityCutout(texture)
                : super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    public void setColor(int argb) {
        this.color = Color.ofOpaque(argb);
    }

    @Override
    public Color getRenderColor(TitanicaImpostor animatable, float partialTick, int packedLight) {
        // The tint ignores partial tick and light, so the same colour applies to the whole model
        // and its glow pass.
        return this.color;
    }

    @Override
    public void preRender(PoseStack poseStack, TitanicaImpostor animatable, BakedGeoModel model,
            @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
            boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
        // A new Matrix4f copies the pose at this moment, so later pose changes do not alter the
        // saved translation.
        this.objectRenderTranslations = new Matrix4f(poseStack.last().pose());
        // Only these two steps run here: the pose capture above and scaling by scaleWidth and
        // scaleHeight.
        scaleModelForRender(this.scaleWidth, this.scaleHeight, poseStack, animatable, model,
                isReRender, partialTick, packedLight, packedOverlay);
    }
}
