package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.entity.AbstractOvergrownInvaderEntity;
import com.veltera.overgrownvegetation.entity.NestRole;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** Sends resident guards out of the nearest nest to hunt a player. */
public final class NestReinforcements {

    /** Half-size of the box around the nest origin searched for resident guards. */
    private static final double NEST_BOX = 96.0;

    /**
     * Sends up to the configured number of residents of the nest nearest {@code site} after
     * {@code target}, if that nest has a route and lies within reinforcement range. Returns how many left.
     */
    public static int dispatch(ServerLevel level, BlockPos site, ServerPlayer target) {
        NestTable t = DesignData.nest();
        NestData.Nest nest = NestData.get(level).nearest(site);
        // A nest with an empty route sends nobody.
        if (nest == null || nest.route().isEmpty()) return 0;
        double range = t.reinforceRange();
        // Range is measured from the nest origin to the site, with both sides squared.
        if (nest.origin().distSqr(site) > range * range) return 0;

        List<AbstractOvergrownInvaderEntity> residents = residentsOf(level, nest);
        if (residents.isEmpty()) return 0;

        int sent = 0;
        for (AbstractOvergrownInvaderEntity mob : residents) {
            // At most reinforceCount guards leave. Which ones go depends on the order of the
            // entity query.
            if (sent >= t.reinforceCount()) break;
            // Clearing the RESIDENT role also removes this mob from residentsOf, so a later
            // dispatch cannot pick it again.
            mob.setNestRole(NestRole.NONE);
            mob.setLeavingNest(true);
            // The hunt target is stored as the player's UUID string.
            OvAttach.setData(mob, ModAttachments.HUNT_TARGET,
                    target.getUUID().toString());
            // Keep the guard from despawning while it is away from the nest.
            mob.setPersistenceRequired();
            sent++;
        }
        return sent;
    }

    private static List<AbstractOvergrownInvaderEntity> residentsOf(ServerLevel level, NestData.Nest nest) {
        // The box reaches 96 blocks each way from the origin, vertically too. Residents beyond it
        // are not found.
        AABB box = new AABB(nest.origin()).inflate(NEST_BOX, NEST_BOX, NEST_BOX);
        List<AbstractOvergrownInvaderEntity> out = new ArrayList<>();
        for (AbstractOvergrownInvaderEntity mob
                : level.getEntitiesOfClass(AbstractOvergrownInvaderEntity.class, box, LivingEntity::isAlive)) {
            // A mob must also call this nest home. Residents of a neighbouring nest inside the
            // same box are excluded.
            if (mob.nestRole() == NestRole.RESIDENT && nest.origin().equals(mob.nestHome())) out.add(mob);
        }
        return out;
    }

    private NestReinforcements() {}
}
