package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.defense.RepellentLamps;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.goal.SwarmGoals;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Moves a mob away from the nearest active repellent lamp. The mob pathfinds
 * to a point outside the lamp's radius; while no lamp is nearby the goal yields.
 */
public class RepellentAvoidGoal extends Goal {
    /** Re-path interval in ticks while still navigating. */
    private static final int REPATH_INTERVAL = 10;

    private final PathfinderMob mob;
    private final double speedModifier;
    private BlockPos lamp;
    private int repathTimer;
    /** The last move found no usable route; re-pathing waits for the timer. */
    private boolean lastMoveFailed;
    /** Consecutive failed attempts; lengthens the retry delay up to the interval. */
    private int failStreak;

    public RepellentAvoidGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        // The MOVE flag keeps this goal from running alongside other goals that also claim
        // movement.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    /** Nearest active lamp within the lamp radius, or null. */
    @Nullable
    protected BlockPos lampNearby() {
        return RepellentLamps.nearestActive(mob.level(), mob.position(), DesignData.defense().lampRadius());
    }

    @Override
    public boolean canUse() {
        if (mob.level().isClientSide()) return false;
        this.lamp = lampNearby();
        // The lamp is looked up again on every check, so the goal always flees the nearest active
        // lamp and ends once none is in range or the swarm's breach ignores lamps.
        return lamp != null && !breachingPastLamps();
    }

    @Override
    public boolean canContinueToUse() {
        this.lamp = lampNearby();
        return lamp != null && !breachingPastLamps();
    }

    /** A swarm whose breach ignores lamps is not repelled. */
    private boolean breachingPastLamps() {
        return SwarmGoals.breachIgnoresLamps(SwarmManager.get(mob));
    }

    @Override
    public void start() {
        this.repathTimer = 0;
        this.lastMoveFailed = false;
        this.failStreak = 0;
        // Drops any current target so the mob flees rather than chases.
        mob.setTarget(null);
    }

    @Override
    public void stop() {
        this.lamp = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (lamp == null) return;
        // start() zeroes the timer, so the first tick re-paths at once. After that a re-path waits
        // for the timer. It comes early only when the last move worked and navigation has
        // finished.
        if (--repathTimer > 0 && (lastMoveFailed || !mob.getNavigation().isDone())) return;
        this.repathTimer = REPATH_INTERVAL;

        Vec3 from = Vec3.atCenterOf(lamp);
        Vec3 dest = DefaultRandomPos.getPosAway(mob, 16, 7, from);
        if (dest == null) {
            // Fallback: a point straight out along the away vector.
            Vec3 away = mob.position().subtract(from);
            double len = away.horizontalDistance();
            // A mob standing right above the lamp centre has no away direction, so +x is used.
            if (len < 0.001) { away = new Vec3(1, 0, 0); len = 1.0; }
            // Puts the fallback point 4 blocks past the lamp radius, at the lamp centre's height;
            // a radius of 8 gives 12 blocks out.
            double out = DesignData.defense().lampRadius() + 4.0;
            dest = from.add(away.x / len * out, 0.0, away.z / len * out);
        }
        PathNavigation nav = mob.getNavigation();
        boolean ok = nav.moveTo(dest.x, dest.y, dest.z, speedModifier);
        // A move fails when no path was made, or the path neither reaches the
        // target nor goes anywhere; wall-climbing navigation is exempt.
        this.lastMoveFailed = !beelinesWithoutPath(nav) && (!ok
                || nav.getPath() == null
                || !nav.getPath().canReach() && nav.getPath().getNodeCount() <= 1);
        if (lastMoveFailed) {
            // Back off the retry (2, 4, 8, ...) up to the re-path interval.
            failStreak = Math.min(failStreak + 1, 8);
            repathTimer = Math.min(REPATH_INTERVAL, 1 << failStreak);
        } else {
            failStreak = 0;
        }
    }

    /**
     * Wall-climbing navigation of mobs that are not invaders is never judged
     * as a failed move.
     */
    private boolean beelinesWithoutPath(PathNavigation nav) {
        return nav instanceof WallClimberNavigation && !(mob instanceof AbstractOvergrownInvaderEntity);
    }
}
