// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.CraftingRecipe (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import net.minecraft.world.Container;

public interface CraftingRecipe extends Recipe<Container> {
    default CraftingBookCategory category() { return CraftingBookCategory.MISC; }
    @Override default RecipeType<?> m_6671_() { return RecipeType.CRAFTING; }
}
