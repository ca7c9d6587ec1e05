/*
 * Draws a dark, walking four-legged figure across the sky during the level render, on the client
 * only. onRenderLevel filters stages and conditions, then draw computes the strength, the
 * day-seeded start azimuth and direction, and the walk/pause phase. draw stores the projection and
 * colour in static fields and sets the GL state. figure, leg and seg then build the body as flat
 * quads in model units, and vertex maps each corner onto a sphere of radius 100 using those
 * fields, so draw must set them before figure runs.
 */
package com.veltera.overgrownvegetation.client.worldevent;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.DenseFog;
import com.veltera.overgrownvegetation.client.atmosphere.ForestPresence;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.WorldEventLooks;
import com.veltera.overgrownvegetation.worldevent.WorldEventKind;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 地平線を歩く影。
 *
 * 頭・胴・手足を平面座標で組み、球面へ直接写して空に描く。
 * サーバーには持たせず、出る方位と向きはワールドの日から決定的に決める。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class HorizonShadow {

    /** 壊れたら以後描かない。 */
    private static boolean broken;

    /** describe 用。 */
    private static float lastShown;
    /**
     * Degrees of the last drawn centre azimuth, read only by describe.
     */
    private static float lastAz;

    /**
     * Non-null only inside draw, between starting the buffer and ending it; vertex writes into it.
     */
    private static BufferBuilder buf;
    /** 球面投影の中心方位（弧度）。 */
    private static double centerAz;
    /**
     * Elevation in radians of model y = 0, the feet line.
     */
    private static float baseElev;
    /** 1単位あたりの弧度。 */
    private static float scale;
    /**
     * Either 1 or -1; mirrors model x and the walking direction together.
     */
    private static float flip;
    /**
     * Set in draw each frame and read by vertex for every corner.
     */
    private static float colorR, colorG, colorB, colorA;

    private HorizonShadow() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || broken) {
            return;
        }
        // Reset before the other checks, so describe reports 0 on any frame where nothing is
        // drawn.
        lastShown = 0f;
        if (!WorldEventClient.is(WorldEventKind.HORIZON_SHADOW)) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // 素の空にだけ描く（シェーダーなし・流体の外・空のある次元）。
        if (level == null || ShaderPacks.active() || !VisualQuality.effects()
                || event.getCamera().m_167685_() != FogType.NONE
                || !level.m_6042_().f_223549_()) {
            return;
        }
        try {
            draw(event, level);
        } catch (RuntimeException e) {
            // Static, so one RuntimeException stops the figure for every later frame until the
            // class is reloaded.
            broken = true;
            OvergrownVegetation.LOGGER.error("地平線を歩く影で例外が出たので、このセッションでは描かない", e);
        }
    }

    private static void draw(RenderLevelStageEvent event, ClientLevel level) {
        float pt = event.getPartialTick();
        WorldEventLooks.Shadow look = DesignData.sky().events.shadow;
        float age = WorldEventClient.elapsedTicks(pt);
        float dur = WorldEventClient.lengthTicks();
        // The max guard keeps the divisor positive when fogFull is not above fogFrom; e.g. fogFrom
        // 0.2, fogFull 0.6 and fog level 0.4 give (0.4 - 0.2) / 0.4 = 0.5.
        float fogScale = Mth.m_14036_(
                (DenseFog.level() - look.fogFrom) / Math.max(0.01F, look.fogFull - look.fogFrom),
                0f, 1f);
        // 雨が強いほど薄くする。
        float env = WorldEventSky.envelope(age, dur, 400f, 400f) * fogScale * look.strength
                * (1f - ForestPresence.underground())
                * (1f - 0.6f * level.m_46722_(pt));
        if (env <= 0.01f) {
            return;
        }
        lastShown = env;

        // 出る方位と歩く向きは日ごとに決まる。
        long day = Math.floorDiv(level.m_46468_(), 24000L);
        // java.util.Random is deterministic for a given seed, so every client with the same day
        // gets the same start azimuth and flip.
        Random rnd = new Random(day * -7046029254386353131L + 4242L);
        double azBase = rnd.nextDouble() * Math.PI * 2.0;
        flip = rnd.nextBoolean() ? 1f : -1f;

        // 歩きと停止を交互に繰り返す。
        float t = age / 20f;
        float stepDist = Math.max(2f, look.stepSeconds) * Math.max(1, look.stepsPerWalk);
        float cycle = stepDist + Math.max(0f, look.pauseSeconds);
        // Example: stepSeconds 3, stepsPerWalk 2 and pauseSeconds 4 give stepDist 6 and cycle 10;
        // at t = 13 the phase is 3 and steps = floor(1.3) * 2 = 2.
        float cyclePhase = t % cycle;
        float steps = (float) Math.floor(t / cycle) * Math.max(1, look.stepsPerWalk);

        // 歩き出しと足を着く瞬間を smoothstep 一段で補間する（f²(3-2f)）。
        float walkingF = Mth.m_14036_(cyclePhase / stepDist, 0f, 1f);
        float walking = walkingF * walkingF * (3f - 2f * walkingF);
        // Continuing the example, at t = 18 the phase is 8, past stepDist 6, so paused = (8 - 6) /
        // 4 = 0.5; during walking it stays 0.
        float paused = cyclePhase > stepDist ? (cyclePhase - stepDist) / Math.max(0.01f, cycle - stepDist) : 0f;
        // At t = 13, walkingF 0.5 eases to 0.5, so step = 2 + 0.5 * 2 = 3.
        float step = steps + walking * Math.max(1, look.stepsPerWalk);

        // 影の高さを弧度へ直し、これを 1 単位の大きさにする。
        scale = (float) Math.toRadians(Mth.m_14036_(look.heightDeg, 3f, 40f));
        // Each step moves stride model units, one unit being scale radians; heightDeg 20, stride
        // 0.5 and step 3 move the centre about 0.349 * 1.5 = 0.52 rad.
        centerAz = azBase + flip * step * look.stride * scale;
        // Java's % keeps the sign, so with flip -1 this can be negative.
        lastAz = (float) Math.toDegrees(centerAz % (Math.PI * 2.0));
        baseElev = (float) Math.toRadians(look.baseDeg);

        // 霧の色を暗くして塗る。
        float[] fog = RenderSystem.getShaderFogColor();
        float darken = Mth.m_14036_(look.darken, 0f, 1f);
        colorR = fog[0] * (1f - darken);
        colorG = fog[1] * (1f - darken);
        colorB = fog[2] * (1f - darken);
        colorA = Mth.m_14036_(env * look.opacity, 0f, 1f);
        WorldEventSky.pushSkyView(event);
        RenderSystem.setShader(GameRenderer::m_172811_);
        // 色の掛け合わせを戻しておく。
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        // Colour is alpha-blended while the source alpha factor ZERO and destination factor ONE
        // leave the target's alpha unchanged.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);

        // 全部の四角形を一枚のバッファにまとめて描く。
        buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        figure(step, paused, t);
        BufferBuilder.RenderedBuffer rb = buf.m_231168_();
        // Cleared so that vertex cannot write into a finished buffer.
        buf = null;
        if (rb != null) {
            BufferUploader.m_231202_(rb);
        }

        // Restores the state in reverse order of the setup above.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        WorldEventSky.popSkyView();
    }

    /**
     * 影の体を平面座標で組む。step は歩数、paused は停止中の進み具合、t は秒。
     */
    private static void figure(float step, float paused, float t) {
        // Ranges from -0.006 to 0 and dips twice per step, lowest at whole steps, where the cosine
        // is 1.
        float bob = -0.006f * (0.5f + 0.5f * Mth.m_14089_(step * Mth.TWO_PI * 2f));
        float shoulderY = 0.44f + bob;
        float bellyY = 0.52f + bob;
        float thoraxY = 0.62f + bob;
        float rumpY = 0.745f + bob;
        float footY = 0.50f + bob;

        // The outer pair and the inner pair are half a cycle apart, so diagonal legs move
        // together; lift thins the second leg of each pair.
        leg(0.120f, footY, step * Mth.TWO_PI, 0f);
        leg(0.085f, footY, step * Mth.TWO_PI + Mth.PI, 0.012f);
        leg(-0.085f, footY, step * Mth.TWO_PI + Mth.PI, 0f);
        leg(-0.120f, footY, step * Mth.TWO_PI, 0.012f);
        quad(-0.175f, shoulderY, 0.175f, shoulderY, 0.110f, bellyY, -0.110f, bellyY);
        quad(-0.110f, bellyY, 0.110f, bellyY, 0.080f, thoraxY, -0.080f, thoraxY);
        quad(-0.080f, thoraxY, 0.080f, thoraxY, 0.066f, rumpY, -0.066f, rumpY);
        quad(-0.175f, shoulderY, -0.110f, bellyY, -0.145f, bellyY + 0.030f, -0.210f, shoulderY + 0.010f);
        quad(0.175f, shoulderY, 0.110f, bellyY, 0.145f, bellyY + 0.030f, 0.210f, shoulderY + 0.010f);

        // 首。停止中は曲がり具合が変わる。
        float chx = 0f;
        float chy = 0.745f + bob;
        float chinAngle = (float) Math.PI / 2f;
        // While walking the first argument is 0; during a pause it rises and falls with sin(paused
        // * PI), moving the bend between the two given values.
        float bend = Mth.m_14179_(paused > 0f ? Mth.m_14031_(paused * Mth.PI) : 0f,
                0.550f + 0.100f * Mth.m_14031_(t * 0.21f), 0.120f + 0.500f * Mth.m_14031_(paused * Mth.TWO_PI * 1f));
        int segs = 8;
        float px = chx;
        float py = chy;
        for (int i = 0; i < segs; i++) {
            float p = (float) i / segs;
            // Starts straight up at PI/2 and curves further with each of the 8 segments, plus a
            // small travelling sway.
            chinAngle = (float) Math.PI / 2f - bend * (p * 1.5f)
                    - 0.100f * Mth.m_14031_(t * 0.33f + p * 3f);
            float nx = px + Mth.m_14089_(chinAngle) * 0.042f;
            float ny = py + Mth.m_14031_(chinAngle) * 0.042f;
            // Each segment is 0.042 long; its width comes from its position along the neck, with
            // 0.052 and 0.020 as the two end values.
            seg(px, py, nx, ny, Mth.m_14179_(p, 0.052f, 0.020f), Mth.m_14179_((i + 1f) / segs, 0.052f, 0.020f));
            px = nx;
            py = ny;
        }
        // 頭の円盤。
        float mx = px + Mth.m_14089_(chinAngle) * 0.020f;
        float my = py + Mth.m_14031_(chinAngle) * 0.020f;
        for (int i = 0; i < 8; i++) {
            float a0 = Mth.TWO_PI * i / 8f;
            float a1 = Mth.TWO_PI * (i + 1) / 8f;
            // The fourth corner repeats the centre, so each quad collapses to a triangle of a
            // radius-0.030 disc.
            quad(mx, my, mx + Mth.m_14089_(a0) * 0.030f, my + Mth.m_14031_(a0) * 0.030f,
                    mx + Mth.m_14089_(a1) * 0.030f, my + Mth.m_14031_(a1) * 0.030f, mx, my);
        }
        // 頭のまわりに細い突起を六本。
        for (int i = 0; i < 6; i++) {
            // The spikes turn with the head's angle and sway with t; each runs from radius 0.022
            // to 0.058 and narrows to 0.004.
            float a = chinAngle + i * Mth.TWO_PI / 6f + 0.2f * Mth.m_14031_(t * 0.40f);
            float x0 = mx + Mth.m_14089_(a) * 0.022f;
            float y0 = my + Mth.m_14031_(a) * 0.022f;
            float x1 = mx + Mth.m_14089_(a) * 0.058f;
            float y1 = my + Mth.m_14031_(a) * 0.058f;
            seg(x0, y0, x1, y1, 0.022f, 0.004f);
        }
    }

    /** 脚。付け根から膝、膝から足先の二本の帯。 */
    private static void leg(float side, float shoulderY, float phase, float lift) {
        float s = Mth.m_14031_(phase);
        float c = Mth.m_14089_(phase);
        float bend = Math.max(0f, c);
        // Feet spread to 1.6 times the hip offset and swing forward and back with the sine of the
        // phase.
        float footX = side * 1.6f + 0.055f * s;
        // Only the half of the cycle where the cosine is positive lifts the foot, to at most
        // 0.045.
        float footY = bend * 0.045f;
        // The knee is pushed outward on the leg's own side, more while the foot is lifted.
        float kneeX = (side + footX) * 0.5f + Math.signum(side) * (0.035f + 0.020f * bend);
        float kneeY = (shoulderY + footY) * 0.5f + 0.030f;
        seg(side, shoulderY + 0.020f, kneeX, kneeY, 0.042f - lift, 0.028f - lift * 0.6f);
        seg(kneeX, kneeY, footX, footY, 0.028f - lift * 0.6f, 0.016f);
    }

    /** 1つの厚みのある帯。 */
    private static void seg(float x0, float y0, float x1, float y1, float w0, float w1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        // A zero-length band has no direction, and normalising it would divide by zero.
        if (len < 1e-5f) {
            return;
        }
        // The unit normal is halved so that w0 and w1 are full widths, split evenly on both sides
        // of the centre line.
        float nx = -dy / len * 0.5f;
        float ny = dx / len * 0.5f;
        quad(x0 - nx * w0, y0 - ny * w0, x0 + nx * w0, y0 + ny * w0,
                x1 + nx * w1, y1 + ny * w1, x1 - nx * w1, y1 - ny * w1);
    }

    /** 四角形の四隅を球面へ写す。 */
    private static void quad(float x0, float y0, float x1, float y1,
                             float x2, float y2, float x3, float y3) {
        // Corners go to the buffer in the given order; culling is off, so winding does not matter.
        vertex(x0, y0);
        vertex(x1, y1);
        vertex(x2, y2);
        vertex(x3, y3);
    }

    private static void vertex(float mx, float my) {
        // Model x becomes an azimuth offset and model y an elevation, both scaled by scale radians
        // per unit.
        double az = centerAz + flip * mx * scale;
        float el = baseElev + my * scale;
        float ce = Mth.m_14089_(el);
        // 地平線の近くで薄くする。
        float fade = Mth.m_14036_((el + 0.075f) / 0.030f, 0f, 1f);
        float a = colorA * fade;
        // (cos az · cos el, sin el, sin az · cos el) · 100 places the corner on a sphere of radius
        // 100.
        buf.m_5483_((float) Math.cos(az) * ce * 100f, Mth.m_14031_(el) * 100f, (float) Math.sin(az) * ce * 100f)
                .m_85950_(colorR, colorG, colorB, a).m_5752_();
    }

    public static String describe() {
        return String.format("地平線を歩く影: %.2f・方位 %.0f 度%s",
                lastShown, lastAz, broken ? "・例外で止めた" : "");
    }
}
