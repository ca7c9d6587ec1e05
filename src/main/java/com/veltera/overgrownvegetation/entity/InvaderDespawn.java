package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import net.minecraft.world.entity.Mob;

/**
 * Shared despawn policy for invaders. A mob attached to a swarm never despawns; otherwise it
 * despawns once the closest player is farther than the configured range.
 */
public final class InvaderDespawn {

    public static boolean removeWhenFarAway(Mob mob, double distanceToClosestPlayer) {
        // Any swarm attachment keeps the mob, whatever the distance.
        if (SwarmMember.hasSwarmAttachment(mob)) {
            return false;
        }
        double range = OvergrownVegetationConfig.COMMON.invaderDespawnRange.get();
        // The incoming distance is squared, so the range is squared too. A range of 64 compares
        // against 4096.
        return distanceToClosestPlayer > range * range;
    }

    private InvaderDespawn() {}
}
