// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ResultContainer (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The single result slot of a crafting menu, remembering the recipe that made the result. */
public class ResultContainer implements Container {
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(1, ItemStack.EMPTY);
    private RecipeHolder<?> recipeUsed;

    @Override public int getContainerSize() { return 1; }
    @Override public boolean isEmpty() { return itemStacks.get(0).isEmpty(); }
    @Override public ItemStack getItem(int slot) { return itemStacks.get(0); }
    @Override public ItemStack removeItem(int slot, int count) { ItemStack s = itemStacks.get(0); itemStacks.set(0, ItemStack.EMPTY); return s; }
    @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 1); }
    @Override public void setItem(int slot, ItemStack stack) { itemStacks.set(0, stack); }
    @Override public void setChanged() { }
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { itemStacks.clear(); }
    public RecipeHolder<?> getRecipeUsed() { return recipeUsed; }
    public void setRecipeUsed(RecipeHolder<?> recipe) { this.recipeUsed = recipe; }
}
