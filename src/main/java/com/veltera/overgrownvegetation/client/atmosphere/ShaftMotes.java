/*
 * Draws small motes drifting along the sky and cave light shafts from one static mesh of 896
 * quads. Each vertex stores only a mote index and a corner index, and the shader places the quads
 * using per-group shaft data sent as a uniform array. render stops early unless there are shafts,
 * the wind-history texture index is not negative and the intensity is positive. It then calls
 * fillGroups, which gives each shaft a group slot it keeps across frames and writes that shaft's
 * camera-relative ends and mote share into GROUPS. ensureGl creates the mesh and the upload buffer
 * on the first draw.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;

/**
 * 光束 (空の光束と洞窟の光束) に沿って漂うモートを GPU で描きます。
 */
final class ShaftMotes {
    /** モートのグループ数。 */
    private static final int MAX_GROUPS = 14;
    /** 各グループの頂点スロット数。 */
    private static final int PER_GROUP = 64;
    /** モート数の算出に使う光束の長さの上限。 */
    private static final double MOTE_SPAN = 30.0;

    /**
     * Holds 14 × 64 = 896 quads once ensureGl has run; a non-null value also tells ensureGl that
     * the GL objects already exist.
     */
    private static VertexBuffer vbo;
    /**
     * Off-heap buffer large enough for all groups; each frame it receives only the used part of
     * GROUPS for the uniform upload.
     */
    private static FloatBuffer groupUpload;

    // グループごとのデータ (float 12 個ずつ):
    // [0-2] 光束の上端 (カメラ相対), [3] 上端の幅,
    // [4-6] 光束の下端 (カメラ相対), [7] 存在度,
    // [8] 長さに応じた係数, [9] モート数の割合 (count/64),
    // [10] 光束の幅, [11] 細い光束のフラグ。
    private static final int G = 12;
    /**
     * fillGroups clears and rewrites this every frame; slot g starts at g * G, so 14 groups take
     * 168 floats, and only the first active * G are sent.
     */
    private static final float[] GROUPS = new float[MAX_GROUPS * G];

    /** 空気の色を受け取る作業用の配列。 */
    private static final float[] RGB = new float[3];

    /** 位置をキャッシュしたシェーダーと、その uniform の位置。 */
    private static ShaderInstance locShader;
    /**
     * These stay -1 until the first lookup and are valid only for the program of locShader.
     */
    private static int locWind = -1, locGroups = -1, locGroupCount = -1;

    static void tick(Vec3 camera) {
        // 風の履歴は光束のモートと環境の胞子の両方が読むので、どちらかがあれば更新する。
        if (ModShaders.gpuMotes() == null && ModShaders.ambientSpores() == null) return;
        WindHistory.tick(camera, Atmosphere.time(0));
    }

