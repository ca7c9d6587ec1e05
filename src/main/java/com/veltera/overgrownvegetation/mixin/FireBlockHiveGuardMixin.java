package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.corruption.pushback.HiveFireGuard;
import com.veltera.overgrownvegetation.corruption.pushback.LedgerShrink;
import com.veltera.overgrownvegetation.corruption.pushback.SmolderingAshBlock;
import com.veltera.overgrownvegetation.corruption.pushback.TreeBurn;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Disables fire spread near hives and handles how burning blocks are consumed. */
@Mixin(FireBlock.class)
public abstract class FireBlockHiveGuardMixin {

    @Inject(method = "getIgniteOdds(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)I", at = @At("RETURN"), cancellable = true)
    private void overgrown_vegetation$noSpreadNearHive(LevelReader level, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        // Odds of zero are left alone, so only a positive chance is forced to 0. The instanceof
        // test keeps any LevelReader that is not a ServerLevel away from HiveFireGuard.
        if (cir.getReturnValueI() > 0 && level instanceof ServerLevel server && HiveFireGuard.protects(server, pos)) {
            cir.setReturnValue(0);
        }
    }

    // On a protected position, or a block TreeBurn scorches, tryCatchFire is replaced: scorched blocks
    // turn to smoldering ash, others burn away without new fire. Elsewhere vanilla runs, and a wood
    // state is latched here so the RETURN hook can tell whether the log was consumed.
    @Unique
    private static final ThreadLocal<BlockState> overgrown_vegetation$burning = new ThreadLocal<>();

    @Inject(method = "tryCatchFire", at = @At("HEAD"), cancellable = true, remap = false)
    private void overgrown_vegetation$burnOut(Level level, BlockPos pos, int chance, RandomSource random, int flammability, Direction face, CallbackInfo ci) {
        // Non-server levels return before touching the latch. The RETURN hook clears it anyway.
        if (!(level instanceof ServerLevel server)) return;
        BlockState state = level.m_8055_(pos);
        if (!HiveFireGuard.protects(server, pos) && !TreeBurn.scorches(state)) {
            // Non-wood latches null so no earlier value is left for the RETURN hook.
            overgrown_vegetation$burning.set(TreeBurn.isWood(state) ? state : null);
            return;
        }
        // A failed roll leaves the block as it is, but the call is still cancelled below. Vanilla
        // never gets its own try.
        if (random.m_188503_(chance) < state.getFlammability(level, pos, face)) {
            if (TreeBurn.scorches(state)) {
                // A scorched block is replaced in place, and LedgerShrink is then told that fire
                // was the cause.
                level.m_7731_(pos, SmolderingAshBlock.from(state), 3);
                LedgerShrink.touch(level, pos, LedgerShrink.Cause.FIRE);
            } else {
                // onCaughtFire runs with a null igniter, and runs before the removal while the
                // block is still in the world.
                state.onCaughtFire(level, pos, face, null);
                level.m_7471_(pos, false);
                // Logs are reported here directly, because a call cancelled at HEAD never reaches
                // the RETURN hook.
                if (TreeBurn.isWood(state)) TreeBurn.onLogConsumed(server, pos);
            }
        }
        ci.cancel();
    }

    @Inject(method = "tryCatchFire", at = @At("RETURN"), remap = false)
    private void overgrown_vegetation$afterBurnOut(Level level, BlockPos pos, int chance, RandomSource random, int flammability, Direction face, CallbackInfo ci) {
        BlockState before = overgrown_vegetation$burning.get();
        // Clear on every return so a latch never carries over to a later call.
        overgrown_vegetation$burning.remove();
        // A null latch means the state was not wood, or the level was not a server level.
        if (before == null || !(level instanceof ServerLevel server)) return;
        if (level.m_8055_(pos).m_60713_(before.m_60734_())) return; // the block is still there: nothing was consumed
        TreeBurn.onLogConsumed(server, pos);
    }
}
