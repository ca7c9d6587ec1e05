package com.veltera.overgrownvegetation.entity.cling;

import java.util.Iterator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;

import org.jetbrains.annotations.Nullable;

/**
 * Edge generation: every valid transition out of a {@link SurfaceNode}.
 *
 * <p>Transitions are produced by looking at the face-neighborhood around the cell:</p>
 * <ul>
 *   <li>{@link Kind#PLANE} - same face on a neighbor cell.</li>
 *   <li>{@link Kind#INNER} - perpendicular turn on the SAME cell.</li>
 *   <li>{@link Kind#OUTER} - across a convex corner, around an edge.</li>
 *   <li>{@link Kind#SWITCH} - move to a neighbor cell and cling to another face there.</li>
 *   <li>{@link Kind#STEP_UP} - floor continuity over a one-block riser onto the surface above.</li>
 *   <li>{@link Kind#DROP} - a fall of up to {@link #MAX_DROP} blocks off a floor edge.</li>
 *   <li>{@link Kind#FOLIAGE} - into, through or out of clingable foliage.</li>
 * </ul>
 *
 * Cell occupancy/adhesion predicates live in {@link ClingRules}.
 *
 * <p>This class is pure: it only reads the given {@link BlockGetter}.</p>
 */
public final class SurfaceGraph {

    /** Same-plane slide. */
    static final double COST_PLANE = 1.0;
    /** Inner corner: turn in place, the gentlest transition. */
    static final double COST_INNER = 0.8;
    /** Outer corner: real travel plus a rounding move. */
    static final double COST_OUTER = 2.0;
    /** Face-to-face switch on a neighbor cell. */
    static final double COST_SWITCH = 1.4;
    /** Stepping up a one-block riser onto the floor above. */
    static final double COST_STEP = 1.5;

    /** Entering clingable foliage. */
    static final double COST_FOLIAGE = 1.6;
    /** Stepping off foliage onto a face in an adjacent cell. */
    static final double COST_FOLIAGE_EXIT = 1.2;
    /** Deepest fall considered for a {@link Kind#DROP}. */
    static final int MAX_DROP = 3;

    /**
     * START is never emitted by expand; the pathfinder uses it to tag the first step.
     */
    public enum Kind {
        START, PLANE, INNER, OUTER, SWITCH, STEP_UP, DROP, FOLIAGE;

        /** Both ends walk on a supported floor and the move is a walking one. */
        public boolean walksOnFloor(SurfaceNode from, SurfaceNode to) {
            // INNER, OUTER, FOLIAGE and START are never walking moves, even when both ends are
            // floor nodes.
            return from.isFloor() && to.isFloor()
                && (this == PLANE || this == STEP_UP || this == DROP || this == SWITCH);
        }
    }

    @FunctionalInterface
    public interface Sink {
        /**
         * @param to    destination node
         * @param kind  transition kind
         * @param via   the intermediate cell passed on outer corners and drops; {@code null}
         *              otherwise
         * @param cost  search cost of the transition
         */
        void accept(SurfaceNode to, Kind kind, @Nullable BlockPos via, double cost);
    }

    /**
     * Cached because values() returns a fresh array on every call.
     */
    private static final Direction[] ALL = Direction.values();

    private SurfaceGraph() {}

