package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeCloud;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Phyllosens' spore puff, built on {@link G1SporeCloud#spawn}.
 */
public final class PhyllosensSpores {

    private PhyllosensSpores() {}

    /** Spawns a spore cloud at {@code origin} owned by the Phyllosens {@code h}. */
    public static void puff(ServerLevel level, PhyllosensEntity h, Vec3 origin, float baseR) {
        G1SporeCloud.spawn(level, origin, baseR,
                60, 100.0,
                -1, 0, true, h, false);
    }
}
