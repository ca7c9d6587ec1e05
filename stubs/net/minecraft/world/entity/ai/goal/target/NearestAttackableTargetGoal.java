// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** Every so often targets the nearest entity of a class that passes the conditions. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity target;
    protected TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, 10, mustSee, false, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, Predicate<LivingEntity> selector) { this(mob, type, 10, mustSee, false, selector); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, int interval, boolean mustSee, boolean mustReach, Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach);
        this.targetType = type; this.randomInterval = reducedTickDelay(interval);
        setFlags(EnumSet.of(Flag.TARGET));
        this.targetConditions = TargetingConditions.forCombat().range(getFollowDistance()).selector(selector);
    }
    @Override public boolean m_8036_() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }
    protected net.minecraft.world.phys.AABB getTargetSearchArea(double range) { return m_7255_(range); }
    protected net.minecraft.world.phys.AABB m_7255_(double range) { return mob.getBoundingBox().inflate(range, 4.0, range); }
    protected void findTarget() {
        double range = getFollowDistance();
        target = null; double best = Double.MAX_VALUE;
        for (T e : mob.level().getEntitiesOfClass(targetType, getTargetSearchArea(range), e -> e != mob)) {
            if (!targetConditions.test(mob, e)) continue;
            // Distance is measured from the mob's position; Minecraft's nearest-entity search
            // measures from the mob's eye height.
            double d = mob.distanceToSqr(e);
            if (d < best) { best = d; target = e; }
        }
    }
    @Override public void m_8056_() { mob.setTarget(target); super.m_8056_(); }
    public void setTarget(LivingEntity t) { this.target = t; }
}
