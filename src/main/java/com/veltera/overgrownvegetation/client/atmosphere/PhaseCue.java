/*
 * Plays a short client-side cue when the server reports a mutation phase. accept stores the
 * payload and restarts a tick counter, which onClientTick advances only while the game is
 * unpaused. shake, tint and lightDip turn that elapsed time into smooth 0–1 curves. onCamera adds
 * the shake to the camera angles, and onRenderLevel captures the projection and then draws the sky
 * tint. Phase 5 also sends gaze marks, and phase 6 exposes the light dip. All state is static, so
 * one cue runs at a time and a new payload restarts it.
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
import com.veltera.overgrownvegetation.client.PhyllosensGazeEdge;
import com.veltera.overgrownvegetation.client.PhyllosensGazeEyes;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.sound.PhaseCueSound;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.client.worldevent.WorldEventCues;
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.PhaseCuePayload;
import com.veltera.overgrownvegetation.network.PhyllosensGazePayload;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 変異フェーズの合図。サーバーから受けた合図に合わせて、カメラの揺れ・空のにじみ・
 * 拠点の灯りの揺らぎ・視線の印をクライアント側で足す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class PhaseCue {

    /**
     * Timeline in seconds from the start of a cue: the shake is gone by 5.5, and the tint rises
     * from 1.5 and is gone at 9.0. TOTAL is therefore 9.5 s (190 ticks), which outlasts every
     * curve.
     */
    private static final float SHAKE_END = 5.5F;
    private static final float TINT_START = 1.5F;
    private static final float TINT_END = 9.0F;
    /** 森の方角で葉が鳴る時刻(秒)。 */
    private static final float RUSTLE_AT = 3.0F;
    /**
     * Phase 6 light dip window, 1.6 s long; lightDip maps it to an x running from 0 to 1.
     */
    private static final float DIP_START = 5.0F;
    private static final float DIP_END = 6.6F;
    /** 合図の合計秒。 */
    private static final float TOTAL = SHAKE_END + 4.0F;

    /**
     * Shared cue state written by accept and read by the tick, camera and render handlers; ticks
     * counts unpaused client ticks since the cue began.
     */
    private static boolean active;
    private static int ticks;
    private static int phase;
    private static boolean hasForest;
    private static float dirX;
    private static float dirZ;
    private static boolean rustled;
    /**
     * Set once the tint pass throws; nothing in this class clears it, so the tint stays off from
     * then on.
     */
    private static boolean broken;

    /** これまでに受け取った合図の数(describe 用)。 */
    private static int played;

    private PhaseCue() {}

    /** サーバーからの合図を受けて始める。 */
    public static void accept(PhaseCuePayload p) {
        active = true;
        // Restarting from zero means a payload that arrives mid-cue replaces the running cue
        // rather than stacking with it.
        ticks = 0;
        phase = p.phase();
        hasForest = p.hasForest();
        dirX = p.dirX();
        dirZ = p.dirZ();
        rustled = false;
        played++;
        WorldEventCues.onPhaseCue(phase, hasForest, dirX, dirZ);
        var cue = DesignData.atmosphere().phaseCue();
        // A quiet payload still starts the visuals and the world-event cue; only the rumble sound
        // is skipped.
        if (!p.quiet()) PhaseCueSound.rumble(cue.rumbleVolume());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!active) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level, the cue ends, so it does not resume in the next world.
        if (mc.f_91073_ == null) {
            active = false;
            return;
        }
        // ポーズ中は進めない
        if (mc.m_91104_()) return;
        // Time comes from unpaused ticks only, so a pause freezes every curve; 20 ticks make one
        // second.
        ticks++;
        float t = ticks / 20F;
        // The rustled flag makes the rustle fire once, on the first tick at or after 3 s (tick
        // 60), even if no player exists at that moment.
        if (!rustled && t >= RUSTLE_AT) {
            rustled = true;
            LocalPlayer localPlayer = mc.f_91074_;
            if (hasForest && localPlayer != null) {
                // 変異の森の方角の頭上(24 ブロック先、目の高さより 6 上)で木の葉が鳴る
                PhaseCueSound.rustle(
                        DesignData.atmosphere().phaseCue().rustleVolume(),
                        localPlayer.m_20185_() + dirX * 24, localPlayer.m_20188_() + 6,
                        localPlayer.m_20189_() + dirZ * 24);
            }
        }
        // フェーズ 5 は 5 秒目(100 ティック)から視線の印を出す
        if (phase == 5) gazeMark(ticks - 100);
        // Once ticks reach 190 the cue ends, and shake and tint fall to 0 through their active
        // check.
        if (t >= TOTAL) active = false;
    }

    /** フェーズ 5 の視線の印。始まりから 36 ティックの間、節目と 5 ティックごとに送る。 */
    private static void gazeMark(int c) {
        // Each mark carries a version of 120 plus c, so later marks within one cue have higher
        // versions.
        final int ver = 120;
        // Only ticks 100 to 136 of a cue produce marks; a negative c covers the first five
        // seconds.
        if (c < 0 || c > 36) return;
        byte kind;
        // Kinds sent: 0 at c = 0, 2 at c = 1, 1 at c = 5, 10 … 35, and 3 at c = 36. Every other
        // tick sends nothing, so ten payloads go out per cue.
        if (c == 0) kind = 0;
        else if (c == 1) kind = 2;
        else if (c == 36) kind = 3;
        else if (c % 5 == 0) kind = 1;
        else return;
        // The last argument is c minus one, or -1 when c is 0; for example, c = 10 sends version
        // 130 with 9.
        PhyllosensGazeEdge.receive(new PhyllosensGazePayload(
                kind, GAZE_TOWER, 1, ver + c, c >= 1 ? c - 1 : -1));
        // The eyes are shown at once only on the first mark.
        if (c == 0) PhyllosensGazeEyes.showAllNow();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out ends the cue so no curve keeps running without a server.
        active = false;
    }

    /** 合図の始まりからの秒数。 */
    private static float seconds(float partialTick) {
        return (ticks + partialTick) / 20F;
    }

    /**
     * Smoothstep from 0 at from to 1 at to, clamped outside that span. With from 0, to 1 and t
     * 0.5, x is 0.5 and the result is 0.25 × 2 = 0.5.
     */
    private static float ramp(float t, float from, float to) {
        float x = Mth.m_14036_((t - from) / (to - from), 0F, 1F);
        return x * x * (3F - 2F * x);
    }

    /** 地鳴りの強さ(0→1)。SHAKE_END 秒で消える。 */
    static float shake(float partialTick) {
        if (!active) return 0f;
        float tt = seconds(partialTick);
        // Rises over the first second, holds, then falls between 3.5 and 5.5 s; at 4.5 s the
        // result is 1 × (1 − 0.5) = 0.5.
        return ramp(tt, 0f, 1f) * (1f - ramp(tt, 3.5f, SHAKE_END));
    }

    /** 空のにじみの強さ(0→1)。 */
    static float tint(float partialTick) {
        if (!active) return 0f;
        float tt = seconds(partialTick);
        // Reaches full strength between 3.5 and 5.5 s and fades to zero by 9.0 s.
        return ramp(tt, TINT_START, 3.5f) * (1f - ramp(tt, 5.5f, TINT_END));
    }

    /** フェーズ 6 の合図: 拠点の灯りが揺らいで暗くなる量。 */
    public static float lightDip() {
        // Read at partial tick 0, so the dip moves in whole-tick steps.
        if (!active || phase != 6) return 0F;
        if (!VisualQuality.effects()) return 0f;
        float tt = seconds(0f);
        if (tt < DIP_START || tt > DIP_END) return 0f;
        float x = (tt - DIP_START) / (DIP_END - DIP_START);
        // ふっと暗くなる → 戻る のまたたき
        float flick = x < 0.45f ? 0.5f + 0.5f * Mth.m_14031_(x * 42f) : 0f;
        // The envelope rises over x from 0.4 to 0.55 and falls over x from 0.7 to 1. At 5.8 s, x
        // is 0.5, the flicker is 0 and the envelope is about 0.74, which then scales the
        // configured dip.
        float env = ramp(x, 0.4f, 0.55f) * (1f - ramp(x, 0.7f, 1f));
        // The flicker counts at only 35%, so it shows mainly before the envelope rises; the larger
        // of the two wins.
        float n = Math.max(flick * 0.35f, env);
        return Mth.m_14036_(n, 0f, 1f) * DesignData.atmosphere().phaseCue().lightDip();
    }

    /**
     * Text for describe naming where each phase's mark comes from; any phase without an entry gets
     * the default.
     */
    static String markFor(int phase) {
        return switch (phase) {
            case 1 -> "地割れ(サーバー側。前からある)";
            case 2, 4 -> "サーバー側(phase/PhaseOmens)";
            case 3 -> "その夜に短いオーロラ(サーバーの合図の枠 → client/worldevent/WorldEventSky)";
            case 5 -> "見られている目が一瞬開く";
            case 6 -> "拠点の灯りが揺らいで暗くなる";
            case 7 -> "一夜だけ森の方角に胞子の柱(サーバーの合図の枠 → client/worldevent/SporeRise)";
            default -> "なし";
        };
    }

    /** カメラの視点を揺らす。周波数の違うサインを重ねて不規則にする。 */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        float a = shake((float) event.getPartialTick());
        // Near-zero shake is skipped so calm frames leave the camera untouched.
        if (a <= 0.001f) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91104_()) return;
        if (!VisualQuality.effects()) return; // 低品質では揺れない
        a *= DesignData.atmosphere().phaseCue().shake();
        // Wall-clock time wrapped every 100 s keeps the double small. Because the wobble runs on
        // real time, not ticks, it stays smooth between ticks.
        double t = (System.nanoTime() % 100_000_000_000L) / 1_000_000_000d;
        // Sines at 23 to 47 radians per second, with weights summing to 1, bound pitch by a, yaw
        // by 0.6a and roll by 0.5a.
        float pitch = a * (float) (Math.sin(t * 31) * 0.6 + Math.sin(t * 47) * 0.4);
        float yaw = a * 0.6f * (float) (Math.sin(t * 23) * 0.6 + Math.sin(t * 41) * 0.4);
        float roll = a * 0.5f * (float) Math.sin(t * 37);
        event.setPitch(event.getPitch() + pitch);
        event.setYaw(event.getYaw() + yaw);
        event.setRoll(event.getRoll() + roll);
    }

    /**
     * Copy of the latest AFTER_LEVEL projection; renderPost draws only after the first capture
     * sets haveProjection.
     */
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static boolean haveProjection;

    private static TextureTarget target;

    /**
     * Fixed id sent in every phase-5 gaze payload.
     */
    private static final int GAZE_TOWER = -5005;
    private static final int GAZE_TICKS = 36;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        PROJECTION.set(event.getProjectionMatrix());
        haveProjection = true;
        renderPost();
    }

    /** 空のにじみを半分の解像度で描いてから画面に重ねる。 */
    private static void renderPost() {
        // The tint is skipped when no cue is running, after a failure, before a projection exists,
        // without a level, while a shader pack is active, or when effects are off.
        if (!active || broken || !haveProjection) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || ShaderPacks.active() || !VisualQuality.effects()) return;
        AtmosphereEye.PhaseCueParams cue = DesignData.atmosphere().phaseCue();
        float partialTick = mc.getPartialTick();
        // Strength multiplies the cue curve, the configured sky tint and one minus
        // ForestPresence.underground(). Drawing stops below 0.002 or when either shader is
        // missing.
        float strength = tint(partialTick) * cue.skyTint() * (1f - ForestPresence.underground());
        ShaderInstance tintShader = ModShaders.phaseTint();
        ShaderInstance blitShader = ModShaders.phaseTintBlit();
        if (strength <= 0.002f || tintShader == null || blitShader == null) return;
        try {
            // Colour brightness blends from 1 toward nightBrightness by SunLight.night, then is
            // cut by up to 40% by the level value read at partialTick.
            float bright = Mth.m_14179_(SunLight.night(mc.f_91073_, partialTick), 1f, cue.nightBrightness())
                    * (1f - 0.4f * mc.f_91073_.m_46722_(partialTick));
            RenderTarget main = mc.m_91385_();
            // Half-size target: for example, 1920×1080 draws at 960×540; the max keeps a 1-pixel
            // side from becoming 0.
            int w = Math.max(1, main.f_83915_ / 2);
            int h = Math.max(1, main.f_83916_ / 2);
            // The target is created once and rebuilt only when the half size changes; its filter
            // is set again after each resize.
            if (target == null) {
                target = new TextureTarget(w, h, false, Minecraft.f_91002_);
                target.m_83936_(9729); // GL_LINEAR
            } else if (target.f_83915_ != w || target.f_83916_ != h) {
                target.m_83941_(w, h, Minecraft.f_91002_);
                target.m_83936_(9729);
            }
            // These full-screen passes must neither test nor write depth, and the first pass
            // overwrites its target, so blending is off.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            target.m_83947_(true);
            // The first pass reads the main depth buffer. It writes into the half-size target
            // using the tint colour, strength as alpha, the projection's m22 and m32, and the
            // cue's near and far values.
            tintShader.m_173350_("DepthTex", main.m_83980_());
            tintShader.m_173356_("TintColor")
                    .m_5805_(cue.red() * bright, cue.green() * bright, cue.blue() * bright, strength);
            tintShader.m_173356_("TintA")
                    .m_5805_(PROJECTION.m22(), PROJECTION.m32(), cue.near(), cue.far());
            quad(tintShader);
            // The second pass binds the main target and blends the half-size result over it.
            main.m_83947_(true);
            blitShader.m_173350_("TintTex", target.m_83975_());
            RenderSystem.enableBlend();
            // Colour is blended by source alpha, while destination alpha is kept as it was (ZERO,
            // ONE).
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE);
            quad(blitShader);
            // Restores the default blend function, turns blending off and turns depth back on, so
            // later rendering sees the usual state.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        } catch (RuntimeException e) {
            // Any runtime exception sets broken, which turns the tint pass off from then on.
            broken = true;
            OvergrownVegetation.LOGGER.error("フェーズの合図の空のにじみで例外が出たので、このセッションでは掛けない", e);
        }
    }

    /** 画面全体を覆う四角形を描く。 */
    private static void quad(ShaderInstance sh) {
        // Draws four position-only corners spanning -1 to 1 in x and y at z 0 as a single quad
        // with the given shader.
        RenderSystem.setShader(() -> sh);
        BufferBuilder bb = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        bb.m_5483_(-1, -1, 0).m_5752_();
        bb.m_5483_(1, -1, 0).m_5752_();
        bb.m_5483_(1, 1, 0).m_5752_();
        bb.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    public static String describe() {
        // Debug text; while running, it shows the phase, elapsed seconds at partial tick 0, the
        // three curves, the forest direction and markFor's text.
        if (!active) return "フェーズの合図: 止まっている(これまで " + played + " 回)";
        return String.format("フェーズの合図: F%d・%.1f 秒・揺れ %.2f・空 %.2f・灯り %.2f・森の方角 %s・印 %s",
                phase, seconds(0f), shake(0f), tint(0f), lightDip(),
                hasForest ? String.format("(%.2f, %.2f)", dirX, dirZ) : "なし",
                markFor(phase));
    }
}
