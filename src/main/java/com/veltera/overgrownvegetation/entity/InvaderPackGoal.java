package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Movement for pack members, in priority order:
 *
 * <ol>
 *   <li><b>Recruit.</b> While the pack misses declared species, walk a bounded
 *   segment toward the nearest member of a missing species.
 *   <li><b>Rally.</b> With no pack mates in scan range, dash toward mates
 *   within the wider rally range.
 *   <li><b>Formation.</b> Support units hold
 *   {@link InvaderPackMember#packFormationOffset()} relative to the nearest
 *   point unit, in a lane picked by entity id.
 *   <li><b>Cohesion.</b> Without a point unit, pull toward the pack centroid
 *   when farther than {@link InvaderPackMember#packCohesionDistance()}.
 * </ol>
 */
public class InvaderPackGoal extends Goal {
    /**
     * Ticks between full re-evaluations in canUse.
     */
    private static final int SCAN_INTERVAL = 30;
    /** Ticks between recruit searches. */
    private static final int RECRUIT_SCAN_INTERVAL = 60;
    private static final double SETTLE_FRACTION = 0.45;
    /** Longest single path segment toward a recruit, rally or formation goal. */
    private static final double RECRUIT_STEP = 24.0;
    /** Ticks between rally attempts. */
    private static final int RALLY_SCAN_INTERVAL = 100;
    /** Formation lane width. */
    private static final double LANE_WIDTH = 3.0;
    /** A recruit within this distance needs no walk. */
    private static final double RECRUIT_ARRIVED = 8.0;
    /** Normal walking speed modifier. */
    private static final double SPEED_MODIFIER = 1.0;

    private final PathfinderMob mob;
    private final InvaderPackMember member;
    private final PathNavigation pathNav;
    private Path path;
    private int scanCooldown;
    private int rallyScanCooldown;
    private int recruitScanCooldown;
    private int recruitTicks;
    private int recruitRestUntil;
    private boolean recruiting;

    /** Speed for the current path; reset to the steady gait per decision. */
    private double speed = SPEED_MODIFIER;

    public <T extends PathfinderMob & InvaderPackMember> InvaderPackGoal(T mob) {
        this.mob = mob;
        this.member = mob;
        this.pathNav = mob.getNavigation();
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Re-evaluate only every SCAN_INTERVAL ticks.
        if (--scanCooldown > 0) {
            return false;
        }
        scanCooldown = SCAN_INTERVAL;
        if (!this.available()) {
            return false;
        }
        List<Mob> members = InvaderPack.packMatesNear(mob, InvaderPack.scanRange());

        // canRecruitNow takes SCAN_INTERVAL off its cooldown on each scan. 60 − 30 − 30 reaches 0,
        // so a recruit search runs on every second scan, every 60 ticks.
        if (canRecruitNow()) {
            Map<EntityType<?>, Integer> missing =
                    InvaderPackComposition.shortfall(mob, members);
            if (!missing.isEmpty()) {
                Mob recruit = InvaderPack.nearestRecruit(
                        mob, missing.keySet(), InvaderPack.recruitRange());
                // A recruit already close by needs no walk.
                if (recruit != null && mob.distanceTo(recruit) > RECRUIT_ARRIVED) {
                    // The path built here is the one start() follows.
                    if (tryPathTo(stepToward(recruit.position()))) {
                        this.speed = SPEED_MODIFIER;
                        this.recruiting = true;
                        return true;
                    }
                }
            }
        }
        // Cleared on every path that does not recruit, so tick() stops counting recruit time.
        this.recruiting = false;

        // No mates in scan range: try to rally to mates farther away.
        if (members.isEmpty()) {
            return rallyToPack();
        }
        // A support unit holds station relative to the nearest point unit.
        if (!member.isPackPointUnit()) {
            Mob point = InvaderPack.nearestPointUnit(mob, members);
            if (point != null) {
                return moveToFormationSlot(point);
            }
        }
        // Otherwise pull toward the centroid once farther than the cohesion distance.
        double cohesion = member.packCohesionDistance();
        // A cohesion distance of 0 or less turns the centroid pull off.
        if (cohesion <= 0) {
            return false;
        }
        Vec3 centre = InvaderPack.centroid(mob, members);
        if (centre == null) {
            return false;
        }
        double distance = mob.position().distanceTo(centre);
        if (distance <= cohesion) {
            return false;
        }
        this.speed = SPEED_MODIFIER;
        return pathToCentre(centre, distance);
    }

    /**
     * Paths at dash speed toward the nearest point unit, or else the centroid,
     * of the pack mates within rally range. True only when a path was set.
     */
    private boolean rallyToPack() {
        // Like the recruit cooldown, this only falls on scans with no mates. Going 100, 70, 40,
        // 10, -20, a rally runs on every fourth such scan.
        rallyScanCooldown -= SCAN_INTERVAL;
        if (rallyScanCooldown > 0) {
            return false;
        }
        rallyScanCooldown = RALLY_SCAN_INTERVAL;

        double range = OvergrownVegetationConfig.COMMON.invaderPackRallyRange.get();
        if (range <= 0) {
            return false;
        }
        List<Mob> pack = InvaderPack.packMatesNear(mob, range);
        if (pack.isEmpty()) {
            return false;
        }
        Mob point = InvaderPack.nearestPointUnit(mob, pack);
        Vec3 goal = point != null ? point.position() : InvaderPack.centroid(mob, pack);
        if (goal == null) {
            return false;
        }
        this.speed = OvergrownVegetationConfig.COMMON.invaderPackDashSpeed.get();
        return tryPathTo(stepToward(goal));
    }

    private boolean moveToFormationSlot(Mob point) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        Vec3 slot = formationSlot(point);
        double distance = mob.position().distanceTo(slot);
        // Hold band: already formed up closely enough, stand still.
        if (distance <= cfg.invaderPackFormationTolerance.get()) {
            return false;
        }
        // Dash is chosen by the distance to the point unit, not by the distance to the slot.
        this.speed = mob.distanceTo(point) > cfg.invaderPackDashDistance.get()
                ? cfg.invaderPackDashSpeed.get() : SPEED_MODIFIER;
        // Fall back to the point unit's own position when the slot itself is
        // unreachable, so a blocked formation still converges.
        return tryPathTo(stepToward(slot))
                || tryPathTo(stepToward(point.position()));
    }

    /**
     * The support unit's station: offset along the point unit's facing by its
     * formation offset, in one of five lanes picked by entity id so the units
     * do not converge on a single spot.
     */
    private Vec3 formationSlot(Mob point) {
        // The constant is π/180, so the body yaw is turned from degrees to radians. A yaw of 0
        // gives facing (0, 1) along +Z, and 90 gives (-1, 0) along -X.
        float yaw = point.f_20883_ * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double forward = member.packFormationOffset();
        // floorMod keeps the lane index within 0..4, so lanes run from -6 to +6 blocks. Id 7 takes
        // the centre lane and id 9 takes +6.
        double lane = (Math.floorMod(mob.getId(), 5) - 2) * LANE_WIDTH;
        return new Vec3(
                point.getX() + fx * forward + fz * lane,
                point.getY(),
                point.getZ() + fz * forward - fx * lane);
    }

    @Override
    public boolean canContinueToUse() {
        // The goal ends once the path is done, or when a live target or isPackBusy takes over.
        return !this.pathNav.isDone() && this.available();
    }

    private boolean available() {
        // Units with a live target are left to their combat goals.
        if (mob.getTarget() != null && mob.getTarget().isAlive()) {
            return false;
        }
        return !member.isPackBusy();
    }

    private boolean canRecruitNow() {
        // This is checked before the cooldown, so no scan interval is used up while resting.
        if (mob.f_19797_ < recruitRestUntil) {
            return false;
        }
        recruitScanCooldown -= SCAN_INTERVAL;
        if (recruitScanCooldown > 0) {
            return false;
        }
        recruitScanCooldown = RECRUIT_SCAN_INTERVAL;
        return true;
    }

    @Override
    public void start() {
        // this.path and this.speed were both set by canUse just before this call.
        this.pathNav.moveTo(this.path, this.speed);
    }

    @Override
    public void stop() {
        this.path = null;
        this.recruiting = false;
        this.speed = SPEED_MODIFIER;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Because requiresUpdateEveryTick is true, recruitTicks counts real ticks, not goal
        // updates.
        if (!this.recruiting) {
            this.recruitTicks = 0;
            return;
        }
        int max = OvergrownVegetationConfig.COMMON.invaderPackRecruitMaxTicks.get();
        // A maximum of 0 or less puts no time limit on recruiting.
        if (max <= 0 || ++this.recruitTicks <= max) {
            return;
        }
        // Recruiting took too long: give up and rest before trying again.
        this.recruitTicks = 0;
        this.recruiting = false;
        this.recruitRestUntil = this.mob.f_19797_
                + OvergrownVegetationConfig.COMMON.invaderPackRecruitRestTicks.get();
        // Stopping navigation makes isDone true, so canContinueToUse ends the goal on the next
        // check.
        this.pathNav.stop();
    }

    /**
     * {@code destination} itself, or the point {@link #RECRUIT_STEP} blocks
     * toward it when it is farther away.
     */
    private Vec3 stepToward(Vec3 destination) {
        Vec3 here = mob.position();
        Vec3 delta = destination.subtract(here);
        double distance = delta.length();
        // Example: a target 60 blocks away gives a point 24 blocks along the line toward it.
        return distance <= RECRUIT_STEP
                ? destination
                : here.add(delta.scale(RECRUIT_STEP / distance));
    }

    private boolean tryPathTo(Vec3 point) {
        // createPath returns null when no path is found, and that null makes every caller report
        // failure.
        this.path = this.pathNav.createPath(point.x, point.y, point.z, 0);
        return this.path != null;
    }

    private boolean pathToCentre(Vec3 centre, double distance) {
        // Aim part of the way toward the centre first; fall back to the centre itself.
        Vec3 here = mob.position();
        // A centre 10 blocks away gives a point 5.5 blocks toward it.
        Vec3 settle = here.add(centre.subtract(here).scale(0.55));
        // Within one block, no second attempt at the exact centre is made.
        return tryPathTo(settle) || (distance > 1.0 && tryPathTo(centre));
    }
}
