package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.atmosphere.RainLook;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.WaterDropParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With "white particles" on, water drops render with RainLook's white render
 * type. The setting is checked on every call, so it takes effect at runtime.
 * When it is off, nothing is swapped.
 */
@Mixin(WaterDropParticle.class)
public abstract class WaterDropParticleWhiteMixin {
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$white(CallbackInfoReturnable<ParticleRenderType> cir) {
        // At HEAD, setting a return value on a cancellable inject skips the vanilla method; when
        // the setting is off, the call proceeds untouched.
        if (RainLook.whiteParticles()) cir.setReturnValue(RainLook.WHITE_WATER);
    }
}
