// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeSerializer (plain host stand-in, not the real class).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/** Reads a recipe from its JSON and from the network, and writes it to the network. */
public interface RecipeSerializer<T extends Recipe<?>> {
    /** Vanilla's shaped crafting recipe, registered as minecraft:crafting_shaped. */
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.registry(net.minecraft.core.registries.Registries.RECIPE_SERIALIZER),
            "crafting_shaped", new ShapedRecipe.Serializer());
    default T fromJson(ResourceLocation id, JsonObject json) { return m_6729_(id, json); }
    default T m_6729_(ResourceLocation id, JsonObject json) { throw new UnsupportedOperationException("no JSON form for " + id); }
    default T fromNetwork(ResourceLocation id, FriendlyByteBuf buf) { return m_8005_(id, buf); }
    default T m_8005_(ResourceLocation id, FriendlyByteBuf buf) { throw new UnsupportedOperationException("no network form for " + id); }
    default void toNetwork(FriendlyByteBuf buf, T recipe) { m_6178_(buf, recipe); }
    default void m_6178_(FriendlyByteBuf buf, T recipe) { }
}
