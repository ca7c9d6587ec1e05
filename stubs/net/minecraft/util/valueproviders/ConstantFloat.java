// Stand-in for Minecraft 1.20.1's net.minecraft.util.valueproviders.ConstantFloat (plain host stand-in, not the real class).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** Always the same float. */
public class ConstantFloat extends FloatProvider {
    private final float value;
    private ConstantFloat(float value) { this.value = value; }
    public static ConstantFloat of(float value) { return new ConstantFloat(value); }
    public static ConstantFloat m_146458_(float value) { return of(value); }
    public float getValue() { return value; }
    @Override public float sample(RandomSource random) { return value; }
}
