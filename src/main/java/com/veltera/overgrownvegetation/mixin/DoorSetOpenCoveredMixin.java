/*
 * Cancels a door's setOpen at its start when a request to open it is refused, so the door state
 * and its side effects are skipped and the door stays closed.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.corruption.CoveredInteractions;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A door may stay shut when opened on the server; {@link CoveredInteractions#mobOpenBlocked} decides. */
@Mixin(DoorBlock.class)
public abstract class DoorSetOpenCoveredMixin {

    @Inject(method = "setOpen", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$stuckWhenCovered(@Nullable Entity entity, Level level, BlockState state, BlockPos pos, boolean open, CallbackInfo ci) {
        // Closing is never held back, since only calls with open set reach the check. The entity
        // may be null and is passed on as it is, with a fixed true and a fresh random value from
        // the level's random source on each call.
        if (open && !level.f_46443_ && CoveredInteractions.mobOpenBlocked(entity, level, state, pos, true, level.f_46441_.m_188500_())) {
            ci.cancel();
        }
    }
}
