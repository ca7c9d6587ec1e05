// Stand-in for Minecraft 1.21's net.minecraft.world.item.crafting.RecipeInput (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** 1.21's recipe input: a fixed list of stacks. */
public interface RecipeInput {
    ItemStack getItem(int index);
    int size();
    default boolean isEmpty() {
        for (int i = 0; i < size(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
}