    static void render(RenderLevelStageEvent event) {
        if (!VisualQuality.lightShafts()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        ShaderInstance shader = ModShaders.gpuMotes();
        if (level == null || shader == null
                || LightShafts.count() + CaveShafts.count() == 0
                || WindHistory.texture() < 0) return;
        // Either open-forest presence or cave mote intensity alone is enough to show motes,
        // because the larger of the two scales the design intensity.
        float intensity = DesignData.atmosphere().intensity()
                * Math.max(ForestPresence.openOvergrown(), CaveShafts.moteIntensity());
        if (intensity <= 0) return;
        ensureGl();
        Camera cam = event.getCamera();
        float partial = mc.m_91104_() ? 0 : event.getPartialTick();
        Vec3 eye = cam.m_90583_();
        // The result is 0 when no shaft holds a group, for example when every group slot was
        // taken.
        int groups = fillGroups(eye);
        if (groups == 0) return;

        Vec3 sun = SunLight.lightDirection(level, partial);
        SunLight.airColor(level, sun, partial, RGB);
        final AtmosphereTable cur = DesignData.atmosphere();
        Vector3f left = cam.m_252775_();
        Vector3f up = cam.m_253028_();
        // カメラ位置の整数部を 2048 で折り返し、float でも精度が落ちないようにする。
        double tile = 2048;
        // Example: eye x 5000.25 floors to 5000, 5000 mod 2048 is 904, so 904.25 is sent; x -1.5
        // floors to -2, which wraps to 2046, so 2046.5 is sent; y is sent unchanged.
        shader.m_173356_("CamMod").m_5805_(
                (float) Math.floorMod((long) Math.floor(eye.f_82479_), (long) tile)
                        + (float) (eye.f_82479_ - Math.floor(eye.f_82479_)),
                (float) eye.f_82480_,
                (float) Math.floorMod((long) Math.floor(eye.f_82481_), (long) tile)
                        + (float) (eye.f_82481_ - Math.floor(eye.f_82481_)), 0);
        // 風の履歴の時刻は 1024 ティックで折り返す。
        double clock = (WindHistory.ticks() - 1 + partial) % 1024.0F;
        // Clock.y is the wind tick minus one plus the partial tick, wrapped below 1024; ticks 1030
        // with partial 0.5 give 5.5.
        shader.m_173356_("Clock").m_5805_((float) Atmosphere.time(partial), (float) clock, 0, 0);
        shader.m_173356_("CamLeft").m_5805_(left.x(), left.y(), left.z(), 0);
        shader.m_173356_("CamUp").m_5805_(up.x(), up.y(), up.z(), 0);
        shader.m_173356_("Sun").m_5805_(
                (float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_,
                SunLight.lightStrength(level, sun, partial));
        // 洞窟の光束があるときは、開けた割合に応じて塵の色へ寄せる。
        float caveOpen = CaveShafts.count() > 0 ? CaveLights.openShare() : 0f;
        float[] tint = DesignData.atmosphere().caveShafts().dustColor();
        // When there are no cave shafts, caveOpen is 0. One colour set is the air colour with
        // green raised by 0.05 (capped at 1) and blue raised by 0.10; the other is the air colour
        // times the dust tint. Alpha carries intensity.
        shader.m_173356_("Glow").m_5805_(
                Mth.m_14179_(caveOpen, RGB[0], RGB[0] * tint[0]),
                Mth.m_14179_(caveOpen, Math.min(1f, RGB[1] + 0.05f), RGB[1] * tint[1]),
                Mth.m_14179_(caveOpen, RGB[2] + 0.10f, RGB[2] * tint[2]), intensity);
        // Sent as the minimum, the range (maximum minus minimum) and the power.
        shader.m_173356_("Phase").m_5805_(
                cur.phaseMin(), cur.phaseMax() - cur.phaseMin(), cur.phasePower(), 0);
        AmbientSpores.setDrift(shader, cur.spores());
        // 加算合成、深度テストあり・深度書き込みなし。
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.enableDepthTest();
        // Depth writes are off so that additive motes do not block each other, while the depth
        // test still hides them behind terrain.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        MistFog.setParticleUniforms(shader, event.getCamera().m_90583_());

        // glUniform* writes to the program currently in use, so the raw GL20 calls below sit after
        // shader.m_173363_() and before shader.m_173362_().
        vbo.m_85921_();
        PortRender.setDefaultUniforms(shader, VertexFormat.Mode.QUADS, PortRender.modelView(event),
                event.getProjectionMatrix(), mc.m_91268_());
        shader.m_173363_();
        MistFog.bindParticleMap(shader);
        // uniform の位置はシェーダーが替わったときだけ取り直す。
        if (locShader != shader) {
            locShader = shader;
            int prog = shader.m_108943_();
            locWind = GL20.glGetUniformLocation(prog, "WindHist");
            locGroups = GL20.glGetUniformLocation(prog, "Groups");
            locGroupCount = GL20.glGetUniformLocation(prog, "GroupCount");
        }
        // The WindHist sampler reads unit 7, the same unit the 3D texture is bound to below;
        // GroupCount says how many group entries hold data.
        GL20.glUniform1i(locWind, 7);
        GL20.glUniform1i(locGroupCount, groups);
        groupUpload.clear();
        // flip sets the limit to groups * 12 floats, so glUniform4fv sends three vec4 values per
        // group.
        groupUpload.put(GROUPS, 0, groups * G).flip();
        GL20.glUniform4fv(locGroups, groupUpload);
        // 風の履歴 (3D テクスチャ) はユニット 7 に手動で割り当てる。
        int prevUnit = GlStateManager._getActiveTexture();
        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + 7);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, WindHistory.texture());
        // Switches back to the previous active unit so later texture binds land where the rest of
        // the renderer expects.
        RenderSystem.activeTexture(prevUnit);

        // The whole mesh is drawn every frame; how many motes each group shows is passed to the
        // shader as the share in slot 9.
        vbo.m_166882_();
        shader.m_173362_();
        MistFog.unbindParticleMap();

        // Unbinds the 3D texture from unit 7 so it does not stay bound for later rendering.
        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + 7);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
        RenderSystem.activeTexture(prevUnit);
        VertexBuffer.m_85931_();
        // Puts back the depth mask, culling and blend state that were changed above.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * 空の光束と洞窟の光束をまとめたリストを返します。
     */
    private static List<LightShafts.Shaft> allShafts() {
        // Sky shafts come first, then cave shafts; fillGroups builds this list twice, once for
        // each pass.
        List<LightShafts.Shaft> all = new ArrayList<>(LightShafts.shafts());
        all.addAll(CaveShafts.shafts());
        return all;
    }

