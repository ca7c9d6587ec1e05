/*
 * Shared render resources for world event lights: one lazily built buffer source and one render
 * type, plus helpers that switch to the main render target and back and that fade light in fog.
 * Callers pass the result of drawToMainTarget to restoreTarget, so the switch is undone only when
 * it actually happened.
 */
package com.veltera.overgrownvegetation.client.worldevent;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.veltera.overgrownvegetation.client.PortRenderStates;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.client.atmosphere.EventFog;
import com.veltera.overgrownvegetation.client.shader.ShaderPacks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** ワールドイベントの光が共通で使う出力先。 */
final class EventLight {

    private static MultiBufferSource.BufferSource buffers;
    private static RenderType renderType;

    static MultiBufferSource.BufferSource buffers() {
        if (buffers == null) {
            // Built on first use with a 65536-byte builder and then reused for every later call.
            buffers = MultiBufferSource.m_109898_(new BufferBuilder(65536));
        }
        return buffers;
    }

    /** 主ターゲットへ切り替えたか。終わったら必ず戻す */
    static boolean drawToMainTarget() {
        // Switches only when Minecraft.m_91085_() is true, no shader pack is active and effects
        // are on. Otherwise it returns false, which tells restoreTarget to do nothing.
        if (!Minecraft.m_91085_() || ShaderPacks.active() || !VisualQuality.effects()) {
            return false;
        }
        Minecraft.m_91087_().m_91385_().m_83947_(false);
        return true;
    }

    static void restoreTarget(boolean restore) {
        if (restore) {
            // Applies the PARTICLES_TARGET state rather than a saved earlier target.
            PortRenderStates.PARTICLES_TARGET.m_110185_();
        }
    }

    static RenderType renderType() {
        if (renderType == null) {
            // Cached on the first call, so the shader picked from ShaderPacks.active() at that
            // moment stays in use even if a shader pack is toggled later.
            renderType = RenderType.m_173215_("overgrown_vegetation_world_event_light",
                    DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 8192, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(ShaderPacks.active()
                                    ? PortRenderStates.RENDERTYPE_LIGHTNING_SHADER
                                    : PortRenderStates.POSITION_COLOR_SHADER)
                            .m_110685_(PortRenderStates.LIGHTNING_TRANSPARENCY)
                            .m_110661_(PortRenderStates.NO_CULL)
                            .m_110687_(PortRenderStates.COLOR_WRITE)
                            .m_110691_(false));
        }
        return renderType;
    }

    /** 霧の中で光をどれだけ残すか */
    static float fogKeep(float dist) {
        return EventFog.keep(dist);
    }

    private EventLight() {
    }
}
