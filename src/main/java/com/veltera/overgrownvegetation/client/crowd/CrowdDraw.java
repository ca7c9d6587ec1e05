/*
 * Batches crowd entities by mesh and RenderType and draws them skinned on the GPU, with instanced
 * calls split into chunks. Between the AFTER_CUTOUT_BLOCKS and AFTER_ENTITIES stages, renderers
 * get a Batch from batch(). For each entity they call begin, then bone once per bone in order,
 * then commit, and committed batches join ACTIVE. At AFTER_ENTITIES, drawAll uploads each batch's
 * bone data into one shared texture buffer, draws instanced against the cached CrowdMesh and
 * resets the batches. Meshes are cached per baked model and thrown away, with all batches, when
 * the shader reloads or the cache grows past 64 entries.
 */
package com.veltera.overgrownvegetation.client.crowd;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.PortShaderUniforms;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.config.OvergrownClientConfig;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * 群れの描画本体。エンティティごとに骨行列を積んでおき、
 * {@code AFTER_ENTITIES} の段でまとめてインスタンス描画する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class CrowdDraw {
    /** {@code false} でこの機能を止める。 */
    public static volatile boolean enabled = true;

    private static final int BONE_UNIT = 5;

    /** 今フレームで骨を積んでいる最中か。 */
    private static boolean capturing;

    /**
     * The map is keyed by identity, so each baked model instance gets its own mesh even if two
     * instances are equal.
     */
    private static final Map<BakedGeoModel, CrowdMesh> MESHES = new IdentityHashMap<>();

    /**
     * Holds one Batch per mesh and RenderType, kept across frames so their buffers are reused; it
     * is cleared together with the meshes.
     */
    private static final Map<CrowdMesh, Map<RenderType, Batch>> BATCHES = new IdentityHashMap<>();

    /** 今フレームで 1 体以上確定したバッチ。 */
    private static final List<Batch> ACTIVE = new ArrayList<>();

    /** 骨行列を送るバッファとテクスチャ（全バッチで共用）。 */
    private static int boneBuffer;
    private static int boneTexture;
    /** テクスチャバッファのテクセル数の上限。 */
    private static int maxTexels = -1;

    private CrowdDraw() {
    }

    /**
     * Both the static switch and the crowdGpuSkinning config value must be on.
     */
    public static boolean on() {
        if (!enabled) {
            return false;
        }
        // 設定がまだ読めないときは有効とみなす。
        try {
            return OvergrownClientConfig.CLIENT.crowdGpuSkinning.get();
        } catch (IllegalStateException e) {
            return true;
        }
    }

    public static boolean capturing() {
        return capturing;
    }

    @Nullable
    static CrowdMesh mesh(BakedGeoModel model) {
        // Builds and caches a CrowdMesh on first request. It returns null without caching when the
        // shader lacks a bone info attribute, so the next call tries again.
        CrowdMesh m = MESHES.get(model);
        if (m == null) {
            CrowdShader.Locations loc = CrowdShader.locations();
            // シェーダーに骨情報の属性が無ければ使えない。
            if (loc == null || loc.boneInfo() < 0) {
                return null;
            }
            // 形が増えすぎたら全部作り直す。
            if (MESHES.size() > 64) {
                clearMeshes();
            }
            m = CrowdMesh.build(model, loc);
            MESHES.put(model, m);
            BufferUploader.m_231208_(); // バインド状態を捨てて以降の描画を守る
        }
        return m;
    }

    /**
     * 今フレームの積み口。シェーダーが無い、または骨情報の載らないレイアウトなら {@code null}。
     */
    @Nullable
    public static Batch batch(BakedGeoModel model, RenderType type) {
        CrowdMesh mesh = mesh(model);
        if (mesh == null) {
            return null;
        }
        // Batches are created lazily and reused, so the same mesh and type return the same Batch
        // until the meshes are cleared.
        Map<RenderType, Batch> byType = BATCHES.computeIfAbsent(mesh, m -> new IdentityHashMap<>());
        Batch batch = byType.get(type);
        if (batch == null) {
            batch = new Batch(mesh, type);
            byType.put(type, batch);
        }
        return batch;
    }

    /**
     * {@code AFTER_CUTOUT_BLOCKS} で積みを始め、{@code AFTER_ENTITIES} でまとめて描く。
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderStage(RenderLevelStageEvent e) {
        // The handler has HIGHEST priority, so it runs ahead of other listeners for the same
        // stage.
        RenderLevelStageEvent.Stage stage = e.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            // 前フレームの積み残しを捨てる。
            for (Batch batch : ACTIVE) {
                batch.reset();
            }
            ACTIVE.clear();
            // 機能が有効でシェーダーがあり、シェーダーパックを使っていないときだけ積む。
            capturing = on() && CrowdShader.shader() != null && !ShaderPacks.active();
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // Capture stops before drawing, so nothing is queued while batches are being drawn and
            // reset.
            capturing = false;
            drawAll(RenderSystem.getModelViewMatrix(), e.getProjectionMatrix());
        }
    }

    /**
     * 積んだバッチをインスタンス描画する。描いた体数と描画回数を {@link #lastInstances}・{@link #lastDraws} に残す。
     */
    private static void drawAll(Matrix4f modelView, Matrix4f projection) {
        int drawn = 0;
        int parts = 0;
        // With nothing queued, only the counters are updated and no GL state is touched.
        if (ACTIVE.isEmpty()) {
            lastInstances = 0;
            lastDraws = 0;
            lastMeshes = MESHES.size();
            return;
        }
        ShaderInstance shader = CrowdShader.shader();
        CrowdShader.Locations loc = CrowdShader.locations();
        // If the shader has gone since capture began, the queued instances are dropped without
        // drawing and the counters keep their previous values.
        if (shader == null || loc == null) {
            for (Batch batch : ACTIVE) {
                batch.reset();
            }
            ACTIVE.clear();
            return;
        }
        // The bone buffer, its texture and the texel limit are created on the first frame that has
        // something to draw, and are then reused.
        if (boneBuffer == 0) {
            boneBuffer = GL15.glGenBuffers();
            boneTexture = GL11.glGenTextures();
            maxTexels = GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE);
        }
        try {
            for (Batch batch : ACTIVE) {
                if (batch.count == 0) {
                    continue;
                }
                // Each batch repeats the full state setup because batches can differ in
                // RenderType, and the teardown below undoes it in reverse order.
                batch.type.m_110185_();
                PortShaderUniforms.setDefaultUniforms(shader, VertexFormat.Mode.TRIANGLES,
                        modelView, projection, Minecraft.m_91087_().m_91268_());
                shader.m_173363_();
                // 骨行列はテクスチャユニット 5 から読ませる。
                GlStateManager._activeTexture(GL13.GL_TEXTURE5);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, boneTexture);
                GL20.glUniform1i(loc.bones(), 5);
                GL20.glUniform1i(loc.stride(), batch.stride);
                batch.mesh.bind();
                // 1 回で送れる体数。テクセル上限を超えるなら分けて送る（最低 1 体）。
                int chunk = Math.max(1, Math.min(batch.count, maxTexels / batch.stride));
                for (int at = 0; at < batch.count; at += chunk) {
                    int instances = Math.min(chunk, batch.count - at);
                    // Offsets are counted in floats, 4 per RGBA32F texel, so instance at starts at
                    // at * stride * 4.
                    FloatBuffer slice = MemoryUtil.memSlice(batch.data,
                            at * batch.stride * 4, instances * batch.stride * 4);
                    GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, boneBuffer);
                    GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, slice, GL15.GL_STREAM_DRAW);
                    GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, boneBuffer);
                    // Each slice is uploaded on its own and starts at texel 0, so the base uniform
                    // stays 0 for every chunk.
                    GL20.glUniform1i(loc.base(), 0);
                    GL31.glDrawElementsInstanced(GL11.GL_TRIANGLES, batch.mesh.indexCount,
                            GL11.GL_UNSIGNED_INT, 0L, instances);
                    parts++;
                }
                drawn += batch.count;
                GL30.glBindVertexArray(0);
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                shader.m_173362_();
                batch.type.m_110188_();
                // Resetting here keeps the buffer but zeroes count, so the next frame's first
                // commit adds the batch to ACTIVE again.
                batch.reset();
            }
        } finally {
            // 例外が出てもバインド状態を捨てて積みを空にする。
            BufferUploader.m_231208_();
            ACTIVE.clear();
        }
        lastInstances = drawn;
        lastDraws = parts;
        lastMeshes = MESHES.size();
    }

    /** シェーダーを読み直したら形と HordeImpostors を作り直す。 */
    static void onShaderReloaded() {
        // Meshes are built from the shader's attribute locations, so they are dropped here and
        // rebuilt from the new locations on the next request.
        clearMeshes();
        HordeImpostors.clear();
    }

    private static void clearMeshes() {
        for (Batch batch : ACTIVE) {
            batch.reset();
        }
        ACTIVE.clear();

        for (CrowdMesh m : MESHES.values()) {
            m.delete();
        }
        MESHES.clear();
        for (Map<RenderType, Batch> byType : BATCHES.values()) {
            for (Batch batch : byType.values()) {
                batch.free();
            }
        }
        BATCHES.clear();
    }

    /** 診断用の状態文字列。 */
    public static String status() {
        return "まとめ描き " + (enabled ? "入" : "切")
                + "・シェーダー " + (CrowdShader.shader() != null ? "あり" : "なし")
                + "・アニメ 1 tick 1 回 " + (TickRatePose.enabled ? "入" : "切")
                + "・直前のフレーム " + lastInstances + " 体 / 描画 " + lastDraws + " 回・形 " + lastMeshes;
    }

    /**
     * These are the counters from the last drawAll, and status() reads them.
     */
    static int lastInstances;
    static int lastDraws;
    static int lastMeshes;

    /**
     * 同じ形 × 同じ RenderType ごとの積み口。{@link #begin} で 1 体を始め、骨を順に書き、
     * {@link #commit} で骨数が揃っていれば 1 体確定する。揃わなかった体は捨てる。
     */
    public static final class Batch {
        final CrowdMesh mesh;
        final RenderType type;
        /** 1 体ぶんの幅（テクセル単位、2 + 骨数×6）。 */
        final int stride;
        FloatBuffer data;
        int count;

        private int writing = -1;
        private int nextBone;

        private final Matrix4f zero = new Matrix4f().zero();
        private final Matrix3f zero3 = new Matrix3f().zero();

        Batch(CrowdMesh mesh, RenderType type) {
            this.mesh = mesh;
            this.type = type;
            // Example: 10 bones give 2 + 60 = 62 texels, which is 248 floats per instance.
            this.stride = 2 + 6 * mesh.boneCount;
            // Capacity is counted in floats: stride texels of 4 floats each, for 64 instances.
            this.data = MemoryUtil.memAllocFloat(stride * 4 * 64); // 64 体ぶんから育つ
        }

        /**
         * 1 体を始め、先頭 2 テクセルにヘッダを書く。
         */
        public void begin(int flags, int light, float overlayU, float overlayV, float outline, float spread) {
            // 足りなければ倍々に広げる。
            int needed = (count + 1) * stride * 4;

            // Example: a stride of 62 gives 15872 floats at first; the 65th instance needs 16120,
            // so the buffer grows to 31744.
            if (needed > data.capacity()) {
                data = MemoryUtil.memRealloc(data, Math.max(needed, data.capacity() * 2));
            }

            // writing is the first float of this instance. count is not raised until commit, so an
            // instance that was begun but not committed is overwritten by the next begin.
            writing = count * stride * 4;
            nextBone = 0;

            // 整数は 16bit ずつに分けて float で入れる。
            data.put(writing, flags & 0xFFFF)
                .put(writing + 1, flags >> 16 & 0xFFFF)
                .put(writing + 2, light & 0xFFFF)
                .put(writing + 3, light >> 16 & 0xFFFF)
                .put(writing + 4, overlayU)
                .put(writing + 5, overlayV)
                .put(writing + 6, outline)
                .put(writing + 7, spread);
        }

        /** 今の体に次の骨を書く。見えない骨は零行列で潰す。 */
        public void bone(PoseStack.Pose pose, boolean visible) {
            // Without a begin, or past the mesh's bone count, nothing is written but nextBone
            // still advances, so commit then fails on the count mismatch.
            if (writing < 0 || nextBone >= mesh.boneCount) {
                nextBone++;
                return;
            }

            // With visible false the pose is never read, which is why hideBones can pass null.
            Matrix4f posMatrix = visible ? pose.m_252922_() : zero;
            Matrix3f normalMatrix = visible ? pose.m_252943_() : zero3;

            // Each bone takes 6 texels after the 2 header texels: three rows of the 4x4 matrix,
            // then the three columns of the normal matrix padded with 0. Example: writing 496 and
            // bone 3 give f = 496 + 20 * 4 = 576.
            int f = writing + (2 + nextBone * 6) * 4;
            data.put(f, posMatrix.m00()).put(f + 1, posMatrix.m10()).put(f + 2, posMatrix.m20()).put(f + 3, posMatrix.m30())
                .put(f + 4, posMatrix.m01()).put(f + 5, posMatrix.m11()).put(f + 6, posMatrix.m21()).put(f + 7, posMatrix.m31())
                .put(f + 8, posMatrix.m02()).put(f + 9, posMatrix.m12()).put(f + 10, posMatrix.m22()).put(f + 11, posMatrix.m32())
                .put(f + 12, normalMatrix.m00()).put(f + 13, normalMatrix.m01()).put(f + 14, normalMatrix.m02()).put(f + 15, 0f)
                .put(f + 16, normalMatrix.m10()).put(f + 17, normalMatrix.m11()).put(f + 18, normalMatrix.m12()).put(f + 19, 0f)
                .put(f + 20, normalMatrix.m20()).put(f + 21, normalMatrix.m21()).put(f + 22, normalMatrix.m22()).put(f + 23, 0f);
            nextBone++;
        }

        /** n 本の骨を零行列で潰して進める。 */
        void hideBones(int n) {
            for (int i = 0; i < n; i++) {
                bone(null, false);
            }
        }

        int nextBone() {
            return nextBone;
        }

        /** 骨数が揃っていれば 1 体を確定して true を返す。 */
        public boolean commit() {
            // An instance counts only when exactly boneCount bones were written after begin;
            // otherwise it is dropped and the next begin reuses its space.
            boolean ok = writing >= 0 && nextBone == mesh.boneCount;
            if (ok) {
                // The first commit of a frame puts the batch on ACTIVE, which relies on reset
                // zeroing count whenever ACTIVE is cleared.
                if (count == 0) {
                    ACTIVE.add(this);
                }
                count++;
            }

            writing = -1;
            return ok;
        }

        void reset() {
            count = 0;
            writing = -1;
        }

        /**
         * Releases the native buffer and leaves data null, so a later begin on this batch would
         * hit the null buffer; it is called only while clearing all batches.
         */
        void free() {
            if (data != null) {
                MemoryUtil.memFree(data);
            }
            data = null;
            count = 0;
        }
    }
}
