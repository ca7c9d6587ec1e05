/*
 * Adds extra geometry to each client chunk section being rebuilt: a moss-like overlay on cells the
 * overgrown layer marks as covered, and creeping bands on blocks next to covered cells. The
 * section event handler reads the chunk's covered-cell bitset and its creep map, then registers a
 * renderer that draws creep cells first and covered cells second, both into one shared buffer.
 * Each drawn block gets a throwaway model that wraps the block's own baked model and rewrites its
 * quads through CoverQuads. Creep stages are packed as one 4-bit nibble per direction ordinal, and
 * cells are keyed by a 12-bit y<<8|z<<4|x index.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.corruption.CoverCreep;
import com.veltera.overgrownvegetation.corruption.CoverCreepData;
import com.veltera.overgrownvegetation.corruption.CoverLook;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.UnderwaterPlants;
import com.veltera.overgrownvegetation.data.CoverTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Adds per-section models for the covered cells of the overgrown layer and for creeping cover.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CoverRenderer {
    /**
     * Every cover and creep quad goes into this one render type: both wrapper models report only
     * it from getRenderTypes, and both tesselate calls and buffer requests pass it.
     */
    private static final RenderType LAYER = RenderType.m_110457_();

    private CoverRenderer() {
    }

    @SubscribeEvent
    public static void onAddSectionGeometry(AddSectionGeometryEvent event) {
        // With no sprite set for this level nothing can be textured, so the section gets no extra
        // geometry.
        CoverSprites.Set set = CoverSprites.forLevel(event.getLevel());
        if (set == null) {
            return;
        }

        Level level = event.getLevel();
        BlockPos origin = event.getSectionOrigin();
        // Converts block coordinates to section coordinates; sx and sz are also the chunk
        // coordinates used to look the chunk up.
        int sx = SectionPos.m_123171_(origin.m_123341_());
        int sy = SectionPos.m_123171_(origin.m_123342_());
        int sz = SectionPos.m_123171_(origin.m_123343_());

        // If the chunk isn't available yet, the section is skipped rather than guessed at.
        LevelChunk chunk = level.m_7726_().m_7131_(sx, sz);
        if (chunk == null) {
            return;
        }
        int index = chunk.m_151564_(origin.m_123342_());
        LevelChunkSection[] sections = chunk.m_7103_();
        // Bails out when the origin's y maps outside the chunk's section array or when the
        // section's own check reports true.
        if (index < 0 || index >= sections.length || sections[index].m_188008_()) {
            return;
        }

        // The covered-cell bitset is fetched only when the layer holds entries; a null here means
        // "nothing covered" throughout the rest of the class.
        long[] cells = OvergrownLayerData.size(chunk) > 0 ? ClientOvergrownLayer.coveredCells(chunk, sy) : null;
        CoverTable design = DesignData.cover();
        Long2LongOpenHashMap creepMap = OvAttach.getExistingData(chunk, ModAttachments.COVER_CREEP.get()).orElse(null);
        // Creep is gathered now, on the event thread, so that the deferred renderer only sees
        // plain int arrays and never touches the attachment map.
        int[][] creep = creepMap == null || creepMap.isEmpty() ? null
                : gatherCreep(level, chunk, origin, sx, sy, sz, cells, creepMap, design);
        if (cells == null && creep == null) {
            return;
        }

        // The lambda runs later, so it captures the section origin and the already-computed data
        // instead of reading the chunk again.
        BlockPos section = origin.m_7949_();
        event.addRenderer(ctx -> render(ctx, section, cells, creep, set, design));
    }

    /**
     * Looks up the covered bitset of the same section height in another chunk; it yields null when
     * that chunk is absent or its layer is empty, which bit() treats as uncovered.
     */
    private static @Nullable long[] cellsOf(Level level, int cx, int cz, int sy) {
        LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
        return chunk == null || OvergrownLayerData.size(chunk) == 0 ? null : ClientOvergrownLayer.coveredCells(chunk, sy);
    }

    /**
     * Reads one bit of a 4096-bit section bitset; for example x=3, y=2, z=5 gives bit 595, which
     * is word 9, bit 19.
     */
    private static boolean bit(@Nullable long[] cells, int x, int y, int z) {
        if (cells == null) {
            return false;
        }
        int bit = y << 8 | z << 4 | x;
        return (cells[bit >> 6] & 1L << (bit & 63)) != 0L;
    }

    /**
     * Returns two parallel arrays for this section, cell keys and packed stages, holding only
     * cells that have at least one growing side, or null when there are none.
     */
    private static @Nullable int[][] gatherCreep(Level level, LevelChunk chunk, BlockPos origin, int sx, int sy, int sz,
            @Nullable long[] own, Long2LongOpenHashMap creep, CoverTable design) {
        CoverCreep.Cells source = null;
        IntArrayList keys = new IntArrayList();
        IntArrayList stages = new IntArrayList();
        for (ObjectIterator<Long2LongMap.Entry> it = creep.long2LongEntrySet().iterator(); it.hasNext(); ) {
            Long2LongMap.Entry entry = it.next();
            long packed = entry.getLongKey();
            int y = BlockPos.m_122008_(packed);
            // The creep map covers the whole chunk, so entries outside this section's height are
            // skipped.
            if (y >> 4 != sy) {
                continue;
            }
            // The neighbour bitsets are built lazily, on the first entry that falls in this
            // section, so sections with no creep never query the surrounding chunks.
            if (source == null) {
                long[] below = OvergrownLayerData.size(chunk) > 0 ? ClientOvergrownLayer.coveredCells(chunk, sy - 1) : null;
                // The ring order is fixed: below, north, south, west, east. The lambda indexes it
                // by position, so the two must change together.
                long[][] ring = {below, cellsOf(level, sx, sz - 1, sy), cellsOf(level, sx, sz + 1, sy),
                        cellsOf(level, sx - 1, sz, sy), cellsOf(level, sx + 1, sz, sy)};
                // Maps a local position that is one step outside the section onto the edge of the
                // matching neighbour, e.g. z=-1 reads z=15 of the northern chunk. Anything above
                // y=15 counts as uncovered because no section above is loaded.
                source = (x, by, z) -> {
                    if (by < 0) return bit(ring[0], x, 15, z);
                    if (z < 0) return bit(ring[1], x, by, 15);
                    if (z > 15) return bit(ring[2], x, by, 0);
                    if (x < 0) return bit(ring[3], 15, by, z);
                    if (x > 15) return bit(ring[4], 0, by, z);
                    return by <= 15 && bit(own, x, by, z);
                };
            }
            int x = BlockPos.m_121983_(packed) & 15;
            int z = BlockPos.m_122015_(packed) & 15;
            int y2 = y & 15;
            int sides = CoverCreepData.sides(entry.getLongValue());
            int growing = 0;
            // A cell that is already covered itself gets no creep, so growing stays 0 and the
            // entry is dropped.
            if (!source.covered(x, y2, z)) {
                for (Direction d : CoverCreep.FROM) {
                    if ((sides & 1 << d.ordinal()) == 0) {
                        continue;
                    }
                    // A side grows only if its recorded bit is set and the block on that side is
                    // either covered in the layer or a creep source by its block state; world
                    // coordinates are rebuilt from the section origin.
                    boolean toSource = source.covered(x + d.m_122429_(), y2 + d.m_122430_(), z + d.m_122431_())
                            || CoverCreepData.source(level.m_8055_(BlockPos.m_274561_(
                                    origin.m_123341_() + x + d.m_122429_(), origin.m_123342_() + y2 + d.m_122430_(),
                                    origin.m_123343_() + z + d.m_122431_())));
                    if (toSource) {
                        growing |= 1 << d.ordinal();
                    }
                }
            }
            if (growing == 0) {
                continue;
            }
            // The stage comes from the ticks elapsed since the entry's start tick, so the same
            // entry draws larger bands on later rebuilds.
            int stage = CoverCreep.stage(level.m_46467_() - CoverCreepData.startTick(entry.getLongValue()), design);
            // one 4-bit stage per direction
            int packedStages = 0;
            // Writes the same stage into the nibble of each growing direction. For example, stage
            // 3 growing from north (ordinal 2) and west (ordinal 4) packs to 0x30300. A stage must
            // fit in 4 bits, and a nibble of 0 later means "not growing".
            for (Direction d : CoverCreep.FROM) {
                if ((growing & 1 << d.ordinal()) != 0) {
                    packedStages |= stage << d.ordinal() * 4;
                }
            }
            keys.add(y2 << 8 | z << 4 | x);
            stages.add(packedStages);
        }
        if (keys.isEmpty()) {
            return null;
        }
        return new int[][]{keys.toIntArray(), stages.toIntArray()};
    }

    /**
     * Creep is drawn before covered cells so that a buffer already obtained for creep is handed on
     * and reused.
     */
    private static void render(AddSectionGeometryEvent.SectionRenderingContext ctx, BlockPos section,
            @Nullable long[] cells, @Nullable int[][] creep, CoverSprites.Set set, CoverTable design) {
        BlockAndTintGetter level = ctx.getRegion();
        PoseStack pose = ctx.getPoseStack();
        Minecraft mc = Minecraft.m_91087_();
        ModelBlockRenderer renderer = mc.m_91289_().m_110937_();
        RandomSource random = RandomSource.m_216327_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        VertexConsumer buffer = null;

        if (creep != null) {
            buffer = renderCreep(ctx, section, creep, set, design, level, pose, renderer, random);
        }
        if (cells == null) {
            return;
        }

        for (int w = 0; w < cells.length; w++) {
            long bits = cells[w];
            // Walks only the set bits: bits &= bits - 1 clears the lowest one, and the bit index
            // decodes as x=bit&15, z=bit>>4&15, y=bit>>8.
            while (bits != 0L) {
                int bit = w << 6 | Long.numberOfTrailingZeros(bits);
                pos.m_122178_(section.m_123341_() + (bit & 15), section.m_123342_() + (bit >> 8),
                        section.m_123343_() + (bit >> 4 & 15));
                BlockState state = level.m_8055_(pos);
                // The bitset can be stale relative to the region snapshot, so the block is
                // re-checked: only plain model-shaped blocks that can be covered get an overlay.
                if (state.m_60799_() != RenderShape.MODEL || !OvergrownLayerData.canCover(state)) {
                    bits &= bits - 1;
                    continue;
                }
                // The chunk buffer is requested only once something is actually drawn, so sections
                // with nothing valid add no buffer.
                if (buffer == null) {
                    buffer = ctx.getOrCreateChunkBuffer(LAYER);
                }

                BakedModel base = mc.m_91289_().m_110910_(state);
                long seed = state.m_60726_(pos);
                CoverModel model = new CoverModel(base, set, design, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), seed);
                model.waterMask = waterMask(level, pos, state);
                // groundTop needs both a ground-top sprite in the set and the tag on the block.
                model.groundTop = set.groundTop() != null && state.m_204336_(ModTags.NETHER_COVER_GROUND_TOP);
                // The sea check runs only when water touches the block, and it needs the client
                // level to be present.
                model.sea = model.waterMask != 0 && mc.f_91073_ != null && UnderwaterPlants.isSea(mc.f_91073_.m_204166_(pos));
                // For iron bars, seeThroughDepth counts up to two further iron-bar blocks straight
                // below; it goes to the cover height function.
                if (state.m_60734_() instanceof IronBarsBlock) {
                    BlockPos.MutableBlockPos below = pos.m_122032_();
                    while (model.seeThroughDepth < 2
                            && level.m_8055_(below.m_122173_(Direction.DOWN)).m_60734_() instanceof IronBarsBlock) {
                        model.seeThroughDepth++;
                    }
                }
                // Tesselation works in section-local space, so each block is translated by its
                // offset from the section origin and the pose is popped afterwards to keep the
                // stack balanced.
                pose.m_85836_();
                pose.m_252880_(pos.m_123341_() - section.m_123341_(), pos.m_123342_() - section.m_123342_(),
                        pos.m_123343_() - section.m_123343_());
                renderer.tesselateBlock(level, model, state, pos, pose, buffer, true, random, seed, OverlayTexture.f_118083_, ModelData.EMPTY, LAYER);
                pose.m_85849_();

                bits &= bits - 1;
            }
        }
    }

    /**
     * Builds a six-bit mask indexed by Direction ordinal. A block that holds water itself gets all
     * six bits; otherwise, water above and to the north gives bits 1 and 2, which is 0b000110.
     */
    private static int waterMask(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
            return 0b111111;
        }
        int mask = 0;
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            if (level.m_6425_(neighbour.m_122159_(pos, d)).m_205070_(FluidTags.f_13131_)) {
                mask |= 1 << d.ordinal();
            }
        }
        return mask;
    }

    /**
     * Re-validates each gathered creep cell against the region snapshot the renderer sees, then
     * draws it; it returns the buffer it obtained, or null if it drew nothing.
     */
    private static @org.jetbrains.annotations.Nullable VertexConsumer renderCreep(
            AddSectionGeometryEvent.SectionRenderingContext ctx, BlockPos section, int[][] creep, CoverSprites.Set set,
            CoverTable design, BlockAndTintGetter level, PoseStack pose, ModelBlockRenderer renderer, RandomSource random) {
        Minecraft mc = Minecraft.m_91087_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        VertexConsumer buffer = null;

        for (int i = 0; i < creep[0].length; i++) {
            int key = creep[0][i];
            pos.m_122178_(section.m_123341_() + (key & 15), section.m_123342_() + (key >> 8),
                    section.m_123343_() + (key >> 4 & 15));
            BlockState state = level.m_8055_(pos);
            // The block may have changed since gathering, so cells whose current state is no
            // longer eligible are skipped.
            if (!CoverCreepData.eligible(state)) {
                continue;
            }
            int stages = creep[1][i];
            for (Direction d : CoverCreep.FROM) {
                if ((stages >> d.ordinal() * 4 & 15) == 0) {
                    continue;
                }
                // Each growing side is re-checked in the region: the neighbour must still be a
                // source, or a model-shaped block the layer can cover, or that side's nibble is
                // cleared.
                BlockState toward = level.m_8055_(neighbour.m_122159_(pos, d));
                boolean covered = CoverCreepData.source(toward)
                        || toward.m_60799_() == RenderShape.MODEL && OvergrownLayerData.canCover(toward);
                if (!covered) {
                    stages &= ~(15 << d.ordinal() * 4);
                }
            }
            // If every side was cleared, the cell is skipped before any buffer or model is
            // created.
            if (stages == 0) {
                continue;
            }
            if (buffer == null) {
                buffer = ctx.getOrCreateChunkBuffer(LAYER);
            }
            BakedModel base = mc.m_91289_().m_110910_(state);
            long seed = state.m_60726_(pos);
            CreepModel model = new CreepModel(base, set, design, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), seed, stages);
            pose.m_85836_();
            pose.m_252880_(pos.m_123341_() - section.m_123341_(), pos.m_123342_() - section.m_123342_(),
                    pos.m_123343_() - section.m_123343_());
            renderer.tesselateBlock(level, model, state, pos, pose, buffer, true, random, seed, OverlayTexture.f_118083_, ModelData.EMPTY, LAYER);
            pose.m_85849_();
        }
        return buffer;
    }

    /**
     * Emits only creep bands, no copy of the base block: for each base quad, one band per growing
     * direction whose band belongs on that quad's face.
     */
    private static final class CreepModel extends CoverModel {
        private final int stages;

        CreepModel(BakedModel base, CoverSprites.Set sprites, CoverTable design, int x, int y, int z, long seed, int stages) {
            super(base, sprites, design, x, y, z, seed);
            this.stages = stages;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                ModelData data, @Nullable RenderType render) {
            List<BakedQuad> quads = new ArrayList<>();
            for (RenderType type : base.getRenderTypes(state, random, data)) {
                // The random is reseeded with the block seed before each render type's quads are
                // fetched, so variant choices in the base model are repeatable on every rebuild.
                random.m_188584_(seed);
                // Quads of this one render type are never banded.
                if (type == RenderType.m_110466_()) {
                    continue;
                }
                for (BakedQuad quad : base.getQuads(state, side, random, data, type)) {
                    int drawn = 0;
                    for (Direction d : CoverCreep.FROM) {
                        int stage = stages >> d.ordinal() * 4 & 15;
                        if (stage != 0 && CoverCreep.bandOnFace(d, quad.m_111306_())) {
                            // drawn counts the bands already added to this quad, so a quad facing
                            // several growing directions passes a distinct index to each band; a
                            // null band is skipped.
                            BakedQuad band = CoverQuads.creep(quad, x, y, z, sprites, design, d, stage, drawn++);
                            if (band != null) {
                                quads.add(band);
                            }
                        }
                    }
                }
            }
            return quads;
        }
    }

    /**
     * Wraps a block's baked model for a single position. The position and seed feed CoverQuads,
     * and the mutable fields are filled in by render() after construction and before tesselation.
     */
    private static class CoverModel implements BakedModel {
        final BakedModel base;
        final CoverSprites.Set sprites;
        final CoverTable design;
        final int x;
        final int y;
        final int z;
        final long seed;
        int waterMask;
        boolean sea;
        int seeThroughDepth;
        boolean groundTop;

        CoverModel(BakedModel base, CoverSprites.Set sprites, CoverTable design, int x, int y, int z, long seed) {
            this.base = base;
            this.sprites = sprites;
            this.design = design;
            this.x = x;
            this.y = y;
            this.z = z;
            this.seed = seed;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                ModelData data, @Nullable RenderType render) {
            List<BakedQuad> quads = new ArrayList<>();
            // Iron bars get only the lower overlay, at a height that depends on position and
            // depth. Other blocks get an optional darkened copy of each quad plus a full overlay
            // that reflects water, sea and ground-top state.
            boolean seeThrough = state != null && state.m_60734_() instanceof IronBarsBlock;
            float height = seeThrough ? CoverLook.seeThroughMossHeight(x, y, z, seeThroughDepth) : 1f;

            for (RenderType type : base.getRenderTypes(state, random, data)) {
                random.m_188584_(seed);
                // Whether the base quad's render type is drawn before the cover is passed to every
                // overlay call.
                boolean cutout = CoverQuads.drawnBeforeCover(type);
                for (BakedQuad quad : base.getQuads(state, side, random, data, type)) {
                    if (seeThrough) {
                        quads.add(CoverQuads.overlayLower(quad, cutout, x, y, z, sprites, design, height));
                    } else {
                        BakedQuad dark = CoverQuads.darkened(quad, type, design);
                        if (dark != null) {
                            quads.add(dark);
                        }
                        quads.add(CoverQuads.overlay(quad, cutout, x, y, z, sprites, design, waterMask, sea, groundTop));
                    }
                }
            }
            return quads;
        }

        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            // The overload without model data forwards with empty data and a null render type, so
            // both entry points produce identical quads.
            return getQuads(state, side, random, ModelData.EMPTY, null);
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            // Always reports only the cover layer, whatever the base block uses, so tesselation
            // puts every rewritten quad into the one cover buffer.
            return ChunkRenderTypeSet.of(LAYER);
        }

        /**
         * The remaining model queries pass two flags through from the base and fix two to false,
         * while the particle sprite comes from the base and item overrides are left empty.
         */
        @Override
        public boolean m_7541_() {
            return base.m_7541_();
        }

        @Override
        public boolean m_7539_() {
            return false;
        }

        @Override
        public boolean m_7547_() {
            return base.m_7547_();
        }

        @Override
        public boolean m_7521_() {
            return false;
        }

        @Override
        public TextureAtlasSprite m_6160_() {
            return base.m_6160_();
        }

        @Override
        public ItemOverrides m_7343_() {
            return ItemOverrides.f_111734_;
        }
    }
}
