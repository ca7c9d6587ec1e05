package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * The shielder's walk between charges: while no action is running it follows its target on
 * foot and strikes it with the shield edge once within reach. Any action (wind-up, charge, stun,
 * mortar, sit) makes it let go, so the charge and mortar goals take over.
 */
public class ShielderPursueGoal extends Goal {

    private static final double SPEED = 1.0;
    /** Ticks between path refreshes toward a moving target. */
    private static final int REPATH_TICKS = 10;
    /** Ticks between two strikes. */
    private static final int ATTACK_INTERVAL = 20;

    private final OvergrownShielderEntity mob;
    private int repathIn;
    private int attackIn;

    public ShielderPursueGoal(OvergrownShielderEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.isBusy()) return false;
        LivingEntity t = mob.getTarget();
        return t != null && t.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        this.repathIn = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getLookControl().setLookAt(t, 30.0F, 30.0F);
        if (--this.repathIn <= 0) {
            this.repathIn = REPATH_TICKS;
            mob.getNavigation().moveTo(t, SPEED);
        }
        if (this.attackIn > 0) {
            this.attackIn--;
        }
        // Reach: the shielder's own width doubled, plus the target's half width.
        double reach = mob.getBbWidth() * 2.0 + t.getBbWidth() * 0.5;
        if (this.attackIn <= 0 && mob.distanceToSqr(t) <= reach * reach && mob.hasLineOfSight(t)) {
            this.attackIn = ATTACK_INTERVAL;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(t);
        }
    }
}
