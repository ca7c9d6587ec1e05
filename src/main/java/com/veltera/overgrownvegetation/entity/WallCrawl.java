package com.veltera.overgrownvegetation.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Wall and ceiling tests for mobs that crawl along walls.
 */
public final class WallCrawl {
    private WallCrawl() {}

    /**
     * The horizontal side with a solid neighbour at body level that best matches the mob's
     * movement (or its look direction when it is nearly still), or {@code null} if there is
     * no such wall.
     */
    @javax.annotation.Nullable
    public static Direction collidingWallDirection(Mob mob) {
        Vec3 move = mob.getDeltaMovement();
        // Horizontal speed squared below 1.0E-4 (0.01 blocks per tick) counts as standing still,
        // and the look direction is used instead.
        double mx = move.x * move.x + move.z * move.z > 1.0E-4 ? move.x : mob.getLookAngle().x;
        double mz = move.x * move.x + move.z * move.z > 1.0E-4 ? move.z : mob.getLookAngle().z;
        Direction best = null;
        // Starts below any dot a unit look vector can give, so a lone wall is picked even if it
        // lies behind.
        double bestDot = -2.0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (!hasSolidNeighbor(mob, d)) continue;
            double dot = d.getStepX() * mx + d.getStepZ() * mz;
            // On equal dots the first side in Plane.HORIZONTAL order is kept.
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    /**
     * True if a block that blocks motion sits beside {@code mob} in {@code dir} within its body
     * height (at least two blocks).
     */
    public static boolean hasSolidNeighbor(Mob mob, Direction dir) {
        BlockPos base = mob.blockPosition();
        // At least two blocks; a 2.7-block body checks three.
        int span = Math.max(2, Mth.ceil(mob.getBbHeight()));
        for (int dy = 0; dy < span; dy++) {
            if (mob.level().getBlockState(base.above(dy).relative(dir)).blocksMotion()) return true;
        }
        return false;
    }

    /**
     * True if the block {@code reach} above the mob's head blocks motion.
     */
    public static boolean ceilingWithin(Mob mob, double reach) {
        double headY = mob.getY() + mob.getBbHeight();
        // containing floors the point into the block it falls in.
        BlockPos above = BlockPos.containing(mob.getX(), headY + reach, mob.getZ());
        return mob.level().getBlockState(above).blocksMotion();
    }
}
