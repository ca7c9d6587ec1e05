/*
 * Vetoes drawing of entities that EntityFogCull judges lost in fog, checked at HEAD before
 * vanilla's frustum and distance tests.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.EntityFogCull;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// The cull itself lives in client.EntityFogCull.
@Mixin(EntityRenderer.class)
public abstract class EntityRendererFogCullMixin {
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void overgrownvegetation$cullFoggedEntities(Entity entity, Frustum clippingHelper,
                                                        double camX, double camY, double camZ,
                                                        CallbackInfoReturnable<Boolean> cir) {
        // Only a false answer is forced. When shouldCull is false, vanilla's shouldRender still
        // decides, so this can hide entities but never make an out-of-view one draw.
        if (EntityFogCull.shouldCull(entity, camX, camY, camZ)) {
            cir.setReturnValue(false);
        }
    }
}
