package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.gear.attach.ArmorAttachments;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the anvil builds its result stack in {@code createResult}, copies the inputs' attachment
 * state onto that result via {@link ArmorAttachments#carryOver}.
 */
@Mixin(AnvilMenu.class)
public abstract class AnvilAttachCarryMixin {

    /**
     * Injected at TAIL so the result is read only after createResult has finished building it.
     * Index 2 is taken as the result, and indices 0 and 1 as the two inputs in that order.
     */
    @Inject(method = "createResult", at = @At("TAIL"))
    private void overgrown_vegetation$carryAttachments(CallbackInfo ci) {
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        ItemStack result = menu.m_38853_(2).m_7993_();
        if (result.m_41619_()) return;
        ArmorAttachments.carryOver(result, menu.m_38853_(0).m_7993_(), menu.m_38853_(1).m_7993_());
    }
}
