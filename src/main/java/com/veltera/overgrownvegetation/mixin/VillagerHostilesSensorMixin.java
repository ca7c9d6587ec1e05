package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.ModTags;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.sensing.VillagerHostilesSensor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Villagers treat mobs tagged {@code ModTags.GROUP_1} as hostiles to flee from.
 */
@Mixin(VillagerHostilesSensor.class)
public abstract class VillagerHostilesSensorMixin {
    /** Distance within which a group 1 mob counts as a threat. */
    private static final float FLEE_DISTANCE = 8.0F;

    @Inject(method = "isMatchingEntity", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$fleeG1(
            LivingEntity villager, LivingEntity other,
            CallbackInfoReturnable<Boolean> callback) {
        // Mobs failing the ModTags.GROUP_1 check fall through to the vanilla check; tagged mobs
        // always get this answer instead.
        if (other.m_6095_().m_204039_(ModTags.GROUP_1)) {
            // Compared against FLEE_DISTANCE squared, 8 × 8 = 64: a value of 49 counts as a
            // threat, 81 does not.
            callback.setReturnValue(other.m_20280_(villager) <= FLEE_DISTANCE * FLEE_DISTANCE);
        }
    }
}
