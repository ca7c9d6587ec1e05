/*
 * Replaces the baked models of covered blocks and their items with wrappers. These wrappers draw
 * the underlying vanilla model's quads followed by layer quads built by OvergrownLayerQuads. The
 * wrappers are installed once per model bake in onModifyBakingResult. At render time, each
 * getQuads call fetches the base quads and passes them to dress. For base models that reuse their
 * quad lists, DressedLists caches the combined list per base list, keyed weakly by identity, and
 * drops the whole cache when the layer sprite changes.
 */
package com.veltera.overgrownvegetation.client;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerField;
import com.veltera.overgrownvegetation.covered.CoveredBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;

/**
 * 覆われたブロックに被せる表面の層の描き方です。
 *
 * <p>元のブロックの模型 (vanilla state) を底にして、その上に被せる層の面を重ねて描きます。
 * 層の面の作り方は{@link OvergrownLayerQuads}を参照してください。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CoveredBlockModels {

    /**
     * Covered blocks are drawn only in the cutout-mipped layer. The base quads move into that
     * layer together with the overlay, because getQuads answers no other layer.
     */
    private static final ChunkRenderTypeSet RENDER_TYPES = ChunkRenderTypeSet.of(RenderType.cutoutMipped());

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        Map<ResourceLocation, BakedModel> models = event.getModels();
        // Number of block states replaced, and number of states or items left with their existing
        // model. Both counts are only logged.
        int wrapped = 0;
        int missed = 0;

        // 元の模型が見つからないものは差し替えずに数えるだけにする
        for (CoveredBlocks.Entry entry : CoveredBlocks.entries()) {
            // Each block state gets its own wrapper, so the vanilla state that matches it is used
            // as the base.
            for (BlockState state : entry.block().get().getStateDefinition().getPossibleStates()) {
                // その状態に対応する元のブロックの状態を底にする
                BlockState base = CoveredBlocks.vanillaState(state);
                BakedModel baseModel = models.get(BlockModelShaper.stateToModelLocation(base));
                // If the base model is missing, the covered state keeps whatever model it already
                // had, and the miss is only counted.
                if (baseModel == null) {
                    missed++;
                    continue;
                }
                models.put(BlockModelShaper.stateToModelLocation(state), new CoveredBlock(baseModel, base));
                wrapped++;
            }

            // The vanilla item's inventory model is wrapped, but the result is stored under the
            // covered item's id.
            BakedModel itemBase = models.get(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(entry.vanilla().asItem())));
            if (itemBase != null) {
                // 平らなアイテム模型や立方体でないブロックでは層を形に合わせて切り抜く
                boolean mask = !itemBase.isGui3d() || !OvergrownLayerField.isPlainCube(entry.vanilla().defaultBlockState());
                models.put(ModelResourceLocation.inventory(entry.item().getId()), new CoveredItem(itemBase, mask));
            } else {
                missed++;
            }
        }
        if (missed > 0) {
            OvergrownVegetation.LOGGER.warn("覆われたブロック: 元の模型が見つからないものが {} 件(仮の模型のまま)", missed);
        }
        OvergrownVegetation.LOGGER.debug("覆われたブロック: {} 状態の模型を差し替えた", wrapped);
    }

    /**
     * 元の面のリストに層の面を足したリストを返す。元のリストが使い回される模型ではキャッシュを使う。
     */
    private static List<BakedQuad> dress(List<BakedQuad> base, boolean mask, boolean stableLists) {
        // An empty face list gets no layer, so sides that have no faces stay empty.
        if (base.isEmpty()) return base;
        // Lists from stable models are looked up in the cache; lists from other models are
        // combined afresh on each call.
        if (stableLists) return DressedLists.of(base, mask, true);
        List<BakedQuad> out = new ArrayList<>(base.size() * 2);
        out.addAll(base);
        OvergrownLayerQuads.dressAll(base, mask, true, out);
        return out;
    }

    /**
     * 元の面のリストごとに、層を足したリストを覚えておく。キーは弱参照で、層のスプライトが変われば作り直す。
     */
    static final class DressedLists {
        /**
         * A cached result: the base size and the combined list, whose first baseSize entries are
         * the base quads themselves.
         */
        private record Dressed(int baseSize, List<BakedQuad> quads) {
            // 元のリストの中身が覚えたときと同じ面か (同一性で比べる)
            boolean matches(List<BakedQuad> base) {
                // The weak-key map finds entries by list identity. This recheck confirms that the
                // same list object still holds the same quad objects; if its contents have
                // changed, the entry is rebuilt.
                if (base.size() != baseSize) return false;
                for (int i = 0; i < baseSize; i++) {
                    if (quads.get(i) != base.get(i)) return false;
                }
                return true;
            }
        }

        /**
         * One cache generation: the sprite it was built for, plus one map for each combination of
         * mask and flush.
         */
        private static final class Tables {
            final TextureAtlasSprite sprite;
            final Map<List<BakedQuad>, Dressed> plain;
            final Map<List<BakedQuad>, Dressed> masked;
            final Map<List<BakedQuad>, Dressed> plainFlush;
            final Map<List<BakedQuad>, Dressed> maskedFlush;

            Tables(TextureAtlasSprite sprite, Map<List<BakedQuad>, Dressed> plain,
                   Map<List<BakedQuad>, Dressed> masked, Map<List<BakedQuad>, Dressed> plainFlush,
                   Map<List<BakedQuad>, Dressed> maskedFlush) {
                this.sprite = sprite;
                this.plain = plain;
                this.masked = masked;
                this.plainFlush = plainFlush;
                this.maskedFlush = maskedFlush;
            }
        }

        /**
         * Replaced as a whole when the sprite changes, so all old entries are discarded together.
         * It is volatile so that a swap made on one thread is seen by others.
         */
        private static volatile Tables tables;

        private DressedLists() {}

        /** 同じ面のリストを使い回す模型か。 */
        static boolean stableLists(BakedModel base) {
            // Only an exact class match counts as stable; subclasses and every other model type
            // count as not stable.
            Class<?> cls = base.getClass();
            return cls == SimpleBakedModel.class || cls == WeightedBakedModel.class;
        }

        static List<BakedQuad> of(List<BakedQuad> base, boolean mask, boolean flush) {
            if (base.isEmpty()) return base;
            Map<List<BakedQuad>, Dressed> table = table(mask, flush);
            // A miss, or a hit whose contents no longer match, builds a new entry and stores it
            // over the old one.
            Dressed hit = table.get(base);
            if (hit != null && hit.matches(base)) return hit.quads();

            List<BakedQuad> out = new ArrayList<>(base.size() * 2);
            out.addAll(base);
            OvergrownLayerQuads.dressAll(base, mask, flush, out);
            // List.copyOf makes the cached list immutable, so callers who share it cannot change
            // it.
            Dressed created = new Dressed(base.size(), List.copyOf(out));
            table.put(base, created);
            return created.quads();
        }

        private static Map<List<BakedQuad>, Dressed> table(boolean mask, boolean flush) {
            // スプライトが変わったら (資源の再読み込み) 覚えた結果を捨てる
            TextureAtlasSprite sprite = OvergrownLayerQuads.sprite();
            Tables current = tables;
            // The sprite is compared by identity. The first call, or a new sprite after a resource
            // reload, starts four empty maps.
            if (current == null || current.sprite != sprite) {
                current = new Tables(sprite, weakListMap(), weakListMap(), weakListMap(), weakListMap());
                tables = current;
            }
            if (flush) return mask ? current.maskedFlush : current.plainFlush;
            return mask ? current.masked : current.plain;
        }

        private static Map<List<BakedQuad>, Dressed> weakListMap() {
            // Guava weak keys compare by identity and let an entry go once nothing else references
            // its base list.
            return new MapMaker().weakKeys().makeMap();
        }
    }

    // 覆われたブロックの模型
    private static final class CoveredBlock extends BakedModelWrapper<BakedModel> {
        /**
         * The vanilla state that base quads and ambient occlusion are requested for, used in place
         * of the covered state passed in.
         */
        private final BlockState vanilla;
        private final boolean mask;
        private final boolean stableLists;

        CoveredBlock(BakedModel base, BlockState vanilla) {
            super(base);
            this.vanilla = vanilla;
            // The layer is clipped to the shape unless the vanilla block is a plain cube.
            this.mask = !OvergrownLayerField.isPlainCube(vanilla);
            this.stableLists = DressedLists.stableLists(base);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            // Routes the three-argument form through the full form, so both use the layer filter
            // and the dressing.
            return getQuads(state, side, random, ModelData.EMPTY, null);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random,
                                        ModelData data, @Nullable RenderType layer) {
            // A null layer asks for every quad. Any layer other than cutout mipped gets none, so
            // the block is drawn in one pass only.
            if (layer != null && !RENDER_TYPES.contains(layer)) return List.of();
            // 底の面は元のブロックの状態で、空の模型データを渡して取り出す
            return dress(originalModel.getQuads(vanilla, side, random, ModelData.EMPTY, null), mask, stableLists);
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData data) {
            // Fixed regardless of state and data, which matches the filter in getQuads.
            return RENDER_TYPES;
        }

        @Override
        public boolean useAmbientOcclusion(BlockState state, RenderType layer) {
            return originalModel.useAmbientOcclusion(vanilla, layer);
        }
    }

    // 覆われたブロックのアイテム模型
    private static final class CoveredItem extends BakedModelWrapper<BakedModel> {
        /**
         * Items are drawn with the cutout block sheet render type.
         */
        private static final List<RenderType> ITEM_RENDER_TYPES = List.of(Sheets.cutoutBlockSheet());

        private final boolean mask;
        private final boolean stableLists;

        CoveredItem(BakedModel base, boolean mask) {
            super(base);
            this.mask = mask;
            this.stableLists = DressedLists.stableLists(base);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return dress(originalModel.getQuads(state, side, random), mask, stableLists);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData modelData, @Nullable RenderType renderType) {
            // The same dressing as the block form, but it uses the caller's state and model data
            // instead of a vanilla state.
            return dress(originalModel.getQuads(state, side, random, modelData, null), mask, stableLists);
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack itemStack, boolean fabulous) {
            return ITEM_RENDER_TYPES;
        }

        public List<BakedModel> getRenderPasses(ItemStack itemStack, boolean fabulous) {
            // Returning only this wrapper leaves a single pass, and its quads include the layer.
            return List.of(this);
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext transformType, PoseStack poseStack, boolean applyLeftHandTransform) {
            // 変換は元の模型に任せ、描くのはこの模型にする
            originalModel.applyTransform(transformType, poseStack, applyLeftHandTransform);
            return this;
        }

        @Override
        public ItemOverrides getOverrides() {
            // With no overrides, the stack never resolves to another model that would lack the
            // layer.
            return ItemOverrides.EMPTY;
        }
    }

    private CoveredBlockModels() {}
}
