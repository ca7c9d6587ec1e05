// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.SingleItemRecipe (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

/** A recipe that turns one ingredient into a result (stonecutting). */
public abstract class SingleItemRecipe implements Recipe<net.minecraft.world.Container> {
}
