// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then looks at the nearest entity of a class for a few seconds. */
public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected Entity lookAt;
    protected final float lookDistance;
    private int lookTime;
    protected final float probability;
    protected final Class<? extends LivingEntity> lookAtType;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) { this(mob, type, distance, 0.02F); }
    /**
     * Minecraft also offers a form that keeps the look level.
     */
    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance, float probability) {
        this.mob = mob; this.lookAtType = type; this.lookDistance = distance; this.probability = probability; setFlags(EnumSet.of(Flag.LOOK));
    }
    @Override public boolean m_8036_() {
        if (mob.getRandom().nextFloat() >= probability) return false;
        lookAt = null; double best = lookDistance * lookDistance;
        // Any entity of the type in the box except the mob counts here; Minecraft also filters
        // candidates through non-combat targeting conditions.
        for (LivingEntity e : mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance, 3.0, lookDistance), e -> e != mob)) {
            double d = mob.distanceToSqr(e);
            if (d < best) { best = d; lookAt = e; }
        }
        return lookAt != null;
    }
    @Override public boolean m_8045_() { return lookAt != null && lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance && lookTime > 0; }
    @Override public void m_8056_() { lookTime = adjustedTickDelay(40 + mob.getRandom().nextInt(40)); }
    @Override public void m_8041_() { lookAt = null; }
    @Override public void m_8037_() { if (lookAt.isAlive()) { mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ()); lookTime--; } }
}
