package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Shared burst-death countdown: advances the death timer and, on the server, removes
 *  the entity once both the given delay and the plant burst tick (plus two) have passed. */
public final class BurstDeath {
    private BurstDeath() {}

    /**
     * Call once per tick while dying. With deathBeforeBurst 20 and a burst tick of 30, removal
     * waits until the timer reaches 32.
     */
    public static void tick(LivingEntity mob, int deathBeforeBurst) {
        mob.f_20919_++;
        if (mob.f_20919_ >= Math.max(deathBeforeBurst, PlantSideRules.burstTick(mob) + 2)) {
            if (!mob.m_9236_().m_5776_() && !mob.m_213877_()) {
                mob.m_9236_().m_7605_(mob, (byte) 60); // poof
                mob.m_142687_(Entity.RemovalReason.KILLED); // no vanilla loot drop
            }
        }
    }
}