    public static void expand(BlockGetter level, SurfaceNode from, Sink sink) {
        // Foliage nodes have no face (face() is null), so they must branch off before f is read.
        if (from.isFoliage()) {
            expandFoliage(level, from, sink);
            return;
        }
        Direction f = from.face();
        BlockPos c = from.cell();

        // Foliage directly on the clung side.
        BlockPos intoFoliage = c.m_121945_(f);
        // Foliage on the clung side is entered without any occupancy check.
        if (ClingRules.isFoliageCell(level, intoFoliage)) {
            sink.accept(SurfaceNode.foliage(intoFoliage), Kind.FOLIAGE, null, COST_FOLIAGE);
        }

        for (Direction d : ALL) {
            // Only perpendicular directions are tried. The clung side was handled above, and the
            // opposite side would leave the surface.
            if (d.m_122434_() == f.m_122434_()) continue;

            BlockPos n = c.m_121945_(d);
            // Foliage in direction d takes the place of every other edge in that direction.
            if (ClingRules.isFoliageCell(level, n)) {
                sink.accept(SurfaceNode.foliage(n), Kind.FOLIAGE, null, COST_FOLIAGE);
                continue;
            }
            if (!ClingRules.canOccupy(level, n)) {
                if (ClingRules.isAnchor(level, c, d)) {
                    // INNER: turn the corner without moving.
                    sink.accept(SurfaceNode.of(c, d), Kind.INNER, null, COST_INNER);
                }
                // Riser step: climb onto the floor above the blocked neighbor when there is headroom.
                if (f == Direction.DOWN && d.m_122434_().m_122479_()) {
                    BlockPos cPrime = n.m_7494_();
                    // The climb passes through the space above c, so that space must be free as
                    // well as the landing cell.
                    if (ClingRules.canOccupy(level, cPrime) && ClingRules.hasFloor(level, cPrime)
                        && ClingRules.canOccupy(level, c.m_7494_())) {
                        sink.accept(SurfaceNode.of(cPrime, Direction.DOWN), Kind.STEP_UP, null, COST_STEP);
                    }
                }
                continue;
            }

            // Neighbor cell N is occupiable.
            if (ClingRules.isAnchor(level, n, f)) {
                // PLANE: N offers the same face.
                sink.accept(SurfaceNode.of(n, f), Kind.PLANE, null, COST_PLANE);
                // A PLANE edge rules out OUTER, SWITCH and DROP for this direction.
                continue;
            }

            // Outer corner: N has no f-face, so try rounding the edge into the cell past it.
            BlockPos m = n.m_121945_(f);
            // Example: on a floor (f=DOWN) moving east into an unsupported N, m is the cell below
            // N. The crawler then clings WEST, back onto the block it was standing on.
            Direction dd = d.m_122424_();
            if (ClingRules.canOccupy(level, m) && ClingRules.isAnchor(level, m, dd)) {
                sink.accept(SurfaceNode.of(m, dd), Kind.OUTER, n, COST_OUTER);
            }
            // SWITCH: any other face N can cling to.
            for (Direction dp : ALL) {
                // f already failed for N, and dd faces back toward c, the cell being left.
                if (dp == f || dp == dd) continue;
                if (ClingRules.isAnchor(level, n, dp)) {
                    sink.accept(SurfaceNode.of(n, dp), Kind.SWITCH, null, COST_SWITCH);
                }
            }
            // DROP: fall down from N through occupiable cells to the first one with a floor.
            if (f == Direction.DOWN && d.m_122434_().m_122479_()) {
                BlockPos p = n;
                // The first cell tried is the one below N (i=1). The cost is 1.5, 2.0 or 2.5 by
                // depth, and any landing deeper than MAX_DROP gives no edge.
                for (int i = 1; i <= MAX_DROP; i++) {
                    p = p.m_7495_();
                    if (!ClingRules.canOccupy(level, p)) break;
                    if (ClingRules.hasFloor(level, p)) {
                        sink.accept(SurfaceNode.of(p, Direction.DOWN), Kind.DROP, n, COST_PLANE + 0.5 * i);
                        break;
                    }
                }
            }
        }
    }

    /** Movement from a foliage cell: into neighboring foliage, or onto any face of an occupiable neighbor. */
    private static void expandFoliage(BlockGetter level, SurfaceNode from, Sink sink) {
        BlockPos cell = from.cell();
        // All six directions are tried, vertical ones included, since a foliage node has no clung
        // axis to skip.
        for (Direction d : ALL) {
            BlockPos p = cell.m_121945_(d);
            if (ClingRules.isFoliageCell(level, p)) {
                sink.accept(SurfaceNode.foliage(p), Kind.FOLIAGE, null, COST_FOLIAGE);
            } else if (ClingRules.canOccupy(level, p)) {
                // One exit edge is emitted for every face the neighbor can anchor, so a cell may
                // appear several times.
                for (Direction f : ALL) {
                    if (ClingRules.isAnchor(level, p, f)) {
                        sink.accept(SurfaceNode.of(p, f), Kind.FOLIAGE, null, COST_FOLIAGE_EXIT);
                    }
                }
            }
        }
    }

    /** The surface node at {@code cell}: the preferred face first, then floor, walls and ceiling. */
    @Nullable
    public static SurfaceNode nodeAt(BlockGetter level, BlockPos cell, @Nullable Direction preferredFace) {
        // Foliage wins over any preferred face.
        if (ClingRules.isFoliageCell(level, cell)) return SurfaceNode.foliage(cell);
        if (!ClingRules.canOccupy(level, cell)) return null;
        if (preferredFace != null && ClingRules.isAnchor(level, cell, preferredFace)) return SurfaceNode.of(cell, preferredFace);
        if (ClingRules.isAnchor(level, cell, Direction.DOWN)) return SurfaceNode.of(cell, Direction.DOWN);
        // The first horizontal face in the HORIZONTAL iteration order wins.
        for (Iterator<Direction> it = Direction.Plane.HORIZONTAL.iterator(); it.hasNext();) {
            Direction d = it.next();
            if (ClingRules.isAnchor(level, cell, d)) return SurfaceNode.of(cell, d);
        }
        if (ClingRules.isAnchor(level, cell, Direction.UP)) return SurfaceNode.of(cell, Direction.UP);
        // Null also when the cell is occupiable but offers nothing to cling to.
        return null;
    }
}
