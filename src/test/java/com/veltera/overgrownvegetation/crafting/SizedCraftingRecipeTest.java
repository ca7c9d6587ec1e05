/*
 * Reads a sized crafting recipe from JSON through the registered serializer, the same way a data
 * file is read, and tests matches on two grids. The pattern has rows of different lengths, "I" and
 * then "II". The test checks that a grid too narrow for the second row's second cell is refused.
 */
package com.veltera.overgrownvegetation.crafting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.registry.ModRecipes;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;

import org.junit.jupiter.api.Test;

/** A sized recipe read the way the server reads its data files. */
class SizedCraftingRecipeTest {

    @Test
    void aLongerLaterRowNeedsItsItems() throws Exception {
        ServerLevel level = TestServer.overworld();
        JsonObject json = JsonParser.parseString("{\"pattern\": [\"I\", \"II\"], \"key\": {\"I\": {\"ingredient\": "
                + "{\"item\": \"minecraft:iron_ingot\"}, \"count\": 1}}, \"result\": {\"id\": \"minecraft:iron_block\", \"Count\": 1}}")
                .getAsJsonObject();
        SizedCraftingRecipe recipe = ModRecipes.SIZED_CRAFTING_SERIALIZER.get()
                .m_6729_(new ResourceLocation("overgrown_vegetation", "test_steps"), json);
        ItemStack iron = new ItemStack(Items.IRON_INGOT);
        // A 2x2 grid filled row by row: iron, empty, iron, iron. The first row is padded with one
        // empty cell, and this grid matches.
        assertTrue(recipe.matches(CraftingInput.of(2, 2, List.of(iron, ItemStack.EMPTY, iron, iron)), level));
        // A 1x2 grid has one cell per row, so the longer second row's second ingot has no place.
        // The recipe must not match.
        assertFalse(recipe.matches(CraftingInput.of(1, 2, List.of(iron, iron)), level));
    }
}
