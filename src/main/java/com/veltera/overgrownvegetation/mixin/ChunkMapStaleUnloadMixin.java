package com.veltera.overgrownvegetation.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops a stale queued unload: when the map's holder for the position is no longer the holder that was
 * scheduled, the unload is cancelled. {@code require = 0}: if the inject misses, unloads run as in vanilla.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkMapStaleUnloadMixin {

    @Shadow @Final private Long2ObjectLinkedOpenHashMap<ChunkHolder> f_140131_;

    /**
     * Runs at HEAD, so a cancelled unload does none of the method's work. Nothing is left half
     * done.
     */
    @Inject(method = "scheduleUnload", at = @At("HEAD"), cancellable = true, require = 0)
    private void overgrown_vegetation$dropStaleUnload(long l, ChunkHolder holder, CallbackInfo ci) {
        // The check is by reference. An absent position gives null from get, so any holder passed
        // in is dropped. A different holder now stored there drops the old one's unload too.
        if (f_140131_.get(l) != holder) ci.cancel();
    }
}
