package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.MobStat;
import com.veltera.overgrownvegetation.data.MobStats;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Bombing-run AI: circle the target while bombs are on cooldown, then approach at release altitude
 * and drop a salvo once the target is ahead and at the computed release distance.
 */
public class VelophyllBombGoal extends Goal {
    /**
     * Blocks of tolerance around the release distance.
     */
    private static final double DROP_WINDOW_HORIZONTAL = 8.0;
    // Minimum cosine between the body heading and the direction to the target (about 31 degrees).
    private static final double AIM_COSINE = 0.86;
    // Scales the estimated forward drift of a bomb during its fall.
    private static final double DRAG_OVER_FALL = 0.96;
    /**
     * Blocks of tolerance between the current height and the release altitude.
     */
    private static final double DROP_WINDOW_VERTICAL = 7.0;
    private static final int REPATH_INTERVAL = 10;
    // The circle point sits this far ahead of the current bearing around the target.
    private static final double CIRCLE_LEAD_DEGREES = 55.0;
    // Extra distance beyond the release distance that the approach steers toward.
    private static final double LEVEL_OFF_MARGIN = 12.0;
    // Sideways offset of each released bomb, alternating sides.
    private static final double BAY_OFFSET = 0.55;
    private final VelophyllEntity mob;
    private double releaseY;
    // Ticks until the release altitude is recomputed.
    private int altitudeTimer;
    // Ticks without line of sight to the target.
    private int blindTicks;
    private int circleDirection = 1;
    private int repathTimer;
    private boolean dropping;
    // Bombs released in the current salvo.
    private int dropped;
    private int dropTimer;

    public VelophyllBombGoal(VelophyllEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return this.mob.hasBombTarget() && !this.mob.isInWater();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // All the timers count one decrement per call, so they rely on being ticked every game
        // tick.
        return true;
    }

    @Override
    public void start() {
        // The sign sets the orbit direction by flipping the lead angle.
        this.circleDirection = this.mob.getRandom().nextBoolean() ? 1 : -1;
        this.repathTimer = 0;
        this.dropping = false;
        this.dropped = 0;
        this.dropTimer = 0;
        this.altitudeTimer = 0;
        this.blindTicks = 0;
        this.releaseY = this.mob.getY();
        // A grounded mob takes off before starting the run.
        if (this.mob.isGrounded()) {
            this.mob.setGrounded(false);
            this.mob.beginTakeoff();
        }
    }

    @Override
    public void stop() {
        this.dropping = false;
        this.dropped = 0;
        // Clear the move target so we stop pushing in a stale direction.
        this.mob.setMoveTargetPoint(null);
        // Only the descend state is cleared. The takeoff state 6 is left to finish.
        if (this.mob.getActionState() == 2) {
            this.mob.setActionState(0);
        }
    }

    @Override
    public void tick() {
        if (!this.hasAim()) {
            return;
        }
        Vec3 aim = this.aimPos();
        // The look update runs before the takeoff check, so the head keeps tracking the target
        // during takeoff.
        this.lookAtAim();
        // Leave the mob alone while it is taking off.
        if (this.mob.getActionState() == 6) {
            return;
        }
        if (this.dropping) {
            this.tickDropRun(aim);
        } else if (this.mob.canBombNow()) {
            this.tickApproach(aim);
        } else {
            this.tickCircle(aim);
        }
    }

    protected boolean hasAim() {
        LivingEntity target = this.mob.getTarget();
        return target != null && target.isAlive();
    }

    protected Vec3 aimPos() {
        LivingEntity target = this.mob.getTarget();
        return target != null ? target.position() : this.mob.position();
    }

    protected boolean aimVisible() {
        LivingEntity target = this.mob.getTarget();
        return target != null && this.mob.getSensing().hasLineOfSight(target);
    }

    protected void lookAtAim() {
        LivingEntity target = this.mob.getTarget();
        if (target != null) {
            this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        }
    }

