/*
 * Makes a critter whose type has any predator flee: canUse finds the nearest live predator within
 * a 12-block inflated box, picks a random point away from it and builds a path there, and start
 * follows that path at speed 1.5. It holds only the MOVE flag and runs until navigation finishes,
 * the predator dies, or the squared distance to it reaches 230.4; stop clears the stored predator
 * and path.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStats;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class CritterAvoidPredatorGoal extends Goal {

    private static final double SEARCH_RADIUS = 12.0;

    private static final float FLEE_SPEED = 1.5F;

    /**
     * Backoff after no flee point or path was found, measured against f_19797_.
     */
    private static final int FAILED_FLEE_RETRY_TICKS = 10;

    private final PathfinderMob mob;
    private final PathNavigation navigation;

    private LivingEntity predator;
    private Path fleePath;
    private int retryTick;

    public CritterAvoidPredatorGoal(PathfinderMob mob) {
        this.mob = mob;
        this.navigation = mob.getNavigation();
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!MobStats.hasAnyPredator(mob.getType())) return false;
        // Still inside the backoff set by an earlier failure.
        if (mob.f_19797_ < retryTick) return false;

        List<Mob> candidates = mob.level().getEntitiesOfClass(
                Mob.class, mob.getBoundingBox().inflate(SEARCH_RADIUS),
                predator -> predator.isAlive() && Predation.isPredatorOf(predator, mob));
        if (candidates.isEmpty()) return false;

        Mob nearest = null;
        double nearestSq = Double.MAX_VALUE;
        for (Mob predator : candidates) {
            double distSq = mob.distanceToSqr(predator);
            if (distSq < nearestSq) {
                nearestSq = distSq;
                nearest = predator;
            }
        }
        this.predator = nearest;
        if (this.predator == null) return false;

        // Tries horizontal range 14 and vertical 7 first, then horizontal 10 if nothing is found.
        Vec3 dest = DefaultRandomPos.getPosAway(mob, 14, 7, predator.position());
        if (dest == null) dest = DefaultRandomPos.getPosAway(mob, 10, 7, predator.position());
        if (dest == null) {
            retryTick = mob.f_19797_ + FAILED_FLEE_RETRY_TICKS;
            return false;
        }

        // Rejects points nearer the predator than the mob already is, without a backoff, so the
        // next canUse call searches again.
        if (predator.distanceToSqr(dest.x, dest.y, dest.z) < predator.distanceToSqr(mob)) return false;

        fleePath = navigation.createPath(dest.x, dest.y, dest.z, 0);
        if (fleePath == null) {
            retryTick = mob.f_19797_ + FAILED_FLEE_RETRY_TICKS;
            return false;
        }
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !navigation.isDone()
                && predator != null && predator.isAlive()
                && mob.distanceToSqr(predator) < 230.4;
    }

    @Override
    public void start() {
        navigation.moveTo(fleePath, FLEE_SPEED);
    }

    @Override
    public void stop() {
        this.predator = null;
        this.fleePath = null;
    }
}
