// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.util.RandomPos (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.util;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random target positions around a mob: the best-scoring of ten tries. */
public class RandomPos {
    /** A random offset within the ranges; with a direction, within a cone of that direction. */
    static BlockPos offset(RandomSource random, int h, int v, Vec3 dir, double cone) {
        if (dir == null) {
            return new BlockPos(random.nextInt(2 * h + 1) - h, random.nextInt(2 * v + 1) - v, random.nextInt(2 * h + 1) - h);
        }
        double angle = Math.atan2(dir.z, dir.x) - Math.PI / 2 + (2 * random.nextFloat() - 1) * cone;
        double dist = Math.sqrt(random.nextDouble()) * Math.sqrt(2.0) * h;
        double x = -dist * Math.sin(angle), z = dist * Math.cos(angle);
        if (Math.abs(x) > h || Math.abs(z) > h) return null;
        return BlockPos.containing(x, random.nextInt(2 * v + 1) - v, z);
    }
    static Vec3 best(PathfinderMob mob, int h, int v, Vec3 dir, double cone, Predicate<BlockPos> ok) {
        BlockPos bestPos = null;
        float bestScore = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 10; i++) {
            BlockPos off = offset(mob.getRandom(), h, v, dir, cone);
            if (off == null) continue;
            BlockPos p = mob.blockPosition().offset(off.getX(), off.getY(), off.getZ());
            if (!ok.test(p)) continue;
            float score = mob.getWalkTargetValue(p);
            if (score > bestScore) { bestScore = score; bestPos = p; }
        }
        return bestPos == null ? null : Vec3.atBottomCenterOf(bestPos);
    }
}
