// Stand-in for Minecraft 1.20.1's net.minecraft.util.valueproviders.SampledFloat (plain host stand-in, not the real class).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** Something that gives a float from a random source. */
public interface SampledFloat {
    float sample(RandomSource random);
}
