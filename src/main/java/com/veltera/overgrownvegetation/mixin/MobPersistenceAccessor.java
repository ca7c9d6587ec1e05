package com.veltera.overgrownvegetation.mixin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Access to {@link Mob} internals.
 */
@Mixin(Mob.class)
public interface MobPersistenceAccessor {

    /** Sets {@code Mob.persistenceRequired} directly. */
    @Accessor("persistenceRequired")
    void overgrown_vegetation$setPersistenceRequired(boolean required);

    /** Vanilla's drop chance for the given equipment slot. */
    @Invoker("getEquipmentDropChance")
    float overgrown_vegetation$getEquipmentDropChance(EquipmentSlot slot);
}
