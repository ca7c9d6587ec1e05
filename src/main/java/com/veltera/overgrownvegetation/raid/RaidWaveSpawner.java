/*
 * Spawns raid waves around a nexus entity. tryWave builds a weighted pool from the current phase's
 * mob groups, rolls a wave size, draws that many types and lets EventSwarms sort them into ground
 * swarms, air swarms and individuals. Swarms go through SwarmSpawner at a new ring point on each
 * attempt. Individuals are placed one at a time after chunk, surface, fluid and size checks. Every
 * spawned mob is tagged with the nexus UUID, so EventMobs can count it against the nearby cap on
 * later waves.
 */
package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.OvergrownNexusEntity;
import com.veltera.overgrownvegetation.entity.SpawnFit;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmSpawner;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * 女神（Nexus）周围的突袭小怪波：按当前阶段的 {@link DesignData#phases()} 怪池加权抽取，
 * 地面 / 飞行成群的走 {@link SwarmSpawner}，其余单只刷出；方位在女神外一圈随机取点。
 * 有怪刷出则播 {@link SoundEvents#WITHER_AMBIENT}。
 */
public final class RaidWaveSpawner {

    private RaidWaveSpawner() {
    }

    private static final double TAU = Math.PI * 2.0;
    /**
     * Number of ring points tried for each individual mob and each swarm before it is dropped;
     * each try draws a new point.
     */
    private static final int CENTER_ATTEMPTS = 4;

    /**
     * 按种的刷出权重——仅 {@code overgrown_vegetation} 命名空间参与，表中无项的权重为 0（不刷出）。
     */
    private static final java.util.Map<String, Double> WAVE_WEIGHTS = java.util.Map.of(
            "arbora", 6.0,
            "sporophyll", 1.0,
            "phyllosens", 1.0,
            "velophyll", 1.0,
            "overgrown_shielder", 1.0
    );

    public static boolean hasWavePlayerNearby(ServerLevel level, Vec3 rayCenter) {
        final OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;
        // Compares squared distances, so no square root is taken; the first living player within
        // range who is neither spectator nor creative returns true.
        final double r2 = (double) common.raidWavePlayerRadius.get() * (double) common.raidWavePlayerRadius.get();
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && !player.isCreative() && player.isAlive() && player.distanceToSqr(rayCenter) <= r2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns early when the phase pool is empty, when too many nexus-tagged mobs already exist,
     * or when the rolled size is zero or less; otherwise spawns what it can and returns nothing.
     */
    public static void tryWave(ServerLevel level, OvergrownNexusEntity goddess) {
        final OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;

        final java.util.List<Candidate> pool = poolFor(PhaseData.get(level).getPhase());
        if (pool.isEmpty()) {
            return;
        }

        final BlockPos center = goddess.blockPosition();
        final int spawnRadius = common.raidWaveSpawnRadius.get();
        final int nearCap = common.raidWaveMaxNearby.get();

        final String id = goddess.getUUID().toString();
        // Strictly greater: with a cap of 10, a nexus that already has exactly 10 tagged mobs
        // still gets a wave.
        if (EventMobs.count(level, EventMobs.Kind.NEXUS, id) > nearCap) {
            return;
        }

        final RandomSource random = level.random;

        // Size is uniform over min..max inclusive: min 3 and max 6 give nextInt(4), so 3 to 6; if
        // max is not above min the size is just min.
        int count = common.raidWaveMinSize.get();
        final int max = common.raidWaveMaxSize.get();
        if (max > count) {
            count += random.nextInt(max - count + 1);
        }
        if (count <= 0) {
            return;
        }

        // May be null when no eligible player is within the boss bar radius; spawned mobs then get
        // no target.
        final ServerPlayer target = nearestPlayer(level, center, common.raidBossBarRadius.get());

        final java.util.List<EntityType<?>> batch = new java.util.ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            batch.add(pick(pool, random));
        }
        final EventSwarms.Split split = EventSwarms.split(batch);
        int spawned = 0;
        for (java.util.List<EntityType<?>> group : EventSwarms.batches(split.ground(), Swarm.Kind.GROUND)) {
            spawned += spawnSwarm(level, center, spawnRadius, group, target, random, id);
        }
        for (java.util.List<EntityType<?>> group : EventSwarms.batches(split.air(), Swarm.Kind.AIR)) {
            spawned += spawnSwarm(level, center, spawnRadius, group, target, random, id);
        }
        for (EntityType<?> type : split.individuals()) {
            // An individual gets up to CENTER_ATTEMPTS random points, and break stops at the first
            // success; a type that fails every point is dropped from this wave.
            for (int attempt = 0; attempt < CENTER_ATTEMPTS; attempt++) {
                final int[] point = ringPoint(center, spawnRadius, random);
                if (spawnOne(level, type, point[0], point[1], target, id)) {
                    spawned++;
                    break;
                }
            }
        }
        // A null player lets everyone in range hear the sound, at volume 3 and pitch 0.5; a wave
        // in which nothing spawned stays silent.
        if (spawned > 0) {
            level.playSound(null, center, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 3.0f, 0.5f);
        }
    }

    /** 女神外 8 格到刷怪半径之间的随机方位点，返回 {x, z}。 */
    private static int[] ringPoint(BlockPos center, int ringRadius, RandomSource random) {
        final double angle = random.nextDouble() * TAU;
        // Distance is 8 plus nextInt(radius - 7), so a radius of 20 gives 8 to 20 blocks; a radius
        // of 8 or less is clamped to nextInt(1) and always gives 8.
        final int r = 8 + random.nextInt(Math.max(1, ringRadius - 7));
        return new int[]{center.getX() + (int) Math.round(Math.cos(angle) * r),
                center.getZ() + (int) Math.round(Math.sin(angle) * r)};
    }

    /** 成群刷出——每次换一个方位点，未刷出的成员顺延到下一次尝试。 */
    private static int spawnSwarm(ServerLevel level, BlockPos center, int ringRadius, java.util.List<EntityType<?>> types,
            @Nullable ServerPlayer target, RandomSource random, String ownerId) {
        // Copied so members can be struck off as they appear; whatever SwarmSpawner did not place
        // is retried at the next point.
        final java.util.List<EntityType<?>> remaining = new java.util.ArrayList<>(types);
        int spawned = 0;
        for (int attempt = 0; attempt < CENTER_ATTEMPTS && !remaining.isEmpty(); attempt++) {
            final int[] point = ringPoint(center, ringRadius, random);
            final BlockPos swarmPos = swarmCenter(level, point[0], point[1]);
            if (swarmPos != null) {
                for (Mob mob : SwarmSpawner.spawn(level, swarmPos, remaining, SwarmOrigin.RAID, ownerId, target).members()) {
                    // remove(Object) drops one matching entry, so two mobs of the same type clear
                    // two entries.
                    remaining.remove(mob.getType());
                    spawned++;
                }
            }
        }
        return spawned;
    }

    /** 群的落脚点——区块未加载、无地表或有流体时返 null。 */
    private static @Nullable BlockPos swarmCenter(ServerLevel level, int x, int z) {
        // x >> 4 floors to chunk coordinates, including negatives (x = -1 gives chunk -1);
        // getChunkNow returns null rather than loading the chunk.
        if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
            return null;
        }
        final BlockPos p1 = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
        return p1 != null && level.getFluidState(p1).isEmpty() && level.getFluidState(p1.above()).isEmpty() ? p1 : null;
    }

    // 按种加权候选——cum 为 entries 中 0..i 的权重和。
    private static java.util.List<Candidate> poolFor(int phase) {
        final java.util.List<Candidate> entries = new java.util.ArrayList<>();
        double cum = 0.0;
        // A type listed in several of the phase's groups gets one entry per group, so its weights
        // add up.
        for (Integer number : DesignData.phases().raidWaveGroups(phase)) {
            final MobGroup group = MobGroup.byNumber(number);
            if (group == null) {
                continue;
            }
            for (EntityType<?> type : group.members()) {
                if (!MobStats.naturalSpawn(type)) {
                    continue;
                }
                final double weight = waveWeight(type);
                if (weight <= 0.0) {
                    continue;
                }
                // Example: arbora (6) followed by sporophyll (1) gives cum values 6 and 7.
                cum += weight;
                entries.add(new Candidate(type, cum));
            }
        }
        return entries;
    }

    private static double waveWeight(EntityType<?> type) {
        final ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Types from other namespaces, and paths missing from WAVE_WEIGHTS, weigh 0 and are
        // skipped by poolFor.
        if (key == null || !"overgrown_vegetation".equals(key.getNamespace())) {
            return 0.0;
        }
        return WAVE_WEIGHTS.getOrDefault(key.getPath(), 0.0);
    }

    private static EntityType<?> pick(java.util.List<Candidate> pool, RandomSource random) {
        // Needs a non-empty pool, which tryWave ensures. With cums 6 and 7 the roll lies in [0,
        // 7): 5.2 picks arbora and 6.5 picks sporophyll, so arbora wins six times in seven.
        final double total = pool.get(pool.size() - 1).cum();
        final double roll = random.nextDouble() * total;
        for (Candidate c : pool) {
            if (roll < c.cum()) {
                return c.type();
            }
        }
        // Reached only if rounding leaves the roll not below the last cum; it falls back to the
        // last entry.
        return pool.get(pool.size() - 1).type();
    }

    // 单只刷出：区块已加载、地表无流体且体型放得下才刷，刷出后锁定最近玩家。
    private static boolean spawnOne(ServerLevel level, EntityType<?> type, int x, int z, @Nullable ServerPlayer target, String ownerId) {
        if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
            return false;
        }
        final BlockPos spawnPos = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
        if (spawnPos == null) {
            return false;
        }
        if (!level.getFluidState(spawnPos).isEmpty() || !level.getFluidState(spawnPos.above()).isEmpty()) {
            return false;
        }

        if (!SpawnFit.fits(level, type, spawnPos)) {
            return false;
        }

        final Entity entity = type.create(level, null, spawnPos, MobSpawnType.EVENT, false, false);
        if (entity instanceof Mob mob) {
            // nexus 归属——在 addFreshEntity 前贴标记
            EventMobs.tag(mob, EventMobs.Kind.NEXUS, ownerId);
            // A refused entity returns false, so tryWave tries another point for the same type.
            if (!level.addFreshEntity(mob)) {
                return false;
            }
            if (target != null) {
                mob.setTarget(target);
            }
            return true;
        }
        if (entity != null) {
            // Results that are not a Mob are discarded, so only Mobs enter the world.
            entity.discard();
        }
        return false;
    }

    private static @Nullable ServerPlayer nearestPlayer(ServerLevel level, BlockPos center, double maxRange) {
        ServerPlayer nearest = null;
        // Starting from maxRange squared means players beyond maxRange are never chosen, and null
        // is returned when none qualify; distance is measured to the centre of the block.
        double best = maxRange * maxRange;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.isCreative()) {
                continue;
            }
            final double d2 = player.distanceToSqr(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
            // With <=, a later player at exactly the same distance replaces an earlier one.
            if (d2 <= best) {
                best = d2;
                nearest = player;
            }
        }
        return nearest;
    }

    /** 加权候选——cum 为前缀和（含本项），roll = nextDouble * 末项 cum 顺序定位。 */
    private record Candidate(EntityType<?> type, double cum) {
    }
}
