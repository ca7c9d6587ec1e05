// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.TargetGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final Mob f_26135_;
    protected final boolean mustSee;
    private final boolean mustReach;
    protected LivingEntity targetMob;
    protected int unseenMemoryTicks = 60;

    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }
    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) { this.mob = mob; this.f_26135_ = mob; this.mustSee = mustSee; this.mustReach = mustReach; }

    /** How long the target may stay unseen before it is dropped. */
    public TargetGoal setUnseenMemoryTicks(int ticks) { this.unseenMemoryTicks = ticks; return this; }
    protected double getFollowDistance() { return m_7623_(); }
    protected double m_7623_() { return mob.getAttribute(Attributes.FOLLOW_RANGE) == null ? 16.0 : mob.getAttributeValue(Attributes.FOLLOW_RANGE); }
    /**
     * Only the attack check and follow distance apply here; Minecraft also ends on a shared team,
     * an invulnerable player and, with mustSee, a target unseen past unseenMemoryTicks.
     */
    @Override public boolean m_8045_() {
        LivingEntity t = mob.getTarget();
        if (t == null) t = targetMob;
        if (t == null || !mob.canAttack(t)) return false;
        double d = getFollowDistance();
        if (mob.distanceToSqr(t) > d * d) return false;
        mob.setTarget(t);
        return true;
    }
    @Override public void m_8056_() { }
    @Override public void m_8041_() { mob.setTarget(null); targetMob = null; }
    protected boolean canAttack(LivingEntity t, net.minecraft.world.entity.ai.targeting.TargetingConditions c) {
        return t != null && c.test(mob, t);
    }
}
