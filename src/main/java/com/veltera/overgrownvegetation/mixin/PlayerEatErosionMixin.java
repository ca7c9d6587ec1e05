package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.spore.ErosionFood;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Erosion reduces restoration from eating.
 *
 * <p>The {@link FoodProperties} argument of {@code eat} is replaced by a copy
 * with nutrition and saturation scaled by the player's restore factor.</p>
 */
@Mixin(Player.class)
public abstract class PlayerEatErosionMixin {

    @ModifyVariable(method = "eat", at = @At("HEAD"), argsOnly = true)
    private FoodProperties overgrown_vegetation$reduceNutrition(FoodProperties vanilla) {
        double factor = ErosionFood.restoreFactor((Player) (Object) this);
        // A factor of 1 or more returns the original properties, so erosion never raises
        // restoration.
        if (factor >= 1.0) {
            return vanilla;
        }
        // Nutrition is rounded: 5 at factor 0.5 gives 2.5, which rounds to 3. Math.max keeps a
        // negative factor from producing negative nutrition.
        int nutrition = Math.max(0, (int) Math.round(vanilla.nutrition() * factor));
        float saturation = (float) (vanilla.saturation() * factor);
        // Every field except nutrition and saturation is copied over, so eat time, conversion item
        // and effects stay vanilla.
        return new FoodProperties(nutrition, saturation, vanilla.canAlwaysEat(), vanilla.eatSeconds(),
                vanilla.usingConvertsTo(), vanilla.effects());
    }
}
