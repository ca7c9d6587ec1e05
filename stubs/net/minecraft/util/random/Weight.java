// Stand-in for Minecraft 1.20.1's net.minecraft.util.random.Weight (plain host stand-in, not the real class).
package net.minecraft.util.random;

/** The weight of an entry of a weighted list. */
public class Weight {
    private final int value;

    private Weight(int value) { this.value = value; }

    public static Weight of(int value) { return new Weight(value); }

    public int m_146281_() { return value; }
}
