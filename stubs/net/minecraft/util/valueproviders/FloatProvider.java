// Stand-in for Minecraft 1.20.1's net.minecraft.util.valueproviders.FloatProvider (plain host stand-in, not the real class).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** Gives a float, maybe random. */
public abstract class FloatProvider implements SampledFloat {
    @Override public abstract float sample(RandomSource random);
}
