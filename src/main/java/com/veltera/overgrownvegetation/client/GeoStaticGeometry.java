/*
 * Turns a GeckoLib geometry file into a static block model at bake time, taking its options from
 * model JSON through Loader. bake has three paths: a lighter mesh gives a RandomBoneGroupModel
 * with the full quads and the light quads as the one alternative; bone groups give combinations of
 * grouped bones; otherwise one SimpleBakedModel is built, without the skipped bones at REDUCED.
 * Bones are walked recursively through bakeBone, bakeCube and bakeQuad on one PoseStack, and each
 * face is also turned by the model state around the block centre. Parsed trees are cached in
 * PARSED_GEO until two model events clear it, and the static detail flags are shared by every
 * instance and set by bake and applyDetailChange.
 */
package com.veltera.overgrownvegetation.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.math.Transformation;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.CurledFernDetail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.RenderTypeGroup;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.geometry.IGeometryBakingContext;
import net.minecraftforge.client.model.geometry.IGeometryLoader;
import net.minecraftforge.client.model.geometry.IUnbakedGeometry;
import net.minecraftforge.client.model.pipeline.QuadBakingVertexConsumer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * GeckoLib の GeoModel を静的な BakedModel に焼き込むジオメトリ。
 * シダ等の巻きの詳細度に応じて焼く面を切り替える。
 */
public final class GeoStaticGeometry implements IUnbakedGeometry<GeoStaticGeometry> {
    /**
     * Loader identifier built from the path geo_static with OvergrownVegetation.id.
     */
    public static final ResourceLocation LOADER_ID = OvergrownVegetation.id("geo_static");

    /**
     * Moves UV edges inward before pixel rounding, so a UV that lands exactly on a pixel border
     * does not pull in the neighbouring pixel.
     */
    private static final float UV_EPSILON = 0.0001f;
    /**
     * Smallest extent per axis, inflate included, that hasThicknessOnEveryAxis still counts as
     * solid.
     */
    private static final double SOLID_EPSILON = 0.0001;

    /** 直近の焼き込みに使った詳細度。*/
    private static volatile CurledFernDetail lastBakedDetail = null;

    /** 現在の詳細度が FULL か。*/
    private static volatile boolean showAllFronds = false;

    /** 面数のログを初回だけ出すフラグ。*/
    private static volatile boolean loggedReducedGeo = false;

    /**
     * Geometry baked on every path, and the source of both the bone groups and the skipped bones.
     */
    private final ResourceLocation geoLocation;
    /** 軽いメッシュ。詳細度に依らず常に焼く。*/
    @Nullable
    private final ResourceLocation reducedGeoLocation;
    /**
     * Uniform scale applied after the half-block offset; a value of 1.0 is not applied at all.
     */
    private final float scale;
    private final float yRotationDegrees;
    /** REDUCED で除外するボーン。*/
    private final Set<String> reducedSkipBones;
    /**
     * Each inner list is one group, and a combination keeps exactly one bone from it; Loader
     * passes them in JSON order with empty groups removed.
     */
    private final List<List<String>> reducedBoneGroups;

    /**
     * Stores the collections as given; Loader always passes unmodifiable copies.
     */
    private GeoStaticGeometry(ResourceLocation geoLocation, float scale, float yRotationDegrees,
            Set<String> reducedSkipBones, List<List<String>> reducedBoneGroups,
            @Nullable ResourceLocation reducedGeoLocation) {
        this.geoLocation = geoLocation;
        this.reducedGeoLocation = reducedGeoLocation;
        this.scale = scale;
        this.yRotationDegrees = yRotationDegrees;
        this.reducedSkipBones = reducedSkipBones;
        this.reducedBoneGroups = reducedBoneGroups;
    }

    /**
     * Reads the geometry options from a model JSON object; it holds no state, so one INSTANCE
     * serves every model.
     */
    public static final class Loader implements IGeometryLoader<GeoStaticGeometry> {
        public static final Loader INSTANCE = new Loader();

        private Loader() {
        }

