/*
 * Hooks the server tick of gravity blocks and cancels it whenever OvergrownLayerData reports the
 * position as covered, so the check runs before any of the vanilla falling logic.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A gravity block that is covered stays put instead of falling. */
@Mixin(FallingBlock.class)
public abstract class FallingBlockCoveredMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$stayWhenCovered(BlockState state, ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla tick for this call, so no falling entity is
        // spawned from this position while it stays covered.
        if (OvergrownLayerData.isCovered(level, pos)) ci.cancel();
    }
}
