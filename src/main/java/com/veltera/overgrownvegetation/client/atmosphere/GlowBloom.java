/*
 * Adds a glow to the finished frame each time renderPost runs. The main target is shrunk into a
 * quarter-size copy, a bright-pass shader writes into a second quarter-size target, both get
 * mipmaps for a cheap blur, and a composite shader screen-blends the result back over the main
 * target. A smoothed gate value, driven by sky darkness at the viewpoint and by dense fog, fades
 * the effect in and out between frames. The two targets and their mip flags persist across frames
 * and are set up again only when the screen size changes, and any runtime exception from drawing
 * keeps the pass off from then on.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.pipeline.RenderTarget;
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
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;

import org.lwjgl.opengl.GL30;

import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;

/**
 * 光のにじみ（ブルーム）。画面を1/4に縮小し、明部を取り出してミップでぼかし、
 * スクリーン合成で画面へ重ね戻す。
 *
 * 暗いところほど、また濃霧の中で強く掛かる。シェーダーパック使用中は掛けない。
 */
public final class GlowBloom {

    private GlowBloom() {}

    /**
     * Set once draw throws; renderPost then returns early on every later call, so the pass stays
     * off for the rest of the run.
     */
    private static boolean broken;

    /**
     * Quarter-size copy of the main target; glow receives the bright-pass output at the same size.
     */
    private static TextureTarget small;
    private static TextureTarget glow;

    /** ミップ用のテクスチャ設定を済ませたか。サイズが変わったらfalse */
    private static boolean smallMips;
    private static boolean glowMips;

    /** ブルームの掛かり具合（0..1、なめらか） */
    private static float gate;
    /**
     * Time of the previous drawn frame in nanoseconds; 0 means the pass was off last frame, which
     * renderPost treats as a fresh start.
     */
    private static long lastNanos;

    /** 開発者用の強制オフ */
    public static volatile boolean devOff;

    /**
     * All four conditions must hold; an active shader pack turns the pass off even when the data
     * and quality settings allow it.
     */
    private static boolean on() {
        return !devOff && DesignData.atmosphere().bloom().enabled()
                && VisualQuality.glowBloom() && !ShaderPacks.active();
    }

    /** gate の目標値（0..1）。暗いところほど、また濃霧の中で大きくなる */
    private static float gateTarget(ClientLevel level, Minecraft mc, AtmosphereEye.BloomParams b) {
        BlockPos eye = BlockPos.m_274446_(mc.f_91063_.m_109153_().m_90583_());
        // 空の光がある次元でだけ、目の位置の空の明るさを数える
        float under = 0f;
        // Only in dimensions whose type reports sky light; elsewhere under stays 0, the darkest
        // reading.
        if (level.m_6042_().f_223549_()) {
            float s = level.m_45517_(LightLayer.SKY, eye) / 15f;
            // Sky light is squared so partial cover drops quickly (level 12 gives 0.8, then 0.64),
            // then scaled by the value from m_104805_ remapped so 0.2 or less counts as 0 and 1
            // stays 1.
            under = s * s * Mth.m_14036_((level.m_104805_(1f) - 0.2f) / 0.8f, 0f, 1f);
        }
        // Remaps under from darkFrom..darkTo to 0..1 before smoothing, so brighter spots give a
        // smaller night; darkFrom 0.2, darkTo 0.6 and under 0.4 give 0.5 before smoothing. The
        // 0.001 floor avoids dividing by zero when both bounds are equal.
        float night = 1f - SunLight.smooth(Mth.m_14036_(
                (under - b.darkFrom())
                        / Math.max(0.001f, b.darkTo() - b.darkFrom()), 0f, 1f));
        // Dense fog can raise the target on its own, but only up to 70% of its amount.
        return Math.max(night, 0.7f * DenseFog.amount());
    }

    /** 出力画像にブルームを足す */
    public static void renderPost() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Resetting gate and lastNanos here means the gate restarts from 0 with the fresh-start
        // settings when the pass comes back on.
        if (level == null || broken || !on()) {
            gate = 0f;
            lastNanos = 0;
            return;
        }
        AtmosphereEye.BloomParams b = DesignData.atmosphere().bloom();
        boolean fresh = lastNanos == 0;

        long nowNanos = System.nanoTime();
        // Frame time in seconds, clamped to 0..0.25 so a hitch can't jump the gate; on a fresh
        // start dt is 1 and approach gets 0 instead of 0.6 as its last argument.
        float dt = fresh ? 1f : Mth.m_14036_((nowNanos - lastNanos) / 1_000_000_000f, 0f, 0.25f);
        lastNanos = nowNanos;
        gate = ForestPresence.approach(gate, gateTarget(level, mc, b), dt, fresh ? 0f : 0.6f);
        // A gate this close to 0, or a non-positive strength, skips drawing but still records the
        // gate for describe.
        if (gate <= 0.004f || b.strength() <= 0f) {
            devLast = String.format("\u5149\u306e\u306b\u3058\u307f \u9580 %.2f(\u63cf\u304b\u306a\u3044)", gate);
            return;
        }

