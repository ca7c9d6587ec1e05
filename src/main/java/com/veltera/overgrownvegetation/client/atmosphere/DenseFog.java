/*
 * Keeps a smoothed dense-fog strength taken from WeatherClient and combines it with the camera's
 * height above the fog top. Below that top the strength feeds amount(), which in turn drives near
 * haze per block, sky fill, a fog colour tint and a glow around the sun. Above it the strength
 * feeds seaAmount(), which onRenderLevel draws into its own half-resolution target and then blends
 * over the main image. Each client tick eases the stored strength toward the received value, and
 * the getters read it without changing it.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.AtmosphereEye;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 濃霧と霧の海を担う。霧の上面より下では近くを濁らせる濃霧、上では下界を沈める霧の海として描く。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class DenseFog {
    private DenseFog() {
    }

    // 目標値へ毎ティック寄せる割合。
    private static final float SMOOTH_RATIO = 0.017f;

    /**
     * Smoothed fog strength that every getter reads; it is written only by onClientTick.
     */
    private static float value;
    /**
     * False until the first usable tick. The next sample then snaps value to its target instead of
     * easing from zero, so joining a world in thick fog does not fade it in.
     */
    private static boolean primed;

    // 霧の海シェーダへ渡す縁のやわらかさと波の大きさ。
    private static final float SEA_SOFT = 14.0f;
    private static final float SEA_WAVE = 5.0f;
    /**
     * Created on first use and resized when the main target changes size. It is kept across frames
     * so it is not reallocated every frame.
     */
    private static TextureTarget seaTarget;
    /**
     * Only ever set to true here, so a single failure stops the fog sea for the rest of the
     * session.
     */
    private static boolean seaBroken;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With no world, or no weather received yet, the strength drops to zero. Clearing primed
        // makes the next real sample snap straight to its value.
        if (minecraft.f_91073_ == null || !WeatherClient.received()) {
            value = 0f;
            primed = false;
            return;
        }
        // ポーズ中は追従を止める。
        if (minecraft.m_91104_()) {
            return;
        }
        float target = Mth.m_14036_(WeatherClient.fog(), 0f, 1f);
        if (!primed) {
            value = target;
            primed = true;
            return;
        }
        // Closes 1.7% of the remaining gap each tick. Going from 0 to a target of 1, the first
        // tick gives 0.017. The gap falls below 0.002 after about 363 ticks (0.983^363 ≈ 0.002),
        // which is roughly 18 seconds at 20 ticks per second.
        value += (target - value) * SMOOTH_RATIO;
        // Snapping once the gap is tiny lets value reach the target exactly, instead of
        // approaching it forever.
        if (Math.abs(target - value) < 0.002f) {
            value = target;
        }
    }

    /** 濃霧の強さ（0〜1）。霧の表示が切られていれば 0。 */
    public static float level() {
        return VisualQuality.fog() ? value : 0f;
    }

    /**
     * 高さ因子。カメラが霧の上面より下にいれば 1、上面から {@code topFade} ブロック上で 0 になる。
     */
    static float heightFactor() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return 0f;
        }
        AtmosphereEye.DenseFogParams dense = DesignData.atmosphere().denseFog();
        double above = minecraft.f_91063_.m_109153_().m_90583_().f_82480_
                - (level.m_5736_() + dense.topAbove());
        // Dividing by at least 1 keeps a zero or near-zero topFade from dividing by zero.
        // SunLight.smooth shapes the ratio before it is turned into a factor.
        return 1f - SunLight.smooth(Mth.m_14036_((float) (above / Math.max(1f, dense.topFade())), 0f, 1f));
    }

    /** 濃霧の効く量 = level × heightFactor（0 なら処理を丸ごと素通り）。 */
    public static float amount() {
        float level = level();
        // The early return skips heightFactor's camera and config lookups when there is no fog.
        if (level <= 0.001f) {
            return 0f;
        }
        return level * heightFactor();
    }

    /** 霞の濃さ（1 ブロックあたり）。 */
    static float hazeK() {
        float amount = amount();
        if (amount <= 0.001f) {
            return 0f;
        }
        // Example: amount 1 with visibility 64 gives 3/64 ≈ 0.047 per block. Any visibility below
        // 8 is treated as 8, so the value never goes above 0.375.
        return amount * 3f / Math.max(8f, DesignData.atmosphere().denseFog().visibility());
    }

    /** {@link #skyFill()} を外から読むためのもの。 */
    public static float skyFillPublic() {
        return skyFill();
    }

    /** 空を霧の色で埋める割合（{@link #amount()} × skyFill）。 */
    static float skyFill() {
        return Mth.m_14036_(amount() * DesignData.atmosphere().denseFog().skyFill(), 0f, 1f);
    }

    /**
     * 霧の色 {@code s} を、濃霧の色と視線方向 {@code dir} に応じた太陽の散乱光へ {@link #amount()} だけ寄せる。
     */
    static void tint(ClientLevel level, float partial, Vector3f dir, float[] s) {
        float amount = amount();
        if (amount <= 0.001f) {
            return;
        }
        AtmosphereEye.DenseFogParams dense = DesignData.atmosphere().denseFog();
        float night = SunLight.night(level, partial);
        // Night brightness is blended in by the night factor, and a further term can dim it by up
        // to a quarter. onRenderLevel repeats this same formula for its SeaColor uniform, so the
        // two must be changed together.
        float nightLevel = Mth.m_14179_(night, 1.0f, dense.nightBrightness())
                * (1.0f - 0.25f * level.m_46722_(partial));
        float red = dense.red() * nightLevel;
        float green = dense.green() * nightLevel;
        float blue = dense.blue() * nightLevel;
        Vec3 sun = SunLight.lightDirection(level, partial);
        // Only directions facing the sun count; looking away gives a band of 0, so there is no
        // scatter. Raising band to scatterPower narrows the glow around the sun.
        float band = (float) Math.max(0.0,
                dir.x() * sun.f_82479_ + dir.y() * sun.f_82480_ + dir.z() * sun.f_82481_);
        // 太陽が低いほど 1 に近づく。
        float flat = 1.0f - Mth.m_14036_((float) sun.f_82480_, 0.0f, 1.0f);
        float gScatter = dense.scatter() * (float) Math.pow(band, dense.scatterPower())
                * Mth.m_14179_(night, 0.6f + 0.4f * flat, 0.25f);
        // These per-channel glow weights match the SeaGlow uniform in onRenderLevel, so the near
        // fog and the fog sea keep the same colour.
        float litRed = red + gScatter * Mth.m_14179_(night, 1.0f, 0.55f);
        float litGreen = green + gScatter * Mth.m_14179_(night, 0.86f + 0.1f * (1.0f - flat), 0.62f);
        float litBlue = blue + gScatter * Mth.m_14179_(night, 0.62f + 0.3f * (1.0f - flat), 0.75f);
        // Each channel is capped at 1 before being blended toward by amount. With a small amount
        // the caller's colour is mostly kept.
        s[0] = Mth.m_14179_(amount, s[0], Math.min(1.0f, litRed));
        s[1] = Mth.m_14179_(amount, s[1], Math.min(1.0f, litGreen));
        s[2] = Mth.m_14179_(amount, s[2], Math.min(1.0f, litBlue));
    }

    /**
     * A shared matrix reused every frame. It holds the inverse of projection × model-view, which
     * is handed to the sea shader as InvProjView.
     */
    private static final Matrix4f INV = new Matrix4f();

    /** 霧の海の強さ。カメラが霧の上面より上にいるほど強い。 */
    static float seaAmount() {
        float level = level();
        if (level <= 0.001f) {
            return 0f;
        }
        // Uses the complement of the height factor, so whenever level() is above 0.001, amount() +
        // seaAmount() == level(). The fog's strength moves between near haze and the sea as the
        // camera climbs.
        return level * (1.0f - heightFactor());
    }

    /** 霧の海を半分の解像度で描き、画面へ重ねる。例外が出たらこのセッションでは描かない。 */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs only at the AFTER_LEVEL stage, once the world has been drawn and its depth buffer
        // is available.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || seaBroken) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // The fog sea fades out as ForestPresence reports being underground.
        float sea = seaAmount() * (1.0f - ForestPresence.underground());
        // Skipped when a shader pack is active or the camera is inside a fluid-type fog.
        if (level == null || sea <= 0.002f || ShaderPacks.active()
                || event.getCamera().m_167685_() != FogType.NONE) {
            return;
        }
        ShaderInstance seaShader = ModShaders.fogSea();
        ShaderInstance blitShader = ModShaders.phaseTintBlit();
        if (seaShader == null || blitShader == null) {
            return;
        }
        try {
            AtmosphereEye.DenseFogParams dense = DesignData.atmosphere().denseFog();
            float partial = event.getPartialTick();
            RenderTarget target = minecraft.m_91385_();
            // Half of each dimension, never below 1. For example, 1920×1080 gives 960×540, and a
            // 1×1 target stays 1×1.
            int width = Math.max(1, target.f_83915_ / 2);
            int height = Math.max(1, target.f_83916_ / 2);
            // 9729 = GL_LINEAR
            if (seaTarget == null) {
                seaTarget = new TextureTarget(width, height, false, Minecraft.f_91002_);
                seaTarget.m_83936_(9729);
            } else if (seaTarget.f_83915_ != width || seaTarget.f_83916_ != height) {
                seaTarget.m_83941_(width, height, Minecraft.f_91002_);
                seaTarget.m_83936_(9729);
            }
            Vec3 camera = event.getCamera().m_90583_();
            // Order matters: projection × model-view, then inverted, so the shader can map screen
            // points back to world space.
            INV.set(event.getProjectionMatrix()).mul(PortRender.modelView(event)).invert();
            float night = SunLight.night(level, partial);
            float nightLevel = Mth.m_14179_(night, 1.0f, dense.nightBrightness())
                    * (1.0f - 0.25f * level.m_46722_(partial));
            Vec3 sun = SunLight.lightDirection(level, partial);
            float flat = 1.0f - Mth.m_14036_((float) sun.f_82480_, 0.0f, 1.0f);
            float scatter = dense.scatter() * Mth.m_14179_(night, 0.6f + 0.4f * flat, 0.25f);
            // Depth and blending are turned off so the shader's output replaces whatever the sea
            // target held from the last frame.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableBlend();
            seaTarget.m_83947_(true);
            // The main target's depth texture is sampled while drawing into the sea target.
            seaShader.m_173350_("DepthTex", target.m_83980_());
            seaShader.m_173356_("InvProjView").m_5679_(INV);
            // The third component mirrors hazeK's 3/max(8, visibility) density, while the fourth
            // is the final sea strength.
            seaShader.m_173356_("SeaA")
                    .m_5805_((float) camera.f_82480_, level.m_5736_() + dense.topAbove(),
                            3.0f / Math.max(8.0f, dense.visibility()), sea);
            // Taking the camera X and Z modulo 4096 keeps these floats small, so precision holds
            // far from the world origin.
            seaShader.m_173356_("SeaB")
                    .m_5805_((float) (camera.f_82479_ % 4096.0), (float) (camera.f_82481_ % 4096.0), SEA_SOFT,
                            SEA_WAVE);
            seaShader.m_173356_("SeaColor")
                    .m_5805_(dense.red() * nightLevel, dense.green() * nightLevel, dense.blue() * nightLevel,
                            scatter);
            seaShader.m_173356_("SeaSun")
                    .m_5805_((float) sun.f_82479_, (float) sun.f_82480_, (float) sun.f_82481_,
                            dense.scatterPower());
            seaShader.m_173356_("SeaGlow")
                    .m_5805_(Mth.m_14179_(night, 1.0f, 0.55f),
                            Mth.m_14179_(night, 0.86f + 0.1f * (1.0f - flat), 0.62f),
                            Mth.m_14179_(night, 0.62f + 0.3f * (1.0f - flat), 0.75f), 0.0f);
            quad(seaShader);
            // Switching back to the main target before the blit is required; otherwise the
            // composite would draw into the sea target itself.
            target.m_83947_(true);
            blitShader.m_173350_("TintTex", seaTarget.m_83975_());
            RenderSystem.enableBlend();
            // Colour is blended by the sea's alpha, but the ZERO/ONE alpha factors leave the main
            // target's alpha unchanged.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            quad(blitShader);
            // Puts back the default blend function and the depth state turned off above, for the
            // rendering that follows.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        } catch (RuntimeException e) {
            seaBroken = true;
            OvergrownVegetation.LOGGER.error("濃霧の霧の海で例外が出たので、このセッションでは掛けない", e);
        }
    }

    /** 画面全体を覆う四角形を {@code shader} で描く。 */
    private static void quad(ShaderInstance shader) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder builder = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // The four corners span -1..1 in X and Y, so the quad covers the whole screen whatever the
        // projection.
        builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
        builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /** 濃霧の中で太陽のまわりに滲む光を描く。 */
    static void renderSun(RenderLevelStageEvent event) {
        float amount = amount();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (amount <= 0.01f || level == null) {
            return;
        }
        float partial = event.getPartialTick();
        Vec3 sun = SunLight.lightDirection(level, partial);
        // Does nothing once the sun is more than slightly below the horizon.
        if (sun.f_82480_ < -0.05) {
            return;
        }
        float night = SunLight.night(level, partial);
        // The horizon ramp runs from sun height -0.05 (0) to 0.07 (1). For example, a height of
        // 0.01 gives 0.5. The result is then scaled by a night blend and reduced by the same
        // factor that dims the fog colour.
        float alpha = amount * Mth.m_14036_((float) (sun.f_82480_ + 0.05) / 0.12f, 0.0f, 1.0f)
                * Mth.m_14179_(night, 0.55f, 0.16f) * (1.0f - level.m_46722_(partial));
        if (alpha <= 0.004f) {
            return;
        }
        float red = Mth.m_14179_(night, 1.0f, 0.62f);
        float green = Mth.m_14179_(night, 0.93f, 0.72f);
        float blue = Mth.m_14179_(night, 0.78f, 0.9f);
        // The discs are centred 300 blocks along the sun direction.
        float distance = 300.0f;
        float cx = (float) sun.f_82479_ * distance;
        float cy = (float) sun.f_82480_ * distance;
        float cz = (float) sun.f_82481_ * distance;
        MultiBufferSource.BufferSource source = AddLight.buffers();
        VertexConsumer consumer = source.m_6299_(AddLight.renderType());
        // A wide faint disc with radius 78 at 55% alpha goes under a narrow disc with radius 30 at
        // full alpha.
        sunDisc(consumer, cx, cy, cz, sun, distance * 0.26f, red, green, blue, alpha * 0.55f);
        sunDisc(consumer, cx, cy, cz, sun, distance * 0.1f, red, green, blue, alpha);
        source.m_109912_(AddLight.renderType());
    }

    /** 中心が {@code alpha}、縁が透明になる円盤を、{@code dir} に垂直な面へ描く。 */
    private static void sunDisc(VertexConsumer consumer, float cx, float cy, float cz, Vec3 dir, float radius,
            float red, float green, float blue, float alpha) {
        // The right axis is the horizontal perpendicular (-z, x) of dir, and up is dir × right.
        // For a sun straight up, (0,1,0), the fallback gives right (1,0,0) and up (0,0,-1).
        double horizontalX = -dir.f_82481_;
        double horizontalZ = dir.f_82479_;
        double length = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
        // 真上・真下を向いているときは水平方向を決め打ちする。
        if (length < 0.0001) {
            horizontalX = 1.0;
            horizontalZ = 0.0;
            length = 1.0;
        }
        double rightX = horizontalX / length;
        double rightZ = horizontalZ / length;
        double upX = dir.f_82480_ * rightZ;
        double upY = dir.f_82481_ * rightX - dir.f_82479_ * rightZ;
        double upZ = -dir.f_82480_ * rightX;
        int segments = 16;
        for (int i = 0; i < segments; i++) {
            double angle = i * Math.PI * 2.0 / segments;
            double nextAngle = (i + 1) * Math.PI * 2.0 / segments;
            float cos = (float) Math.cos(angle) * radius;
            float sin = (float) Math.sin(angle) * radius;
            float nextCos = (float) Math.cos(nextAngle) * radius;
            float nextSin = (float) Math.sin(nextAngle) * radius;
            // Each of the 16 segments sends four vertices: centre, rim, next rim and centre again.
            // This makes a degenerate quad that acts as one fan triangle. The rim alpha of 0 makes
            // the glow fade outward.
            consumer.m_5483_(cx, cy, cz).m_85950_(red, green, blue, alpha).m_5752_();
            consumer.m_5483_((float) (cx + rightX * cos + upX * sin), (float) (cy + upY * sin),
                    (float) (cz + rightZ * cos + upZ * sin)).m_85950_(red, green, blue, 0.0f).m_5752_();
            consumer.m_5483_((float) (cx + rightX * nextCos + upX * nextSin), (float) (cy + upY * nextSin),
                    (float) (cz + rightZ * nextCos + upZ * nextSin)).m_85950_(red, green, blue, 0.0f).m_5752_();
            consumer.m_5483_(cx, cy, cz).m_85950_(red, green, blue, alpha).m_5752_();
        }
    }

    /** デバッグ表示用の状態文字列。 */
    public static String describe() {
        // Every value is computed afresh here, so the line shows the current state without
        // changing it.
        return String.format("濃霧 %.2f(届いた値 %.2f・高さ %.2f・霞 %.4f/ブロック・空 %.2f・霧の海 %.2f)",
                level(), WeatherClient.fog(), heightFactor(), hazeK(), skyFill(), seaAmount())
                + " / " + FogHalos.describe();
    }
}
