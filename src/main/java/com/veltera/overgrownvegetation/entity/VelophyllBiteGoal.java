package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.EnumSet;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The bite attack: the mob takes off if grounded, flies at a point leading and overshooting the
 * target, and bites whenever the target comes within reach. After a bite, or once it has flown
 * past the target, it breaks off, climbing away along its heading before the next pass.
 */
public class VelophyllBiteGoal extends Goal {

    /** How many ticks of the target's motion the intercept point leads by. */
    private static final double LEAD_TICKS = 8.0;
    /** Blocks past the led target the intercept point extends, so the mob dives through it. */
    private static final double OVERSHOOT = 14.0;
    /** Height above the higher of mob and target that the break-off point sits at. */
    private static final double BREAK_OFF_CLIMB = 12.0;
    /** Horizontal distance of the break-off point from the mob. */
    private static final double BREAK_OFF_DISTANCE = 30.0;

    /** Ticks between move target refreshes. */
    private static final int REPATH_INTERVAL = 4;
    /** Horizontal distance beyond which the target no longer counts as passed. */
    private static final double PASSED_DISTANCE = 20.0;

    private final VelophyllEntity mob;
    private int breakOffTicks;
    private double breakOffHeading;
    private int repathTimer;

    public VelophyllBiteGoal(VelophyllEntity mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Entering water ends the goal.
        return mob.hasBiteTarget() && !mob.isInWater();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        breakOffTicks = 0;
        repathTimer = 0;
        if (mob.isGrounded()) {
            mob.setGrounded(false);
            mob.beginTakeoff();
        }
    }

    @Override
    public void stop() {
        breakOffTicks = 0;
        mob.setMoveTargetPoint(null);
        // Only the chase state this goal sets is reset; other states are left alone.
        if (mob.getActionState() == 2) mob.setActionState(0);
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        // The mob keeps looking at the target even while paused in state 6 or breaking off.
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // State 6 pauses chase and break-off; their timers do not advance.
        if (mob.getActionState() == 6) return;

        if (breakOffTicks > 0) {
            tickBreakOff(target);
            return;
        }
        tickChase(target);
    }

    private void tickChase(LivingEntity target) {
        mob.setActionState(2);
        // repathTimer is 0 after start or break-off, so the first tick re-aims at once.
        if (--repathTimer <= 0) {
            repathTimer = REPATH_INTERVAL;
            mob.setMoveTargetPoint(interceptPoint(target));
        }
        // A bite and a pass both end the run, even on the same tick.
        if (tryBite(target) || hasPassed(target)) beginBreakOff();
    }

    /** Whether the nearby target is now behind the mob. */
    private boolean hasPassed(LivingEntity target) {
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        double dist = Math.hypot(dx, dz);
        // Beyond PASSED_DISTANCE the target never counts as passed. A coincident target has no
        // direction.
        if (dist > PASSED_DISTANCE || dist < 1.0e-4) return false;
        // Unit forward of the mob's yaw (vanilla convention, yaw 0 = south).
        double rad = Math.toRadians(mob.getYRot() + 90.0);
        return (dx * Math.cos(rad) + dz * Math.sin(rad)) / dist < 0.0;
    }

    /** Bites the target when the cooldown is up and it is in reach. True when it bit. */
    private boolean tryBite(LivingEntity target) {
        if (!mob.canBiteNow()) return false;
        double reach = OvergrownVegetationConfig.COMMON.velophyllBiteReach.get();
        // A cube with side 2 × reach around the mob's centre. A reach of 2 gives a 4-block cube.
        AABB box = AABB.ofSize(mob.getBoundingBox().getCenter(), reach * 2.0, reach * 2.0, reach * 2.0);
        if (!box.intersects(target.getBoundingBox())) return false;

        mob.startBiteCooldown();
        mob.swing(InteractionHand.MAIN_HAND);
        mob.doHurtTarget(target);
        mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.PHANTOM_BITE, SoundSource.HOSTILE, 1.0F, 0.8F);
        return true;
    }

    /** Starts the climbing break-off along the current heading. */
    private void beginBreakOff() {
        breakOffTicks = OvergrownVegetationConfig.COMMON.velophyllBiteBreakOffTicks.get();
        // Same +90 yaw convention as hasPassed, so the break-off point lies straight ahead.
        breakOffHeading = mob.getYRot() + 90.0;
        repathTimer = 0;
    }

    private void tickBreakOff(LivingEntity target) {
        // When this reaches 0 the next tick goes back to chasing.
        breakOffTicks--;
        mob.setActionState(0);
        if (--repathTimer > 0) return;
        repathTimer = REPATH_INTERVAL;
        double rad = Math.toRadians(breakOffHeading);
        // Re-aimed from the current position every REPATH_INTERVAL, so the point stays 30 ahead
        // and 12 above the higher of mob and target.
        mob.setMoveTargetPoint(new Vec3(
                mob.getX() + Math.cos(rad) * BREAK_OFF_DISTANCE,
                Math.max(mob.getY(), target.getY()) + BREAK_OFF_CLIMB,
                mob.getZ() + Math.sin(rad) * BREAK_OFF_DISTANCE));
    }

    /**
     * The target's position led by its motion, pushed a further {@link #OVERSHOOT} blocks along
     * the line from the mob so the mob flies through rather than stopping on it.
     */
    private Vec3 interceptPoint(LivingEntity target) {
        // Assumes the target keeps its current velocity for LEAD_TICKS.
        Vec3 lead = target.position().add(target.getDeltaMovement().scale(LEAD_TICKS));
        Vec3 gap = lead.subtract(mob.position());
        double dist = gap.length();
        // Avoids dividing by a near-zero length.
        if (dist < 1.0e-4) return lead;
        // With the mob at the origin and the lead at (10,0,0), the point is (24,0,0).
        return lead.add(gap.scale(OVERSHOOT / dist));
    }
}
