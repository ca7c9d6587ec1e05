package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Ice that meets corruption melts: into water where water is next to it,
 * otherwise into air. Only loaded positions are consulted.
 */
public final class MeltedIce {

    private MeltedIce() {
    }

    /** Whether the state is in the ice tag. */
    public static boolean isIce(BlockState state) {
        return state.m_204336_(BlockTags.f_13047_);
    }

    /** Water at a loaded position. */
    private static boolean isWaterAt(ServerLevel level, BlockPos pos) {
        // An unloaded neighbour counts as no water, so ice at a loaded edge can melt to air. The
        // guard keeps the lookup from touching unloaded chunks.
        return ChunkEdgeGuard.isLoaded(level, pos)
                && level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
    }

    /**
     * The block ice becomes: water when water lies below, above or beside it,
     * air otherwise.
     */
    public static BlockState stateAt(ServerLevel level, BlockPos pos) {
        // Water above counts here, but corruption above does not count in nextToCorruption.
        if (isWaterAt(level, pos.m_7495_()) || isWaterAt(level, pos.m_7494_())) {
            return Blocks.f_49990_.m_49966_();
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (isWaterAt(level, pos.m_121945_(direction))) {
                return Blocks.f_49990_.m_49966_();
            }
        }
        return Blocks.f_50016_.m_49966_();
    }

    /** Whether the block below or a horizontal neighbour is corrupted or covered. */
    public static boolean nextToCorruption(ServerLevel level, BlockPos pos) {
        if (touchesCorruption(level, pos.m_7495_())) {
            return true;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (touchesCorruption(level, pos.m_121945_(direction))) {
                return true;
            }
        }
        return false;
    }

    private static boolean touchesCorruption(ServerLevel level, BlockPos pos) {
        if (!ChunkEdgeGuard.isLoaded(level, pos)) return false;
        BlockState state = level.m_8055_(pos);
        // Air never counts, even where the layer data marks the position covered.
        if (state.m_60795_()) return false;
        // A covered position counts even if its block is not in the corrupted tag.
        return state.m_204336_(ModTags.CORRUPTED)
                || OvergrownLayerData.isCovered(level, pos);
    }
}
