package com.veltera.overgrownvegetation.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.client.sky.CloudInterior;
import com.veltera.overgrownvegetation.client.sky.HighSky;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Blends the sky toward HighSky's clear colour and CloudInterior's fog colour.
 * Applies only on the render thread; other callers get the biome's own colour.
 */
@Mixin(Biome.class)
public class BiomeClearSkyMixin {

    @ModifyReturnValue(method = "getSkyColor", at = @At("RETURN"))
    private int overgrown_vegetation$clearSkyAbove(int sky) {
        // Other threads get the biome colour, so HighSky and CloudInterior are read only from the
        // render thread.
        if (!RenderSystem.isOnRenderThread()) return sky;
        float clear = HighSky.clarity();
        // Blends are skipped at or below 0.001 clarity and 0.002 cloud amount. Cloud fog is
        // blended last, so inside clouds it outweighs the clear sky.
        if (clear > 1.0E-3F) {
            sky = HighSky.lerpColor(clear, sky, HighSky.clearSky());
        }
        float part = CloudInterior.amount(1.0F);
        if (part > 2.0E-3F) {
            sky = HighSky.lerpColor(part, sky, CloudInterior.fogPacked());
        }
        return sky;
    }

    /** Fog colour follows HighSky's clarity toward its clear fog colour. */
    @ModifyReturnValue(method = "getFogColor", at = @At("RETURN"))
    private int overgrown_vegetation$clearFogAbove(int fog) {
        if (!RenderSystem.isOnRenderThread()) return fog;
        float clear = HighSky.clarity();
        return clear > 1.0E-3F ? HighSky.lerpColor(clear, fog, HighSky.clearFog()) : fog;
    }
}
