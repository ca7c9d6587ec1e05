/*
 * Computes the point a pack leader walks to when leaving. It casts eight horizontal rays from the
 * leader's position, 45 degrees apart, and samples the biome every 16 blocks up to the configured
 * range. It keeps the shortest distance at which any ray first reaches a non-overgrown biome, then
 * pushes that point out by the configured margin. If no ray finds one, the leader walks blind
 * along a heading hashed from its pack bond's UUID, falling back to its own UUID, so every mob
 * sharing a bond UUID gets the same direction.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 虫群出征的方向：从首领位置出发沿 8 个方向探查，
 * 找到最近的「非繁茂植被」群系作为出征方向，走过边界即为离开。
 * 全是繁茂植被或采样无效时，回退到沿固定方向盲走。
 * 固定方向优先取自虫群纽带的 UUID，让整群朝同一方向迁徙。
 */
public final class InvaderPackMarch {

    /**
     * Ray i points at angle i times 45 degrees: i = 0 is +X and i = 2 is +Z.
     */
    private static final int DIRECTIONS = 8;
    /** 沿射线采样的步长 */
    private static final double SAMPLE_STEP = 16.0;
    /** 沿途全是繁茂植被时的最短盲走距离 */
    private static final double BLIND_MARCH = 96.0;

    /** 离开时首选目标：沿最近非繁茂出口外的点；采样全无效则沿固定方向盲走 */
    public static Vec3 exitTarget(Mob leader) {
        Level level = leader.level();
        Vec3 origin = leader.position();
        double range = OvergrownVegetationConfig.COMMON.invaderPackMarchRange.get();
        double margin = OvergrownVegetationConfig.COMMON.invaderPackMarchMargin.get();

        Vec3 bestDir = null;
        double bestDist = Double.MAX_VALUE;
        if (range > 0) {
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int i = 0; i < DIRECTIONS; i++) {
                double angle = i * (Math.PI / 4);
                double dx = Math.cos(angle);
                double dz = Math.sin(angle);
                double d = SAMPLE_STEP;
                // With range 40, samples fall at 16 and 32 only. A range of 0 or below skips the
                // scan, and a range under 16 samples nothing.
                while (d <= range) {
                    cursor.set(Mth.floor(origin.x + dx * d), Mth.floor(origin.y),
                            Mth.floor(origin.z + dz * d));
                    // An unloaded chunk ends this ray with no result, so that direction cannot be
                    // chosen.
                    if (!level.hasChunkAt(cursor)) {
                        break; // 未加载的区块算不出群系
                    }
                    if (!ModBiomes.isOvergrownLike(level.getBiome(cursor))) {
                        // Strict less-than keeps the earlier direction on ties, e.g. two rays that
                        // both exit at 32.
                        if (d < bestDist) {
                            bestDist = d;
                            bestDir = new Vec3(dx, 0, dz);
                        }
                        break; // 该方向真正的出口，更远的群系不算数
                    }
                    d += SAMPLE_STEP;
                }
            }
        }
        if (bestDir != null) {
            // Example: an exit found at 48 with margin 8 gives a target 56 blocks out.
            return origin.add(bestDir.scale(bestDist + margin));
        }
        // The blind distance is at least 96 plus the margin; range 40 with margin 8 gives 104.
        return origin.add(fixedHeading(leader).scale(Math.max(range, BLIND_MARCH) + margin));
    }

    /** 固定的出征方向（水平单位向量） */
    private static Vec3 fixedHeading(Mob leader) {
        UUID id = null;
        if (leader instanceof InvaderPackMember member) {
            id = member.packBond().id();
        }
        if (id == null) {
            id = leader.getUUID();
        }
        // floorMod keeps the degree in 0..359 even when the hash code is negative.
        double angle = Math.floorMod(id.hashCode(), 360) * Mth.DEG_TO_RAD;
        return new Vec3(Math.cos(angle), 0, Math.sin(angle));
    }

    private InvaderPackMarch() {
    }
}
