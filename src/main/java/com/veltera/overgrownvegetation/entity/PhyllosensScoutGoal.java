/*
 * Wraps PhyllosensScoutAction in a vanilla Goal so the mob's goal selector starts, ticks and stops
 * the scout. canUse requires the mob to be server-side, outside a swarm, idle, on the ground, dry,
 * not recently hurt and allowed by canBeginScout. canContinueToUse ends the scout on water, a
 * recent hit, getPlayerFreeTicks() reaching 0, joining a swarm, or the action's tick count
 * reaching the configured duration. Each lifecycle call forwards to the action only on a
 * ServerLevel.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * 不在群体中、安静足够久时，在地面上开始扎根扫描。
 */
public class PhyllosensScoutGoal extends Goal {

    /** 受击后多久内不扫描（tick）。 */
    private static final int HURT_LOCKOUT = 100;

    private final PhyllosensEntity mob;
    /**
     * A single action instance is reused across scouts; its start resets the counters.
     */
    private final PhyllosensScoutAction action;

    public PhyllosensScoutGoal(PhyllosensEntity mob) {
        this.mob = mob;
        this.action = new PhyllosensScoutAction(mob);
        // Claiming MOVE, LOOK and JUMP keeps other goals that use those flags from running during
        // the scout.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        if (!(this.mob.level() instanceof ServerLevel)) return false;
        if (SwarmMember.isInSwarm(this.mob)) return false;
        if (this.mob.getActionState() != 0) return false;
        return this.mob.onGround() && !this.mob.isInWater()
            && !recentlyHurt()
            && this.mob.canBeginScout();
    }

    @Override
    public boolean canContinueToUse() {
        if (this.mob.isInWater() || recentlyHurt()
            || this.mob.getPlayerFreeTicks() <= 0
            || SwarmMember.isInSwarm(this.mob)) return false;
        // The duration is checked here directly against action.ticks().
        return this.action.ticks()
            < OvergrownVegetationConfig.COMMON
            .phyllosensScoutDurationTicks.get();
    }

    private boolean recentlyHurt() {
        // Example: last hurt at 500 with f_19797_ at 560 gives 60, which is under 100, so scouting
        // stays blocked until 600. With no recorded attacker the lockout never applies.
        return this.mob.getLastHurtByMob() != null
            && this.mob.f_19797_ - this.mob.getLastHurtByMobTimestamp() < HURT_LOCKOUT;
    }

    @Override
    public void start() {
        if (this.mob.level() instanceof ServerLevel level) {
            this.action.start(level);
        }
    }

    @Override
    public void stop() {
        if (this.mob.level() instanceof ServerLevel level) {
            // Always passes false for interrupted.
            this.action.stop(level, false);
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking on every game tick keeps the action's intervals and duration measured in real
        // ticks.
        return true;
    }

    @Override
    public void tick() {
        if (this.mob.level() instanceof ServerLevel level) {
            this.action.tick(level);
        }
    }
}
