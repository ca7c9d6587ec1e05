// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexConsumer (plain host stand-in, not the real class).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);
    VertexConsumer m_6122_(int r, int g, int b, int a);
    VertexConsumer m_7421_(float u, float v);
    VertexConsumer m_7122_(int u, int v);
    VertexConsumer m_7120_(int u, int v);
    VertexConsumer m_5601_(float x, float y, float z);
    void m_5752_();
    void m_7404_(int r, int g, int b, int a);
    void m_141991_();

    default VertexConsumer vertex(double x, double y, double z) { return m_5483_(x, y, z); }
    default VertexConsumer color(int r, int g, int b, int a) { return m_6122_(r, g, b, a); }
    default VertexConsumer uv(float u, float v) { return m_7421_(u, v); }
    default VertexConsumer overlayCoords(int u, int v) { return m_7122_(u, v); }
    default VertexConsumer uv2(int u, int v) { return m_7120_(u, v); }
    default VertexConsumer normal(float x, float y, float z) { return m_5601_(x, y, z); }

    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z);
        m_85950_(r, g, b, a);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(nx, ny, nz);
        m_5752_();
    }
    default void vertex(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                        int overlay, int light, float nx, float ny, float nz) {
        m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
    }

    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }
    default VertexConsumer color(float r, float g, float b, float a) { return m_85950_(r, g, b, a); }
    default VertexConsumer m_193479_(int argb) {
        return m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }
    default VertexConsumer color(int argb) { return m_193479_(argb); }
    default VertexConsumer m_86008_(int packed) { return m_7122_(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
    default VertexConsumer overlayCoords(int packed) { return m_86008_(packed); }
    default VertexConsumer m_85969_(int packed) { return m_7120_(packed & 0xFFFF, packed >> 16 & 0xFFFF); }
    default VertexConsumer uv2(int packed) { return m_85969_(packed); }

    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(v.x(), v.y(), v.z());
    }
    default VertexConsumer vertex(Matrix4f matrix, float x, float y, float z) { return m_252986_(matrix, x, y, z); }
    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        Vector3f n = matrix.transform(new Vector3f(x, y, z));
        return m_5601_(n.x(), n.y(), n.z());
    }
    default VertexConsumer normal(Matrix3f matrix, float x, float y, float z) { return m_252939_(matrix, x, y, z); }

    /**
     * Puts a baked quad (four vertices of eight ints: x, y, z as float bits, colour, u, v as float
     * bits, light, normal) through the pose, tinted and lit.
     */
    default void putBulkData(PoseStack.Pose pose, net.minecraft.client.renderer.block.model.BakedQuad quad,
                             float red, float green, float blue, float alpha, int packedLight, int packedOverlay) {
        int[] data = quad.m_111303_();
        Vector3f normal = pose.normal().transform(new Vector3f(quad.m_111306_().getStepX(), quad.m_111306_().getStepY(),
                quad.m_111306_().getStepZ()));
        for (int i = 0; i + 7 < data.length; i += 8) {
            Vector4f pos = pose.pose().transform(new Vector4f(Float.intBitsToFloat(data[i]), Float.intBitsToFloat(data[i + 1]),
                    Float.intBitsToFloat(data[i + 2]), 1.0F));
            m_5954_(pos.x(), pos.y(), pos.z(), red, green, blue, alpha, Float.intBitsToFloat(data[i + 4]),
                    Float.intBitsToFloat(data[i + 5]), packedOverlay, packedLight, normal.x(), normal.y(), normal.z());
        }
    }

    // Newer vertex names: each call sets one element of the current vertex.
    default VertexConsumer addVertex(float x, float y, float z) { return m_5483_(x, y, z); }
    /**
     * In Minecraft's newer API each addVertex call also starts a new vertex and closes the last
     * one. Here these only forward to the older element calls, so a vertex ends only when m_5752_
     * is called.
     */
    default VertexConsumer addVertex(Matrix4f matrix, float x, float y, float z) { return m_252986_(matrix, x, y, z); }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return m_252986_(pose.pose(), x, y, z); }
    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f pos) { return addVertex(pose, pos.x(), pos.y(), pos.z()); }
    default void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light,
                           float nx, float ny, float nz) {
        m_5954_(x, y, z, (argb >> 16 & 255) / 255.0F, (argb >> 8 & 255) / 255.0F, (argb & 255) / 255.0F,
                (argb >>> 24) / 255.0F, u, v, overlay, light, nx, ny, nz);
    }
    default VertexConsumer setColor(float r, float g, float b, float a) { return m_85950_(r, g, b, a); }
    default VertexConsumer setColor(int r, int g, int b, int a) { return m_6122_(r, g, b, a); }
    default VertexConsumer setColor(int argb) { return m_193479_(argb); }
    default VertexConsumer setUv(float u, float v) { return m_7421_(u, v); }
    default VertexConsumer setOverlay(int packed) { return m_86008_(packed); }
    default VertexConsumer setLight(int packed) { return m_85969_(packed); }
    default VertexConsumer setNormal(float x, float y, float z) { return m_5601_(x, y, z); }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return m_252939_(pose.normal(), x, y, z); }
}
