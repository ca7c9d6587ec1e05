package com.veltera.overgrownvegetation.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.veltera.overgrownvegetation.spore.ErosionFood;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Replaces the full-food and natural-regeneration constants of the food tick
 * with per-player values from {@link ErosionFood}.
 */
@Mixin(FoodData.class)
public class FoodDataErosionMixin {

    /** The full food level (vanilla 20). */
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 20))
    private int overgrown_vegetation$fullFood(int vanilla, @Local(argsOnly = true) Player player) {
        // Without an ordinal, every literal 20 in tick is replaced, not only the full-food check.
        return ErosionFood.maxFood(player);
    }

    /** The food level needed for natural regeneration (vanilla 18). */
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 18))
    private int overgrown_vegetation$regenThreshold(int vanilla, @Local(argsOnly = true) Player player) {
        // Every literal 18 in tick is replaced as well. The threshold is read per call, so it can
        // change between ticks.
        return ErosionFood.regenThreshold(player);
    }
}
