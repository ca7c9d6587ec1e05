// Stand-in for Forge 1.20.1's net.minecraftforge.client.model.IDynamicBakedModel (plain host stand-in, not the real class).
package net.minecraftforge.client.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A baked model whose quads depend on model data; the plain quad query asks with empty data. */
public interface IDynamicBakedModel extends BakedModel {
    @Override
    default List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource rand) {
        return getQuads(state, side, rand, ModelData.EMPTY, null);
    }

    @Override
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData extraData, RenderType renderType);
}
