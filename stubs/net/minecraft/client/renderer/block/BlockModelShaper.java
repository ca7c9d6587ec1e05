// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockModelShaper (plain host stand-in, not the real class).
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/** Finds the model of each block state. */
public class BlockModelShaper {
    private final ModelManager modelManager;
    private final Map<BlockState, BakedModel> modelByStateCache = new HashMap<>();

    public BlockModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel m_110893_(BlockState state) {
        return modelByStateCache.computeIfAbsent(state, s -> modelManager.m_119422_(m_110895_(s)));
    }
    public BakedModel getBlockModel(BlockState state) { return m_110893_(state); }

    /** The sprite a block state's particles use: its model's particle sprite. */
    public TextureAtlasSprite m_110882_(BlockState state) { return m_110893_(state).getParticleIcon(ModelData.EMPTY); }
    public TextureAtlasSprite getParticleIcon(BlockState state) { return m_110882_(state); }

    /** The model id of a block state: the block's id, variant = its properties as name=value, sorted, comma-separated. */
    public static ModelResourceLocation m_110895_(BlockState state) {
        String variant = state.getValues().entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue().toString().toLowerCase())
                .sorted()
                .collect(Collectors.joining(","));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant);
    }
    public static ModelResourceLocation stateToModelLocation(BlockState state) { return m_110895_(state); }
}
