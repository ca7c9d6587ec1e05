/*
 * Brackets every managedBlock wait of the server's event loop with HordeMeter.blockStart and
 * blockEnd, using a HEAD hook and a RETURN hook. Both hooks apply the same two tests, so each
 * measured start gets its matching end.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.perf.HordeMeter;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.thread.BlockableEventLoop;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks the start and end of the server's {@code managedBlock} waits for {@link HordeMeter}. */
@Mixin(BlockableEventLoop.class)
public abstract class HordeMeterBlockMixin {

    @Inject(method = "managedBlock", at = @At("HEAD"))
    private void overgrown_vegetation$blockHead(BooleanSupplier isFree, CallbackInfo ci) {
        // Only the server's event loop is measured.
        if (HordeMeter.on && (Object) this instanceof MinecraftServer) HordeMeter.blockStart();
    }

    /**
     * The instanceof test matches the HEAD hook, so other event loops never reach blockEnd without
     * a matching blockStart.
     */
    @Inject(method = "managedBlock", at = @At("RETURN"))
    private void overgrown_vegetation$blockEnd(BooleanSupplier isFree, CallbackInfo ci) {
        if (HordeMeter.on && (Object) this instanceof MinecraftServer) HordeMeter.blockEnd();
    }
}
