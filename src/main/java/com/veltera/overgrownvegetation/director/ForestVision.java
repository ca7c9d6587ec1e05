package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.VisionTable;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.front.FrontTrees;
import com.veltera.overgrownvegetation.front.FrontWatchers;
import com.veltera.overgrownvegetation.phase.PhaseData;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * What the forest can see. A position in the overworld is seen when it lies near an overgrown
 * chunk, near a base-scout or explorer, near a grown watcher, or deep under a ley line close to
 * the forest. With vision or the director disabled, everything counts as seen.
 */
public final class ForestVision {
    private ForestVision() {
    }

    public static VisionTable table() {
        return DesignData.director().vision;
    }

    /** Why a position is (not) under the forest's sight. NONE is the only not-seeing reason. */
    public enum Why {
        /** No sight at this position. */
        NONE,
        /** Vision or the director is disabled. */
        OFF,
        /** Within {@code forestEdgeBlocks} of an overgrown chunk. */
        FOREST,
        /** A base-scout or explorer within {@code scoutBlocks}. */
        SCOUT,
        /** Deep under a ley line near the forest. */
        LEY,
        /** A grown base-watcher within {@code watcherBlocks}, or a grown front watcher nearby. */
        WATCHER
    }

    /** True iff the forest sees {@code pos} under the vision rules. */
    public static boolean sees(ServerLevel level, BlockPos pos) {
        return why(level, pos) != Why.NONE;
    }

    /** The reason behind {@link #sees}, checked in the order forest, scout, watcher, ley. */
    public static Why why(ServerLevel level, BlockPos pos) {
        VisionTable table = table();
        // OFF counts as seen, because sees only rejects NONE.
        if (!table.enabled || !DesignData.director().enabled) {
            return Why.OFF;
        }
        if (level.m_46472_() != Level.f_46428_) {
            return Why.NONE;   // only the overworld is watched
        }
        // with limited vision, only ground the front manages counts as forest
        if (nearForest(level, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, table.forestEdgeBlocks)
                && (!FrontTrees.visionLimited(level)
                        || FrontTrees.managed(level, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5))) {
            return Why.FOREST;
        }
        if (nearScout(level, pos, table.scoutBlocks)) {
            return Why.SCOUT;
        }
        if (nearWatcher(level, pos, table.watcherBlocks)
                || FrontWatchers.nearGrown(level, pos, DesignData.front().frontWatcherVisionBlocks)) {
            return Why.WATCHER;
        }
        if (underLeyLine(level, pos, table)) {
            return Why.LEY;
        }
        return Why.NONE;
    }

    /** True iff an overgrown chunk is within {@code radius} of (x, z). */
    public static boolean nearForest(ServerLevel level, double x, double z, double radius) {
        return forestDistance(level, x, z, radius) <= radius;
    }

    /** Distance to the nearest overgrown chunk among those within {@code radius} (0 inside one,
     *  infinity if there is none). */
    public static double forestDistance(ServerLevel level, double x, double z, double radius) {
        PhaseData data = PhaseData.get(level);
        // Flooring before the shift keeps negatives right. For example, x = -0.5 floors to -1 and
        // falls in chunk -1.
        int chunkX = Mth.m_14107_(x) >> 4;
        int chunkZ = Mth.m_14107_(z) >> 4;
        // The scan covers a square of chunks. For example, radius 20 gives range 2, a 5 by 5 grid.
        // Corner chunks may lie farther than radius, and nearForest filters those out with <=
        // radius.
        int range = (int) Math.ceil(radius / 16.0);
        double nearest = Double.POSITIVE_INFINITY;
        Vec3 point = new Vec3(x, 0.0, z);
        for (int cx = -range; cx <= range; cx++) {
            for (int cz = -range; cz <= range; cz++) {
                if (data.isOvergrownKey(ChunkPos.m_45589_(chunkX + cx, chunkZ + cz))) {
                    nearest = Math.min(nearest,
                            ForestEdge.toChunk(point, chunkX + cx, chunkZ + cz));
                    if (nearest <= 0.0) {
                        // Nothing is nearer than zero, so the rest of the grid is skipped.
                        return 0.0;   // inside one -- nothing can be nearer
                    }
                }
            }
        }
        return nearest;
    }

