package com.veltera.overgrownvegetation.entity.cling;

import com.veltera.overgrownvegetation.ModTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Occupancy and adhesion geometry for {@link SurfaceGraph}.
 *
 * <p>No path semantics live here: this class only answers "can this cell be occupied?" and
 * "does that face adhere?", reading collision shapes from any {@link BlockGetter}.</p>
 */
public final class ClingRules {

    /** Minimum collision top of the block below for it to count as floor. */
    private static final double FLOOR_MIN_TOP = 0.75;

    /** Highest collision top a cell's own shape may reach for the cell to stay occupiable. */
    private static final double LOW_FLOOR_MAX = 0.5625;

    /**
     * Only static predicates live here, so the class is never instantiated.
     */
    private ClingRules() {}

    /** Clingable foliage: anything in the burrowable-foliage tag. */
    public static boolean isFoliage(BlockState state) {
        return state.m_204336_(ModTags.BURROWABLE_FOLIAGE);
    }

    /** Any non-empty fluid. Never occupiable. */
    public static boolean isWet(BlockState state) {
        return !state.m_60819_().m_76178_();
    }

    /**
     * Whether a cell is body space for the crawler.
     *
     * <p>Fluid, foliage and hazards are never occupiable. A cell with collision is only
     * occupiable when that collision sits on the cell's floor and stays within
     * {@value #LOW_FLOOR_MAX}, and the cell above is neither wet nor solid (foliage above is
     * fine). In every case a cell over a raised support is not occupiable.</p>
     */
    public static boolean canOccupy(BlockGetter level, BlockPos cell) {
        BlockState state = level.m_8055_(cell);
        if (isWet(state) || isFoliage(state) || isHazard(state)) return false;
        VoxelShape shape = state.m_60812_(level, cell);
        if (!shape.m_83281_()) {
            // The shape must begin at the cell's bottom (within 1e-4) and top out at or below
            // LOW_FLOOR_MAX. A 0 to 0.5 shape passes. A 0 to 0.75 shape fails, and so does one
            // starting at 0.25.
            if (shape.m_83288_(Direction.Axis.Y) > 1.0e-4 || shape.m_83297_(Direction.Axis.Y) > LOW_FLOOR_MAX) return false;
            BlockPos above = cell.m_7494_();
            BlockState aboveState = level.m_8055_(above);
            // && binds tighter than ||, so this reads: wet above, or above is non-foliage with
            // collision. Foliage above counts as headroom whatever its shape.
            if (isWet(aboveState) || !isFoliage(aboveState)
                && !aboveState.m_60812_(level, above).m_83281_()) return false;
        }
        // This also applies to empty cells: a support below that reaches above 1.0 into this cell
        // refuses it.
        return !raisedFromBelow(level, cell);
    }

    /** Clingable foliage that is not waterlogged. */
    public static boolean isFoliageCell(BlockGetter level, BlockPos cell) {
        BlockState state = level.m_8055_(cell);
        return isFoliage(state) && !isWet(state);
    }

    /** Blocks the crawler must never occupy. */
    private static boolean isHazard(BlockState state) {
        return state.m_204336_(BlockTags.f_13076_)
            || state.m_60713_(Blocks.f_50685_)
            || state.m_60713_(Blocks.f_50033_)
            || state.m_60713_(Blocks.f_152499_)
            || state.m_60713_(Blocks.f_50450_)
            || state.m_60713_(Blocks.f_50683_)
            || state.m_60713_(Blocks.f_50684_);
    }

    /**
     * Whether the crawler at {@code from} can cling to {@code face}. Downwards this is
     * {@link #hasFloor}; otherwise the neighbor on that side must have collision and not be
     * unclingable, or, on horizontal faces, be an empty cell over a raised support that is
     * not unclingable.
     */
    public static boolean isAnchor(BlockGetter level, BlockPos from, Direction face) {
        if (face == Direction.DOWN) return hasFloor(level, from);
        BlockPos neighbor = from.m_121945_(face);
        BlockState state = level.m_8055_(neighbor);
        // Any neighbor with collision anchors unless it is tagged unclingable. Its shape's size is
        // not checked here.
        if (!state.m_60812_(level, neighbor).m_83281_()) return !state.m_204336_(ModTags.UNCLINGABLE);
        // An empty neighbor only anchors on horizontal faces when the block beneath it pokes up
        // into it. The tag is then checked on that raised block, not on the empty neighbor.
        return face.m_122434_().m_122479_()
            && raisedFromBelow(level, neighbor)
            && !level.m_8055_(neighbor.m_7495_()).m_204336_(ModTags.UNCLINGABLE);
    }

