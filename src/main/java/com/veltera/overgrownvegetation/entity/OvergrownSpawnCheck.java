/*
 * Lets an entity veto an overgrown spawn; accept passes any entity that does not implement the
 * interface and otherwise asks acceptOvergrownSpawn.
 */
package com.veltera.overgrownvegetation.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface OvergrownSpawnCheck {

    boolean acceptOvergrownSpawn(ServerLevel level);

    static boolean accept(Entity entity, ServerLevel level) {
        return !(entity instanceof OvergrownSpawnCheck check) || check.acceptOvergrownSpawn(level);
    }
}
