package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Airborne cruise for {@link VelophyllEntity}: picks a point some distance off, roughly along
 * its current heading, at cruise altitude above the canopy and glides there. A swarm's leader
 * instead steers toward the swarm's goal (or orbits its spread centre) and sets the flock's
 * pace; followers under a leader leave this goal to it.
 */
public class VelophyllWanderGoal extends Goal {
    /** Distance (blocks) band the glide target is picked within. */
    private static final double MIN_RANGE = 40.0;
    private static final double MAX_RANGE = 90.0;
    /** Heading scatter (degrees) around the current facing. */
    private static final float MAX_HEADING_CHANGE = 100.0F;
    /** Give up on a destination after this many ticks (don't fly forever). */
    private static final int MAX_TICKS = 600;
    private static final double ARRIVE_DISTANCE = 12.0;

    /** While leading, re-derive the destination and pace this often (ticks). */
    private static final int LEAD_REFRESH = 5;

    /** Distance beyond which a follower counts as lagging behind the leader. */
    static final double LAGGARD_DISTANCE = 48.0;
    /** Leader speed as a fraction of {@code velophyllCruiseSpeed}, normally and while
     *  waiting on a laggard. */
    static final double LEADER_SPEED_FRACTION = 0.85;
    static final double LEADER_WAIT_SPEED_FRACTION = 0.6;
    /** Ticks the leader's pace override lives; re-applied every {@link #LEAD_REFRESH} ticks. */
    private static final int LEAD_PACE_TTL = 30;

    private final VelophyllEntity mob;
    private Vec3 destination;
    private int ticks;
    /** True only while this goal is selected and this mob leads its swarm, so only the
     *  leader clears its formation speed on stop. */
    private boolean leading;
    /**
     * Random altitude offset (blocks) picked each time the goal is considered, so the
     * flock flies at staggered heights.
     */
    private int altitudeJitter;
    /**
     * How long the leader has been waiting on a laggard; the slower pace holds until this
     * passes the swarm's wait cap.
     */
    private int waitTicks;

    /** Degrees the leader runs ahead of its bearing from the orbit centre; the side comes
     *  from the id's parity (stable per body). */
    private static final double ORBIT_LEAD_DEGREES = 55.0;

    public VelophyllWanderGoal(VelophyllEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Only an airborne glider without an attack target cruises.
        if (mob.isGrounded() || mob.hasAttackTarget()) return false;
        // Action state 6 rules out cruising before anything is rolled or picked.
        if (mob.getActionState() == 6) return false;
        // Rolled before any destination is picked, so every altitude computed below uses the same
        // offset; a swarm member without a leader resets it to 0.
        altitudeJitter = mob.getRandom().nextInt(11) - 5; // -5..+5 blocks of cruise contour
        com.veltera.overgrownvegetation.swarm.Swarm vSwarm = com.veltera.overgrownvegetation.swarm.SwarmManager.get(mob);
        if (vSwarm != null && vSwarm.isVanguard(mob)) {
            // Leading: head for the swarm's goal, or wander if it has none.
            leading = true;
            Vec3 courseTarget = leadDestination(vSwarm);
            // A leader with no swarm goal or spread centre wanders like a free roamer; it only
            // fails to start if all eight picks fail.
            destination = courseTarget != null ? courseTarget : pickDestination(MAX_HEADING_CHANGE);
            return destination != null;
        }
        leading = false;
        // A grouped non-leader leaves the flying to its leader.
        if (vSwarm != null && vSwarm.vanguard() != null) {
            // Returns before any destination is picked, so a follower never holds a glide target
            // of its own.
            return false;
        }
        // Leaderless swarms glide straight along their heading; free roamers keep the wide
        // individual wander.
        if (vSwarm != null) {
            altitudeJitter = 0; // no per-body altitude offset inside a swarm
            // Zero scatter keeps the heading straight ahead; only the range varies between tries.
            destination = pickDestination(0.0F);
            if (destination == null) {
                destination = pickDestination(MAX_HEADING_CHANGE); // fall back to a scattered heading
            }
        } else {
            destination = pickDestination(MAX_HEADING_CHANGE);
        }
        return destination != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (destination == null || mob.isGrounded() || mob.hasAttackTarget()) return false;
        com.veltera.overgrownvegetation.swarm.Swarm vSwarm = com.veltera.overgrownvegetation.swarm.SwarmManager.get(mob);
        if (leading) {
            // The leader keeps going while it still leads its swarm.
            return vSwarm != null && vSwarm.isVanguard(mob);
        }
        // A grouped follower yields to its leader.
        if (vSwarm != null && vSwarm.vanguard() != null) return false;
        // Only followers and free roamers reach this point: they give up after 600 ticks (30 s at
        // 20 ticks per second) or once within 12 blocks horizontally. Height is ignored. A leader
        // has neither limit.
        return ticks < MAX_TICKS && horizontalDistanceTo(destination) > ARRIVE_DISTANCE;
    }

