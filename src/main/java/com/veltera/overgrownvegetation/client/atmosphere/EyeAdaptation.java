/*
 * Estimates scene brightness in EV from light at the eye position, lets an adapted EV chase it
 * over time, and turns their gap into glare and dark amounts from 0 to 1. tick sets the scene EV,
 * renderPost calls update once per frame to advance adaptation, then copies the frame into a
 * mipmapped texture and draws a full-screen pass with the adaptation shader. ambientScale and
 * transitionSeconds let other code scale ambient light and shorten transitions. All state is
 * static and shared between these calls.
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL30;

/**
 * 目の慣れ。周りの明るさ（EV）を、慣れている明るさが時間をかけて追いかけ、
 * その差からまぶしさと暗さを出して画面の補正に使う。
 */
public final class EyeAdaptation {

    /** デバッグ用に機能を止める */
    static volatile boolean devOff;

    /**
     * Static-only holder; never instantiated.
     */
    private EyeAdaptation() {}

    /**
     * Needs all four: no debug switch, enabled in design data, cave light quality on, and no
     * shader pack active.
     */
    private static boolean on() {
        return !devOff && DesignData.atmosphere().eyeAdapt().enabled()
                && VisualQuality.caveLight() && !ShaderPacks.active();
    }

    /** 今いる場所の明るさ（EV） */
    private static float scene = Float.NaN;
    /** 今の目が慣れている明るさ（EV） */
    private static float adapted = Float.NaN;
    /**
     * glare and dark stay in 0..1; update is the only method that derives them from scene and
     * adapted.
     */
    private static float glare;
    private static float dark;
    /**
     * Zero means no previous frame, so the next update uses dt 0.
     */
    private static long lastNanos;

    /**
     * Once set by a failed draw, renderPost does nothing for the rest of the session.
     */
    private static boolean broken;
    private static TextureTarget copy;
    /**
     * Zero means the copy texture's mip parameters still need to be set, after creation or a
     * resize.
     */
    private static int copyMipLevels;

    /**
     * Snaps adaptation to the current scene so no glare or dark remains; a NaN scene also makes
     * adapted NaN.
     */
    static void reset() { adapted = scene; glare = 0; dark = 0; }

    static void clear() {
        scene = Float.NaN; adapted = Float.NaN; glare = 0; dark = 0; lastNanos = 0;
    }

    // — tick —

