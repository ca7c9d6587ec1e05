package com.veltera.overgrownvegetation.phase;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Tracks mob "packs" for the per-phase pack cap ({@code maxPacks}).
 *
 * <p>Each pack gets an id from {@link #newPack()} and every member carries it via
 * {@link #mark}; the tracker counts distinct ids on loaded mobs, so a pack counts as 1
 * no matter how many members survive.
 *
 * <p>The count is computed by scanning loaded entities, so it needs no decrement hooks
 * (death / unload just drop out).
 *
 * <p>{@link #newPack()} never returns 0 (the no-pack sentinel).
 */
public final class PackTracker {

    /** Per-JVM counter for unique pack ids. Only {@link #newPack()} mutates it. */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    /**
     * Pack count is memoized per level and game tick, so repeated queries in the same
     * tick scan the level's mobs only once.
     */
    private static ServerLevel cachedLevel;
    /** The game tick the memo was taken at (MIN_VALUE = never). */
    private static long cachedTick = Long.MIN_VALUE;
    /** Distinct live pack ids in cachedLevel as of cachedTick. */
    private static int cachedCount;

    /** Allocate a fresh pack id (never 0, the no-pack sentinel); wraps back to 1. */
    public static int newPack() {
        // NEXT starts at 1, so the first id is 2. At Integer.MAX_VALUE it wraps to 1, so 0 and
        // negative ids are never handed out.
        return NEXT.updateAndGet(v -> v == Integer.MAX_VALUE ? 1 : v + 1);
    }

    /** Tag a mob as part of a pack. No-op for pack id 0 ("no pack"). */
    public static void mark(Entity entity, int packId) {
        if (packId != 0) {
            OvAttach.setData(entity, ModAttachments.PACK_ID, packId);
        }
    }

    /** Distinct packs currently present as loaded mobs in the level (this tick). */
    public static int countPacks(ServerLevel level) {
        long now = level.getGameTime();
        // The memo holds a single level and tick. Packs marked after the first call in a tick are
        // not counted until the next tick. Querying two levels alternately rescans every time.
        if (level == cachedLevel && now == cachedTick) {
            return cachedCount;
        }
        IntOpenHashSet ids = new IntOpenHashSet();
        // Only loaded mobs with the attachment are scanned, so dead or unloaded members drop out
        // without bookkeeping.
        for (Mob mob : level.getEntities(EntityTypeTest.forClass(Mob.class), m -> OvAttach.hasData(m, ModAttachments.PACK_ID))) {
            int id = OvAttach.getData(mob, ModAttachments.PACK_ID);
            if (id != 0) {
                ids.add(id);
            }
        }
        cachedLevel = level;
        cachedTick = now;
        cachedCount = ids.size();
        return cachedCount;
    }

    /**
     * Packs that may still be spawned under {@code phase}'s cap: {@code maxPacks − live
     * packs}, never below 0. A phase with no cap ({@code maxPacks} of 0 or less) is
     * unbounded.
     */
    public static int budget(ServerLevel level, int phase) {
        int max = DesignData.phases().maxPacks(phase);
        // With maxPacks 3 and 2 live packs the budget is 1. With 5 live packs it is 0, not -2.
        // With maxPacks 0 the budget is Integer.MAX_VALUE and no scan is done.
        return max > 0 ? Math.max(0, max - countPacks(level)) : Integer.MAX_VALUE;
    }

    private PackTracker() {
    }
}
