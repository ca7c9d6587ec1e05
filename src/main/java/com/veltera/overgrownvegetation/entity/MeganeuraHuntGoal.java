/*
 * Drives a flying chase that bites the target when it is in reach. The goal runs while the target
 * is alive, within 40 blocks, and the mob is not stationary. Each tick it steers straight at the
 * target's mid-height when the target is in sight. Otherwise it asks pathMemo for a path, and
 * steers straight at the target when navigation is done. The tick method also counts down the bite
 * and animation timers, and start and stop reset the action state and bite timer so each chase
 * begins fresh.
 */
package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Chases the current target through the air and bites it when in reach.
 */
public class MeganeuraHuntGoal extends Goal {

    /** Ticks between bites. */
    private static final int ATTACK_COOLDOWN = 14;

    /** Game ticks the bite visual plays each strike. */
    private static final int BITE_TICKS = 5;

    /** Beyond this distance the chase is dropped. */
    private static final double GIVE_UP_DISTANCE = 40.0D;

    private final MeganeuraEntity mob;
    private int attackCooldown;
    private int biteTicksLeft;
    private int repathCooldown;
    /**
     * Kept per goal instance, so any path-retry bookkeeping lasts across ticks of one mob's
     * chases.
     */
    private final PathRetryMemo pathMemo = new PathRetryMemo();

    public MeganeuraHuntGoal(final MeganeuraEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        final LivingEntity target = this.mob.getTarget();
        return target != null && target.isAlive()
                && !this.mob.isStationary()
                && this.mob.distanceTo(target) <= GIVE_UP_DISTANCE;
    }

    @Override
    public boolean canContinueToUse() {
        // Rechecking the same test each tick drops the chase as soon as the target dies, strays
        // past 40 blocks, or the mob turns stationary.
        return canUse();
    }

    @Override
    public void start() {
        this.mob.setActionState(4);
        this.repathCooldown = 0;
        this.biteTicksLeft = 0;
    }

    @Override
    public void stop() {
        this.mob.setActionState(0);
        this.biteTicksLeft = 0;
        this.mob.getNavigation().stop();
        final LivingEntity target = this.mob.getTarget();
        // Only a dead target is cleared; one that merely left range stays set and can restart the
        // chase when it comes back.
        if (target != null && !target.isAlive()) {
            this.mob.setTarget(null);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Per-tick updates keep the cooldown and bite counters measured in game ticks.
        return true;
    }

    @Override
    public void tick() {
        final LivingEntity target = this.mob.getTarget();
        if (target == null) {
            return;
        }
        // Fly straight at the target's middle while it is visible;
        // otherwise path toward it, re-pathing every 10 ticks.
        this.mob.getLookControl().setLookAt(target.getX(),
                target.getY() + target.getBbHeight() * 0.5, target.getZ());
        if (this.mob.hasLineOfSight(target)) {
            this.mob.getNavigation().stop();
            // Zeroing here makes the first tick without sight request a path at once.
            this.repathCooldown = 0;
            this.mob.getMoveControl().setWantedPosition(
                    target.getX(), target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(), 1.6D);
        } else {
            if (this.repathCooldown > 0) {
                this.repathCooldown--;
            } else {
                // Counts 10 down to 1 over the next ten ticks, so paths are requested every
                // eleventh tick while out of sight.
                this.repathCooldown = 10;
                this.pathMemo.moveTo(this.mob, target, 1.4D);
            }
            // No path to follow: head straight for the target.
            if (this.mob.getNavigation().isDone()) {
                this.mob.getMoveControl().setWantedPosition(target.getX(),
                        target.getY() + target.getBbHeight() * 0.5,
                        target.getZ(), 1.6D);
            }
        }
        faceMotion();
        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.biteTicksLeft > 0) {
            this.biteTicksLeft--;
            if (this.biteTicksLeft == 0) {
                // Bite over: back to the chase animation.
                this.mob.setActionState(4);
            }
        }
        // Sums both half-widths plus 0.6, for example widths 1.0 and 0.6 give 0.5 + 0.3 + 0.6 =
        // 1.4 blocks.
        final double reach = this.mob.getBbWidth() * 0.5D
                + target.getBbWidth() * 0.5D + 0.6D;
        if (this.mob.distanceTo(target) <= reach
                && this.attackCooldown <= 0) {
            // The 14-tick cooldown outlasts the 5-tick bite visual, so the chase state is restored
            // before the next bite can fire.
            this.attackCooldown = ATTACK_COOLDOWN;
            this.biteTicksLeft = BITE_TICKS;
            this.mob.setActionState(7);
            this.mob.swing(InteractionHand.MAIN_HAND);
            this.mob.doHurtTarget(target);
        }
    }

    /** Faces the way it flies rather than straight at the prey. */
    private void faceMotion() {
        final Vec3 motion = this.mob.getDeltaMovement();
        if (motion.horizontalDistanceSqr() > 1.0E-4D) {
            // Converts motion to yaw, for example pure +z motion gives 90 - 90 = 0 and pure +x
            // gives -90.
            final float yaw = (float) (Mth.atan2(motion.z, motion.x)
                    * (180.0D / Math.PI)) - 90.0F;
            this.mob.setYRot(yaw);
            this.mob.f_20883_ = yaw;
        }
    }
}
