/*
 * Runs after vanilla has refreshed a combiner menu's output whenever an input slot changes. Only
 * smithing menus on the server side are checked: the recipe recorded in the result container is
 * passed to ResearchLogic, and a locked result is wiped along with its recipe.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.research.ResearchLogic;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On the server, clears the smithing result when the recipe that produced it
 * is still locked for the player.
 */
@Mixin(ItemCombinerMenu.class)
public class ItemCombinerMenuMixin {

    @Shadow
    @Final
    protected Player player;

    @Shadow
    @Final
    protected ResultContainer resultSlots;

    /**
     * TAIL placement means vanilla has already filled result slot 0; clearing any earlier would be
     * overwritten by vanilla's own update.
     */
    @Inject(method = "slotsChanged", at = @At("TAIL"))
    private void overgrown_vegetation$gateLockedRecipes(Container inventory, CallbackInfo ci) {
        // The cast to Object lets the mixin class be tested against SmithingMenu.
        if ((Object) this instanceof SmithingMenu && !resultSlots.getItem(0).isEmpty()
                && !player.level().isClientSide()) {
            // A null recipe leaves the result untouched.
            RecipeHolder<?> recipe = resultSlots.getRecipeUsed();
            if (recipe != null && ResearchLogic.isRecipeLocked(player, recipe.id())) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                // The recipe is reset too, so the emptied slot no longer points at the locked
                // recipe.
                resultSlots.setRecipeUsed(null);
            }
        }
    }
}
