// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource (plain host stand-in, not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    default VertexConsumer getBuffer(RenderType type) { return m_6299_(type); }

    static BufferSource m_109898_(BufferBuilder builder) { return new BufferSource(builder, new HashMap<>()); }
    static BufferSource immediate(BufferBuilder builder) { return m_109898_(builder); }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;
        private final Map<RenderType, BufferBuilder> open = new HashMap<>();

        public BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Unlike the real source, switching to another type does not end the shared builder's
            // open batch, so types without a fixed buffer write into one batch.
            BufferBuilder target = open.get(type);
            if (target == null) {
                target = fixedBuffers.getOrDefault(type, builder);
                if (!target.m_85732_()) target.m_166779_(type.m_173186_(), type.m_110508_());
                open.put(type, target);
            }
            return target;
        }

        public void m_109911_() {
            for (RenderType type : open.keySet().toArray(new RenderType[0])) m_109912_(type);
        }
        public void endBatch() { m_109911_(); }

        public void m_109912_(RenderType type) {
            BufferBuilder target = open.remove(type);
            if (target != null && target.m_85732_()) target.m_231168_().m_231200_();
        }
        public void endBatch(RenderType type) { m_109912_(type); }
    }
}
