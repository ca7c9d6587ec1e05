package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmTable;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps an airborne follower in formation behind its air swarm's leader: its speed is trimmed to
 * hold its slot along the leader's track, and it aims a little ahead of that slot, staying above
 * the canopy.
 *
 * <p>While the leader is grounded, followers circle it at cruise altitude over the canopy instead.
 */
public class SwarmAirFollowGoal extends Goal {

    /** Ticks between re-aims. */
    private static final int AIM_INTERVAL = 5;
    /** Ticks the formation speed setpoint stays valid: longer than the re-aim cycle. */
    private static final int SPEED_TTL = 10;
    /** Angle ahead of the follower's current bearing at which it aims while circling. */
    private static final double ORBIT_LEAD_DEGREES = 55.0;

    private final VelophyllEntity mob;
    private int aimTimer;

    public SwarmAirFollowGoal(VelophyllEntity mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Action state 6 only blocks starting; canContinueToUse does not check it, so a running
        // follow carries on.
        if (mob.getActionState() == 6) return false;
        return shouldFollow();
    }

    @Override
    public boolean canContinueToUse() {
        return shouldFollow();
    }

    private boolean shouldFollow() {
        if (mob.isGrounded()) return false;
        Swarm swarm = SwarmManager.get(mob);
        return swarm != null && swarm.kind() == Swarm.Kind.AIR
                && swarm.isFollower(mob) && leader(swarm) != null;
    }

    /** The living swarm leader, or null when there isn't one. */
    @Nullable
    private static VelophyllEntity leader(Swarm swarm) {
        // The vanguard counts only as a living VelophyllEntity.
        return swarm.vanguard() instanceof VelophyllEntity lead && lead.isAlive() ? lead : null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        aimTimer = 0;
        if (mob.getActionState() != 6) mob.setActionState(0);
    }

    @Override
    public void stop() {
        // Clears the setpoint at once instead of waiting for SPEED_TTL to expire.
        mob.flightControl().clearFormationSpeed();
    }

    @Override
    public void tick() {
        Swarm swarm = SwarmManager.get(mob);
        VelophyllEntity leader = swarm != null ? leader(swarm) : null;
        // The swarm or leader can be gone between canContinueToUse and this tick.
        if (leader == null) return;
        if (leader.isGrounded()) {
            // With a grounded leader there is no slot to hold, so formation speed is dropped and
            // the follower circles on the same aim timer.
            mob.flightControl().clearFormationSpeed();
            if (--aimTimer <= 0) {
                aimTimer = AIM_INTERVAL;
                mob.setMoveTargetPoint(orbitPoint(leader));
            }
            return;
        }
        SwarmTable table = DesignData.swarm();

        // Along-track station: match the leader's speed, plus a correction proportional to how far
        // ahead of or behind our own slot we sit along the leader's heading.
        float lyaw = leader.getYRot() * ((float) Math.PI / 180F);
        // Unit heading in (x, z). Yaw 0 gives (0, 1), pointing south, and the right vector is then
        // (-1, 0), pointing west.
        double headX = -Mth.sin(lyaw);
        double headZ = Mth.cos(lyaw);
        double rightX = -headZ, rightZ = headX; // perpendicular to the heading
        int pos = swarm.airFormationIndex(mob);
        double airLat = swarm.airLateralOffset(mob);
        // Each pair of slots sits one more spacing further back; an unknown slot takes the first row.
        double colStep = (pos >= 0 ? pos / 2 + 1 : 1) * table.airLateralSpacing();
        double tx = leader.getX() + rightX * airLat - headX * colStep;
        double tz = leader.getZ() + rightZ * airLat - headZ * colStep;
        // Positive when the slot lies ahead of the follower along the heading, which raises speed.
        // A gain of 0.05 and rel 4 add 0.2. Nothing bounds the result here.
        double rel = (tx - mob.getX()) * headX + (tz - mob.getZ()) * headZ;
        double speed = leader.flightControl().currentSpeed() + table.airAlongTrackGain() * rel;

        // Set every tick with a TTL of 10, so it lapses only once this goal stops ticking.
        mob.flightControl().setFormationSpeed(speed, SPEED_TTL);

        // aimTimer is 0 after start, so the first tick aims at once.
        if (--aimTimer > 0) return;
        aimTimer = AIM_INTERVAL;
        // Aim a little ahead of the slot along the leader's heading.
        double lead = table.airLookahead();
        double ax = tx + headX * lead;
        double az = tz + headZ * lead;
        double ay = leader.getY();
        // Stay at least the configured clearance above the canopy under the aim point, if any.
        Integer canopy = VelophyllWanderGoal.canopyAt(mob.level(), ax, az);
        if (canopy != null) {
            // canopyAt gives a block y, and the clearance is added on top of it.
            ay = Math.max(ay, canopy + OvergrownVegetationConfig.COMMON.velophyllCanopyClearance.get());
        }
        mob.setMoveTargetPoint(new Vec3(ax, ay, az));
    }

    /** A point on a circle around the grounded leader at cruise altitude over its canopy, leading
     *  the follower's bearing in a direction set by its id's parity so followers spread out. */
    private Vec3 orbitPoint(VelophyllEntity leader) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        double radius = cfg.velophyllCircleRadius.get();
        // Bearing from leader to follower, turned 55° one way for even ids and the other way for
        // odd. Re-aiming every AIM_INTERVAL keeps the point ahead, so the follower circles.
        double heading = Math.atan2(mob.getZ() - leader.getZ(), mob.getX() - leader.getX())
                + (((mob.getId() & 1) == 0 ? 1.0 : -1.0) * Math.toRadians(ORBIT_LEAD_DEGREES));
        double x = leader.getX() + Math.cos(heading) * radius;
        double z = leader.getZ() + Math.sin(heading) * radius;
        Integer canopy = VelophyllWanderGoal.canopyAt(mob.level(), leader.getX(), leader.getZ());
        // Altitude follows the canopy under the leader, not under the follower.
        double y = (canopy != null ? canopy : leader.getY()) + cfg.velophyllCruiseAltitude.get();
        return new Vec3(x, y, z);
    }
}
