// Stand-in for Minecraft 1.20.1's net.minecraft.util.valueproviders.ConstantInt (plain host stand-in, not the real class).
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

/** Always the same int. */
public class ConstantInt extends IntProvider {
    public static final ConstantInt ZERO = new ConstantInt(0);
    public static final ConstantInt f_146476_ = ZERO;
    private final int value;
    private ConstantInt(int value) { this.value = value; }
    public static ConstantInt of(int value) { return value == 0 ? ZERO : new ConstantInt(value); }
    public static ConstantInt m_146483_(int value) { return of(value); }
    public int getValue() { return value; }
    @Override public int sample(RandomSource random) { return value; }
    @Override public int getMinValue() { return value; }
    @Override public int getMaxValue() { return value; }
}
