/*
 * Adds spore dust to a chunk section's geometry: on each section geometry event it stops unless a
 * dust field applies to the level and the chunk is near dust and present, then scans the section's
 * 256 columns for surfaces that take dust. For each accepted cell it records a packed position, a
 * surface height, an opacity level and a packed color in four parallel lists, then registers a
 * renderer that captures them as arrays. That renderer emits one upward quad per cell, picking the
 * sprite by opacity and rotating or mirroring its UVs by a per-column hash. In the Nether every
 * qualifying layer below NetherSurface.topY is taken instead of the heightmap top.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.NetherSurface;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Bakes the spore dust into section geometry as one flat textured quad per dusted surface cell, driven by
 * the {@link ClientSporeDust} coverage field. Color ramps from the thin to the thick tint with coverage,
 * and the opacity level picks one of the stepped dust sprites.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class SporeDustRenderer {
    /** Number of stepped opacity sprites. */
    private static final int ALPHA_STEPS = 16;

    /** Vertex alpha used for every dust quad; the opacity steps come from the sprites. */
    private static final int NOT_WATER_ALPHA = 191;

    /**
     * Index 0 stays null so a step count of 1..16 indexes its sprite directly; render clamps the
     * step to at least 1.
     */
    private static final ResourceLocation[] LEVEL_SPRITES = new ResourceLocation[ALPHA_STEPS + 1];

    static {
        for (int i = 1; i <= ALPHA_STEPS; i++) {
            // %02d pads the step to two digits, so i = 3 names "block/spore_dust_a03".
            LEVEL_SPRITES[i] = OvergrownVegetation.id(String.format("block/spore_dust_a%02d", i));
        }
    }

    private SporeDustRenderer() {}

    @SubscribeEvent
    public static void onAddSectionGeometry(AddSectionGeometryEvent event) {
        Level level = event.getLevel();
        // Skip all per-cell work when no dust field applies to this level.
        if (!ClientSporeDust.current(level)) return;
        BlockPos origin = event.getSectionOrigin();
        int cx = SectionPos.m_123171_(origin.m_123341_());
        int cz = SectionPos.m_123171_(origin.m_123343_());
        if (!ClientSporeDust.nearDust(cx, cz)) return;
        LevelChunk chunk = level.m_7726_().m_62227_(cx, cz, false);
        // Without a chunk there is nothing to read block states from, so the section gets no dust.
        if (chunk == null) return;

        AtmosphereTable.DustParams params = DesignData.atmosphere().dust();
        boolean nether = level.m_46472_() == Level.f_46429_;
        // Outside the Nether capY is Integer.MAX_VALUE, and it is only read in the Nether branch.
        int capY = nether ? NetherSurface.topY(level) : Integer.MAX_VALUE;

        // Packed cells (cellY<<8 | lz<<4 | lx), parallel to surface height, opacity level and color.
        IntArrayList cells = new IntArrayList();
        // The four lists stay index-aligned: every accepting branch appends to all four together,
        // and render reads them by the same index.
        FloatArrayList heights = new FloatArrayList();
        FloatArrayList levels = new FloatArrayList();
        IntArrayList colors = new IntArrayList();
        float[] thin = params.thinColor();
        float[] thick = params.thickColor();
        // A cell belongs to this section only if its y lies in cellBase..cellBase + 15.
        int cellBase = origin.m_123342_();
        // Both mutable positions are reused for every column and layer rather than allocated per
        // cell.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos();

        for (int i = 0; i < 256; i++) {
            // The low four bits of i give lx and the high four give lz: i = 83 gives lx 3, lz 5.
            int lx = i & 15;
            int lz = i >> 4;
            int wx = origin.m_123341_() + lx;
            int wz = origin.m_123343_() + lz;
            float percent = ClientSporeDust.columnLevel(wx, wz);
            // Columns below the coverage threshold or swept clear get no dust.
            if (percent < params.minPercent() || ClientSporeDust.swept(wx, wz, true)) continue;

            // Color ramps with coverage; alpha follows coverage with a small per-column hash jitter.
            float cov = Math.min(1.0F, percent / 100.0F);
            // hash >>> 24 yields 0..255, so the jitter factor spans 0.82..1.18; coverage is capped
            // at 1 first, so percent 150 behaves like 100.
            float alpha = params.maxAlpha() * (float) Math.pow(cov, params.gamma())
                    * (0.82F + 0.36F * ((ClientSporeDust.hash(wx, wz) >>> 24) / 255.0F));
            // Each channel is scaled to 0..255 and rounded, then packed with red in bits 16-23,
            // green in 8-15 and blue in 0-7.
            int color = (Math.round(255 * Mth.m_14179_(cov, thin[0], thick[0])) << 16)
                    | (Math.round(255 * Mth.m_14179_(cov, thin[1], thick[1])) << 8)
                    | Math.round(255 * Mth.m_14179_(cov, thin[2], thick[2]));

            if (nether) {
                // Every full-topped dust surface in this section below the roof with open space above it.
                for (int cy = cellBase; cy < cellBase + 16 && cy < capY; cy++) {
                    pos.m_122178_(wx, cy, wz);
                    BlockState state = chunk.m_8055_(pos);
                    if (state.m_60783_(level, pos, Direction.UP)
                            && ClientSporeDust.dustSurface(level, chunk, pos, state)
                            && NetherSurface.isOpen(level.m_8055_(above.m_122178_(wx, cy + 1, wz)))) {
                        // Unlike the heightmap path, a Nether column can add several cells, one
                        // per qualifying layer.
                        cells.add((cy << 8) | i);
                        heights.add(1.005F);
                        // The jitter can push alpha above 1, so the stored level is capped there.
                        levels.add(Math.min(1.0F, alpha));
                        colors.add(color);
                    }
                }
                continue;
            }
            // The column's heightmap value is used as the cell's y; values outside this section's
            // 16 layers are left for the section that holds them.
            int cellY = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, lx, lz);
            if (cellY < cellBase || cellY >= cellBase + 16) continue;

            pos.m_122178_(wx, cellY, wz);
            BlockState state = chunk.m_8055_(pos);
            if (!ClientSporeDust.dustSurface(level, chunk, pos, state)) continue;
            FluidState fluid = state.m_60819_();
            float height;
            // Water counts only when the block's top fails the m_60783_ check; the quad then sits
            // 0.005 above the fluid height, and alpha is scaled by waterFactor.
            if (!fluid.m_76178_() && fluid.m_205070_(FluidTags.f_13131_)
                    && !state.m_60783_(level, pos, Direction.UP)) {
                height = fluid.m_76155_(level, pos) + 0.005F;
                alpha *= params.waterFactor(); // dust floating on water surface
            } else if (state.m_204336_(BlockTags.f_13047_) || state.m_204336_(BlockTags.f_13035_)
                    || state.m_60783_(level, pos, Direction.UP)) {
                height = 1.005F; // just above the block's top face
                if (state.m_204336_(BlockTags.f_13035_)) {
                    alpha *= params.leafFactor(); // thinner dust on leaves
                }
            } else {
                // Blocks that are neither water, in the two tags, nor passing the top-face check
                // get no dust.
                continue;
            }
            cells.add((cellY << 8) | i);
            heights.add(height);
            levels.add(Math.min(1.0F, alpha));
            colors.add(color);
        }
        // No renderer is registered when nothing was accepted.
        if (cells.isEmpty()) return;

        BlockPos originImmutable = origin.m_7949_();
        int[] cellsArr = cells.toIntArray();
        float[] heightsArr = heights.toFloatArray();
        float[] levelsArr = levels.toFloatArray();
        int[] colorsArr = colors.toIntArray();
        // The renderer runs after this handler returns, so it captures a fixed origin and plain
        // arrays rather than the lists and mutable positions.
        event.addRenderer(context -> render(context, originImmutable, cellsArr, heightsArr, levelsArr, colorsArr));
    }

    private static void render(AddSectionGeometryEvent.SectionRenderingContext context, BlockPos origin,
                               int[] cells, float[] heights, float[] levels, int[] colors) {
        BlockAndTintGetter light = context.getRegion();
        // Sprites are looked up from the block atlas on each render call, one per step.
        TextureAtlas atlas = Minecraft.m_91087_().m_91304_().m_119428_(TextureAtlas.f_118259_);
        TextureAtlasSprite[] sprites = new TextureAtlasSprite[ALPHA_STEPS + 1];
        for (int i = 1; i <= ALPHA_STEPS; i++) {
            sprites[i] = atlas.m_118316_(LEVEL_SPRITES[i]);
        }
        VertexConsumer cons = context.getOrCreateChunkBuffer(RenderType.m_110466_());
        Matrix4f mat = context.getPoseStack().m_85850_().m_252922_();
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < cells.length; i++) {
            // The opacity level selects the stepped sprite.
            int steps = Mth.m_14045_(Math.round(levels[i] * ALPHA_STEPS), 1, ALPHA_STEPS);
            // Arithmetic shift restores cy even when it is negative, because the low eight bits
            // hold only the slot.
            int cy = cells[i] >> 8;
            int slot = cells[i] & 255;
            int lx = slot & 15;
            int lz = slot >> 4;
            int x = origin.m_123341_() + lx;
            int z = origin.m_123343_() + lz;
            // Packed light from the block space above the dusted surface.
            int packed = LevelRenderer.m_109541_(light, lightPos.m_122178_(x, cy + 1, z));
            TextureAtlasSprite sprite = sprites[steps];
            float[] us = {sprite.m_118409_(), sprite.m_118410_(), sprite.m_118410_(), sprite.m_118409_()};
            float[] vs = {sprite.m_118411_(), sprite.m_118411_(), sprite.m_118412_(), sprite.m_118412_()};
            int r0 = (colors[i] >> 16) & 255;
            int g0 = (colors[i] >> 8) & 255;
            int b0 = colors[i] & 255;
            // Per-cell rotation and mirroring of the UVs, deterministic across section rebuilds.
            int h = ClientSporeDust.hash(x, z);
            // skew rotates the UV index by 0..3 places and mirror reverses it: corner 1 with skew
            // 2 gives uvIx 3, or 0 when mirrored.
            int skew = h & 3;
            boolean mirror = (h & 4) != 0;
            float wx = lx;
            float wz = lz;
            // y is relative to the section origin: cy 70 in a section starting at 64 with height
            // 1.005 gives wy 7.005.
            float wy = cy - origin.m_123342_() + heights[i];
            float[][] corners = {{wx, wz}, {wx + 1, wz}, {wx + 1, wz + 1}, {wx, wz + 1}};
            // Corners are emitted in the order 0, 3, 2, 1, the reverse of their listing in
            // corners.
            int[] verts = {0, 3, 2, 1};
            for (int j = 0; j < 4; j++) {
                int corner = verts[j];
                int uvIx = mirror ? 3 - ((corner + skew) & 3) : (corner + skew) & 3;
                cons.m_252986_(mat, corners[corner][0], wy, corners[corner][1])
                        .m_6122_(r0, g0, b0, NOT_WATER_ALPHA)
                        .m_7421_(us[uvIx], vs[uvIx]).m_85969_(packed).m_5601_(0.0F, 1.0F, 0.0F).m_5752_();
            }
        }
    }
}
