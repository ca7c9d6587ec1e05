package com.veltera.overgrownvegetation.client.horde;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * GPU texture built from a sprite sheet, uploading the base image and two mip levels.
 */
final class HordeSpriteTexture extends AbstractTexture {

    HordeSpriteTexture(SpriteSheet sheet) {
        RenderSystem.assertOnRenderThreadOrInit();
        // Allocates mip levels 0 through 2; the loop bound below must match this.
        TextureUtil.prepareImage(getId(), 2, sheet.width(), sheet.height());

        for (int level = 0; level <= 2; level++) {
            // Each level halves both sides, for example 256x128, then 128x64, then 64x32; pixels
            // for a level are row-major with that width.
            int width = sheet.width() >> level;
            int height = sheet.height() >> level;
            int[] pixels = sheet.levels()[level];
            // The image holds native memory, which the try block frees after upload.
            try (NativeImage image = new NativeImage(width, height, false)) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        image.setPixelRGBA(x, y, toAbgr(pixels[y * width + x]));
                    }
                }
                // Bound first so the upload targets this texture's id.
                bind();
                image.upload(level, 0, 0, false);
            }
        }
    }

    /**
     * Converts ARGB to the ABGR layout NativeImage expects by swapping red and blue.
     */
    private static int toAbgr(int pixel) {
        // Masking after the shift drops sign bits; 0x80FF2010 becomes 0x801020FF.
        return (pixel & 0xFF00FF00)
                | ((pixel >> 16) & 0xFF)
                | ((pixel & 0xFF) << 16);
    }

    @Override
    public void load(ResourceManager manager) {
        // The image comes from the sprite sheet, not from resources.
    }
}
