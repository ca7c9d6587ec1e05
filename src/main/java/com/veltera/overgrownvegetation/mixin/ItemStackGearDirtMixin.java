package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.survival.decon.GearDirt;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Dirty gear wears faster: the durability damage of one use goes through {@link GearDirt#wearAmount}.
 */
@Mixin(ItemStack.class)
public abstract class ItemStackGearDirtMixin {

    @ModifyVariable(method = "hurtAndBreak(ILnet/minecraft/world/entity/LivingEntity;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"), argsOnly = true)
    private int overgrown_vegetation$dirtWear(int amount) {
        // Clean stacks (stage 0) and non-positive damage pass through unchanged.
        return GearDirt.wearAmount((ItemStack) (Object) this, amount);
    }
}
