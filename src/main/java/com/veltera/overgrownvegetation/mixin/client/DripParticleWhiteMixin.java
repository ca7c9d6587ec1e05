/*
 * Injects at the head of DripParticle.getRenderType. When the particle's fluid passes m_6212_
 * against Fluids.f_76193_ and RainLook.whiteParticles is true, RainLook.WHITE_WATER is returned
 * and vanilla's choice is skipped.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.atmosphere.RainLook;

import net.minecraft.client.particle.DripParticle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DripParticle.class)
public abstract class DripParticleWhiteMixin {
    /**
     * Shadow of the particle's own fluid field. It is only read here, never written.
     */
    @Shadow @Final private Fluid f_106049_;

    /** Water drips use RainLook's white render type while it asks for white particles. */
    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$white(CallbackInfoReturnable<ParticleRenderType> callback) {
        // The fluid test comes first, so drips that fail it never query RainLook. When either test
        // fails, vanilla's render type is used.
        if (this.f_106049_.m_6212_(Fluids.f_76193_) && RainLook.whiteParticles()) {
            callback.setReturnValue(RainLook.WHITE_WATER);
        }
    }
}
