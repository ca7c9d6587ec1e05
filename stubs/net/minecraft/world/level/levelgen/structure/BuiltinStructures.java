// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.BuiltinStructures (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only two of the game's many built-in structure keys are defined here.
 */
public final class BuiltinStructures {
    public static final ResourceKey<Structure> VILLAGE_PLAINS = key("village_plains");
    public static final ResourceKey<Structure> f_209864_ = VILLAGE_PLAINS;
    public static final ResourceKey<Structure> PILLAGER_OUTPOST = key("pillager_outpost");
    public static final ResourceKey<Structure> f_209855_ = PILLAGER_OUTPOST;

    private BuiltinStructures() {}

    private static ResourceKey<Structure> key(String id) { return ResourceKey.create(Registries.STRUCTURE, new ResourceLocation(id)); }
}
