/*
 * Draws calm-weather haze bands at the AFTER_LEVEL stage. onRenderLevel checks the level,
 * settings, camera fog and a combined strength. It fills a half-resolution target with a
 * full-screen pass of the calmLayers shader, which gets the depth texture, an inverted
 * projection-view matrix and parameter vectors. A second full-screen pass then blends that target
 * onto the main target. target, INV and lastAmount are reused across frames, and broken stops all
 * drawing after the first exception.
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
import com.veltera.overgrownvegetation.data.WeatherLookEye;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * 凪の日の霞の層。深度から世界座標を戻して水平な霞の帯を半分の解像度の
 * ターゲットに描き、それを画面へ重ねる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class CalmLayers {

    /**
     * Half the main target's size; created on first use and given the new size whenever that
     * halved size changes.
     */
    private static TextureTarget target;
    // 一度例外が出たら、このセッションでは描かない
    private static boolean broken;

    private CalmLayers() {
    }

    /**
     * Rewritten each frame rather than allocated anew.
     */
    private static final Matrix4f INV = new Matrix4f();

    // 最後に描いた量（describe 用）
    private static float lastAmount;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (broken) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Reset before the early returns, so describe reports 0 on any frame that draws nothing.
        lastAmount = 0;
        if (level == null || !Atmosphere.enabled(level) || !VisualQuality.fog()) return;
        if (WeatherLook.off("layers") || ShaderPacks.active()) return;
        if (event.getCamera().m_167685_() != FogType.NONE) return;

        WeatherLookEye.Params p = WeatherLook.calmParams();
        float f = event.getPartialTick();
        // 洞窟・地下・濃霧・雨の分だけ弱める
        float amount = WeatherLook.calmAmount()
            * (1 - Math.max(CaveLights.mix(), ForestPresence.underground()))
            * (1 - DenseFog.level())
            * (1 - level.m_46722_(f));
        int layers = Math.round(p.f("layers"));
        // Example: calmAmount 0.8, cave or underground 0.25, no dense fog and rain 0.5 give
        // 0.8*0.75*1*0.5 = 0.3, which draws; a strength of 0.004 or less, or no layers, skips the
        // frame.
        if (amount <= 0.004f || layers <= 0) return;

        ShaderInstance shader = WeatherShaders.calmLayers();
        ShaderInstance blit = ModShaders.phaseTintBlit();
        // A missing shader skips the frame, and lastAmount stays 0.
        if (shader == null || blit == null) return;
        lastAmount = amount;

        try {
            RenderTarget main = mc.m_91385_();
            // Halved with a floor of 1, so a 1-pixel-wide screen still gets a 1-pixel target.
            int w = Math.max(1, main.f_83915_ / 2);
            int h = Math.max(1, main.f_83916_ / 2);
            if (target == null) {
                target = new TextureTarget(w, h, false, Minecraft.f_91002_);
                target.m_83936_(GL11.GL_LINEAR); // 拡大を滑らかにする
            } else if (target.f_83915_ != w || target.f_83916_ != h) {
                target.m_83941_(w, h, Minecraft.f_91002_);
                target.m_83936_(GL11.GL_LINEAR);
            }

            Vec3 cam = event.getCamera().m_90583_();
            // Inverse of projection times model-view, handed to the shader together with the depth
            // texture.
            INV.set(event.getProjectionMatrix()).mul(PortRender.modelView(event)).invert();

            // 森の濃さで色を開けた場所の色から森の色へ寄せる
            float a = Mth.m_14036_(Math.max(ForestPresence.overgrown(), SporeAir.level()), 0, 1);
            float[] forest = p.rgb("layerForestColor");
            float[] open = p.rgb("layerOpenColor");
            float night = SunLight.night(level, f);
            // keep scales the haze colour from 1 by day toward layerNight at full night.
            float keep = Mth.m_14179_(night, 1, p.f("layerNight"));
            Vec3 sun = SunLight.lightDirection(level, f);

            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            // Blending is off for the first pass, so the shader output replaces the target's
            // contents.
            RenderSystem.disableBlend();

            target.m_83947_(true);
            shader.m_173350_("DepthTex", main.m_83980_());
            shader.m_173356_("InvProjView").m_5679_(INV);

            shader.m_173356_("LayA").m_5805_((float) cam.f_82480_, level.m_5736_() + p.f("layerBase"),
                p.f("layerGap"), p.f("layerThick"));
            // Camera x and z wrap at 4096, so the values passed as floats stay small.
            shader.m_173356_("LayB").m_5805_((float) (cam.f_82479_ % 4096.0),
                (float) (cam.f_82481_ % 4096.0),
                p.f("layerDensity"), p.f("layerWave"));

            // The far value is kept at least near+1, so the near-to-far range is never zero or
            // negative.
            shader.m_173356_("LayC").m_5805_(p.f("layerNear"), Math.max(p.f("layerNear") + 1, p.f("layerFar")),
                p.f("layerMax"), amount);
            // Each channel is scaled by keep, and the layer count goes in the fourth component.
            shader.m_173356_("LayColor").m_5805_(Mth.m_14179_(a, open[0], forest[0]) * keep,
                Mth.m_14179_(a, open[1], forest[1]) * keep,
                Mth.m_14179_(a, open[2], forest[2]) * keep, layers);
            shader.m_173356_("LaySun").m_5805_((float) sun.f_82479_, (float) sun.f_82480_,
                (float) sun.f_82481_, Mth.m_14179_(night, 0.18f, 0.30f));

            quad(shader);

            // 描いた霞を画面へ重ねる（アルファは画面側を残す）
            main.m_83947_(true);
            blit.m_173350_("TintTex", target.m_83975_());
            RenderSystem.enableBlend();
            // For example, a haze alpha of 0.25 keeps 75% of the scene colour and adds 25% of the
            // haze colour.
            RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
            quad(blit);
            // Restore the default blend, depth mask and depth test after both passes.
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();

            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        } catch (RuntimeException e) {
            broken = true;
            OvergrownVegetation.LOGGER.error("凪の霞の層で例外が出たので、このセッションでは掛けない", e);
        }
    }

    // 画面全体を覆うクワッド
    private static void quad(ShaderInstance shader) {
        // Positions are clip-space corners from -1 to 1, so the quad covers the screen without
        // matrices and is drawn at once through BufferUploader.
        RenderSystem.setShader(() -> shader);
        BufferBuilder bb = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        bb.m_5483_(-1, -1, 0).m_5752_();
        bb.m_5483_(1, -1, 0).m_5752_();
        bb.m_5483_(1, 1, 0).m_5752_();
        bb.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    static String describe() {
        return String.format("霞の層 %.2f", lastAmount);
    }
}
