// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.PathFinder (plain host stand-in, not the real class).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/** A* search over the nodes the evaluator gives, toward the nearest of several targets. */
public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private final int maxVisitedNodes;
    private final NodeEvaluator nodeEvaluator;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            if (start == null) return null;
            Map<Target, BlockPos> goals = new HashMap<>();
            for (BlockPos p : targets) goals.put(nodeEvaluator.getGoal(p.getX(), p.getY(), p.getZ()), p);
            return findPath(start, goals, maxRange, accuracy, searchDepthMultiplier);
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path findPath(Node start, Map<Target, BlockPos> goals, float maxRange, int accuracy, float multiplier) {
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));
        start.g = 0.0F;
        start.h = bestH(start, goals.keySet());
        start.f = start.h;
        start.heapIdx = 0;
        open.add(start);
        int budget = (int) (maxVisitedNodes * multiplier);
        int visited = 0;
        List<Target> reached = new ArrayList<>();
        // Up to budget nodes are polled here; Minecraft pre-increments its counter and so polls
        // one fewer.
        while (!open.isEmpty() && visited < budget) {
            Node cur = open.poll();
            cur.heapIdx = -1;
            cur.closed = true;
            cur.f_77279_ = true;
            visited++;
            for (Target t : goals.keySet()) {
                if (cur.distanceManhattan(t) <= accuracy) {
                    t.setReached();
                    reached.add(t);
                }
            }
            if (!reached.isEmpty()) break;
            if (cur.distanceTo(start) >= maxRange) continue;
            int n = nodeEvaluator.getNeighbors(neighbors, cur);
            for (int i = 0; i < n; i++) {
                Node next = neighbors[i];
                float step = cur.distanceTo(next);
                next.walkedDistance = cur.walkedDistance + step;
                float g = cur.g + step + next.f_77281_;
                if (next.walkedDistance < maxRange && (!next.inOpenSet() || g < next.g)) {
                    next.cameFrom = cur;
                    next.f_77278_ = cur;
                    next.g = g;
                    next.h = bestH(next, goals.keySet()) * 1.5F;
                    next.f = next.g + next.h;
                    if (next.inOpenSet()) open.remove(next);
                    next.heapIdx = 0;
                    open.add(next);
                }
            }
        }
        Target best = null;
        if (!reached.isEmpty()) {
            // Here the reached target whose best node has the lowest g wins; Minecraft keeps the
            // path with the fewest nodes.
            for (Target t : reached) if (best == null || t.getBestNode() != null && best.getBestNode() != null && t.getBestNode().g < best.getBestNode().g) best = t;
            return reconstruct(best.getBestNode(), goals.get(best), true);
        }
        for (Target t : goals.keySet()) {
            if (t.getBestNode() == null) continue;
            // With no target reached, the lowest h of a best node wins here; Minecraft compares
            // the Manhattan distance from path end to target, then node count.
            if (best == null || t.getBestNode().h < best.getBestNode().h) best = t;
        }
        return best == null ? null : reconstruct(best.getBestNode(), goals.get(best), false);
    }

    private float bestH(Node node, Set<Target> goals) {
        float best = Float.MAX_VALUE;
        for (Target t : goals) {
            float d = node.distanceTo(t);
            t.updateBest(d, node);
            best = Math.min(best, d);
        }
        return best;
    }

    private Path reconstruct(Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node n = end; n != null; n = n.cameFrom) nodes.add(n);
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}
