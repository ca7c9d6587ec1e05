package com.veltera.overgrownvegetation.mixin;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Raises the upper bound of the max_health attribute to 1e9; every other
 * ranged attribute keeps its vanilla range.
 */
@Mixin(RangedAttribute.class)
public abstract class RangedAttributeMixin {

    /**
     * 1e9 is far above vanilla's max_health cap, and the value is a double, so no overflow occurs
     * at this size.
     */
    private static final double MAX_HEALTH_CAP = 1.0e9;
    private static final String MAX_HEALTH_ID = "attribute.name.generic.max_health";

    /** 0 unknown, 1 max_health, 2 other — cached after the first check. */
    @Unique
    private byte overgrown_vegetation$maxHealthFlag;

    @Unique
    private boolean overgrown_vegetation$isMaxHealth() {
        // The flag is cached per attribute instance. Concurrent first calls only repeat the same
        // check and write the same value.
        byte flag = overgrown_vegetation$maxHealthFlag;
        if (flag == 0) {
            // The match is made by description id, so any attribute using this translation key
            // gets the raised cap.
            flag = MAX_HEALTH_ID.equals(((Attribute) (Object) this).getDescriptionId()) ? (byte) 1 : (byte) 2;
            overgrown_vegetation$maxHealthFlag = flag;
        }
        return flag == 1;
    }

    /** Clamps max_health values to [1, cap]; NaN becomes 1. */
    @Inject(method = "sanitizeValue", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$uncapMaxHealth(double value, CallbackInfoReturnable<Double> cir) {
        if (overgrown_vegetation$isMaxHealth()) {
            // NaN maps to 1, and the lower bound is fixed at 1 whatever the attribute's own
            // minimum is.
            cir.setReturnValue(Double.isNaN(value) ? 1.0 : Mth.clamp(value, 1.0, MAX_HEALTH_CAP));
        }
    }

    /** Reports the raised cap as the max of the health attribute. */
    @Inject(method = "getMaxValue", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$uncapMaxHealthRange(CallbackInfoReturnable<Double> cir) {
        // getMaxValue and sanitizeValue must report the same cap; otherwise the clamp and the
        // reported range disagree.
        if (overgrown_vegetation$isMaxHealth()) {
            cir.setReturnValue(MAX_HEALTH_CAP);
        }
    }
}
