// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.FogRenderer (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public class FogRenderer {
    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;

    /** Puts the level's fog colour (as last worked out for this frame) into the shader fog colour. */
    public static void m_109036_() { RenderSystem.setShaderFogColor(fogRed, fogGreen, fogBlue, 1.0F); }

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
