/*
 * Renders the overgrown husk block with the faces of the block it mimics. getQuads reads the mimic
 * state from the block entity's model data and resolves it to a Source through a static per-state
 * cache. findSource tries the mimic's block model first, then a 3D item model turned to the
 * block's axis or facing. The borrowed quads come back as a darkened copy of each one, followed by
 * one pattern overlay per quad, placed by block position. With no mimic or nothing to borrow, the
 * wrapped fallback model is used. getParticleIcon takes the same path, and forget() must empty the
 * shared caches on every model rebake.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.logging.LogUtils;
import com.veltera.overgrownvegetation.block.OvergrownHuskBlockEntity;
import com.veltera.overgrownvegetation.data.CoverTable;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.IDynamicBakedModel;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;

/**
 * 腐敗ブロックの模型。覆ったブロックの模型から面を借り、暗くした下地の上に腐敗の紋様を重ねる。
 * 借りられないときは元の模型に戻す。
 */
public class OvergrownHuskModel implements IDynamicBakedModel {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One fixed render-type set that getRenderTypes returns for every state. It uses the same
     * RenderType.m_110457_() that getQuads passes when darkening the base quads.
     */
    private static final ChunkRenderTypeSet RENDER_TYPES =
            ChunkRenderTypeSet.of(RenderType.m_110457_());

    /**
     * Cache of borrow results per mimic state. A missing key means the state has not been probed
     * yet. Optional.empty() records that it has nothing to borrow, so the seven-list probe in
     * findSource is not redone each frame. forget() clears it.
     */
    private static final Map<BlockState, Optional<Source>> SOURCES = new ConcurrentHashMap<>();

    /** 面を借りるときに一度文句を言った模型（同じ模型で何度もログを出さない）。 */
    private static final Map<BakedModel, Boolean> COMPLAINED = new ConcurrentHashMap<>();

    /**
     * The model this one wraps. It supplies the quads when there is no source, plus the transforms
     * and the data-free particle sprite.
     */
    private final BakedModel fallback;

    public OvergrownHuskModel(BakedModel fallback) {
        this.fallback = fallback;
    }

    /** 模型の焼き直しに合わせて借り物の記録を捨てる。 */
    public static void forget() {
        SOURCES.clear();
        COMPLAINED.clear();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
                                    RandomSource rand, ModelData extraData, @Nullable RenderType renderType) {
        BlockState mimic = extraData.get(OvergrownHuskBlockEntity.MIMIC);
        // A missing mimic, or one rejected by the m_60795_ test, skips the cache altogether and
        // goes straight to the fallback.
        Source source = mimic == null || mimic.m_60795_() ? null : source(mimic);
        // The fallback gets ModelData.EMPTY rather than extraData, so the wrapped model never sees
        // the mimic or position entries.
        if (source == null) {
            // 覆い先から面を借りられないときは元の模型に戻す
            return fallback.getQuads(state, side, rand, ModelData.EMPTY, renderType);
        }
        List<BakedQuad> out = source.quads(side, rand);
        // An empty side list is returned as is, so that side gets no darkened base and no overlay
        // either.
        if (out.isEmpty()) return out;
        CoverSprites.Set coverSprites = CoverSprites.current();
        if (coverSprites == null) {
            // 紋様のスプライトがまだ無いときは借りた面をそのまま返す
            return out;
        }
        // Without a position the overlay is placed as if the block sat at 0,0,0, so the pattern
        // still draws but does not vary with location.
        BlockPos pos = extraData.get(OvergrownHuskBlockEntity.POS);
        int px = pos != null ? pos.m_123341_() : 0;
        int py = pos != null ? pos.m_123342_() : 0;
        int pz = pos != null ? pos.m_123343_() : 0;
        CoverTable cover = DesignData.cover();
        // Each borrowed quad yields two output quads, hence double the capacity. For example, 6
        // borrowed quads give 12: first the 6 darkened bases, then the 6 overlays in the same
        // order. When darkened returns null, the original quad is kept in its place.
        List<BakedQuad> quads = new ArrayList<>(out.size() * 2);
        // 土台の全面を暗化してから、その上に紋様を敷く
        for (BakedQuad quad : out) {
            BakedQuad dimmed = CoverQuads.darkened(quad, RenderType.m_110457_(), cover);
            quads.add(dimmed != null ? dimmed : quad);
        }
        for (BakedQuad quad : out) {
            quads.add(CoverQuads.overlay(quad, true, px, py, pz, coverSprites, cover));
        }
        return quads;
    }

    /** {@code null} は「借りる面が無い」を表す。結果は状態ごとに記録する。 */
    @Nullable
    private static Source source(BlockState mimic) {
        // A get followed by a put, not an atomic compute. Two threads can probe the same state at
        // once, and the later put simply overwrites an equal result.
        Optional<Source> cached = SOURCES.get(mimic);
        if (cached == null) {
            cached = Optional.ofNullable(findSource(mimic));
            SOURCES.put(mimic, cached);
        }
        return cached.orElse(null);
    }

