// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.TextureUtil (plain host stand-in, not the real class).
package com.mojang.blaze3d.platform;

public class TextureUtil {
    /** Allocates storage for a texture id; textures live nowhere here. */
    public static void prepareImage(int id, int mipLevel, int width, int height) { }
}
