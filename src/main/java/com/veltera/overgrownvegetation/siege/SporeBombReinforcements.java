package com.veltera.overgrownvegetation.siege;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.entity.SpawnFit;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.raid.EventSwarms;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * The reinforcements released by a spore bomb: up to
 * {@code min(count, cap - siege-originated)} mobs scattered around a
 * {@code base} point.
 *
 * <p>Drawn from a hardcoded, weighted pool over {@code MobGroup.GROUP_4} that
 * is biased toward Arbores.
 *
 * <p>Enlisted under the active siege's {@code startGameTime}, so they count
 * against the siege's own cap. Routed through {@link EventSwarms#spawnPlaced}.
 */
public final class SporeBombReinforcements {

    /**
     * Mostly Arbores, with a minority of support types. Keys are mod-local
     * paths; anything else (or a missing entry) weights 0 and drops out.
     */
    private static final Map<String, Double> WEIGHTS = Map.of(
            "arbora", 80.0,
            "sporophyll", 5.0,
            "phyllosens", 5.0,
            "velophyll", 5.0,
            "overgrown_shielder", 5.0
    );

    /** Reinforcements land within this many horizontal blocks of the base. */
    private static final double SPREAD = 3.0;
    /** Random placement retries per mob before giving up on it. */
    private static final int ATTEMPTS_PER_MOB = 8;
    /** How far to probe up / down from the base's height for solid ground. */
    private static final int FLOOR_UP = 3;
    private static final int FLOOR_DOWN = 6;
    /** Only players within this range of the base are picked as the target. */
    private static final double TARGET_RANGE = 48.0;

    private record Candidate(EntityType<?> type, double cumulative) {
    }

    /**
     * Spawns up to {@code min(count, remaining siege cap)} reinforcements around
     * {@code base}, targeting the nearest non-spectator, non-creative player in range.
     *
     * @param base  world position of the release point
     * @param count requested reinforcements (clamped to what the cap allows)
     * @return the number that actually spawned
     */
    public static int spawn(ServerLevel level, Vec3 base, int count) {
        // A zero or negative count, or a peaceful game, spawns nothing.
        if (count <= 0 || Peaceful.is(level)) return 0;
        List<Candidate> pool = pool();
        // pick needs a non-empty pool, because it reads the last cumulative weight.
        if (pool.isEmpty()) return 0;

        // The key is the active siege's start time, so every bomb in one siege shares one cap.
        String originId = siegeOrigin(level);
        // Mobs already enlisted under this siege use up the cap. For example, cap 30 with 26 alive
        // leaves 4, so a request for 10 gets a wave of 4.
        int remaining = cap() - EventMobs.count(level, EventMobs.Kind.SIEGE, originId);
        if (remaining <= 0) return 0;
        int wave = Math.min(count, remaining);

        RandomSource random = level.random;
        // The anchor is null when no eligible player is within 48 blocks.
        ServerPlayer anchor = nearestPlayer(level, base);
        List<EventSwarms.Placement> placements = new ArrayList<>(wave);
        for (int spawned = 0; spawned < wave; spawned++) {
            // A mob that fails all 8 tries is dropped, so fewer than wave may spawn.
            for (int attempt = 0; attempt < ATTEMPTS_PER_MOB; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // The sqrt gives uniform density over the disc. Without it, mobs would cluster at
                // the base.
                double distance = Math.sqrt(random.nextDouble()) * SPREAD;
                int x = (int) Math.floor(base.x + Math.cos(angle) * distance);
                int z = (int) Math.floor(base.z + Math.sin(angle) * distance);
                // The type is rolled inside place on each try, so a failed fit also rerolls the
                // type.
                EventSwarms.Placement placed = place(level, pool, x, z, base.y, random);
                if (placed != null) {
                    placements.add(placed);
                    break;
                }
            }
        }
        if (placements.isEmpty()) return 0;

        // The result is whatever spawnPlaced reports, which can be fewer than placements.
        return EventSwarms.spawnPlaced(level, placements, SwarmOrigin.SIEGE, originId, anchor);
    }

