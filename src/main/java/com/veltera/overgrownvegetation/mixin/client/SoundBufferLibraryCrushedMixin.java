/*
 * Lets CrushedVoiceCache supply sound buffers. At the head of getCompleteBuffer, a non-null future
 * from lookup is returned instead of the vanilla load. Construction and clear of the library
 * notify the cache through hookAlive and clear. All three injections have require = 0.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.mojang.blaze3d.audio.SoundBuffer;
import com.veltera.overgrownvegetation.client.voice.CrushedVoiceCache;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundBufferLibrary.class)
public abstract class SoundBufferLibraryCrushedMixin {

    @Inject(method = "getCompleteBuffer", at = @At("HEAD"), cancellable = true, require = 0)
    private void overgrown$crushedBuffer(ResourceLocation sound,
                                         CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        CompletableFuture<SoundBuffer> crushed = CrushedVoiceCache.lookup(sound);
        // A null from lookup falls through to the vanilla load. setReturnValue also cancels the
        // rest of the method.
        if (crushed != null) cir.setReturnValue(crushed);
    }

    /**
     * Notifies {@link CrushedVoiceCache} once a sound buffer library has been constructed.
     */
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void overgrown$hookAlive(CallbackInfo ci) {
        CrushedVoiceCache.hookAlive();
    }

    @Inject(method = "clear", at = @At("TAIL"), require = 0)
    private void overgrown$clearCrushed(CallbackInfo ci) {
        // The cache is emptied each time the library's own clear finishes.
        CrushedVoiceCache.clear();
    }
}
