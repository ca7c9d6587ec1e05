/*
 * Loads the small GeckoLib geo models used as infection detail parts and flattens them into plain
 * arrays. get() caches the result per part name, including failures, and load() bakes the model
 * and walks its bones recursively with a PoseStack. For every cube it applies the bone and cube
 * transforms, scales positions by 16 and appends each quad's positions, UVs and normal into a
 * growing Flat buffer. That buffer is then trimmed into a Model. clear() empties the cache so the
 * next get() reads the files again.
 */
package com.veltera.overgrownvegetation.client.infect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

/**
 * 感染の細部パーツ(シダ・袋・棘など)の形。{@code geo/infect/<名前>.geo.json} を読み、
 * 骨と立方体の変形を済ませた面を平らな配列にして持つ。
 * <p>
 * 位置は模型の画素単位(1/16 ブロックが 1)。x が面に沿う横、y が面の外向き、z が面の縦で、
 * {@link InfectParts} が貼る面の向きに合わせて組み直す。
 */
final class PartModels {
    private PartModels() {
    }

    /**
     * 1 つのパーツの形。{@code pos} は面ごとに 4 頂点 × xyz、{@code uv} は 4 頂点 × uv、
     * {@code normal} は面ごとに 1 つ。{@code glow} は発光の絵が無ければ null。
     */
    record Model(ResourceLocation texture, @Nullable ResourceLocation glow,
                 float[] pos, float[] uv, float[] normal, int quads) {
    }

    /** 読めなかったパーツも null で覚え、毎回読み直さない。 */
    private static final Map<String, Optional<Model>> MODELS = new HashMap<>();

    /** パーツの形。読めなければ null。 */
    @Nullable
    static Model get(String part) {
        // A null from the map means "not tried yet", and Optional.empty means "tried and failed".
        // For example, a part with no geo file logs once, is stored as empty, and later calls
        // return null without reading again.
        Optional<Model> model = MODELS.get(part);
        if (model == null) {
            model = Optional.ofNullable(load(part));
            MODELS.put(part, model);
        }
        return model.orElse(null);
    }

    /** 読んだ形を捨てる(資源の読み直しで)。 */
    static void clear() {
        MODELS.clear();
    }

    @Nullable
    private static Model load(String part) {
        // All three resources come from the part name. For example, "fern" maps to
        // geo/infect/fern.geo.json, textures/entity/infect/fern.png and fern_glow.png.
        ResourceLocation geo = OvergrownVegetation.id("geo/infect/" + part + ".geo.json");
        ResourceLocation texture = OvergrownVegetation.id("textures/entity/infect/" + part + ".png");
        ResourceLocation glow = OvergrownVegetation.id("textures/entity/infect/" + part + "_glow.png");
        try {
            var resources = Minecraft.m_91087_().m_91098_();
            var file = software.bernie.geckolib.loading.FileLoader.loadModelFile(geo, resources);
            BakedGeoModel baked = software.bernie.geckolib.loading.object.BakedModelFactory
                    .getForNamespace(geo.m_135827_())
                    .constructGeoModel(software.bernie.geckolib.loading.object.GeometryTree.fromModel(file));
            Flat flat = new Flat();
            PoseStack pose = new PoseStack();
            // Every top-level bone starts from the same new, identity PoseStack. addBone pushes
            // and pops around each bone, so siblings do not inherit each other's transforms.
            for (GeoBone root : baked.topLevelBones()) {
                addBone(pose, root, flat);
            }
            // A model without any quads is treated like a failure, so it is cached as empty and
            // never drawn.
            if (flat.quads == 0) {
                OvergrownVegetation.LOGGER.warn("PartModels 面が無い(描かない): {}", geo);
                return null;
            }
            // The glow texture is used only if that resource actually exists. Otherwise the Model
            // carries null.
            boolean hasGlow = resources.m_213713_(glow).isPresent();
            // The arrays are trimmed to the exact counts of 12 position floats, 8 UV floats and 3
            // normal floats per quad. For example, 20 quads give lengths 240, 160 and 60.
            return new Model(texture, hasGlow ? glow : null,
                    java.util.Arrays.copyOf(flat.pos, flat.quads * 12),
                    java.util.Arrays.copyOf(flat.uv, flat.quads * 8),
                    java.util.Arrays.copyOf(flat.normal, flat.quads * 3), flat.quads);
        } catch (RuntimeException e) {
            OvergrownVegetation.LOGGER.warn("PartModels 読めない(描かない): {}: {}", geo, e.toString());
            return null;
        }
    }

