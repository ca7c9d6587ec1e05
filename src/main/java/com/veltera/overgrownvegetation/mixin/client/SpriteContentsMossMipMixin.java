package com.veltera.overgrownvegetation.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.veltera.overgrownvegetation.client.OvergrownLayerQuads;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For the overgrown layer texture, fills every generated mip level (1 and up) so that no texel is
 * transparent: opaque texels keep their color, transparent ones get the average color of the
 * level's opaque texels, and every texel is made fully opaque.
 */
@Mixin(SpriteContents.class)
public abstract class SpriteContentsMossMipMixin {

    /**
     * Runs after vanilla has filled the mip levels, so it rewrites finished levels. Level 0, the
     * source texture, is never touched.
     */
    @Inject(method = "increaseMipLevel", at = @At("TAIL"))
    private void overgrown_vegetation$fillMossHoles(int level, CallbackInfo ci) {
        SpriteContents self = (SpriteContents) (Object) this;
        // Every other sprite keeps vanilla mips; a null mip array is skipped.
        if (!OvergrownLayerQuads.LAYER_TEXTURE.equals(self.name()) || self.byMipLevel == null) return;
        for (int i = 1; i < self.byMipLevel.length; i++) {
            NativeImage mip = self.byMipLevel[i];
            if (mip == null) continue;
            // Average color over opaque texels (NativeImage color channels are ABGR-packed ints).
            long r = 0, g = 0, b = 0;
            int opaque = 0;
            for (int y = 0; y < mip.getHeight(); y++) {
                for (int x = 0; x < mip.getWidth(); x++) {
                    int c = mip.getPixelRGBA(x, y);
                    // Alpha is the top byte; any non-zero alpha counts as opaque, so
                    // half-transparent texels join the average.
                    if (c >>> 24 == 0) continue;
                    // Sums are long so that large levels cannot overflow.
                    r += c & 0xFF;
                    g += c >>> 8 & 0xFF;
                    b += c >>> 16 & 0xFF;
                    opaque++;
                }
            }
            // An all-transparent level falls back to black.
            int fill = opaque == 0 ? 0 : ((int) (r / opaque) | ((int) (g / opaque) << 8) | ((int) (b / opaque) << 16));
            // Example: two opaque texels with red 10 and 20 give a fill red of 15. The fill's
            // alpha byte is 0 and is set to 0xFF below.
            for (int y = 0; y < mip.getHeight(); y++) {
                for (int x = 0; x < mip.getWidth(); x++) {
                    int c = mip.getPixelRGBA(x, y);
                    // Every texel ends at alpha 0xFF: opaque ones keep their low 24 color bits,
                    // transparent ones take the fill.
                    mip.setPixelRGBA(x, y, 0xFF000000 | (c >>> 24 != 0 ? c & 0xFFFFFF : fill));
                }
            }
        }
    }
}
