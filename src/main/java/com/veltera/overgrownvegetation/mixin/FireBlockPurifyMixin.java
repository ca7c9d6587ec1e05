package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.purify.HiveFireGuard;
import com.veltera.overgrownvegetation.purify.VanillaFire;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks vanilla fire.
 *
 * <p>{@code tick} and {@code tryCatchFire} first ask {@link VanillaFire}; when it
 * reports the event handled, the vanilla method is cancelled, otherwise it runs
 * as vanilla.</p>
 *
 * <p>The third inject zeroes the ignite odds of positions protected by
 * {@link HiveFireGuard}, so vanilla fire does not spread there.</p>
 */
@Mixin(FireBlock.class)
public abstract class FireBlockPurifyMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$purifyFire(BlockState state, ServerLevel level, BlockPos pos,
                                                 RandomSource random, CallbackInfo ci) {
        // The check runs at HEAD, so a true result replaces the whole vanilla tick; false leaves
        // vanilla untouched.
        if (VanillaFire.onFireTick(level, pos, random)) {
            ci.cancel(); // handled; otherwise vanilla fire tick
        }
    }

    @Inject(method = "tryCatchFire", at = @At("HEAD"), cancellable = true, remap = false)
    private void overgrown_vegetation$burnOut(Level level, BlockPos pos, int chance, RandomSource random,
                                              int age, Direction face, CallbackInfo ci) {
        // Burn-out follows the same contract as the tick: true cancels vanilla burn-out for this
        // face, and false lets it run.
        if (VanillaFire.onBurnOut(level, pos, chance, random, age, face)) {
            ci.cancel();
        }
    }

    @Inject(method = "getIgniteOdds(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"), cancellable = true)
    private void overgrown_vegetation$noSpreadNearHive(LevelReader level, BlockPos pos,
                                                       CallbackInfoReturnable<Integer> cir) {
        // The check runs at RETURN, so vanilla computes the odds first. Zero odds are left alone,
        // and the hive lookup only runs when fire could spread. HiveFireGuard needs a ServerLevel,
        // so any other reader keeps the vanilla odds.
        if (cir.getReturnValueI() > 0
                && level instanceof ServerLevel server
                && HiveFireGuard.protects(server, pos)) {
            cir.setReturnValue(0);
        }
    }
}