    /** 集めている途中の面。 */
    private static final class Flat {
        /**
         * The initial capacity is 16 quads in each of the three arrays.
         */
        float[] pos = new float[12 * 16];
        float[] uv = new float[8 * 16];
        float[] normal = new float[3 * 16];
        int quads;

        void grow() {
            // All three arrays double together when the next quad would not fit, so their
            // capacities stay in step. For example, with 16 quads stored, 17 × 12 = 204 > 192, so
            // pos grows to 384. grow() must be called before each quad is written.
            if ((quads + 1) * 12 > pos.length) {
                pos = java.util.Arrays.copyOf(pos, pos.length * 2);
                uv = java.util.Arrays.copyOf(uv, uv.length * 2);
                normal = java.util.Arrays.copyOf(normal, normal.length * 2);
            }
        }
    }

    private static void addBone(PoseStack stack, GeoBone bone, Flat flat) {
        // The stack entry opened here is closed at the end of the method, so a bone's transform
        // applies only to itself and its children.
        stack.m_85836_();
        // The bone transform is pushed even for hidden bones, so their children still inherit it.
        RenderUtils.prepMatrixForBone(stack, bone);
        // A hidden bone contributes no cubes, but its children are still walked unless it also
        // hides them.
        if (!bone.isHidden()) {
            for (GeoCube cube : bone.getCubes()) {
                addCube(stack, cube, flat);
            }
        }
        if (!bone.isHidingChildren()) {
            for (GeoBone child : bone.getChildBones()) {
                addBone(stack, child, flat);
            }
        }
        stack.m_85849_();
    }

    private static void addCube(PoseStack stack, GeoCube cube, Flat flat) {
        // The pivot steps go onto a separate stack entry, so a cube's rotation does not leak into
        // the next cube of the same bone.
        stack.m_85836_();
        // pivot, rotate, pivot back
        RenderUtils.translateToPivotPoint(stack, cube);
        RenderUtils.rotateMatrixAroundCube(stack, cube);
        RenderUtils.translateAwayFromPivotPoint(stack, cube);
        Matrix4f pose = stack.m_85850_().m_252922_();
        Matrix3f normalPose = stack.m_85850_().m_252943_();
        for (GeoQuad quad : cube.quads()) {
            // Null quads are skipped without taking a slot.
            if (quad == null) continue;
            flat.grow();
            GeoVertex[] vertices = quad.vertices();
            // q is the slot being filled; the count is increased only after every array for this
            // quad is written.
            int q = flat.quads;
            for (int i = 0; i < 4; i++) {
                // A new vector is passed because transformPosition writes its result into the
                // argument.
                Vector3f p = pose.transformPosition(new Vector3f(vertices[i].position()));
                // GeckoLib positions are in blocks; the parts are scaled per model pixel.
                flat.pos[q * 12 + i * 3] = p.x() * 16.0F;
                flat.pos[q * 12 + i * 3 + 1] = p.y() * 16.0F;
                flat.pos[q * 12 + i * 3 + 2] = p.z() * 16.0F;
                flat.uv[q * 8 + i * 2] = vertices[i].texU();
                flat.uv[q * 8 + i * 2 + 1] = vertices[i].texV();
            }
            Vector3f n = normalPose.transform(new Vector3f(quad.normal()));
            RenderUtils.fixInvertedFlatCube(cube, n);
            flat.normal[q * 3] = n.x();
            flat.normal[q * 3 + 1] = n.y();
            flat.normal[q * 3 + 2] = n.z();
            // Advancing the count here makes the next quad land in the following slot, and the
            // next grow() sees it.
            flat.quads++;
        }
        stack.m_85849_();
    }
}
