// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.DefaultRandomPos (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.util;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class DefaultRandomPos {
    /**
     * Accepts every try; the real class rejects unstable, restricted, out-of-world or
     * malus-bearing positions.
     */
    public static Vec3 getPos(PathfinderMob mob, int h, int v) { return RandomPos.best(mob, h, v, null, 0, p -> true); }
    public static Vec3 getPosTowards(PathfinderMob mob, int h, int v, Vec3 target, double cone) {
        return RandomPos.best(mob, h, v, target.subtract(mob.getX(), mob.getY(), mob.getZ()), cone, p -> true);
    }
    public static Vec3 m_148412_(PathfinderMob mob, int h, int v, Vec3 target, double cone) { return getPosTowards(mob, h, v, target, cone); }
    public static Vec3 getPosAway(PathfinderMob mob, int h, int v, Vec3 away) {
        return RandomPos.best(mob, h, v, mob.position().subtract(away), Math.PI / 2, p -> true);
    }
    public static Vec3 m_148407_(PathfinderMob mob, int h, int v, Vec3 away) { return getPosAway(mob, h, v, away); }
}
