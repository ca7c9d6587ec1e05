package com.veltera.overgrownvegetation.entity.cling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

/**
 * Entry points for the surface search.
 *
 * <p>The search itself is in {@link SurfacePathfinder}; this class captures a
 * {@link WorldSnapshot} around the start and goal on the calling thread and runs the search
 * against it, either there or on {@link Util#m_183991_()}.</p>
 */
public final class SurfacePaths {

    /** Expansion budget for every search started here. */
    public static final int MAX_NODES = 3000;

    /** Snapshot margins around the start/goal bounding box. */
    private static final int MARGIN_XZ = 8;
    private static final int MARGIN_Y = 8;
    /** Largest extent of the snapshot from the start on each side. */
    private static final int SPAN_XZ = 40;
    private static final int SPAN_Y = 24;

    private SurfacePaths() {}

    /** Snapshot on the calling thread, search on the background executor. */
    public static CompletableFuture<SurfacePathfinder.Result> request(
        ServerLevel level, SurfaceNode start, SurfacePathfinder.Goal goal
    ) {
        // The snapshot is taken here on the calling thread. The background task reads only the
        // snapshot, which serves both as block source and as bounds.
        WorldSnapshot bbox = snapshotFor(level, start, goal);
        return CompletableFuture.supplyAsync(
            () -> SurfacePathfinder.find(bbox, start, goal, MAX_NODES, bbox), Util.m_183991_()
        );
    }

    /** Snapshot + search on the calling thread. Same budget and fallback policy. */
    public static SurfacePathfinder.Result findNow(
        ServerLevel level, SurfaceNode start, SurfacePathfinder.Goal goal
    ) {
        WorldSnapshot bbox = snapshotFor(level, start, goal);
        // Passing the snapshot as both block source and bounds means edges leaving it are dropped
        // instead of read past its edge.
        return SurfacePathfinder.find(bbox, start, goal, MAX_NODES, bbox);
    }

    /** The start/goal bounding box plus margins, capped to the span around the start. */
    static WorldSnapshot snapshotFor(
        ServerLevel level, SurfaceNode start, SurfacePathfinder.Goal goal
    ) {
        BlockPos s = start.cell();
        // The goal box's centre, floored to block coordinates, stands in for the goal when sizing
        // the snapshot.
        int gx = Mth.m_14107_(goal.box().m_82399_().f_82479_);
        int gy = Mth.m_14107_(goal.box().m_82399_().f_82480_);
        int gz = Mth.m_14107_(goal.box().m_82399_().f_82481_);
        // Example: start x=100, goal x=150 gives 92..158, capped to 92..140. A goal past SPAN_XZ
        // falls outside, and the search then returns its closest approach.
        int minX = clamp(Math.min(s.m_123341_(), gx) - MARGIN_XZ, s.m_123341_() - SPAN_XZ, s.m_123341_());
        int maxX = clamp(Math.max(s.m_123341_(), gx) + MARGIN_XZ, s.m_123341_(), s.m_123341_() + SPAN_XZ);
        // The clamp ranges always contain the start, so the start cell is always inside the
        // snapshot.
        int minY = clamp(Math.min(s.m_123342_(), gy) - MARGIN_Y, s.m_123342_() - SPAN_Y, s.m_123342_());
        int maxY = clamp(Math.max(s.m_123342_(), gy) + MARGIN_Y, s.m_123342_(), s.m_123342_() + SPAN_Y);
        int minZ = clamp(Math.min(s.m_123343_(), gz) - MARGIN_XZ, s.m_123343_() - SPAN_XZ, s.m_123343_());
        int maxZ = clamp(Math.max(s.m_123343_(), gz) + MARGIN_XZ, s.m_123343_(), s.m_123343_() + SPAN_XZ);
        return WorldSnapshot.capture(level, new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
