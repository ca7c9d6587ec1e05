// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.WaterDropParticle (plain host stand-in, not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** A splash drop. */
public class WaterDropParticle extends TextureSheetParticle {
    protected WaterDropParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.f_107226_ = 0.06F;
    }

    @Override
    public ParticleRenderType m_7556_() { return ParticleRenderType.f_107430_; }
}
