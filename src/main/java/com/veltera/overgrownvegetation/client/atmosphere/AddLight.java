/*
 * Keeps one shared buffer source and two lazily built render types for additive light quads, and
 * lets callers move drawing onto the main target for a frame. A caller takes the flag from
 * drawToMainTarget, draws through buffers() with renderType(), then hands that same flag to
 * restoreTarget so the particles target is rebound only when it was actually switched. The two
 * render types are cached apart, one per shader, so switching a shader pack on or off swaps
 * between them without rebuilding.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.shader.PortRender;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/** 加色光效渲染管线：共享缓冲与渲染类型，按需切换到主目标绘制。 */
final class AddLight {

    private static MultiBufferSource.BufferSource buffers;
    private static RenderType renderType;
    private static RenderType packRenderType;

    static MultiBufferSource.BufferSource buffers() {
        if (buffers == null) {
            // Built on the first call with one BufferBuilder of 1 << 18 (262144) bytes, then
            // shared by every later caller.
            buffers = MultiBufferSource.m_109898_(new BufferBuilder(1 << 18));
        }
        return buffers;
    }

    /** @return 本帧是否改画主目标（draw 之后须恢复粒子目标） */
    static boolean drawToMainTarget() {
        if (Minecraft.m_91085_() && !ShaderPacks.active()) {
            // The switch happens only when no shader pack is active; returning true obliges the
            // caller to pass true to restoreTarget after drawing.
            Minecraft.m_91087_().m_91385_().m_83947_(false);
            return true;
        }
        return false;
    }

    static void restoreTarget(boolean drawnToMain) {
        if (drawnToMain) {
            PortRender.Shards.PARTICLES_TARGET.m_110185_();
        }
    }

    static RenderType renderType() {
        // 光影包开启时改用 lightning 着色器
        if (ShaderPacks.active()) {
            if (packRenderType == null) {
                packRenderType = create("_canopy_light_pack", PortRender.Shards.RENDERTYPE_LIGHTNING_SHADER);
            }
            return packRenderType;
        }
        if (renderType == null) {
            renderType = create("_canopy_light", PortRender.Shards.POSITION_COLOR_SHADER);
        }
        return renderType;
    }

    private static RenderType create(String suffix, RenderStateShard.ShaderStateShard shader) {
        // Both render types share this composite state and differ only in shader and name suffix;
        // 1 << 14 is the buffer size handed to the factory.
        return RenderType.m_173215_("overgrown_vegetation" + suffix,
                DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 14, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(shader)
                        .m_110685_(PortRender.Shards.LIGHTNING_TRANSPARENCY)
                        .m_110661_(PortRender.Shards.NO_CULL)
                        .m_110687_(PortRender.Shards.COLOR_WRITE)
                        .m_110691_(false));
    }

    private AddLight() {}
}
