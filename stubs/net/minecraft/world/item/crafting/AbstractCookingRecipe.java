// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.AbstractCookingRecipe (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

/** A furnace-type recipe: one ingredient cooked into a result. */
public abstract class AbstractCookingRecipe implements Recipe<net.minecraft.world.Container> {
}