    /**
     * 各光束にモートグループを割り当て、{@link #GROUPS} を埋めます。
     * 使われているグループ数 (最大の番号 + 1) を返します。
     */
    private static int fillGroups(Vec3 eye) {
        java.util.Arrays.fill(GROUPS, 0);
        // 既に割り当て済みのグループを記録する。
        boolean[] used = new boolean[MAX_GROUPS];
        // The first pass only marks groups that are already held, so a shaft keeps its slot
        // between frames and new shafts take only free slots.
        for (LightShafts.Shaft sh : allShafts()) {
            if (sh.moteGroup >= 0 && sh.moteGroup < MAX_GROUPS) {
                used[sh.moteGroup] = true;
            }
        }
        float widthScale = LightShafts.widthScale(LightShafts.lastSoftness());
        float need = 0f;
        int active = 0;
        float[] counts = new float[MAX_GROUPS];
        for (LightShafts.Shaft sh : allShafts()) {
            if (sh.moteGroup < 0) { // まだ割り当てられていない
                // The lowest free index is taken; with groups 0 and 2 already used, a new shaft
                // gets 1.
                for (int g = 0; g < MAX_GROUPS; g++) {
                    if (!used[g]) {
                        used[g] = true;
                        sh.moteGroup = g;
                        break;
                    }
                }
                // If all 14 groups are taken, the extra shaft gets no motes this frame and keeps
                // moteGroup below 0 so it can try again next frame.
                if (sh.moteGroup < 0) continue; // 空きグループがない
            }
            int g = sh.moteGroup;
            // A shaft with no bottom uses its top as the base, which gives distance 0 and
            // therefore a count of 0.
            Vec3 base = sh.bottom == null ? sh.top : sh.bottom;
            double dist = sh.top.m_82554_(base);
            float presence = sh.presence();
            // Example: presence 1, length 20 (×0.03 = 0.6), width 0.4 (0.6 + 0.4 = 1.0), not thin,
            // particles 1, haze 1 gives 0.6 × 145 = 87, which is capped at 64.
            counts[g] = Math.min(PER_GROUP, presence
                    * (float) (Math.min(dist, MOTE_SPAN) * 0.03)
                    * (0.6f + sh.width)
                    * (sh.thin ? 0.6f : 1f) * VisualQuality.particles()
                    * AirHaze.haze() * 145f);
            need += counts[g];
            // active is the highest group number used plus one; groups below it with no shaft are
            // sent as zeros.
            active = Math.max(active, g + 1);
            int b = g * G;
            GROUPS[b] = (float) (sh.top.f_82479_ - eye.f_82479_);
            GROUPS[b + 1] = (float) (sh.top.f_82480_ - eye.f_82480_);
            GROUPS[b + 2] = (float) (sh.top.f_82481_ - eye.f_82481_);
            // The top width is 0.9 of the full scaled width that is stored in slot 10.
            GROUPS[b + 3] = sh.width * widthScale * 0.9f;
            GROUPS[b + 4] = (float) (base.f_82479_ - eye.f_82479_);
            GROUPS[b + 5] = (float) (base.f_82480_ - eye.f_82480_);
            GROUPS[b + 6] = (float) (base.f_82481_ - eye.f_82481_);
            GROUPS[b + 7] = presence;
            // The length factor is 1 − 30/length, floored at 0.15: a 60-block shaft gives 0.5, and
            // any shaft up to about 35 blocks gives 0.15.
            GROUPS[b + 8] = (float) Math.max(0.15, 1.0 - MOTE_SPAN / Math.max(dist, 1.0));
            GROUPS[b + 10] = sh.width * widthScale;
            GROUPS[b + 11] = sh.thin ? 1f : 0f;
        }
        // 合計が上限を超えたら全グループを同じ比率で減らす。
        float cap = VisualQuality.particleCap(DesignData.atmosphere().maxMotes());
        // Example: counts that add up to 200 with a cap of 100 are all halved, so a group of 64
        // becomes 32 and its slot 9 holds 0.5.
        float scale = need > cap ? cap / need : 1f;
        for (int g = 0; g < active; g++) {
            GROUPS[g * G + 9] = counts[g] * scale / PER_GROUP;
        }
        return active;
    }

    private static void ensureGl() {
        // groupUpload is allocated in the same branch as vbo, so the two are created together.
        if (vbo != null) return;
        groupUpload = MemoryUtil.memAllocFloat(MAX_GROUPS * G);
        // 位置にはモート番号と角の番号だけを入れ、形はシェーダーが作る。
        BufferBuilder builder = PortRender.begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // 896 quads of four vertices each: the position is (i, corner, 0), with i from 0 to 895
        // and corner from 0 to 3.
        for (int i = 0; i < MAX_GROUPS * PER_GROUP; i++) {
            for (int corner = 0; corner < 4; corner++) {
                builder.m_5483_(i, corner, 0).m_5752_();
            }
        }
        var mesh = builder.m_231175_();
        // The mesh never changes after this point, and the buffer is unbound again once it has
        // been uploaded.
        vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vbo.m_85921_();
        vbo.m_231221_(mesh);
        VertexBuffer.m_85931_();
    }

    private ShaftMotes() {
    }
}
