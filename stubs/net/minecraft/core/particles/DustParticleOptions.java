// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.DustParticleOptions (plain host stand-in, not the real class).
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** A coloured dust particle. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;
    public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = scale; }
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
    public Vector3f getColor() { return color; }
    public float getScale() { return scale; }
}
