/*
 * Picks the block state of a plant to grow on a wall, or null when nothing should grow. placeAt
 * classifies the spot as wet if water is found near it, otherwise as surface or cave by skylight
 * against a configured threshold. Each class then draws one of three candidates using weights from
 * the spread table's wall plant settings. A candidate can itself be null, as moss is when the
 * block above gives no support, so a draw can yield nothing even with positive weights. The chosen
 * state is finally turned to face supportNormal.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.block.WallFormGrowthBlock;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SpreadTable;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Chooses which plant grows on a wall: wet spots first, then skylight
 * decides between surface and cave plants.
 */
public final class WallPlantGrowth {
    public enum Place { SURFACE, WET, CAVE }

    private WallPlantGrowth() {}

    /** Picks a wall plant for the spot, already facing supportNormal. Null
     *  means nothing should grow this attempt. */
    @Nullable
    public static BlockState pick(Level level, BlockPos spot,
            RandomSource random, Direction supportNormal) {
        SpreadTable.WallPlants wall = DesignData.spread().wallPlants();
        // All three candidates are built before pickWeighted draws, so in the surface case the
        // lycopsid form may consume a random value first, even when another plant ends up chosen.
        BlockState picked = switch (placeAt(level, spot, wall)) {
        case SURFACE -> pickWeighted(random,
                wall.surfaceLycopsid(), lycopsid(level, spot, supportNormal,
                        random, wall),
                wall.surfaceMoss(), moss(level, spot, 1),
                wall.surfaceFern(), plain(ModBlocks.WALL_FERN.get()));
        case WET -> pickWeighted(random,
                wall.wetMoss(), moss(level, spot, 0),
                wall.wetFern(), plain(ModBlocks.WALL_FERN.get()),
                wall.wetFernLarge(), plain(ModBlocks.WALL_FERN_LARGE.get()));
        case CAVE -> pickWeighted(random,
                wall.caveMoss(), moss(level, spot, 2),
                wall.caveSporeSacs(), plain(ModBlocks.WALL_SPORE_SACS.get()),
                wall.caveBracket(), plain(ModBlocks.WALL_BRACKET_FUNGUS.get()));
        };
        // Null from the draw passes through untouched; otherwise the facing property is set so the
        // plant points along supportNormal.
        return picked == null ? null
                : picked.m_61124_(HorizontalDirectionalBlock.f_54117_, supportNormal);
    }

    /** Wet spots win; otherwise enough skylight means surface, else cave. */
    public static Place placeAt(Level level, BlockPos spot,
            SpreadTable.WallPlants wall) {
        if (isWet(level, spot, wall.wetRadius())) {
            return Place.WET;
        }
        return level.m_45517_(LightLayer.SKY, spot) >= wall.skyLight()
                ? Place.SURFACE : Place.CAVE;
    }

    private static boolean isWet(Level level, BlockPos spot, int radius) {
        // Quick case: a supporting block directly above with water one block above that counts as
        // wet without scanning.
        BlockPos above = spot.m_7494_();
        if (level.m_8055_(above).m_60783_(level, above, Direction.DOWN)
                && level.m_6425_(above.m_7494_()).m_205070_(FluidTags.f_13131_)) {
            return true;
        }
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // The scan covers two layers below the spot up to one above it; a radius of 2 checks 5 by
        // 5 by 4, or 100, positions, and a negative radius skips the scan.
        for (int dy = -2; dy <= 1; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    probe.m_122154_(spot, dx, dy, dz);
                    // Positions ChunkEdgeGuard reports as not loaded are skipped before the fluid
                    // lookup.
                    if (ChunkEdgeGuard.isLoaded(level, probe)
                            && level.m_6425_(probe).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Nullable
    private static BlockState plain(Block block) {
        return block.m_49966_();
    }

    @Nullable
    private static BlockState moss(Level level, BlockPos spot, int form) {
        BlockPos above = spot.m_7494_();
        // Hanging moss needs the block above to pass the downward face check; without it the moss
        // candidate is null.
        if (!level.m_8055_(above).m_60783_(level, above, Direction.DOWN)) {
            return null;
        }
        return ModBlocks.HANGING_MOSS.get().m_49966_()
                .m_61124_(WallFormGrowthBlock.FORM, form);
    }

    /** Form 1 when lycopsid floor growth is in front, otherwise clubmoss (2)
     *  by its share, else the default form (0). */
    private static BlockState lycopsid(Level level, BlockPos spot,
            Direction face, RandomSource random, SpreadTable.WallPlants wall) {
        // The floor check comes first and short-circuits, so the clubmoss share is only drawn when
        // no lycopsid floor growth is beside the spot.
        int form = lycopsidFloorInFront(level, spot, face) ? 1
                : random.m_188500_() < wall.clubmossShare() ? 2 : 0;
        return ModBlocks.WALL_LYCOPSID.get().m_49966_()
                .m_61124_(WallFormGrowthBlock.FORM, form);
    }

    public static boolean lycopsidFloorInFront(Level level, BlockPos spot,
            Direction face) {
        BlockPos below = spot.m_7495_();
        // Floor growth only counts when the block below passes the upward face check.
        if (!level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
            return false;
        }
        // Checks the neighbour along face and the two neighbours along the directions turned from
        // face.
        BlockPos flank = spot.m_121945_(face);
        BlockPos right = spot.m_121945_(face.m_122427_());
        BlockPos left = spot.m_121945_(face.m_122428_());
        return isLycopsid(level.m_8055_(flank))
                || isLycopsid(level.m_8055_(right))
                || isLycopsid(level.m_8055_(left));
    }

    private static boolean isLycopsid(BlockState state) {
        return state.m_60713_(ModBlocks.SELAGINELLA.get())
                || state.m_60713_(ModBlocks.CLUBMOSS.get())
                || state.m_60713_(ModBlocks.LYCOPSID_CARPET.get())
                || state.m_60713_(ModBlocks.LYCOPSID_UPRIGHT.get())
                || state.m_60713_(ModBlocks.WALL_LYCOPSID.get());
    }

    @Nullable
    private static BlockState pickWeighted(RandomSource random,
            double firstWeight, @Nullable BlockState first,
            double secondWeight, @Nullable BlockState second,
            double thirdWeight, @Nullable BlockState third) {
        // Negative weights count as zero, so a plant with a weight of zero or less is never
        // chosen.
        double w0 = Math.max(0.0, firstWeight);
        double w1 = Math.max(0.0, secondWeight);
        double w2 = Math.max(0.0, thirdWeight);
        double total = w0 + w1 + w2;
        if (total <= 0.0) return null;
        // With weights 0.5, 0.3 and 0.2, a draw of 0.65 minus 0.5 leaves 0.15, then minus 0.3
        // gives -0.15, so the second candidate is returned.
        double value = random.m_188500_() * total;
        if ((value -= w0) < 0.0) return first;
        if ((value -= w1) < 0.0) return second;
        return third;
    }
}
