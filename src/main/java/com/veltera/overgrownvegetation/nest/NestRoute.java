package com.veltera.overgrownvegetation.nest;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Route helpers: waypoint lookups on a route, and paths through a room tree given as an index-parent
 * array, where a negative parent marks the root.
 */
public final class NestRoute {

    /** Horizontal distance within which a waypoint counts as reached. */
    public static final double ARRIVE = 2.5;

    /** Vertical tolerance when checking whether a waypoint is reached. */
    public static final double ARRIVE_Y = 3.0;

    private NestRoute() {}

    /** The index of the waypoint nearest {@code pos}, or {@code -1} if the route is empty. */
    public static int nearestIndex(List<BlockPos> route, BlockPos pos) {
        // Only a strictly smaller distance wins, so ties keep the lowest index.
        int best = -1;
        double bestSq = Double.MAX_VALUE;
        for (int i = 0; i < route.size(); i++) {
            double sq = route.get(i).distSqr(pos);
            if (sq < bestSq) {
                bestSq = sq;
                best = i;
            }
        }
        return best;
    }

    /** Whether {@code pos} is inside {@code radius} of any waypoint. */
    public static boolean onRoute(List<BlockPos> route, BlockPos pos, double radius) {
        double rr = radius * radius;
        for (BlockPos way : route) if (way.distSqr(pos) <= rr) return true;
        return false;
    }

    /** Rooms on the way from {@code from} up to the root, {@code from} first; guarded against cycles. */
    public static IntList toRoot(int[] parents, int from) {
        IntArrayList out = new IntArrayList();
        int at = from;
        int guard = 0;
        // The walk stops at a negative parent or an out-of-range index. It also stops after
        // parents.length + 1 steps, so a cyclic array still ends. For example, parents {-1, 0, 1}
        // from 2 gives [2, 1, 0].
        while (at >= 0 && at < parents.length && guard++ < parents.length + 1) {
            out.add(at);
            at = parents[at];
        }
        return out;
    }

    /**
     * Rooms on the way from {@code from} to {@code to}: up to the common ancestor and back down,
     * excluding {@code from} and ending at {@code to}. Empty if the two share no ancestor.
     */
    public static IntList between(int[] parents, int from, int to) {
        IntArrayList out = new IntArrayList();
        // Any out-of-range end yields an empty path.
        if (from < 0 || to < 0 || from >= parents.length || to >= parents.length) return out;
        IntList up = toRoot(parents, from);
        IntList down = toRoot(parents, to);
        int meetUp = -1;
        int meetDown = -1;
        // Find the first room on the way up from {@code from} that also lies on the way up from {@code to}.
        for (int i = 0; i < up.size(); i++) {
            for (int j = 0; j < down.size(); j++) {
                if (up.getInt(i) == down.getInt(j)) {
                    meetUp = i;
                    meetDown = j;
                    break;
                }
            }
            if (meetUp >= 0) break;
        }
        // There is no shared room when the walks end at different roots. In that case the path is
        // empty.
        if (meetUp < 0) return out;
        // For example, parents {-1, 0, 0} from 1 to 2 gives up=[1, 0] and down=[2, 0], meeting at
        // 0, so the result is [0, 2]. When from equals to, the result is empty.
        for (int i = 1; i <= meetUp; i++) out.add(up.getInt(i));
        for (int j = meetDown - 1; j >= 0; j--) out.add(down.getInt(j));
        return out;
    }

    /** Whether the mob is close enough to a waypoint to call it reached. */
    public static boolean reached(Entity mob, BlockPos way) {
        double dx = mob.getX() - (way.getX() + 0.5);
        // Y is compared to the block's base, not its centre. Horizontal and vertical limits are
        // checked separately, which forms a cylinder.
        double dy = mob.getY() - way.getY();
        double dz = mob.getZ() - (way.getZ() + 0.5);
        return dx * dx + dz * dz <= ARRIVE * ARRIVE && Math.abs(dy) <= ARRIVE_Y;
    }
}
