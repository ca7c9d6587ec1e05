package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Spore-spreading for the shielder: it stands still and runs a {@link SporeSpreadSession} that
 * corrupts the ground around it. Starts only when the shielder has no living target, is not part
 * of a swarm, and stands on dry ground that is not already corrupted. A target or an exhausted
 * session ends it; a jittered cooldown from the config gates the next one.
 */
public class ShielderSporeGoal extends Goal {

    private final OvergrownShielderEntity mob;
    private SporeSpreadSession session;
    private int nextAllowedTick;

    public ShielderSporeGoal(OvergrownShielderEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP)); // JUMP: no jumping while planted
    }

    @Override
    public boolean canUse() {
        // The cooldown gate is set in stop(); it starts at 0, so the first spread needs no wait.
        if (mob.isBusy() || mob.f_19797_ < nextAllowedTick) return false;
        if (SwarmMember.isInSwarm(mob)) return false; // swarm members don't spread spores
        LivingEntity target = mob.getTarget();
        if (target != null && target.isAlive()) return false; // fight first, plant later
        // Requires standing on ground that is neither water nor already corrupted.
        return mob.onGround() && !mob.isInWater() && !SporeSpreadSession.onCorruptedGround(mob);
    }

    @Override
    public boolean canContinueToUse() {
        // Action state 5: spreading spores.
        if (mob.getActionState() != 5) return false;
        LivingEntity target = mob.getTarget();
        if (target != null && target.isAlive()) return false; // a target ends the spreading
        // Stops if there is no session or once the session reports it is exhausted.
        return session != null && !session.isExhausted();
    }

    @Override
    public void start() {
        mob.setActionState(5);
        mob.getNavigation().stop();
        // Each start builds a fresh session; stop() discards it.
        session = new SporeSpreadSession(mob, mob.sporeCorruptionRadius(),
                SporeSpreadSession.Style.SIT);
        if (mob.level() instanceof ServerLevel serverLevel) {
            // The session is only begun and ticked on the server.
            session.begin(serverLevel);
        }
    }

    @Override
    public void stop() {
        session = null;
        if (mob.getActionState() == 5) {
            mob.setActionState(0);
        }
        // Configured interval with ±25% jitter.
        int interval = OvergrownVegetationConfig.COMMON.invaderSporeIntervalTicks.get();
        // Jitter is at least 1, so the nextInt bound stays positive even for intervals under 4.
        // Example: interval 1200 gives jitter 300 and a wait of 900 to 1500 ticks.
        int jitter = Math.max(1, interval / 4);
        nextAllowedTick = mob.f_19797_ + interval - jitter + mob.getRandom().nextInt(jitter * 2 + 1);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (session != null && mob.level() instanceof ServerLevel serverLevel) {
            session.tick(serverLevel);
        }
    }
}
