// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeResolver (plain host stand-in, not the real class).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler);
}
