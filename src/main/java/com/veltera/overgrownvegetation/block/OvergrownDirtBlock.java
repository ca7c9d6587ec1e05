/*
 * Turns this dirt into the default state of OVERGROWN_GRASS_BLOCK when m_213898_ runs, but only if
 * the area is loaded, a roll against the configured chance succeeds and canBecomeGrass agrees. The
 * swap itself runs inside CorruptionDropSuppressor.run.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionDropSuppressor;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class OvergrownDirtBlock extends Block {
    public OvergrownDirtBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Radius 1 keeps the neighbour lookups below inside loaded chunks; an unloaded area just
        // skips this call.
        if (!level.isAreaLoaded(pos, 1)) {
            return;
        }

        double chance = OvergrownVegetationConfig.COMMON.dirtToGrassChance.get();
        // A chance of 0.25 converts on roughly one call in four; 0 or less never converts.
        if (chance <= 0.0D || random.m_188500_() >= chance) {
            return;
        }
        if (!canBecomeGrass(level, pos)) {
            return;
        }

        CorruptionDropSuppressor.run(() -> level.m_46597_(pos, ModBlocks.OVERGROWN_GRASS_BLOCK.get().m_49966_()));
    }

    private static boolean canBecomeGrass(ServerLevel level, BlockPos pos) {
        if (!OvergrownGrassBlock.canStayGrass(level, pos)) {
            return false;
        }

        BlockPos above = pos.m_7494_();
        // A value of 8 or more read from the block above rules conversion out, as does a reading
        // under 4 on the next check.
        if (level.m_8055_(above).m_60819_().m_76186_() >= 8) {
            return false;
        }

        return level.m_46803_(above) >= 4;
    }
}
