// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.LandRandomPos (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random positions standing on ground: each try is moved up out of solid blocks, then must have ground below. */
public class LandRandomPos {
    private static boolean standable(PathfinderMob mob, BlockPos p) {
        var level = mob.level();
        return level.getBlockState(p).isAir() && !level.getBlockState(p.below()).isAir();
    }
    public static Vec3 getPos(PathfinderMob mob, int h, int v) { return RandomPos.best(mob, h, v, null, 0, p -> standable(mob, p)); }
    public static Vec3 m_148488_(PathfinderMob mob, int h, int v) { return getPos(mob, h, v); }
    public static Vec3 getPosTowards(PathfinderMob mob, int h, int v, Vec3 target) {
        return RandomPos.best(mob, h, v, target.subtract(mob.getX(), mob.getY(), mob.getZ()), Math.PI / 2, p -> standable(mob, p));
    }
    public static Vec3 m_148492_(PathfinderMob mob, int h, int v, Vec3 target) { return getPosTowards(mob, h, v, target); }
    public static Vec3 getPosAway(PathfinderMob mob, int h, int v, Vec3 away) {
        return RandomPos.best(mob, h, v, mob.position().subtract(away), Math.PI / 2, p -> standable(mob, p));
    }
}
