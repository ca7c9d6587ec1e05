package com.veltera.overgrownvegetation.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Static helpers that move a mob cell by cell over block surfaces. An anchor direction names the
 * side of a cell where the gripped block lies.
 */
public final class SurfaceCrawl {

    /** The surface step: the next cell and the direction that surface lies relative to it. */
    public record Step(BlockPos cell, Direction anchor) {}

    /** Distance difference below which two candidate steps count as tied. */
    private static final double TIE_EPSILON = 1e-6;
    /** How many cells {@link #faceTop} climbs at most. */
    private static final int FACE_SCAN = 24;
    /** How many cells {@link #ceilingEdge} scans in each horizontal direction. */
    private static final int EDGE_SCAN = 8;

    /**
     * One step of surface travel: the next cell plus the face it clings to. The anchor is always
     * re-derived for the new cell rather than carried over from the one it arrived on.
     *
     * @param pos    the current cell
     * @param facing the face the mob currently clings to
     * @param seek   the point the step should bring the mob closer to
     * @param recent recently visited cells, only taken when nothing else is available
     * @return the chosen step, or null when stuck
     */
    @Nullable
    public static Step next(Mob mob, BlockPos pos, Direction facing, Vec3 seek,
                            Collection<BlockPos> recent) {
        // The candidate closest to the seek point wins; on a tie a step that leaves the current
        // cell beats one that stays in place.
        List<Step> fresh = new ArrayList<>(8);
        List<Step> revisit = new ArrayList<>(4);
        for (Direction side : Direction.values()) {
            // Moving into or away from the current face is not a surface step, so only the four
            // sides across it are tried.
            if (side.getAxis() == facing.getAxis()) continue;
            Step step = stepTowards(mob, pos, facing, side);
            if (step == null) continue;
            // Moving back into a recently visited cell is the last resort, however near the seek
            // point it sits.
            if (!step.cell().equals(pos) && recent.contains(step.cell())) revisit.add(step);
            else fresh.add(step);
        }
        // Revisits are considered only when no fresh step exists. The result is null when both
        // lists are empty.
        Step step = closestTo(seek, fresh, pos);
        return step != null ? step : closestTo(seek, revisit, pos);
    }

    @Nullable
    private static Step closestTo(Vec3 seek, List<Step> steps, BlockPos back) {
        Step best = null;
        double bestDist = Double.MAX_VALUE;
        for (Step step : steps) {
            // Squared distance, so TIE_EPSILON is compared against squared values.
            double dist = Vec3.atBottomCenterOf(step.cell()).distanceToSqr(seek);
            boolean tie = best != null
                    && Math.abs(dist - bestDist) < TIE_EPSILON
                    && best.cell().equals(back) && !step.cell().equals(back);
            // A candidate replaces the best only when it is closer by more than TIE_EPSILON, so
            // the first candidate always wins on a plain tie.
            if (dist < bestDist - TIE_EPSILON || best == null || tie) {
                bestDist = dist;
                best = step;
            }
        }
        return best;
    }

    /** The single-cell surface step in one direction. */
    @Nullable
    private static Step stepTowards(Mob mob, BlockPos pos, Direction facing, Direction side) {
        BlockPos over = pos.relative(side);

        if (!canOccupy(mob, over)) {
            // Blocked: stay in place and cling to the blocking side instead, unless that would
            // mean turning straight back away from the current face.
            return side == facing.getOpposite() ? null : new Step(pos, side);
        }
        // Keeping the same face when the next cell still has it gives a straight run along a wall.
        if (isAnchor(mob.level(), over, facing)) return new Step(over, facing);
        Direction reanchor = reanchor(mob, over, facing, side);
        if (reanchor != null) return new Step(over, reanchor);

        // Nothing to hold on to in the next cell: try wrapping around the outer edge of the face.
        if (facing.getAxis() != side.getAxis()) {
            // The cell diagonally around the edge. Clinging to a north wall and moving east, wrap
            // is one east and one north, and its west side is the wall block just passed.
            BlockPos wrap = over.relative(facing);
            Direction grip = side.getOpposite();
            // Never wraps onto a floor grip, so travel upward never turns over the top edge of a
            // wall here.
            if (grip != Direction.DOWN && canOccupy(mob, wrap) && isAnchor(mob.level(), wrap, grip)) {
                return new Step(wrap, grip);
            }
        }
        return null;
    }

