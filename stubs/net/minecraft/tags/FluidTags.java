// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags (plain host stand-in, not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/** Fluid tag keys in the minecraft namespace; a field the mod calls by its runtime name is the same key as its Mojang-named twin. */
public final class FluidTags {
    private FluidTags() {}

    private static TagKey<Fluid> create(String name) { return TagKey.create(Registries.FLUID, new ResourceLocation("minecraft", name)); }

    public static final TagKey<Fluid> LAVA = create("lava");
    public static final TagKey<Fluid> WATER = create("water");
    public static final TagKey<Fluid> f_13131_ = WATER;
    public static final TagKey<Fluid> f_13132_ = LAVA;
}
