// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderBuffers (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import java.util.HashMap;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource =
            new MultiBufferSource.BufferSource(new BufferBuilder(256), new HashMap<>());

    public MultiBufferSource.BufferSource m_110104_() { return bufferSource; }
    public MultiBufferSource.BufferSource bufferSource() { return m_110104_(); }
}
