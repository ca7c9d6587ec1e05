// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager (plain host stand-in, not the real class).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture) old.close();
    }
    public void register(ResourceLocation location, AbstractTexture texture) { m_118495_(location, texture); }

    /**
     * Gives null for an unregistered location; Minecraft's creates, loads and registers a simple
     * texture for it instead.
     */
    public AbstractTexture m_118506_(ResourceLocation location) { return byPath.get(location); }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) texture.close();
    }
    public void release(ResourceLocation location) { m_118513_(location); }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
