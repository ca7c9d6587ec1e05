package com.veltera.overgrownvegetation.organ;


import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * What the organs do to the world around them: a world-wide floor percent
 * summed over all organs, and a local percent around each one. Both scale
 * with each organ's maturity.
 */
public final class OrganInfluence {
    /**
     * 100 ticks is five seconds at 20 ticks per second.
     */
    private static final long TTL_TICKS = 100;

    private record Cached(double floor, long computedGameTime) {}

    /**
     * A plain HashMap, so it is read and written from one thread only.
     */
    private static final Map<ResourceKey<Level>, Cached> FLOOR = new HashMap<>();

    private OrganInfluence() {}

    public static void forget() {
        FLOOR.clear();
    }

    /**
     * The world floor percent: each organ's contribution scaled by its maturity,
     * summed and capped at {@code worldFloorMaxPercent}. Cached per dimension
     * for {@link #TTL_TICKS} ticks.
     */
    public static double worldFloorPercent(ServerLevel level) {
        OrganData data = OrganData.get(level);
        // With no organs this returns 0 without reading or filling the cache.
        if (data.count() == 0) return 0;
        long now = level.getGameTime();
        Cached cached = FLOOR.get(level.dimension());
        if (cached != null) {
            long age = now - cached.computedGameTime();
            // A negative age, from game time moving back, treats the entry as stale.
            if (age >= 0 && age < TTL_TICKS) return cached.floor();
        }
        OrganTable.SporeGland gland = OrganData.spec();
        double floor = 0;
        for (Long2ObjectMap.Entry<OrganData.Organ> e : data.nodes().long2ObjectEntrySet()) {
            floor += gland.worldFloorPercent() * OrganData.maturity(e.getValue().born(), now, gland);
            // Summing stops at the cap. For example, per-organ 2 and max 5 with three mature
            // organs gives 6, capped to 5.
            if (floor >= gland.worldFloorMaxPercent()) {
                floor = gland.worldFloorMaxPercent();
                break;
            }
        }
        FLOOR.put(level.dimension(), new Cached(floor, now));
        return floor;
    }

    /**
     * The local percent at a chunk's centre: an organ's {@code localPercent},
     * falling linearly to nothing at {@code localReachBlocks}. The strongest
     * single organ wins rather than the values being summed.
     */
    public static double localPercentAt(ServerLevel level, ChunkPos chunk) {
        return localPercentAt(level, chunk.toLong());
    }

    public static double localPercentAt(ServerLevel level, long chunkLong) {
        OrganData data = OrganData.get(level);
        if (data.count() == 0) return 0;
        OrganTable.SporeGland gland = OrganData.spec();
        double reach = gland.localReachBlocks();
        // A non-positive reach or percent turns the local effect off and avoids dividing by zero.
        if (reach <= 0 || gland.localPercent() <= 0) return 0;
        long now = level.getGameTime();

        // +8 is the centre block of the chunk.
        double cx = (ChunkPos.getX(chunkLong) << 4) + 8;
        double cz = (ChunkPos.getZ(chunkLong) << 4) + 8;
        double best = 0;
        for (Long2ObjectMap.Entry<OrganData.Organ> e : data.nodes().long2ObjectEntrySet()) {
            long key = e.getLongKey();
            // Only horizontal distance counts. The anchor's y is ignored.
            double dx = BlockPos.getX(key) - cx;
            double dz = BlockPos.getZ(key) - cz;
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist >= reach) continue;
            // With localPercent 20 and reach 64, a fully mature organ 16 blocks away gives 20 *
            // 0.75 = 15.
            double strength = gland.localPercent() * (1.0 - dist / reach)
                    * OrganData.maturity(e.getValue().born(), now, gland);
            if (strength > best) best = strength;
        }
        return best;
    }
}