    /** Register a monster the forest sees through while its scout role is active. */
    static void addBaseScout(AbstractParasitizedMonster monster) {
        BASE_SCOUTS.add(monster);
    }

    /**
     * Weak keys mean this set never keeps a monster reachable.
     */
    private static final Set<AbstractParasitizedMonster> BASE_SCOUTS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** A live, active base-scout in this level, or an explorer, within {@code blocks} (horizontal). */
    static boolean nearScout(ServerLevel level, BlockPos pos, double blocks) {
        double squared = blocks * blocks;
        // Stale scouts are pruned on every query.
        BASE_SCOUTS.removeIf(s -> !s.m_6084_() || s.fate() == null
                || !s.fate().scout().active());   // dead or no longer scouting
        for (AbstractParasitizedMonster scout : BASE_SCOUTS) {
            // Scouts in other levels are skipped.
            if (scout.m_9236_() != level) {
                continue;
            }
            double dx = scout.m_20185_() - (pos.m_123341_() + 0.5);
            double dz = scout.m_20189_() - (pos.m_123343_() + 0.5);
            if (dx * dx + dz * dz <= squared) {
                return true;
            }
        }
        // Explorers are checked only when no registered scout is close enough.
        return ScoutSearch.get(level.m_7654_()).anyExplorerWithin(
                pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, blocks);
    }

    /** A grown base-watcher within {@code blocks} of the point. */
    static boolean nearWatcher(ServerLevel level, BlockPos pos, double blocks) {
        return nearWatcher(BaseMemory.get(level.m_7654_()), pos, blocks);
    }

    public static boolean nearWatcher(BaseMemory memory, BlockPos pos, double blocks) {
        double squared = blocks * blocks;
        for (BaseMemory.Base base : memory.bases()) {
            for (WatcherSite watcher : base.watchers()) {
                if (!watcher.grown()) {
                    continue;   // only grown watchers see
                }
                // Both positions are whole block coordinates, so any half-block offset would
                // cancel out.
                double dx = watcher.pos().m_123341_() - pos.m_123341_();
                double dz = watcher.pos().m_123343_() - pos.m_123343_();
                if (dx * dx + dz * dz <= squared) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Test seam: add a grown base-watcher at {@code pos}. */
    public static void addGrownWatcherForTests(BaseMemory.Base base, BlockPos pos) {
        WatcherSite watcher = new WatcherSite(pos, 0.0);
        watcher.setGrown();
        base.watchers.add(watcher);
    }

    /** Sight under a ley line: the chunk must be loaded, the point at least {@code leyDepthBlocks}
     *  below the surface, within {@code leyLineBlocks} of a line and {@code leyReachBlocks} of the
     *  forest. */
    static boolean underLeyLine(ServerLevel level, BlockPos pos, VisionTable table) {
        // A zero or negative leyLineBlocks switches ley sight off.
        if (table.leyLineBlocks <= 0.0) {
            return false;   // ley sight is switched off
        }
        // Chunk coordinates use >> 4 and local coordinates & 15. For example, x = -1 gives chunk
        // -1 and local 15.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;   // never touch unloaded ground to find out
        }
        int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_() & 15, pos.m_123343_() & 15);
        // For example, surface 70 with leyDepthBlocks 10 sees only at y 60 or lower.
        if (pos.m_123342_() > surface - table.leyDepthBlocks) {
            return false;   // not deep enough below the surface
        }
        if (LeyLines.distanceToLine(level.m_7328_(), pos.m_123341_(), pos.m_123343_()) > table.leyLineBlocks) {
            return false;
        }
        // Forest reach here uses leyReachBlocks, not forestEdgeBlocks.
        return nearForest(level, pos.m_123341_() + 0.5, pos.m_123343_() + 0.5, table.leyReachBlocks);
    }

}
