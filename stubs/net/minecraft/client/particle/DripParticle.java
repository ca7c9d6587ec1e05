// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.DripParticle (plain host stand-in, not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.material.Fluid;

/** A drop hanging from or falling off a block. */
public class DripParticle extends TextureSheetParticle {
    private final Fluid f_106049_;

    DripParticle(ClientLevel level, double x, double y, double z, Fluid fluid) {
        super(level, x, y, z);
        this.f_107663_ *= 0.25F;
        this.f_107226_ = 0.06F;
        this.f_106049_ = fluid;
    }

    @Override
    public ParticleRenderType m_7556_() { return ParticleRenderType.f_107430_; }
}