    /**
     * Whether a rig may stand at {@code cell}: the cell itself has collision, the block below
     * reaches at least {@value #FLOOR_MIN_TOP}, or the block below is empty and stands over a
     * raised support.
     */
    public static boolean hasFloor(BlockGetter level, BlockPos cell) {
        // The cell's own collision counts as floor at any height, since canOccupy already limits
        // it to LOW_FLOOR_MAX.
        if (!level.m_8055_(cell).m_60812_(level, cell).m_83281_()) return true;
        BlockPos below = cell.m_7495_();
        VoxelShape ground = level.m_8055_(below).m_60812_(level, below);
        if (!ground.m_83281_() && ground.m_83297_(Direction.Axis.Y) >= FLOOR_MIN_TOP) return true;
        // The support two below reaches into the empty cell below, so the floor lies inside that
        // cell (see floorY's deep case).
        return ground.m_83281_() && raisedFromBelow(level, below);
    }

    /** Whether the block below {@code cell} has a collision shape reaching above its own cell. */
    public static boolean raisedFromBelow(BlockGetter level, BlockPos cell) {
        BlockPos below = cell.m_7495_();
        BlockState support = level.m_8055_(below);
        // A top of exactly 1.0 does not count: the support has to extend past its own block.
        return support.m_60779_() && support.m_60812_(level, below).m_83297_(Direction.Axis.Y) > 1.0;
    }

    /** World Y of the standing floor plane for the supported floor cell (see {@link #hasFloor}). */
    public static double floorY(BlockGetter level, BlockPos cell) {
        VoxelShape own = level.m_8055_(cell).m_60812_(level, cell);
        if (!own.m_83281_()) return cell.m_123342_() + own.m_83297_(Direction.Axis.Y);
        BlockPos below = cell.m_7495_();
        VoxelShape ground = level.m_8055_(below).m_60812_(level, below);
        // The cap keeps the floor within the cell below. A ground top of 1.5 at y=63 gives 64.0,
        // not 64.5.
        if (!ground.m_83281_()) return below.m_123342_() + Math.min(1.0, ground.m_83297_(Direction.Axis.Y));
        BlockPos deep = below.m_7495_();
        VoxelShape deepShape = level.m_8055_(deep).m_60812_(level, deep);
        // Example: a deep support at y=62 with top 1.5 gives 63.5. When nothing has collision
        // within two blocks, the cell's own Y is used.
        return deepShape.m_83281_() ? cell.m_123342_() : deep.m_123342_() + deepShape.m_83297_(Direction.Axis.Y);
    }

    /** The world-space coordinate, along the face's axis, of the plane clung to on {@code face}. */
    public static double facePlane(BlockGetter level, BlockPos cell, Direction face) {
        BlockPos anchor = cell.m_121945_(face);
        VoxelShape anchorShape = level.m_8055_(anchor).m_60812_(level, anchor);
        // As in isAnchor, a horizontal face with an empty neighbor measures the raised support
        // beneath that neighbor.
        if (anchorShape.m_83281_() && face.m_122434_().m_122479_()) anchor = anchor.m_7495_();
        VoxelShape shape = level.m_8055_(anchor).m_60812_(level, anchor);
        Direction.Axis axis = face.m_122434_();
        double origin = switch (axis) { case X -> anchor.m_123341_(); case Y -> anchor.m_123342_(); case Z -> anchor.m_123343_(); };
        // Positive faces use the anchor's near (min) side and negative faces its far (max) side.
        // An EAST face from x=10 with shape 0.25..1 gives 11.25. With no shape it gives the shared
        // boundary, 11.
        if (shape.m_83281_()) return face.m_122421_() == Direction.AxisDirection.POSITIVE ? origin : origin + 1.0;
        return face.m_122421_() == Direction.AxisDirection.POSITIVE
            ? origin + shape.m_83288_(axis)
            : origin + shape.m_83297_(axis);
    }
}
