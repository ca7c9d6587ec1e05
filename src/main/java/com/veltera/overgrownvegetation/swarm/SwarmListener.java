/*
 * Callback hooks for swarm rebuild, member registration and swarm removal, each a no-op unless
 * overridden.
 */
package com.veltera.overgrownvegetation.swarm;

import net.minecraft.world.entity.Mob;

/**
 * 群れの状態変化を受け取るリスナー。既定の実装はどれも何もしない。
 */
public interface SwarmListener {
    default void onSwarmRebuilt(Swarm swarm) {}

    default void onMemberRegistered(Swarm swarm, Mob mob) {}

    default void onSwarmRemoved(Swarm swarm) {}
}
