/*
 * Drives a ground pounce: canUse admits a grounded, idle mob whose live, huntable target is 3 to 9
 * blocks away, within 4 blocks vertically and in line of sight. start sets action state 2, which
 * canContinueToUse requires, and tick ends the goal itself by setting that state to 0 after a miss
 * or to 3 after contact, which also hands the victim to the mob as its latch target. Each way tick
 * ends the leap sets nextLeapTime, so canUse refuses again until mob.f_19797_ passes it.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Leaps at a huntable target from mid range and latches on when it makes contact. Holds still for
 * a short wind-up, launches, steers lightly toward the target in flight, and ends on landing, on
 * the flight cap, or when the target is lost.
 */
public class PhalangiotarbusLeapGoal extends Goal {
    private static final double LEAP_MIN = 3.0;          // too close to jump (just walk)
    private static final double LEAP_MAX = 9.0;          // max leap reach
    private static final double LEAP_SPEED = 0.85;       // horizontal launch speed
    private static final double LEAP_LIFT = 0.52;        // vertical launch speed
    private static final double MAX_VERTICAL = 4.0;      // do not leap across greater height deltas
    private static final int LEAP_MAX_TICKS = 28;        // ~1.4s leap flight cap
    /**
     * Ticks added to mob.f_19797_ whenever tick ends a leap, hit or miss, before canUse allows
     * another.
     */
    private static final int COOLDOWN = 90;
    /**
     * Blocks added to each side of the mob's box for the contact test, so a touch within 0.4
     * blocks counts.
     */
    private static final double CONTACT_INFLATE = 0.4;

    private final PhalangiotarbusEntity mob;
    private int ticks;
    /**
     * Value of mob.f_19797_ before which canUse refuses; it starts at 0, so the first leap needs
     * no wait.
     */
    private int nextLeapTime;
    private LivingEntity victim;

    public PhalangiotarbusLeapGoal(PhalangiotarbusEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (this.mob.isBusy() || this.mob.isClimbing() || this.mob.isOnCeiling()
                || this.mob.isWallLocked() || this.mob.f_19797_ < this.nextLeapTime
                || !this.mob.onGround() || this.mob.isInWater()) {
            return false;
        }
        LivingEntity t = this.mob.getTarget();
        if (t == null || !t.isAlive() || !this.mob.isHuntable(t)) {
            return false;
        }
        if (Math.abs(t.getY() - this.mob.getY()) > MAX_VERTICAL) {
            return false;
        }
        double d = this.mob.distanceTo(t);
        // Uses 3D distance, so a target 3 blocks away horizontally and 2 higher is about 3.6 away
        // and qualifies.
        return d >= LEAP_MIN && d <= LEAP_MAX && this.mob.hasLineOfSight(t);
    }

    @Override
    public boolean canContinueToUse() {
        // The goal runs only while action state stays 2; tick ends it by setting 0 or 3.
        return this.mob.isAlive() && this.mob.getActionState() == 2;
    }

    @Override
    public void start() {
        this.victim = this.mob.getTarget();
        this.ticks = 0;
        this.mob.getNavigation().stop();
        this.mob.setActionState(2);
    }

