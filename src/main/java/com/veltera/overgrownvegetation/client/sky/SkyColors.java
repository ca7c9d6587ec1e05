package com.veltera.overgrownvegetation.client.sky;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.CloudHaze;
import com.veltera.overgrownvegetation.client.atmosphere.DenseFog;
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SkyTable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Paints the sky dome with a colour gradient that follows the sun's height.
 *
 * Only drawn in a normal sky with sky light, outside fluids and without a shaderpack.
 * If drawing throws, the vanilla sky is kept for the rest of the session.
 */
public final class SkyColors {

    private SkyColors() {}

    /**
     * Set once, on the first exception in draw(), and never cleared.
     */
    private static boolean broken;

    /** Strength of the sky colour drawn this frame. */
    private static float shown;

    /** How much the vanilla sky fan is faded out this frame. */
    private static float fanFade;

    /**
     * Shared scratch arrays. palette() overwrites them, and the values hold until the next call.
     */
    private static final float[] ZENITH = new float[3];
    private static final float[] AWAY = new float[3];
    private static final float[] TOWARD = new float[3];
    /** Glow colour (RGB) + glow strength (A). */
    private static final float[] GLOW = new float[4];

    /**
     * Fills ZENITH, AWAY, TOWARD and GLOW for the sun height and returns how strongly the palette applies.
     */
    static float palette(SkyTable t, float sunY, float[] heights, float[] zenith, float[] horizon) {
        // heights must be in descending order, from heights[0] down to heights[4]. Example stops
        // 0.4, 0.2, 0, -0.1, -0.3 with sunY 0.1 give band 1 and a ratio of (0.2 - 0.1) / 0.2 =
        // 0.5.
        if (sunY >= heights[0] || sunY <= heights[4]) {
            // The sun is outside the palette stops: use the given colours with weight 0.
            System.arraycopy(zenith, 0, ZENITH, 0, 3);
            System.arraycopy(horizon, 0, AWAY, 0, 3);
            System.arraycopy(horizon, 0, TOWARD, 0, 3);
            GLOW[3] = 0;
            return 0;
        }
        int band = 0;
        while (band < 3 && sunY < heights[band + 1]) band++;
        float w = SunLight.smooth(Mth.m_14036_(
                (heights[band] - sunY) / (heights[band] - heights[band + 1]), 0f, 1f));
        for (int c = 0; c < 3; c++) {
            ZENITH[c] = Mth.m_14179_(w, stop(t.skyZenith, band, c, zenith),
                    stop(t.skyZenith, band + 1, c, zenith));
            AWAY[c] = Mth.m_14179_(w, stop(t.skyAway, band, c, horizon),
                    stop(t.skyAway, band + 1, c, horizon));
            TOWARD[c] = Mth.m_14179_(w, stop(t.skyToward, band, c, horizon),
                    stop(t.skyToward, band + 1, c, horizon));
            GLOW[c] = Mth.m_14179_(w, stop(t.skyGlow, band, c, WHITE),
                    stop(t.skyGlow, band + 1, c, WHITE));
        }
        GLOW[3] = Mth.m_14179_(w, glow(t, band), glow(t, band + 1));
        // Fades in over the first band and out over the last one.
        return band == 0 ? w : band == 3 ? 1f - w : 1f;
    }

    /** Glow colour at the outer stops. */
    private static final float[] WHITE = {1f, 1f, 1f};

    /**
     * One channel of a colour stop; the outer stops (0 and 4) use the given colour.
     */
    private static float stop(float[][] stops, int row, int channel, float[] sky) {
        // The tables hold only the inner stops 1 to 3, hence row - 1. They need at least three
        // rows.
        return (row == 0 || row == 4) ? sky[channel] : stops[row - 1][channel];
    }

    private static float glow(SkyTable t, int row) {
        return (row == 0 || row == 4) ? 0f : t.skyGlowStrength[row - 1];
    }

