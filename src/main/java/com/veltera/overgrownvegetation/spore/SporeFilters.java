/*
 * Tracks how worn a spore filter stack is, using its damage value: wear raises damage up to a
 * spent threshold, and wash lowers it back toward zero. Stacks that are not filters, or not
 * damageable, are never changed.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModItems;

import net.minecraft.world.item.ItemStack;

public final class SporeFilters {
    public static boolean is(ItemStack stack) {
        return stack.is(ModItems.SPORE_FILTER.get());
    }

    public static boolean isSpent(ItemStack stack) {
        return is(stack) && stack.isDamageableItem()
                && stack.getDamageValue() >= spentAt(stack);
    }

    public static boolean isUsable(ItemStack stack) {
        return is(stack) && (!stack.isDamageableItem() || stack.getDamageValue() < spentAt(stack));
    }

    public static boolean needsWashing(ItemStack stack) {
        return is(stack) && stack.isDamageableItem() && stack.getDamageValue() > 0;
    }

    /**
     * Damage is capped at the spent threshold. Returns true only when this call reaches it.
     * Example: max damage 10, damage 7, 5 exposures gives damage 9 and returns true.
     */
    public static boolean wear(ItemStack stack, int exposures) {
        if (!is(stack) || !stack.isDamageableItem() || exposures <= 0) {
            return false;
        }
        int ceiling = spentAt(stack);
        int now = stack.getDamageValue();
        if (now >= ceiling) {
            return false;
        }
        stack.setDamageValue(Math.min(ceiling, now + exposures));
        return stack.getDamageValue() >= ceiling;
    }

    /**
     * Damage never goes below zero. Returns true once the filter is fully clean.
     */
    public static boolean wash(ItemStack stack, int repair) {
        if (!needsWashing(stack) || repair <= 0) {
            return false;
        }
        stack.setDamageValue(Math.max(0, stack.getDamageValue() - repair));
        return stack.getDamageValue() <= 0;
    }

    /**
     * Clamped to at least 1, so a zero or negative configured value still repairs.
     */
    public static int repairPerCycle() {
        return Math.max(1, DesignData.effects().purifier().filterRepairPerCycle());
    }

    /**
     * One below max damage, floored at 1. Max 10 gives 9, and max 1 gives 1.
     */
    private static int spentAt(ItemStack stack) {
        return Math.max(1, stack.getMaxDamage() - 1);
    }

    private SporeFilters() {}
}
