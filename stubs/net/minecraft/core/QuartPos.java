// Stand-in for Minecraft 1.20.1's net.minecraft.core.QuartPos (plain host stand-in, not the real class).
package net.minecraft.core;

/** Quarter-section (4-block) coordinates, as biomes are stored. */
public final class QuartPos {
    private QuartPos() {}
    public static int fromBlock(int v) { return v >> 2; }
    public static int m_175400_(int v) { return fromBlock(v); }
}
