// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelManager (plain host stand-in, not the real class).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/** The baked models and texture atlases, as loaded from the resource packs. */
public class ModelManager implements AutoCloseable {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BakedModel missingModel = new BakedModel() { };

    public BakedModel m_119422_(ModelResourceLocation location) { return bakedRegistry.getOrDefault(location, missingModel); }
    public BakedModel getModel(ModelResourceLocation location) { return m_119422_(location); }

    public BakedModel m_119409_() { return missingModel; }

    public TextureAtlas m_119428_(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }
    public TextureAtlas getAtlas(ResourceLocation location) { return m_119428_(location); }

    @Override
    public void close() { atlases.values().forEach(TextureAtlas::close); }
}
