// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockRenderDispatcher (plain host stand-in, not the real class).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** Draws blocks by their models; drawing does nothing here. */
public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper;
    private final ModelBlockRenderer modelRenderer;

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper, BlockColors blockColors) {
        this.blockModelShaper = blockModelShaper;
        this.modelRenderer = new ModelBlockRenderer(blockColors);
    }

    public BlockModelShaper m_110907_() { return blockModelShaper; }

    public ModelBlockRenderer m_110937_() { return modelRenderer; }

    public BakedModel m_110910_(BlockState state) { return blockModelShaper.m_110893_(state); }
    public BakedModel getBlockModel(BlockState state) { return m_110910_(state); }

    /**
     * In the game this renders the state's model, or its item-style block entity renderer, into
     * the given buffers.
     */
    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) { }
}