    @Nullable
    private static Source findSource(BlockState mimic) {
        // まずブロックモデルに面を聞き、無ければ立体のアイテムモデルに頼む
        BakedModel baked = Minecraft.m_91087_().m_91289_().m_110910_(mimic);
        if (hasQuads(baked, mimic)) {
            return new Source(baked, mimic, null);
        }
        BakedModel item = itemModel(mimic);
        // The item model is accepted only if m_7539_ (isGui3d) holds and it yields quads when
        // asked with a null state. That excludes flat inventory icons.
        if (item != null && item.m_7539_() && hasQuads(item, null)) {
            return new Source(item, null, turnFor(mimic));
        }
        return null;
    }

    @Nullable
    private static BakedModel itemModel(BlockState mimic) {
        // Blocks whose item is Items.f_41852_ have no item model to try, so findSource returns
        // null for them.
        Item item = mimic.m_60734_().m_5456_();
        if (item == Items.f_41852_) return null;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        ModelManager manager = Minecraft.m_91087_().m_91304_();
        // Looks up the "inventory" variant under the item's registry id.
        BakedModel model = manager.m_119422_(new ModelResourceLocation(id, "inventory"));
        // 欠損模型を引き当てた場合は「無かった」に直す
        return model == manager.m_119409_() ? null : model;
    }

    /**
     * アイテムモデルをブロックの置き方（軸・水平の向き）に合わせて回す。回さなくてよいときは {@code null}。
     */
    @Nullable
    private static BlockModelRotation turnFor(BlockState mimic) {
        if (mimic.m_61138_(BlockStateProperties.f_61365_)) {
            // Y-axis blocks already match the upright item model. X and Z axes tip the model onto
            // its side.
            return switch (mimic.m_61143_(BlockStateProperties.f_61365_)) {
                case Y -> null;
                case X -> BlockModelRotation.X90_Y90;
                case Z -> BlockModelRotation.X90_Y0;
            };
        }
        if (mimic.m_61138_(BlockStateProperties.f_61374_)) {
            // The facing's angle is cast to whole degrees and shifted half a turn, since the item
            // model faces north; 0 needs no turn.
            int degrees = ((int) mimic.m_61143_(BlockStateProperties.f_61374_).m_122435_() + 180) % 360;
            return degrees == 0 ? null : BlockModelRotation.m_119153_(0, degrees);
        }
        return null;
    }

    /** 模型が一つでも面を寄越すか。例外を投げたら持たないのと同じ。 */
    private static boolean hasQuads(BakedModel model, @Nullable BlockState mimic) {
        // The seed is reset to 42 before each query so the probe is repeatable. The six sides are
        // tried first, returning on the first non-empty list, and the unculled (null side) list is
        // tried last.
        RandomSource rand = RandomSource.m_216327_();
        for (Direction side : Direction.values()) {
            rand.m_188584_(42);
            if (!borrow(model, mimic, side, rand).isEmpty()) return true;
        }
        rand.m_188584_(42);
        return !borrow(model, mimic, null, rand).isEmpty();
    }

    /**
     * 模型に面を聞く。例外を投げたら空として扱い、模型ごとに一度だけ警告を出す。
     */
    private static List<BakedQuad> borrow(BakedModel model, @Nullable BlockState state,
                                          @Nullable Direction side, RandomSource rand) {
        try {
            return model.getQuads(state, side, rand, ModelData.EMPTY, null);
        } catch (Throwable t) {
            // putIfAbsent returns null only for a model's first failure, so each model warns once
            // until forget() clears the map. For item-model sources the logged state is null.
            if (COMPLAINED.putIfAbsent(model, Boolean.TRUE) == null) {
                LOGGER.warn("覆われたブロックが {} の模型を借りられなかった。苔の立方体で代用する。", state, t);
            }
            return List.of();
        }
    }

    /**
     * 面をブロックの中心の周りに回す。4 頂点の位置と法線だけ書き換え、残る頂点属性はそのまま写す。
     */
    private static List<BakedQuad> rotate(List<BakedQuad> quads, BlockModelRotation turn) {
        // The rotation's transform matrix is applied to every vertex around the block centre.
        Matrix4f matrix = turn.m_6189_().m_252783_();
        List<BakedQuad> out = new ArrayList<>(quads.size());
        Vector4f v = new Vector4f();
        for (BakedQuad quad : quads) {
            int[] vertices = quad.m_111303_();
            int[] rotated = vertices.clone();
            // The stride is the number of ints per vertex, with four vertices assumed. Position
            // sits at offsets 0 to 2 and the packed normal at offset 7.
            int stride = rotated.length / 4;
            for (int i = 0; i < 4; ++i) {
                int at = i * stride;
                // Positions are shifted by -0.5 before the turn and by +0.5 after it, so the quad
                // turns about the block centre. For example, x = 1 becomes 0.5, turns, and is
                // moved back.
                v.set(Float.intBitsToFloat(vertices[at]) - 0.5f,
                        Float.intBitsToFloat(vertices[at + 1]) - 0.5f,
                        Float.intBitsToFloat(vertices[at + 2]) - 0.5f,
                        1f);
                matrix.transform(v);
                rotated[at] = Float.floatToRawIntBits(v.x() + 0.5f);
                rotated[at + 1] = Float.floatToRawIntBits(v.y() + 0.5f);
                rotated[at + 2] = Float.floatToRawIntBits(v.z() + 0.5f);
                // The scratch vector v is reused here, since its position values are no longer
                // needed.
                rotated[at + 7] = rotateNormal(vertices[at + 7], matrix, v);
            }
            // The cull face is turned with the same matrix so culling matches the rotated
            // geometry. Tint index, sprite, shade and ambient occlusion are copied unchanged.
            out.add(new BakedQuad(rotated, quad.m_111305_(),
                    Direction.m_252919_(matrix, quad.m_111306_()),
                    quad.m_173410_(), quad.m_111307_(), quad.hasAmbientOcclusion()));
        }
        return List.copyOf(out);
    }

