package com.veltera.overgrownvegetation.gear;

import com.veltera.overgrownvegetation.gear.attach.ArmorAttachments;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Anything that can act as a filter mask: items implementing this interface,
 * or stacks carrying the mouth-cloth armor attachment.
 */
public interface FilterMask {

    /** This mask's wear value, as read by {@link #wearOf} (clamped at 0). */
    double filterWear();

    /** True for filter mask items and stacks with a mouth cloth. */
    static boolean isMask(ItemStack stack) {
        return stack.m_41720_() instanceof FilterMask
                || ArmorAttachments.hasMouthCloth(stack);
    }

    /** Some mask is worn in the head slot. */
    static boolean isWearing(LivingEntity living) {
        // Only the head slot counts.
        return isMask(living.m_6844_(EquipmentSlot.HEAD));
    }

    /** The mask's wear; stacks that are no mask read 1.0. */
    static double wearOf(ItemStack stack) {
        if (stack.m_41720_() instanceof FilterMask mask) {
            // Negative wear from an implementation is clamped to 0.
            return Math.max(0.0, mask.filterWear());
        }
        // An item implementing FilterMask wins over a mouth cloth on the same stack; a stack with
        // neither reads 1.0.
        return ArmorAttachments.hasMouthCloth(stack)
                ? ArmorAttachments.mouthClothWear()
                : 1.0;
    }
}
