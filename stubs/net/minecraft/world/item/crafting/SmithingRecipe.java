// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.SmithingRecipe (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface SmithingRecipe extends Recipe<SmithingRecipeInput> {
    @Override default RecipeType<?> m_6671_() { return RecipeType.SMITHING; }
    @Override default boolean m_8004_(int width, int height) { return width >= 3 && height >= 1; }
    boolean isTemplateIngredient(ItemStack stack);
    boolean isBaseIngredient(ItemStack stack);
    boolean isAdditionIngredient(ItemStack stack);
}