    private void tickCircle(Vec3 aim) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        this.mob.setActionState(0);
        this.refreshReleaseY(aim);
        // Pre-decrementing from 0 makes the first call repath immediately.
        if (--this.repathTimer > 0) {
            return;
        }
        this.repathTimer = REPATH_INTERVAL;
        // Aim at a point on the circle slightly ahead of the current bearing so the mob keeps orbiting.
        double bearing = Math.atan2(this.mob.getZ() - aim.z, this.mob.getX() - aim.x);
        double leadRad = Math.toRadians(CIRCLE_LEAD_DEGREES) * this.circleDirection;
        double slotAngle = bearing + leadRad;
        double standoff = cfg.velophyllCircleRadius.get();
        double slotX = aim.x + Math.cos(slotAngle) * standoff;
        double slotZ = aim.z + Math.sin(slotAngle) * standoff;
        // The orbit stays at least 6 above the release altitude. The approach descends only while
        // more than 4 above it.
        double slotY = Math.max(aim.y + cfg.velophyllCruiseAltitude.get(), this.releaseY + 6.0);
        this.mob.setMoveTargetPoint(new Vec3(slotX, slotY, slotZ));
    }

    private void tickApproach(Vec3 aim) {
        this.refreshReleaseY(aim);
        // Descend while well above the release altitude, otherwise fly level.
        this.mob.setActionState(this.mob.getY() > this.releaseY + 4.0 ? 2 : 0);
        if (--this.repathTimer <= 0) {
            this.repathTimer = REPATH_INTERVAL;
            this.mob.setMoveTargetPoint(this.approachAim(aim));
        }
        if (this.aimVisible()) {
            this.blindTicks = 0;
        } else {
            this.blindTicks++;
        }
        // A brief loss of sight holds the release; a sustained one no longer does.
        boolean viable = this.blindTicks == 0 || this.blindTicks >= BLIND_DROP_DELAY;
        if (!viable || Math.abs(this.mob.getY() - this.releaseY) > DROP_WINDOW_VERTICAL) {
            return;
        }
        if (this.atReleasePoint(aim)) {
            // Resetting blindTicks here means the next approach starts without any carried-over
            // blind time.
            this.blindTicks = 0;
            this.dropping = true;
            this.dropped = 0;
            this.dropTimer = 0;
        }
    }

    /**
     * Steer toward a point short of the target at release distance plus a margin, or straight at the
     * target once inside that distance.
     */
    private Vec3 approachAim(Vec3 aim) {
        double dx = aim.x - this.mob.getX();
        double dz = aim.z - this.mob.getZ();
        double dist = Math.hypot(dx, dz);
        double standoff = this.releaseDistance(aim) + LEVEL_OFF_MARGIN;
        // The small-distance test also guards the division below.
        if (dist <= standoff || dist < 1.0e-4) {
            return new Vec3(aim.x, this.releaseY, aim.z);
        }
        // Example: at dist 50 with standoff 20, scale is 0.6, so the point lies 30 blocks ahead
        // and 20 short of the target.
        double scale = (dist - standoff) / dist;
        return new Vec3(this.mob.getX() + dx * scale, this.releaseY, this.mob.getZ() + dz * scale);
    }

    /**
     * True when the target lies ahead of the body and its horizontal distance matches the release distance.
     */
    private boolean atReleasePoint(Vec3 aim) {
        double dx = aim.x - this.mob.getX();
        double dz = aim.z - this.mob.getZ();
        double dist = Math.hypot(dx, dz);
        // This guards the division by dist when the mob is directly over the target.
        if (dist < 1.0e-4) {
            return false;
        }
        // Adding 90 degrees turns the yaw into the forward heading, so aimDot / dist is the cosine
        // of the angle between the heading and the target.
        float bodyRad = (this.mob.getYRot() + 90.0F) * ((float) Math.PI / 180F);
        double aimDot = dx * Mth.cos(bodyRad) + dz * Mth.sin(bodyRad);
        if (aimDot / dist < AIM_COSINE) {
            return false;
        }
        return Math.abs(dist - this.releaseDistance(aim)) <= DROP_WINDOW_HORIZONTAL;
    }

    /**
     * Horizontal distance a bomb travels from release to impact, plus half the length of the salvo line.
     */
    private double releaseDistance(Vec3 aim) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        Vec3 vel = this.mob.getDeltaMovement();
        double horizontalSpeed = vel.horizontalDistance();
        // The clamp to 1 keeps the square root positive when the release altitude is at or below
        // the target.
        double drop = Math.max(1.0, this.releaseY - aim.y);
        // Fall time under a gravity of 0.05 per tick squared, times the current speed.
        double falling = horizontalSpeed * Math.sqrt(2.0 * drop / 0.05) * DRAG_OVER_FALL;
        MobStat.Bomb bomb = MobStats.bomb("velophyll");
        // This adds half the ground length of the salvo. With 3 bombs 4 ticks apart at 0.5 per
        // tick, that is 2 * 4 * 0.5 * 0.5 = 2 blocks.
        return falling + (bomb.perSalvo() - 1) * bomb.intervalTicks() * horizontalSpeed * 0.5;
    }

    private static final int ALTITUDE_REFRESH = 20;
    /** Canopy-scan grid stride. */
    private static final int CANOPY_STEP = 3;
    /** Ticks without sight after which the release no longer waits for sight. */
    private static final int BLIND_DROP_DELAY = 40;

    private void refreshReleaseY(Vec3 aim) {
        // altitudeTimer is reset to 0 in start, so the first circle or approach tick recomputes
        // releaseY right away instead of keeping the start height.
        if (--this.altitudeTimer > 0) {
            return;
        }
        this.altitudeTimer = ALTITUDE_REFRESH;
        this.releaseY = this.computeReleaseY(aim);
    }

    /**
     * Release altitude: the configured drop altitude above the target, raised to clear the highest
     * canopy found in a disc around the target's column.
     */
    private double computeReleaseY(Vec3 aim) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        double base = aim.y + cfg.velophyllDropAltitude.get();
        int radius = cfg.velophyllCanopyScanRadius.get();
        if (radius <= 0) {
            return base;
        }
        int cx = Mth.floor(aim.x);
        int cz = Mth.floor(aim.z);
        int top = Integer.MIN_VALUE;
        // The grid starts at -radius and steps by 3, so the target's own column is sampled only
        // when radius is a multiple of 3. With radius 1 the only sample is outside the disc and
        // nothing is read.
        for (int dx = -radius; dx <= radius; dx += CANOPY_STEP) {
            for (int dz = -radius; dz <= radius; dz += CANOPY_STEP) {
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }
                top = Math.max(top, this.mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING, cx + dx, cz + dz));
            }
        }
        // If no column was sampled, top keeps its sentinel value and the configured base altitude
        // is used.
        return top == Integer.MIN_VALUE ? base : Math.max(base, top + cfg.velophyllCanopyClearance.get());
    }

    /**
     * Fly over the target at release altitude and release bombs on cadence until the salvo is complete.
     */
    private void tickDropRun(Vec3 aim) {
        OvergrownVegetationConfig.Common cfg = OvergrownVegetationConfig.COMMON;
        this.mob.setActionState(2);
        if (--this.repathTimer <= 0) {
            this.repathTimer = REPATH_INTERVAL;
            this.mob.setMoveTargetPoint(new Vec3(aim.x, this.releaseY, aim.z));
        }
        // dropTimer is 0 when the run begins, so the first bomb falls on the first drop-run tick
        // and later bombs follow every intervalTicks.
        if (--this.dropTimer > 0) {
            return;
        }
        this.dropTimer = MobStats.bomb("velophyll").intervalTicks();
        this.releaseBomb();
        this.dropped++;
        if (this.dropped >= MobStats.bomb("velophyll").perSalvo()) {
            this.dropping = false;
            this.dropped = 0;
            this.mob.startBombCooldown();
            this.mob.setActionState(0);
        }
    }

    /**
     * Spawn one bomb just below the body, offset sideways to alternating sides, carrying the mob's velocity.
     */
    private void releaseBomb() {
        if (this.mob.level().isClientSide()) {
            return;
        }
        // Without the 90-degree shift used for the heading, this angle points sideways, so the
        // offset lands left or right of the flight line.
        float bodyRad = this.mob.f_20883_ * ((float) Math.PI / 180F);
        // The first bomb of a salvo goes to the positive side, and later bombs alternate by the
        // parity of dropped.
        double jitter = (this.dropped % 2 == 0 ? BAY_OFFSET : -BAY_OFFSET);
        double dx = Math.cos(bodyRad) * jitter;
        double dz = Math.sin(bodyRad) * jitter;
        double x = this.mob.getX() + dx;
        double z = this.mob.getZ() + dz;
        double y = this.mob.getY() + 0.1;
        // The bomb inherits the mob's current velocity plus a small downward push.
        Vec3 vel = this.mob.getDeltaMovement().add(0.0, -0.12, 0.0);
        VelophyllBombEntity bomb = new VelophyllBombEntity(this.mob.level(), new Vec3(x, y, z), vel, this.mob);
        this.mob.level().addFreshEntity(bomb);
        this.mob.level().playSound(null, x, y, z, SoundEvents.SHULKER_SHOOT, SoundSource.HOSTILE, 1.0F, 0.7F);
    }
}
