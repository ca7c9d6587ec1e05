// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LightTexture (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

public class LightTexture implements AutoCloseable {
    private final com.mojang.blaze3d.platform.NativeImage lightPixels = new com.mojang.blaze3d.platform.NativeImage(16, 16, false);
    private float skyBrightness = 1.0F;

    public static final int FULL_BRIGHT = 15728880;

    public static int m_109885_(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }
    public static int pack(int blockLight, int skyLight) { return m_109885_(blockLight, skyLight); }

    public static int m_109883_(int packed) { return packed >> 4 & 0xFFFF; }
    public static int block(int packed) { return m_109883_(packed); }

    public static int m_109894_(int packed) { return packed >> 20 & 0xFFFF; }
    public static int sky(int packed) { return m_109894_(packed); }

    /** Brightness of a light level (0..15) in a dimension, raised by the dimension's ambient light. */
    public static float m_234316_(DimensionType dimensionType, int lightLevel) {
        float f = lightLevel / 15.0F;
        float curved = f / (4.0F - 3.0F * f);
        float ambient = dimensionType.f_63838_();
        return ambient + (1.0F - ambient) * curved;
    }

    /**
     * Fills the 16×16 light map: each cell (block light, sky light) gets the brighter of the two
     * levels' brightness, sky light scaled by how lit the sky is, as a grey pixel.
     */
    public void updateLightTexture(float partialTick) {
        for (int sky = 0; sky < 16; ++sky) {
            for (int block = 0; block < 16; ++block) {
                float b = Math.max(block / 15.0F, sky / 15.0F * skyBrightness);
                int v = (int) (Math.min(1.0F, b) * 255.0F);
                lightPixels.setPixelRGBA(block, sky, 0xFF000000 | v << 16 | v << 8 | v);
            }
        }
    }

    @Override
    public void close() { lightPixels.close(); }
}
