// Stand-in for Minecraft 1.21's net.minecraft.world.item.crafting.RecipeHolder (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** 1.21: a recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) { }
