/*
 * Wraps each playSound(SoundEvent, float, float) call inside LivingEntity's playHurtSound and
 * hurt. GenericInfectionVoice.play sees the entity, sound and volume first; a true result means it
 * handled the sound and the original call is dropped.
 */
package com.veltera.overgrownvegetation.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.veltera.overgrownvegetation.infect.GenericInfectionVoice;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets {@link GenericInfectionVoice} take over hurt sounds; when it plays its own, the original sound is skipped.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityGenericVoiceMixin {
    @WrapOperation(method = {"playHurtSound", "hurt"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;playSound(Lnet/minecraft/sounds/SoundEvent;FF)V"))
    private void overgrown_vegetation$crushGenericVoice(LivingEntity entity, SoundEvent sound, float volume, float pitch, Operation<Void> original) {
        // A null sound never reaches play and goes straight to the original call. Pitch is not
        // passed to play.
        if (sound != null && GenericInfectionVoice.play(entity, sound, volume)) {
            return;
        }
        // Forwards the unchanged arguments, so vanilla and any other wrappers see the same call.
        original.call(entity, sound, volume, pitch);
    }
}
