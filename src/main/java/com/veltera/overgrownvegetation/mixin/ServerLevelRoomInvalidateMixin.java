/*
 * Injects at the head of ServerLevel.onBlockStateChange, so RoomCache.onBlockChanged gets the
 * position and both the old and new states before the vanilla body runs. It cannot cancel or
 * change that body.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.survival.room.RoomCache;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports every block state change to {@link RoomCache} so it can forget affected rooms.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelRoomInvalidateMixin {
    @Inject(method = "onBlockStateChange", at = @At("HEAD"))
    private void overgrown_vegetation$forgetRooms(
            BlockPos pos, BlockState oldState, BlockState newState,
            CallbackInfo callback) {
        // The cast holds because this mixin's code runs as part of ServerLevel.
        RoomCache.onBlockChanged((ServerLevel) (Object) this, pos, oldState, newState);
    }
}