        @Override
        public GeoStaticGeometry read(JsonObject object, JsonDeserializationContext context)
                throws JsonParseException {
            // geo is required, while scale falls back to 1 and y_rotation to 0 when absent.
            ResourceLocation geo = ResourceLocation.parse(GsonHelper.m_13906_(object, "geo"));
            float scale = GsonHelper.m_13820_(object, "scale", 1.0f);
            float yRotationDegrees = GsonHelper.m_13820_(object, "y_rotation", 0.0f);
            // The LinkedHashSet drops duplicate bone names before they are copied into an
            // immutable set.
            LinkedHashSet<String> skipSet = new LinkedHashSet<>();
            JsonArray skipList = GsonHelper.m_13832_(object, "reduced_skip_bones", null);
            if (skipList != null) {
                for (int i = 0; i < skipList.size(); i++) {
                    skipSet.add(GsonHelper.m_13805_(skipList.get(i), "reduced_skip_bones[" + i + "]"));
                }
            }
            List<List<String>> groups = new ArrayList<>();
            JsonArray groupArray = GsonHelper.m_13832_(object, "reduced_bone_groups", null);
            if (groupArray != null) {
                for (int i = 0; i < groupArray.size(); i++) {
                    String path = "reduced_bone_groups[" + i + "]";
                    // Every group must itself be an array; the path string names the element being
                    // read, such as reduced_bone_groups[2][0].
                    JsonArray group = GsonHelper.m_13924_(groupArray.get(i), path);
                    List<String> names = new ArrayList<>(group.size());
                    for (int j = 0; j < group.size(); j++) {
                        names.add(GsonHelper.m_13805_(group.get(j), path + "[" + j + "]"));
                    }
                    // Empty groups are dropped here, so bakeGroupCombos never sees them.
                    if (!names.isEmpty()) {
                        groups.add(List.copyOf(names));
                    }
                }
            }
            // reduced_geo is optional; when it is null, reducedGeoLocation stays unset and bake
            // skips the lighter-mesh path.
            String reducedGeo = GsonHelper.m_13851_(object, "reduced_geo", null);
            return new GeoStaticGeometry(geo, scale, yRotationDegrees, Set.copyOf(skipSet),
                    List.copyOf(groups),
                    reducedGeo == null ? null : ResourceLocation.parse(reducedGeo));
        }
    }

    /** シダ等の巻きの詳細度。*/
    public static CurledFernDetail detail() {
        // Reads VisualQuality on every call, so bake and applyDetailChange always see the live
        // setting.
        return VisualQuality.curledFern();
    }

    /**
     * 詳細度が直近の焼き込みから変わっていれば、フラグを更新してチャンクを再構築させる。
     */
    public static void applyDetailChange() {
        // Before the first bake the stored level is null, so nothing happens; an unchanged level
        // returns early as well.
        CurledFernDetail previous = lastBakedDetail;
        CurledFernDetail next = detail();
        if (previous == null || previous == next) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a client instance the flags stay untouched, so a later call sees the same
        // difference and tries again.
        if (minecraft == null) {
            return;
        }
        // The flags change at once on the calling thread; the refresh call is queued through
        // execute and is skipped if f_91060_ is null when it runs.
        showAllFronds = next == CurledFernDetail.FULL;
        lastBakedDetail = next;
        minecraft.execute(() -> {
            if (minecraft.f_91060_ != null) {
                minecraft.f_91060_.m_109818_();
            }
        });
    }

    /** 現在の詳細度が FULL か。*/
    public static boolean showAllFronds() {
        return showAllFronds;
    }

