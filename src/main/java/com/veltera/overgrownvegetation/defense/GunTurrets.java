package com.veltera.overgrownvegetation.defense;

import com.veltera.overgrownvegetation.block.GunTurretBlock;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side registry of the working gun turrets in each level, keyed by dimension.
 *
 * <p>The set only locates candidates; callers that need to verify a candidate at use time should
 * still call {@link #isWorking} rather than trusting the set blindly.
 */
public final class GunTurrets {
    /**
     * Per-dimension sets are concurrent key sets, so a scan can run while sync adds or removes
     * entries without throwing ConcurrentModificationException.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> WORKING = new ConcurrentHashMap<>();

    public static void sync(final Level level, final BlockPos pos, final BlockState state) {
        if (GunTurretBlock.isWorking(state)) {
            // Stored immutable because a caller may pass a MutableBlockPos; if it changed after
            // insertion, its hash would no longer match its slot in the set.
            WORKING.computeIfAbsent(level.dimension(), ignored -> ConcurrentHashMap.newKeySet()).add(pos.immutable());
        } else {
            unregister(level, pos);
        }
    }

    public static void unregister(final Level level, final BlockPos pos) {
        final Set<BlockPos> positions = WORKING.get(level.dimension());
        if (positions != null) {
            positions.remove(pos);
        }
    }

    public static void clearAll() {
        WORKING.clear();
    }

    /** The nearest registered working gun turret's {@link BlockPos} within {@code radius} of
     * {@code center}, or null if none is registered in range. A locator, not a vouch for the
     * block being intact: re-verify liveness with {@link #isWorking} at the moment of use. */
    @Nullable
    public static BlockPos nearestWorking(final Level level, final Vec3 center, final double radius) {
        final Set<BlockPos> positions = WORKING.get(level.dimension());
        if (positions == null || positions.isEmpty() || radius <= 0.0) {
            return null;
        }
        BlockPos nearest = null;
        // Starting at radius squared means only turrets within radius can win. The comparison is
        // <=, so a turret exactly on the radius counts, and among equidistant turrets the last one
        // in iteration order wins.
        double bestSq = radius * radius;
        for (final BlockPos pos : positions) {
            // Measured to the block center. A turret at (0,0,0) seen from the origin is 0.75 away
            // squared.
            final double distance = center.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (distance <= bestSq) {
                bestSq = distance;
                nearest = pos;
            }
        }
        return nearest;
    }

    /** Whether the block at {@code pos} currently reads as a working gun turret, reading the
     * block state itself rather than the registry -- the registry only locates candidates, it
     * doesn't substitute for this. */
    public static boolean isWorking(final Level level, final BlockPos pos) {
        return GunTurretBlock.isWorking(level.getBlockState(pos));
    }

    /**
     * Overgrows the registered working gun turrets within {@code radius} of {@code center}, each
     * with probability {@code chance}, skipping those that {@link SporeDeviceData#protectsFromCorruption}
     * shields. Stale registry entries found along the way are dropped. Returns how many were
     * corrupted.
     */
    public static int corruptNear(final ServerLevel level, final Vec3 center, final double radius,
                                  final double chance, final RandomSource random) {
        if (CorruptionSwitch.isOff()) {
            return 0;
        }
        final Set<BlockPos> positions = WORKING.get(level.dimension());
        if (positions == null || positions.isEmpty() || radius <= 0.0 || chance <= 0.0) {
            return 0;
        }
        final double bestSq = radius * radius;
        // Candidates are collected before any block is changed, so unregistering stale entries
        // never alters the set while it is being walked.
        final List<BlockPos> nearby = new ArrayList<>();
        for (final BlockPos pos : positions) {
            if (center.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= bestSq) {
                nearby.add(pos);
            }
        }
        int corrupted = 0;
        for (final BlockPos pos : nearby) {
            final BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof GunTurretBlock turret) {
                if (SporeDeviceData.protectsFromCorruption(level, pos)) {
                    continue;
                }
                // A chance of 1.0 or more skips the random draw, so a certain hit consumes no
                // random value.
                if (chance >= 1.0 || random.nextDouble() < chance) {
                    turret.setOvergrown(level, pos, state, true);
                    corrupted++;
                }
            } else {
                // Registry entry for a block that is no longer a gun turret.
                unregister(level, pos);
            }
        }
        return corrupted;
    }

    private GunTurrets() {
    }
}
