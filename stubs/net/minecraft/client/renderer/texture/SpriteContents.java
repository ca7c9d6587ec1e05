// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.SpriteContents (plain host stand-in, not the real class).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final ResourceLocation f_243877_;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    /** The image at each mip level; read under both names, set together. */
    public NativeImage[] byMipLevel;
    public NativeImage[] f_243731_;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.f_243877_ = name;
        this.width = image.m_84982_();
        this.height = image.m_85084_();
        this.originalImage = image;
        this.byMipLevel = new NativeImage[]{image};
        this.f_243731_ = this.byMipLevel;
    }

    /** Makes the smaller mip images, each half the size of the one before, averaging 2×2 pixels. */
    public void increaseMipLevel(int mipLevel) {
        NativeImage[] levels = new NativeImage[mipLevel + 1];
        levels[0] = originalImage;
        for (int level = 1; level <= mipLevel; level++) {
            NativeImage prev = levels[level - 1];
            int w = Math.max(1, prev.m_84982_() >> 1), h = Math.max(1, prev.m_85084_() >> 1);
            NativeImage next = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Each channel is a plain mean of four source pixels, clamped at odd edges;
                    // Minecraft's mipmap generator blends in gamma space instead.
                    int[] sum = new int[4];
                    for (int d = 0; d < 4; d++) {
                        int px = Math.min(prev.m_84982_() - 1, x * 2 + (d & 1)), py = Math.min(prev.m_85084_() - 1, y * 2 + (d >> 1));
                        int c = prev.m_84985_(px, py);
                        for (int ch = 0; ch < 4; ch++) sum[ch] += c >>> (ch * 8) & 0xFF;
                    }
                    int avg = 0;
                    for (int ch = 0; ch < 4; ch++) avg |= (sum[ch] / 4) << (ch * 8);
                    next.m_84988_(x, y, avg);
                }
            }
            levels[level] = next;
        }
        this.byMipLevel = levels;
        this.f_243731_ = levels;
    }

    public ResourceLocation m_246162_() { return name; }
    public ResourceLocation name() { return m_246162_(); }

    public int m_246492_() { return width; }
    public int width() { return m_246492_(); }
    public int m_245330_() { return height; }
    public int height() { return m_245330_(); }

    public NativeImage getOriginalImage() { return originalImage; }

    public boolean m_245970_(int frame, int x, int y) {
        // The frame is ignored and the original image is read at x, y; Minecraft offsets by the
        // frame for animated sprites.
        return (originalImage.m_84985_(x, y) >>> 24) == 0;
    }
    public boolean isTransparent(int frame, int x, int y) { return m_245970_(frame, x, y); }

    @Override
    public void close() {
        for (NativeImage image : byMipLevel) if (image != null) image.close();
    }
}
