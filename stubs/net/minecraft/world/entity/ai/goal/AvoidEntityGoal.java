// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.AvoidEntityGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/** Runs from the nearest entity of a class within range: slow when far, fast when within seven blocks. */
public class AvoidEntityGoal<T extends LivingEntity> extends Goal {
    protected final PathfinderMob mob;
    private final double walkSpeedModifier, sprintSpeedModifier;
    protected T toAvoid;
    protected final float maxDist;
    protected final Class<T> avoidClass;
    protected final Predicate<LivingEntity> avoidPredicate;

    /**
     * Minecraft passes a filter here that skips creative and spectator players. This stub accepts
     * every entity.
     */
    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoid, float maxDist, double walk, double sprint) { this(mob, avoid, e -> true, maxDist, walk, sprint, e -> true); }
    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoid, float maxDist, double walk, double sprint, Predicate<LivingEntity> predicate) {
        this(mob, avoid, e -> true, maxDist, walk, sprint, predicate);
    }
    public AvoidEntityGoal(PathfinderMob mob, Class<T> avoid, Predicate<LivingEntity> predicate, float maxDist, double walk, double sprint, Predicate<LivingEntity> predicate2) {
        this.mob = mob; this.avoidClass = avoid; this.avoidPredicate = predicate.and(predicate2); this.maxDist = maxDist;
        this.walkSpeedModifier = walk; this.sprintSpeedModifier = sprint;
        setFlags(EnumSet.of(Flag.MOVE));
    }
    @Override public boolean m_8036_() {
        toAvoid = null; double best = maxDist * maxDist;
        // Minecraft also requires line of sight to the entity. This stub checks only the box, the
        // predicate and the distance.
        for (T e : mob.level().getEntitiesOfClass(avoidClass, mob.getBoundingBox().inflate(maxDist, 3.0, maxDist), e -> e != mob && avoidPredicate.test(e))) {
            double d = mob.distanceToSqr(e);
            if (d < best) { best = d; toAvoid = e; }
        }
        if (toAvoid == null) return false;
        Vec3 away = DefaultRandomPos.getPosAway(mob, 16, 7, toAvoid.position());
        if (away == null || toAvoid.distanceToSqr(away.x, away.y, away.z) < toAvoid.distanceToSqr(mob)) return false;
        // Minecraft only builds the path here and starts moving in start(). This stub begins
        // moving during this check.
        return mob.getNavigation().moveTo(away.x, away.y, away.z, walkSpeedModifier);
    }
    @Override public boolean m_8045_() { return !mob.getNavigation().isDone(); }
    @Override public void m_8041_() { toAvoid = null; }
    @Override public void m_8037_() {
        if (toAvoid != null) mob.getNavigation().setSpeedModifier(mob.distanceToSqr(toAvoid) < 49.0 ? sprintSpeedModifier : walkSpeedModifier);
    }
}
