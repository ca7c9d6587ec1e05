/*
 * Scales down the volume reported by vanilla's underwater ambient loop and its sub sounds, and
 * leaves every other sound instance untouched. The hook runs after getVolume has computed its
 * value. It rewrites the returned float only when UnderwaterSound.vanillaScale() is below 1, and
 * it reads that scale again on every volume query.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.atmosphere.sound.UnderwaterSound;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.UnderwaterAmbientSoundInstances;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Quiets vanilla's underwater ambient loop and its sub sounds: their
 * {@link AbstractSoundInstance#getVolume()} is multiplied by
 * {@link UnderwaterSound#vanillaScale()} whenever that scale is below 1.
 */
@Mixin(AbstractSoundInstance.class)
public abstract class UnderwaterAmbientVolumeMixin {
    @Inject(method = "getVolume", at = @At("RETURN"), cancellable = true)
    private void overgrownVegetation$quietVanillaUnderwater(CallbackInfoReturnable<Float> cir) {
        // At runtime this code runs inside an AbstractSoundInstance, but the mixin class itself is
        // unrelated to the two sound types, so this is widened to Object first so that the
        // instanceof tests compile.
        Object self = this;
        if (self instanceof UnderwaterAmbientSoundInstances.UnderwaterAmbientSoundInstance
                || self instanceof UnderwaterAmbientSoundInstances.SubSound) {
            float scale = UnderwaterSound.vanillaScale();
            // A scale of 1 or more leaves vanilla's volume as it is, so this never amplifies; for
            // example, a returned 0.8 with a scale of 0.25 becomes 0.2.
            if (scale < 1f) cir.setReturnValue(cir.getReturnValueF() * scale);
        }
    }
}
