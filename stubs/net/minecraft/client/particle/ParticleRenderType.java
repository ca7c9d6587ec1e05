// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleRenderType (plain host stand-in, not the real class).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

/** How a group of particles is drawn (texture sheet, blending): set up before and finished after the group. */
public interface ParticleRenderType {
    ParticleRenderType f_107429_ = named("TERRAIN_SHEET");
    ParticleRenderType f_107430_ = named("PARTICLE_SHEET_OPAQUE");
    ParticleRenderType f_107431_ = named("PARTICLE_SHEET_TRANSLUCENT");
    ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = f_107431_;

    void m_6505_(BufferBuilder builder, TextureManager textureManager);

    void m_6294_(Tesselator tesselator);

    default boolean isTranslucent() { return true; }

    /** A shared type: begins the builder on the particle sheet and draws what was built. */
    private static ParticleRenderType named(String name) {
        return new ParticleRenderType() {
            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textureManager) {
                builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85813_);
            }

            @Override
            public void m_6294_(Tesselator tesselator) { tesselator.m_85914_(); }

            @Override
            public String toString() { return name; }
        };
    }
}
