// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleEngine (plain host stand-in, not the real class).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.particles.ParticleOptions;

/** The particles alive on the client. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    public void m_107344_(Particle particle) { particles.add(particle); }
    public void add(Particle particle) { m_107344_(particle); }

    /** Makes a provider of a particle type from the sprites loaded for it. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }
}
