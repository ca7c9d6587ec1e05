// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder (plain host stand-in, not the real class).
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;
    private VertexFormat.Mode mode;
    private VertexFormat format;

    /**
     * Capacity is ignored and no vertex bytes are ever stored; Minecraft allocates a native buffer
     * of this size.
     */
    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }
    public void begin(VertexFormat.Mode mode, VertexFormat format) { m_166779_(mode, format); }

    public boolean m_85732_() { return building; }
    public boolean building() { return m_85732_(); }

    public RenderedBuffer m_231168_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }
    public RenderedBuffer end() { return m_231168_(); }

    public RenderedBuffer m_231175_() {
        RenderedBuffer out = m_231168_();
        return out.vertexCount == 0 ? null : out;
    }

    public void m_85730_() {
        vertices = 0;
    }

    /**
     * These drop every value and only m_5752_ counts a vertex; Minecraft writes each element into
     * the buffer.
     */
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }
    @Override public void m_7404_(int r, int g, int b, int a) { }
    @Override public void m_141991_() { }

    public static class RenderedBuffer {
        final VertexFormat.Mode mode;
        final VertexFormat format;
        final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        public void m_231200_() { }
        public void release() { m_231200_(); }
    }
}
