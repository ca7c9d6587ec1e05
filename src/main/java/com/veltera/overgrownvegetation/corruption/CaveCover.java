package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Detects cave positions: faces that are dark because they get no sky light,
 * with a rock ceiling ({@link #topRockY}) above the position. Only applies in
 * dimensions with sky light.
 */
public final class CaveCover {
    private CaveCover() {
    }

    /**
     * Consecutive rock cells a column needs for its top rock to count as a
     * ceiling.
     */
    public static final int MIN_ROOF = 3;

    /** Returned by {@link #topRockY} when the column holds no ceiling. */
    public static final int NO_ROCK = Integer.MIN_VALUE;

    /**
     * Bits (by Direction ordinal) of the faces of {@code pos} whose neighbor
     * is not a full opaque block and receives no sky light.
     */
    public static int darkFaces(BlockAndTintGetter level, BlockPos pos) {
        // Bit layout follows Direction ordinals: DOWN 1, UP 2, NORTH 4, SOUTH 8, WEST 16, EAST 32.
        // The result stays within 0..63.
        int faces = 0;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (Direction face : Direction.values()) {
            probe.m_122159_(pos, face);
            BlockState state = level.m_8055_(probe);
            if ((!state.m_60815_() || !state.m_60804_(level, probe))
                    && level.m_45517_(LightLayer.SKY, probe) == 0) {
                faces |= 1 << face.ordinal();
            }
        }
        return faces;
    }

    /**
     * Natural terrain: not air, opaque, solid, without fluid, not tagged
     * {@link ModTags#NOT_CAVE_ROOF} and not part of a tree.
     */
    public static boolean isRock(BlockState state) {
        return !state.m_60795_()
                && state.m_60815_()
                && state.m_280555_()
                && state.m_60819_().m_76178_()
                && !state.m_204336_(ModTags.NOT_CAVE_ROOF)
                && !TreeCanopyGroundFinder.isTreePart(state);
    }

    /**
     * Y of the highest rock cell of {@code (x, z)} that starts a run of at
     * least {@link #MIN_ROOF} rock cells (or a shorter run reaching the world
     * bottom), or {@link #NO_ROCK}. Walks down from the world-surface
     * heightmap; shorter runs are skipped.
     */
    public static int topRockY(LevelReader level, int x, int z) {
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        int floor = level.m_141937_();
        // The world-surface heightmap gives the Y just above the top non-air block, so the walk
        // starts at that block.
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        while (y >= floor) {
            BlockState state = level.m_8055_(probe.m_122178_(x, y, z));
            if (!isRock(state)) {
                y--;
                continue;
            }
            // run is at least 1 here because the cell at y is rock, so the walk always moves down.
            int run = 0;
            while (run < MIN_ROOF && y - run >= floor
                    && isRock(level.m_8055_(probe.m_122178_(x, y - run, z)))) {
                run++;
            }
            // A run cut short by the world bottom still counts as a ceiling.
            if (run >= MIN_ROOF || y - run < floor) {
                return y;
            }
            // This lands on the non-rock cell that ended the run, and the next loop step moves
            // below it. Rock at 70 and 69 with a gap at 68 resumes the search at 67.
            y -= run;
        }
        return NO_ROCK;
    }

    /**
     * Dark faces of {@code pos}, but only when a rock ceiling lies above it;
     * 0 in dimensions without sky light.
     */
    public static int caveFaces(LevelReader level, BlockPos pos) {
        if (!level.m_6042_().f_223549_()) {
            return 0;
        }
        // Faces are checked before the column walk. This cheap test of six neighbors usually lets
        // non-cave positions return early.
        int faces = darkFaces(level, pos);
        if (faces == 0) {
            return 0;
        }
        int ceiling = topRockY(level, pos.m_123341_(), pos.m_123343_());
        // The ceiling must be strictly above the position. Rock at the position's own Y does not
        // count.
        return ceiling != NO_ROCK && ceiling > pos.m_123342_() ? faces : 0;
    }
}
