package com.veltera.overgrownvegetation.survival.decon;

import com.veltera.overgrownvegetation.data.DeconSpec;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.gear.FilterMask;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.registry.ModDecon;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModVent;
import com.veltera.overgrownvegetation.survival.vent.AirFilters;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Contamination decon — the dispatcher. A dirty crafting material with a {@link DeconRecipe} washes into its
 * clean result plus spores; a washable filter or an item carrying gear dirt is washed in place (see
 * {@link #washOne}).
 */
public final class Decon {

    private Decon() {}

    /** What washing {@code stack} does. */
    public enum Kind {
        /** Not washable / nothing to wash. */
        NONE,
        /** A crafting material: washing turns it into the {@linkplain DeconRecipe#result clean product}. */
        MATERIAL,
        /** A washable filter or an item carrying gear dirt: the wash cleans it in place. */
        ITEM
    }

    /**
     * The spec is read from the design data on every call and is never cached here.
     */
    public static DeconSpec spec() {
        return DesignData.sporeField().decon();
    }

    /** The decon recipe for a dirty crafting material, if {@code stack} is one. */
    public static Optional<DeconRecipe> recipe(Level level, ItemStack stack) {
        if (stack.m_41619_()) return Optional.empty();
        return level.m_7465_().m_44015_(ModDecon.RECIPE_TYPE.get(),
                new SimpleContainer(stack), level);
    }

    /** Whether the stack holds a washable filter — an air filter or a gas-mask filter. */
    public static boolean holdsFilter(ItemStack stack) {
        return AirFilters.isFilter(stack) || FilterMask.isMask(stack);
    }

    /** Whether the stack holds a spent, still-washable filter. */
    public static boolean filterWashable(ItemStack stack) {
        // This and filterWornOut exclude each other. A filter with no used amount is neither, so
        // it is not washed.
        return holdsFilter(stack) && AirFilters.used(stack) > 0 && AirFilters.washesLeft(stack) > 0;
    }

    /** Whether the stack holds a used filter that has no washes left. */
    public static boolean filterWornOut(ItemStack stack) {
        return holdsFilter(stack) && AirFilters.used(stack) > 0 && AirFilters.washesLeft(stack) <= 0;
    }

    /** What washing {@code stack} does ({@link Kind}) — NONE when neither path takes it. */
    public static Kind kind(Level level, ItemStack stack) {
        if (stack.m_41619_()) return Kind.NONE;
        // The recipe is checked first, so a material with a recipe counts as MATERIAL even if it
        // is also a filter or carries gear dirt.
        if (recipe(level, stack).isPresent()) return Kind.MATERIAL;
        // a dirty ITEM: a washable filter, or anything carrying gear dirt
        return filterWashable(stack) || GearDirt.dirt(stack) > 0 ? Kind.ITEM : Kind.NONE;
    }

    /**
     * Wash ONE unit of {@code stack} and return the resulting stacks.
     * <p>
     * - Crafting MATERIAL: the recipe's clean product is returned, plus the recipe's spores.
     * - Washable FILTER: its used amount is cleared and one wash is counted; then the dirt step below applies.
     * - Otherwise the stored gear dirt drops by {@code washAmount} and the same stack is returned, no spores.
     */
    public static List<ItemStack> washOne(Level level, ItemStack stack, RandomSource random, int washAmount) {
        // There are at most two results: the clean product and one spore stack.
        List<ItemStack> out = new ArrayList<>(2);
        Optional<DeconRecipe> rec = recipe(level, stack);
        // On this path the passed stack is only read. Callers split one unit off beforehand, and
        // that unit is consumed by the product.
        if (rec.isPresent()) {
            DeconRecipe deconRecipe = rec.get();
            out.add(deconRecipe.m_5874_(new SimpleContainer(stack), level.m_9598_()));
            int spores = sporeCount(deconRecipe.spores(), random);
            if (spores > 0) out.add(new ItemStack(ModItems.SPORE.get(), spores));
            return out;
        }
        // A washable filter also passes through the dirt step below, so one wash clears its used
        // amount and lowers its gear dirt.
        if (filterWashable(stack)) {
            washFilter(stack);
        }
        GearDirt.wash(stack, washAmount);
        out.add(stack);
        return out;
    }

    /**
     * The spore count for one washed unit: the recipe's float, rounded probabilistically so the fractional
     * part becomes one extra spore with that chance.
     */
    public static int sporeCount(float spores, RandomSource random) {
        // For example, 2.3 gives 2 spores plus a third when the random draw falls below 0.3, which
        // averages 2.3. A whole number never adds an extra one.
        int whole = (int) Math.floor(spores);
        return whole + (random.m_188501_() < spores - whole ? 1 : 0);
    }

    /** Clears the filter's used amount and counts one more wash on it. */
    public static void washFilter(ItemStack stack) {
        // The used amount is cleared before the wash count goes up, so afterwards filterWashable
        // is false until the filter is used again.
        OvItemData.remove(stack, ModDataComponents.MASK_FILTER_USED);
        OvItemData.set(stack, ModVent.FILTER_WASHES, AirFilters.washes(stack) + 1);
    }
}
