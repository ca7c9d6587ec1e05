/*
 * Wraps a baked block model so its geometry comes from prepared frond quad lists: either all of
 * them, or one randomly chosen combination. Every other BakedModel query goes straight to the
 * wrapped model. Both quad methods route through pick, so the vanilla and Forge entry points
 * return the same list for the same random source.
 */
package com.veltera.overgrownvegetation.client;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public final class RandomBoneGroupModel implements BakedModel {

    private final BakedModel delegate;
    /**
     * The lists are kept as passed, not copied, and pick returns them directly, so callers share
     * them. allFronds is used only while GeoStaticGeometry.showAllFronds() is true.
     */
    private final List<BakedQuad> allFronds;
    /**
     * Each entry is one complete set of quads to draw. The list must hold at least one entry
     * whenever showAllFronds is false, because any index into an empty list throws.
     */
    private final List<List<BakedQuad>> combos;

    public RandomBoneGroupModel(
            BakedModel delegate, List<BakedQuad> allFronds, List<List<BakedQuad>> combos) {
        this.delegate = delegate;
        this.allFronds = allFronds;
        this.combos = combos;
    }

    /** 面指定があれば空、全表示なら全 quad、それ以外は乱数で組み合わせを一つ選んで返す。 */
    private List<BakedQuad> pick(@Nullable Direction side, RandomSource random) {
        // Any face-specific request gets an immutable empty list, so all geometry comes from the
        // null-side query.
        if (side != null) {
            return List.of();
        }
        if (GeoStaticGeometry.showAllFronds()) {
            return this.allFronds;
        }
        // The combination chosen depends on the random source the caller supplies; two calls with
        // differently seeded sources can pick different combinations.
        return this.combos.get(random.m_188503_(this.combos.size()));
    }

    @Override
    public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        return pick(side, random);
    }

    @Override
    public List<BakedQuad> getQuads(
            @Nullable BlockState state,
            @Nullable Direction side,
            RandomSource random,
            ModelData extraData,
            @Nullable RenderType layer) {
        return pick(side, random);
    }

    /**
     * This and the remaining overrides forward unchanged to the wrapped model, so only quad
     * selection differs from it.
     */
    @Override
    public boolean m_7541_() {
        return this.delegate.m_7541_();
    }

    @Override
    public boolean m_7539_() {
        return this.delegate.m_7539_();
    }

    @Override
    public boolean m_7547_() {
        return this.delegate.m_7547_();
    }

    @Override
    public boolean m_7521_() {
        return this.delegate.m_7521_();
    }

    @Override
    public TextureAtlasSprite m_6160_() {
        return this.delegate.m_6160_();
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData extraData) {
        return this.delegate.getParticleIcon(extraData);
    }

    @Override
    public ItemTransforms m_7442_() {
        return this.delegate.m_7442_();
    }

    @Override
    public ItemOverrides m_7343_() {
        return this.delegate.m_7343_();
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
        return this.delegate.getRenderTypes(state, rand, data);
    }

    @Override
    public List<RenderType> getRenderTypes(ItemStack itemStack, boolean fabulous) {
        return this.delegate.getRenderTypes(itemStack, fabulous);
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos,
                                  BlockState state, ModelData modelData) {
        return this.delegate.getModelData(level, pos, state, modelData);
    }
}