    private void launch() {
        double dx = this.victim.getX() - this.mob.getX();
        double dz = this.victim.getZ() - this.mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Launches along the flat unit vector to the victim; when the victim is almost straight
        // above or below, it falls back to the look direction to avoid dividing by zero.
        Vec3 d = dist > 1.0E-4 ? new Vec3(dx / dist, 0.0, dz / dist) : this.mob.getLookAngle();
        // For direction (0.6, 0, 0.8) the launch velocity is (0.51, 0.52, 0.68).
        this.mob.setDeltaMovement(d.x * LEAP_SPEED, LEAP_LIFT, d.z * LEAP_SPEED);
        this.mob.hasImpulse = true;
        float yaw = yawTo(dx, dz);
        this.mob.setYRot(yaw);
        // Gives mob.f_20883_ the same yaw so it matches the Y rotation on the launch tick.
        this.mob.f_20883_ = yaw;
        this.mob.playSound(ModSounds.PHALANGIOTARBUS_POUNCE.get(), 0.5F, 0.95F);
        if (this.mob.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIMSON_SPORE, this.mob.getX(), this.mob.getY() + 0.3,
                    this.mob.getZ(), 10, 0.3, 0.2, 0.3, 0.02);
        }
    }

    @Override
    public void stop() {
        if (this.mob.getActionState() == 2) {
            this.mob.setActionState(0);
        }
        this.victim = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // Post-increment: t is 0 on the first tick, so ticks 0 to 2 are wind-up, tick 3 launches,
        // and lt counts from 0 at launch.
        int t = ticks++;

        // Drop the leap if the target is lost before launch.
        if (t <= 3 && (victim == null || !victim.isAlive())) {
            this.mob.setActionState(0);
            this.nextLeapTime = this.mob.f_19797_ + COOLDOWN;
            return;
        }
        // Wind-up: hold still and face the target for a few ticks before springing.
        if (t < 3) {
            Vec3 dm = mob.getDeltaMovement();
            this.mob.setDeltaMovement(0.0, dm.y, 0.0);
            this.mob.getLookControl().setLookAt(victim, 30.0F, 30.0F);
            return;
        }
        // Launch falls through into the steering and contact code below, so contact can already
        // land on the launch tick.
        if (t == 3) {
            launch();
        }
        int lt = t - 3;          // ticks since launch
        if (this.victim != null && this.victim.isAlive()) {
            double dx = this.victim.getX() - this.mob.getX();
            double dz = this.victim.getZ() - this.mob.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 1.0E-4) {
                net.minecraft.world.phys.Vec3 dmA = this.mob.getDeltaMovement();
                // Each tick adds 0.045 of horizontal speed toward the victim; over the 28-tick cap
                // that is at most about 1.26 in total.
                this.mob.setDeltaMovement(dmA.x + dx / dist * 0.045, dmA.y, dmA.z + dz / dist * 0.045);
            }
            this.mob.getLookControl().setLookAt(this.victim, 30.0F, 30.0F);
            if (this.mob.getBoundingBox().inflate(CONTACT_INFLATE).intersects(this.victim.getBoundingBox())
                    && this.mob.isHuntable(this.victim)) {
                // If doHurtTarget reports no hit, a plain mob-attack hit using the attack-damage
                // attribute is tried instead.
                boolean hit = this.mob.doHurtTarget(this.victim);
                if (!hit) {
                    this.victim.hurt(this.mob.damageSources().mobAttack(this.mob),
                            (float) this.mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
                }
                this.mob.setLatchTarget(this.victim);
                this.mob.setTarget(this.victim);
                // State 3 makes canContinueToUse fail, ending this goal with the victim already
                // set as latch target.
                this.mob.setActionState(3);
                this.mob.playSound(ModSounds.PHALANGIOTARBUS_LATCH.get(), 0.5F, 0.9F);
                this.nextLeapTime = this.mob.f_19797_ + COOLDOWN;
                return;
            }
        }
        // Reads as (onGround and lt > 2) or cap reached or victim gone; the lt > 2 guard skips the
        // first ticks after launch, when the mob may still count as on the ground.
        if (this.mob.onGround() && lt > 2 || lt >= LEAP_MAX_TICKS
                || this.victim == null || !this.victim.isAlive()) {
            this.mob.setActionState(0);
            this.nextLeapTime = this.mob.f_19797_ + COOLDOWN;
        }
    }

    private static float yawTo(double dx, double dz) {
        // Converts the flat direction to degrees and subtracts 90 so +Z gives yaw 0: dx 0, dz 1
        // gives atan2 of 90 degrees, minus 90 is 0.
        return (float)(Mth.atan2(dz, dx) * 57.29577951308232) - 90.0F;
    }
}
