// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite (plain host stand-in, not the real class).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation MISSING_TEXTURE_LOCATION = new ResourceLocation("missingno");

    public static ResourceLocation m_118071_() { return MISSING_TEXTURE_LOCATION; }
    public static ResourceLocation getLocation() { return m_118071_(); }
}
