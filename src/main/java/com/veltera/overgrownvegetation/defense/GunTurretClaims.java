package com.veltera.overgrownvegetation.defense;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Target claims per gun turret, keyed by dimension -> packed (kind, id) -> {owner, renewedAt}: a turret that engages a
 * target stamps it, and every other turret treats a **fresh** claim as a lower preference when picking, so turrets spread
 * their fire. Claims are soft and expiring: a claim not renewed within {@link #TTL_TICKS} stops counting. Entries are
 * removed on release, pruned once a dimension holds many, and dropped on {@link #clearAll}.
 */
public final class GunTurretClaims {
    /** Ticks a claim survives without renewal (2 seconds). */
    private static final long TTL_TICKS = 40;

    /** Above this many claims in one dimension, the next claim first drops the lapsed ones, so the map can't grow without
     * bound on stale-but-never-released entries. */
    private static final int PRUNE_SIZE = 64;

    /** owner = BlockPos.asLong of the claiming turret, renewedAt = level game time of its latest claim. */
    private record Claim(long owner, long renewedAt) {
    }

    private static final Map<ResourceKey<Level>, Map<Long, Claim>> CLAIMS = new ConcurrentHashMap<>();

    /** Packed target key: high 32 bits = target kind, low 32 bits = the target's id. */
    public static long key(int kind, int id) {
        // The mask stops a negative id from sign-extending over the kind bits: key(1, -1) is
        // 0x1_FFFFFFFF, not -1.
        return ((long) kind << 32) | (id & 0xFFFFFFFFL);
    }

    /** Stamps {@code pos}'s turret as the fresh owner of one target. */
    public static void claim(ServerLevel level, BlockPos pos, int kind, int id) {
        Map<Long, Claim> claims = CLAIMS.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>());
        long now = level.getGameTime();
        // The check comes before the insert, and lapsed claims go only once the map already
        // exceeds PRUNE_SIZE. "Lapsed" matches claimedByOther, so a claim exactly 40 ticks old
        // survives both.
        if (claims.size() > PRUNE_SIZE) {
            claims.values().removeIf(c -> now - c.renewedAt() > TTL_TICKS);
        }
        // Re-claiming overwrites any previous owner, fresh or not.
        claims.put(key(kind, id), new Claim(pos.asLong(), now));
    }

    /** Frees a claim, but only if {@code pos} is still the one that owns it -- a claim re-stamped by another turret since
     * must not be evicted out from under its owner. */
    public static void release(ServerLevel level, BlockPos pos, int kind, int id) {
        Map<Long, Claim> claims = CLAIMS.get(level.dimension());
        if (claims == null) {
            return;
        }
        long packed = key(kind, id);
        Claim claim = claims.get(packed);
        if (claim != null && claim.owner() == pos.asLong()) {
            // The two-argument remove deletes only if the entry is still this exact Claim, so a
            // restamp landing between get and remove survives.
            claims.remove(packed, claim);
        }
    }

    /** Whether a **fresh** claim lies on this target with some turret other than {@code self}; lapsed claims don't count. */
    public static boolean claimedByOther(ServerLevel level, BlockPos self, int kind, int id) {
        Map<Long, Claim> claims = CLAIMS.get(level.dimension());
        if (claims == null || claims.isEmpty()) {
            return false;
        }
        Claim claim = claims.get(key(kind, id));
        // A turret's own claim never counts against it. A claim exactly TTL_TICKS old still counts
        // as fresh.
        return claim != null && claim.owner() != self.asLong()
                && level.getGameTime() - claim.renewedAt() <= TTL_TICKS;
    }

    /** Forgets every claim -- wired to the server stop. */
    public static void clearAll() {
        CLAIMS.clear();
    }

    private GunTurretClaims() {
    }
}
