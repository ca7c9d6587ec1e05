/*
 * Stops a crafter from handing out a recipe that ExperimentalRecipes reports as locked. Once
 * CrafterBlock.getPotentialResults returns, the injected handler takes the recipe it found and
 * checks that recipe's id against the level's server. If the recipe is locked, the handler swaps
 * the result for an empty Optional.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.difficulty.ExperimentalRecipes;

import java.util.Optional;

import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CrafterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 調合器のレシピ結果を止める。
 * <p>
 * CrafterBlock.getPotentialResults が返したレシピが
 * ExperimentalRecipes でロック中なら、渡さず空を返す。
 * </p>
 */
@Mixin(CrafterBlock.class)
public abstract class CrafterResearchLockMixin {

    /**
     * The injection must be cancellable, or setReturnValue cannot replace the result.
     */
    @Inject(method = "getPotentialResults", at = @At("RETURN"), cancellable = true)
    private static void overgrown$researchLock(Level level, CraftingInput input,
            CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> cir) {
        Optional<RecipeHolder<CraftingRecipe>> r = cir.getReturnValue();
        // A null or empty result means no recipe matched, so there is nothing to lock.
        if (r == null || r.isEmpty()) return;
        // Without a server the lock cannot be checked, so the original result stands.
        if (level.getServer() == null) return;
        if (ExperimentalRecipes.locked(level.getServer(), r.get().id())) {
            cir.setReturnValue(Optional.empty());
        }
    }
}
