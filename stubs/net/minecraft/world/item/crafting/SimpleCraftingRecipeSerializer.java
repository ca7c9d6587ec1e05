// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) { this.constructor = constructor; }
    @Override public T m_6729_(ResourceLocation id, JsonObject json) {
        // An unknown category throws from valueOf here, while vanilla falls back to MISC.
        String cat = json.has("category") ? json.get("category").getAsString().toUpperCase(java.util.Locale.ROOT) : "MISC";
        return constructor.create(id, CraftingBookCategory.valueOf(cat));
    }
    @Override public T m_8005_(ResourceLocation id, FriendlyByteBuf buf) { return constructor.create(id, buf.readEnum(CraftingBookCategory.class)); }
    @Override public void m_6178_(FriendlyByteBuf buf, T recipe) { buf.writeEnum(recipe.category()); }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(ResourceLocation id, CraftingBookCategory category);
    }
}
