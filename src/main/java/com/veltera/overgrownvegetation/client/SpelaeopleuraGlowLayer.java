/*
 * Adds an emissive second pass over the spelaeopleura model whose opacity follows the entity's
 * glow value. The whole-model render hook is left empty and all drawing happens per bone in
 * renderForBone. There, each visible bone with cubes is redrawn into the auto-glowing render type
 * for the entity's texture, using a fixed light value and a white tint whose alpha comes from the
 * glow. The resolved render type is kept in static fields shared by all instances, keyed by the
 * texture it was built for, and is rebuilt whenever the texture differs.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.entity.SpelaeopleuraEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Glow overlay: re-renders each visible bone with the auto-glowing render type, with alpha
 * following the entity's glow level.
 */
public class SpelaeopleuraGlowLayer extends GeoRenderLayer<SpelaeopleuraEntity> {

    /**
     * Below 0.02 the overlay is skipped entirely; at that level the alpha would only be about 5 of
     * 255.
     */
    private static final float MIN_VISIBLE = 0.02f;

    /** Emissive render type, resolved once per texture and reused. */
    private static @Nullable ResourceLocation cachedTexture;
    /**
     * The cached type always belongs to cachedTexture; both fields are written together in
     * renderForBone.
     */
    private static @Nullable RenderType cachedEmissive;

    public SpelaeopleuraGlowLayer(GeoRenderer<SpelaeopleuraEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, SpelaeopleuraEntity entity, BakedGeoModel model,
                       @Nullable RenderType renderType, MultiBufferSource bufferSource,
                       @Nullable VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        // Intentionally empty: the overlay is drawn per bone in renderForBone.
    }

    @Override
    public void renderForBone(PoseStack poseStack, SpelaeopleuraEntity entity, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource,
                              VertexConsumer buffer, float partialTick,
                              int packedLight, int packedOverlay) {
        float glow = entity.getGlow();
        if (glow < MIN_VISIBLE) {
            return;
        }
        // Skip hidden bones and bones without cubes.
        if (bone.isHidden() || bone.getCubes().isEmpty()) {
            return;
        }
        ResourceLocation texture = getTextureResource(entity);
        RenderType emissiveType = cachedEmissive;
        // The type is rebuilt when nothing is cached yet or when the entity's texture differs from
        // the cached key.
        if (emissiveType == null || !texture.equals(cachedTexture)) {
            emissiveType = AutoGlowingTexture.getRenderType(texture);
            cachedTexture = texture;
            cachedEmissive = emissiveType;
        }
        // If no glowing render type could be resolved for the texture, the bone gets no overlay.
        if (emissiveType == null) {
            return;
        }
        // Glow is capped at 1, scaled to 0 to 255 and moved to the top byte. For example, 0.5
        // rounds to 128, which gives a tint of 0x80FFFFFF once OR'd with the white colour bits.
        int alpha = Math.round(Math.min(1.0f, glow) * 255.0f) << 24;
        // Fixed packed light, independent of the environment.
        getRenderer().renderCubesOfBone(poseStack, bone, bufferSource.getBuffer(emissiveType), 0x00F00000,
                packedOverlay, 0x00FFFFFF | alpha);
    }
}
