// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.DimensionSpecialEffects (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Matrix4f;

public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;
    private final float[] sunriseColor = new float[4];

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType,
                                   boolean forceBrightLightmap, boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    /**
     * The glow near the horizon at dawn and dusk: orange, strongest with the sun on the horizon and
     * fading out as it climbs or sinks; null while the sun is well away from the horizon.
     */
    public float[] m_7518_(float timeOfDay, float partialTick) {
        float height = (float) Math.cos(timeOfDay * (Math.PI * 2.0));
        float nearness = 1.0F - Math.abs(height) / 0.4F;
        if (nearness <= 0.0F) return null;
        sunriseColor[0] = 1.0F;
        sunriseColor[1] = 0.45F + 0.35F * (1.0F - nearness);
        sunriseColor[2] = 0.2F;
        sunriseColor[3] = nearness;
        return sunriseColor;
    }

    public SkyType m_108883_() { return skyType; }
    public SkyType skyType() { return m_108883_(); }

    /** Hook for a dimension that draws its own clouds; returning false keeps the normal clouds. */
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                double camX, double camY, double camZ, Matrix4f projection) {
        return false;
    }

    /** Hook for a dimension that draws its own sky; returning false keeps the normal sky. */
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera,
                             Matrix4f projection, boolean isFoggy, Runnable setupFog) {
        return false;
    }

    public enum SkyType {
        NONE, NORMAL, END
    }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192.0F, true, SkyType.NORMAL, false, false);
        }
    }
}
