// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.SimpleBakedModel (plain host stand-in, not the real class).
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.RenderTypeGroup;

/** A model made of fixed quads: unculled ones, and ones culled by each side. */
public class SimpleBakedModel implements BakedModel {
    protected final List<BakedQuad> unculledFaces;
    protected final Map<Direction, List<BakedQuad>> culledFaces;
    protected final boolean hasAmbientOcclusion;
    protected final boolean isGui3d;
    protected final boolean usesBlockLight;
    protected final TextureAtlasSprite particleIcon;
    protected final ItemTransforms transforms;
    protected final ItemOverrides overrides;
    protected final RenderTypeGroup renderTypes;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces, boolean hasAmbientOcclusion,
                            boolean usesBlockLight, boolean isGui3d, TextureAtlasSprite particleIcon, ItemTransforms transforms,
                            ItemOverrides overrides, RenderTypeGroup renderTypes) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
        this.isGui3d = isGui3d;
        this.usesBlockLight = usesBlockLight;
        this.particleIcon = particleIcon;
        this.transforms = transforms;
        this.overrides = overrides;
        this.renderTypes = renderTypes;
    }

    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    @Override public boolean m_7541_() { return hasAmbientOcclusion; }
    @Override public boolean m_7539_() { return isGui3d; }
    @Override public boolean m_7547_() { return usesBlockLight; }
    @Override public TextureAtlasSprite m_6160_() { return particleIcon; }
    @Override public ItemTransforms m_7442_() { return transforms; }
    @Override public ItemOverrides m_7343_() { return overrides; }

    public static class Builder {
        private final List<BakedQuad> unculledFaces = new ArrayList<>();
        /**
         * Quads go only into the unculled list, and this builder puts nothing in culledFaces, so
         * the model returns an empty list for any non-null side. Minecraft's builder also accepts
         * culled faces for each side.
         */
        private final Map<Direction, List<BakedQuad>> culledFaces = new EnumMap<>(Direction.class);
        private final ItemOverrides overrides;
        private final boolean hasAmbientOcclusion;
        private TextureAtlasSprite particleIcon;
        private final boolean usesBlockLight;
        private final boolean isGui3d;
        private final ItemTransforms transforms;

        public Builder(boolean hasAmbientOcclusion, boolean usesBlockLight, boolean isGui3d, ItemTransforms transforms,
                       ItemOverrides overrides) {
            this.overrides = overrides;
            this.hasAmbientOcclusion = hasAmbientOcclusion;
            this.usesBlockLight = usesBlockLight;
            this.isGui3d = isGui3d;
            this.transforms = transforms;
        }

        public Builder m_119526_(BakedQuad quad) {
            unculledFaces.add(quad);
            return this;
        }

        public Builder m_119528_(TextureAtlasSprite sprite) {
            this.particleIcon = sprite;
            return this;
        }

        public BakedModel build(RenderTypeGroup renderTypes) {
            if (particleIcon == null) throw new RuntimeException("Missing particle!");
            return new SimpleBakedModel(unculledFaces, culledFaces, hasAmbientOcclusion, usesBlockLight, isGui3d,
                    particleIcon, transforms, overrides, renderTypes);
        }
    }
}
