/*
 * Adds noise-driven detail to the base fog by ray-marching a full-screen quad into a downscaled
 * render target, then blending that result onto the main framebuffer. prepare decides once per
 * frame whether to draw, and render draws only if that decision was true, so prepare must run
 * first in each frame. draw copies the main depth into depthCopy so both shaders can sample depth
 * while another target is bound. Any RuntimeException sets broken, which keeps prepare from
 * enabling drawing again this session. Optional GPU timing cycles four pairs of timestamp queries,
 * read back frames later, and takeStat reports their average and resets it.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.AtmosphereTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/** 霧の細部(レイマーチ)。
 *
 * MistFog の霧にノイズのゆらぎを足す。縮小した別ターゲットに描いてから主画面へ合成する。
 * 例外が出たらこのセッションでは描かず、土台の霧だけが残る。 */
public final class MistMarch {

    private MistMarch() {}

    /** 主画面の深度の写し(描いている間に主画面の深度を読むため)。 */
    private static TextureTarget depthCopy;
    /**
     * Downscaled target the march pass writes into, sampled with nearest filtering by the
     * composite pass.
     */
    private static TextureTarget half;
    /**
     * Set on the first failure and never cleared here, so prepare keeps returning false
     * afterwards.
     */
    private static boolean broken;
    private static boolean drawThisFrame;

    /**
     * Volatile so writes from another thread reach the render thread; devOff vetoes drawing and
     * timing turns on the GPU queries.
     */
    static volatile boolean devOff;
    static volatile boolean timing;

    /** 直近4フレーム分の時刻問い合わせを順に使い回す(結果を待たずに次のフレームへ進める)。 */
    private static final int SLOTS = 4;
    /**
     * Start (q0) and end (q1) timestamp query ids, one pair per slot, created lazily by
     * beginTimer.
     */
    private static int[] q0;
    private static int[] q1;
    /**
     * True for a slot whose end query was issued but whose result has not been read yet.
     */
    private static final boolean[] PENDING = new boolean[SLOTS];
    /**
     * Ring index, advanced after each timed frame: 0, 1, 2, 3, 0.
     */
    private static int slot;
    private static long gpuNanos;
    private static int gpuFrames;

    /** このフレームで描くかを決める。 */
    static void prepare(boolean wanted) {
        // Both shaders must be loaded as well, since draw uses them without null checks.
        drawThisFrame = wanted && VisualQuality.fogDetail() && !broken && !devOff
                && VisualQuality.atmosphereTier() == 0 && !ShaderPacks.active()
                && ModShaders.mistMarch() != null && ModShaders.mistComposite() != null
                && MistFog.active();
    }

    static boolean willDraw() {
        return drawThisFrame;
    }

    static void render(RenderLevelStageEvent event) {
        if (!VisualQuality.fogDetail()) return;
        if (!drawThisFrame) return;
        try {
            draw(event);
        } catch (RuntimeException e) {
            // 以降このセッションでは描かない(土台の霧だけが残る)。
            broken = true;
            // Also cleared so willDraw reports false for the rest of this frame.
            drawThisFrame = false;
            OvergrownVegetation.LOGGER.error("霧の細部(レイマーチ)で例外が出たので、このセッションでは描かない(土台の霧だけ)", e);
        }
    }

    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        AtmosphereTable.MarchParams p = DesignData.atmosphere().fogMarch();
        int fullW = mc.m_91385_().f_83915_;
        int fullH = mc.m_91385_().f_83916_;
        // For example, a 1920-wide screen with resolution 0.5 gives 960; Math.max keeps at least
        // one pixel when the product rounds to 0.
        int halfW = Math.max(1, Math.round(fullW * p.resolution()));
        int halfH = Math.max(1, Math.round(fullH * p.resolution()));

        if (depthCopy == null) {
            depthCopy = new TextureTarget(fullW, fullH, true, Minecraft.f_91002_);
        }
        // Keeps the copy's stencil setting in step with the main target before depth is copied
        // into it.
        if (mc.m_91385_().isStencilEnabled() && !depthCopy.isStencilEnabled()) {
            depthCopy.enableStencil();
        }
        // Resized whenever the window size changes, so the depth copy always covers the whole
        // screen.
        if (depthCopy.f_83915_ != fullW || depthCopy.f_83916_ != fullH) {
            depthCopy.m_83941_(fullW, fullH, Minecraft.f_91002_);
        }
        if (half == null) {
            half = new TextureTarget(halfW, halfH, false, Minecraft.f_91002_);
            half.m_83936_(GL11.GL_NEAREST);
        } else if (half.f_83915_ != halfW || half.f_83916_ != halfH) {
            half.m_83941_(halfW, halfH, Minecraft.f_91002_);
            // The filter is set again after every resize.
            half.m_83936_(GL11.GL_NEAREST);
        }

        // A frame is timed only if beginTimer issued a start query; if the slot's old result is
        // not ready yet, this frame goes untimed.
        boolean timed = timing && beginTimer();

        // Copied before any other target is bound, because both passes read this depth rather than
        // the main target's.
        depthCopy.m_83945_(mc.m_91385_());
        ShaderInstance march = ModShaders.mistMarch();
        ShaderInstance comp = ModShaders.mistComposite();

