/*
 * Draws the washer as an item with the shared WasherModel. It sets bone visibility before every
 * render, because the placed washer changes the same bones.
 */
package com.veltera.overgrownvegetation.client.decon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.survival.decon.WasherBlockItem;

import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/** アイテムとしての洗い器の描き手 */
public class WasherItemRenderer extends GeoItemRenderer<WasherBlockItem> {
    public WasherItemRenderer() { super(new WasherModel<>()); }

    @Override
    public void preRender(PoseStack poseStack, WasherBlockItem animatable, BakedGeoModel model,
                          @Nullable MultiBufferSource bufferSource, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // This must run before super.preRender, since the shared baked model may still carry the
        // placed washer's visibility.
        WasherModel.showParts(model, true, false); // 水は見せ、しぶきは隠す
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
    }
}
