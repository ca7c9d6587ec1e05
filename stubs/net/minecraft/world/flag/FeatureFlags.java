// Stand-in for Minecraft 1.20.1's net.minecraft.world.flag.FeatureFlags (plain host stand-in, not the real class).
package net.minecraft.world.flag;

public class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of();
    public static final FeatureFlagSet f_244377_ = VANILLA_SET;
}
