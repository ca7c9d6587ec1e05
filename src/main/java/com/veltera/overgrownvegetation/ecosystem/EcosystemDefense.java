package com.veltera.overgrownvegetation.ecosystem;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.entity.OvergrownSpawnCheck;
import com.veltera.overgrownvegetation.entity.SpawnFit;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.OvergrownBiomeSpawner;
import com.veltera.overgrownvegetation.phase.OvergrownSpawnProfile;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.raid.EventSwarms;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmRole;
import com.veltera.overgrownvegetation.swarm.SwarmSpawner;
import com.veltera.overgrownvegetation.swarm.Trail;
import com.veltera.overgrownvegetation.td.TdEvents;
import com.veltera.overgrownvegetation.util.TickPhases;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/**
 * Fields ecosystem defenders: whenever a player stands in a damaged region, the region's tier
 * decides how many defenders of each group may be around, and each one fielded is paid for from
 * the vegetation biomass. Candidates come from the current overgrown spawn pool.
 *
 * <p>Defenders land in a ring around the player ({@code min_distance}-{@code max_distance}
 * blocks, on fully overgrown surface inside the same region).</p>
 *
 * <p>Routing is per kind: mobs with a swarm role join the player's defense swarm of their kind
 * when it has room (ground ones are placed behind it, air ones in the ring), otherwise they found
 * a new defense swarm. Mobs without a swarm role spawn solo and target the player.</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EcosystemDefense {

    /** Tag marking ecosystem defenders. */
    public static final String DEFENDER_TAG = "overgrown_vegetation.eco_defender";

    /** Ring placement attempts per spawn. */
    private static final int ATTEMPTS = 8;
    /**
     * Behind-swarm tries: the first uses the exact point, the rest jitter it by up to
     * BEHIND_JITTER blocks on each axis (a 5×5 area).
     */
    private static final int BEHIND_ATTEMPTS = 6;
    private static final int BEHIND_JITTER = 2;
    private static final int BEHIND_MAX_DY = 6;

    private EcosystemDefense() {}

    /**
     * At most one defender per player per due tick. Cheap checks come first, so the ledger, phase
     * and candidate pools are touched only when a spawn is possible.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Ecosystem.isLedgerLevel(level)) {
            return;
        }
        // The passive biomass income is credited on this overworld tick too, before the defense gates.
        Ecosystem.creditIncome(level);
        EcoTable table = DesignData.ecosystem();
        if (!TickPhases.isDue(level.getGameTime(), 143, table.defenseIntervalTicks())
                || level.players().isEmpty()) {
            return;
        }
        if (Peaceful.is(level)) {
            return;
        }
        PhaseData phase = PhaseData.get(level);
        int currentPhase = phase.getPhase();
        if (currentPhase < 1) {
            return;
        }
        EcosystemData data = EcosystemData.get(level.getServer());
        // Shared by every player this tick and keyed by group number, so each group's pool is
        // built at most once per tick.
        Int2ObjectOpenHashMap<List<EntityType<?>>> pools = new Int2ObjectOpenHashMap<>();
        RandomSource random = level.random;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || TdEvents.suppressesEcosystemDefense(level, player.blockPosition())) {
                continue;
            }
            long key = Ecosystem.regionKeyAt(player.blockPosition());
            // Players in a region with no covered chunks get no defenders, whatever its stored
            // health.
            if (Ecosystem.coveredChunks(phase, key) == 0) {
                continue;
            }
            // This call may update the region's stored tier and mark the ledger dirty.
            int tier = data.tier(key, level.getGameTime(), table.recoveryPerTick(), table.thresholds(), table.hysteresis());
            if (tier <= 0) {
                continue;
            }
            Int2IntOpenHashMap counts = countDefenders(level, player, table.countRadius());
            // Deepest group first; candidate pools are computed once per group per tick.
            int group = EcosystemMath.chooseDefenderGroup(tier, counts::get, data.biomass(), table,
                    g -> !pools.computeIfAbsent(g, gg -> candidatesFor(gg, currentPhase)).isEmpty());
            if (group == 0) {
                continue;
            }
            // The chosen group passed the pool check, so its pool is already cached and non-empty.
            EntityType<?> type = pickWeighted(pools.get(group), random);
            if (type != null && spawnDefender(level, player, key, type, table, random)) {
                // Biomass is paid only after a spawn succeeds. Each player's choice sees the
                // balance left by earlier players this tick, so the spend cannot exceed what was
                // checked.
                data.spend(table.cost(group));
            }
        }
    }

    /**
     * Defenders eligible for the given group — that group's members in the current overgrown spawn
     * pool with a positive spawn weight, excluding sky, aquatic and cave kinds.
     */
    public static List<EntityType<?>> candidatesFor(int group, int phase) {
        // An unknown group number yields no candidates.
        MobGroup g = MobGroup.byNumber(group);
        if (g == null) {
            return List.of();
        }
        List<EntityType<?>> pool = MobStats.overgrownSpawnPool(phase);
        List<EntityType<?>> out = new ArrayList<>();
        for (EntityType<?> type : g.members()) {
            // Weight must be positive so that pickWeighted always has a positive total. The
            // contains check removes duplicate group members.
            if (pool.contains(type) && OvergrownSpawnProfile.weight(type) > 0.0
                    && !OvergrownSpawnProfile.isSky(type) && !OvergrownSpawnProfile.isAquatic(type)
                    && !OvergrownSpawnProfile.isCave(type) && !out.contains(type)) {
                out.add(type);
            }
        }
        return out;
    }

    /**
     * Defender headcount per group around {@code player}, using the spawner's count volume. Only
     * tagged defenders are counted.
     */
    private static Int2IntOpenHashMap countDefenders(ServerLevel level, ServerPlayer player, int radius) {
        Int2IntOpenHashMap counts = new Int2IntOpenHashMap();
        BlockPos center = player.blockPosition();
        int groundY = OvergrownBiomeSpawner.countGroundY(level, center);
        AABB box = OvergrownBiomeSpawner.countBox(center, groundY, radius);
        // Group 4 is left out here and counted over the larger box below, so it is never counted
        // twice.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box, m -> m.getTags().contains(DEFENDER_TAG)
                && MobGroup.of(m.getType()) != MobGroup.GROUP_4)) {
            MobGroup group = MobGroup.of(mob.getType());
            // Tagged mobs whose type belongs to no group are not counted.
            if (group != null) {
                counts.addTo(group.number(), 1);
            }
        }
        // Group 4 defenders are counted over the larger invader count volume.
        AABB big = OvergrownBiomeSpawner.countBox(center, groundY, OvergrownBiomeSpawner.invaderCountRadius(radius));
        int invaders = level.getEntitiesOfClass(Mob.class, big,
                m -> m.getTags().contains(DEFENDER_TAG) && MobGroup.of(m.getType()) == MobGroup.GROUP_4).size();
        if (invaders > 0) {
            counts.addTo(MobGroup.GROUP_4.number(), invaders);
        }
        return counts;
    }

    /** Spawn-weight-weighted pick; {@code null} for a missing or empty list. */
    @Nullable
    private static EntityType<?> pickWeighted(List<EntityType<?>> candidates, RandomSource random) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        double total = 0.0;
        for (EntityType<?> type : candidates) {
            total += OvergrownSpawnProfile.weight(type);
        }
        // The roll is in [0, total). Example: weights 1 and 3 with roll 2.5 give 2.5 − 1 = 1.5,
        // then 1.5 − 3 < 0, so the second type wins.
        double roll = random.nextDouble() * total;
        for (EntityType<?> type : candidates) {
            roll -= OvergrownSpawnProfile.weight(type);
            if (roll <= 0.0) {
                return type;
            }
        }
        // Reached only when floating-point rounding leaves the roll just above zero after the last
        // subtraction.
        return candidates.get(candidates.size() - 1);
    }

    private static boolean spawnDefender(ServerLevel level, ServerPlayer player, long key, EntityType<?> type,
                                         EcoTable table, RandomSource random) {
        SwarmRole role = SwarmRole.of(type);
        if (role == null) { // solo defender — no swarm
            BlockPos pos = ringSpawnPos(level, player, key, type, table, random);
            if (pos == null) {
                return false;
            }
            // The tag is added before addFreshEntity, so the next count already includes this
            // defender.
            Entity entity = type.create(level, null, pos, MobSpawnType.EVENT, false, false);
            if (entity == null) {
                return false;
            }
            if (!OvergrownSpawnCheck.accept(entity, level)) {
                // The entity was never added to the level; it is discarded so it is not left
                // behind.
                entity.discard();
                return false;
            }
            entity.addTag(DEFENDER_TAG);
            if (!level.addFreshEntity(entity)) {
                return false;
            }
            if (entity instanceof Mob mob) {
                // The target is set only once the entity is in the level; a non-Mob entity spawns
                // without one.
                mob.setTarget(player);
            }
            return true;
        }

        // Every role other than AIR is routed as ground.
        Swarm.Kind kind = role == SwarmRole.AIR ? Swarm.Kind.AIR : Swarm.Kind.GROUND;
        String eventId = defenseEventId(player);
        Swarm swarm = defenseSwarmWithRoom(level, player, kind, eventId);
        if (swarm != null) {
            // GROUND: placed behind the defense swarm; AIR: placed in the ring around the player.
            BlockPos tail = kind == Swarm.Kind.GROUND
                    ? behindSwarm(level, swarm, player, type, random)
                    : ringSpawnPos(level, player, key, type, table, random);
            // A missing spot or a failed join falls through to founding a new defense swarm below.
            Mob joined = tail != null
                    ? EventSwarms.spawnJoining(level, type, tail, swarm, m -> m.addTag(DEFENDER_TAG))
                    : null;
            if (joined != null) {
                if (SwarmManager.get(joined) == null) { // not in a swarm: target directly
                    joined.setTarget(player);
                } else if (swarm.target() != player && !swarm.hasGivenUp(player)) {
                    swarm.commandTarget(player);
                }
                return true;
            }
        }

        BlockPos pos = ringSpawnPos(level, player, key, type, table, random);
        if (pos == null) {
            return false;
        }
        return SwarmSpawner.spawn(level, pos, List.of(type), SwarmOrigin.DEFENSE, eventId, player,
                m -> m.addTag(DEFENDER_TAG)).spawned();
    }

    /** Event id of a player's defense swarms: the player's UUID. */
    private static String defenseEventId(ServerPlayer player) {
        // One id per player, so each player's defense swarms are matched only to that player.
        return player.getUUID().toString();
    }

    /**
     * The nearest non-empty defense swarm of {@code kind} for this player that has room for one
     * more member and a living anchor, or {@code null}.
     */
    @Nullable
    private static Swarm defenseSwarmWithRoom(ServerLevel level, ServerPlayer player, Swarm.Kind kind, String eventId) {
        Swarm best = null;
        double bestDist = Double.MAX_VALUE;
        for (Swarm swarm : SwarmManager.swarms(level)) {
            if (swarm.origin() != SwarmOrigin.DEFENSE || swarm.kind() != kind || swarm.isEmpty()
                    || !eventId.equals(swarm.eventId()) || !SwarmManager.hasRoom(swarm, 1)) {
                continue;
            }
            Mob anchor = anchorOf(swarm);
            if (anchor == null) {
                continue;
            }
            // Squared distance is enough for comparison.
            double dist = anchor.distanceToSqr(player);
            if (dist < bestDist) {
                bestDist = dist;
                best = swarm;
            }
        }
        return best;
    }

    /** The living vanguard, else any living active member. */
    @Nullable
    private static Mob anchorOf(Swarm swarm) {
        Mob vanguard = swarm.vanguard();
        if (vanguard != null && vanguard.isAlive()) {
            return vanguard;
        }
        for (Mob member : swarm.activeMembers()) {
            if (member.isAlive()) {
                return member;
            }
        }
        return null;
    }

    /**
     * A ground position behind the defense swarm, past its rearmost trailing member, away from the
     * player. The first attempt uses the exact point, later ones jitter it; the surface must be
     * within {@link #BEHIND_MAX_DY} blocks of the point's height, dry, and fit the mob.
     */
    @Nullable
    private static BlockPos behindSwarm(ServerLevel level, Swarm swarm, ServerPlayer player, EntityType<?> type,
                                        RandomSource random) {
        Mob anchor = anchorOf(swarm);
        if (anchor == null) {
            return null;
        }
        double spacing = DesignData.swarm().formationSpacing();
        Trail trail = swarm.trail();
        Vec3 dir = new Vec3(anchor.getX() - player.getX(), 0.0, anchor.getZ() - player.getZ());
        // A swarm anchored directly above the player gives a zero vector with no usable direction.
        if (dir.lengthSqr() < 1.0E-6) {
            dir = new Vec3(0.0, 0.0, 1.0); // degenerate: any direction works
        }
        // Distance of the rearmost member along the trail, plus two spacings.
        double rearmost = 0.0;
        for (Mob member : swarm.activeMembers()) {
            long seq = swarm.formationSeq(member);
            if (seq >= 0L && trail.has(seq)) {
                rearmost = Math.max(rearmost, trail.lengthFromNewest(seq));
            }
        }
        // Example: rearmost member 6 blocks along the trail, spacing 1.5, gives tailS = 9.
        double tailS = rearmost + spacing * 2;
        // With no trail, the point is on a straight line from the anchor, directly away from the
        // player.
        Vec3 fallback = trail.isEmpty()
                ? anchor.position().add(dir.normalize().scale(tailS))
                : trail.behindNewest(tailS, dir).pos();
        for (int i = 0; i < BEHIND_ATTEMPTS; i++) {
            int x = (int) Math.floor(fallback.x) + (i == 0 ? 0 : random.nextInt(BEHIND_JITTER * 2 + 1) - BEHIND_JITTER);
            int z = (int) Math.floor(fallback.z) + (i == 0 ? 0 : random.nextInt(BEHIND_JITTER * 2 + 1) - BEHIND_JITTER);
            // Unloaded chunks are skipped, so placement never loads a chunk.
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                continue;
            }
            BlockPos surface = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
            if (surface == null) {
                continue;
            }
            // The surface is compared with the target point's height, so a point over a cliff or
            // pit is rejected rather than dropped onto distant ground.
            if (Math.abs(surface.getY() - fallback.y) > BEHIND_MAX_DY
                    || !level.getFluidState(surface).isEmpty() || !level.getFluidState(surface.above()).isEmpty()) {
                continue;
            }
            if (SpawnFit.fits(level, type, surface)) {
                return surface;
            }
        }
        return null;
    }

    /**
     * Up to ATTEMPTS random ring points; null when every point fails.
     */
    @Nullable
    private static BlockPos ringSpawnPos(ServerLevel level, ServerPlayer player, long key, EntityType<?> type,
                                         EcoTable table, RandomSource random) {
        int minDist = table.minDistance();
        int maxDist = table.maxDistance();
        for (int i = 0; i < ATTEMPTS; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Distance ranges from minDistance to maxDistance inclusive. maxDistance must be at
            // least minDistance, otherwise nextInt gets a non-positive bound and throws.
            int dist = minDist + random.nextInt(maxDist - minDist + 1);
            int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * dist);
            int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * dist);
            if (Ecosystem.regionKeyAt(new BlockPos(x, level.getSeaLevel(), z)) != key) {
                continue; // defenders stay inside the player's region
            }
            if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
                continue;
            }
            BlockPos surface = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
            if (surface == null || !ModBiomes.isFullyOvergrown(level.getBiome(surface))
                    || !level.getFluidState(surface).isEmpty() || !level.getFluidState(surface.above()).isEmpty()) {
                continue;
            }
            if (SpawnFit.fits(level, type, surface)) {
                return surface;
            }
        }
        return null;
    }
}