    public static void draw(Matrix4f camToWorld, Matrix4f projection, float pt, Camera camera) {
        shown = 0;
        fanFade = 0;
        ShaderInstance shader = SkyShaders.skyDome();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        SkyTable t = DesignData.sky();
        // On an early return, shown and fanFade stay 0, so fadeFan passes colours through
        // unchanged.
        if (broken || shader == null || level == null || t.skyColorStrength <= 0
                || !VisualQuality.canopyLight()
                || ShaderPacks.active()
                || camera.m_167685_() != FogType.NONE
                || !level.m_6042_().f_223549_()
                || level.m_104583_().m_108883_() != DimensionSpecialEffects.SkyType.NORMAL) return;

        try {
            Vec3 sunDir = SunLight.sunDirection(level, pt);
            Vec3 horizon = level.m_171660_(camera.m_90583_(), pt);
            float[] h = new float[]{(float) horizon.f_82479_, (float) horizon.f_82480_, (float) horizon.f_82481_};
            float[] fillColour = RenderSystem.getShaderFogColor();
            // Weaker in rain, high up and inside clouds.
            float strength = palette(t, (float) sunDir.f_82480_, DesignData.atmosphere().skyTintHeights(), h,
                    fillColour) * (t.skyColorStrength
                    * (1f - 0.75f * level.m_46722_(pt))
                    * (1f - HighSky.clarity())
                    * (1f - Mth.m_14036_(CloudInterior.amount(pt) / OverworldCloudEffects.HIDE_SKY, 0f, 1f)));
            float fan = CloudHaze.wall();
            float hazeGlow = t.skyHazeGlow;
            // A pass still runs at near-zero strength if the fan haze or haze glow settings are
            // active.
            if (strength <= 0.001f && (fan <= 0.001f
                    || (hazeGlow <= 0f
                    && t.skyHazeZenith <= 0f))) return;
            shown = Mth.m_14036_(strength, 0f, 1f);
            // Example: shown 0.8 and fan 0.25 give fanFade 0.6.
            fanFade = shown * (1f - fan);

            float y = (float) sunDir.f_82480_;
            float sunside = Math.max(
                    SunLight.smooth(Mth.m_14036_((y + 0.15f) / 0.5f, 0f, 1f)),
                    0.25f * SunLight.smooth(Mth.m_14036_((y + 0.3f) / 0.2f, 0f, 1f)));
            // The input is 1 with the sun at the horizon and 0 once |y| reaches 0.3.
            float dayness = SunLight.smooth(1f - Math.min(1f, Math.abs(y) / 0.3f));

            // Multiplied as projection times view and then inverted. The copy keeps the caller's
            // projection unchanged.
            Matrix4f invViewProj = new Matrix4f(projection).mul(camToWorld).invert();
            shader.m_173356_("InvViewProj").m_5679_(invViewProj);
            shader.m_173356_("SunDir").m_5805_((float) sunDir.f_82479_, (float) sunDir.f_82480_, (float) sunDir.f_82481_, 0f);
            shader.m_173356_("Zenith").m_5805_(ZENITH[0], ZENITH[1], ZENITH[2], shown);
            shader.m_173356_("HorAway").m_5805_(AWAY[0], AWAY[1], AWAY[2], 0f);
            shader.m_173356_("HorToward").m_5805_(TOWARD[0], TOWARD[1], TOWARD[2], 0f);
            shader.m_173356_("Glow").m_5805_(GLOW[0], GLOW[1], GLOW[2], GLOW[3]);
            float zenithGlow = t.skyHazeZenith
                    * (1f - DenseFog.skyFillPublic());
            shader.m_173356_("Haze").m_5805_(fan, hazeGlow, zenithGlow, dayness);
            shader.m_173356_("Horizon").m_5805_(SkyDev.horizonHaze, 0f, 0f, 0f);
            shader.m_173356_("HazeWarm").m_5805_(1f, Mth.m_14179_(dayness, 0.97f, 0.7f),
                    Mth.m_14179_(dayness, 0.80f, 0.35f), sunside);
            devLast = String.format("空の色 濃さ %.2f 太陽の高さ %.2f 天頂 %.2f %.2f %.2f 太陽側 %.2f %.2f %.2f 暈 %.2f 霞 %.2f",
                    shown, y, ZENITH[0], ZENITH[1], ZENITH[2], TOWARD[0], TOWARD[1], TOWARD[2], GLOW[3], fan);

            // Full-screen quad in clip space, drawn with the sky dome shader.
            ShaderInstance previous = RenderSystem.getShader();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The corners are already in clip space, so no pose is applied, and depth is off so
            // nothing hides the quad.
            BufferBuilder bb = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            bb.m_5483_(-1, -1, 0).m_5752_();
            bb.m_5483_(1, -1, 0).m_5752_();
            bb.m_5483_(1, 1, 0).m_5752_();
            bb.m_5483_(-1, 1, 0).m_5752_();
            BufferUploader.m_231202_(bb.m_231175_());
            RenderSystem.disableBlend();
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            // Put back the sky colour as shader colour and the previous shader.
            RenderSystem.setShaderColor(h[0], h[1], h[2], 1f);
            if (previous != null) RenderSystem.setShader(() -> previous);
        } catch (RuntimeException e) {
            // Fall back to the vanilla sky for the rest of the session.
            broken = true;
            shown = 0f;
            OvergrownVegetation.LOGGER.error("空の色で例外が出たので、このセッションではバニラの空に戻す", e);
        }
    }

    /**
     * Fades the given fan colour by fanFade; returns null when it is fully faded.
     */
    public static float[] fadeFan(float[] rgba) {
        // Returns the same array when there is nothing to fade. Otherwise it returns a new copy:
        // fanFade 0.6 turns alpha 1 into 0.4.
        if (rgba == null || fanFade <= 0.001f) return rgba;
        if (fanFade >= 0.999f) return null;
        return new float[]{rgba[0], rgba[1], rgba[2], rgba[3] * (1f - fanFade)};
    }

    private static String devLast = "";

    public static String describe() {
        return devLast;
    }
}
