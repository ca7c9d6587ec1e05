/*
 * Defines a single-input recipe that turns one dirty stack into a clean result plus a spore
 * amount, registered under its own type and serializer. Decon.recipe wraps a stack in a one-slot
 * container and asks the level's recipe manager for a match, which ends up in m_5818_.
 * Decon.washOne then takes the product from m_5874_ and rolls the spore count from the spores
 * field. The Serializer builds recipes from datapack JSON with checks, and also reads and writes
 * them in a fixed order for network sync.
 */
package com.veltera.overgrownvegetation.survival.decon;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.veltera.overgrownvegetation.registry.ModDecon;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/**
 * One crafting-material decontamination recipe: the dirty {@link #ingredient} washes into the clean
 * {@link #result}, and the recipe's {@link #spores} are returned on top. A custom recipe type; crafting grids
 * ignore it.
 */
public record DeconRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, float spores)
        implements Recipe<Container> {

    public boolean m_5818_(Container container, Level level) {
        // Only slot 0 is tested, so the stack's count and any other slots play no part in
        // matching.
        return ingredient.test(container.m_8020_(0));
    }

    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return result.m_41777_();
    }

    public boolean m_8004_(int width, int height) {
        // Any grid size fits, since the recipe needs one input slot.
        return true;
    }

    public ItemStack m_8043_(RegistryAccess access) {
        return result;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122783_(Ingredient.f_43901_, ingredient);
    }

    public boolean m_5598_() {
        return true;
    }

    public RecipeSerializer<?> m_7707_() {
        return ModDecon.RECIPE_SERIALIZER.get();
    }

    public RecipeType<?> m_6671_() {
        return ModDecon.RECIPE_TYPE.get();
    }

    public static final class Serializer implements RecipeSerializer<DeconRecipe> {

        @Override
        public DeconRecipe m_6729_(ResourceLocation id, JsonObject json) {
            Ingredient ingredient = Ingredient.m_288218_(
                    GsonHelper.m_289747_(json, "ingredient"), false);
            // An empty ingredient would match nothing, so it is reported as a datapack error
            // rather than loaded.
            if (ingredient.m_43947_()) {
                throw new JsonParseException("decontamination " + id + ": ingredient is empty");
            }
            ItemStack result = ShapedRecipe.m_151274_(GsonHelper.m_13930_(json, "result"));
            if (result.m_41619_()) {
                throw new JsonParseException("decontamination " + id + ": result is empty");
            }
            // out-of-range (or NaN) spore counts are rejected as a datapack error
            float spores = GsonHelper.m_13820_(json, "spores", 0f);
            // For example, 0 and 64 pass, while 64.5 and -1 throw.
            if (!(spores >= 0f && spores <= 64f)) {
                throw new JsonParseException("decontamination " + id + ": spores out of range 0..64: " + spores);
            }
            // A fractional value such as 1.5 is allowed; Decon.sporeCount turns it into 1 or 2
            // spores per washed unit.
            return new DeconRecipe(id, ingredient, result, spores);
        }

        @Override
        public DeconRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            // Reads the fields in the same order m_6178_ writes them (ingredient, result, spores).
            // Changing the order on only one side breaks sync, and the spore range is not checked
            // again here.
            Ingredient ingredient = Ingredient.m_43940_(buf);
            ItemStack result = buf.m_130267_();
            float spores = buf.readFloat();
            return new DeconRecipe(id, ingredient, result, spores);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, DeconRecipe recipe) {
            recipe.ingredient().m_43923_(buf);
            buf.m_130055_(recipe.result());
            buf.writeFloat(recipe.spores());
        }
    }
}
