/*
 * Sorts entity types into swarm roles by comparing them with the mod's registered types. A type
 * not listed gets no role and so cannot join a swarm.
 */
package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.registry.ModEntities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

public enum SwarmRole {
    FRONT(0),
    SUPPORT(1),
    RANGED_SCOUT(2),
    AIR(3);

    /**
     * Rank of the role, from 0 for FRONT up to 3 for AIR, following declaration order.
     */
    public final int order;

    SwarmRole(int order) {
        this.order = order;
    }

    public boolean isGround() {
        return this != AIR;
    }

    /**
     * Returns null for any type outside the five checked, and plan in SwarmSpawner drops such
     * types.
     */
    @Nullable
    public static SwarmRole of(EntityType<?> type) {
        if (type == ModEntities.ARBORA.get() || type == ModEntities.OVERGROWN_SHIELDER.get()) {
            return FRONT;
        }
        if (type == ModEntities.SPOROPHYLL.get()) {
            return SUPPORT;
        }
        if (type == ModEntities.PHYLLOSENS.get()) {
            return RANGED_SCOUT;
        }
        if (type == ModEntities.VELOPHYLL.get()) {
            return AIR;
        }
        return null;
    }

    @Nullable
    public static SwarmRole of(Entity entity) {
        return of(entity.getType());
    }

    public static boolean isArbora(EntityType<?> type) {
        return type == ModEntities.ARBORA.get();
    }

    public static boolean isShielder(EntityType<?> type) {
        return type == ModEntities.OVERGROWN_SHIELDER.get();
    }

    /**
     * Same test as isArbora, so only that type climbs.
     */
    public static boolean canClimb(EntityType<?> type) {
        return type == ModEntities.ARBORA.get();
    }
}
