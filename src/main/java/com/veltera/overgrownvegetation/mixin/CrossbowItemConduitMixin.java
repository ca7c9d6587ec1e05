/*
 * Hooks the return of the static getChargeDuration and passes the vanilla charge time, together
 * with the crossbow stack, to ConduitWeapons.chargeDuration, which yields the time actually used.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.gear.ConduitWeapons;

import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link ConduitWeapons} change a crossbow's charge time by adjusting the value
 * {@code getChargeDuration} returns.
 */
@Mixin(CrossbowItem.class)
public abstract class CrossbowItemConduitMixin {

    @Inject(method = "getChargeDuration(Lnet/minecraft/world/item/ItemStack;)I", at = @At("RETURN"), cancellable = true)
    private static void overgrown_vegetation$conduitFastLoad(ItemStack crossbow, CallbackInfoReturnable<Integer> cir) {
        int base = cir.getReturnValueI();
        int conduit = ConduitWeapons.chargeDuration(crossbow, base);
        // The return value is replaced only when the conduit value differs, so a crossbow
        // ConduitWeapons leaves alone keeps exactly the vanilla duration; for example a base of 25
        // mapped to 10 returns 10.
        if (conduit != base) cir.setReturnValue(conduit);
    }
}