    /** Another surface the mob can grip at {@code over}, or null if it offers none. */
    @Nullable
    private static Direction reanchor(Mob mob, BlockPos over, Direction facing, Direction side) {
        Level level = mob.level();
        // Prefer the direction of travel, then the current face, then any other side; the floor
        // comes last.
        if (side != Direction.DOWN && isAnchor(level, over, side)) return side;
        if (isAnchor(level, over, facing)) return facing;
        // Remaining sides are tried in Direction.values() order.
        for (Direction anchor : Direction.values()) {
            if (anchor != Direction.DOWN && anchor != side && anchor != facing
                    && isAnchor(level, over, anchor)) {
                return anchor;
            }
        }
        return isAnchor(level, over, Direction.DOWN) ? Direction.DOWN : null;
    }

    /** The surface face to hang on at a cell: the preferred one if it still exists, else any anchor. */
    @Nullable
    public static Direction findAnchor(Mob mob, BlockPos at, @Nullable Direction preferred) {
        Level level = mob.level();
        if (preferred != null && isAnchor(level, at, preferred)) return preferred;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (isAnchor(level, at, side)) return side;
        }
        return isAnchor(level, at, Direction.UP) ? Direction.UP : null;
    }

    /**
     * The ledge cell above the wall a cell fronts, or null when there is nothing to pull up on —
     * a vertical facing, no wall, or no room above the cell or the ledge.
     */
    @Nullable
    public static BlockPos mantleCell(Mob mob, BlockPos over, Direction facing) {
        // With over at (0,64,0) facing north, the ledge is (0,65,-1). (0,65,0) must also be free
        // so the mob can rise before stepping over.
        if (facing.getAxis() == Direction.Axis.Y || !isAnchor(mob.level(), over, facing)) return null;
        BlockPos ledge = over.relative(facing).above();
        return canOccupy(mob, ledge) && canOccupy(mob, over.above()) ? ledge : null;
    }

    /**
     * The highest cell reachable by climbing straight up while staying anchored on the facing side
     * and unobstructed.
     */
    public static BlockPos faceTop(Mob mob, BlockPos from, Direction facing) {
        Level level = mob.level();
        BlockPos top = from;
        // At most FACE_SCAN cells up. from itself is returned when the cell above already fails.
        for (int i = 0; i < FACE_SCAN; i++) {
            BlockPos up = top.above();
            if (!isAnchor(level, up, facing) || !canOccupy(mob, up)) break;
            top = up;
        }
        return top;
    }

    /**
     * The nearest free cell in a horizontal direction that no longer has a ceiling above it, or
     * null if none is found within the scan range. Candidates are ranked by step count plus a
     * small share of their distance to the target.
     */
    @Nullable
    public static BlockPos ceilingEdge(Mob mob, BlockPos tip, Vec3 toTarget) {
        // toTarget is used as a point. Example cost: a cell 3 steps out and 20 blocks from it
        // costs 3 + 20 × 0.1 = 5.
        Level level = mob.level();
        BlockPos best = null;
        double bestCost = Double.MAX_VALUE;
        for (Direction side : HORIZONTALS) {
            BlockPos cell = tip;
            for (int dist = 1; dist <= EDGE_SCAN; dist++) {
                cell = cell.relative(side);
                // A blocked cell ends that line; nothing beyond a wall is considered.
                if (!canOccupy(mob, cell)) break;
                if (isAnchor(level, cell, Direction.UP)) continue;
                double cost = dist + Vec3.atBottomCenterOf(cell).distanceTo(toTarget) * 0.1;
                if (cost < bestCost) {
                    bestCost = cost;
                    best = cell;
                }
                // Only the first uncovered cell in each direction is a candidate.
                break;
            }
        }
        return best;
    }

    /**
     * Fixed order; since the comparison is strict, on equal cost the earlier direction wins.
     */
    private static final Direction[] HORIZONTALS =
            {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    /**
     * Whether the neighbouring block in the given direction gives grip: it blocks motion, or, for
     * horizontal directions, a tall block below it reaches up into it.
     */
    public static boolean isAnchor(BlockGetter level, BlockPos pos, Direction side) {
        BlockPos neighbour = pos.relative(side);
        if (level.getBlockState(neighbour).blocksMotion()) return true;
        // A block below the neighbour whose collision reaches above 1.0 intrudes into it. This
        // counts only sideways, not for up or down.
        return side.getAxis().isHorizontal() && raisedFromBelow(level, neighbour);
    }

    /**
     * Whether the block below {@code pos} has a collision shape taller than a full block, reaching
     * up into {@code pos}.
     */
    public static boolean raisedFromBelow(BlockGetter level, BlockPos pos) {
        BlockPos under = pos.below();
        BlockState state = level.getBlockState(under);
        // Only shapes flagged as larger than their cell can pass 1.0, so the shape is fetched only
        // for those.
        return state.hasLargeCollisionShape()
                && state.getCollisionShape(level, under).max(Direction.Axis.Y) > 1.0;
    }

    /** Whether a cell offers grip above it or on any horizontal side. */
    public static boolean hasAnyAnchor(BlockGetter level, BlockPos pos) {
        // The floor does not count as an anchor here.
        for (Direction side : ANCHOR_DIRECTIONS) {
            if (isAnchor(level, pos, side)) return true;
        }
        return false;
    }

    private static final Direction[] ANCHOR_DIRECTIONS = {
            Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    public static boolean canOccupy(Mob mob, BlockPos pos) {
        return canOccupy(mob, mob.level(), pos);
    }

    /**
     * Whether the mob's bounding box, slightly shrunk and centred on the bottom of the cell, fits
     * without collision and the cell lies within the build height.
     */
    public static boolean canOccupy(Mob mob, CollisionGetter collision, BlockPos pos) {
        // Minimum build height is inclusive, maximum exclusive.
        if (pos.getY() < mob.level().getMinBuildHeight() || pos.getY() >= mob.level().getMaxBuildHeight()) return false;
        // The 0.02 shrink stops a box touching neighbouring faces from counting as a collision.
        return collision.noCollision(mob, mob.getDimensions(mob.getPose())
                .makeBoundingBox(Vec3.atBottomCenterOf(pos)).deflate(0.02));
    }

    /**
     * Where the mob sits when clinging to a surface: hanging from the top of the cell for a
     * ceiling, on the floor for the ground, and pushed flush against a wall otherwise.
     */
    public static Vec3 clingPoint(Mob mob, BlockPos surface, Direction side) {
        Vec3 base = Vec3.atBottomCenterOf(surface);
        if (side == Direction.UP) {
            // The top of the box meets the top of the cell. A height of 0.6 at y 70 gives 70.4.
            return new Vec3(base.x, surface.getY() + 1.0 - mob.getBbHeight(),
                    base.z);
        }
        if (side == Direction.DOWN) return base;
        // With a width of 0.6 the offset is 0.2, so the box edge sits on the wall face at 0.5 from
        // the centre.
        double offset = 0.5 - mob.getBbWidth() * 0.5;
        return new Vec3(base.x + side.getStepX() * offset, base.y,
                base.z + side.getStepZ() * offset);
    }

    private SurfaceCrawl() {}
}
