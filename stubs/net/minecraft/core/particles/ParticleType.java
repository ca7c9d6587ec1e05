// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleType (plain host stand-in, not the real class).
package net.minecraft.core.particles;

/** A kind of particle. */
public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;
    public ParticleType(boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }
}
