package com.veltera.overgrownvegetation.mixin.client.sodium;

import com.veltera.overgrownvegetation.client.shader.SodiumTerrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells {@link SodiumTerrain} which Sodium terrain pass (translucent or not) is
 * being drawn, from startDrawing until endDrawing clears it again.
 *
 * The class is {@code @Pseudo}: its target only exists when Sodium is
 * installed. {@code require = 0} keeps a missing target method from failing
 * at startup.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass",
        remap = false)
public abstract class SodiumTerrainPassMixin {
    /**
     * Shadowed from Sodium's pass class; remap = false keeps the name as Sodium declares it.
     */
    @Shadow
    public abstract boolean isTranslucent();

    @Inject(method = "startDrawing", at = @At("HEAD"), require = 0)
    private void ov$notePass(CallbackInfo ci) {
        // Recorded at HEAD, before the pass draws anything, so SodiumTerrain sees the flag for the
        // whole pass.
        SodiumTerrain.notePass(this.isTranslucent());
    }

    @Inject(method = "endDrawing", at = @At("TAIL"), require = 0)
    private void ov$endPass(CallbackInfo ci) {
        // Null means no Sodium pass is active; at TAIL this runs only after the pass finished.
        SodiumTerrain.notePass(null);
    }
}
