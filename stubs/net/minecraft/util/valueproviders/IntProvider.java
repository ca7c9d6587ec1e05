// Stand-in for Minecraft 1.20.1's net.minecraft.util.valueproviders.IntProvider (plain host stand-in, not the real class).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** Gives an int, maybe random. */
public abstract class IntProvider {
    public abstract int sample(RandomSource random);
    public int m_214085_(RandomSource random) { return sample(random); }
    public abstract int getMinValue();
    public abstract int getMaxValue();
}
