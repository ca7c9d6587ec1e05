// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Climate (plain host stand-in, not the real class).
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples climate noise; the stand-in's one-biome sources do not read it. */
    public static class Sampler {
    }
}
