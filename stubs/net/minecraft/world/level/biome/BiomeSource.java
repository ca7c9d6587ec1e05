// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeSource (plain host stand-in, not the real class).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Answers the biome at quarter-block coordinates; the stand-in's source has one biome everywhere. */
public class BiomeSource implements BiomeResolver {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) { return biome; }
    public Holder<Biome> m_203407_(int qx, int qy, int qz, Climate.Sampler sampler) { return getNoiseBiome(qx, qy, qz, sampler); }
}
