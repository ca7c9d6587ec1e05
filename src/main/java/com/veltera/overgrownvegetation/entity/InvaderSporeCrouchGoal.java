/*
 * Crouches an idle invader in place and spreads spore corruption around it through a
 * SporeSpreadSession. The goal can start only after its cooldown tick, outside a swarm, with no
 * living target, in action state 0, on ground, out of water, and when
 * SporeSpreadSession.onCorruptedGround reports false. start creates the session, stops navigation
 * and sets action state 3. tick advances the session on the server each tick, and stop finishes it
 * and schedules the next attempt.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * An idle invader outside a swarm periodically crouches and spreads spore corruption around it,
 * stopping when it gets a living target, enters water, or the spread is exhausted.
 */
public class InvaderSporeCrouchGoal extends Goal {

    private final AbstractOvergrownInvaderEntity mob;
    private SporeSpreadSession session;
    private int nextTime;

    public InvaderSporeCrouchGoal(AbstractOvergrownInvaderEntity mob) {
        this.mob = mob;
        // Holding MOVE, LOOK and JUMP keeps other goals that need these flags from running during
        // the crouch.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        // Stagger the first crouch so invaders do not all start at once.
        this.nextTime = mob.f_19797_ + mob.getRandom().nextInt(600);
    }

    @Override
    public boolean canUse() {
        if (mob.f_19797_ < nextTime) {
            return false;
        }
        if (SwarmMember.isInSwarm(mob)) {
            return false;
        }
        if (mob.getTarget() != null && mob.getTarget().isAlive()) {
            return false;
        }
        // Only from the idle action state.
        if (mob.getActionState() != 0) {
            return false;
        }
        if (!mob.onGround() || mob.isInWater()) {
            return false;
        }
        // Already standing on corrupted ground.
        return !SporeSpreadSession.onCorruptedGround(mob);
    }

    @Override
    public boolean canContinueToUse() {
        // A null session does not end the goal by itself; only exhaustion, a living target or
        // water does.
        return (session == null || !session.isExhausted())
                && (mob.getTarget() == null || !mob.getTarget().isAlive())
                && !mob.isInWater();
    }

    @Override
    public void start() {
        session = new SporeSpreadSession(mob, mob.sporeCorruptionRadius(), SporeSpreadSession.Style.CROUCH);
        mob.getNavigation().stop();
        mob.setActionState(3);
        if (mob.level() instanceof ServerLevel level) {
            session.begin(level);
        }
    }

    @Override
    public void stop() {
        int base = OvergrownVegetationConfig.COMMON.invaderSporeIntervalTicks.get();
        // With base 400 the next attempt falls 400 + [0,199] − 100, so 300 to 499 ticks later;
        // Math.max(1, …) keeps nextInt's bound positive when base is 0 or 1.
        this.nextTime = this.mob.f_19797_ + base
                + this.mob.getRandom().nextInt(Math.max(1, base / 2)) - base / 4;
        // The state is reset only if it is still 3, so a state set by other code is left alone.
        if (mob.getActionState() == 3) {
            mob.setActionState(0);
        }
        if (session != null && mob.level() instanceof ServerLevel level) {
            session.finish(level);
        }
        session = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (session == null) {
            return;
        }
        if (mob.level() instanceof ServerLevel level) {
            session.tick(level);
        }
    }
}
