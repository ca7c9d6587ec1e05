package com.veltera.overgrownvegetation.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Access to {@link LivingEntity}'s brain.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityBrainAccessor {

    /** Replaces {@code LivingEntity.brain} directly. */
    @Accessor("brain")
    void overgrown_vegetation$setBrain(Brain<?> brain);
}
