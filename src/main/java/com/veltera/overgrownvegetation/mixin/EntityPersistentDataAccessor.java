package com.veltera.overgrownvegetation.mixin;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads {@code Entity.persistentData} directly, without creating it:
 * returns null when the entity has no persistent data yet.
 */
@Mixin(Entity.class)
public interface EntityPersistentDataAccessor {

    /**
     * Unlike getPersistentData, this never creates the tag, so callers must handle a null result.
     */
    @Accessor("persistentData")
    @Nullable
    CompoundTag overgrown_vegetation$getPersistentDataOrNull();
}
