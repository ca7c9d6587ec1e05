package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

/**
 * Hunger erosion: food cap, regeneration threshold and restore factor derived from the current
 * erosion percent, plus a clamp of the player's food data to that cap.
 */
public final class ErosionFood {

    public static final int VANILLA_MAX_FOOD = 20;

    /** Maximum food for an erosion percent, at least 1. */
    public static int maxFood(float percent) {
        ClimaxTable config = DesignData.climax();
        double reduction = config.maxFoodReduction() * config.scale(percent);
        // No reduction keeps the vanilla 20.
        if (reduction <= 0.0) {
            return VANILLA_MAX_FOOD;
        }

        // For example, reduction 0.3 gives 14; 0.98 gives 0.4, rounded to 0 and raised to 1.
        return Math.max(1, (int) Math.round(VANILLA_MAX_FOOD * (1.0 - reduction)));
    }

    public static int maxFood(Player player) {
        return maxFood(Erosion.percent(player));
    }

    /**
     * Threshold of vanilla natural healing. Full food keeps vanilla behavior; a lower maximum gets
     * a proportional threshold instead of the vanilla 18 that would become unreachable.
     */
    public static int regenThreshold(float percent) {
        int max = maxFood(percent);
        if (max >= VANILLA_MAX_FOOD) {
            // Vanilla's 18 is kept whenever the cap is not reduced.
            return VANILLA_MAX_FOOD - 2;
        }
        // For example, a cap of 14 with fraction 0.9 gives 12.6, rounded to 13; never below 1.
        return Math.max(1, (int) Math.round(max * DesignData.climax().regenFoodFraction()));
    }

    public static int regenThreshold(Player player) {
        return regenThreshold(Erosion.percent(player));
    }

    /** Restore factor for eating; 1 means vanilla. */
    public static double restoreFactor(float percent) {
        ClimaxTable config = DesignData.climax();
        return 1.0 - config.foodRestoreReduction() * config.scale(percent);
    }

    public static double restoreFactor(Player player) {
        return restoreFactor(Erosion.percent(player));
    }

    /**
     * Clamps food level and saturation to the current cap; a no-op while the cap is the vanilla
     * maximum. Returns whether anything changed.
     */
    public static boolean clamp(Player player) {
        int max = maxFood(player);
        if (max >= VANILLA_MAX_FOOD) {
            return false;
        }

        FoodData foodData = player.getFoodData();
        boolean changed = false;
        if (foodData.getFoodLevel() > max) {
            foodData.setFoodLevel(max);
            changed = true;
        }
        // Saturation is capped at the same value as the food level.
        if (foodData.getSaturationLevel() > max) {
            foodData.setSaturation(max);
            changed = true;
        }
        return changed;
    }

    private ErosionFood() {}
}