    /**
     * A normal is three signed bytes scaled by 127. For example, a low byte of 0x7F reads as 1.0,
     * and -1.0 packs back as 0x81. Only the three low bytes are rebuilt.
     */
    private static int rotateNormal(int packed, Matrix4f matrix, Vector4f v) {
        if (packed == 0) return 0; // 法線の無い頂点はそのまま
        v.set((byte) (packed & 0xFF) / 127f,
                (byte) (packed >> 8 & 0xFF) / 127f,
                (byte) (packed >> 16 & 0xFF) / 127f,
                0f);
        matrix.transform(v); // 法線は平行移動させない
        return Math.round(v.x() * 127f) & 0xFF
                | (Math.round(v.y() * 127f) & 0xFF) << 8
                | (Math.round(v.z() * 127f) & 0xFF) << 16;
    }

    /** 面を借りる先の模型と、必要ならその回し方。 */
    private static final class Source {
        private final BakedModel model;
        /** ブロックモデルから借りるときの状態。アイテムモデルなら {@code null}。 */
        @Nullable
        private final BlockState state;
        /** アイテムモデルを回すときの回転。回さないなら {@code null}。 */
        @Nullable
        private final BlockModelRotation turn;
        /** 向きごとに一度だけ回した面の記録。 */
        private final Map<Integer, List<BakedQuad>> turned = new ConcurrentHashMap<>();
        final boolean stable;

        Source(BakedModel model, @Nullable BlockState state, @Nullable BlockModelRotation turn) {
            this.model = model; this.state = state; this.turn = turn;
            this.stable = turn != null;
        }

        List<BakedQuad> quads(@Nullable Direction side, RandomSource rand) {
            // Unturned sources borrow on every call, so state-dependent or random quads stay
            // current.
            if (turn == null) return borrow(model, state, side, rand);
            // Cache key 0 to 5 is the side ordinal and 6 is the unculled list. The first computed
            // list is kept for later calls whatever rand they pass.
            int key = side == null ? 6 : side.ordinal();
            List<BakedQuad> cached = turned.get(key);
            if (cached != null) return cached;
            List<BakedQuad> rotated = rotate(borrow(model, state, side, rand), turn);
            // If another thread stored a list first, its list is returned, so every caller of a
            // key sees the same list.
            List<BakedQuad> raced = turned.putIfAbsent(key, rotated);
            return raced != null ? raced : rotated;
        }

        TextureAtlasSprite particle() {
            return model.getParticleIcon(ModelData.EMPTY);
        }
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource rand, ModelData modelData) {
        return RENDER_TYPES;
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        // 壊したときの欠片は借りた模型の粒子スプライト。取れなければ元の模型のもの
        BlockState mimic = data.get(OvergrownHuskBlockEntity.MIMIC);
        // Uses the same mimic lookup and cache as getQuads, so both agree on whether there is a
        // source.
        Source source = mimic == null || mimic.m_60795_() ? null : source(mimic);
        if (source != null) {
            try {
                return source.particle();
            } catch (Throwable t) {
                // 借りた模型が例外を投げたら元の模型に戻す
            }
        }
        return fallback.getParticleIcon(ModelData.EMPTY);
    }

    @Override
    public boolean m_7541_() { // useAmbientOcclusion
        return true;
    }

    @Override
    public boolean m_7539_() { // isGui3d
        return true;
    }

    @Override
    public boolean m_7547_() { // usesBlockLight
        return true;
    }

    @Override
    public boolean m_7521_() { // isCustomRenderer
        return false;
    }

    @Override
    public TextureAtlasSprite m_6160_() { // getParticleIcon
        // The data-free particle query has no mimic to consult, so it always uses the fallback's
        // sprite.
        return fallback.m_6160_();
    }

    @Override
    public ItemOverrides m_7343_() { // getOverrides
        // Uses the empty overrides constant, so item stacks never switch models.
        return ItemOverrides.f_111734_;
    }

    @Override
    public ItemTransforms m_7442_() { // getTransforms
        // Display transforms come from the wrapped model, so the item is held and shown as the
        // original husk model is.
        return fallback.m_7442_();
    }
}
