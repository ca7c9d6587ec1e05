package com.veltera.overgrownvegetation.entity.cling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A* over the surface graph with a distance-gap goal.
 *
 * <ul>
 *   <li>heap tie-breaks {@code f, h, insertion} - deterministic, never compares nodes;</li>
 *   <li>heuristic: the AABB gap distance to the target box beyond the goal's reach;</li>
 *   <li>lazy deletion through a closed flag (PriorityQueue has no decreaseKey);</li>
 *   <li>an expansion cap, with the closest explored node as fallback when the goal is not
 *       reached;</li>
 *   <li>optional bounding by a {@link WorldSnapshot}: neighbors outside it are skipped.</li>
 * </ul>
 */
public final class SurfacePathfinder {

    /**
     * One route segment.
     *
     * @param node  resting node after the transition
     * @param kind  how the rig got here ({@link SurfaceGraph.Kind#START} for the first step)
     * @param via   the intermediate cell, when {@link SurfaceGraph.Sink#accept} gave one
     */
    public record Step(SurfaceNode node, SurfaceGraph.Kind kind, @Nullable BlockPos via) {
        @Nullable
        public BlockPos via() {
            return via;
        }
    }

    /**
     * @param steps    start first
     * @param reached  false when the search fell back to the closest explored approach
     * @param explored number of expanded nodes
     */
    public record Result(List<Step> steps, boolean reached, int explored) {
        public SurfaceNode last() {
            // Never empty: every result path holds at least the start step.
            return steps.get(steps.size() - 1).node();
        }
    }

    /** The distance-gap goal: reached once a node's cell is within {@code reach} of the box. */
    public record Goal(AABB box, double reach) {
        /** Euclidean gap between the cell's unit cube and the goal box; 0 when they touch or overlap. */
        double gap(BlockPos cell) {
            // Example: a cell at x=5 spans 5 to 6, and a box spanning 8 to 9 gives dx = 2.
            double dx = axisGap(cell.m_123341_(), cell.m_123341_() + 1.0, box.f_82288_, box.f_82291_);
            double dy = axisGap(cell.m_123342_(), cell.m_123342_() + 1.0, box.f_82289_, box.f_82292_);
            double dz = axisGap(cell.m_123343_(), cell.m_123343_() + 1.0, box.f_82290_, box.f_82293_);
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        /** Distance between two intervals on one axis (0 when they touch or overlap). */
        private static double axisGap(double minA, double maxA, double minB, double maxB) {
            return maxA < minB ? minB - maxA : maxB < minA ? minA - maxB : 0.0;
        }

        boolean reached(SurfaceNode node) {
            return gap(node.cell()) <= reach;
        }

        /** Distance still to close before the goal test can pass. */
        double heuristic(SurfaceNode node) {
            // Zero exactly when reached() holds, so goal nodes rank by g alone.
            return Math.max(0.0, gap(node.cell()) - reach);
        }
    }

    private SurfacePathfinder() {}

    /** Mutable search record: parent pointer plus the move that reached it. */
    private static final class Rec {
        final SurfaceNode node;
        double g = Double.POSITIVE_INFINITY;
        @Nullable Rec parent;
        SurfaceGraph.Kind kind = SurfaceGraph.Kind.START;
        @Nullable BlockPos via;
        boolean closed;

        Rec(SurfaceNode node) {
            this.node = node;
        }
    }

    /** Heap entry ordered by f, then h, then insertion sequence. */
    private record Open(double f, double h, long seq, Rec rec) implements Comparable<Open> {
        @Override
        public int compareTo(Open o) {
            int byF = Double.compare(f, o.f);
            if (byF != 0) return byF;
            int byH = Double.compare(h, o.h);
            if (byH != 0) return byH;
            return Long.compare(seq, o.seq);
        }
    }

    /**
     * Run the search, reading all blocks from {@code level}.
     *
     * @param maxExpand expansion budget
     * @param bbox      when non-null, nodes whose cell lies outside it are never added
     */
    public static Result find(BlockGetter level, SurfaceNode start, Goal goal, int maxExpand,
                              @Nullable WorldSnapshot bbox) {
        Map<SurfaceNode, Rec> recs = new HashMap<>();
        PriorityQueue<Open> open = new PriorityQueue<>();
        Rec startRec = new Rec(start);
        startRec.g = 0.0;
        recs.put(start, startRec);
        long[] seq = {0};
        double startH = goal.heuristic(start);
        // seq is a one-element array so the lambda below can increment it.
        open.add(new Open(startH, startH, seq[0]++, startRec));

        // The best node has the lowest h, with ties (within 1e-9) going to the cheaper g.
        Rec best = startRec; // closest approach, for the partial fallback
        double bestH = startH;
        int expanded = 0;
        Rec goalRec = null;

        // The budget counts closed nodes, not heap pushes. With maxExpand <= 0 the result is the
        // start alone and reached is false.
        while (!open.isEmpty() && expanded < maxExpand) {
            Open head = open.poll();
            Rec cur = head.rec;
            // Closed, or a stale entry superseded by a cheaper route to this node (lazy deletion).
            if (cur.closed || head.f > cur.g + head.h + 1e-9) continue;
            cur.closed = true;
            expanded++;

            // The goal is tested when a node is popped, not when pushed, so its g is the cheapest
            // found by then.
            if (goal.reached(cur.node)) { goalRec = cur; break; }
            if (head.h < bestH - 1e-9 || (Math.abs(head.h - bestH) < 1e-9 && cur.g < best.g)) {
                best = cur;
                bestH = head.h;
            }

            Rec curRec = cur;
            SurfaceGraph.expand(level, cur.node, (to, kind, via, cost) -> {
                // A null bbox leaves the search unbounded.
                if (bbox != null && !bbox.inside(to.cell())) return;
                Rec next = recs.computeIfAbsent(to, Rec::new);
                if (next.closed) return;
                double g = curRec.g + cost;
                // Equal-cost routes keep the first parent found.
                if (g >= next.g - 1e-9) return;
                next.g = g;
                next.parent = curRec;
                next.kind = kind;
                next.via = via;
                double h = goal.heuristic(to);
                open.add(new Open(g + h, h, seq[0]++, next));
            });
        }

        Rec end = goalRec != null ? goalRec : best;
        List<Step> path = new ArrayList<>();
        for (Rec r = end; r != null; r = r.parent) {
            path.add(new Step(r.node, r.kind, r.via));
        }
        Collections.reverse(path);
        // The route is copied into an immutable list, so callers cannot modify it.
        return new Result(List.copyOf(path), goalRec != null, expanded);
    }
}
