// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.MeleeAttackGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Chases the target and hits it when within reach, once per 20 ticks. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextAttack;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean follow) {
        this.mob = mob; this.speedModifier = speed; this.followingTargetEvenIfNotSeen = follow; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    /**
     * Minecraft also needs a path to the target or the target within reach.
     */
    @Override public boolean m_8036_() { LivingEntity t = mob.getTarget(); return t != null && t.isAlive(); }
    @Override public boolean m_8045_() {
        LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive()) return false;
        // Minecraft also stops when following outside the home restriction, or against creative or
        // spectator players.
        return followingTargetEvenIfNotSeen || !mob.getNavigation().isDone();
    }
    @Override public void m_8056_() { mob.getNavigation().moveTo(mob.getTarget(), speedModifier); mob.setAggressive(true); ticksUntilNextAttack = 0; }
    @Override public void m_8041_() { mob.setAggressive(false); mob.getNavigation().stop(); }
    @Override public boolean m_183429_() { return true; }
    @Override public void m_8037_() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getLookControl().setLookAt(t, 30.0F, 30.0F);
        if (mob.getNavigation().isDone()) mob.getNavigation().moveTo(t, speedModifier);
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        checkAndPerformAttack(t);
    }
    protected void checkAndPerformAttack(LivingEntity t) {
        if (ticksUntilNextAttack <= 0 && mob.isWithinMeleeAttackRange(t)) {
            ticksUntilNextAttack = adjustedTickDelay(20);
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(t);
        }
    }
}
