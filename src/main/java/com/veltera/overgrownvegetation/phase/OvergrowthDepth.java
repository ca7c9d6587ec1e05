package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.data.DesignData;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongPredicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * How deep a chunk sits inside the overgrowth, measured as the distance in
 * chunks to the nearest chunk that is not overgrown. Drives a spawn weight
 * multiplier: EDGE groups favour the rim, DEEP groups the interior.
 *
 * <p>The neighbour scan walks a cached ring of offsets sorted by distance, so
 * the first non-overgrown offset gives the depth. Results are cached per chunk
 * position for {@link #CACHE_TICKS}.
 */
public final class OvergrowthDepth {

    public enum Band { EDGE, DEEP, NONE }

    // ── Cached expanding ring ──────────────────────────────────────────────
    private static int ringRadius = -1;
    /**
     * ringDx, ringDz and ringDist are parallel arrays of equal length, one index per offset.
     */
    private static int[] ringDx = new int[0];
    private static int[] ringDz = new int[0];
    // Distance of each ring offset, computed once per radius.
    private static double[] ringDist = new double[0];

    // Depth cache; reset when the server or radius changes.
    private static final Long2DoubleOpenHashMap DEPTH = new Long2DoubleOpenHashMap();
    private static final Long2LongOpenHashMap MEASURED_AT = new Long2LongOpenHashMap();
    /**
     * Compared by identity, so a new server instance flushes the cache even at the same radius.
     */
    private static MinecraftServer cacheServer;
    private static int cacheRadius = -1;
    /**
     * Measurement is relatively costly and viewer-independent. Keep results for
     * about one minute. The map is also explicitly bounded.
     */
    private static final long CACHE_TICKS = 20L * 60L;
    /**
     * Checked before the insert, so the map can reach CACHE_MAX + 1 entries. When the bound is
     * passed, the whole map is cleared rather than single entries.
     */
    private static final int CACHE_MAX = 4096;

    private OvergrowthDepth() {
    }

    /** The ring radius in chunks. */
    public static int radius() {
        return DesignData.climax().neighborRadiusChunks();
    }

    /** A group's distance band; groups without one read NONE. */
    public static Band band(MobGroup group) {
        if (group == null) return Band.NONE;
        return switch (group) {
            // Spawn at the EDGE.
            // (MobGroup ends at GROUP_8, so there is no group 9 to list here.)
            case GROUP_4,
                 GROUP_6,
                 GROUP_7
                -> Band.EDGE;
            // Prefer the interior.
            case GROUP_2,
                 GROUP_3,
                 GROUP_8
                -> Band.DEEP;
            default -> Band.NONE;
        };
    }

    /**
     * The directional spawn weight multiplier for {@code band} at
     * {@code depth} (nearest non-overgrown distance in chunks) against {@code radius}.
     *
     * <p>EDGE mobs are at full weight at the rim (depth 0), falling to
     * {@code depthSpawnFloor} at {@code depth = radius}. DEEP mobs are the mirror
     * image. NONE, or a non-positive radius, reads 1.
     */
    public static double weight(Band band, double depth, int radius) {
        // The radius check also guards the division below.
        if (band == Band.NONE || radius <= 0) return 1.0;
        double floor = DesignData.climax().depthSpawnFloor();
        // With floor 0.25, radius 8 and depth 2: t = 0.25, EDGE gives 0.25 + 0.75 * 0.75 = 0.8125,
        // and DEEP gives 0.25 + 0.75 * 0.25 = 0.4375.
        double t = Math.max(0.0, Math.min(1.0, depth / radius));
        double proximity = band == Band.EDGE ? 1.0 - t : t;
        return floor + (1.0 - floor) * proximity;
    }

    /**
     * The depth weight for {@code type} at a level + chunk. Only applies in the
     * overworld and to banded groups; everything else reads 1.
     */
    public static double multiplier(ServerLevel level, ChunkPos at, EntityType<?> type) {
        MobGroup group = MobGroup.of(type);
        Band band = band(group);
        // Unbanded groups and other dimensions return before any depth is measured.
        if (band == Band.NONE || level.dimension() != Level.OVERWORLD) return 1.0;
        return weight(band, depth(level, at), radius());
    }

    /**
     * Depth of {@code at} in chunks: 0 when the chunk itself is not overgrown,
     * {@code radius} when nothing non-overgrown is within the ring. Cached.
     */
    public static double depth(ServerLevel level, ChunkPos at) {
        int radius = radius();
        long atKey = at.toLong();
        // The cache clock is always the overworld game time, whatever level is passed in.
        long now = level.getServer().overworld().getGameTime();
        if (cacheServer != level.getServer() || cacheRadius != radius || DEPTH.size() > CACHE_MAX) {
            DEPTH.clear();
            MEASURED_AT.clear();
            cacheServer = level.getServer();
            cacheRadius = radius;
        }
        // An entry stamped later than now is treated as stale and measured again.
        if (DEPTH.containsKey(atKey) && now - MEASURED_AT.get(atKey) < CACHE_TICKS && now >= MEASURED_AT.get(atKey)) {
            return DEPTH.get(atKey);
        }
        double depth = measure(PhaseData.get(level), at.x, at.z, radius);
        DEPTH.put(atKey, depth);
        MEASURED_AT.put(atKey, now);
        return depth;
    }

    /**
     * Nearest non-overgrown chunk distance within {@code radius}, or {@code radius}
     * when everything nearby is overgrown.
     */
    public static double measure(PhaseData phase, int cx, int cz, int radius) {
        return measure(phase::isOvergrownKey, cx, cz, radius);
    }

    /**
     * Measurement from a predicate that reports whether a chunk key is overgrown.
     */
    public static double measure(LongPredicate isOvergrown, int cx, int cz, int radius) {
        ensureRing(radius);
        // Ring order is ascending by distance, so the first non-overgrown offset
        // is the minimum distance.
        for (int k = 0; k < ringDx.length; k++) {
            // Offset (0, 0) sorts first with distance 0, so a chunk that is not itself overgrown
            // reads 0.
            if (!isOvergrown.test(ChunkPos.asLong(cx + ringDx[k], cz + ringDz[k]))) return ringDist[k];
        }
        // Caps depth at radius, which is exactly where weight's t reaches 1.
        return radius; // fully overgrown ring → buried
    }

    /** Drop the depth cache. */
    public static void clearCache() {
        DEPTH.clear();
        MEASURED_AT.clear();
    }

    /** Rebuild the cached ring only when the radius changes. */
    private static void ensureRing(int radius) {
        if (radius == ringRadius) return;
        List<int[]> ring = new ArrayList<>();
        // A negative radius builds an empty ring, so measure returns that radius. Radius 0 yields
        // only (0, 0).
        int r2 = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // Keeps a disc, not a square. Radius 2 gives 13 offsets.
                if (dx * dx + dz * dz <= r2) ring.add(new int[]{dx, dz});
            }
        }
        // Ascending distance, so the FIRST non-overgrown offset is the minimum.
        // TimSort keeps offset order within a shell.
        ring.sort(Comparator.comparingInt(o -> o[0] * o[0] + o[1] * o[1]));
        ringDx = new int[ring.size()];
        ringDz = new int[ring.size()];
        ringDist = new double[ring.size()];
        for (int i = 0; i < ring.size(); i++) {
            ringDx[i] = ring.get(i)[0];
            ringDz[i] = ring.get(i)[1];
            ringDist[i] = Math.sqrt((double) ringDx[i] * ringDx[i] + (double) ringDz[i] * ringDz[i]);
        }
        // Set only after the arrays are filled.
        ringRadius = radius;
    }

}
