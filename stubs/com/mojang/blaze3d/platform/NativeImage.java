// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.NativeImage (plain host stand-in, not the real class).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/**
 * An image in memory: one int per pixel (ABGR for the colour formats, the value itself for the
 * one-channel formats). Uploading does nothing here; files are read and written as PNG.
 */
public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    /**
     * useCalloc is ignored here, because a new Java array always starts zeroed. Minecraft's image
     * allocates native memory and zeroes it only when useCalloc is true.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) throw new IOException("Unreadable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                image.pixels[x + y * image.width] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return image;
    }
    public static NativeImage read(InputStream in) throws IOException { return m_85058_(in); }

    public Format format() { return format; }

    public int m_84982_() { return width; }
    public int getWidth() { return m_84982_(); }
    public int m_85084_() { return height; }
    public int getHeight() { return m_85084_(); }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
    }

    public int m_84985_(int x, int y) { check(x, y); return pixels[x + y * width]; }
    public int getPixelRGBA(int x, int y) { return m_84985_(x, y); }

    public void m_84988_(int x, int y, int abgr) { check(x, y); pixels[x + y * width] = abgr; }
    public void setPixelRGBA(int x, int y, int abgr) { m_84988_(x, y, abgr); }

    /** Sets the one byte of a luminance or alpha pixel. */
    public void m_166402_(int x, int y, byte value) { check(x, y); pixels[x + y * width] = value & 0xFF; }

    public void m_85040_(int level, int xOffset, int yOffset, boolean autoClose) {
        if (autoClose) close();
    }
    public void upload(int level, int xOffset, int yOffset, boolean autoClose) { m_85040_(level, xOffset, yOffset, autoClose); }

    public void m_85003_(int level, int xOffset, int yOffset, int skipPixels, int skipRows, int w, int h,
                         boolean mipmap, boolean autoClose) {
        if (autoClose) close();
    }

    public void m_85013_(int level, int xOffset, int yOffset, int skipPixels, int skipRows, int w, int h,
                         boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        if (autoClose) close();
    }

    /** Reads the bound texture back; there is no GL texture here, so the pixels stay as they are. */
    public void m_85045_(int level, boolean opaque) { }

    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[x + y * width];
                out.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr >> 16 & 0xFF) | (abgr & 0xFF) << 16);
            }
        }
        ImageIO.write(out, "png", path.toFile());
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() { return components; }
    }
}
