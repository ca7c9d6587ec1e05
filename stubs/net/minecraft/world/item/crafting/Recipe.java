// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Recipe (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A recipe over an input C (a Container for 1.20.1 recipes, a RecipeInput for 1.21 ones). Each member has its
 * 1.21 name and its 1.20.1 runtime name; each defaults to the other, so an implementer supplies one of them.
 */
public interface Recipe<C> {
    default boolean matches(C input, Level level) { return m_5818_(input, level); }
    default boolean m_5818_(C input, Level level) { return matches(input, level); }
    default ItemStack assemble(C input, HolderLookup.Provider registries) { return m_5874_(input, registries instanceof RegistryAccess ra ? ra : null); }
    default ItemStack m_5874_(C input, RegistryAccess registries) { return assemble(input, (HolderLookup.Provider) registries); }
    default boolean canCraftInDimensions(int width, int height) { return m_8004_(width, height); }
    default boolean m_8004_(int width, int height) { return canCraftInDimensions(width, height); }
    default ItemStack getResultItem(HolderLookup.Provider registries) { return m_8043_(registries instanceof RegistryAccess ra ? ra : null); }
    default ItemStack m_8043_(RegistryAccess registries) { return getResultItem((HolderLookup.Provider) registries); }
    default NonNullList<ItemStack> getRemainingItems(C input) { return m_7457_(input); }
    default NonNullList<ItemStack> m_7457_(C input) { return NonNullList.create(); }
    default NonNullList<Ingredient> getIngredients() { return m_7527_(); }
    default NonNullList<Ingredient> m_7527_() { return NonNullList.create(); }
    default boolean isSpecial() { return m_5598_(); }
    default boolean m_5598_() { return false; }
    default ItemStack getToastSymbol() { return m_8042_(); }
    default ItemStack m_8042_() { return ItemStack.EMPTY; }
    default RecipeSerializer<?> getSerializer() { return m_7707_(); }
    default RecipeSerializer<?> m_7707_() { return getSerializer(); }
    default RecipeType<?> getType() { return m_6671_(); }
    default RecipeType<?> m_6671_() { return getType(); }
    /** 1.20.1: the recipe's id (1.21 keeps it in the RecipeHolder). */
    default ResourceLocation getId() { return m_6423_(); }
    default ResourceLocation m_6423_() { return null; }
}
