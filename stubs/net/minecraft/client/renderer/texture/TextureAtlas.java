// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlas (plain host stand-in, not the real class).
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_BLOCKS = f_118259_;
    public static final ResourceLocation f_118260_ = new ResourceLocation("textures/atlas/particles.png");

    private final ResourceLocation location;
    /**
     * Nothing ever fills this map here, so every lookup, the missing sprite included, gives null;
     * Minecraft's fills it when the atlas is stitched.
     */
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation m_118330_() { return location; }
    public ResourceLocation location() { return m_118330_(); }

    /** The sprite stitched under that name, or the missing sprite. */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite != null ? sprite : texturesByName.get(MissingTextureAtlasSprite.m_118071_());
    }
    public TextureAtlasSprite getSprite(ResourceLocation name) { return m_118316_(name); }

    public Set<ResourceLocation> getTextureLocations() { return texturesByName.keySet(); }
}
