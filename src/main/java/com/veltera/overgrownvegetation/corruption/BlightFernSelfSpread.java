/*
 * Picks spots on corrupted or overgrown ground in a ring around a finished fern's root and spawns
 * new blight ferns there. spawnNextGeneration applies the config gates (chance, minimum visible
 * states, cap on ferns nearby), rolls a fern count and derives the ring's inner radius, then calls
 * trySpawnOne once per fern. Each attempt picks a random point in the ring and asks
 * findCorruptedGroundSpot for a ground column near it. It then rejects spots that are half in
 * water, blocked, or too close to another fern before spawning through BlightFernPlacement. Every
 * setting is reread from the common config on each call.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Spawns a next generation of blight ferns around a fern that has finished growing. */
public final class BlightFernSelfSpread {
    private BlightFernSelfSpread() {}

    /** Chance-based spawn of new ferns near the outer part of the finished growth radius. */
    public static void spawnNextGeneration(ServerLevel level, BlockPos rootPos, int radius,
            int visibleStates) {
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        double chance = config.blightFernFinishSpawnChance.get();
        // A zero or negative chance turns spreading off before anything else is checked; the roll
        // below passes only when nextDouble is under chance, so a chance of 1.0 or more always
        // passes.
        if (chance <= 0.0) return;
        if (visibleStates < config.blightFernFinishSpawnMinCorrupted.get()) return;
        var random = level.random;
        if (random.nextDouble() >= chance) return;

        int maxNearby = config.blightFernFinishSpawnMaxNearby.get();
        // A cap of zero or less skips the crowding check; otherwise the box is the root block
        // grown by nearbyRadius on every side.
        if (maxNearby > 0) {
            int nearbyRadius = config.blightFernFinishSpawnNearbyRadius.get();
            AABB area = new AABB(rootPos).inflate(nearbyRadius);
            if (level.getEntitiesOfClass(BlightFernEntity.class, area).size() >= maxNearby) return;
        }

        int min = config.blightFernFinishSpawnMinCount.get();
        // max is raised to min when configured lower, so min 2 and max 1 give exactly 2 ferns,
        // while min 1 and max 3 give 1 + nextInt(3), that is 1 to 3.
        int max = Math.max(min, config.blightFernFinishSpawnMaxCount.get());
        int count = max > min ? min + random.nextInt(max - min + 1) : min;
        if (count <= 0) return;

        // The fraction is clamped to [0, 1], and the inner radius is kept between 1 and the
        // finished radius: radius 10 with fraction 0.6 gives round(6.0) = 6, so children land 6 to
        // 10 blocks out, and a fraction of 0 still keeps them off the root column.
        double perimeter = Math.min(Math.max(config.blightFernFinishSpawnPerimeterFraction.get(), 0.0), 1.0);
        int finishedRadius = Math.max(1, radius);
        int minParentDistance = Math.min(finishedRadius, Math.max(1, (int) Math.round(finishedRadius * perimeter)));
        int attempts = config.blightFernFinishSpawnAttempts.get();
        int minFernSeparation = config.blightFernFinishSpawnMinSeparation.get();
        int groundSearch = config.blightFernFinishSpawnCorruptedGroundSearch.get();
        for (int i = 0; i < count; i++) {
            trySpawnOne(level, rootPos, minParentDistance, finishedRadius, attempts, minFernSeparation,
                    groundSearch, random);
        }
    }

    /**
     * Returns true as soon as one child spawns and false after attempts failed tries, so a rolled
     * count of 3 can produce fewer ferns.
     */
    private static boolean trySpawnOne(ServerLevel level, BlockPos rootPos, int minParentDistance,
            int finishedRadius, int attempts, int minFernSeparation, int groundSearch,
            RandomSource random) {
        for (int attempt = 0; attempt < attempts; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Distance within the ring between the two radii; sqrt spreads spawns more evenly over its area.
            int span = finishedRadius - minParentDistance;
            // Example: span 4 with nextDouble 0.25 gives sqrt 0.5, 4 × 0.5 = 2, so distance =
            // minParentDistance + 2.
            int distance = minParentDistance + (span <= 0 ? 0 : (int) Math.round(span * Math.sqrt(random.nextDouble())));
            int x = rootPos.getX() + (int) Math.round(Math.cos(angle) * distance);
            int z = rootPos.getZ() + (int) Math.round(Math.sin(angle) * distance);
            BlockPos spawnPos = findCorruptedGroundSpot(level, x, z, groundSearch);
            if (spawnPos == null) continue;
            var feetFluid = level.getFluidState(spawnPos);
            var headFluid = level.getFluidState(spawnPos.above());
            boolean feetWater = feetFluid.is(FluidTags.WATER);
            boolean headWater = headFluid.is(FluidTags.WATER);
            // Either fully dry or fully submerged.
            if ((feetWater || headWater) && (!feetWater || !headWater)) continue;
            // Both the spawn block and the block above must have empty collision shapes, leaving
            // two open blocks for the fern.
            if (!level.getBlockState(spawnPos).getCollisionShape(level, spawnPos).isEmpty()
                    || !level.getBlockState(spawnPos.above()).getCollisionShape(level, spawnPos.above()).isEmpty()) {
                continue;
            }
            if (minFernSeparation > 0 && hasBlightFernNearby(level, spawnPos, minFernSeparation)) continue;

            // A null result means placement refused this spot, so the loop moves on to another
            // random point.
            var child = BlightFernPlacement.spawn(level, spawnPos, MobSpawnType.MOB_SUMMONED);
            if (child != null) return true;
        }
        return false;
    }

    /** Searches square rings around the column for loaded, solid, corrupted or covered ground. */
    private static @Nullable BlockPos findCorruptedGroundSpot(ServerLevel level, int x, int z, int groundSearch) {
        // Ring 0 is the column itself; each larger ring visits only cells on the square's edge, so
        // nearer columns are found first, and a groundSearch of 0 checks only the column.
        for (int ring = 0; ring <= groundSearch; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int sampleX = x + dx;
                    int sampleZ = z + dz;
                    // Columns in unloaded chunks are skipped, so heights and block states are read
                    // only from loaded chunks.
                    if (!level.hasChunkAt(new BlockPos(sampleX, level.getMinBuildHeight(), sampleZ))) continue;

                    // The lower of the no-leaves and ocean-floor heights, so neither leaves nor water lift the spot.
                    int leaf = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sampleX, sampleZ);
                    int terrain = level.getHeight(Heightmap.Types.OCEAN_FLOOR, sampleX, sampleZ);
                    int surfaceY = Math.min(leaf, terrain);
                    BlockPos ground = new BlockPos(sampleX, surfaceY - 1, sampleZ);
                    BlockState groundState = level.getBlockState(ground);
                    // The ground must block motion as well as being tagged or covered, so a
                    // covered block that does not block motion is rejected.
                    if ((groundState.is(ModTags.CORRUPTED)
                                    || OvergrownLayerData.isCovered(level, ground))
                            && groundState.blocksMotion()) {
                        // Spawn on top of the ground block.
                        return new BlockPos(sampleX, surfaceY, sampleZ);
                    }
                }
            }
        }
        return null;
    }

    private static boolean hasBlightFernNearby(ServerLevel level, BlockPos center, int radius) {
        // The box is square, so the separation is measured along each axis rather than as a
        // circle.
        AABB area = new AABB(center).inflate(radius);
        return !level.getEntitiesOfClass(BlightFernEntity.class, area).isEmpty();
    }
}
