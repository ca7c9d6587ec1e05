package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.item.PlantArmorItem;
import com.veltera.overgrownvegetation.registry.ModDataComponents;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;

/**
 * Spore contamination of ordinary equipment: which stacks can be contaminated, the stored percent,
 * and the resulting effect reduction. Writes funnel into {@link #contaminate}.
 *
 * <p>The mod's own plant armor and stacks tagged immune are exempt.</p>
 */
public final class GearContamination {

    /** Changes at or below this are ignored, and percents at or below it remove the component. */
    private static final float EPSILON = 1.0E-3F;

    private GearContamination() {}

    public static EffectTable.GearContaminationSpec spec() {
        return DesignData.effects().gearContamination();
    }

    public static boolean isContaminable(ItemStack stack) {
        // Plant armor is exempt regardless of tags.
        if (stack.getItem() instanceof PlantArmorItem) {
            return false;
        }
        // The immune tag wins over the contaminable tag because it is checked first.
        if (stack.isEmpty() || stack.is(ModTags.SPORE_CONTAMINATION_IMMUNE)) {
            return false;
        }
        // The tag opts in items outside the class list below.
        if (stack.is(ModTags.SPORE_CONTAMINABLE)) {
            return true;
        }

        return stack.getItem() instanceof TieredItem
                || stack.getItem() instanceof ArmorItem
                || stack.getItem() instanceof ShieldItem
                || stack.getItem() instanceof ProjectileWeaponItem
                || stack.getItem() instanceof TridentItem
                || stack.getItem() instanceof MaceItem;
    }

    /** Contamination percent in [0,100]; 0 when the stack was never touched. */
    public static float percent(ItemStack stack) {
        Float value = OvItemData.get(stack, ModDataComponents.SPORE_CONTAMINATION.get());

        // Clamped on read as well, so stored values outside [0,100] never leak out.
        return value == null ? 0.0F : Math.max(0.0F, Math.min(100.0F, value));
    }

    /**
     * Sets the percent, or removes the component when it returns to zero — cleansed gear goes
     * back to a pristine stack instead of carrying an empty tag.
     */
    public static void setPercent(ItemStack stack, float percent) {
        float clamped = Math.max(0.0F, Math.min(100.0F, percent));
        // Values at or below 0.001 remove the component entirely.
        if (clamped <= EPSILON) {
            OvItemData.remove(stack, ModDataComponents.SPORE_CONTAMINATION.get());
        } else {
            OvItemData.set(stack, ModDataComponents.SPORE_CONTAMINATION.get(), clamped);
        }
    }

    /** Adds to the current percent; returns {@code true} when anything actually changed. */
    public static boolean add(ItemStack stack, double amount) {
        float old = percent(stack);
        float now = (float) Math.max(0.0, Math.min(100.0, old + amount));
        // A change of at most EPSILON is dropped and reports false, including adds against the 0
        // or 100 bound.
        if (Math.abs(now - old) <= EPSILON) {
            return false;
        }
        setPercent(stack, now);

        return true;
    }

    /** {@code true} once the stack has been sap-crystal-treated. */
    public static boolean isSapCrystalTreated(ItemStack stack) {
        // An absent component reads as untreated.
        return Boolean.TRUE.equals(OvItemData.get(stack, ModDataComponents.SAP_CRYSTAL_TREATED.get()));
    }

    public static void setSapCrystalTreated(ItemStack stack) {
        OvItemData.set(stack, ModDataComponents.SAP_CRYSTAL_TREATED.get(), Boolean.TRUE);
    }

    /**
     * Intake multiplier: a crystal-treated stack gains contamination at {@code sapCrystalRateFactor}
     * of the normal rate (never below 0); untreated stacks use 1.
     */
    public static double rateFactor(ItemStack stack) {
        // A negative configured factor becomes 0, so a treated stack stops gaining.
        return isSapCrystalTreated(stack) ? Math.max(0.0, spec().sapCrystalRateFactor()) : 1.0;
    }

    /** Rate-adjusted intake for one stack; returns whether the percent changed. */
    public static boolean contaminate(ItemStack stack, double amount) {
        double adjusted = amount * rateFactor(stack);
        // Never lowers the percent; cleansing has to go through add or setPercent.
        if (adjusted <= 0.0) {
            return false;
        }
        return add(stack, adjusted);
    }

    /** Fraction of effect taken away at the stack's current contamination. */
    public static double reduction(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0.0;
        }
        float percent = percent(stack);
        // Clean stacks skip the spec lookup and always give 0.
        if (percent <= 0.0F) {
            return 0.0;
        }
        return spec().reductionAt(percent);
    }

    /** Effect multiplier: {@code 1 - reduction}. */
    public static double factor(ItemStack stack) {
        return 1.0 - reduction(stack);
    }

    public static float factorF(ItemStack stack) {
        return (float) factor(stack);
    }
}
