/*
 * Makes a grounded predator leap at its target from mid range. canUse checks the action state, a
 * cooldown measured against f_19797_, footing, the height gap, the distance and line of sight.
 * start sets a one-off launch velocity, tick tests for contact on every tick, and canContinueToUse
 * ends the leap on a hit, on landing or after MAX_TICKS. The mob's action state works as a shared
 * lock: the goal only starts from 0, holds 1 while airborne, and stop hands it back and arms the
 * cooldown.
 */
package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Pounce: at mid range (too far to melee, close enough to commit) a grounded
 * predator leaps at its target. On contact it deals one melee hit and the goal
 * ends. Uses action state 1 while leaping.
 */
public class PredatorPounceGoal extends Goal {

    /**
     * MIN and MAX bound mob.distanceTo, which is a 3D distance, so a target 2 blocks up and 6
     * across (about 6.3) still qualifies.
     */
    private static final double MIN = 2.5;
    private static final double MAX = 6.5;
    private static final double MAX_VERTICAL = 3.0;
    private static final int MAX_TICKS = 20;

    private final AbstractOvergrownPredatorEntity mob;
    private final double horizontalSpeed;
    private final double lift;
    private final int cooldownTicks;

    private LivingEntity victim;
    private int ticks;
    private boolean dealt;
    /**
     * Compared with mob.f_19797_ and left at 0 until the first stop, so the first pounce has no
     * cooldown to wait out.
     */
    private int nextTime;

    public PredatorPounceGoal(AbstractOvergrownPredatorEntity mob, double horizontalSpeed, double lift, int cooldownTicks) {
        this.mob = mob;
        this.horizontalSpeed = horizontalSpeed;
        this.lift = lift;
        this.cooldownTicks = cooldownTicks;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getActionState() != 0) return false; // another action is in progress
        if (mob.f_19797_ < nextTime) return false;
        if (!mob.onGround() || mob.isInWater()) return false;
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return false;
        if (Math.abs(target.getY() - mob.getY()) > MAX_VERTICAL) return false;
        double dist = mob.distanceTo(target);
        return dist >= MIN && dist <= MAX && mob.hasLineOfSight(target);
    }

    @Override
    public boolean canContinueToUse() {
        // The first three ticks skip the landing check because the mob is still on the ground just
        // after launch; without that exemption the leap would end at once.
        return victim != null && !dealt && ticks <= MAX_TICKS && (ticks <= 3 || !mob.onGround());
    }

    @Override
    public void start() {
        this.victim = mob.getTarget();
        this.ticks = 0;
        this.dealt = false;
        mob.getNavigation().stop();
        mob.setActionState(1);
        double dx = victim.getX() - mob.getX();
        double dz = victim.getZ() - mob.getZ();
        // Only the horizontal offset is normalized: dx=3 and dz=4 give d=5 and a direction of
        // (0.6, 0, 0.8), and lift is added as a separate vertical speed.
        double d = Math.sqrt(dx * dx + dz * dz);
        Vec3 dir = d > 1.0E-4 ? new Vec3(dx / d, 0.0, dz / d) : mob.getLookAngle();
        mob.setDeltaMovement(dir.x * horizontalSpeed, lift, dir.z * horizontalSpeed);
        mob.hasImpulse = true;
        // Converts radians to degrees and subtracts 90: a target straight along +z (dx=0, dz=1)
        // gives 90 − 90 = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * 57.29577951308232) - 90.0F;
        mob.setYRot(yaw);
        mob.f_20883_ = yaw;
    }

    @Override
    public void stop() {
        this.victim = null;
        this.nextTime = mob.f_19797_ + cooldownTicks;
        // release the leap state unless another action has replaced it
        if (mob.getActionState() == 1) {
            mob.setActionState(0);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ticks++;
        // ticks advances even after the victim dies, so MAX_TICKS still ends the goal.
        if (victim == null || !victim.isAlive()) return;
        mob.getLookControl().setLookAt(victim, 30.0F, 30.0F);
        // The 0.3-block margin lets a near miss count. Setting dealt stops the goal at the next
        // continuation check, so one leap lands at most one hit.
        if (mob.getBoundingBox().inflate(0.3).intersects(victim.getBoundingBox())) {
            mob.doHurtTarget(victim);
            dealt = true;
        }
    }
}
