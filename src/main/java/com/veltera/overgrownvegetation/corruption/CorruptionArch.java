package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.corruption.pushback.RingWards;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A corruption arch between two ground-supported points: a tube of blobs along a
 * sine-raised path.
 */
public final class CorruptionArch {

    private CorruptionArch() {
    }

    /**
     * Builds a corruption blob at every path cell, collecting the placed positions in
     * {@code placedPositions} and marking their chunks in {@code dirtyChunks}. Paths that
     * cross a ward band, lack ground support at either end, or touch a protected
     * structure are refused.
     *
     * @param span       how far the middle of the arch rises above the straight line
     * @param pathRadius blob radius (0 = a single column per path cell)
     * @param leafCaps   collects the top of every main path cell
     * @return whether at least one position actually changed
     */
    public static boolean build(ServerLevel level, BlockPos from, BlockPos to, int span,
            int pathRadius, BlockState log, LongOpenHashSet dirtyChunks,
            @Nullable List<BlockPos> placedPositions, @Nullable List<BlockPos> leafCaps) {
        if (horizontalSteps(from, to) < 2) {
            return false; // too short to arch
        }
        // The cheap refusals come before the path is built, so a refused arch costs no path work.
        if (RingWards.crossesBand(level, from, to)) {
            return false;
        }
        // Both ends need support, so an arch never hangs from only one side.
        if (!hasGroundSupport(level, from) || !hasGroundSupport(level, to)) {
            return false;
        }
        int radius = Math.max(0, pathRadius);
        // The same path list is used for the structure check and for placing, so the check covers
        // exactly the centres that get built.
        List<int[]> path = centers(from, to, span, radius);
        // Refuse the whole arch if any axis extent of a blob touches a protected structure.
        BlockPos.MutableBlockPos wall = new BlockPos.MutableBlockPos();
        for (int[] c : path) {
            for (int o = -radius; o <= radius; o++) {
                if (StructureFusion.blocks(level, wall.m_122178_(c[0] + o, c[1], c[2]))
                        || StructureFusion.blocks(level, wall.m_122178_(c[0], c[1] + o, c[2]))
                        || StructureFusion.blocks(level, wall.m_122178_(c[0], c[1], c[2] + o))) {
                    // A single hit refuses the whole arch before any block is set, so a refused
                    // arch leaves nothing half-built.
                    return false;
                }
            }
        }
        boolean placed = false;
        for (int[] c : path) {
            int x = c[0];
            int y = c[1];
            int z = c[2];
            // The |= keeps the result true once any blob has changed a block.
            placed |= blob(level, x, y, z, radius, log, dirtyChunks, placedPositions);
            // Only main path cells (not fill cells) get a cap position.
            if (leafCaps != null && c[3] == 0) {
                // The cap sits at the top of the blob, radius blocks above the centre.
                leafCaps.add(new BlockPos(x, y + radius, z));
            }
        }
        return placed;
    }

    /**
     * The arch's path cells as {x, y, z, kind}: one main cell (kind 0) per horizontal
     * step, its height a line between the ends raised by {@code span} times a sine. For
     * single-column arches, fill cells (kind 1) connect diagonal steps and height changes.
     */
    public static List<int[]> centers(BlockPos from, BlockPos to, int span, int radius) {
        int horizontalX = to.m_123341_() - from.m_123341_();
        int horizontalZ = to.m_123343_() - from.m_123343_();
        int steps = horizontalSteps(from, to);
        List<int[]> path = new ArrayList<>(steps + 1);
        int prevX = Integer.MIN_VALUE;
        int prevY = Integer.MIN_VALUE;
        int prevZ = Integer.MIN_VALUE;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            // Linear height between the ends, plus the sine-shaped rise.
            int groundY = (int) Math.round(Mth.m_14139_(t, from.m_123342_(), to.m_123342_()));
            // Example: t = 0.5, ends at y 64 and 66, span 3 gives 65 + 3 = 68.
            int raised = groundY + (int) Math.round(span * Math.sin(Math.PI * t));

            int x = from.m_123341_() + (int) Math.round(horizontalX * t);
            int z = from.m_123343_() + (int) Math.round(horizontalZ * t);
            int y = raised;
            if (radius == 0 && i > 0) {
                // A diagonal step gets its corner filled at the previous height.
                if (x != prevX && z != prevZ) {
                    // The corner uses the new x with the previous z and height, so single-column
                    // blocks always touch by a face.
                    path.add(new int[] { x, prevY, prevZ, 1 });
                }
                // Fill the vertical gap between the previous and current height.
                for (int fill = prevY; fill != y; fill += Integer.signum(y - prevY)) {
                    path.add(new int[] { x, fill, z, 1 });
                }
            }
            path.add(new int[] { x, y, z, 0 });
            prevX = x;
            prevY = y;
            prevZ = z;
        }
        return path;
    }

    /**
     * Horizontal steps between the ends: the larger of the x and z distances, so each step moves
     * at most one block along each axis (a diagonal step moves along both).
     */
    public static int horizontalSteps(BlockPos from, BlockPos to) {
        return Math.max(Math.abs(to.m_123341_() - from.m_123341_()), Math.abs(to.m_123343_() - from.m_123343_()));
    }

    private static boolean hasGroundSupport(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Looks at the point and the two blocks under it; the first unloaded cell refuses support.
        for (int dy = 0; dy >= -2; dy--) {
            p.m_122178_(pos.m_123341_(), pos.m_123342_() + dy, pos.m_123343_());
            if (!ChunkEdgeGuard.isLoaded(level, p)) {
                return false;
            }
            if (level.m_8055_(p).m_280555_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sphere blob of corruption logs. Cells already corrupted, unbreakable, warded or
     * inside a protected structure are skipped.
     */
    static boolean blob(ServerLevel level, int cx, int cy, int cz, int radius, BlockState log,
            LongOpenHashSet dirtyChunks, @Nullable List<BlockPos> placedPositions) {
        boolean edited = false;
        double limitSq = (radius + 0.35) * (radius + 0.35); // biased slightly full
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > limitSq) {
                        continue;
                    }
                    p.m_122178_(cx + dx, cy + dy, cz + dz);
                    if (!ChunkEdgeGuard.isLoaded(level, p)) {
                        continue;
                    }
                    BlockState current = level.m_8055_(p);
                    // Negative hardness marks unbreakable blocks.
                    if (!OvergrownLayerData.isCorruptedCell(level, p, current)
                            && !(current.m_60734_().m_155943_() < 0.0F)) {
                        if (RingWards.blocks(level, p) || StructureFusion.blocks(level, p)) {
                            continue;
                        }
                        // p is mutable and reused, so a fixed copy is stored and placed.
                        BlockPos fixed = p.m_7949_();
                        level.m_7731_(fixed, log, 3);
                        // Each edited chunk is recorded once as its packed long key.
                        dirtyChunks.add(new ChunkPos(fixed).m_45588_());
                        if (placedPositions != null) {
                            placedPositions.add(fixed);
                        }
                        edited = true;
                    }
                }
            }
        }
        return edited;
    }
}
