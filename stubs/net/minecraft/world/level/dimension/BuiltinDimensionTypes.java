// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.BuiltinDimensionTypes (plain host stand-in, not the real class).
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceLocation;

public final class BuiltinDimensionTypes {
    public static final ResourceLocation OVERWORLD_EFFECTS = new ResourceLocation("overworld");
    public static final ResourceLocation f_223542_ = OVERWORLD_EFFECTS;

    private BuiltinDimensionTypes() {}
}
