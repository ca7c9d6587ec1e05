/*
 * Writes one vertex to a VertexConsumer from a packed ARGB int, splitting the color into float
 * channels in the range 0 to 1.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * {@link VertexConsumer} に一頂点分の属性（位置・ARGB 色・U/V・オーバーレイ・ライト・法線）を置くヘルパ。
 */
public final class PortVertex {

    private PortVertex() {}

    public static void addVertex(VertexConsumer consumer, float x, float y, float z, int color, float u, float v,
            int overlay, int lightmap, float nx, float ny, float nz) {
        // For example, 0x80FF4020 gives red 1.0, green 64/255, blue 32/255 and alpha 128/255. The
        // unsigned shift keeps alpha positive when the top byte is 0x80 or above.
        consumer.m_5954_(x, y, z,
                (color >> 16 & 255) / 255.0F,
                (color >> 8 & 255) / 255.0F,
                (color & 255) / 255.0F,
                (color >>> 24) / 255.0F,
                u, v, overlay, lightmap, nx, ny, nz);
    }
}
