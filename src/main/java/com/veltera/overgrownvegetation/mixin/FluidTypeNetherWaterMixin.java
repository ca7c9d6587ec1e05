/*
 * Hooks the start of FluidType.isVaporizedOnPlacement and asks NetherWater.allowed for the level
 * and position, so placed fluid survives there instead of evaporating.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.corruption.NetherWater;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Short-circuits {@link FluidType#isVaporizedOnPlacement} to {@code false} wherever
 * {@link NetherWater#allowed} permits the fluid to stay.
 */
@Mixin(value = FluidType.class, remap = false)
public class FluidTypeNetherWaterMixin {

    @Inject(method = "isVaporizedOnPlacement", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$keepWaterInOvergrownNether(Level level, BlockPos pos, FluidStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Only a positive answer cancels the call with false. Everywhere else no return value is
        // set and the vanilla check runs as usual.
        if (NetherWater.allowed(level, pos)) cir.setReturnValue(false);
    }

}
