// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.targeting.TargetingConditions (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0;
    private Predicate<LivingEntity> selector;
    private boolean checkLineOfSight = true;

    private TargetingConditions(boolean combat) { this.isCombat = combat; }
    public static TargetingConditions forCombat() { return new TargetingConditions(true); }
    public static TargetingConditions m_148352_() { return forCombat(); }
    public static TargetingConditions forNonCombat() { return new TargetingConditions(false); }
    public static TargetingConditions m_148353_() { return forNonCombat(); }
    public TargetingConditions range(double r) { this.range = r; return this; }
    public TargetingConditions m_26883_(double r) { return range(r); }
    public TargetingConditions selector(Predicate<LivingEntity> s) { this.selector = s; return this; }
    public TargetingConditions m_26888_(Predicate<LivingEntity> s) { return selector(s); }
    public TargetingConditions ignoreLineOfSight() { this.checkLineOfSight = false; return this; }
    public TargetingConditions m_148355_() { return ignoreLineOfSight(); }
    public boolean test(LivingEntity self, LivingEntity target) {
        if (self == target || target == null || !target.isAlive() || target.isSpectator()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (self != null) {
            if (isCombat && (!self.canAttack(target) || !target.attackable())) return false;
            // Compares against the flat range; the real class scales the range by the target's
            // visibility to self and keeps it at least 2 blocks.
            if (range > 0.0 && self.distanceToSqr(target) > range * range) return false;
            // The real class checks line of sight for non-combat conditions too.
            if (isCombat && checkLineOfSight && self instanceof Mob mob && !mob.getSensing().hasLineOfSight(target)) return false;
        }
        return true;
    }
}
