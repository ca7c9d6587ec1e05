// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.OverlayTexture (plain host stand-in, not the real class).
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
    public static final int f_118083_ = m_118093_(0, 10);
    public static final int NO_OVERLAY = f_118083_;

    public static int m_118088_(float whiteOverlayProgress) { return (int) (whiteOverlayProgress * 15.0F); }
    public static int u(float whiteOverlayProgress) { return m_118088_(whiteOverlayProgress); }

    public static int m_118096_(boolean hurt) { return hurt ? 3 : 10; }
    public static int v(boolean hurt) { return m_118096_(hurt); }

    public static int m_118093_(int u, int v) { return u | v << 16; }
    public static int pack(int u, int v) { return m_118093_(u, v); }

    /**
     * No overlay texture is built here, so closing does nothing, unlike Minecraft's.
     */
    @Override
    public void close() { }
}