    @Override
    public BakedModel bake(IGeometryBakingContext context, ModelBaker baker,
            Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelState,
            ItemOverrides overrides, ResourceLocation modelLocation) {
        // Recording the level here stops applyDetailChange from refreshing for the level these
        // models were just baked with.
        CurledFernDetail detail = detail();
        lastBakedDetail = detail;
        showAllFronds = detail == CurledFernDetail.FULL;

        // The texture material is required; the particle sprite falls back to it when the model
        // defines none.
        TextureAtlasSprite sprite = spriteGetter.apply(context.getMaterial("texture"));
        TextureAtlasSprite particleSprite = context.hasMaterial("particle")
                ? spriteGetter.apply(context.getMaterial("particle"))
                : sprite;

        Transformation transformation = modelState.m_6189_();
        boolean ambientOcclusion = context.useAmbientOcclusion();

        PoseStack poseStack = new PoseStack();
        // The pose starts at the offset 0.5, 0, 0.5 and adds the scale and the Y rotation only
        // when they differ from 1 and 0; every bone is baked beneath it.
        poseStack.m_85837_(0.5, 0.0, 0.5);
        if (this.scale != 1.0f) {
            poseStack.m_85841_(this.scale, this.scale, this.scale);
        }
        if (this.yRotationDegrees != 0.0f) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(this.yRotationDegrees));
        }

        // Without a render type hint the model is built with RenderTypeGroup.EMPTY.
        ResourceLocation renderTypeHint = context.getRenderTypeHint();
        RenderTypeGroup renderType = renderTypeHint != null
                ? context.getRenderType(renderTypeHint)
                : RenderTypeGroup.EMPTY;

        // 軽いメッシュがあれば、立体と軽い形を 1 個の combo として渡すモデルにする。
        if (this.reducedGeoLocation != null) {
            List<BakedQuad> fullQuads = new ArrayList<>();
            // Both meshes are baked whole, with no skip set and no sinks.
            bakeAllBones(this.geoLocation, poseStack, sprite, transformation,
                    ambientOcclusion, Set.of(), Map.of(), fullQuads);
            List<BakedQuad> reducedQuads = new ArrayList<>();
            bakeAllBones(this.reducedGeoLocation, poseStack, sprite, transformation,
                    ambientOcclusion, Set.of(), Map.of(), reducedQuads);
            // The flag is static, so only the first model with a lighter mesh in the running game
            // logs its counts.
            if (!loggedReducedGeo) {
                loggedReducedGeo = true;
                OvergrownVegetation.LOGGER.info("巻きシダの面の数: 立体 {} 面・軽い形 {} 面({})",
                        fullQuads.size(), reducedQuads.size(), this.reducedGeoLocation);
            }
            // If the lighter mesh yields no quads, baking falls through to the group and plain
            // paths as if reduced_geo were absent.
            if (!reducedQuads.isEmpty()) {
                return new RandomBoneGroupModel(
                        buildSimple(context, overrides, particleSprite, renderType, fullQuads),
                        List.copyOf(fullQuads), List.of(List.copyOf(reducedQuads)));
            }
        }

        if (!this.reducedBoneGroups.isEmpty()) {
            GroupBake groups = this.bakeGroupCombos(poseStack, sprite, transformation, ambientOcclusion);
            if (groups != null) {
                // Several combinations go to RandomBoneGroupModel; its fallback SimpleBakedModel
                // and its full list both use the complete set of faces.
                if (groups.combos().size() > 1) {
                    return new RandomBoneGroupModel(
                            buildSimple(context, overrides, particleSprite, renderType, groups.allFronds()),
                            groups.allFronds(), groups.combos());
                }
                // combo が 1 個なら、FULL では全フロンド、それ以外ではその combo を焼く。
                return buildSimple(context, overrides, particleSprite, renderType,
                        detail == CurledFernDetail.FULL
                                ? groups.allFronds() : groups.combos().get(0));
            }
        }

        List<BakedQuad> quads = new ArrayList<>();
        // Only REDUCED drops the skipped bones; every other level bakes the whole tree.
        Set<String> skip = detail == CurledFernDetail.REDUCED ? this.reducedSkipBones : Set.of();
        bakeAllBones(this.geoLocation, poseStack, sprite, transformation, ambientOcclusion, skip, Map.of(), quads);
        return buildSimple(context, overrides, particleSprite, renderType, quads);
    }

    /**
     * Uses the context's lighting, GUI and transform settings, and adds the quads in list order
     * with the given particle sprite.
     */
    private static BakedModel buildSimple(IGeometryBakingContext context, ItemOverrides overrides,
            TextureAtlasSprite particleSprite, RenderTypeGroup renderType, List<BakedQuad> quads) {
        SimpleBakedModel.Builder builder = new SimpleBakedModel.Builder(
                context.useAmbientOcclusion(), context.useBlockLight(), context.isGui3d(),
                context.getTransforms(), overrides).m_119528_(particleSprite);
        for (BakedQuad quad : quads) {
            builder.m_119526_(quad);
        }
        return builder.build(renderType);
    }

    /**
     * Walks each top-level bone of the cached tree; skip and sinks pass down unchanged, so empty
     * ones bake every face into outQuads.
     */
    private void bakeAllBones(ResourceLocation geo, PoseStack poseStack, TextureAtlasSprite sprite,
            Transformation transformation, boolean ambientOcclusion,
            Set<String> skip, Map<String, List<BakedQuad>> sinks, List<BakedQuad> outQuads) {
        software.bernie.geckolib.cache.object.BakedGeoModel tree = loadGeoModel(geo);
        for (GeoBone bone : tree.topLevelBones()) {
            bakeBone(poseStack, bone, sprite, transformation, ambientOcclusion, skip, sinks, outQuads);
        }
    }

    /** グループ外の全面に全フロンドを足した面と、グループごとの組み合わせ。*/
    private record GroupBake(List<BakedQuad> allFronds, List<List<BakedQuad>> combos) {
    }

    /**
     * 空でない各グループからボーンを 1 本ずつ選ぶ組み合わせを焼く。
     * 空でないグループがなければ null。
     */
    @Nullable
    private GroupBake bakeGroupCombos(PoseStack poseStack, TextureAtlasSprite sprite,
            Transformation transformation, boolean ambientOcclusion) {
        // One empty list per grouped bone name; bakeBone diverts each named bone's faces into its
        // list, so allFronds ends up holding only the faces outside every group.
        Map<String, List<BakedQuad>> sinks = new LinkedHashMap<>();
        for (List<String> group : this.reducedBoneGroups) {
            for (String name : group) {
                sinks.put(name, new ArrayList<>());
            }
        }

        List<BakedQuad> allFronds = new ArrayList<>();
        bakeAllBones(this.geoLocation, poseStack, sprite, transformation,
                ambientOcclusion, Set.of(), sinks, allFronds);

        // グループ外の面を基底に、グループごとの選択の直積を展開する。
        List<List<BakedQuad>> combos = new ArrayList<>();
        // Expansion starts from one combination, the ungrouped faces.
        combos.add(allFronds);
        int nonEmpty = 0;
        for (List<String> group : this.reducedBoneGroups) {
            List<String> entries = new ArrayList<>();
            for (String name : group) {
                // Names whose bone produced no faces, including names absent from the geometry,
                // are not offered as choices.
                if (!sinks.get(name).isEmpty()) {
                    entries.add(name);
                }
            }
            if (entries.isEmpty()) {
                continue; // 面のないグループは組み合わせに加えない
            }
            nonEmpty++;
            // Each group multiplies the count: groups [a, b] and [c] with faces everywhere give
            // base+a and base+b, then base+a+c and base+b+c, so two combinations.
            List<List<BakedQuad>> next = new ArrayList<>(combos.size() * entries.size());
            for (List<BakedQuad> base : combos) {
                for (String entry : entries) {
                    List<BakedQuad> merged = new ArrayList<>(base.size() + sinks.get(entry).size());
                    merged.addAll(base);
                    merged.addAll(sinks.get(entry));
                    next.add(merged);
                }
            }
            combos = next;
        }
        // Returning null makes bake fall back to the plain path.
        if (nonEmpty == 0) {
            return null;
        }
        List<List<BakedQuad>> immutable = new ArrayList<>(combos.size());
        for (List<BakedQuad> combo : combos) {
            immutable.add(List.copyOf(combo));
        }
        // The full set is the ungrouped faces followed by every sink's faces, in the order the
        // names were first added.
        List<BakedQuad> all = new ArrayList<>(allFronds);
        for (List<BakedQuad> fronds : sinks.values()) {
            all.addAll(fronds);
        }
        return new GroupBake(List.copyOf(all), immutable);
    }

    /** パース済みの GeoModel のキャッシュ。*/
    private static final java.util.Map<ResourceLocation, software.bernie.geckolib.cache.object.BakedGeoModel> PARSED_GEO =
            new java.util.concurrent.ConcurrentHashMap<>();

    private static software.bernie.geckolib.cache.object.BakedGeoModel loadGeoModel(
            ResourceLocation geo) {
        // The file is read with FileLoader and built by the namespace's BakedModelFactory only on
        // a cache miss; later bakes of the same location reuse the tree.
        var cached = PARSED_GEO.get(geo);
        if (cached != null) {
            return cached;
        }
        var model = software.bernie.geckolib.loading.FileLoader
                .loadModelFile(geo, Minecraft.m_91087_().m_91098_());
        var baked = software.bernie.geckolib.loading.object.BakedModelFactory
                .getForNamespace(geo.m_135827_())
                .constructGeoModel(software.bernie.geckolib.loading.object.GeometryTree
                        .fromModel(model));
        PARSED_GEO.put(geo, baked);
        return baked;
    }

    /**
     * モデルの追加登録時と焼き込み結果の変更時にパース済みモデルを捨てる。
     */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class ParsedGeoLifecycle {
        private ParsedGeoLifecycle() {
        }

        /**
         * Clearing at both events drops trees parsed from earlier resources, so the next bake
         * reads the geometry files again.
         */
        @SubscribeEvent
        public static void onRegisterAdditional(ModelEvent.RegisterAdditional event) {
            PARSED_GEO.clear();
        }

        @SubscribeEvent
        public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
            PARSED_GEO.clear();
        }
    }

    /**
     * ボーンを再帰的に焼く。sinks に名前のあるボーンは、その配下の面をそのリストへ集める。
     */
    private static void bakeBone(PoseStack poseStack, GeoBone bone, TextureAtlasSprite sprite,
            Transformation transformation, boolean ambientOcclusion,
            Set<String> skip, Map<String, List<BakedQuad>> sinks, List<BakedQuad> outQuads) {
        // A skipped bone returns before the pose is pushed, which drops its cubes and every
        // descendant.
        if (skip.contains(bone.getName())) {
            return;
        }
        // A bone listed in sinks redirects its own faces, and through the recursive call its
        // descendants' faces too, unless a descendant has its own entry.
        List<BakedQuad> target = sinks.get(bone.getName());
        if (target != null) {
            outQuads = target;
        }
        // The push here and the pop at the end keep each bone's transform from leaking into its
        // siblings.
        poseStack.m_85836_();
        software.bernie.geckolib.util.RenderUtils.prepMatrixForBone(poseStack, bone);
        // A hidden bone leaves out only its own cubes; its children are still baked unless it also
        // hides them.
        if (!bone.isHidden()) {
            for (GeoCube cube : bone.getCubes()) {
                bakeCube(poseStack, cube, sprite, transformation, ambientOcclusion, outQuads);
            }
        }
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                bakeBone(poseStack, child, sprite, transformation, ambientOcclusion, skip, sinks, outQuads);
            }
        }
        poseStack.m_85849_();
    }

    /**
     * 透明な面を捨てて箱を焼く。閉じた立体でなければ裏面も焼く。
     */
    private static void bakeCube(PoseStack poseStack, GeoCube cube, TextureAtlasSprite sprite,
            Transformation transformation, boolean ambientOcclusion, List<BakedQuad> outQuads) {
        List<GeoQuad> quads = new ArrayList<>(6);
        for (GeoQuad quad : cube.quads()) {
            // Null faces and faces whose UV area holds only transparent pixels are dropped before
            // anything is transformed.
            if (quad != null && !isFaceInvisible(quad, sprite)) {
                quads.add(quad);
            }
        }
        if (quads.isEmpty()) {
            return;
        }
        // 6 面すべてが見えて全軸に厚みがあれば、裏面は要らない。
        boolean visuallyClosed = quads.size() == 6 && hasThicknessOnEveryAxis(cube);
        poseStack.m_85836_();
        // Translating to the pivot, rotating and translating back turns the cube about its own
        // pivot, on top of the bone transform.
        software.bernie.geckolib.util.RenderUtils.translateToPivotPoint(poseStack, cube);
        software.bernie.geckolib.util.RenderUtils.rotateMatrixAroundCube(poseStack, cube);
        software.bernie.geckolib.util.RenderUtils.translateAwayFromPivotPoint(poseStack, cube);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        for (GeoQuad quad : quads) {
            // Both vectors go through the pose's normal matrix; the normal may be corrected for
            // flat cubes, while the outward vector later decides the winding.
            Vector3f bakedNormal = normal.transform(new Vector3f(quad.normal()));
            software.bernie.geckolib.util.RenderUtils.fixInvertedFlatCube(cube, bakedNormal);
            Vector3f outward = normal.transform(new Vector3f(quad.direction().m_253071_()));
            bakeQuad(quad, pose, bakedNormal, outward, sprite, transformation,
                    ambientOcclusion, !visuallyClosed, outQuads);
        }
        poseStack.m_85849_();
    }

    private static boolean hasThicknessOnEveryAxis(GeoCube cube) {
        // Inflate grows both sides, so it counts twice per axis; a negative inflate can shrink an
        // axis below SOLID_EPSILON.
        double width = cube.size().m_7096_() + 2.0 * cube.inflate();
        double height = cube.size().m_7098_() + 2.0 * cube.inflate();
        double depth = cube.size().m_7094_() + 2.0 * cube.inflate();
        return width > SOLID_EPSILON && height > SOLID_EPSILON && depth > SOLID_EPSILON;
    }

    /**
     * 面の UV 範囲が 1 ピクセルも覆わないか、覆うピクセルがすべて透明か。
     */
    private static boolean isFaceInvisible(GeoQuad quad, TextureAtlasSprite sprite) {
        // Bounds start at the extreme floats, so the first vertex sets them.
        float u0 = Float.MAX_VALUE;
        float u1 = -Float.MAX_VALUE;
        float v0 = Float.MAX_VALUE;
        float v1 = -Float.MAX_VALUE;
        for (GeoVertex vertex : quad.vertices()) {
            u0 = Math.min(u0, vertex.texU());
            u1 = Math.max(u1, vertex.texU());
            v0 = Math.min(v0, vertex.texV());
            v1 = Math.max(v1, vertex.texV());
        }
        SpriteContents contents = sprite.m_245424_();
        int width = contents.m_246492_();
        int height = contents.m_245330_();
        // UV bounds are scaled to sprite pixels, moved inward by UV_EPSILON and clamped; right and
        // bottom may clamp to -1, and right < left or bottom < top marks a range with no whole
        // pixel.
        int left = Mth.m_14045_(Mth.m_14143_(u0 * width + UV_EPSILON), 0, width - 1);
        int right = Mth.m_14045_(Mth.m_14167_(u1 * width - UV_EPSILON) - 1, -1, width - 1);
        int top = Mth.m_14045_(Mth.m_14143_(v0 * height + UV_EPSILON), 0, height - 1);
        int bottom = Mth.m_14045_(Mth.m_14167_(v1 * height - UV_EPSILON) - 1, -1, height - 1);
        if (right < left || bottom < top) {
            return true;
        }
        // Any pixel that fails the per-pixel check, called with 0 as its first argument, keeps the
        // face; only a range that passes everywhere hides it.
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (!contents.m_245970_(0, x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void bakeQuad(GeoQuad quad, Matrix4f pose, Vector3f normal, Vector3f direction,
            TextureAtlasSprite sprite, Transformation transformation,
            boolean ambientOcclusion, boolean includeBackFace, List<BakedQuad> outQuads) {
        GeoVertex[] vertices = quad.vertices();
        Vector3f[] positions = new Vector3f[4];
        float[] u = new float[4];
        float[] v = new float[4];
        // Each vertex moves by the bone and cube pose, then by the model state around the block
        // centre; the UVs are kept as they are.
        for (int i = 0; i < 4; i++) {
            Vector3f position = new Vector3f(vertices[i].position());
            pose.transformPosition(position);
            applyStateRotation(position, transformation);
            positions[i] = position;
            u[i] = vertices[i].texU();
            v[i] = vertices[i].texV();
        }

        // 退化した面は捨てる
        Vector3f face = new Vector3f(positions[2]).sub(positions[0])
                .cross(new Vector3f(positions[3]).sub(positions[1]));
        if (face.lengthSquared() < 1.0e-10f) {
            return;
        }

        // 状態回転を法線と面の向きにも適用し、面の向きに合わせて頂点の順を決める。
        Matrix3f normalMatrix = transformation.getNormalMatrix();
        Vector3f transformedNormal = normalMatrix.transform(new Vector3f(normal)).normalize();
        Vector3f transformedDirection = normalMatrix.transform(new Vector3f(direction));
        // If the diagonal normal points against the transformed outward direction, the order 0, 3,
        // 2, 1 makes the front side face outward; the back face always uses the other order.
        boolean flipWinding = face.dot(transformedDirection) < 0.0f;
        int[] forward = flipWinding ? new int[]{0, 3, 2, 1} : new int[]{0, 1, 2, 3};
        int[] reverse = flipWinding ? new int[]{0, 1, 2, 3} : new int[]{0, 3, 2, 1};
        // The face direction follows the transformed normal, which both sides share.
        Direction quadDirection = Direction.m_122372_(
                transformedNormal.x(), transformedNormal.y(), transformedNormal.z());
        outQuads.add(bakeOneSide(positions, u, v, forward, sprite, quadDirection, transformedNormal,
                ambientOcclusion));
        if (includeBackFace) {
            outQuads.add(bakeOneSide(positions, u, v, reverse, sprite, quadDirection, transformedNormal,
                    ambientOcclusion));
        }
    }

    private static BakedQuad bakeOneSide(Vector3f[] positions, float[] u, float[] v, int[] indices,
            TextureAtlasSprite sprite, Direction direction, Vector3f normal, boolean ambientOcclusion) {
        // Each side gets a new buffer, with the sprite, direction, shading, tint -1 and the AO
        // flag set before any vertex.
        QuadBakingVertexConsumer.Buffered buffer = new QuadBakingVertexConsumer.Buffered();
        buffer.setSprite(sprite);
        buffer.setDirection(direction);
        buffer.setShade(true);
        buffer.setTintIndex(-1);
        buffer.setHasAmbientOcclusion(ambientOcclusion);
        for (int index : indices) {
            Vector3f position = positions[index];
            // Every vertex is written white and fully opaque with the shared normal; its UV is
            // multiplied by 16 before the sprite mapping.
            buffer.m_5483_(position.x(), position.y(), position.z())
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(sprite.m_118367_(u[index] * 16.0f), sprite.m_118393_(v[index] * 16.0f))
                    .m_7120_(0, 0)
                    .m_5601_(normal.x(), normal.y(), normal.z())
                    .m_5752_();
        }
        return buffer.getQuad();
    }

    private static void applyStateRotation(Vector3f position, Transformation transformation) {
        // Shifting by 0.5 on every axis rotates around the block centre: the point 1, 0, 0.5
        // becomes 0.5, -0.5, 0 for the state matrix and is shifted back afterwards.
        Vector4f rotated = new Vector4f(position.x() - 0.5f, position.y() - 0.5f, position.z() - 0.5f, 1.0f);
        transformation.m_252783_().transform(rotated);
        position.set(rotated.x() + 0.5f, rotated.y() + 0.5f, rotated.z() + 0.5f);
    }

}