    @Override
    public void start() {
        ticks = 0;
        waitTicks = 0;
        mob.setActionState(0);
        mob.setMoveTargetPoint(destination);
        if (leading) {
            com.veltera.overgrownvegetation.swarm.Swarm vSwarm = com.veltera.overgrownvegetation.swarm.SwarmManager.get(mob);
            // The pace TTL of 30 ticks outlasts the 5-tick refresh, so the override never lapses
            // while this mob leads.
            if (vSwarm != null) applyLeaderPace(vSwarm); // set the pace from the very first tick
        }
    }

    @Override
    public void stop() {
        destination = null;
        // Only the leader clears the formation speed it set; a follower must not touch it.
        if (leading) {
            mob.flightControl().clearFormationSpeed();
        }
        leading = false;
    }

    @Override
    public void tick() {
        ticks++;
        // Leading: periodically re-aim and re-apply the leader's pace. Only the leader.
        if (leading && ticks % LEAD_REFRESH == 0) {
            com.veltera.overgrownvegetation.swarm.Swarm vSwarm = com.veltera.overgrownvegetation.swarm.SwarmManager.get(mob);
            if (vSwarm != null && vSwarm.isVanguard(mob)) {
                Vec3 courseTarget = leadDestination(vSwarm);
                // No goal to lead toward: wander on once the current point is reached.
                if (courseTarget == null && horizontalDistanceTo(destination) <= ARRIVE_DISTANCE) {
                    courseTarget = pickDestination(MAX_HEADING_CHANGE);
                }
                if (courseTarget != null) {
                    destination = courseTarget;
                    mob.setMoveTargetPoint(courseTarget);
                }
                applyLeaderPace(vSwarm);
            }
            return;
        }
    }

    /**
     * Where the leader steers: around the swarm's spread centre when it has one, otherwise
     * toward its lead goal (or destination) at cruise altitude over the higher of the canopy
     * there and under the leader, kept below the build limit. Null when there is no goal.
     */
    @Nullable
    private Vec3 leadDestination(com.veltera.overgrownvegetation.swarm.Swarm vSwarm) {
        BlockPos centre = vSwarm.spreadCentre();
        if (centre != null) {
            return orbitAround(centre);
        }
        Vec3 anchor = vSwarm.leadGoal();
        if (anchor == null) anchor = vSwarm.destination();
        if (anchor == null) return null;
        Integer anchorBase = canopyAt(mob.level(), anchor.x, anchor.z);
        Integer ownBase = canopyAt(mob.level(), mob.getX(), mob.getZ());
        double base;
        if (anchorBase != null && ownBase != null) {
            // Taking the higher of the two canopies keeps the glide above the taller ground at
            // either end. Example: 70 under the leader and 85 at the goal gives a base of 85.
            base = Math.max(anchorBase, ownBase);
        } else if (anchorBase == null && ownBase == null) {
            return new Vec3(anchor.x, mob.getY(), anchor.z); // both unloaded: keep the current height
        } else {
            // With only one column loaded, that column's canopy serves as the base.
            base = anchorBase != null ? anchorBase : ownBase;
        }
        // The result is clamped rather than rejected. Example: a base of 85, a cruise altitude of
        // 30 and a jitter of +3 give 118, unless that exceeds the build limit minus 3.
        double topY = Math.min(base + OvergrownVegetationConfig.COMMON.velophyllCruiseAltitude.get()
                + altitudeJitter, mob.level().getMaxBuildHeight() - 3);
        return new Vec3(anchor.x, topY, anchor.z);
    }

    /**
     * The next point on a circle of {@code velophyllCircleRadius} around {@code centre},
     * {@link #ORBIT_LEAD_DEGREES} ahead of the mob's current bearing from it, so the leader
     * keeps circling in one direction.
     */
    private Vec3 orbitAround(net.minecraft.core.BlockPos centre) {
        OvergrownVegetationConfig.Common C = OvergrownVegetationConfig.COMMON;
        double radius = C.velophyllCircleRadius.get();
        double cx = centre.getX() + 0.5;
        double cz = centre.getZ() + 0.5;
        // This is the mob's angle around the centre in the XZ plane, in radians.
        double bearing = Math.atan2(mob.getZ() - cz, mob.getX() - cx);
        // Even ids add 55°, odd ids subtract it. Example: a mob due east of the centre (bearing 0)
        // with an even id aims at (cx + 0.574r, cz + 0.819r).
        double signed = (mob.getId() & 1) == 0 ? 1.0 : -1.0; // stable per body: no left-right flip-flop
        double angle = bearing + signed * Math.toRadians(ORBIT_LEAD_DEGREES);
        // Cruise height is taken over the centre, not over the orbit point.
        Integer base = canopyAt(mob.level(), cx, cz);
        // If the centre column is unloaded, the centre block's own Y serves as the base.
        if (base == null) base = centre.getY();
        double topY = base + C.velophyllCruiseAltitude.get() + altitudeJitter;
        topY = Math.min(topY, mob.level().getMaxBuildHeight() - 3);
        return new Vec3(cx + Math.cos(angle) * radius, topY, cz + Math.sin(angle) * radius);
    }

