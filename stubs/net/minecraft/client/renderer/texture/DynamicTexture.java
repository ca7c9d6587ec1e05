// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.DynamicTexture (plain host stand-in, not the real class).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    /** Sends the pixels to the texture; nothing is sent here. */
    public void m_117985_() { }
    public void upload() { m_117985_(); }

    public NativeImage m_117991_() { return pixels; }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            m_117964_();
            pixels = null;
        }
    }
}
