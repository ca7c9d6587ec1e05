/*
 * A grass-like block that runs its own random tick. If canStayGrass fails at its position, it
 * reverts to OVERGROWN_DIRT. Otherwise, when the level is bright enough above it, it makes four
 * random attempts to turn nearby OVERGROWN_DIRT into itself. canSpreadTo adds a fluid check and a
 * lower light threshold on top of canStayGrass. Each conversion runs inside
 * CorruptionDropSuppressor.run.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.corruption.CorruptionDropSuppressor;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;

public class OvergrownGrassBlock extends Block {
    public OvergrownGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public void m_213898_(BlockState state, ServerLevel world, BlockPos pos, RandomSource random) {
        // Reverts in place when the block above no longer lets grass stay.
        if (!canStayGrass(world, pos)) {
            world.m_46597_(pos, ModBlocks.OVERGROWN_DIRT.get().m_49966_());
        } else if (world.m_46803_(pos.m_7494_()) >= 9) {
            // Radius 3 covers every offset drawn below: up to 1 sideways and from 3 down to 1 up.
            if (world.isAreaLoaded(pos, 3)) {
                BlockState corrupted = this.m_49966_();
                Block targetDirt = ModBlocks.OVERGROWN_DIRT.get();

                for (int i = 0; i < 4; i++) {
                    // The x and z offsets span -1..1, and y spans -3..1. For example, draws of 2,
                    // 0 and 1 give the offset (1, -3, 0).
                    BlockPos target = pos.m_7918_(random.m_188503_(3) - 1, random.m_188503_(5) - 3, random.m_188503_(3) - 1);
                    // Only OVERGROWN_DIRT is converted, and only where grass could then stay and
                    // spread.
                    if (world.m_8055_(target).m_60713_(targetDirt) && canSpreadTo(world, target)) {
                        CorruptionDropSuppressor.run(() -> world.m_46597_(target, corrupted));
                    }
                }
            }
        }
    }

    /**
     * Passes when grass could stay at pos, the fluid above reports an m_76186_ value under 8, and
     * m_46803_ above is at least 4.
     */
    private static boolean canSpreadTo(ServerLevel world, BlockPos pos) {
        if (!canStayGrass(world, pos)) {
            return false;
        } else {
            BlockPos above = pos.m_7494_();
            return world.m_8055_(above).m_60819_().m_76186_() >= 8 ? false : world.m_46803_(above) >= 4;
        }
    }

    /**
     * Returns true at once when the block above is Blocks.f_50125_ with SnowLayerBlock.f_56581_ at
     * 1. Returns false when the fluid above reports 8. Otherwise it uses the LightEngine test
     * below.
     */
    public static boolean canStayGrass(LevelReader world, BlockPos pos) {
        BlockPos above = pos.m_7494_();
        BlockState aboveState = world.m_8055_(above);
        if (aboveState.m_60713_(Blocks.f_50125_) && aboveState.m_61143_(SnowLayerBlock.f_56581_) == 1) {
            return true;
        } else if (aboveState.m_60819_().m_76186_() == 8) {
            return false;
        } else {
            // Uses the default grass state instead of the state at pos, so canSpreadTo gets the
            // grass answer even while pos still holds dirt.
            int i = LightEngine.m_284282_(
                    world, ModBlocks.OVERGROWN_GRASS_BLOCK.get().m_49966_(), pos, aboveState, above, Direction.UP, aboveState.m_60739_(world, above)
            );
            return i < world.m_7469_();
        }
    }
}
