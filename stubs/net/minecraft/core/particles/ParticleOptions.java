// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions (plain host stand-in, not the real class).
package net.minecraft.core.particles;

/** Something that names a particle and its options. */
public interface ParticleOptions {
    ParticleType<?> getType();
    default ParticleType<?> m_6012_() { return getType(); }
}
