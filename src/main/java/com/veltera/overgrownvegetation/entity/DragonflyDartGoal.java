/*
 * Drives a flying mob through a short run of hover-then-dart cycles. canUse starts it on a
 * one-in-six roll, only when the mob is not perching, its action state is not 3 and its navigation
 * is idle; start then picks how many cycles to run. Each cycle hovers with damped velocity, then
 * steers toward a random nearby point until it arrives or times out. When the last dart ends,
 * cyclesLeft reaches zero, canContinueToUse fails and stop resets the action state and halts
 * navigation.
 */
package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Loiter with short hovers between erratic darts through nearby space. */
public class DragonflyDartGoal extends Goal {
    private static final int MIN_HOVER = 12;
    private static final int MAX_HOVER = 40;
    private static final int DART_TIMEOUT = 25;
    private static final double DART_SPEED = 1.8D;

    private final OvergrownFlyerEntity mob;
    private Vec3 dartTarget;
    private int hoverTicksLeft;
    private int dartTicksLeft;
    private boolean darting;
    private int cyclesLeft;

    public DragonflyDartGoal(OvergrownFlyerEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return !this.mob.isPerching()
                && this.mob.getActionState() != 3
                && this.mob.getNavigation().isDone()
                && this.mob.getRandom().nextInt(6) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return this.cyclesLeft > 0
                && !this.mob.isPerching()
                && this.mob.getActionState() != 3;
    }

    @Override
    public void start() {
        // nextInt(4) yields 0 to 3, so a run has 2 to 5 cycles.
        this.cyclesLeft = 2 + this.mob.getRandom().nextInt(4);
        this.beginHover();
    }

    @Override
    public void stop() {
        this.dartTarget = null;
        this.darting = false;
        this.mob.setActionState(0);
        this.mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    private void beginHover() {
        this.darting = false;
        // nextInt(29) yields 0 to 28, so a hover lasts 12 to 40 ticks inclusive.
        this.hoverTicksLeft = MIN_HOVER + this.mob.getRandom().nextInt(MAX_HOVER - MIN_HOVER + 1);
        this.mob.setActionState(2);
        this.mob.getNavigation().stop();
    }

    private void beginDart() {
        Vec3 origin = this.mob.position();
        double heading = this.mob.getRandom().nextDouble() * (Math.PI * 2.0D);
        // The dart reaches 3 to 9 blocks horizontally; the height offset spans -1.6 to 2.4, so
        // darts lean upward.
        double distance = 3.0D + this.mob.getRandom().nextDouble() * 6.0D;
        double height = (this.mob.getRandom().nextDouble() - 0.4D) * 4.0D;

        Vec3 candidate = origin.add(
                Math.cos(heading) * distance,
                height,
                Math.sin(heading) * distance);
        // A blocked target is pulled in to 40% along the same heading, e.g. 5 blocks becomes 2;
        // the shortened point is not checked again.
        if (this.mob.level().getBlockState(BlockPos.containing(candidate)).blocksMotion()) {
            candidate = origin.add(
                    Math.cos(heading) * (distance * 0.4D),
                    height * 0.4D,
                    Math.sin(heading) * (distance * 0.4D));
        }

        this.dartTarget = candidate;
        this.dartTicksLeft = DART_TIMEOUT;
        this.darting = true;
        this.mob.setActionState(0);
        this.mob.getMoveControl().setWantedPosition(
                candidate.x, candidate.y, candidate.z, DART_SPEED);
    }

    @Override
    public void tick() {
        if (!this.darting) {
            this.mob.getNavigation().stop();
            Vec3 velocity = this.mob.getDeltaMovement();
            // Scales velocity by 0.6 each tick plus a 0.005 lift, so the mob settles into a
            // near-still hover.
            this.mob.setDeltaMovement(velocity.x * 0.6D,
                    velocity.y * 0.6D + 0.005D,
                    velocity.z * 0.6D);
            if (--this.hoverTicksLeft <= 0) {
                this.beginDart();
            }
            return;
        }

        // A dart ends on a missing target, after 25 ticks, or within squared distance 1.4 (about
        // 1.18 blocks); each ending uses up one cycle.
        if (this.dartTarget == null || --this.dartTicksLeft <= 0
                || this.mob.position().distanceToSqr(this.dartTarget) < 1.4D) {
            this.cyclesLeft--;
            if (this.cyclesLeft > 0) {
                this.beginHover();
            } else {
                this.darting = false;
            }
            return;
        }

        this.mob.getMoveControl().setWantedPosition(
                this.dartTarget.x, this.dartTarget.y, this.dartTarget.z, DART_SPEED);
        this.faceMotion();
    }

    private void faceMotion() {
        Vec3 velocity = this.mob.getDeltaMovement();
        if (velocity.horizontalDistanceSqr() > 1.0E-4D) {
            // atan2 measures from +X, so subtracting 90 puts yaw 0 on +Z: motion along +Z gives 90
            // - 90 = 0.
            float yaw = (float) (Mth.atan2(velocity.z, velocity.x) * (180.0D / Math.PI)) - 90.0F;
            this.mob.setYRot(yaw);
            this.mob.f_20883_ = yaw;
        }
    }
}
