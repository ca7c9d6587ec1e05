// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeType (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple(new ResourceLocation("minecraft", "crafting"));
    RecipeType<SmithingRecipe> SMITHING = simple(new ResourceLocation("minecraft", "smithing"));
    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<T>() { @Override public String toString() { return id.toString(); } };
    }
}
