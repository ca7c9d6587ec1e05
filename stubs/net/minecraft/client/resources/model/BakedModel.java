// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.BakedModel (plain host stand-in, not the real class).
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

/**
 * A model ready to draw. Models here are written under either name, so every member has a plain
 * default: the Mojang-named one calls the m_-named one, which answers for an empty model. The
 * Forge additions (model data, render types) call down to the base members.
 */
public interface BakedModel {
    default List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) { return List.of(); }
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return m_213637_(state, side, random); }

    default boolean m_7541_() { return true; }
    default boolean useAmbientOcclusion() { return m_7541_(); }

    default boolean m_7539_() { return false; }
    default boolean isGui3d() { return m_7539_(); }

    default boolean m_7547_() { return true; }
    default boolean usesBlockLight() { return m_7547_(); }

    default boolean m_7521_() { return false; }
    default boolean isCustomRenderer() { return m_7521_(); }

    default TextureAtlasSprite m_6160_() { return null; }
    default TextureAtlasSprite getParticleIcon() { return m_6160_(); }

    default ItemOverrides m_7343_() { return ItemOverrides.f_111734_; }
    default ItemOverrides getOverrides() { return m_7343_(); }

    default ItemTransforms m_7442_() { return ItemTransforms.f_111786_; }
    default ItemTransforms getTransforms() { return m_7442_(); }

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return getQuads(state, side, random);
    }

    default boolean useAmbientOcclusion(BlockState state, RenderType renderType) { return useAmbientOcclusion(); }

    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) { return modelData; }

    default TextureAtlasSprite getParticleIcon(ModelData data) { return getParticleIcon(); }

    /**
     * Always one fixed render type, whatever the state; Forge's default looks up the layers
     * registered for the block state.
     */
    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.of(RenderType.m_110451_());
    }

    /**
     * One fixed render type for every stack; Forge's default picks one from the item.
     */
    default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) { return List.of(RenderType.m_110457_()); }

    /**
     * Returns the model without touching the pose stack; Forge's default first applies the model's
     * transform for the display context.
     */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean applyLeftHandTransform) { return this; }
}
