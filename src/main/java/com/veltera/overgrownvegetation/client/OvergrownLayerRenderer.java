/*
 * Adds the overgrown layer to section meshes on the Forge client bus. For a section whose chunk
 * has layer data and a non-air section, it takes the covered-cell bitmask and registers a
 * renderer. The renderer walks the set bits, re-reads each block, translates the pose to that
 * block, and emits dressed quads into the cutout-mipped buffer. dressBlock gathers the model's
 * quads for each visible face plus its unculled quads, and emit dresses them, through stable lists
 * or OvergrownLayerQuads, and writes them with light and shade.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerField;
import com.veltera.overgrownvegetation.corruption.SpawnerCorruption;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.ChunkRenderTypeSet;
import com.veltera.overgrownvegetation.client.AddSectionGeometryEvent;
import net.minecraftforge.client.model.data.ModelData;

/// Draws the overgrown layer into the chunk mesh, over every covered block of a section.
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class OvergrownLayerRenderer {
    private OvergrownLayerRenderer() {
    }

    @SubscribeEvent
    public static void onAddSectionGeometry(AddSectionGeometryEvent event) {
        var level = event.getLevel();
        var origin = event.getSectionOrigin();
        var chunk = level.getChunk(SectionPos.blockToSectionCoord(origin.getX()), SectionPos.blockToSectionCoord(origin.getZ()));
        // Cheap chunk-level exit before any section work.
        if (OvergrownLayerData.size(chunk) == 0) {
            return;
        }

        var sectionIndex = chunk.getSectionIndex(origin.getY());
        var sections = chunk.getSections();
        // Rejects a Y outside the chunk's section range, and sections holding only air.
        if (sectionIndex < 0 || sectionIndex >= sections.length || sections[sectionIndex].hasOnlyAir()) {
            return;
        }

        var sectionY = SectionPos.blockToSectionCoord(origin.getY());
        var cells = ClientOvergrownLayer.coveredCells(chunk, sectionY);
        // No renderer is registered when coveredCells returns null.
        if (cells == null) {
            return;
        }

        // An immutable copy, because the lambda runs later, when the event's position may have
        // changed.
        var base = origin.immutable();
        event.addRenderer(context -> render(context, base, cells));
    }

    private static void render(AddSectionGeometryEvent.SectionRenderingContext context, BlockPos base, long[] cells) {
        var level = context.getRegion();
        var stack = context.getPoseStack();
        // A fresh random per render; dressBlock reseeds it before every model query.
        var random = RandomSource.create();
        var cursor = new BlockPos.MutableBlockPos();
        // The buffer is fetched lazily, so a section where no cell passes canCover never creates
        // one.
        VertexConsumer buffer = null;

        // One bit per block of the section, indexed y << 8 | z << 4 | x.
        for (var word = 0; word < cells.length; word++) {
            var bits = cells[word];
            while (bits != 0) {
                // Index is word * 64 plus the lowest set bit, and the next line clears that bit.
                // For example, word 1 with bits 0b1000 gives 67, which is x 3, z 4, y 0.
                var index = (word << 6) | Long.numberOfTrailingZeros(bits);
                bits &= bits - 1;

                cursor.set(base.getX() + (index & 15), base.getY() + (index >> 8), base.getZ() + ((index >> 4) & 15));
                var state = level.getBlockState(cursor);
                // The block state is read now, and cells whose current state fails canCover are
                // skipped.
                if (!OvergrownLayerData.canCover(state)) {
                    continue;
                }

                if (buffer == null) {
                    buffer = context.getOrCreateChunkBuffer(RenderType.cutoutMipped());
                }

                stack.pushPose();
                // The pose stack is section-relative, so only the in-section offset is applied.
                stack.translate(SectionPos.sectionRelative(cursor.getX()), SectionPos.sectionRelative(cursor.getY()),
                        SectionPos.sectionRelative(cursor.getZ()));
                dressBlock(level, cursor, state, random, stack, buffer);
                stack.popPose();
            }
        }
    }

    /// Dresses the block model's visible faces and its unculled quads.
    private static void dressBlock(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                                   PoseStack stack, VertexConsumer buffer) {
        var model = Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
        var seed = state.getSeed(pos);
        // Spawners and anything that is not a plain cube get the silhouette cut.
        var beveled = SpawnerCorruption.isSpawner(state) || !OvergrownLayerField.isPlainCube(level, pos, state);
        // Reseeded to the block's seed before each getQuads, so random model choices match the
        // block's own rendering.
        random.setSeed(seed);
        var drawnBeforeMoss = drawnBeforeMoss(model.getRenderTypes(state, random, ModelData.EMPTY));
        var stableLists = CoveredBlockModels.DressedLists.stableLists(model);
        var cursor = new BlockPos.MutableBlockPos();

        for (var direction : Direction.values()) {
            cursor.setWithOffset(pos, direction);
            // Culled faces get no layer. For faces that are kept, the neighbour position is passed
            // as the light boundary.
            if (!Block.shouldRenderFace(state, level, pos, direction, cursor)) {
                continue;
            }

            random.setSeed(seed);
            emit(level, state, model.getQuads(state, direction, random, ModelData.EMPTY, null), cursor, beveled,
                    drawnBeforeMoss, stableLists, stack, buffer);
        }

        random.setSeed(seed);
        // Unculled quads take light from the block's own position.
        emit(level, state, model.getQuads(state, null, random, ModelData.EMPTY, null), pos, beveled, drawnBeforeMoss,
                stableLists, stack, buffer);
    }

    /// True when every render type of the model is solid or cutout-mipped.
    private static boolean drawnBeforeMoss(ChunkRenderTypeSet set) {
        for (var type : set) {
            // Any other type, such as translucent, makes the layer go on the non-flush path.
            if (type != RenderType.solid() && type != RenderType.cutoutMipped()) {
                return false;
            }
        }
        return true;
    }

    private static void emit(BlockAndTintGetter level, BlockState state, List<BakedQuad> quads, BlockPos boundary, boolean beveled,
                             boolean drawnBeforeMoss, boolean stableLists, PoseStack stack, VertexConsumer buffer) {
        if (quads.isEmpty()) {
            return;
        }

        // Stable lists hold the source quads first and the dressed ones after them.
        List<BakedQuad> dressed;
        int start;
        if (stableLists) {
            // With stable lists, the dressed quads start after the copied source quads.
            dressed = CoveredBlockModels.DressedLists.of(quads, beveled, drawnBeforeMoss);
            start = quads.size();
        } else {
            dressed = new ArrayList<>(quads.size());
            OvergrownLayerQuads.dressAll(quads, beveled, drawnBeforeMoss, dressed);
            start = 0;
        }

        // Nothing was dressed, so light and shade are not looked up.
        if (dressed.size() == start) {
            return;
        }

        // One packed light value serves every quad in this list.
        var light = LevelRenderer.getLightColor(level, state, boundary);
        for (var i = start; i < dressed.size(); i++) {
            var quad = dressed.get(i);
            // Shade depends on each quad's direction and shade flag, and is applied to all three
            // colour channels with alpha 1.
            var shade = level.getShade(quad.getDirection(), quad.isShade());
            buffer.putBulkData(stack.last(), quad, shade, shade, shade, 1F, light, OverlayTexture.NO_OVERLAY);
        }
    }
}
