/*
 * Decides whether rain goes through the custom white rain shader, feeds that shader a rain colour,
 * and leans or sways rain and snow vertices with the wind. prepare runs first each frame: it
 * records the camera position and time and turns the wind at the camera into shear factors.
 * noteTexture then switches between rain and snow mode for the texture about to be drawn, and
 * shiftX and shiftZ move vertices using that shared static state. upload stores the colour it
 * sends in tint, which noteTexture later resends with a different alpha for snow.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.shader.ModShaders;
import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * 雨に吹き込まれる風と、雨の色。雪は描かずに既存テクスチャを使うので、
 * 風による横倒れはここで歪みとして再現する。
 */
public final class RainLook {

    private RainLook() {
    }

    /**
     * Scratch buffer that SunLight.skyTint fills with the sky colour, reused on every upload so no
     * array is allocated per call.
     */
    private static final float[] TINT = new float[3];

    /**
     * A null level short-circuits to false before any setting is read; otherwise all four settings
     * checks and a loaded rain shader must hold.
     */
    private static boolean enabled(ClientLevel level) {
        return level != null
                && DesignData.atmosphere().rainLook().enabled()
                && Atmosphere.enabled(level)
                && VisualQuality.waterLife()
                && ModShaders.rainWhite() != null;
    }

    /** 雨の粒を白で出すかどうか。 */
    public static boolean whiteParticles() {
        // Reads the client's current level, so the answer turns false as soon as no level is
        // loaded.
        return enabled(Minecraft.m_91087_().f_91073_);
    }

    /**
     * 雨の色をシェーダーへ渡す。空の色と胞子の濃さを混ぜる。
     */
    static void upload(boolean withSky) {
        ShaderInstance shader = ModShaders.rainWhite();
        // Without the shader nothing is sent and tint keeps the last uploaded colour.
        if (shader == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        AtmosphereLife.RainLookParams params = DesignData.atmosphere().rainLook();

        // Without withSky or without a level the colour stays plain white, 1, 1, 1.
        float r = 1.0F;
        float g = 1.0F;
        float b = 1.0F;
        if (withSky && level != null) {
            float partial = mc.getPartialTick();
            SunLight.skyTint(level, SunLight.sunDirection(level, partial), partial, TINT);
            float look = params.skyTintShare();
            r = Mth.m_14179_(look, 1.0F, TINT[0]);
            g = Mth.m_14179_(look, 1.0F, TINT[1]);
            b = Mth.m_14179_(look, 1.0F, TINT[2]);

            // The spore weight is the configured sporeTint times the current SporeAir level, and
            // the target for each channel is its sky-adjusted value times the matching spore
            // colour component, so spores tint that colour instead of replacing it.
            float s = params.sporeTint() * SporeAir.level();
            float[] c = params.sporeColor();
            r = Mth.m_14179_(s, r, r * c[0]);
            g = Mth.m_14179_(s, g, g * c[1]);
            b = Mth.m_14179_(s, b, b * c[2]);
        }
        // Kept so noteTexture can resend the same colour with another alpha without recomputing
        // the sky and spore mix.
        tint[0] = r;
        tint[1] = g;
        tint[2] = b;
        // The fourth component is the configured rain alpha; noteTexture overrides it to 1 while
        // snow is drawn.
        shader.m_173356_("OvRainTint").m_5805_(r, g, b, params.alpha());
    }

    /**
     * Compared with equals in noteTexture to tell the snow texture apart from rain.
     */
    private static final ResourceLocation SNOW =
            ResourceLocation.withDefaultNamespace("textures/environment/snow.png");

    /** 最後にシェーダーへ渡した雨の色。 */
    private static final float[] tint = {1.0F, 1.0F, 1.0F};

    /**
     * Set by prepare each frame and read by noteTexture and the shift methods; while false every
     * shift returns its input unchanged.
     */
    private static boolean active;
    /**
     * Cleared in prepare, so each frame starts in rain mode until noteTexture sees the snow
     * texture.
     */
    private static boolean snow;
    /** 雨粒を白で描くパーティクルの描画型。 */
    public static final ParticleRenderType WHITE_WATER = new ParticleRenderType() {
        public void m_6505_(BufferBuilder builder, TextureManager texture) {
            RenderSystem.depthMask(true);
            RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // When the rain shader is missing the shader from GameRenderer::m_172829_ is used
            // instead, so the particles still draw.
            ShaderInstance shader = ModShaders.rainWhite();
            if (shader != null) {
                RenderSystem.setShader(() -> shader);
            } else {
                RenderSystem.setShader(GameRenderer::m_172829_);
            }
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        }

        public void m_6294_(Tesselator tesselator) {
            tesselator.m_85914_();
        }

        @Override
        public String toString() {
            return "OVERGROWN_WHITE_WATER";
        }

        public boolean isTranslucent() {
            return true;
        }
    };

    /**
     * Shear per unit of thickness along x and z, filled by prepare; snow has its own pair because
     * its tilt is scaled and capped separately.
     */
    private static float rainSx;
    private static float rainSz;
    private static float snowSx;
    private static float snowSz;
    private static float snowSway;
    /**
     * Time wrapped into 0 to 6000 by prepare and fed to the snow sway sine and cosine.
     */
    private static float time;
    /**
     * Camera position stored by prepare and added to vertex coordinates in columnPhase.
     */
    private static double camX;
    private static double camZ;

    /**
     * Receives the x and z wind velocity from GustField.velocity.
     */
    private static final double[] WIND = new double[2];

    /**
     * Must run before noteTexture and shiftX or shiftZ each frame, since it clears snow and
     * refreshes every value they read. When disabled it returns after clearing active and snow,
     * leaving the old shear values in place but unused.
     */
    public static void prepare(float partial, double camX, double camZ) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        active = enabled(level);
        snow = false;
        if (!active) {
            return;
        }
        AtmosphereLife.RainLookParams params = DesignData.atmosphere().rainLook();
        RainLook.camX = camX;
        RainLook.camZ = camZ;
        double now = Atmosphere.time(partial);
        // Wrapping keeps the value small before the cast to float, so the sway phase keeps its
        // precision however long the world has run.
        time = (float) (now % 6000.0);

        GustField.INSTANCE.velocity(camX, camZ, now, WIND);
        // Wind strength is divided by GustField's maximum, floored at 0.001 so a zero maximum
        // cannot divide by zero. For example a wind of (3, 4) has speed 5; against a maximum of 10
        // the ratio is 0.5, and with a windTilt of 20 the rain leans 10 degrees, tan about 0.176,
        // so rainSx is -0.6 times 0.176, about -0.106.
        double speed = Math.sqrt(WIND[0] * WIND[0] + WIND[1] * WIND[1]);
        double max = Math.max(0.001, GustField.INSTANCE.maxStrength());
        double rate = Mth.m_14008_(speed / max, 0.0, 1.0);
        // Below a speed of 1.0E-6 the direction is taken as zero, so near-still air gives no tilt
        // instead of a division by a tiny number.
        double dx = speed > 1.0E-6 ? WIND[0] / speed : 0.0;
        double dz = speed > 1.0E-6 ? WIND[1] / speed : 0.0;

        double rainAngle = Math.tan(Math.toRadians(params.windTilt() * rate));
        // Snow tilt in degrees is windTilt times snowTiltScale times rate, capped at snowTiltMax
        // before the tangent is taken.
        double snowAngle = Math.tan(Math.toRadians(
                Math.min(params.snowTiltMax(), params.windTilt() * params.snowTiltScale() * rate)));
        // Both components are negated, so the shear points against the wind vector.
        rainSx = (float) (-dx * rainAngle);
        rainSz = (float) (-dz * rainAngle);
        snowSx = (float) (-dx * snowAngle);
        snowSz = (float) (-dz * snowAngle);
        snowSway = params.snowSway();
    }

