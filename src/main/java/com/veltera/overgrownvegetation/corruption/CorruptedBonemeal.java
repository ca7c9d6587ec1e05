/*
 * Bonemeal on corrupted terrain scans a box around the clicked block and rolls a distance-based
 * chance for each corrupted block with a full top face. Each block that passes gets surface
 * plants, then a leaf clump attempt, and particles show at the clicked block if any block passed.
 * Nothing happens unless growth plants are enabled in the config.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.gear.FungalOre;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bonemeal on corrupted terrain: grows surface plants and leaf clumps around the
 * clicked block.
 */
public final class CorruptedBonemeal {

    /**
     * Gives x and z offsets from -3 to 3; y only spans -1 to 1.
     */
    private static final int RADIUS = 3;

    /**
     * Tries growth on every corrupted block with a full top face in a 7x3x7 box around
     * the clicked block, with a chance that falls off with horizontal distance.
     *
     * @return whether anything was grown
     */
    public static boolean apply(ServerLevel level, BlockPos clickedPos) {
        if (!OvergrownVegetationConfig.COMMON.spawnGrowthPlants.get()) {
            return false;
        }
        RandomSource random = level.f_46441_;
        double growthChance = OvergrownVegetationConfig.COMMON.growthChance.get();

        boolean placed = false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    cursor.m_122178_(clickedPos.m_123341_() + dx, clickedPos.m_123342_() + dy,
                            clickedPos.m_123343_() + dz);
                    // Unloaded cells are skipped rather than read.
                    if (!ChunkEdgeGuard.isLoaded(level, cursor)) {
                        continue;
                    }
                    BlockState state = level.m_8055_(cursor);
                    if (state.m_204336_(ModTags.CORRUPTED) && state.m_60838_(level, cursor)) {
                        // Chance tiers by horizontal distance, e.g. (1,1) gives 1.41, always
                        // grows; (2,1) gives 2.24, 60%; (3,0) gives 3.0, 25%.
                        double chance = Math.sqrt(dx * dx + dz * dz) <= 1.5 ? 1.0
                                : Math.sqrt(dx * dx + dz * dz) <= 2.5 ? 0.6 : 0.25;
                        if (random.m_188500_() >= chance) {
                            continue;
                        }
                        // The cursor is reused on every iteration, so the growth calls get a fixed
                        // copy of its position.
                        BlockPos origin = cursor.m_7949_();
                        // Fungal ore is suppressed while the plants are placed.
                        FungalOre.suppressed = true;
                        // The finally clears the suppression flag even if growth throws, so later
                        // fungal ore placement is not left blocked.
                        try {
                            CorruptionSpreader.growSurfacePlants(level, origin, state, growthChance);
                        } finally {
                            FungalOre.suppressed = false;
                        }
                        LeafClumpGrowth.tryGrow(level, origin, random);
                        placed = true;
                    }
                }
            }
        }
        if (placed) {
            level.m_8767_(ParticleTypes.f_123748_, clickedPos.m_123341_() + 0.5,
                    clickedPos.m_123342_() + 0.5, clickedPos.m_123343_() + 0.5,
                    15, 0.6, 0.6, 0.6, 0.0);
        }
        // True once any block passed its roll, whether or not the growth calls themselves changed
        // anything.
        return placed;
    }

    private CorruptedBonemeal() {
    }
}
