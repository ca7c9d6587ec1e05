// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Targets whoever last hurt the mob; optionally alerts nearby mobs of the same kind. */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private int timestamp;
    private boolean alertSameType;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... ignore) { super(mob, true); this.toIgnoreDamage = ignore; setFlags(EnumSet.of(Flag.TARGET)); }
    @Override public boolean m_8036_() {
        LivingEntity by = mob.getLastHurtByMob();
        if (by == null || mob.getLastHurtByMobTimestamp() == timestamp) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isInstance(by)) return false;
        // Minecraft also refuses player attackers under the universal anger game rule.
        return mob.canAttack(by);
    }
    /**
     * The classes passed are ignored; in Minecraft they name mob types that are not alerted.
     */
    public HurtByTargetGoal setAlertOthers(Class<?>... ignore) { alertSameType = true; return this; }
    @Override public void m_8056_() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        if (alertSameType) {
            double d = getFollowDistance();
            for (var other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(d, 10.0, d), e -> e != mob && e.getTarget() == null)) {
                other.setTarget(targetMob);
            }
        }
        super.m_8056_();
    }
}
