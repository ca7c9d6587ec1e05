// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.Tesselator (plain host stand-in, not the real class).
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder(2097152);

    public static Tesselator m_85913_() { return INSTANCE; }
    public static Tesselator getInstance() { return m_85913_(); }

    public BufferBuilder m_85915_() { return builder; }

    public void m_85914_() { BufferUploader.m_231202_(builder.m_231168_()); }
    public void end() { m_85914_(); }
}
