package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.defense.SporeAlarms;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.entity.SpawnFit;
import com.veltera.overgrownvegetation.phase.OutsideInvaderSpawner;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmSpawner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * The small-raid event. Picks a player, drops a raider band at a dry point
 * within the phase's distance range — split into ground swarms, air swarms and
 * individuals ({@code EventSwarms}) — and {@link SporeAlarms#warn spore-warns}
 * them. Stateless (the cadence is {@link SmallRaidData}'s). {@link #start} is
 * public so {@code /ov smallraid start} can force one. Composition and distance
 * come from the phase table.
 */
public final class SmallRaidController {

  /** Sites to try before giving up. */
  private static final int SITE_ATTEMPTS = 24;
  /** Spawn-slot attempts within a site's cluster radius. */
  private static final int PLACE_ATTEMPTS = 8;
  private static final int CLUSTER_RADIUS = 6;

  /**
   * Picks a random eligible player and runs {@link #start} on them (used by
   * {@link SmallRaidData}'s periodic scheduler). {@code true} = a band spawned.
   */
  public static boolean tryStart(ServerLevel level, int phase) {
    ServerPlayer target = pickTarget(level);
    if (target == null) {
      return false;
    }
    return start(level, target, phase);
  }

  /**
   * Drops a band near {@code target}. {@code false} = no composition/site/spawns,
   * or Peaceful.
   */
  public static boolean start(ServerLevel level, ServerPlayer target, int phase) {
    if (Peaceful.is(level)) {
      return false;
    }
    PhaseTable phases = DesignData.phases();
    int minDist = phases.smallRaidMinDistance(phase);
    int maxDist = phases.smallRaidMaxDistance(phase);
    RandomSource rng = level.random;

    // The site is chosen before the composition is built, so a failed search costs no entity work.
    BlockPos site = findSite(level, target, minDist, maxDist, rng);
    if (site == null) {
      return false;
    }

    List<EntityType<?>> planned = new ArrayList<>();
    // Ids that don't resolve and types without natural spawning are dropped. A null or
    // non-positive count adds nothing.
    for (Map.Entry<String, Integer> e : phases.smallRaidComposition(phase).entrySet()) {
      EntityType<?> type = OutsideInvaderSpawner.resolve(e.getKey());
      if (type == null || !MobStats.naturalSpawn(type)) {
        continue;
      }
      int count = e.getValue() == null ? 0 : e.getValue();
      for (int i = 0; i < count; i++) {
        planned.add(type);
      }
    }
    // Every swarm and individual shares the target's UUID string, which ties them all to one hunt.
    String huntId = target.getUUID().toString();
    EventSwarms.Split split = EventSwarms.split(planned);
    int spawned = 0;
    // Counts only the members each swarm actually spawned, not the planned batch size.
    for (List<EntityType<?>> b : EventSwarms.batches(split.ground(), Swarm.Kind.GROUND)) {
      spawned += SwarmSpawner
          .spawn(level, site, b, SwarmOrigin.SMALL_RAID, huntId, target)
          .members().size();
    }
    for (List<EntityType<?>> b : EventSwarms.batches(split.air(), Swarm.Kind.AIR)) {
      spawned += SwarmSpawner
          .spawn(level, site, b, SwarmOrigin.SMALL_RAID, huntId, target)
          .members().size();
    }
    for (EntityType<?> type : split.individuals()) {
      if (spawnOne(level, type, site, rng, huntId) != null) {
        spawned++;
      }
    }
    // With nothing spawned there is no warning, and false makes the scheduler retry sooner.
    if (spawned <= 0) {
      return false;
    }
    SporeAlarms.warn(level, Component.translatable(
        "message.overgrown_vegetation.small_raid.started", spawned), Vec3.atCenterOf(site));
    return true;
  }

  @Nullable
  private static ServerPlayer pickTarget(ServerLevel level) {
    List<ServerPlayer> candidates = new ArrayList<>();
    for (ServerPlayer p : level.players()) {
      // Only players in this level qualify, excluding spectators, creative players and the dead.
      if (!p.isSpectator() && !p.isCreative() && p.isAlive()) {
        candidates.add(p);
      }
    }
    if (candidates.isEmpty()) {
      return null;
    }
    return candidates.get(level.random.nextInt(candidates.size()));
  }

  /** Ring of {@code minDist..maxDist} around {@code target} → a dry surface point. */
  @Nullable
  private static BlockPos findSite(ServerLevel level, ServerPlayer target, int minDist,
      int maxDist, RandomSource rng) {
    for (int i = 0; i < SITE_ATTEMPTS; i++) {
      double angle = rng.nextDouble() * Math.PI * 2.0;
      // Picks a distance uniformly in minDist..maxDist inclusive. maxDist below minDist gives
      // nextInt a non-positive bound, which it rejects.
      int dist = minDist + rng.nextInt(maxDist - minDist + 1);
      int x = target.getBlockX() + (int) Math.round(Math.cos(angle) * dist);
      int z = target.getBlockZ() + (int) Math.round(Math.sin(angle) * dist);
      // Chunks that aren't already loaded are skipped, so a site search never loads terrain. x >>
      // 4 floors, so x = -1 maps to chunk -1.
      if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
        continue; // never force-load for an invasion site
      }
      BlockPos ground = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
      if (ground == null) {
        continue;
      }
      // Both the surface block and the block above must hold no fluid.
      if (level.getFluidState(ground).isEmpty() && level.getFluidState(ground.above()).isEmpty()) {
        return ground;
      }
    }
    return null;
  }

  /** One minion at a fitting slot in the cluster around {@code site}; {@code null} on failure. */
  @SuppressWarnings("null")
  @Nullable
  private static Mob spawnOne(ServerLevel level, EntityType<?> type, BlockPos site,
      RandomSource rng, String huntId) {
    for (int attempt = 0; attempt < PLACE_ATTEMPTS; attempt++) {
      // nextInt(13) - 6 gives an offset in -6..6, a 13 by 13 square around the site.
      int x = site.getX() + rng.nextInt(CLUSTER_RADIUS * 2 + 1) - CLUSTER_RADIUS;
      int z = site.getZ() + rng.nextInt(CLUSTER_RADIUS * 2 + 1) - CLUSTER_RADIUS;
      if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) == null) {
        continue; // never force-load a cluster chunk
      }
      BlockPos ground = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
      // Only the surface block's fluid is checked here, unlike the site test.
      if (ground == null || !level.getFluidState(ground).isEmpty()) {
        continue;
      }
      if (!SpawnFit.fits(level, type, ground)) {
        continue;
      }
      // Type-specific data is attached before addFreshEntity, so the hunt tag is present when the
      // mob joins the world.
      Entity spawned = type.create(level, null, ground, MobSpawnType.EVENT, false, false);
      if (spawned instanceof Mob mob) {
        OvAttach.setData(mob, ModAttachments.HUNT_TARGET, huntId);
        EventMobs.tag(mob, EventMobs.Kind.SMALL_RAID, huntId);
        // A rejected add returns null, so that minion is not counted toward spawned.
        return level.addFreshEntity(mob) ? mob : null;
      }
      if (spawned != null) {
        spawned.discard();
      }
      return null;
    }
    return null;
  }

  private SmallRaidController() {}
}
