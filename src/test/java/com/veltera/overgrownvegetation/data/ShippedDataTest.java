/*
 * Checks that the data shipped with the mod has been loaded once the test server is up. It covers
 * the spawn table, the forest director's spawn list and the mob classes. It also covers recipes of
 * several kinds: experimental attachment, factor extractor, decontamination, powered armor table
 * and sized crafting. Each check goes through the code that reads the data, not through the files.
 * A failure therefore points at an empty table or a missing recipe.
 */
package com.veltera.overgrownvegetation.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.block.FactorExtractorBlockEntity;
import com.veltera.overgrownvegetation.crafting.PoweredArmorTableCrafting;
import com.veltera.overgrownvegetation.crafting.SizedCraftingRecipe;
import com.veltera.overgrownvegetation.difficulty.ExperimentalRecipes;
import com.veltera.overgrownvegetation.difficulty.MobStrength;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModRecipes;
import com.veltera.overgrownvegetation.spawn.SpawnTable;
import com.veltera.overgrownvegetation.survival.decon.Decon;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;

import org.junit.jupiter.api.Test;

/** The shipped spawn and mob-class tables and the recipes, as the start loads them. */
class ShippedDataTest {

    @Test
    void theShippedTablesAndRecipesAreLoaded() throws Exception {
        ServerLevel level = TestServer.overworld();
        // Must not be empty, because the loop below passes without checking anything when the list
        // is empty.
        assertFalse(DesignData.spawns().species.isEmpty(), "spawns.json has species");
        for (SpawnTable.Species species : DesignData.spawns().species) {
            // A null type means the species' label names no registered entity.
            assertNotNull(species.type(), "spawns.json names a registered mob: " + species.label());
        }
        assertFalse(ForestDirector.nurserySpawns().isEmpty(), "the forest director has a spawn list");
        assertTrue(MobStrength.isTarget(ModEntities.ARBORA.get()), "mob_class.json classes the mod's mobs");

        RecipeManager recipes = level.getRecipeManager();
        // Every id in ATTACHMENT_RECIPES must be present in the server's recipe manager.
        for (ResourceLocation id : ExperimentalRecipes.ATTACHMENT_RECIPES) {
            assertTrue(recipes.byKey(id).isPresent(), "recipe " + id);
        }
        // A spore sac must have a factor extractor recipe.
        assertTrue(FactorExtractorBlockEntity.recipeFor(level, new ItemStack(ModItems.SPORE_SAC.get())) != null);
        assertTrue(Decon.recipe(level, new ItemStack(ModItems.OVERGROWN_LEATHER.get())).isPresent());
        var armor = PoweredArmorTableCrafting.recipes(recipes);
        // The first powered armor recipe must be satisfied by one stack of five chlorophyllite
        // alloy. The empty check runs first, so get(0) is never called on an empty list.
        assertTrue(!armor.isEmpty() && PoweredArmorTableCrafting.hasAll(armor.get(0).value(),
                List.of(new ItemStack(ModItems.CHLOROPHYLLITE_ALLOY.get(), 5))));
        // The checks below expect the first loaded sized recipe to take three cells in one row,
        // each needing two iron ingots.
        SizedCraftingRecipe sized = recipes.getAllRecipesFor(ModRecipes.SIZED_CRAFTING_TYPE.get()).get(0).value();
        ItemStack two = new ItemStack(Items.IRON_INGOT, 2);
        assertTrue(sized.matches(CraftingInput.of(3, 1, List.of(two, two, two)), level));
        // The third cell holds 1 ingot against a required count of 2.
        assertFalse(sized.matches(CraftingInput.of(3, 1, List.of(two, two, new ItemStack(Items.IRON_INGOT))), level),
                "a cell holding fewer than its count does not match");
    }
}
