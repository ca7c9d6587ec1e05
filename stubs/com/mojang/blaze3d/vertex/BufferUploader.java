// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferUploader (plain host stand-in, not the real class).
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231208_() { }
    public static void reset() { m_231208_(); }

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        if (buffer != null) buffer.m_231200_();
    }

    public static void m_231209_(BufferBuilder.RenderedBuffer buffer) {
        if (buffer != null) buffer.m_231200_();
    }
    public static void draw(BufferBuilder.RenderedBuffer buffer) { m_231209_(buffer); }
}