    /** The cumulative weighted pool over {@code MobGroup.GROUP_4}. */
    private static List<Candidate> pool() {
        List<Candidate> pool = new ArrayList<>();
        double running = 0;
        for (EntityType<?> type : MobGroup.GROUP_4.members()) {
            // Types that don't spawn naturally are left out before weighting.
            if (!MobStats.naturalSpawn(type)) continue;
            double weight = weight(type);
            if (weight <= 0) continue;
            running += weight;
            // The weights are stored as running totals. With all five present, the totals add up
            // to 100.
            pool.add(new Candidate(type, running));
        }
        return pool;
    }

    private static double weight(EntityType<?> type) {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (key == null || !"overgrown_vegetation".equals(key.getNamespace())) return 0;
        return WEIGHTS.getOrDefault(key.getPath(), 0.0);
    }

    private static EntityType<?> pick(List<Candidate> pool, RandomSource random) {
        // The roll lies in [0, total). The first entry whose running total exceeds it wins, so
        // each type's chance is its weight over the total.
        double roll = random.nextDouble() * pool.get(pool.size() - 1).cumulative();
        for (Candidate c : pool) {
            if (roll < c.cumulative()) return c.type();
        }
        // This is reached only if rounding leaves the roll at or above every total.
        return pool.get(pool.size() - 1).type();
    }

    /**
     * A solid-ground, dry spawn near {@code (x, z)} that {@link SpawnFit} confirms
     * for the rolled type, or {@code null}. Scans from a few blocks above the
     * base's height down for ground; if none is found there, falls back to
     * {@link TreeCanopyGroundFinder#findSpawnSurface}.
     */
    @Nullable
    private static EventSwarms.Placement place(ServerLevel level, List<Candidate> pool, int x, int z, double baseY,
                                   RandomSource random) {
        int base = (int) Math.floor(baseY);
        BlockPos at = null;
        int topY = base + FLOOR_UP;
        // Columns whose chunk isn't loaded are skipped, not loaded.
        if (!level.hasChunkAt(new BlockPos(x, topY, z))) return null;
        // The scan runs from 3 above to 6 below the base's block. For example, base 64 scans from
        // 67 down to 58. It stays one above the build floor so below() is in the world.
        int minY = Math.max(level.getMinBuildHeight() + 1, topY - FLOOR_UP - FLOOR_DOWN);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, topY, z);
        for (int y = topY; y >= minY; y--) {
            cursor.setY(y);
            // Ground is a passable block standing on a motion-blocking one.
            if (!level.getBlockState(cursor).blocksMotion()
                    && level.getBlockState(cursor.below()).blocksMotion()) {
                at = cursor.immutable();
                break;
            }
        }
        // No ground near the base's height: use the column's spawn surface instead.
        if (at == null) {
            at = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
            if (at == null) return null;
        }
        // The feet and head blocks must both be free of fluid.
        if (!level.getFluidState(at).isEmpty() || !level.getFluidState(at.above()).isEmpty()) return null;
        EntityType<?> type = pick(pool, random);
        // The type is picked only after a position is found, and the type must fit there.
        if (!SpawnFit.fits(level, type, at)) return null;
        return new EventSwarms.Placement(type, at);
    }

    private static int cap() {
        return OvergrownVegetationConfig.COMMON.raidWaveMaxNearby.get();
    }

    /** This siege's enlistment key, scoping the cap. */
    private static String siegeOrigin(ServerLevel level) {
        return Long.toString(SiegeData.get(level).startGameTime());
    }

    @Nullable
    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 pos) {
        ServerPlayer best = null;
        // The search starts at the range squared, so a player exactly 48 blocks away still counts.
        // The <= means the later of two equally near players wins.
        double bestSq = TARGET_RANGE * TARGET_RANGE;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.isCreative()) continue;
            double sq = player.distanceToSqr(pos);
            if (sq <= bestSq) {
                bestSq = sq;
                best = player;
            }
        }
        return best;
    }

    private SporeBombReinforcements() {
    }
}
