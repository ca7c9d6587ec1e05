/*
 * Intercepts the start of LivingEntity.tickDeath. When CorpseCollapse reports the entity as
 * collapsing, CorpseCollapse.tickDeath replaces the whole vanilla death tick for that call.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.corpse.CorpseCollapse;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On the server, hands the death tick of a collapsing mob over to {@link CorpseCollapse}.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityCorpseDeathMixin {
    @Inject(method = "tickDeath", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$collapseIntoCorpse(CallbackInfo callback) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Returns early and leaves vanilla tickDeath untouched if the m_5776_ check on the
        // entity's level holds or the entity is not collapsing.
        if (entity.m_9236_().m_5776_() || !CorpseCollapse.isCollapsing(entity)) {
            return;
        }
        CorpseCollapse.tickDeath(entity);
        // Cancelling skips the rest of vanilla tickDeath, so its own death handling does not also
        // run this tick.
        callback.cancel();
    }
}
