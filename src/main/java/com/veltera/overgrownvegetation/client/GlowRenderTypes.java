/*
 * Defines ADDITIVE, a shared quad render type that blends glow layers additively onto what is
 * already drawn; subclassing RenderType lets this static definition reach RenderType's protected
 * factory and state constants.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/**
 * 発光を加算ブレンドで重ねる RenderType。
 */
public final class GlowRenderTypes extends RenderType {
    /** 発光の加算描画。*/
    public static final RenderType ADDITIVE = m_173215_(
            "overgrown_vegetation_glow", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173091_)
                    .m_110685_(f_110136_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110691_(false));

    /**
     * Private, and it only forwards to the superclass; nothing here creates an instance, because
     * the class is used only for its static field.
     */
    private GlowRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState,
                            Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
