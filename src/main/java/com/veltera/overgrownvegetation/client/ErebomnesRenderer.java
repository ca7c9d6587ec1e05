/*
 * Draws the erebomnes through GeckoLib using ErebomnesModel, with a 2.0 shadow radius and one
 * extra glow layer. Returning zero from getDeathMaxRotation keeps the body from tipping over as it
 * dies. The glow layer stops drawing once the entity's f_20919_ counter reaches 50.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.entity.ErebomnesEntity;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer for the erebomnes. The base death rotation is suppressed, and the eye glow is only drawn during the
 * first 50 ticks of death.
 */
public class ErebomnesRenderer extends GeoEntityRenderer<ErebomnesEntity> {
    public ErebomnesRenderer(EntityRendererProvider.Context context) {
        super(context, new ErebomnesModel());
        this.shadowRadius = 2.0f;
        this.addRenderLayer(new EyeGlowLayer(this));
    }

    /**
     * GeckoLib scales its death tilt by this maximum, so zero leaves the body upright while the
     * death animation plays.
     */
    @Override
    protected float getDeathMaxRotation(ErebomnesEntity entity) {
        return 0.0F;
    }

    /**
     * Eye glow layer that skips rendering once the entity's death time reaches 50 ticks.
     */
    private static final class EyeGlowLayer extends AutoGlowingGeoLayer<ErebomnesEntity> {
        EyeGlowLayer(GeoRenderer<ErebomnesEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, ErebomnesEntity entity, BakedGeoModel bakedModel,
                           @Nullable RenderType renderType, MultiBufferSource bufferSource,
                           @Nullable VertexConsumer buffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // The glow renders while f_20919_ is 0 through 49. From 50 on, only the base model is
            // drawn.
            if (entity.f_20919_ >= 50) {
                return;
            }
            super.render(poseStack, entity, bakedModel, renderType, bufferSource, buffer,
                    partialTick, packedLight, packedOverlay);
        }
    }
}
