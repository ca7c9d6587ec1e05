/*
 * Adds extra pathfinding neighbours beside tangled root blocks and a climb-height allowance for
 * plant-side mobs. A caller passes each node, its own neighbours array, the next free index and a
 * NodeSource to addNeighbors. That method adds an upward step, steps over walls and sideways moves
 * along roots, writing each through put, which reopens blocked nodes. climbAllowance separately
 * returns a fixed extra height or zero. The static trace and counters are shared by every call and
 * never reset here.
 */
package com.veltera.overgrownvegetation.corruption.cliff;

import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.Node;

/**
 * Adds tangled-root climb paths to Mob navigation.
 */
public final class RootPath {
    private RootPath() {}

    /** Climb allowance granted to plant-side mobs near ropes. */
    public static final float CLIMB_ALLOWANCE = 24.0F;

    /**
     * Cap on nodes one call may add, checked before each horizontal direction; the upward node is
     * placed before the first check.
     */
    static final int MAX_EXTRA = 10;

    /**
     * Adds climb neighbours for a node that lies next to tangled roots.
     *
     * @return number of nodes added
     */
    public static int addNeighbors(BlockGetter level,
            Node node,
            Node[] neighbors,
            int startIdx,
            int height,
            NodeSource source) {
        int added = 0;
        int x = node.f_77271_, y = node.f_77272_, z = node.f_77273_;
        // The trace only grows while under 600 characters; each entry reads " x,y,z:startIdx".
        if (debugNeighbors != null && debugNeighbors.length() < 600) {
            debugNeighbors.append(' ').append(x).append(',').append(y).append(',').append(z).append(':').append(startIdx);
        }

        // A node with no root in the eight side positions at its level or one above contributes
        // nothing and is not counted.
        if (!touchesRoot(level, x, y, z)) return 0;
        touchCount++;

        var find = new net.minecraft.core.BlockPos.MutableBlockPos();
        // baseOpen is true when the block below has no collision shape, so the mob would be
        // hanging on the roots.
        boolean baseOpen = !solid(level, find.m_122178_(x, y - 1, z));
        boolean headClear = passable(level, x, y + 1, z, height, find);
        if (headClear) {
            added += put(neighbors, startIdx + added, source.overgrown$node(x, y + 1, z));
        }
        boolean rootAdjacent = headClear && touchesRoot(level, x, y + 1, z);

        for (var d : Direction.Plane.HORIZONTAL) {
            // Keeps the last array slot free: with length 32, startIdx 30 and one node added, 31
            // >= 31 stops the loop.
            if (startIdx + added >= neighbors.length - 1 || added >= MAX_EXTRA) break;
            int nx = x + d.m_122429_(), nz = z + d.m_122431_();
            boolean solidWall = solid(level, find.m_122178_(nx, y, nz));
            // A wall ahead gives a node on top of it, one block up, when both columns above y are
            // clear for the full height.
            if (solidWall) {
                if (passable(level, x, y + 1, z, height, find)
                    && passable(level, nx, y + 1, nz, height, find)) {
                    added += put(neighbors, startIdx + added, source.overgrown$node(nx, y + 1, nz));
                }
                continue;
            }
            // Sideways moves along the roots only while hanging with no root above, or while the
            // head is blocked; the target must be clear and touch roots too.
            if (((baseOpen && !rootAdjacent) || !headClear)
                && passable(level, nx, y, nz, height, find)
                && touchesRoot(level, nx, y, nz)) {
                added += put(neighbors, startIdx + added, source.overgrown$node(nx, y, nz));
            }
        }
        // Running total across all calls.
        addedCount += added;
        return added;
    }

    /**
     * Extra climb height for a plant-side mob near ropes when any of the given
     * positions is at least three blocks above it; otherwise zero.
     */
    public static float climbAllowance(Mob mob, Set<BlockPos> nodeBlacklist) {
        if (mob == null || nodeBlacklist == null) return 0.0F;
        boolean hasDip = false;
        for (var pos : nodeBlacklist) {
            // Mob at y 64.2 with a position at y 67 gives 2.8, not enough; at y 68 it gives 3.8,
            // which counts.
            if (pos.m_123342_() - mob.m_20186_() >= 3.0) { hasDip = true; break; }
        }
        if (!hasDip) return 0.0F;
        if (!(mob.m_9236_() instanceof ServerLevel sl) || !CliffCorruption.ropesNear(sl, mob.m_20183_())) {
            return 0.0F;
        }
        return PlantSideRules.isPlantSide(mob) ? CLIMB_ALLOWANCE : 0.0F;
    }

    /**
     * Only the four horizontal neighbours at y and y+1 are probed, never the position's own
     * column.
     */
    static boolean touchesRoot(BlockGetter level, int x, int y, int z) {
        var m = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int dy = 0; dy <= 1; dy++)
            for (var d : Direction.Plane.HORIZONTAL) {
                var st = level.m_8055_(m.m_122178_(x + d.m_122429_(), y + dy, z + d.m_122431_()));
                if (st.m_60713_(OrganBlocks.TANGLED_ROOT.get())) return true;
            }
        return false;
    }

    static boolean solid(BlockGetter level, BlockPos pos) {
        // Any block with a non-empty collision shape counts as solid.
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /**
     * Checks height blocks upward from y; a height of zero or below still checks one block.
     */
    static boolean passable(BlockGetter level, int x, int y, int z, int height, net.minecraft.core.BlockPos.MutableBlockPos m) {
        for (int k = 0; k < Math.max(1, height); k++)
            if (solid(level, m.m_122178_(x, y + k, z))) return false;
        return true;
    }

    private static int put(Node[] neighbors, int idx, Node candidate) {
        // Returns 0 or 1 so callers can advance their index by it; null candidates, ones with
        // f_77279_ set and indexes past the end are skipped.
        if (candidate == null || candidate.f_77279_ || idx >= neighbors.length) return 0;
        // Root-backed nodes are walkable even where the evaluator marked them blocked.
        if (candidate.f_77282_ == BlockPathTypes.BLOCKED || candidate.f_77281_ < 0) {
            candidate.f_77282_ = BlockPathTypes.OPEN;
            candidate.f_77281_ = 0;
        }
        neighbors[idx] = candidate;
        return 1;
    }

    /** Optional trace of visited nodes; null when disabled. */
    public static StringBuilder debugNeighbors;
    /** Diagnostic counters. */
    public static long addedCount, touchCount;

    /** Supplies the path node at the given position. */
    public interface NodeSource { Node overgrown$node(int x, int y, int z); }
}
