// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ProjectileUtil (plain host stand-in, not the real class).
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() { }
    /** The nearest entity in the box whose (slightly grown) bounds the segment from-to crosses, within maxDistSq. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSq) {
        Level level = shooter.level();
        double best = maxDistSq;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity e : level.getEntities(shooter, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(e.getPickRadius());
            var clip = bb.clip(from, to);
            if (bb.contains(from)) {
                if (best >= 0.0) { hit = e; hitPos = clip.orElse(from); best = 0.0; }
            } else if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                // Minecraft takes an entity with the same root vehicle as the shooter here only
                // while best is 0, and leaves best unchanged; this stub treats such an entity like
                // any other.
                if (d < best || best == 0.0) { hit = e; hitPos = clip.get(); best = d; }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSq) {
        return getEntityHitResult(shooter, from, to, box, filter, maxDistSq);
    }
    /** Level form: the first entity (by distance) the segment crosses. */
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        for (Entity e : level.getEntities(shooter, box, filter)) {
            AABB bb = e.getBoundingBox().inflate(0.3);
            var clip = bb.clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) { best = d; hit = e; }
            }
        }
        return hit == null ? null : new EntityHitResult(hit);
    }
}