    /**
     * Leader pace: a fraction of the cruise speed, slower while a follower lags beyond
     * {@link #LAGGARD_DISTANCE} until the swarm's wait cap runs out. With no followers the
     * pace override is cleared.
     */
    private void applyLeaderPace(com.veltera.overgrownvegetation.swarm.Swarm vSwarm) {
        VelophyllFlightMoveControl flight = this.mob.flightControl();
        boolean anyFollower = false;
        boolean laggard = false;
        // Compared squared (48² = 2304), which avoids a square root per member.
        double limitSq = LAGGARD_DISTANCE * LAGGARD_DISTANCE;
        for (net.minecraft.world.entity.Mob m : vSwarm.activeMembers()) {
            if (m == this.mob) continue;
            // A busy or grounded follower still counts here. The override therefore stays on even
            // when every follower is skipped for lag.
            anyFollower = true;
            if (vSwarm.handedTarget(m) != null) continue; // busy with a handed target
            if (m instanceof VelophyllEntity vv && vv.isGrounded()) continue; // grounded
            if (m.distanceToSqr(this.mob) > limitSq) {
                laggard = true;
            }
        }
        if (!anyFollower) {
            // Last glider: nobody to pace, so drop the override.
            flight.clearFormationSpeed();
            waitTicks = 0;
            return;
        }
        // Slow down for a laggard, but only until the swarm's wait cap is used up.
        boolean wait = false;
        if (laggard) {
            // Each call with a laggard adds the refresh interval in ticks. The slow pace holds
            // while the sum is within the cap, so a cap of 100 allows twenty consecutive calls.
            // After that, full pace resumes until nobody lags and the count resets.
            waitTicks += LEAD_REFRESH;
            wait = waitTicks <= DesignData.swarm().waitCapTicks();
        } else {
            waitTicks = 0;
        }
        // Example: a cruise speed of 1.0 gives 0.85 normally and 0.6 while waiting.
        double pace = OvergrownVegetationConfig.COMMON.velophyllCruiseSpeed.get()
                * (wait ? LEADER_WAIT_SPEED_FRACTION : LEADER_SPEED_FRACTION);
        flight.setFormationSpeed(pace, LEAD_PACE_TTL);
    }

    private double horizontalDistanceTo(Vec3 p) {
        return Math.hypot(this.mob.getX() - p.x, this.mob.getZ() - p.z);
    }

    @Nullable
    private Vec3 pickDestination(float maxHeadingChange) {
        // Minecraft yaw 0 faces +Z. cos and sin of (yaw + 90°) give (-sin yaw, cos yaw), which is
        // the facing direction.
        float baseYaw = mob.getYRot() + 90.0F; // bias along the velophyll's current heading
        // Up to eight tries; the result is null only if every candidate lands in an unloaded
        // column or too near the build limit.
        for (int i = 0; i < 8; i++) {
            // Uniform within ±maxHeadingChange degrees of the heading, so ±100° for a free roamer.
            float radians = (baseYaw + (mob.getRandom().nextFloat() * 2.0F - 1.0F) * maxHeadingChange)
                    * ((float) Math.PI / 180F);
            double range = Mth.lerp(mob.getRandom().nextDouble(), MIN_RANGE, MAX_RANGE);
            Vec3 candidate = atCruiseAltitude(
                    mob.getX() + Math.cos(radians) * range,
                    mob.getZ() + Math.sin(radians) * range);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Cruise altitude: {@code Common.velophyllCruiseAltitude} (plus this mob's jitter) above
     * the canopy at this column; null for an unloaded chunk or when that reaches the build limit.
     */
    @Nullable
    private Vec3 atCruiseAltitude(double x, double z) {
        Integer ground = canopyAt(mob.level(), x, z);
        if (ground == null) {
            return null; // unloaded chunk
        }
        int cruiseAltitude = OvergrownVegetationConfig.COMMON.velophyllCruiseAltitude.get();
        double y = ground + cruiseAltitude + altitudeJitter;
        // Here a high point is rejected, not clamped, and the margin is 2 rather than the leader
        // paths' 3.
        if (y >= mob.level().getMaxBuildHeight() - 2) {
            return null;
        }
        return new Vec3(x, y, z);
    }

    /**
     * Y just above the highest motion-blocking block (leaves included) in this column;
     * {@code null} when the chunk isn't loaded on the server.
     */
    @Nullable
    static Integer canopyAt(net.minecraft.world.level.Level level, double x, double z) {
        // floor puts negative coordinates in the right block; >> 4 gives the chunk and & 15 the
        // column inside it.
        int bx = net.minecraft.util.Mth.floor(x), bz = net.minecraft.util.Mth.floor(z);
        if (level instanceof net.minecraft.server.level.ServerLevel server) {
            // getChunkNow neither loads nor generates a chunk; an unloaded one yields null.
            net.minecraft.world.level.chunk.LevelChunk chunk = server.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
            if (chunk == null) return null;
            // The chunk heightmap reports the top block itself, so the +1 matches the client-side
            // Level.getHeight, which already returns the first free Y.
            return chunk.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    bx & 15, bz & 15) + 1;
        }
        // The client branch never returns null.
        return level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, bx, bz);
    }
}
