package com.veltera.overgrownvegetation.defense;

import com.veltera.overgrownvegetation.block.RepellentLampBlock;
import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side registry of the active repellent lamps per level. Alongside the flat set, lamps
 * are bucketed into 32-block (x,z) cells so that local queries only probe the cells a query ball
 * touches, falling back to a linear scan when that would visit more cells than there are lamps.
 */
public final class RepellentLamps {
    /** Integer positions of the active lamps per level. Authoritative set. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> ACTIVE = new ConcurrentHashMap<>();

    /** Positions bucketed by 32-block cells (x,z) per level, for local nearest-lamp queries.
     * Kept in sync with {@link #ACTIVE} by {@link #register}/{@link #unregister}. */
    private static final Map<ResourceKey<Level>, Map<Long, Set<BlockPos>>> CELLS = new ConcurrentHashMap<>();

    /**
     * Cells are 1 << 5 = 32 blocks wide. The arithmetic shift floors negative coordinates: x = -1
     * gives cell -1, x = 31 gives cell 0, and x = 32 gives cell 1.
     */
    private static final int CELL_SHIFT = 5;

    public static void register(final Level level, final BlockPos pos) {
        final BlockPos immutable = pos.immutable();
        ACTIVE.computeIfAbsent(level.dimension(), ignored -> ConcurrentHashMap.newKeySet()).add(immutable);
        // compute creates the cell and adds to it in one atomic step for that key. A concurrent
        // unregister that empties and drops the same cell therefore cannot swallow this add.
        CELLS.computeIfAbsent(level.dimension(), ignored -> new ConcurrentHashMap<>())
                .compute(cellOf(immutable.getX(), immutable.getZ()),
                        (ignored, cell) -> {
                            Set<BlockPos> positions = cell; // existing
                            if (positions == null) {
                                positions = ConcurrentHashMap.newKeySet();
                            }
                            positions.add(immutable);
                            return positions;
                        });
    }

    public static void unregister(final Level level, final BlockPos pos) {
        final Set<BlockPos> all = ACTIVE.get(level.dimension());
        if (all != null) {
            all.remove(pos);
        }
        final Map<Long, Set<BlockPos>> cells = CELLS.get(level.dimension());
        if (cells != null) {
            // Returning null removes the cell once it is empty, so emptied cells never build up in
            // the map.
            cells.computeIfPresent(cellOf(pos.getX(), pos.getZ()), (ignored, positions) -> {
                positions.remove(pos);
                return positions.isEmpty() ? null : positions;
            });
        }
    }

    public static void clearAll() {
        ACTIVE.clear();
        CELLS.clear();
    }

    private static long cellOf(final int x, final int z) {
        // ChunkPos.asLong is used only to pack the two cell indices into one key. The cells are
        // still 32 blocks wide, not chunk-sized.
        return net.minecraft.world.level.ChunkPos.asLong(x >> CELL_SHIFT, z >> CELL_SHIFT);
    }

