// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.BuiltinStructureSets (plain host stand-in, not the real class).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only two of the game's built-in structure set keys are defined here.
 */
public final class BuiltinStructureSets {
    public static final ResourceKey<StructureSet> VILLAGES = key("villages");
    public static final ResourceKey<StructureSet> f_209820_ = VILLAGES;
    public static final ResourceKey<StructureSet> WOODLAND_MANSIONS = key("woodland_mansions");

    private BuiltinStructureSets() {}

    private static ResourceKey<StructureSet> key(String id) { return ResourceKey.create(Registries.STRUCTURE_SET, new ResourceLocation(id)); }
}
