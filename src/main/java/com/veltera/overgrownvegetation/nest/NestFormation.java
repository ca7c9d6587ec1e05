package com.veltera.overgrownvegetation.nest;

import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds a nest's block {@linkplain NestLayout.Plan plan} from its origin. Ground is found by the
 * motion-blocking (no leaves) heightmap; the sea floor by the ocean-floor heightmap.
 */
public final class NestFormation {

    /** Queues a nest dig at {@code origin} with a random seed. Returns false if the plan is empty. */
    public static boolean start(ServerLevel level, BlockPos origin) {
        return start(level, origin, level.random.nextLong());
    }

    public static boolean start(ServerLevel level, BlockPos origin, long seed) {
        NestLayout.Plan plan = buildPlan(level, origin, seed);
        // An empty plan is never queued, and the caller sees false.
        if (plan.isEmpty()) {
            return false;
        }
        NestGrowthQueue.enqueue(level, plan, seed);
        return true;
    }

    static NestLayout.Plan buildPlan(ServerLevel level, BlockPos origin, long seed) {
        return NestLayout.build(origin, seed, DesignData.nest(), new NestLayout.Terrain() {
            @Override
            public int surfaceAt(int x, int z) {
                // Ignoring leaves puts the nest on the ground under a canopy rather than on top of
                // it.
                return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            }

            @Override
            public int seabedAt(int x, int z) {
                // Ocean-floor height skips water, giving the first free block above the seabed.
                return level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
            }
        });
    }

    private NestFormation() {
    }
}
