/*
 * Builds and draws the overworld's voxel cloud hull, along with the cirrus and haze floor. On each
 * frame render() works out the camera's position in the drifting cloud field, the coverage and the
 * nearby storms. If the current mesh has gone stale and no build is running, it starts one on
 * CloudThread and keeps drawing the previous mesh until the new one is uploaded. build() makes a
 * grid of column heights and then emits quads for top, bottom and uncovered side faces. Storm
 * queries are cached under a coarse key and shared with other callers, and the colour helpers
 * blend day, dusk and night values by the sun's height. Any exception switches back to vanilla
 * clouds for the session.
 */
package com.veltera.overgrownvegetation.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.CaveLights;
import com.veltera.overgrownvegetation.client.atmosphere.CloudHaze;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SkyTable;
import com.veltera.overgrownvegetation.sky.CloudField;
import com.veltera.overgrownvegetation.sky.CloudSky;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * オーバーワールドのボクセルの雲。{@link CloudField} の雲の床と嵐の塊を 8 ブロック四方の柱にして
 * 箱の外殻を組み、{@code voxel_clouds} シェーダーで描く。巻雲と雲海の床もここから描く。
 * <p>
 * 外殻は雲の場(風で流れる座標)の上で組むので、カメラが場の上を一定以上動くか、
 * 雲の量・嵐・雲底の下がり具合が変わったときだけ {@link CloudThread} で組み直す。
 * 組んでいる間は前の外殻を描く。
 * <p>
 * 雲の色・雲底の色・荒れ具合・雲底の下がり具合は、空の表({@link DesignData#sky()})から
 * ここで決め、巻雲や雲の中の霧・水面の映り込みも同じ値を使う。
 */
public final class VoxelClouds implements CloudRenderer {

    /**
     * The single instance serves as the CloudRenderer, and the static helpers read through it.
     */
    public static final VoxelClouds INSTANCE = new VoxelClouds();

    /**
     * 開発用: 嵐の問い合わせを描画・雲のかげ・遠くの稲妻で共有するか。切ると毎回選び直す
     * ({@code WX shared on|off})。
     */
    public static volatile boolean sharedStorms = true;

    /** 外殻を組む半径(セル)。画質の段ごと。 */
    private static final int[] RADIUS = {96, 72, 48};
    /** カメラがこれだけのセルを動いたら組み直す。 */
    private static final int REBUILD_CELLS = 8;
    /** 嵐を集める余白(ブロック)。巨大な嵐の半径より広い。 */
    private static final double STORM_MARGIN = 2000.0;
    /** 荒れた天気で雲底が下がる最大量(ブロック)。 */
    private static final float MAX_DROP = 24.0F;
    /** 面ごとの明るさ: 上・下・東西・南北。 */
    private static final float[] FACE_SHADE = {1.0F, 0.55F, 0.85F, 0.75F};
    /** この透明度より薄い所は描かない(巻雲に渡す値)。 */
    private static final float ALPHA_CUT = 0.004F;

    /* 組み上がった外殻と、組んでいる最中のもの。 */
    private static VertexBuffer vbo;
    /**
     * This is the number of quads in the uploaded buffer; 0 means there is nothing to draw.
     */
    private static int quads;
    /**
     * The mesh last uploaded, whose origin cell sets the drawing offset.
     */
    private static Mesh mesh;
    /**
     * The build in progress, if any; at most one exists at a time.
     */
    private static CompletableFuture<Mesh> pending;
    /**
     * The level seen on the previous frame; when it changes, everything is disposed.
     */
    private static ClientLevel lastLevel;
    /**
     * Once set by an exception, broken is never reset, not even by dispose, so active() stays
     * false for the rest of the session.
     */
    private static boolean broken;

    /** 共有する嵐の問い合わせ(箱・雲の量の段・時刻の段ごと)。 */
    private static final Map<String, List<CloudField.Storm>> STORMS = new LinkedHashMap<>();

    /**
     * Only INSTANCE exists.
     */
    private VoxelClouds() {
    }

    // ===== 問い合わせ =====

    /** いま描いているか。 */
    public static boolean isActive() {
        return INSTANCE.active();
    }

    @Override
    public boolean active() {
        // A missing voxel_clouds shader makes this false, so render() never reaches a null shader.
        return !broken && VisualQuality.clouds() && SkyShaders.voxelClouds() != null
                && (!ShaderPacks.active() || ShaderPacks.ownEffects());
    }

    /** 雲の量(0〜1)。 */
    public static float coverage(Level level, float partialTick) {
        return CloudSky.coverage(level, partialTick);
    }

    /** 場の座標の箱の中の嵐。 */
    public static List<CloudField.Storm> storms(Level level, float partialTick, float coverage,
            double minX, double minZ, double maxX, double maxZ) {
        // With sharing off, every caller runs its own query and nothing is cached.
        if (!sharedStorms) {
            return CloudSky.storms(level, coverage, minX, minZ, maxX, maxZ);
        }
        // The box is snapped to 256 blocks and the time to 100 ticks, so callers asking for nearly
        // the same box in the same few seconds share one selection.
        String key = level.m_46472_().m_135782_() + "/" + Math.round(CloudSky.stormCoverage(coverage) * 50F)
                + "/" + Mth.m_14107_(minX / 256.0) + "," + Mth.m_14107_(minZ / 256.0)
                + "," + Mth.m_14107_(maxX / 256.0) + "," + Mth.m_14107_(maxZ / 256.0)
                + "/" + level.m_46468_() / 100L;
        // The query runs outside the lock, so two callers that miss on the same key may both
        // query. The later put replaces the earlier one.
        synchronized (STORMS) {
            List<CloudField.Storm> cached = STORMS.get(key);
            if (cached != null) {
                return cached;
            }
        }
        List<CloudField.Storm> found = CloudSky.storms(level, coverage, minX, minZ, maxX, maxZ);
        synchronized (STORMS) {
            // A whole clear past 32 entries; the callers ask for only a handful of boxes.
            if (STORMS.size() > 32) {
                // A whole clear means the next lookups of every box query again.
                STORMS.clear();
            }
            STORMS.put(key, found);
        }
        return found;
    }

    /** 嵐の塊の細かさ(0 が最も細かい)。描画と雲の中の判定が同じ形を使う。 */
    static int peakLevel() {
        // Capping the tier at 2 keeps the index inside RADIUS's three entries. For example, tier 5
        // gives 2 and a radius of 48 cells.
        return Math.min(2, VisualQuality.atmosphereTier());
    }

    /** 荒れ具合(0〜1)。雨と雷で上がり、空の表の roughWeather で効き方が決まる。 */
    public static float roughness(Level level, float partialTick) {
        // The stronger of rain and thunder is scaled and clamped. For example, rain 0.8 with
        // roughWeather 1.5 gives 1.2, clamped to 1.
        float weather = Math.max(CloudSky.rawRain(level, partialTick), CloudSky.rawThunder(level, partialTick));
        return Mth.m_14036_(weather * DesignData.sky().roughWeather, 0.0F, 1.0F);
    }

    /** 荒れた天気で雲底が下がる量(ブロック)。 */
    static float baseDrop(Level level, float partialTick) {
        // For example, a roughness of 0.5 lowers the base by 12 blocks.
        return roughness(level, partialTick) * MAX_DROP;
    }

    /** 日の当たる面の色を、時刻(昼・夕・夜)で選んで {@code base} に掛けたもの。 */
    public static Vec3 cloudColor(Level level, float partialTick, Vec3 base) {
        SkyTable t = DesignData.sky();
        float[] lit = phase(level, partialTick, t.litDay, t.litDusk, t.litNight);
        return new Vec3(base.f_82479_ * lit[0], base.f_82480_ * lit[1], base.f_82481_ * lit[2]);
    }

    /** 晴れた日の雲の色(天気で暗くならない)。 */
    public static float[] clearCloudColor(Level level, float partialTick) {
        // This returns the same phase blend as cloudColor, without a base colour or any weather
        // darkening.
        SkyTable t = DesignData.sky();
        return phase(level, partialTick, t.litDay, t.litDusk, t.litNight);
    }

    /** 雲底の色。荒れるほど暗い。 */
    public static Vec3 undersideColor(Level level, float partialTick) {
        SkyTable t = DesignData.sky();
        float[] shade = phase(level, partialTick, t.shadeDay, t.shadeDusk, t.shadeNight);
        // A full storm darkens the underside to 55%.
        float dark = 1.0F - 0.45F * roughness(level, partialTick);
        return new Vec3(shade[0] * dark, shade[1] * dark, shade[2] * dark);
    }

    /**
     * 太陽の高さで昼・夕・夜の色を混ぜる。太陽が 0.3 より高ければ昼、地平で夕、
     * -0.25 より低ければ夜。
     */
    private static float[] phase(Level level, float partialTick, float[] day, float[] dusk, float[] night) {
        // A level that is not a ClientLevel is treated as full day, with sunY = 1.
        float sunY = level instanceof ClientLevel client
                ? (float) SunLight.sunDirection(client, partialTick).f_82480_ : 1.0F;
        float[] out = new float[3];
        if (sunY >= 0.0F) {
            // Above the horizon the blend goes from dusk to day. For example, sunY 0.15 gives 0.5
            // before SunLight.smooth shapes it, and sunY of 0.3 or more is pure day.
            float w = SunLight.smooth(Mth.m_14036_(sunY / 0.3F, 0.0F, 1.0F));
            for (int i = 0; i < 3; i++) out[i] = Mth.m_14179_(w, channel(dusk, i), channel(day, i));
        } else {
            // Below the horizon the blend goes from dusk to night, reaching pure night at sunY
            // -0.25.
            float w = SunLight.smooth(Mth.m_14036_(-sunY / 0.25F, 0.0F, 1.0F));
            for (int i = 0; i < 3; i++) out[i] = Mth.m_14179_(w, channel(dusk, i), channel(night, i));
        }
        return out;
    }

    private static float channel(float[] rgb, int i) {
        // A missing or short colour gives white for that channel.
        return rgb != null && rgb.length > i ? rgb[i] : 1.0F;
    }

    // ===== 描画 =====

    /**
     * 雲を描く。描けば true を返し、バニラの雲は描かれない。行列は呼び手の順
     * (モデルビュー、射影)で受ける。
     */
    @Override
    public boolean render(ClientLevel level, float partialTick, Matrix4f modelView, Matrix4f projection,
            double camX, double camY, double camZ) {
        // HighSky.refresh runs before any early return, so it is called every frame, even when the
        // voxel clouds are inactive.
        HighSky.refresh();
        if (level != lastLevel) {
            lastLevel = level;
            dispose();
        }
        // Returning false leaves the clouds to vanilla. This happens when inactive, or when the
        // dimension-type flag that Atmosphere uses for its sky value is off.
        if (!active() || !level.m_6042_().f_223549_()) {
            return false;
        }
        ShaderInstance shader = SkyShaders.voxelClouds();
        try {
            long time = level.m_46467_();
            // The field coordinates move with game time and partial tick, so the cloud field
            // drifts even when the camera stands still.
            double fx = CloudField.fieldX(camX, time, partialTick);
            double fz = CloudField.fieldZ(camZ, time, partialTick);
            float coverage = coverage(level, partialTick);
            int radius = RADIUS[peakLevel()];
            int cellX = Mth.m_14107_(fx / CloudField.CELL_XZ);
            int cellZ = Mth.m_14107_(fz / CloudField.CELL_XZ);
            float drop = baseDrop(level, partialTick);
            // The storm box covers the hull's radius plus the margin. For example, 48 cells of 8
            // blocks, as the class doc gives, is 384 blocks, plus 2000 makes 2384 on each side.
            double reach = radius * (double) CloudField.CELL_XZ + STORM_MARGIN;
            // With no coverage, no storms are queried and the build sees none.
            List<CloudField.Storm> storms = coverage > 0.0F
                    ? storms(level, partialTick, coverage, fx - reach, fz - reach, fx + reach, fz + reach)
                    : List.of();
            // The key folds every storm's id and its maturity in steps of 1/32 into one number.
            // For example, maturity 0.5 adds 16, and a change in either value marks the mesh
            // stale.
            int stormKey = 0;
            for (CloudField.Storm st : storms) {
                stormKey = stormKey * 31 + Math.round(st.maturity() * 32F) + (int) st.id();
            }
            // The self-shadow map is updated every frame from the same storm list and key as the
            // hull.
            CloudSelfShadow.update(level, partialTick, fx, fz, camY, storms, stormKey);

            // isDone() ensures that join() does not block the render thread. If the build threw,
            // join() throws a CompletionException, which the catch below turns into broken. The
            // upload happens here, on the render thread.
            if (pending != null && pending.isDone()) {
                mesh = pending.join();
                pending = null;
                upload(mesh);
            }
            Mesh have = mesh;
            // Any of these makes the mesh stale. For example, the camera 9 cells from the mesh
            // origin, a coverage change of 0.03, a base drop change of 1.5 blocks, or a new
            // quality radius.
            boolean stale = have == null
                    || Math.abs(cellX - have.cellX) > REBUILD_CELLS || Math.abs(cellZ - have.cellZ) > REBUILD_CELLS
                    || Math.abs(coverage - have.coverage) > 0.02F || have.stormKey != stormKey
                    || Math.abs(drop - have.drop) > 1.0F || have.radius != radius;
            // Only one build runs at a time; a change found meanwhile waits for a later frame.
            if (pending == null && stale) {
                // Every input is captured into locals before the async call. List.copyOf gives the
                // build thread its own list of storms.
                float threshold = CloudField.threshold(coverage);
                int style = CloudSky.style();
                int peak = peakLevel();
                List<CloudField.Storm> copy = List.copyOf(storms);
                int key = stormKey;
                pending = CompletableFuture.supplyAsync(
                        () -> build(cellX, cellZ, radius, threshold, coverage, style, copy, key, drop, peak),
                        CloudThread.EXECUTOR);
            }
            // Until the first build finishes there is no mesh, so only the cirrus and haze floor
            // are drawn. During later builds the previous mesh is drawn.
            if (vbo != null && quads > 0 && mesh != null) {
                draw(level, partialTick, shader, modelView, projection, fx, fz, camY);
            }
            // The cirrus and haze floor are drawn even when the hull is empty, and true is still
            // returned so vanilla clouds stay off.
            Cirrus.draw(level, partialTick, modelView, projection, camX, camY, camZ, false, ALPHA_CUT);
            HazeFloor.draw(level, partialTick, modelView, projection, camX, camY, camZ);
            return true;
        } catch (RuntimeException e) {
            // After this, active() is false and every later frame returns false right away.
            broken = true;
            dispose();
            OvergrownVegetation.LOGGER.error("ボクセルの雲で例外が出たので、このセッションではバニラの雲に戻す", e);
            return false;
        }
    }

    private static void draw(ClientLevel level, float partialTick, ShaderInstance shader, Matrix4f modelView,
            Matrix4f projection, double fx, double fz, double camY) {
        // The mesh sits at its origin cell in field space; the camera's field position gives the
        // offset, which the drift moves smoothly between rebuilds.
        Matrix4f view = new Matrix4f(modelView).translate(
                (float) (mesh.cellX * (double) CloudField.CELL_XZ - fx), (float) -camY,
                (float) (mesh.cellZ * (double) CloudField.CELL_XZ - fz));
        // The lit colour starts from the level's base colour at this partial tick, then takes the
        // phase blend.
        Vec3 lit = cloudColor(level, partialTick, level.m_104808_(partialTick));
        Vec3 under = undersideColor(level, partialTick);
        Vec3 sun = SunLight.sunDirection(level, partialTick);
        shader.m_173356_("CloudColor").m_5805_((float) lit.f_82479_, (float) lit.f_82480_, (float) lit.f_82481_, 1.0F);
        shader.m_173356_("ShadeColor").m_5805_((float) under.f_82479_, (float) under.f_82480_, (float) under.f_82481_,
                roughness(level, partialTick));
        shader.m_173356_("SunDir").m_5805_((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_,
                SunLight.lightStrength(level, sun, partialTick));
        shader.m_173356_("Split").m_5805_(ALPHA_CUT, -1.0F, CloudField.LOW_BASE, CloudField.GIANT_TOP);
        CloudSelfShadow.Map map = CloudSelfShadow.current();
        DynamicTexture shadow = CloudSelfShadow.texture();
        // The self-shadow is bound only when both the map and its texture exist.
        if (map != null && shadow != null) {
            shader.m_173350_("Sampler1", shadow.m_117963_());
            // The map origin is passed relative to the camera's field position, matching the
            // hull's offset.
            shader.m_173356_("SelfShadow").m_5805_((float) (map.originX - fx), (float) (map.originZ - fz),
                    (float) map.kx, (float) map.kz);
            shader.m_173356_("SelfShadowB").m_5805_((float) (CloudSelfShadow.SIZE * CloudSelfShadow.TEXEL),
                    (float) CloudSelfShadow.REF, (float) CloudSelfShadow.RANGE, CloudSelfShadow.setting());
        } else {
            // A zero strength turns the self shadow off in the shader.
            shader.m_173356_("SelfShadowB").m_5805_(1.0F, (float) CloudSelfShadow.REF, (float) CloudSelfShadow.RANGE, 0.0F);
        }
        CloudHaze.set(shader);
        // beginClouds is paired with endClouds in the finally, so it is undone even if the draw
        // throws.
        CaveLights.beginClouds();
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            // Both sides are drawn, so the hull looks whole from inside a cloud as well.
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The buffer is bound, drawn with the shifted view, the projection and the cloud
            // shader, then unbound.
            vbo.m_85921_();
            vbo.m_253207_(view, projection, shader);
            VertexBuffer.m_85931_();
        } finally {
            // Cull is re-enabled and blend disabled, but the depth mask is left as set above.
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            CaveLights.endClouds();
        }
    }

    /** 組み上がった外殻を頂点バッファーへ送る。 */
    private static void upload(Mesh built) {
        // quads is reset first, so an empty mesh draws nothing even though an older buffer may
        // still exist.
        quads = 0;
        if (built.count == 0) {
            return;
        }
        BufferBuilder builder = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        float[] v = built.vertices;
        // There are four vertices per quad, each VERTEX floats apart.
        for (int i = 0; i < built.count * 4; i++) {
            int o = i * VERTEX;
            // The single brightness value goes into all three colour channels, and the alpha comes
            // from the column strength.
            builder.m_5483_(v[o], v[o + 1], v[o + 2]).m_7421_(v[o + 3], v[o + 4])
                    .m_85950_(v[o + 5], v[o + 5], v[o + 5], v[o + 6]).m_5752_();
        }
        BufferBuilder.RenderedBuffer rendered = builder.m_231168_();
        // The vertex buffer is created once and then reused for each upload.
        if (vbo == null) {
            vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        }
        vbo.m_85921_();
        vbo.m_231221_(rendered);
        VertexBuffer.m_85931_();
        // quads is set only after the upload, so draw() never sees a count larger than the buffer.
        quads = built.count;
    }

    /** 外殻と、組んでいる途中のものを捨てる(ワールドが変わったとき)。 */
    private static void dispose() {
        // The buffer is closed and dropped; the next upload creates a new one.
        if (vbo != null) {
            vbo.close();
            vbo = null;
        }
        quads = 0;
        // Without a mesh, the next frame counts as stale and starts a new build.
        mesh = null;
        // A build still running finishes, but its result is never read.
        pending = null;
        // The storm cache is also emptied, so storms from the old world are never reused.
        synchronized (STORMS) {
            STORMS.clear();
        }
    }

    // ===== 外殻を組む(雲のスレッド) =====

    /** 1 頂点の数: 位置 3・uv 2・明るさ 1・透明度 1。 */
    private static final int VERTEX = 7;

    /** 組み上がった外殻。位置は原点セルの角からの相対(横)と世界の高さ(縦)。 */
    private static final class Mesh {
        /**
         * These inputs are stored with the mesh so render() can compare them against the current
         * frame to decide if it is stale.
         */
        int cellX, cellZ, radius, stormKey;
        float coverage, drop;
        /**
         * The initial capacity is 1024 quads; quad() doubles it as needed.
         */
        float[] vertices = new float[VERTEX * 4 * 1024];
        int count;

        void quad(float[] corners, int face, float strength) {
            // The array doubles whenever the next quad's 4 × VERTEX floats would not fit.
            if ((count + 1) * VERTEX * 4 > vertices.length) {
                vertices = java.util.Arrays.copyOf(vertices, vertices.length * 2);
            }
            int o = count * VERTEX * 4;
            for (int c = 0; c < 4; c++) {
                vertices[o++] = corners[c * 3];
                vertices[o++] = corners[c * 3 + 1];
                vertices[o++] = corners[c * 3 + 2];
                // u carries the face, v the column's strength, for the shader's own shading.
                vertices[o++] = face / 3.0F;
                vertices[o++] = strength;
                // Face 0 is the top, 1 the bottom, 2 the east and west walls, and 3 the north and
                // south walls. u = face / 3 gives 0, 0.33, 0.67 or 1.
                vertices[o++] = FACE_SHADE[face];
                // Alpha runs from 0.35 at strength 0 up to 1 at strength 1.
                vertices[o++] = Mth.m_14036_(0.35F + 0.65F * strength, 0.0F, 1.0F);
            }
            count++;
        }
    }

    /**
     * This runs off the render thread, using only its arguments and the arrays it creates itself.
     * The first pass fills a square grid of column bottoms, tops and strengths. The second emits
     * the faces.
     */
    private static Mesh build(int cellX, int cellZ, int radius, float threshold, float coverage, int style,
            List<CloudField.Storm> storms, int stormKey, float drop, int peak) {
        Mesh m = new Mesh();
        m.cellX = cellX;
        m.cellZ = cellZ;
        m.radius = radius;
        m.coverage = coverage;
        m.stormKey = stormKey;
        m.drop = drop;
        // The grid spans the radius on each side of the centre cell. For example, radius 48 gives
        // 97 × 97 = 9409 columns.
        int size = radius * 2 + 1;
        int[] bottom = new int[size * size];
        int[] top = new int[size * size];
        float[] strength = new float[size * size];
        int cell = CloudField.CELL_XZ;
        // The puffs of each storm are worked out once, not again for every column.
        List<List<CloudField.Puff>> puffs = new ArrayList<>(storms.size());
        for (CloudField.Storm storm : storms) {
            puffs.add(CloudField.puffs(storm, peak));
        }
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int i = (dz + radius) * size + dx + radius;
                // Outside the round area nothing is built.
                if (dx * dx + dz * dz > radius * radius) {
                    bottom[i] = 1;
                    continue;
                }
                // Each column is sampled at the centre of its cell in field space.
                double fx = (cellX + dx + 0.5) * cell;
                double fz = (cellZ + dz + 0.5) * cell;
                // The sentinels keep lo >= hi unless the field or a puff supplies a height.
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                float s = 0.0F;
                if (coverage > 0.0F) {
                    CloudField.Column column = CloudSky.columnRendered(fx, fz, threshold, coverage, style, storms);
                    if (column.present()) {
                        lo = column.bottom();
                        hi = column.top();
                        s = column.strength();
                    }
                }
                for (int k = 0; k < storms.size(); k++) {
                    CloudField.Storm storm = storms.get(k);
                    double r = storm.reach();
                    // A bounding-square test on the storm's reach skips storms far from this
                    // column before looking at their puffs.
                    if (Math.abs(fx - storm.x()) > r || Math.abs(fz - storm.z()) > r) continue;
                    for (CloudField.Puff p : puffs.get(k)) {
                        double ddx = fx - p.x(), ddz = fz - p.z();
                        // The distance is measured in units of the puff's radius; 1 or more means
                        // outside.
                        double d2 = (ddx * ddx + ddz * ddz) / ((double) p.r() * p.r());
                        if (d2 >= 1.0) continue;
                        // The ellipsoid's height at this distance from its axis.
                        double half = p.r() * p.squash() * Math.sqrt(1.0 - d2);
                        // The puff's floor clips its bottom, so a puff cut away by its floor is
                        // skipped.
                        double pb = Math.max(p.y() - half, p.floor());
                        double pt = p.y() + half;
                        if (pt <= pb) continue;
                        lo = Math.min(lo, (int) Math.floor(pb));
                        hi = Math.max(hi, (int) Math.ceil(pt));
                        // Any storm puff makes the column fully strong, whatever the field gave.
                        s = 1.0F;
                    }
                }
                if (lo >= hi) {
                    bottom[i] = 1;
                    continue;
                }
                // Snapped to the cell height, and the base lowered in rough weather.
                int cy = CloudField.CELL_Y;
                // The bottom is lowered by the drop and snapped down, and the top is snapped up.
                // For example, with a cell height of 8, lo 130, drop 10 and hi 137 give a bottom
                // of 120 and a top of 144.
                bottom[i] = Math.floorDiv(lo - Math.round(drop), cy) * cy;
                top[i] = Math.floorDiv(hi + cy - 1, cy) * cy;
                strength[i] = s;
            }
        }
        // One scratch array of 12 floats is reused for every quad; quad() copies it out.
        float[] c = new float[12];
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int i = (dz + radius) * size + dx + radius;
                int b = bottom[i], t = top[i];
                // Empty columns, including those outside the circle, emit no faces.
                if (b >= t) continue;
                // Positions are relative to the origin cell's corner, which draw() offsets by the
                // camera's field position.
                float x0 = dx * (float) cell, x1 = x0 + cell;
                float z0 = dz * (float) cell, z1 = z0 + cell;
                float s = strength[i];
                // 上と下。
                set(c, x0, t, z0, x0, t, z1, x1, t, z1, x1, t, z0);
                m.quad(c, 0, s);
                set(c, x0, b, z0, x1, b, z0, x1, b, z1, x0, b, z1);
                m.quad(c, 1, s);
                // 横: 隣の柱に隠れない上下の部分だけ。
                side(m, c, bottom, top, size, radius, dx - 1, dz, x0, z0, x0, z1, b, t, 2, s);
                side(m, c, bottom, top, size, radius, dx + 1, dz, x1, z1, x1, z0, b, t, 2, s);
                side(m, c, bottom, top, size, radius, dx, dz - 1, x1, z0, x0, z0, b, t, 3, s);
                side(m, c, bottom, top, size, radius, dx, dz + 1, x0, z1, x1, z1, b, t, 3, s);
            }
        }
        return m;
    }

    /** 隣の柱 (nx, nz) に覆われない縦の区間に、(ax, az)-(bx, bz) の壁を立てる。 */
    private static void side(Mesh m, float[] c, int[] bottom, int[] top, int size, int radius, int nx, int nz,
            float ax, float az, float bx, float bz, int b, int t, int face, float s) {
        // A neighbour outside the grid counts as empty, so the edge of the grid always gets a full
        // wall.
        int nb = 1, nt = 0;
        if (Math.abs(nx) <= radius && Math.abs(nz) <= radius) {
            int j = (nz + radius) * size + nx + radius;
            nb = bottom[j];
            nt = top[j];
        }
        // A full wall is built when the neighbour is empty or does not overlap this column's
        // height range.
        if (nb >= nt || nt <= b || nb >= t) {
            wall(m, c, ax, az, bx, bz, b, t, face, s);
            return;
        }
        // Only the uncovered parts are built. For example, a column from 100 to 140 next to one
        // from 110 to 130 gets walls from 130 to 140 and from 100 to 110. A neighbour covering the
        // whole range gets none.
        if (nt < t) wall(m, c, ax, az, bx, bz, nt, t, face, s);
        if (nb > b) wall(m, c, ax, az, bx, bz, b, nb, face, s);
    }

    private static void wall(Mesh m, float[] c, float ax, float az, float bx, float bz, int lo, int hi,
            int face, float s) {
        set(c, ax, lo, az, bx, lo, bz, bx, hi, bz, ax, hi, az);
        m.quad(c, face, s);
    }

    private static void set(float[] c, float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3) {
        // Each corner fills three consecutive slots in the scratch array, in the order given.
        c[0] = x0; c[1] = y0; c[2] = z0;
        c[3] = x1; c[4] = y1; c[5] = z1;
        c[6] = x2; c[7] = y2; c[8] = z2;
        c[9] = x3; c[10] = y3; c[11] = z3;
    }
}
