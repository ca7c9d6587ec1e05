/*
 * Adds a screen-space ambient occlusion pass after the level has been drawn. Each event copies the
 * projection matrix; one shader then fills a half-resolution target from the screen depth, and a
 * second shader multiplies the screen colour by that target. The pass is skipped when there is no
 * level, when no projection has been seen yet, when strength is zero, when the quality option is
 * off, when a shader pack is active or when either shader is missing. A RuntimeException while
 * drawing sets broken, which stops the pass for the rest of the session.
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
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * 深度から簡易アンビエントオクルージョンを半分の解像度で計算し、
 * 画面に乗算で合成します。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class SimpleAo {
    private SimpleAo() {
    }

    /**
     * Once set, it stays true; renderPost checks it before doing any GL work.
     */
    private static boolean broken;
    /**
     * Created on first use at half the screen size and resized when the screen size changes.
     */
    private static TextureTarget target;
    /**
     * Reset whenever the target is created or resized, so the sampling parameters are applied
     * again to its texture.
     */
    private static boolean filterSet;
    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * Stays false until an AFTER_LEVEL event has copied the matrix, so renderPost never reads an
     * unset projection.
     */
    private static boolean haveProjection;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // The matrix is copied into a reused field instead of keeping the event's object.
        PROJECTION.set(event.getProjectionMatrix());
        haveProjection = true;
        renderPost();
    }

    private static void renderPost() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || broken || !haveProjection) return;
        AtmosphereEye.SimpleAoParams ao = DesignData.atmosphere().simpleAo();
        if (ao.strength() <= 0 || !VisualQuality.simpleAo() || ShaderPacks.active()) return;
        ShaderInstance calc = ModShaders.aoCompute();
        ShaderInstance apply = ModShaders.aoComposite();
        if (calc == null || apply == null) return;
        try {
            draw(mc, calc, apply, ao);
        } catch (RuntimeException e) {
            broken = true; // 以後このセッションでは描かない
            OvergrownVegetation.LOGGER.error(
                    "隙間と根元の陰り(簡易 AO)で例外が出たので、このセッションでは掛けない", e);
        }
    }

    /** 画面全体を覆う四角形を指定のシェーダーで描きます。 */
    private static void quad(ShaderInstance shader) {
        RenderSystem.setShader(() -> shader);
        BufferBuilder b = PortRender.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // The corners span -1 to 1 on both axes, the full clip-space square.
        b.m_5483_(-1, -1, 0).m_5752_();
        b.m_5483_(1, -1, 0).m_5752_();
        b.m_5483_(1, 1, 0).m_5752_();
        b.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
    }

    private static void draw(Minecraft mc, ShaderInstance calc, ShaderInstance apply,
                             AtmosphereEye.SimpleAoParams ao) {
        RenderTarget screen = mc.m_91385_();
        // AO は画面の半分の解像度で計算する。
        int w = Math.max(1, screen.f_83915_ / 2);
        int h = Math.max(1, screen.f_83916_ / 2);
        if (target == null) {
            target = new TextureTarget(w, h, false, Minecraft.f_91002_);
            filterSet = false;
        } else if (target.f_83915_ != w || target.f_83916_ != h) {
            target.m_83941_(w, h, Minecraft.f_91002_);
            filterSet = false;
        }
        if (!filterSet) {
            // 合成時に線形補間・端クランプでサンプルする。元のバインドは戻す。
            int prevTex = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
            // Binds the target texture only long enough to set its parameters, then restores the
            // previous 2D binding.
            GlStateManager._bindTexture(target.m_83975_());
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._bindTexture(prevTex);
            filterSet = true;
        }

        // Both passes are full-screen quads, so depth testing and depth writes are turned off to
        // let them cover every pixel.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        // 1 パス目: 深度から AO を計算する
        target.m_83947_(true);
        calc.m_173350_("DepthTex", screen.m_83980_());
        calc.m_173356_("AoA").m_5805_(ao.radius(), ao.strength(), ao.distance(), 0);
        // Only m00, m11, m22 and m32 are sent; in a perspective projection these are the x and y
        // scales and the two depth terms.
        calc.m_173356_("AoB").m_5805_(PROJECTION.m00(), PROJECTION.m11(),
                PROJECTION.m22(), PROJECTION.m32());
        quad(calc);

        // 2 パス目: 画面の色に AO を乗算する
        screen.m_83947_(true);
        apply.m_173350_("AoTex", target.m_83975_());
        RenderSystem.enableBlend();
        // The colour result is source times destination, and the destination alpha is kept; an AO
        // value of 0.7 darkens a pixel to 70%.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.DST_COLOR,
                GlStateManager.DestFactor.ZERO,
                GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        quad(apply);

        // Restores the default blend function and turns depth writes and the depth test back on
        // for the rendering that follows.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }
}
