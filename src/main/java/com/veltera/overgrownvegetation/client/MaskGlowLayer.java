/*
 * Render layer that draws the baked model a second time with a mask texture, using white tint and
 * an alpha taken from a per-frame brightness function. On the first frame bright enough to draw,
 * it checks whether the mask exists in the resource manager and caches the answer in hasMask. If
 * the mask is missing, it returns early from then on. The glow pass makes its own RenderType and
 * buffer instead of using the ones passed in.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * マスクテクスチャを最大輝度で再レンダして発光させるレイヤ。
 * brightnessは「そのフレームの明るさ (0.01以下=描かない、1以上は1として扱う)」を返す関数。
 * マスクテクスチャが未配置なら一度だけログして何もしない。
 */
public class MaskGlowLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    private final ResourceLocation mask;
    /**
     * Called with the entity and partial tick each frame; the result decides both whether the
     * layer draws and its alpha.
     */
    private final BiFunction<T, Float, Float> brightness;
    // マスクテクスチャの有無。最初に一度だけ確認する
    @Nullable
    private Boolean hasMask;

    public MaskGlowLayer(GeoRenderer<T> renderer, ResourceLocation mask, BiFunction<T, Float, Float> brightness)
    {
        super(renderer);
        this.mask = mask;
        this.brightness = brightness;
    }

    /** マスク名からパスを作る。配置規約: textures/entity/<name>.png。 */
    public static ResourceLocation mask(String name)
    {
        return OvergrownVegetation.id("textures/entity/" + name + ".png");
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                       @Nullable RenderType ignored, MultiBufferSource bufferSource,
                       @Nullable VertexConsumer ignoredBuffer, float partialTick, int packedLight, int packedOverlay)
    {
        float b = brightness.apply(animatable, partialTick);
        // Because brightness is tested first, the resource lookup is put off until the first frame
        // that would actually draw.
        if (b <= 0.01f) {
            return;
        }
        if (hasMask == null) {
            // The answer is kept per layer instance and never cleared here, so the missing-mask
            // log appears once per layer. A mask added to resources later is not picked up by this
            // layer.
            hasMask = Minecraft.m_91087_().m_91098_().m_213713_(mask).isPresent();
            if (!hasMask) {
                OvergrownVegetation.LOGGER.info("発光マスクがまだ無いので光らせない: {}", mask);
            }
        }
        if (!hasMask) {
            return;
        }
        RenderType glowType = RenderType.m_234338_(mask);
        // Example: b = 0.5 gives round(127.5) = 128, passed on as 128/255 ≈ 0.502. Any b above 1
        // is clamped to 255, which becomes 1.0.
        int alpha = Math.round(Math.min(1f, b) * 255);
        this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowType,
                bufferSource.m_6299_(glowType), partialTick, 0xF000F0, OverlayTexture.f_118083_,
                1, 1, 1, alpha / 255f);
    }
}
