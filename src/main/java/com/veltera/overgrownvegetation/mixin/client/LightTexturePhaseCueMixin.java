/*
 * Flattens brightness within each row of the light texture as updateLightTexture writes it. With
 * PhaseCue.lightDip() above zero, each pixel's colour channels are pulled toward the row's x == 0
 * pixel by that fraction. The instance field carries that pixel from one call to the next.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.client.atmosphere.PhaseCue;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** 在光照贴图写入时按 {@link PhaseCue#lightDip()} 压平每行的亮度差。 */
@Mixin(LightTexture.class)
public class LightTexturePhaseCueMixin {

    /**
     * Holds the colour last written at x == 0. This assumes that pixel of a row is written before
     * the rest of the row; otherwise a pixel blends toward another row's base.
     */
    @Unique
    private int overgrown_vegetation$rowBase;

    /**
     * 每行 x == 0 的像素记为基准，同行其余像素的三个颜色通道按 dip 向基准混合，alpha 保留。
     */
    @WrapOperation(method = "updateLightTexture",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/NativeImage;setPixelRGBA(III)V"))
    private void overgrown_vegetation$phaseCueDip(NativeImage image, int x, int y, int color, Operation<Void> original) {
        float dip = PhaseCue.lightDip();
        if (dip <= 0f) {
            original.call(image, x, y, color);
            return;
        }
        if (x == 0) {
            overgrown_vegetation$rowBase = color;
            original.call(image, x, y, color);
        } else {
            int base = overgrown_vegetation$rowBase;
            int red = overgrown_vegetation$mix(color & 255, base & 255, dip);
            int green = overgrown_vegetation$mix(color >> 8 & 255, base >> 8 & 255, dip);
            int blue = overgrown_vegetation$mix(color >> 16 & 255, base >> 16 & 255, dip);
            // Channels are packed red low, green at bit 8 and blue at bit 16, and alpha is copied
            // from color. Example: red 200, base red 100 and dip 0.25 give round(200 − 100 × 0.25)
            // = 175, while dip 1 copies the base channels.
            original.call(image, x, y, (color & 0xFF000000) | blue << 16 | green << 8 | red);
        }
    }

    @Unique
    private static int overgrown_vegetation$mix(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }
}
