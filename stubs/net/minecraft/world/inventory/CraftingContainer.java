// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.CraftingContainer (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface CraftingContainer extends Container {
    int getWidth();
    int getHeight();
    java.util.List<ItemStack> getItems();
    /** 1.21: the grid as a recipe input. */
    default net.minecraft.world.item.crafting.CraftingInput asCraftInput() {
        return net.minecraft.world.item.crafting.CraftingInput.of(getWidth(), getHeight(), getItems());
    }
}
