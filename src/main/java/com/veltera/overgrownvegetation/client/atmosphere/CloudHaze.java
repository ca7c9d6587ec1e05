/*
 * Supplies cloud-wall haze values to shaders. wall() gives the wall amount capped at 1. set writes
 * the level fog colour with that amount, plus the cloudK factor, into a shader's ForestHaze and
 * ForestHazeK uniforms, and both inputs are zero when fog quality is off.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.client.VisualQuality;

import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.ShaderInstance;

public final class CloudHaze {

    private CloudHaze() {}

    public static float wall() {
        return VisualQuality.fog() ? Math.min(MistView.cloudWall(), 1.0f) : 0.0f;
    }

    public static void set(ShaderInstance shader) {
        float h = VisualQuality.fog() ? MistView.cloudWall() : 0.0f;
        float k = VisualQuality.fog() ? MistView.cloudK() : 0.0f;
        float wall = Math.min(h, 1.0f);
        // With no wall and no k, neutral values are written and the fog-colour swap below is
        // skipped.
        if (wall <= 0.001f && k <= 0.0f) {
            shader.m_173356_("ForestHaze").m_5805_(1.0f, 1.0f, 1.0f, 0.0f);
            shader.m_173356_("ForestHazeK").m_5805_(0.0f, 0.0f, 0.0f, 0.0f);
            return;
        }
        // briefly apply the level fog colour to read it, then restore the current one
        float[] fog = RenderSystem.getShaderFogColor().clone();
        FogRenderer.m_109036_();
        float[] rt = RenderSystem.getShaderFogColor();
        shader.m_173356_("ForestHaze").m_5805_(rt[0], rt[1], rt[2], wall);
        shader.m_173356_("ForestHazeK").m_5805_(k, 0.0f, 0.0f, 0.0f);
        RenderSystem.setShaderFogColor(fog[0], fog[1], fog[2], fog[3]);
    }
}