        Vec3 cam = event.getCamera().m_90583_();
        MistFog.setUniforms(march, cam);
        // Inverse of projection times model-view, letting the shader turn screen position and
        // depth back into world positions.
        Matrix4f invViewProj = new Matrix4f(event.getProjectionMatrix())
                .mul(PortRender.modelView(event)).invert();
        march.m_173356_("InvViewProj").m_5679_(invViewProj);
        march.m_173350_("DepthTex", depthCopy.m_83980_());
        march.m_173350_("OvFogMap", MistMap.textureId());
        // 胞子の太陽地図は、地図があって開けた茂みにいる時だけ使う。
        boolean spore = CanopySunMap.sporeTexture >= 0
                && ForestPresence.openOvergrown() > 0.001f;
        // Without a spore map the fog map is bound instead, so the sampler always has a valid
        // texture.
        march.m_173350_("SunMap", spore ? CanopySunMap.sporeTexture : MistMap.textureId());
        float marchNoise = p.noiseScale();
        march.m_173356_("MarchA").m_5805_(p.steps(), p.distance(), p.fadeFrom(), p.noise());
        march.m_173356_("MarchB").m_5805_(marchNoise, p.sunScatter(), p.scatterG(), 0f);
        float t = (float) (Atmosphere.time(event.getPartialTick()) / 20.0);
        // ゆらぎの座標は 0..64 に畳んで渡す。
        march.m_173356_("MarchC").m_5805_(
                (float) wrap((cam.f_82479_ - MistFog.driftX()) / marchNoise, 64.0),
                (float) wrap(cam.f_82480_ / marchNoise + t * 0.02, 64.0),
                (float) wrap((cam.f_82481_ - MistFog.driftZ()) / marchNoise, 64.0), 0f);
        float[] sun = CanopySunMap.SPORE_SUN_A;
        float[] mapU = CanopySunMap.SPORE_MAP_A;
        // x carries sun[3] and y acts as a 1/0 flag, both only when the spore map is in use.
        march.m_173356_("MarchD").m_5805_(
                spore ? sun[3] : 0f, spore ? 1f : 0f, 0f, 0f);
        march.m_173356_("SunA").m_5805_(sun[0], sun[1], 0f, 0f);
        march.m_173356_("MapA").m_5805_(mapU[0], mapU[1], mapU[2], mapU[3]);

        // Full-screen passes need no depth test or depth writes, and the march pass overwrites
        // without blending.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        half.m_83947_(true);
        quad(march);

        // 主画面へ戻して合成する。
        mc.m_91385_().m_83947_(true);
        comp.m_173350_("MarchTex", half.m_83975_());
        comp.m_173350_("DepthTex", depthCopy.m_83980_());
        comp.m_173356_("Size").m_5805_(halfW, halfH, 0.05f, mc.f_91063_.m_172790_());
        // 霧の色を足し、背後は霧のアルファで減らす。主画面のアルファはそのまま残す。
        RenderSystem.enableBlend();
        // Colour becomes fog + background × fog alpha, while destination alpha is kept; for
        // example, fog 0.3 with alpha 0.6 over a background of 1.0 gives 0.9.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        quad(comp);
        // Restores the default blend, depth test and depth writes that the passes changed.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();

        // When this check holds, the weather shard's state is applied again after the main target
        // was rebound here.
        if (Minecraft.m_91085_()) {
            PortRender.Shards.WEATHER_TARGET.m_110185_();
        }

        if (timed) {
            // The end timestamp comes after all of this pass's commands, and the slot then moves
            // on.
            GL33.glQueryCounter(q1[slot], GL33.GL_TIMESTAMP);
            PENDING[slot] = true;
            slot = (slot + 1) % SLOTS;
        }
    }

    /**
     * Covers the screen with a quad in clip space from -1 to 1, using position-only vertices.
     */
    private static void quad(ShaderInstance shader) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder buffer = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        buffer.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        buffer.m_5483_(1.0, -1.0, 0.0).m_5752_();
        buffer.m_5483_(1.0, 1.0, 0.0).m_5752_();
        buffer.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static double wrap(double v, double period) {
        // Floor-based, so the result is never negative: -10 with period 64 gives 54.
        return v - Math.floor(v / period) * period;
    }

    private static boolean beginTimer() {
        // Eight query objects are made on first use and reused afterwards.
        if (q0 == null) {
            q0 = new int[SLOTS];
            q1 = new int[SLOTS];
            for (int i = 0; i < SLOTS; i++) {
                q0[i] = GL15.glGenQueries();
                q1[i] = GL15.glGenQueries();
            }
        }
        // A pending slot is read only once its end result is available; its time is added to the
        // totals and the slot is freed.
        if (PENDING[slot]) {
            if (GL15.glGetQueryObjecti(q1[slot], GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE) return false;
            long start = GL33.glGetQueryObjecti64(q0[slot], GL15.GL_QUERY_RESULT);
            long end = GL33.glGetQueryObjecti64(q1[slot], GL15.GL_QUERY_RESULT);
            gpuNanos += end - start;
            gpuFrames++;
            PENDING[slot] = false;
        }
        GL33.glQueryCounter(q0[slot], GL33.GL_TIMESTAMP);
        return true;
    }

    static String takeStat() {
        // Average in ms is gpuNanos / 1e6 / gpuFrames, so 8 frames totalling 4,000,000 ns gives
        // 0.500; the counters reset so each call covers the time since the last one.
        String result = gpuFrames == 0
                ? "まだ測れていない(fog time on の後で数秒待つ)"
                : String.format("GPU %.3f ms(%d フレームの平均、主画面 %d×%d・霧 %d×%d)",
                gpuNanos / 1e6 / gpuFrames, gpuFrames,
                depthCopy == null ? 0 : depthCopy.f_83915_,
                depthCopy == null ? 0 : depthCopy.f_83916_,
                half == null ? 0 : half.f_83915_,
                half == null ? 0 : half.f_83916_);
        gpuNanos = 0;
        gpuFrames = 0;
        return result;
    }
}
