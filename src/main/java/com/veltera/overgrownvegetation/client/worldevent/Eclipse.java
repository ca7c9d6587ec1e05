/*
 * Tracks a moon crossing the sun during the ECLIPSE world event and darkens the sky to match.
 * offset turns the event's elapsed fraction into a signed moon position. covered turns that
 * position into coverage, and dark cubes the coverage and scales it by the configured darkness.
 * The fog-colour handler and the AFTER_SKY render handler both read these values. Drawing adds a
 * horizon band through a shader, then a corona once coverage passes 0.93, then a sky-coloured quad
 * over the sun, and any runtime exception while drawing sets broken, which stops all later
 * drawing.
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
import com.veltera.overgrownvegetation.client.atmosphere.SunLight;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.WorldEventLooks;
import com.veltera.overgrownvegetation.worldevent.WorldEventKind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * 日食: 月がゆっくり日輪の前を横切る。
 *
 * 隠れ具合に従って空を暗くし、ほぼ完全に隠れた時にはコロナを出す。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class Eclipse {

    /** 月の大きさは日輪の約 1.67 倍 */
    private static final float MOON_RATIO = 1.6666666f;

    /**
     * Set when a draw throws, and nothing here clears it, so drawing stays off while the class is
     * loaded. describe reports this flag.
     */
    private static boolean broken;

    private Eclipse() {
    }

    /**
     * 日輪中心から月中心への符号付きオフセットを日輪直径で正規化した値。
     * -1.333(日食開始)〜0(中央)〜+1.333(離脱)。イベント外なら NaN。
     */
    private static float offset(float partialTick) {
        // NaN means there is no eclipse to show, so callers need only one check. Disabled effects
        // count the same as no eclipse, so coverage and darkening also drop to zero.
        if (!WorldEventClient.is(WorldEventKind.ECLIPSE) || !VisualQuality.effects()) {
            return Float.NaN;
        }
        float length = WorldEventClient.lengthTicks();
        // A zero or negative length would make the division below meaningless, so it is treated as
        // no eclipse.
        if (length <= 0f) {
            return Float.NaN;
        }
        float t = WorldEventClient.elapsedTicks(partialTick) / length;
        float travel = t * 2f - 1f;
        // Maps the elapsed fraction t in 0..1 to an offset from -1.3333 to +1.3333. For example,
        // t=0.25 gives travel -0.5 and offset -0.6667, and t=0.5 gives 0. Past the event length t
        // exceeds 1 and the offset grows beyond 1.3333.
        return travel * 2.6666665f * 0.5f;
    }

    /** 隠れ具合 0=無し 〜 1=完全に隠れる */
    public static float covered(float partialTick) {
        float offset = offset(partialTick);
        if (Float.isNaN(offset)) {
            return 0f;
        }
        float apart = Math.abs(offset);
        // The raw value 1.3333333 minus the distance is passed with bounds 0 and 1. It is 0 at
        // either end and reaches 1 when |offset| is 0.3333, which is at t=0.375 and t=0.625. At
        // t=0.25 it is 0.6667.
        return Mth.m_14036_(1.3333333f - apart, 0f, 1f);
    }

    /** 空全体に掛ける暗さ。隠れ具合の 3 乗なので、始めと終わりは明るい */
    public static float dark(float partialTick) {
        float covered = covered(partialTick);
        if (covered <= 0f) {
            return 0f;
        }
        // Cubing keeps the darkening small until late in the crossing: coverage 0.6667 gives 0.296
        // times darkness, and coverage 0.5 gives 0.125 times darkness.
        return covered * covered * covered
                * Mth.m_14036_(DesignData.sky().events.eclipse.darkness, 0f, 1f);
    }

    /**
     * Uses the client's current partial tick, for callers that have no render event to take it
     * from.
     */
    public static float dark() {
        return dark(Minecraft.m_91087_().m_91296_());
    }

    /**
     * 空全体を落とす。
     *
     * 他の暗色化と張り合わないよう「より暗い方」に寄せるので、すでに暗いならいじらない。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float dark = dark((float) event.getPartialTick());
        // Very small darkening is skipped, so the fog colour stays exactly as earlier handlers
        // left it.
        if (dark <= 0.001f) {
            return;
        }
        float[] band = DesignData.sky().events.eclipse.fogColor;
        /** 地下には日食の空はない */
        float f = dark * (1.0f - ForestPresence.underground());
        // Each channel moves by f from its current value toward the smaller of that value and the
        // band channel, so a band channel brighter than the fog leaves that channel unchanged.
        // LOWEST priority makes this run after the other handlers.
        event.setRed(Mth.m_14179_(f, event.getRed(), Math.min(event.getRed(), WorldEventSky.rgb(band, 0))));
        event.setGreen(Mth.m_14179_(f, event.getGreen(), Math.min(event.getGreen(), WorldEventSky.rgb(band, 1))));
        event.setBlue(Mth.m_14179_(f, event.getBlue(), Math.min(event.getBlue(), WorldEventSky.rgb(band, 2))));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only the AFTER_SKY stage draws, so the band, corona and moon go over the sky already
        // rendered.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || broken) {
            return;
        }
        float partialTick = event.getPartialTick();
        float offset = offset(partialTick);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Also skips when a shader pack is active, when the camera's fog type is not NONE, or when
        // level.m_6042_().f_223549_() is false.
        if (Float.isNaN(offset) || level == null || ShaderPacks.active()
                || !VisualQuality.effects() || event.getCamera().m_167685_() != FogType.NONE
                || !level.m_6042_().f_223549_()) {
            return;
        }
        try {
            draw(event, level, partialTick, offset);
        } catch (RuntimeException exception) {
            // Only RuntimeException is caught. After one logged error, the broken flag stops the
            // same error from repeating every frame.
            broken = true;
            OvergrownVegetation.LOGGER.error("日食で例外が出たので、このセッションでは描かない", exception);
        }
    }

    /**
     * Takes the offset computed by onRenderLevel and recomputes coverage and darkness from the
     * same partial tick, so all three agree.
     */
    private static void draw(RenderLevelStageEvent event, ClientLevel level, float pt, float offset) {
        WorldEventLooks.Eclipse eclipse = DesignData.sky().events.eclipse;
        float covered = covered(pt);
        float dark = dark(pt);
        Vec3 sun = SunLight.sunDirection(level, pt);

        /** 雨と濃霧で日輪が見えにくくなる分 */
        float visible = (1.0f - level.m_46722_(pt)) * (1.0f - DenseFog.skyFillPublic());
        // When this is null only the band is skipped; the corona and moon still draw.
        ShaderInstance band = WorldEventShaders.eclipse();
        /** 地平線の帯。暗さに合わせ、雨・濃霧・地下で弱める */
        float bandAlpha = dark * eclipse.horizonStrength * (1.0f - level.m_46722_(pt) * 0.7f)
                * (1.0f - DenseFog.skyFillPublic()) * (1.0f - ForestPresence.underground());
        if (band != null && bandAlpha > 0.003f) {
            // InvViewProj is the inverse of the projection matrix times the current pose matrix. A
            // new Matrix4f is built so the event's own projection matrix is not changed by mul and
            // invert.
            band.m_173356_("InvViewProj").m_5679_(new Matrix4f(event.getProjectionMatrix())
                    .mul(event.getPoseStack().m_85850_().m_252922_()).invert());
            band.m_173356_("Glow").m_5805_(WorldEventSky.rgb(eclipse.horizonColor, 0),
                    WorldEventSky.rgb(eclipse.horizonColor, 1), WorldEventSky.rgb(eclipse.horizonColor, 2), bandAlpha);
            // The band height is floored at 0.01, and SunFlat carries only the sun's x and z.
            band.m_173356_("Band").m_5805_(Math.max(0.01f, eclipse.horizonHeight), eclipse.horizonToward, 0f, 0f);
            band.m_173356_("SunFlat").m_5805_((float) sun.f_82479_, (float) sun.f_82481_, 0f, 0f);
            WorldEventSky.fullscreenAdd(band);
        }

        /** 日輪が見えない時や、沈んでいる時は描かない */
        if (visible <= 0.02f || sun.f_82480_ < -0.05) {
            // This return comes after the band, so the band can still show when the sun is below
            // the horizon or hidden by weather.
            return;
        }

        // Sun and moon are placed 100 units along the sun direction, in the space set up by
        // pushSkyView.
        float distance = 100.0f;
        float dx = (float) sun.f_82479_;
        float dy = (float) sun.f_82480_;
        float dz = (float) sun.f_82481_;

        /** 日輪の面に沿う横方向 */
        float px = -dy;
        // The vector (-dy, dx, 0) has zero dot product with the sun direction, so it runs sideways
        // across the sun's face. World z serves as the second axis of every quad.
        float py = dx;
        float pz = 0.0f;

        float sunSize = Math.max(4.0f, eclipse.sunSize);
        // With the minimum sunSize of 4, the half width is 4 × 1.6667 × 0.5 = 3.33, twice the
        // sun's half width of 2.
        float moonHalf = sunSize * MOON_RATIO * 0.5f;

        /** 月の中心は日輪から offset に応じてずらす */
        float along = offset * sunSize * 0.94f;
        // At the start, an offset of -1.3333 with sunSize 4 shifts the moon -5.01 along z and
        // -1.81 sideways, so it crosses on a slant.
        float across = offset * sunSize * 0.34f;
        float sdx = dx * distance + px * across;
        float sdy = dy * distance + py * across;
        float sdz = dz * distance + along;

        // This push must pair with popSkyView at the end, and the early return above comes before
        // it for that reason. Every render state changed below is also undone there.
        WorldEventSky.pushSkyView(event);
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // With depth test and depth writes off, the quads neither test against nor write depth.
        // Culling is also off, so quad winding does not matter.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();

        /** ほぼ完全に隠れた時だけコロナを出す */
        float coronaAlpha = Mth.m_14036_((covered - 0.93f) / 0.07f, 0f, 1f)
                * eclipse.corona * visible;
        if (coronaAlpha > 0.01f) {
            // Colour is added (source alpha, one), which brightens whatever is behind it. The
            // alpha factors zero and one leave the destination alpha as it was.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE);
            /** 放射方向ごとに長さを揺らした輪を 2 重に描く */
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            float cx = dx * distance;
            float cy = dy * distance;
            float cz = dz * distance;
            int spikes = 24;
            for (int ring = 0; ring < 2; ring++) {
                float size = ring == 0 ? sunSize * 2.6f : sunSize * 1.25f;
                /** 外側は薄く広く、内側は濃く */
                float ringAlpha = coronaAlpha * (ring == 0 ? 0.28f : 0.75f);
                // There are 24 wedges of 15 degrees each.
                for (int seg = 0; seg < spikes; seg++) {
                    double angle = seg * Math.PI * 2.0 / spikes;
                    double next = (seg + 1) * Math.PI * 2.0 / spikes;
                    // spike returns a value from 0 up to just below 1, so lengths run from 0.75 to
                    // 1.25 times the ring size. seg+1 wraps around, so the last wedge ends where
                    // the first begins.
                    float length = size * (0.75f + 0.5f * spike(seg, ring));
                    float nextLength = size * (0.75f + 0.5f * spike((seg + 1) % spikes, ring));
                    float ax = (float) Math.cos(angle) * length;
                    float ay = (float) Math.sin(angle) * length;
                    float bx = (float) Math.cos(next) * nextLength;
                    float by = (float) Math.sin(next) * nextLength;
                    // The first and last corners of each quad are both the centre, so each wedge
                    // draws as a triangle that fades from ringAlpha at the centre to zero at the
                    // tips.
                    builder.m_5483_(cx, cy, cz).m_85950_(1f, 0.97f, 0.9f, ringAlpha).m_5752_();
                    // cos is laid along z and sin along the sideways vector, so the corona lies in
                    // the same plane as the moon quad.
                    builder.m_5483_(cx + px * ay, cy + py * ay, cz + ax)
                            .m_85950_(1f, 0.97f, 0.9f, 0f).m_5752_();
                    builder.m_5483_(cx + px * by, cy + py * by, cz + bx)
                            .m_85950_(1f, 0.97f, 0.9f, 0f).m_5752_();
                    builder.m_5483_(cx, cy, cz).m_85950_(1f, 0.97f, 0.9f, ringAlpha).m_5752_();
                }
            }
            BufferUploader.m_231202_(builder.m_231175_());
        }

        /** 空の色の月で日輪を隠す */
        Vec3 sky = level.m_171660_(event.getCamera().m_90583_(), pt);
        // The moon uses normal alpha blending and is drawn after the corona, so it covers the
        // corona's centre. Its alpha equals visible, so in rain or fog the sun shows through it.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float r = (float) sky.f_82479_;
        float g = (float) sky.f_82480_;
        float b = (float) sky.f_82481_;
        // The four corners span ±moonHalf along the sideways vector and along z, centred on the
        // offset moon position.
        builder.m_5483_(sdx - px * moonHalf, sdy - py * moonHalf, sdz - moonHalf)
                .m_85950_(r, g, b, visible).m_5752_();
        builder.m_5483_(sdx + px * moonHalf, sdy + py * moonHalf, sdz - moonHalf)
                .m_85950_(r, g, b, visible).m_5752_();
        builder.m_5483_(sdx + px * moonHalf, sdy + py * moonHalf, sdz + moonHalf)
                .m_85950_(r, g, b, visible).m_5752_();
        builder.m_5483_(sdx - px * moonHalf, sdy - py * moonHalf, sdz + moonHalf)
                .m_85950_(r, g, b, visible).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());

        // Resets the separate blend factors set above, then reverses the rest of the setup.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        WorldEventSky.popSkyView();
    }

    /** 放射方向ごとにハッシュで長さを揺らす */
    private static float spike(int segment, int ring) {
        // A fixed integer hash of segment and ring, so spike lengths are identical every frame and
        // the corona does not flicker. Integer overflow simply wraps in Java.
        int h = (segment * 7919 + ring * 104729) ^ 0x5bd1e995;
        h ^= h << 13;
        // Masking to 31 bits and dividing by 2^31 gives a value from 0 up to just below 1.
        return ((h * (h * h * 15731 + 789221) + 1376312589) & 0x7fffffff) / 2147483648.0f;
    }

    /**
     * Samples with partial tick 0 rather than a render's partial tick.
     */
    public static String describe() {
        return String.format("日食: 隠れ具合 %.2f・暗さ %.2f%s",
                covered(0f), dark(0f), broken ? "・例外で止めた" : "");
    }
}