    /** 雨と雪で中心を動かす量が違う。 */
    public static void noteTexture(ResourceLocation texture) {
        // Called per texture after prepare; snow mode holds until the next texture or the next
        // prepare.
        snow = SNOW.equals(texture);
        ShaderInstance shader = ModShaders.rainWhite();
        // The colour resent is whatever upload last stored, white before any upload; only the
        // alpha differs between snow and rain.
        if (active && shader != null) {
            //雪は不透明で描く
            shader.m_173356_("OvRainTint").m_5805_(
                    tint[0], tint[1], tint[2], snow ? 1.0F : DesignData.atmosphere().rainLook().alpha());
        }
    }

    public static boolean active() {
        return active;
    }

    /**
     * Offsets grow linearly with thickness: rain gets only the wind shear, while snow also adds a
     * sine sway of amplitude snowSway whose phase depends on the column position.
     */
    public static float shiftX(float base, float thickness, float py) {
        if (!active) {
            return base;
        }
        if (snow) {
            return base + snowSx * thickness + snowSway * (float) Math.sin(time * 0.03F + columnPhase(base, py));
        }
        return base + rainSx * thickness;
    }

    /**
     * The z sway uses cosine with rate 0.023 and the phase scaled by 1.3, so the x and z sways do
     * not move in step.
     */
    public static float shiftZ(float x, float thickness, float z) {
        if (!active) {
            return z;
        }
        if (snow) {
            return z + snowSz * thickness + snowSway * (float) Math.cos(time * 0.023F + columnPhase(x, z) * 1.3F);
        }
        return z + rainSz * thickness;
    }

    /** ワールド座標から取る位相なので、カメラが動いても揺れは世界に張り付く */
    private static float columnPhase(float x, float z) {
        // Weights 0.37 and 0.53 spread the phase over both axes, so neighbouring columns sway out
        // of step.
        return (float) ((x + camX) * 0.37 + (z + camZ) * 0.53);
    }

    /** 診断用。 */
    static String describe() {
        // Prints the four shear values to two decimals along with the active flag.
        return String.format(
                "雨の傾き %.2f %.2f 雪 %.2f %.2f 有効 %s",
                rainSx, rainSz, snowSx, snowSz, active);
    }
}
