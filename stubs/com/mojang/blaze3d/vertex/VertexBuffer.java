// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexBuffer (plain host stand-in, not the real class).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private BufferBuilder.RenderedBuffer uploaded;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    /** bind */
    public void m_85921_() { }

    /** unbind */
    public static void m_85931_() { }

    /** upload */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        this.uploaded = buffer;
        if (buffer != null) buffer.m_231200_();
    }

    /** draw with the shader bound now */
    public void m_166882_() { }

    /** draw with the given matrices and shader */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) { }

    @Override
    public void close() {
        uploaded = null;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
