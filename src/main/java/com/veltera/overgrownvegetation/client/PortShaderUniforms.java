/*
 * Fills a ShaderInstance with the standard uniform values before a custom draw. Samplers come from
 * the twelve RenderSystem texture slots, and the projection, view matrix and window size come from
 * the caller. The other matrices, colors, fog, game time and line width are read from current
 * RenderSystem state, then light setup runs last. Callers must set RenderSystem state first,
 * because every value is read at call time.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * {@link ShaderInstance} へ既定のユニフォーム一式（サンプラ・各種行列・色・フォグ・ライト など）を
 * まとめて設定するヘルパ。
 */
public final class PortShaderUniforms {

    private PortShaderUniforms() {}

    /** 現在の {@link RenderSystem} の状態と渡された行列・ウィンドウ寸法からユニフォームを設定する。 */
    public static void setDefaultUniforms(ShaderInstance shader, VertexFormat.Mode drawMode,
            Matrix4f projMat, Matrix4f viewMat, Window window) {
        // Binds Sampler0 through Sampler11 to whatever texture id each slot currently holds, so
        // all twelve are written, empty slots included.
        for (int i = 0; i < 12; i++) {
            int bound = RenderSystem.getShaderTexture(i);
            shader.m_173350_("Sampler" + i, bound);
        }

        // Each uniform field is written only when it is non-null, so a shader that lacks some of
        // them can still go through this method.
        if (shader.f_173308_ != null) {
            shader.f_173308_.m_5679_(projMat);
        }
        if (shader.f_173309_ != null) {
            shader.f_173309_.m_5679_(viewMat);
        }
        if (shader.f_200956_ != null) {
            shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
        }
        if (shader.f_173312_ != null) {
            shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        }
        if (shader.f_267422_ != null) {
            shader.f_267422_.m_5985_(RenderSystem.getShaderGlintAlpha());
        }
        if (shader.f_173315_ != null) {
            shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        }
        if (shader.f_173316_ != null) {
            shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        }
        if (shader.f_173317_ != null) {
            shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        }
        if (shader.f_202432_ != null) {
            shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        }
        if (shader.f_173310_ != null) {
            shader.f_173310_.m_5679_(RenderSystem.getTextureMatrix());
        }
        if (shader.f_173319_ != null) {
            shader.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
        }
        if (shader.f_173311_ != null) {
            shader.f_173311_.m_7971_(window.m_85441_(), window.m_85442_());
        }
        // Line width is set only for LINES and LINE_STRIP; for any other mode that uniform is left
        // untouched.
        if (shader.f_173318_ != null && (drawMode == VertexFormat.Mode.LINES
                || drawMode == VertexFormat.Mode.LINE_STRIP)) {
            shader.f_173318_.m_5985_(RenderSystem.getShaderLineWidth());
        }

        RenderSystem.setupShaderLights(shader);
    }
}
