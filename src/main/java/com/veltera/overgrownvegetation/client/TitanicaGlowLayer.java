/*
 * Adds a glowing pass to a GeckoLib model that draws only bones named in a fixed set. The
 * whole-model hook does nothing; for each bone the renderer offers, the layer checks the name,
 * looks up the glow render type for the animatable's texture, and redraws that bone's cubes into
 * it using the renderer's own colour.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.texture.AutoGlowingTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

// Renders the glow texture on the zouhukuki bones only, at full sky light.
public class TitanicaGlowLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    /**
     * Names are matched exactly, so a renamed or tenth bone will not glow.
     */
    private static final Set<String> GLOWING_BONES = Set.of(
            "zouhukuki", "zouhukuki2", "zouhukuki3",
            "zouhukuki4", "zouhukuki5", "zouhukuki6",
            "zouhukuki7", "zouhukuki8", "zouhukuki9");

    public TitanicaGlowLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    // Nothing is drawn for the whole model; the glow is drawn per bone.
    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
            @Nullable RenderType renderType, MultiBufferSource bufferSource,
            @Nullable VertexConsumer buffer, float partialTick,
            int packedLight, int packedOverlay) {
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone,
            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        // Every bone of the model passes through here, so this check decides which ones get the
        // extra pass.
        if (!GLOWING_BONES.contains(bone.getName())) {
            return;
        }
        RenderType glowing = AutoGlowingTexture.getRenderType(getTextureResource(animatable));
        // If no glow render type comes back for the texture, the bone is simply left unlit by this
        // layer.
        if (glowing == null) {
            return;
        }
        // The fixed light value replaces packedLight for these cubes, while packedLight still
        // reaches getRenderColor, so a renderer such as TitanicaImpostorRenderer can apply its
        // tint here too.
        getRenderer().renderCubesOfBone(poseStack, bone, bufferSource.getBuffer(glowing),
                15728640, packedOverlay,
                getRenderer().getRenderColor(animatable, partialTick, packedLight).argbInt());
    }
}
