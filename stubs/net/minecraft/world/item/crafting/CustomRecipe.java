// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.CustomRecipe (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/**
 * Vanilla's CustomRecipe gives an empty stack as its result item, but this stub leaves
 * getResultItem to the Recipe defaults.
 */
public abstract class CustomRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final CraftingBookCategory category;

    public CustomRecipe(ResourceLocation id, CraftingBookCategory category) { this.id = id; this.category = category; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public boolean m_5598_() { return true; }
    @Override public CraftingBookCategory category() { return category; }
}
