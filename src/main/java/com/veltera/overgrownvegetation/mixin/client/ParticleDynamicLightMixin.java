/*
 * Adds dynamic light to particles by post-processing Particle.getLightColor with
 * DynamicLights.brighten, at the coordinates read from the three shadowed fields.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.veltera.overgrownvegetation.client.light.DynamicLights;

import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * 粒子取光走 {@code Particle.getLightColor}，在其返回值上按粒子位置并入动态光。
 */
@Mixin(Particle.class)
public abstract class ParticleDynamicLightMixin {

    @Shadow protected double f_107212_;   // x
    @Shadow protected double f_107213_;   // y
    @Shadow protected double f_107214_;   // z

    @ModifyReturnValue(method = "getLightColor", at = @At("RETURN"))
    private int overgrown_vegetation$dynamicLight(int packed) {
        // With no dynamic lights active, the vanilla value is returned without allocating a Vec3.
        if (!DynamicLights.any()) return packed;
        return DynamicLights.brighten(packed, new Vec3(this.f_107212_, this.f_107213_, this.f_107214_));
    }
}
