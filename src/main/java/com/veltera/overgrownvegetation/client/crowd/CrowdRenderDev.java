/*
 * Static debug switches for the crowd renderer, all false by default, plus a vertex consumer and a
 * buffer source that drop everything written to them. The flags are volatile, so a change made on
 * one thread is seen by other threads without locking. SINK can take the place of a real
 * MultiBufferSource when vertices should be produced but not kept.
 */
package com.veltera.overgrownvegetation.client.crowd;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * 客户端渲染调试开关（默认全关），以及静默丢弃所有顶点的空 buffer。
 */
public final class CrowdRenderDev {
    /** 跳过动画。 */
    public static volatile boolean skipAnim = false;
    /** 跳过绘制。 */
    public static volatile boolean skipDraw = false;
    /** 黑洞模式：顶点改喂进 NOWHERE。 */
    public static volatile boolean sink = false;

    /** 静默丢弃顶点：所有调用都是空操作。 */
    public static final VertexConsumer NOWHERE = new VertexConsumer() {
        // Each chained method returns this, so callers can keep chaining calls while nothing is
        // recorded.
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        // The methods with no return value have empty bodies as well.
        @Override public void m_5752_() {
        }

        @Override public void m_7404_(int x, int y, int z, int w) {
        }

        @Override public void m_141991_() {
        }
    };

    /** 对任何渲染类型都返回 NOWHERE。 */
    public static final MultiBufferSource SINK = type -> NOWHERE;

    /**
     * The private constructor prevents instances; the class is used only through its static
     * members.
     */
    private CrowdRenderDev() {
    }
}