    /** 目の位置の空の光とブロック光から、今の明るさを EV で求める */
    static void tick(ClientLevel level, Vec3 eye) {
        // When off, or when that flag on level.m_6042_() is false, all state resets so adaptation
        // restarts cleanly later.
        if (!on() || !level.m_6042_().f_223549_()) { clear(); return; }
        AtmosphereEye.EyeAdaptParams e = DesignData.atmosphere().eyeAdapt();

        BlockPos pos = BlockPos.m_274446_(eye);
        float sky = level.m_45517_(LightLayer.SKY, pos) / 15f;
        float block = level.m_45517_(LightLayer.BLOCK, pos) / 15f;
        // Rescales so 0.2 maps to 0 and 1 maps to 1; a reading of 0.6 gives 0.5.
        float daylight = Mth.m_14036_((level.m_104805_(1f) - 0.2f) / 0.8f, 0f, 1f);
        float nightMix = Mth.m_14179_(daylight, e.nightSky(), 1f);
        // Light values are squared before weighting, and floor keeps v above it so the logarithm
        // stays finite when floor is positive.
        float v = Math.max(Math.max(sky * sky * nightMix, block * block * e.blockWeight()), e.floor());
        // 暗視が効いている間は明るさの下限を上げる
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p != null && p.m_21023_(MobEffects.f_19611_)) v = Math.max(v, 0.5f);
        // Base-2 logarithm, so v = 0.25 gives -2 EV and the night vision minimum of 0.5 gives -1
        // EV.
        float ev = (float) (Math.log(v) / Math.log(2));
        // On the first valid tick adapted starts equal to the scene, so no glare appears at load.
        if (Float.isNaN(scene) || Float.isNaN(adapted)) adapted = ev;
        scene = ev;
    }

    // — update で追う —

    private static void update() {
        long now = System.nanoTime();
        // Elapsed time is capped at 0.25 s so a long stall cannot jump adaptation in one step.
        float dt = lastNanos == 0 ? 0f : Mth.m_14036_((now - lastNanos) / 1e9f, 0f, 0.25f);
        lastNanos = now;
        if (Float.isNaN(scene) || Float.isNaN(adapted)) { glare = 0; dark = 0; return; }

        AtmosphereEye.EyeAdaptParams e = DesignData.atmosphere().eyeAdapt();
        // 一時停止中は慣れを進めない。明るくなるときと暗くなるときで時定数を分ける
        if (!Minecraft.m_91087_().m_91104_()) {
            float tau = scene > adapted ? e.lightSeconds() : e.darkSeconds();
            // Closes a fixed fraction of the gap each frame; dt 0.05 s with tau 1 s closes about
            // 4.9% of it.
            adapted += (scene - adapted) * (1f - (float) Math.exp(-dt / tau));
        }

        float delta = scene - adapted;
        // With deadband 0.5 and range 2, a scene 1.5 EV above adapted gives (1.5 - 0.5) / 2 = 0.5
        // before smoothing; dark uses the negative gap the same way.
        glare = SunLight.smooth(Mth.m_14036_((delta - e.deadband()) / e.range(), 0f, 1f));
        dark = SunLight.smooth(Mth.m_14036_((-delta - e.deadband()) / e.range(), 0f, 1f));
    }

    /** まぶしさ（0〜1） */
    public static float glare() { return glare; }

    /** 暗さ（0〜1） */
    public static float dark() { return dark; }

    /** 暗さに応じた環境光の倍率 */
    public static float ambientScale() {
        // Skips the design lookup when there is no darkness or the feature is off.
        if (dark <= 0f || !on()) return 1f;
        return Mth.m_14179_(dark, 1f, DesignData.atmosphere().eyeAdapt().darkAmbient());
    }

    /**
     * まぶしさや暗さが強いほど、切り替えの秒数を hideSeconds まで縮める。
     * 機能が切れているときは引数をそのまま返す。
     */
    static float transitionSeconds(float base) {
        if (!on()) return base;
        AtmosphereEye.EyeAdaptParams e = DesignData.atmosphere().eyeAdapt();
        float amount = Math.max(glare, dark);
        // demand goes from 0 at hideFrom/2 to 1 at hideFrom; with hideFrom 0.6, amount 0.3 gives 0
        // and 0.6 gives 1. The 0.01 floor avoids dividing by zero.
        float demand = SunLight.smooth(Mth.m_14036_(
                (amount - e.hideFrom() * 0.5f) / Math.max(0.01f, e.hideFrom() * 0.5f), 0f, 1f));
        return Mth.m_14179_(demand, base, Math.min(base, e.hideSeconds()));
    }

    public static void renderPost() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || broken) return;
        if (!on()) { glare = 0; dark = 0; return; }
        update();
        AtmosphereEye.EyeAdaptParams e = DesignData.atmosphere().eyeAdapt();

        float darkMul = dark * e.darkShadow() * CaveLights.mix();
        // Skips the full-screen pass when both effects are negligible.
        if (glare <= 0.002f && darkMul <= 0.002f) return;
        ShaderInstance sh = ModShaders.eyeAdapt();
        if (sh == null) return;
        try {
            draw(mc, sh, e, darkMul);
        } catch (RuntimeException ex) {
            broken = true;
            OvergrownVegetation.LOGGER
                    .error("目の慣れの画面補正で例外が出たので、このセッションでは掛けない", ex);
        }
    }

    private static void draw(Minecraft mc, ShaderInstance sh, AtmosphereEye.EyeAdaptParams e, float darkMul) {
        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_;
        int h = main.f_83916_;

        // The copy is created lazily and resized with the main target; both paths force the mip
        // setup again.
        if (copy == null) {
            copy = new TextureTarget(w, h, false, Minecraft.f_91002_);
            copyMipLevels = 0;
        } else if (copy.f_83915_ != w || copy.f_83916_ != h) {
            copy.m_83941_(w, h, Minecraft.f_91002_);
            copyMipLevels = 0;
        }
        GlStateManager._glBindFramebuffer(36008, main.f_83920_);
        GlStateManager._glBindFramebuffer(36009, copy.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, w, h, 0, 0, w, h,
                16384 /* COLOR_BUFFER_BIT */, 9728 /* NEAREST */);

        // The previous texture binding is saved and restored after the copy's mipmaps are set up.
        int prev = GlStateManager._getInteger(32873 /* TEXTURE_BINDING_2D */);
        GlStateManager._bindTexture(copy.m_83975_());
        if (copyMipLevels == 0) {
            copyMipLevels = 6;
            GlStateManager._texParameter(3553, 33085 /* TEXTURE_MAX_LEVEL */, copyMipLevels);
            GlStateManager._texParameter(3553, 10241, 9987 /* LINEAR_MIPMAP_LINEAR */);
            GlStateManager._texParameter(3553, 10240, 9729);
        }
        // Mipmaps are rebuilt every frame because the copied image changes each frame.
        GL30.glGenerateMipmap(3553);
        GlStateManager._bindTexture(prev);

        main.m_83947_(true);

        sh.m_173350_("SceneTex", copy.m_83975_());
        // EyeA packs glare with three glare settings; EyeB packs desaturation and the dark amount
        // already scaled by darkShadow and CaveLights.mix().
        sh.m_173356_("EyeA").m_5805_(glare, e.glareExposure(), e.glareBloom(), e.glareWash());
        sh.m_173356_("EyeB").m_5805_(e.glareDesaturate(), darkMul, 0f, 0f);

        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(() -> sh);

        BufferBuilder buf = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // Four corners at ±1 for the full-screen quad.
        buf.m_5483_(-1, -1, 0).m_5752_();
        buf.m_5483_( 1, -1, 0).m_5752_();
        buf.m_5483_( 1,  1, 0).m_5752_();
        buf.m_5483_(-1,  1, 0).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());

        // Depth state is restored after the pass; blending is left as set above.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Debug text showing on/off, both EVs, both effects and the ambient factor.
     */
    static String describe() {
        return String.format("目の慣れ %s 今 %.2f EV・慣れ %.2f EV・まぶしさ %.2f・暗さ %.2f・床の倍率 %.2f",
                on() ? "オン" : "オフ", scene, adapted, glare, dark, ambientScale());
    }
}
