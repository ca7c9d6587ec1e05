// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleProvider (plain host stand-in, not the real class).
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/**
 * Makes particles of one type. Called as createParticle, which passes to m_6966_, so a provider
 * written under either name is reached.
 */
public interface ParticleProvider<T extends ParticleOptions> {
    default Particle m_6966_(T type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        return null;
    }

    default Particle createParticle(T type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        return m_6966_(type, level, x, y, z, xd, yd, zd);
    }
}
