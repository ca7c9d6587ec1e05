// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlasSprite (plain host stand-in, not the real class).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /**
     * Public here, so any code can build a sprite; in the game this constructor is protected.
     */
    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.m_246492_()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.m_245330_()) / atlasHeight;
    }

    public ResourceLocation m_247685_() { return atlasLocation; }
    public ResourceLocation atlasLocation() { return m_247685_(); }

    public SpriteContents m_245424_() { return contents; }
    public SpriteContents contents() { return m_245424_(); }

    public int m_174743_() { return x; }
    public int m_174744_() { return y; }

    public float m_118409_() { return u0; }
    public float getU0() { return m_118409_(); }
    public float m_118410_() { return u1; }
    public float getU1() { return m_118410_(); }
    public float m_118411_() { return v0; }
    public float getV0() { return m_118411_(); }
    public float m_118412_() { return v1; }
    public float getV1() { return m_118412_(); }

    /** The u at a position 0..16 across the sprite. */
    public float m_118367_(double u) { return u0 + (u1 - u0) * (float) u / 16.0F; }
    /** The v at a position 0..16 down the sprite. */
    public float m_118393_(double v) { return v0 + (v1 - v0) * (float) v / 16.0F; }
}
