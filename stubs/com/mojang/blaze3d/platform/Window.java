// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window (plain host stand-in, not the real class).
package com.mojang.blaze3d.platform;

/**
 * All sizes stay 0 and scale 1.0, unlike Minecraft's GLFW-backed window.
 */
public final class Window implements AutoCloseable {
    private int width;
    private int height;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private double guiScale = 1.0;

    public int m_85441_() { return width; }
    public int getWidth() { return m_85441_(); }
    public int m_85442_() { return height; }
    public int getHeight() { return m_85442_(); }
    public int m_85445_() { return guiScaledWidth; }
    public int m_85446_() { return guiScaledHeight; }
    public double m_85449_() { return guiScale; }

    @Override
    public void close() { }
}
