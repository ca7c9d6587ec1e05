/*
 * A GeckoLib armor layer that draws the worn armor's baked model a second time with a dirt overlay
 * texture. It reads the dirt stage of the armor's current stack and stops at stage 0 or when no
 * overlay could be built.
 */
package com.veltera.overgrownvegetation.client.decon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.survival.decon.GearDirt;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * 着ている防具(GeckoLib)に汚れの絵を重ねて描く層。
 * 同じモデルを汚れの絵に替えて reRender でもう一度描く。
 */
public class DirtyGeoArmorLayer<T extends Item & GeoItem> extends GeoRenderLayer<T> {
    public DirtyGeoArmorLayer(GeoArmorRenderer<T> renderer) { super(renderer); }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        // 描く先が無い時と、防具の描き手でない時は何もしない
        if (buffer == null) return;
        // Only an armor renderer can give the current stack.
        if (!(getRenderer() instanceof GeoArmorRenderer<?> armorRenderer)) return;
        ItemStack current = armorRenderer.getCurrentStack();
        // A missing stack counts as clean.
        int stage = current == null ? 0 : GearDirt.stage(current);
        if (stage == 0) return;
        // The overlay is keyed by the armor's own texture and stage, so it is built once and then
        // cached.
        ResourceLocation tex = DirtOverlays.armorOverlay(getTextureResource(animatable), stage);
        if (tex == null) return;
        // 同じ形を絵だけ変えて引き写す
        RenderType rt = RenderType.m_110431_(tex);
        // A white tint of 1 leaves the overlay's colours as generated.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, rt,
                bufferSource.m_6299_(rt), partialTick, packedLight, packedOverlay,
                1f, 1f, 1f, 1f);
    }
}
