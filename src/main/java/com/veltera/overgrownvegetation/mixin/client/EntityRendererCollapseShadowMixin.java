/*
 * Hooks the renderer's shadow-radius lookup at HEAD and answers zero for entities that
 * ClientCorpseCollapse currently hides, before vanilla computes any radius.
 */
package com.veltera.overgrownvegetation.mixin.client;

import com.veltera.overgrownvegetation.client.corpse.ClientCorpseCollapse;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// A living entity hidden by the corpse collapse casts no shadow.
@Mixin(EntityRenderer.class)
public abstract class EntityRendererCollapseShadowMixin {
    @Inject(method = "getShadowRadius", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$noShadowAfterHandoff(Entity entity, CallbackInfoReturnable<Float> cir) {
        // Non-living entities never reach shouldHide. They, and living ones it does not hide, fall
        // through to vanilla's radius.
        if (entity instanceof LivingEntity living && ClientCorpseCollapse.shouldHide(living)) {
            cir.setReturnValue(0.0F);
        }
    }
}
