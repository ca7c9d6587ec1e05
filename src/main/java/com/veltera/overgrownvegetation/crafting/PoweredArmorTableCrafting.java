/*
 * Runs powered armor table crafting: craft(ServerPlayer, id) checks the open menu, resolves the
 * recipe and asks ResearchLogic whether it is locked, then craft(Player, recipe) checks materials,
 * removes them and gives the result. hasAll runs the shared greedy take on inventory copies and
 * takeFromInventory runs it on the real inventory, so the check and the removal agree on what is
 * consumed.
 */
package com.veltera.overgrownvegetation.crafting;

import com.veltera.overgrownvegetation.menu.PoweredArmorTableMenu;
import com.veltera.overgrownvegetation.registry.ModRecipes;
import com.veltera.overgrownvegetation.research.ResearchLogic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import com.veltera.overgrownvegetation.port.crafting.SizedIngredient;

public final class PoweredArmorTableCrafting {

    /**
     * Outcomes in the order craft tests them; OK only when every check passes.
     */
    public enum Result {
        OK,

        NO_TABLE,

        UNKNOWN,

        LOCKED,

        MISSING
    }

    public static List<RecipeHolder<PoweredArmorTableRecipe>> recipes(RecipeManager recipeManager) {
        // Copied so sorting never touches the manager's list.
        List<RecipeHolder<PoweredArmorTableRecipe>> list = new ArrayList<>(
                recipeManager.getAllRecipesFor(ModRecipes.POWERED_ARMOR_TABLE_TYPE.get()));
        // Ascending sort, ties broken by id text, e.g. two sort-0 recipes a:boots and a:helmet
        // keep that order.
        list.sort(Comparator.<RecipeHolder<PoweredArmorTableRecipe>>comparingInt(r -> r.value().sort())
                .thenComparing(r -> r.id().toString()));
        return list;
    }

    /**
     * Sums counts of accepted non-empty stacks, e.g. matching stacks of 3 and 5 give 8.
     */
    public static int count(Ingredient ingredient, List<ItemStack> items) {
        int n = 0;
        for (ItemStack stack : items) {
            if (!stack.isEmpty() && ingredient.test(stack)) {
                n += stack.getCount();
            }
        }
        return n;
    }

    public static boolean hasAll(PoweredArmorTableRecipe recipe, List<ItemStack> items) {
        return hasAll(recipe.ingredients(), items);
    }

    public static boolean hasAll(List<SizedIngredient> ingredients, List<ItemStack> items) {
        // Copies because take shrinks what it is given.
        List<ItemStack> scratch = new ArrayList<>(items.size());
        for (ItemStack stack : items) {
            scratch.add(stack.copy());
        }
        return take(ingredients, scratch);
    }

    public static void takeFromInventory(Player player, List<SizedIngredient> ingredients) {
        List<ItemStack> inventory = player.getInventory().items;
        take(ingredients, inventory);
        for (int i = 0; i < inventory.size(); i++) {
            // Stacks that take shrank to zero become the shared ItemStack.EMPTY.
            if (inventory.get(i).isEmpty()) {
                inventory.set(i, ItemStack.EMPTY);
            }
        }
        player.getInventory().setChanged();
    }

    public static void give(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * For each ingredient in order, shrinks matching stacks from the front until its count is met,
     * e.g. need 10 against stacks of 4 and 8 leaves 0 and 2. Returns false at the first shortfall
     * with earlier removals already done, so it runs either on copies or after hasAll passed.
     */
    private static boolean take(List<SizedIngredient> ingredients, List<ItemStack> items) {
        for (SizedIngredient ing : ingredients) {
            int need = ing.count();
            for (ItemStack stack : items) {
                if (need <= 0) {
                    break;
                }
                if (stack.isEmpty() || !ing.ingredient().test(stack)) {
                    continue;
                }
                int apply = Math.min(need, stack.getCount());
                stack.shrink(apply);
                need -= apply;
            }
            if (need > 0) {
                return false;
            }
        }
        return true;
    }

    public static Result craft(ServerPlayer player, ResourceLocation id) {
        // Refused unless the player's f_36096_ is a PoweredArmorTableMenu still valid for them.
        if (!(player.f_36096_ instanceof PoweredArmorTableMenu menu) || !menu.stillValid(player)) {
            return Result.NO_TABLE;
        }
        RecipeHolder<?> holder = player.server.getRecipeManager().byKey(id).orElse(null);
        if (holder == null || !(holder.value() instanceof PoweredArmorTableRecipe recipe)) {
            return Result.UNKNOWN;
        }
        if (ResearchLogic.isRecipeLocked(player, id)) {
            return Result.LOCKED;
        }
        Result result = craft(player, recipe);
        if (result == Result.OK) {
            // A null player plays the sound to everyone nearby, the crafter included;
            // broadcastChanges then syncs the menu.
            player.level().playSound(null, player.blockPosition(), SoundEvents.SMITHING_TABLE_USE,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            menu.broadcastChanges();
        }
        return result;
    }

    public static Result craft(Player player, PoweredArmorTableRecipe recipe) {
        // Checked on copies first, so a shortfall removes nothing.
        if (!hasAll(recipe, player.getInventory().items)) {
            return Result.MISSING;
        }
        takeFromInventory(player, recipe.ingredients());
        give(player, recipe.result().copy());
        return Result.OK;
    }

    private PoweredArmorTableCrafting() {
    }
}
