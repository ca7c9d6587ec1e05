/*
 * Replaces the baked block models of selected plants with wrappers that write a per-vertex sway
 * weight into the alpha byte of each quad's vertex colour. During model baking,
 * onModifyBakingResult walks each state of each listed block, picks a weight rule (Mode), and
 * swaps the model in the shared map. At render time Swaying and Fringe copy the delegate's quads,
 * rewrite the alpha of each of the four vertices from that vertex's position, and cache the copy
 * per source quad. Fringe also computes a neighbour mask in getModelData, which its getQuads reads
 * back, so its weights depend on the surrounding blocks.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.BeardLichenBlock;
import com.veltera.overgrownvegetation.block.CharaBlock;
import com.veltera.overgrownvegetation.block.OvergrownLeavesBlock;
import com.veltera.overgrownvegetation.block.SigillariaFringeBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.client.model.data.ModelProperty;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 風で揺らぐ植物模型の登録。
 *
 * <p>各模型の `BakedModel` を揺れ版に差し替え、頂点色の α に揺動重みを埋めます。
 * ここに登録した植物模型だけが対象です。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SwayModels {
    private SwayModels() {}

    /**
     * 揺動重み(頂点色 α)の付け方。
     *
     * <ul>
     *   <li>{@link #WHOLE} — 全面を一様に重み 1 とする。</li>
     *   <li>{@link #PLANAR} — 頂点によらず一定の値に、頂点の並びから求めた面の法線の軸を加える。</li>
     *   <li>{@link #GROUND} — 根元(y=0)を 0 とし頂点の高さに比例して大きくする。</li>
     *   <li>{@link #TALL_LOWER}.. {@link #TALL_UPPER} — 2 ブロック丈。下半分は {@code y/2}、
     *       上半分は {@code 1/2 + y/2} で、境目で連続する。</li>
     *   <li>{@link #THIRD_LOW}.. {@link #THIRD_TOP} — 3 ブロック丈。縦を 3 帯に分け
     *       {@code (帯index + y) / 3} で割り当てる(帯の境目で連続)。</li>
     *   <li>{@link #RADIAL} — 中心からの水平距離で大きくする。</li>
     *   <li>{@link #HANGING} — 上面を 0 とし下ほど大きくする。</li>
     *   <li>{@link #HANG_UPPER}.. {@link #HANG_LOWER} — 2 ブロック垂れの上半分・下半分(連続)。</li>
     *   <li>{@code WATER_*} — 水中版。重みの式は地上版と同じで、α への焼き込み幅が異なる。</li>
     * </ul>
     */
    enum Mode {
        WHOLE, PLANAR, GROUND,
        TALL_LOWER, TALL_UPPER,
        THIRD_LOW, THIRD_MID, THIRD_TOP,
        RADIAL, HANGING,
        HANG_UPPER, HANG_LOWER,
        /**
         * water() compares ordinals against WATER_GROUND, so every water constant must stay after
         * it and any new land mode must be added before this line.
         */
        WATER_GROUND, WATER_LOWER, WATER_UPPER,
        WATER_THIRD_LOW, WATER_THIRD_MID, WATER_THIRD_TOP, WATER_WHOLE;

        /** 水中版か。 */
        boolean water() { return ordinal() >= WATER_GROUND.ordinal(); }
    }

    /**
     * LOWEST priority makes this listener run after higher-priority listeners of the same event,
     * so it wraps whatever models they have already put into the map.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        var models = event.getModels();
        // Each wrap call returns how many states it replaced; the total only feeds the debug log
        // at the end.
        int n = 0
                + wrap(models, ModBlocks.OVERGROWN_LEAVES, s -> Mode.WHOLE)
                + wrap(models, ModBlocks.GIANT_CANOPY_LEAVES, s -> Mode.WHOLE)
                + wrap(models, ModBlocks.OVERGROWN_BUSH, s -> Mode.WHOLE)
                + wrap(models, ModBlocks.OVERGROWN_GLOW_VINES, s -> Mode.WHOLE)
                + wrap(models, ModBlocks.OVERGROWN_GLOW_VINES_PLANT, s -> Mode.WHOLE)
                + wrap(models, ModBlocks.WALL_LYCOPSID, s -> Mode.PLANAR)
                + wrap(models, ModBlocks.HANGING_MOSS, s -> Mode.HANGING)
                + wrap(models, ModBlocks.UNDEVELOPED_BUSH, s -> Mode.GROUND)
                // 2 ブロック丈のシダ(上下の半で重みが連続する)。
                + wrap(models, ModBlocks.OVERGROWN_TALL_FERN, s -> s.m_61138_(BlockStateProperties.f_61401_)
                        && s.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER ? Mode.TALL_UPPER : Mode.TALL_LOWER)
                + wrap(models, ModBlocks.OVERGROWN_CURLED_FERN, s -> Mode.RADIAL)
                // 水草は段数に応じた水中版の重み。
                + wrap(models, ModBlocks.CHARA, s -> switch (s.m_61143_(CharaBlock.PART)) {
                    // A switch expression with no default must cover every part constant, so a new
                    // part value needs its own case here before this compiles.
                    case SINGLE -> Mode.WATER_GROUND;
                    case BOTTOM_OF_2 -> Mode.WATER_LOWER;
                    case TOP_OF_2 -> Mode.WATER_UPPER;
                    case BOTTOM_OF_3 -> Mode.WATER_THIRD_LOW;
                    case MIDDLE_OF_3 -> Mode.WATER_THIRD_MID;
                    case TOP_OF_3 -> Mode.WATER_THIRD_TOP;
                })
                // バニラの海草と昆布。
                + wrap(models, () -> Blocks.f_50037_, s -> Mode.WATER_GROUND)
                + wrap(models, () -> Blocks.f_50038_, s ->
                        s.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER ? Mode.WATER_UPPER : Mode.WATER_LOWER)
                + wrap(models, () -> Blocks.f_50575_, s -> Mode.WATER_WHOLE)
                + wrap(models, () -> Blocks.f_50576_, s -> Mode.WATER_WHOLE);
        // Every block in the hanging-growth list uses the same HANGING rule (weight 0 at the top
        // face, 1 at the bottom).
        for (DeferredBlock block : ModBlocks.hangingGrowthBlocks()) {
            n += wrap(models, block, s -> Mode.HANGING);
        }
        // wrapFringe builds a Fringe from each state, which reads FACING and CORNER, so every
        // block passed to it must carry both properties; kelp=true moves its weights into the
        // water band.
        n += wrap(models, ModBlocks.SIGILLARIA_LEAVES, s -> Mode.WHOLE)
                + wrap(models, ModBlocks.TREE_FERN_LEAVES, s -> Mode.WHOLE)
                // 葉の縁飾り。
                + wrapFringe(models, ModBlocks.SIGILLARIA_LEAVES_FRINGE, false)
                + wrapFringe(models, ModBlocks.OVERGROWN_LEAVES_TUFT, false)
                + wrapFringe(models, ModBlocks.TREE_FERN_FROND, false)
                // 昆布の葉は水中版の重み。
                + wrapFringe(models, ModBlocks.SPORE_KELP_FROND, true)
                + wrap(models, ModBlocks.AERIAL_ROOT, s -> Mode.WHOLE)
                + wrap(models, ModBlocks.HANGING_SPORE_SAC, s -> Mode.HANGING)
                + wrap(models, ModBlocks.BEARD_LICHEN, s -> switch (
                        s.m_61143_(BeardLichenBlock.PART)) {
                    case SHORT -> Mode.HANGING;       // 1 ブロックだけなら上面固定で垂れる
                    case TOP -> Mode.HANG_UPPER;      // 2 ブロック垂れの上半分
                    // TIP continues from TOP: HANG_UPPER ends at 0.5 at its bottom (t=0) and
                    // HANG_LOWER starts at 0.5 at its top (t=1).
                    case TIP -> Mode.HANG_LOWER;
                });
        OvergrownVegetation.LOGGER.debug("風で揺らす模型: {} 状態", n);
    }

    /** ブロックの各状態の模型を揺れ版に差し替える(既に差し替え済みのものは飛ばす)。 */
    private static int wrap(Map<ResourceLocation, BakedModel> models,
                            Supplier<? extends Block> block, Function<BlockState, Mode> mode) {
        int n = 0;
        // Each state of the block gets its own model location, so the mode function runs once per
        // state and the choice is fixed into that wrapper.
        for (BlockState state : block.get().m_49965_().m_61056_()) {
            var loc = BlockModelShaper.m_110895_(state);
            var model = models.get(loc);
            // Skips states with no baked model, and never wraps a Swaying inside another Swaying
            // if the same location is reached twice.
            if (model != null && !(model instanceof Swaying)) {
                models.put(loc, new Swaying(model, mode.apply(state)));
                n++;
            }
        }
        return n;
    }

    /** 頂点色 α に揺動重みを焼き込んだ模型。 */
    static final class Swaying extends BakedModelWrapper<BakedModel> {
        /**
         * Fixed per wrapper, so every quad of one block state uses one weight rule.
         */
        private final Mode mode;
        /** 原面をキーに、重みを焼き込んだクワッドをキャッシュする。 */
        private final Map<BakedQuad, BakedQuad> marked = new ConcurrentHashMap<>();

        Swaying(BakedModel delegate, Mode mode) {
            super(delegate);
            this.mode = mode;
        }

        /**
         * The overload without ModelData marks quads the same way, so both request paths return
         * weighted copies.
         */
        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
            return mark(state, super.m_213637_(state, side, rand));
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                ModelData data, @Nullable RenderType type) {
            return mark(state, super.getQuads(state, side, rand, data, type));
        }

        private List<BakedQuad> mark(@Nullable BlockState state, List<BakedQuad> quads) {
            // Quads requested with no block state come back unchanged, with their original alpha.
            if (state == null || quads.isEmpty()) return quads;
            // キャッシュが大きくなりすぎたら捨てる。
            if (marked.size() > 4096) marked.clear();
            List<BakedQuad> out = new ArrayList<>(quads.size());
            for (BakedQuad q : quads) {
                // ConcurrentHashMap.computeIfAbsent lets several threads share the cache, and the
                // same source quad yields the same marked copy until the next clear.
                out.add(marked.computeIfAbsent(q, k -> markQuad(k, mode)));
            }
            return out;
        }
    }

    /** ブロックの各状態の模型を縁飾りの揺れ版に差し替える(既に差し替え済みのものは飛ばす)。 */
    private static int wrapFringe(Map<ResourceLocation, BakedModel> models,
                                  Supplier<? extends Block> block, boolean kelp) {
        int n = 0;
        for (BlockState state : block.get().m_49965_().m_61056_()) {
            var loc = BlockModelShaper.m_110895_(state);
            var model = models.get(loc);
            // Only Fringe is checked here, so a model already wrapped as a fringe is not wrapped
            // again.
            if (model != null && !(model instanceof Fringe)) {
                models.put(loc, new Fringe(model, state, kelp));
                n++;
            }
        }
        return n;
    }

    /** 縁飾りの模型。向き・角かどうか・{@link ModelData} の隣接ビットで揺動重みを決める。 */
    static final class Fringe extends BakedModelWrapper<BakedModel> {
        /**
         * Read once from the state in the constructor; tip() branches on it for every vertex.
         */
        private final Direction facing;
        private final boolean corner;
        /** 昆布の葉(水中版の重み)か。 */
        private final boolean kelp;
        /** 隣接ビット(0..7)ごとのクワッドのキャッシュ。 */
        private final Map<BakedQuad, BakedQuad>[] marked = new Map[8];

        /** {@link #getModelData} が積む隣接ビット。 */
        private static final ModelProperty<Integer> NEIGHBOURS = new ModelProperty<>();
        /** 背後が縁飾りでない茂った葉ブロック。 */
        private static final int CORE_MOVES = 1;
        /** 真下が上向きの同じ葉。 */
        private static final int HANG_BELOW = 2;
        /** 背後が上向きの同じ葉。 */
        private static final int HANG_ABOVE = 4;

        Fringe(BakedModel delegate, BlockState state, boolean kelp) {
            super(delegate);
            this.facing = state.m_61143_(SigillariaFringeBlock.FACING);
            this.corner = state.m_61143_(SigillariaFringeBlock.CORNER);
            this.kelp = kelp;
            // Filled in the constructor so mark can index any slot 0..7 without a null check.
            for (int i = 0; i < marked.length; i++) marked[i] = new ConcurrentHashMap<>();
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
            int mask = 0;
            BlockState behind = level.m_8055_(pos.m_121945_(facing));
            // Fringe blocks are excluded, so only a solid leaf block behind counts as attached and
            // sets CORE_MOVES.
            if (behind.m_60734_() instanceof OvergrownLeavesBlock
                    && !(behind.m_60734_() instanceof SigillariaFringeBlock)) {
                mask |= CORE_MOVES;
            }
            // The two hang bits are only set for upward kelp fronds; for every other fringe the
            // mask is 0 or CORE_MOVES.
            if (kelp && facing == Direction.UP) {
                // 上向きの昆布の葉が縦に連なっているかを記録する。
                if (isHangingFrond(level.m_8055_(pos.m_7495_()), state)) mask |= HANG_BELOW;
                if (isHangingFrond(behind, state)) mask |= HANG_ABOVE;
            }
            // Derives new data rather than changing the incoming instance, adding only the mask.
            return data.derive().with(NEIGHBOURS, mask).build();
        }

        private static boolean isHangingFrond(BlockState other, BlockState self) {
            // True only for the same block as self and facing UP, so a stack of upward fronds of
            // one kind counts as linked.
            return other.m_60713_(self.m_60734_())
                    && other.m_61143_(SigillariaFringeBlock.FACING) == Direction.UP;
        }

        @Override
        public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) {
            // This path has no ModelData, so it uses mask 0, the cache for a detached fringe with
            // no hanging neighbours.
            return mark(state, super.m_213637_(state, side, rand), 0);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource rand,
                ModelData data, @Nullable RenderType type) {
            Integer mask = data.get(NEIGHBOURS);
            // Masking with 7 keeps the index inside the 8-slot cache array whatever integer the
            // data holds.
            return mark(state, super.getQuads(state, side, rand, data, type), mask == null ? 0 : mask & 7);
        }

        private List<BakedQuad> mark(@Nullable BlockState state, List<BakedQuad> quads, int mask) {
            if (state == null || quads.isEmpty()) return quads;
            var cache = marked[mask];
            if (cache.size() > 4096) cache.clear();
            List<BakedQuad> out = new ArrayList<>(quads.size());
            for (BakedQuad q : quads) {
                out.add(cache.computeIfAbsent(q, k -> markFringe(k, mask)));
            }
            return out;
        }

        /** クワッドの各頂点の α に、縁の先端からの距離に応じた揺動重みを焼き込んだ複製を返す。 */
        private BakedQuad markFringe(BakedQuad q, int mask) {
            // The vertex array is cloned so the delegate's quad keeps its own colours; only the
            // copy is changed.
            int[] d = q.m_111303_().clone();
            // Four vertices share the array evenly; each vertex starts with its x, y, z position
            // as float bits at offsets 0, 1 and 2.
            int stride = d.length / 4;
            // Attached fringes (solid leaves behind) use lower core values than free ones in the
            // same orientation.
            boolean attached = (mask & CORE_MOVES) != 0;
            for (int v = 0; v < 4; v++) {
                int o = v * stride;
                float u = Float.intBitsToFloat(d[o]), t = Float.intBitsToFloat(d[o + 1]), w = Float.intBitsToFloat(d[o + 2]);
                float tip = tip(u, t, w, mask);
                int core;
                // Bands: kelp 53..60; vertical fringe 33..38 attached and 39..44 free; horizontal
                // fringe 45..48 attached and 49..52 free. For example, a free side fringe with tip
                // 1 gives 49+3=52, so alpha is 203.
                if (kelp) core = 53 + Math.round(tip * 7f);
                else if (facing.m_122434_() == Direction.Axis.Y) core = (attached ? 33 : 39) + Math.round(tip * 5f); // 上向き/下向き
                else core = (attached ? 45 : 49) + Math.round(tip * 3f); // 横向き
                // Keeps the low 24 colour bits and replaces the top byte with 255-core. For
                // example, core 52 stores alpha 203.
                d[o + 3] = d[o + 3] & 0x00FFFFFF | (255 - core) << 24;
            }
            // Everything except the vertex data is copied from the source quad, so texture, tint,
            // face and shading stay the same.
            return new BakedQuad(d, q.m_111305_(), q.m_111306_(), q.m_173410_(), q.m_111307_(), q.hasAmbientOcclusion());
        }

        /** 頂点の縁の先端らしさ 0..1。向き・角・隣接ビットで決まる。 */
        private float tip(float u, float t, float w, int mask) {
            // Clamping t keeps slightly out-of-block vertices inside 0..1 before the per-facing
            // rules.
            t = Math.max(0, Math.min(1, t));
            float tip = switch (facing) {
                // A downward fringe is weighted 0 at its bottom and 1 at its top.
                case DOWN -> t;
                case UP -> {
                    // rise is 1 at the bottom of the block. HANG_ABOVE is tested first, so with
                    // both bits set the frond takes the upper range 0.5..1; HANG_BELOW alone gives
                    // 0..0.5.
                    float rise = 1 - t;
                    yield (mask & HANG_ABOVE) != 0 ? 0.5f + 0.5f * rise
                            : (mask & HANG_BELOW) != 0 ? 0.5f * rise : rise;
                }
                default -> {
                    if (corner) {
                        // The corner's anchor is a block corner chosen by facing: NORTH (0,0),
                        // EAST (1,0), SOUTH (1,1), WEST (0,1). For example, a NORTH vertex at
                        // u=0.6, w=0.6 has distance about 0.849, giving tip about 0.707; the far
                        // corner (√2/1.2≈1.18) is clamped to 1.
                        float cx = (facing == Direction.EAST || facing == Direction.SOUTH) ? 1 : 0;
                        float cz = (facing == Direction.SOUTH || facing == Direction.WEST) ? 1 : 0;
                        yield (float) Math.sqrt((u - cx) * (u - cx) + (w - cz) * (w - cz)) / 1.2f;
                    }
                    yield switch (facing) {
                        // For straight side fringes the tip grows across the block along the
                        // horizontal axis chosen by facing.
                        case NORTH -> w;
                        case SOUTH -> 1 - w;
                        case WEST -> u;
                        default -> 1 - u;
                    };
                }
            };
            // Final clamp, because the corner distance can exceed 1.
            return Math.max(0, Math.min(1, tip));
        }
    }

    /** クワッドの各頂点の α に、mode に応じた揺動重みを焼き込んだ複製を返す。 */
    static BakedQuad markQuad(BakedQuad q, Mode mode) {
        // Cloned for the same reason as in markFringe: the source quad stays unmarked.
        int[] d = q.m_111303_().clone();
        int stride = d.length / 4;
        // The axis is only computed for PLANAR. planarCore is 61+axis, 61..63, the highest band,
        // above the water band 53..60.
        int faceAxis = mode == Mode.PLANAR ? faceAxis(d, stride) : 0;
        // PLANAR は全頂点で同じ値(面の法線の軸ごとに異なる)。
        int planarCore = 61 + faceAxis;
        for (int v = 0; v < 4; v++) {
            int o = v * stride;
            float u = Float.intBitsToFloat(d[o]);
            float t = Float.intBitsToFloat(d[o + 1]);
            float w = Float.intBitsToFloat(d[o + 2]);
            float tip = weight(mode, u, t, w);
            // Land modes use 1..32, water 53..60 and PLANAR 61..63, so the ranges never overlap.
            // For example, TALL_UPPER at t=0.5 weighs 0.75, core 1+round(23.25)=24, alpha 231.
            int core = mode == Mode.PLANAR ? planarCore
                    : mode.water() ? 53 + java.lang.Math.round(tip * 7f)
                    : 1 + java.lang.Math.round(tip * 31f);
            // Same alpha packing as markFringe; a weight of 0 on land gives core 1, alpha 254.
            d[o + 3] = d[o + 3] & 0x00FFFFFF | (255 - core) << 24;
        }
        return new BakedQuad(d, q.m_111305_(), q.m_111306_(), q.m_173410_(), q.m_111307_(), q.hasAmbientOcclusion());
    }

    /** 頂点 0→1 と 0→2 の辺の外積から、法線の最も大きい成分の軸(0=X/1=Y/2=Z)を返す。 */
    static int faceAxis(int[] d, int stride) {
        // The edges from vertex 0 to vertices 1 and 2 span the quad's plane, and their cross
        // product is its normal.
        float e1x = Float.intBitsToFloat(d[stride]) - Float.intBitsToFloat(d[0]);
        float e1y = Float.intBitsToFloat(d[stride + 1]) - Float.intBitsToFloat(d[1]);
        float e1z = Float.intBitsToFloat(d[stride + 2]) - Float.intBitsToFloat(d[2]);
        float e2x = Float.intBitsToFloat(d[2 * stride]) - Float.intBitsToFloat(d[0]);
        float e2y = Float.intBitsToFloat(d[2 * stride + 1]) - Float.intBitsToFloat(d[1]);
        float e2z = Float.intBitsToFloat(d[2 * stride + 2]) - Float.intBitsToFloat(d[2]);
        float nx = java.lang.Math.abs(e1y * e2z - e1z * e2y);
        float ny = java.lang.Math.abs(e1z * e2x - e1x * e2z);
        float nz = java.lang.Math.abs(e1x * e2y - e1y * e2x);
        // Ties go to X first, then Y. For example, a quad whose vertices share one z value has
        // only nz nonzero and returns 2.
        return nx >= ny && nx >= nz ? 0 : ny >= nz ? 1 : 2;
    }

    /**
     * 頂点の揺動重み 0..1。高さ t は 0..1 に丸めて使う。
     * <p>TALL_* は上下の半で連続する重みにする。
     * THIRD_* は帯index + 帯内の高さを / 3 で割り当てる(帯の境目が連続)。</p>
     */
    static float weight(Mode mode, float u, float t, float w) {
        // Clamped first so every height-based branch stays within 0..1 before the final core
        // rounding.
        t = java.lang.Math.max(0, java.lang.Math.min(1, t));
        return switch (mode) {
            // These modes return a constant 1; PLANAR's result is not used because markQuad uses
            // planarCore instead.
            case WHOLE, PLANAR, WATER_WHOLE -> 1;
            case RADIAL -> {
                // For example, the block centre gives r=0, clamped to 0; a point at u=0.9, w=0.5
                // gives r=0.4 and weight 0.35/0.6≈0.583; a corner (r≈0.707) is clamped to 1.
                float r = (float) java.lang.Math.sqrt((u - 0.5f) * (u - 0.5f) + (w - 0.5f) * (w - 0.5f));
                yield java.lang.Math.max(0, java.lang.Math.min(1, (r - 0.05f) / 0.6f));
            }
            // Weight rises linearly from 0 at the block bottom to 1 at its top.
            case GROUND, WATER_GROUND -> t;
            case HANGING -> 1 - t;
            // The halves meet at 0.5: the lower half at t=1 and the upper half at t=0 both give
            // 0.5.
            case TALL_LOWER -> 0.5f * t;
            case TALL_UPPER -> 0.5f + 0.5f * t;
            // Band boundaries match: THIRD_LOW at t=1 and THIRD_MID at t=0 both give 1/3; MID at
            // t=1 and TOP at t=0 both give 2/3.
            case THIRD_LOW -> t / 3f;
            case THIRD_MID -> (1 + t) / 3f;
            case THIRD_TOP -> (2 + t) / 3f;
            // The mirror of the tall pair, with weight growing downward: 0 at the top of the upper
            // half, 0.5 at the seam, 1 at the bottom of the lower half.
            case HANG_LOWER -> 0.5f + 0.5f * (1 - t);
            case HANG_UPPER -> 0.5f * (1 - t);
            // Same formulas as the land tall and third modes; only markQuad's band 53..60 differs,
            // e.g. weight 0.5 gives 53+round(3.5)=57, alpha 198.
            case WATER_LOWER -> 0.5f * t;   // 2 ブロック丈の水草の下半分
            case WATER_UPPER -> 0.5f + 0.5f * t; // 上半分(下から連続)
            case WATER_THIRD_LOW -> t / 3f;     // 3 ブロック丈は帯ごとに割り当て
            case WATER_THIRD_MID -> (1 + t) / 3f;
            case WATER_THIRD_TOP -> (2 + t) / 3f;
        };
    }
}