    /**
     * The nearest active lamp within {@code radius} of {@code center}, measured to the lamp's
     * block center, or null when none is in range.
     */
    @Nullable
    public static BlockPos nearestActive(final Level level, final Vec3 center, final double radius) {
        final Set<BlockPos> all = ACTIVE.get(level.dimension());
        if (all == null || all.isEmpty()) {
            return null;
        }
        final Map<Long, Set<BlockPos>> cells = CELLS.get(level.dimension());
        // A negative radius skips the cell walk entirely.
        if (cells == null || radius < 0.0) {
            return nearestLinear(all, center, radius);
        }
        // Cells intersecting the ball's bounding box (+1 block of slack covers
        // the block-center offsets the per-lamp measurement adds).
        final int minCx = Mth.floor(center.x - radius - 1.0) >> CELL_SHIFT;
        final int maxCx = Mth.floor(center.x + radius + 1.0) >> CELL_SHIFT;
        final int minCz = Mth.floor(center.z - radius - 1.0) >> CELL_SHIFT;
        final int maxCz = Mth.floor(center.z + radius + 1.0) >> CELL_SHIFT;
        // A ball spanning at least as many cells as there are lamps is cheaper linearly.
        if ((long) (maxCx - minCx + 1) * (maxCz - minCz + 1) >= all.size()) {
            return nearestLinear(all, center, radius);
        }
        BlockPos nearest = null;
        double bestSq = radius * radius;
        // Count equidistant best candidates; ties fall back to the linear scan.
        int ties = 0;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                final Set<BlockPos> cell = cells.get(net.minecraft.world.level.ChunkPos.asLong(cx, cz));
                if (cell == null) {
                    continue;
                }
                for (final BlockPos pos : cell) {
                    final double distance = center.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                    if (distance < bestSq) {
                        bestSq = distance;
                        nearest = pos;
                        // A strictly closer lamp restarts the tie count at this single candidate.
                        ties = 1;
                    } else if (distance == bestSq) {
                        nearest = pos;
                        ties++;
                    }
                }
            }
        }
        // Cell order differs from flat-set order. On a tie, nearestLinear picks the same lamp it
        // would pick on the linear path: the last equidistant lamp in flat-set order.
        if (ties > 1) {
            return nearestLinear(all, center, radius);
        }
        return nearest;
    }

    /**
     * Every active lamp whose block center lies within {@code radius} of {@code center}.
     */
    public static List<BlockPos> activeWithin(final Level level, final Vec3 center, final double radius) {
        final List<BlockPos> result = new ArrayList<>();
        final Set<BlockPos> all = ACTIVE.get(level.dimension());
        if (all == null || all.isEmpty() || radius < 0.0) {
            return result;
        }
        // This is simply radius squared; nothing is narrowed during the walk.
        final double bestSq = radius * radius;
        final Map<Long, Set<BlockPos>> cells = CELLS.get(level.dimension());
        // Same cell walk as nearestActive, linear only when the cell index is
        // missing or the walk would span at least as many cells as there are lamps.
        final int minCx = Mth.floor(center.x - radius - 1.0) >> CELL_SHIFT;
        final int maxCx = Mth.floor(center.x + radius + 1.0) >> CELL_SHIFT;
        final int minCz = Mth.floor(center.z - radius - 1.0) >> CELL_SHIFT;
        final int maxCz = Mth.floor(center.z + radius + 1.0) >> CELL_SHIFT;
        if (cells == null || (long) (maxCx - minCx + 1) * (maxCz - minCz + 1) >= all.size()) {
            for (final BlockPos pos : all) {
                if (center.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= bestSq) {
                    result.add(pos);
                }
            }
            return result;
        }
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                final Set<BlockPos> cell = cells.get(net.minecraft.world.level.ChunkPos.asLong(cx, cz));
                if (cell == null) {
                    continue;
                }
                for (final BlockPos pos : cell) {
                    if (center.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= bestSq) {
                        result.add(pos);
                    }
                }
            }
        }
        return result;
    }

    @Nullable
    private static BlockPos nearestLinear(final Set<BlockPos> all, final Vec3 center, final double radius) {
        BlockPos nearest = null;
        // Because the comparison is <=, a lamp on the boundary qualifies, and among equidistant
        // lamps the last one iterated wins.
        double bestSq = radius * radius;
        for (final BlockPos pos : all) {
            final double distance = center.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (distance <= bestSq) {
                bestSq = distance;
                nearest = pos;
            }
        }
        return nearest;
    }

    /**
     * Switches every active lamp within {@code radius} of {@code impact} to its covered state.
     * Stale registry entries found along the way are dropped. Returns how many lamps were covered.
     */
    public static int coverNear(final ServerLevel level, final Vec3 impact, final double radius) {
        if (CorruptionSwitch.isOff()) {
            return 0;
        }
        final Set<BlockPos> all = ACTIVE.get(level.dimension());
        // Unlike activeWithin, a radius of zero covers nothing.
        if (all == null || all.isEmpty() || radius <= 0.0) {
            return 0;
        }
        final double radiusSq = radius * radius;
        final List<BlockPos> nearby = new ArrayList<>();
        // Candidates are collected first, so unregistering stale entries below never alters the
        // set being iterated.
        for (final BlockPos pos : all) {
            if (impact.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= radiusSq) {
                nearby.add(pos);
            }
        }
        int covered = 0;
        for (final BlockPos pos : nearby) {
            final BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof RepellentLampBlock lamp) {
                lamp.setCovered(level, pos, state, true);
                covered++;
            } else {
                unregister(level, pos);
            }
        }
        return covered;
    }

    private RepellentLamps() {
    }
}
