// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.BakedQuad (plain host stand-in, not the real class).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** One baked face: packed vertex data, its tint index, facing and sprite. */
public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;
    private final boolean shade;
    private final boolean hasAmbientOcclusion;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade,
                     boolean hasAmbientOcclusion) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this(vertices, tintIndex, direction, sprite, shade, true);
    }

    public int[] m_111303_() { return vertices; }
    public int[] getVertices() { return m_111303_(); }
    public boolean m_111304_() { return tintIndex != -1; }
    public boolean isTinted() { return m_111304_(); }
    public int m_111305_() { return tintIndex; }
    public int getTintIndex() { return m_111305_(); }
    public Direction m_111306_() { return direction; }
    public Direction getDirection() { return m_111306_(); }
    public TextureAtlasSprite m_173410_() { return sprite; }
    public TextureAtlasSprite getSprite() { return m_173410_(); }
    public boolean m_111307_() { return shade; }
    public boolean isShade() { return m_111307_(); }
    public boolean hasAmbientOcclusion() { return hasAmbientOcclusion; }
}
