// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormat (plain host stand-in, not the real class).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat() {
        this(32);
    }

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    /** Bytes per vertex. */
    public int m_86020_() { return vertexSize; }

    public enum Mode {
        LINES, LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
    }
}
