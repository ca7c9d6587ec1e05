// Stand-in for Minecraft 1.20.1's net.minecraft.world.flag.FeatureFlagSet (plain host stand-in, not the real class).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();
    public static FeatureFlagSet of() { return EMPTY; }
}
