// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.PositionalRandomFactory (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** Makes a random source for a block position, the same one each time for the same position. */
public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);
}