        ShaderInstance bright = ModShaders.bloomBright();
        ShaderInstance composite = ModShaders.bloomComposite();
        // Missing shaders skip only this frame without setting broken, so the pass resumes once
        // both exist.
        if (bright == null || composite == null) return;

        try {
            draw(mc, bright, composite, b);
            devLast = String.format("\u5149\u306e\u306b\u3058\u307f \u9580 %.2f \u5f37\u3055 %.2f", gate, b.strength());
        } catch (RuntimeException e) {
            broken = true;
            OvergrownVegetation.LOGGER.error("\u5149\u306e\u306b\u3058\u307f\u3067\u4f8b\u5916\u304c\u51fa\u305f\u306e\u3067\u3001\u3053\u306e\u30bb\u30c3\u30b7\u30e7\u30f3\u3067\u306f\u639b\u3051\u306a\u3044", e);
        }
    }

    /**
     * Null creates a target; an existing one is reused and only passed the new size through
     * m_83941_ when its width or height differs.
     */
    private static TextureTarget target(TextureTarget t, int w, int h) {
        if (t == null) return new TextureTarget(w, h, false, Minecraft.f_91002_);
        if (t.f_83915_ != w || t.f_83916_ != h) t.m_83941_(w, h, Minecraft.f_91002_);
        return t;
    }

    /** ミップを作り直す。テクスチャのパラメータは初回（made=false）だけ設定する */
    private static void mipmaps(TextureTarget t, boolean made) {
        // The current 2D binding is saved and rebound at the end so the caller's texture state is
        // left as it was.
        int tex = GlStateManager._getInteger(org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(t.m_83975_());
        if (!made) {
            // Level 5 allows six mip levels, so a 480x270 target stops at 15x8; clamp-to-edge
            // keeps blurred samples from wrapping across the screen edges.
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, 5);
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        }
        // Rebuilt on every call because the texture content changes each frame, while the
        // parameters above only need setting once per allocation.
        GL30.glGenerateMipmap(GL_TEXTURE_2D);
        GlStateManager._bindTexture(tex);
    }

    /** 全面1枚をシェーダーで塗る */
    private static void quad(ShaderInstance sh) {
        // Four vertices span -1 to 1 so the quad covers the whole bound target without any matrix.
        RenderSystem.setShader(() -> sh);
        BufferBuilder bb = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        bb.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        bb.m_5483_(1.0, -1.0, 0.0).m_5752_();
        bb.m_5483_(1.0, 1.0, 0.0).m_5752_();
        bb.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    private static void draw(Minecraft mc, ShaderInstance bright, ShaderInstance composite,
                             AtmosphereEye.BloomParams b) {
        RenderTarget main = mc.m_91385_();
        // A 1920x1080 screen gives 480x270; the max keeps a tiny window at least 1x1.
        int sw = Math.max(1, main.f_83915_ / 4);
        int sh = Math.max(1, main.f_83916_ / 4);

        // Read before target() resizes small, so made is true on the first call and after any size
        // change, which clears both mip flags so the texture parameters are set again.
        boolean made = small == null || small.f_83915_ != sw || small.f_83916_ != sh;
        small = target(small, sw, sh);
        glow = target(glow, sw, sh);
        if (made) { smallMips = false; glowMips = false; }

        // main → small（1/4に縮小）
        GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, main.f_83920_);
        // The blit uses linear filtering, so the 4:1 shrink averages neighbouring pixels rather
        // than picking single ones.
        GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, small.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, sw, sh,
                16384 /*GL_COLOR_BUFFER_BIT*/, GL_LINEAR);

        // small のミップを作る
        mipmaps(small, smallMips); smallMips = true;

        // Blending off so the bright pass overwrites glow; depth test and depth writes off so the
        // full-screen quads are never rejected and leave no depth behind.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        // 1) 明部を深度付きで作る → glow
        glow.m_83947_(true);
        bright.m_173350_("SceneTex", main.m_83975_());
        bright.m_173350_("SmallTex", small.m_83975_());
        bright.m_173350_("DepthTex", main.m_83980_());
        // Gate goes in as the third value of BloomB, so the bright shader sees the current fade
        // alongside the threshold and contrast values.
        bright.m_173356_("BloomA").m_5805_(b.threshold(), b.knee(), b.contrastFrom(), b.contrastTo());
        bright.m_173356_("BloomB").m_5805_(b.skyContrastFrom(), b.skyContrastTo(), gate, 0f);
        quad(bright);
        mipmaps(glow, glowMips); glowMips = true;

        // 2) スクリーンブレンドで足し戻す
        main.m_83947_(true);
        // The main target is bound only after glow's mips are built, because the composite samples
        // glow.
        composite.m_173350_("GlowTex", glow.m_83975_());
        composite.m_173356_("BloomC").m_5805_(b.strength(), 0f, 0f, 0f);
        RenderSystem.enableBlend();
        // Screen blend on colour gives src + dst * (1 - src), so a glow of 0.5 over 0.6 gives 0.8
        // and never exceeds 1; the alpha factors ZERO and ONE leave the main target's alpha
        // untouched.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        quad(composite);

        // Puts blending and depth back to the defaults that later rendering expects.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Last status line written by renderPost, returned unchanged by describe.
     */
    private static String devLast = "";

    public static String describe() {
        return devLast;
    }
}
