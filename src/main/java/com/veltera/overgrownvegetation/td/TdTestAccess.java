/*
 * Static hooks that let tests drive the tower-defence event ledger (TdData) and reach the
 * internals of TdTicker, TdSiege, TdBridges and related helpers. isolate must run before restore:
 * isolate stops any live event, snapshots the ledger and stores a near-empty one under DATA_ID,
 * and restore later puts the snapshot back the same way. Mutators fetch the ledger through
 * TdData.get, change the event and call setDirty so the change is saved. Methods built on active()
 * throw IllegalStateException when there is no event, while those reading live() return a default
 * (0, -1, null or an empty list) instead.
 */
package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.network.TdHordePayload;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmTable;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TdTestAccess {
  /**
   * Storage key that isolate and restore both write a ledger under, in the overworld's
   * DimensionDataStorage.
   */
  private static final String DATA_ID = "overgrown_vegetation_td";

  /**
   * Returns the snapshot to hand back to restore. Any live event is force-stopped first, so the
   * snapshot never holds a running event.
   */
  public static CompoundTag isolate(MinecraftServer server) {
    TdData data = TdData.get(server);
    if (data.live() != null) {
      OvergrownVegetation.LOGGER.warn("TD テスト: 終わっていないイベントが残っていたので中止してから台帳を借りる");
      TdTicker.forceStop(server);
    }
    // Fetched again so the snapshot is taken from the ledger as it stands after forceStop.
    data = TdData.get(server);
    CompoundTag saved = data.save(new CompoundTag(), server.registryAccess());
    // The outgoing ledger's boss bar is hidden before it is swapped out, so it does not stay on
    // screen.
    data.hideBossBar();
    // The replacement is built from only two keys: the last event is recorded as ending at the
    // current overworld game time, with outcome NONE.
    CompoundTag isolated = new CompoundTag();
    isolated.putLong("lastEventEndTick", server.overworld().getGameTime());
    isolated.putString("lastOutcome", TdData.Outcome.NONE.key());
    storage(server).set(DATA_ID, TdData.FACTORY.deserializer().apply(isolated, server.registryAccess()));
    return saved;
  }

  /**
   * Stops anything the test left running, hides the test ledger's boss bar, then installs a ledger
   * deserialized from the snapshot.
   */
  public static void restore(MinecraftServer server, CompoundTag saved) {
    TdData data = TdData.get(server);
    if (data.live() != null) {
      TdTicker.forceStop(server);
    }
    // Looked up again because forceStop may have changed the ledger that data refers to.
    TdData.get(server).hideBossBar();
    // Built from a copy, so the caller's snapshot tag is not changed by loading.
    data = TdData.FACTORY.deserializer().apply(saved.copy(), server.registryAccess());
    // Marked dirty so the restored ledger is written out on the next save even though nothing in
    // it has changed.
    data.setDirty();
    storage(server).set(DATA_ID, data);
  }

  private static DimensionDataStorage storage(MinecraftServer server) {
    return server.overworld().getDataStorage();
  }

  /**
   * Throws rather than overwrite an event that is still live. Otherwise it starts a new event with
   * a random id in the WARNING state at the level's current game time, then syncs the target
   * block's lock.
   */
  public static void startWarning(ServerLevel level, BlockPos target) {
    TdData data = TdData.get(level.getServer());
    if (data.live() != null) {
      throw new IllegalStateException("TD テスト: 進行中のイベントが残っている");
    }
    data.begin(UUID.randomUUID(), level.dimension(), target, TdData.State.WARNING, level.getGameTime());
    TargetBlockEntity.syncLock(level, target);
  }

  /**
   * Negative counts clamp to zero, so setAlive(server, -3) stores 0. aliveCost is set to the same
   * value.
   */
  public static void setAlive(MinecraftServer server, int alive) {
    TdData data = TdData.get(server);
    TdData.Event event = active(data);
    event.alive = Math.max(0, alive);
    event.aliveCost = event.alive;
    data.setDirty();
  }

  /**
   * Returns three values in a fixed order: remaining biomass, coming biomass, then the event's
   * aliveCost.
   */
  public static double[] biomassLeft(ServerLevel level) {
    TdData data = TdData.get(level.getServer());
    TdData.Event event = active(data);
    return new double[] {
      TdTicker.remainingBiomass(level, event),
      TdTicker.comingBiomass(level, event),
      event.aliveCost()
    };
  }

  public static double cheapest(ServerLevel level) {
    TdData data = TdData.get(level.getServer());
    return TdTicker.cheapest(level, active(data));
  }

  /**
   * Asks TdTicker to spawn one virtual swarm with the TD design data and a fixed set of arguments,
   * and returns TdTicker's result.
   */
  public static boolean buyVirtualSwarm(ServerLevel level) {
    TdData data = TdData.get(level.getServer());
    return TdTicker.spawnOneVirtual(level, data, active(data), DesignData.td(),
      Integer.MAX_VALUE, true, 150.0, 160.0);
  }

  /**
   * Returns the boss bar's name component and its progress float, in that order.
   */
  public static Object[] bossBar(MinecraftServer server) {
    ServerBossEvent bar = TdData.get(server).bossEvent();
    return new Object[] {bar.getName(), bar.getProgress()};
  }

  public static void setNextSwarmTick(MinecraftServer server, long tick) {
    TdData data = TdData.get(server);
    active(data).nextSwarmTick = tick;
    data.setDirty();
  }

  public static void setPausedSince(MinecraftServer server, long tick) {
    TdData data = TdData.get(server);
    // Any negative tick is stored as -1, so -50 becomes -1. Zero and positive ticks are kept as
    // given.
    active(data).pausedSince = tick < 0 ? -1 : tick;
    data.setDirty();
  }

  /**
   * Adds one virtual swarm of a single entity type, with the second constructor flag false, unlike
   * addAirVirtualSwarm. Counts are keyed by the type's registry id string.
   */
  public static void addVirtualSwarm(MinecraftServer server, Vec3 at, EntityType<?> type, int count, double speed) {
    TdData data = TdData.get(server);
    TdData.VirtualSwarm virtual = new TdData.VirtualSwarm(UUID.randomUUID(), false, at.x, at.y, at.z, speed);
    virtual.counts.addTo(EntityType.getKey(type).toString(), count);
    active(data).virtual.add(virtual);
    data.setDirty();
  }

  /**
   * Adds one virtual swarm holding several entity types at speed 0. The LinkedHashMap is walked in
   * insertion order, so counts are added in the order the caller put them.
   */
  public static void addVirtualSwarm(MinecraftServer server, Vec3 at,
                                     java.util.LinkedHashMap<EntityType<?>, Integer> counts,
                                     boolean climber) {
    TdData data = TdData.get(server);
    TdData.VirtualSwarm virtual = new TdData.VirtualSwarm(UUID.randomUUID(), false, at.x, at.y, at.z, 0);
    counts.forEach((type, count) ->
      virtual.counts.addTo(EntityType.getKey(type).toString(), count));
    virtual.climber = climber;
    active(data).virtual.add(virtual);
    data.setDirty();
  }

  public static void clearVirtual(MinecraftServer server) {
    TdData data = TdData.get(server);
    active(data).virtual.clear();
    data.setDirty();
  }

  /**
   * Shared guard for every hook that needs data.active(). It throws IllegalStateException instead
   * of returning null.
   */
  private static TdData.Event active(TdData data) {
    TdData.Event event = data.active();
    if (event == null) {
      throw new IllegalStateException("TD テスト: 侵攻中のイベントが無い");
    }
    return event;
  }

  public static boolean strike(Mob attacker, Swarm swarm, BlockPos target, boolean primary) {
    return TdSiege.strike(attacker, swarm, target, primary);
  }

  public static float siegeDamage(Mob attacker, Swarm swarm) {
    return TdSiege.siegeDamage(attacker, swarm);
  }

  @Nullable
  public static Object[] rollRoster(int phase, TdTable table, SwarmTable swarms, RandomSource random) {
    // Defaults airAllowed to true.
    return rollRoster(phase, table, swarms, random, true);
  }

  @Nullable
  public static Object[] rollRoster(int phase, TdTable table, SwarmTable swarms,
                                    RandomSource random, boolean airAllowed) {
    // Unpacks the roster into kind, climber flag and types, in that order. Returns null when
    // TdTicker rolls no roster.
    TdTicker.Roster roster = TdTicker.rollRoster(phase, table, swarms, random, airAllowed);
    return roster == null ? null : new Object[] {roster.kind(), roster.climber(), roster.types()};
  }

  public static void addAirVirtualSwarm(MinecraftServer server, Vec3 at, EntityType<?> type, int count) {
    TdData data = TdData.get(server);
    TdData.VirtualSwarm virtual = new TdData.VirtualSwarm(UUID.randomUUID(), true, at.x, at.y, at.z, 0);
    virtual.counts.addTo(EntityType.getKey(type).toString(), count);
    active(data).virtual.add(virtual);
    data.setDirty();
  }

  public static int airAttackers(ServerLevel level) {
    TdData.Event event = TdData.get(level.getServer()).live();
    // Reports 0 when there is no live event.
    return event == null ? 0 : TdTicker.airAttackers(level, event);
  }

  public static double[] ringPoint(MinecraftServer server, RandomSource random) {
    TdData data = TdData.get(server);
    TdData.Event event = active(data);
    // Uses the level of the event's dimension, falling back to the overworld when getLevel returns
    // null for it.
    ServerLevel level = server.getLevel(event.dimension());
    return TdTicker.ringPointForTests(level != null ? level : server.overworld(),
      event, DesignData.td(), random);
  }

  public static double spawnDistance(double targetX, double targetZ, double angle,
                                     double minDistance, double maxDistance,
                                     java.util.List<TdSight.Viewer> viewers,
                                     double beyond, double farthest, RandomSource random) {
    return TdTicker.spawnDistance(targetX, targetZ, angle, minDistance, maxDistance,
      viewers, beyond, farthest, random);
  }

  public static double pickAngleInFan(java.util.List<Double> taken, double bearing,
                                      double spread, RandomSource random) {
    return TdTicker.pickAngleInFan(taken, bearing, spread, random);
  }

  public static TdDirection rollDirection(double[] sectors, double share, double bias, RandomSource random) {
    // Wraps the fixed sector array in a supplier, so the roll always sees the same weights.
    return TdTicker.rollDirection(() -> sectors, share, bias, random);
  }

  public static double[] overgrownSectors(double targetX, double targetZ,
                                          double radius,
                                          java.util.function.Predicate<net.minecraft.world.level.ChunkPos> overgrown) {
    return TdTicker.overgrownSectors(targetX, targetZ, radius, overgrown);
  }

  public static int sectorIndex(TdDirection direction) {
    // Position of the direction in TdDirection.COMPASS. List.indexOf gives -1 when it is not
    // found.
    return java.util.Arrays.asList(TdDirection.COMPASS).indexOf(direction);
  }

  @Nullable
  public static TdDirection eventDirection(MinecraftServer server) {
    TdData.Event event = TdData.get(server).live();
    return event != null ? event.direction() : null;
  }

  /**
   * Returns false and changes nothing when no event is live. Otherwise it sets the direction and
   * marks the ledger dirty.
   */
  public static boolean setEventDirection(MinecraftServer server, TdDirection direction) {
    TdData data = TdData.get(server);
    TdData.Event event = data.live();
    if (event == null) return false;
    event.direction = direction;
    data.setDirty();
    return true;
  }

  /**
   * Round-trips the live event through save and Event.load and returns the reloaded direction and
   * directionChosen. Returns null when no event is live or the load yields null.
   */
  @Nullable
  public static Object[] reloadedDirection(MinecraftServer server) {
    TdData.Event event = TdData.get(server).live();
    if (event == null) return null;
    TdData.Event reloaded = TdData.Event.load(event.save());
    return reloaded != null ? new Object[] {reloaded.direction(), reloaded.directionChosen()} : null;
  }

  public static void setViewers(@Nullable java.util.List<TdSight.Viewer> viewers) {
    TdSight.setViewersForTests(viewers);
  }

  /**
   * One entry per virtual swarm, in list order, each holding x, z and speed. The y coordinate is
   * left out.
   */
  public static java.util.List<double[]> virtualPositions(MinecraftServer server) {
    TdData.Event event = TdData.get(server).live();
    if (event == null) return java.util.List.of();
    java.util.List<double[]> out = new java.util.ArrayList<>(event.virtual.size());
    for (TdData.VirtualSwarm group : event.virtual) out.add(new double[] {group.x, group.z, group.speed});
    return out;
  }

  public static double pickAngle(java.util.List<Double> taken, RandomSource random) {
    return TdTicker.pickAngle(taken, random);
  }

  public static void startSidestep(MinecraftServer server, int index, RandomSource random) {
    TdData data = TdData.get(server);
    TdData.Event event = active(data);
    // The target's block coordinates plus 0.5 give the centre of its column, so a target at x=10
    // is passed as 10.5.
    TdTicker.startSidestepForTests(event.virtual.get(index), event, DesignData.td(),
      event.target().getX() + 0.5, event.target().getZ() + 0.5, random);
    data.setDirty();
  }

  /**
   * Reads back the sidestep angle of the virtual swarm at that index in the active event's list.
   */
  public static double sidestepAngle(MinecraftServer server, int index) {
    return active(TdData.get(server)).virtual.get(index).sidestepAngle;
  }

  public static java.util.List<com.veltera.overgrownvegetation.swarm.SwarmSpawner.Placement>
      airPlacements(ServerLevel level, int index) {
    TdData.Event event = active(TdData.get(level.getServer()));
    // Uses the same block-centre offset as startSidestep for the target position.
    return TdTicker.airPlacements(level, event.virtual.get(index),
      event.target().getX() + 0.5, event.target().getZ() + 0.5);
  }

  /**
   * Returns a fixed 5 rather than reading a value from TdTicker or DesignData.
   */
  public static int moveInterval() {
    return 5;
  }

  /**
   * Returns the opened flag and burstUntil, or false and Long.MIN_VALUE when no event is live.
   */
  public static Object[] opening(MinecraftServer server) {
    TdData.Event event = TdData.get(server).live();
    return event == null
      ? new Object[] {false, Long.MIN_VALUE}
      : new Object[] {event.opened, event.burstUntil};
  }

  public static float wallDamage(Mob attacker) {
    return TdSiege.wallDamage(attacker);
  }

  public static double arboraBaseAttack() {
    return TdSiege.arboraBaseAttack();
  }

  public static double requiredToBreak(ServerLevel level, BlockPos pos) {
    return TdSiege.required(level, pos, level.getBlockState(pos));
  }

  public static boolean corrupted(ServerLevel level, BlockPos pos) {
    return TdSiege.corrupted(level, pos, level.getBlockState(pos));
  }

  /**
   * Returns the enum constant's name rather than the enum itself.
   */
  public static String strikeWall(Mob attacker, BlockPos wall) {
    return TdSiege.strikeWall(attacker, wall).name();
  }

  /**
   * An empty list stands for no hole found.
   */
  public static java.util.List<BlockPos> digHole(Mob attacker, BlockPos target) {
    TdSiege.Hole hole = TdSiege.digHole(attacker, target);
    return hole == null ? java.util.List.of() : hole.cells();
  }

  /**
   * Returns -1 when no event is live.
   */
  public static int eventPhase(MinecraftServer server) {
    TdData.Event event = TdData.get(server).live();
    return event != null ? event.phase : -1;
  }

  public static java.util.List<TdHordePayload.Swarm> hordeViews(MinecraftServer server) {
    TdData.Event event = TdData.get(server).live();
    // Empty list when no event is live. Otherwise it uses the swarm views TdHordeSync builds with
    // the TD design data.
    return event == null ? java.util.List.of() : TdHordeSync.views(event, DesignData.td());
  }

  public static double holdRing() {
    return TdTicker.holdRing(DesignData.td());
  }

  public static boolean monsterSpawningOff(ServerLevel level, boolean sync) {
    return TdHostiles.monsterSpawningOffForTests(level, sync);
  }

  /**
   * Returns an empty list when Column.below rejects the approach, when no column can be built, or
   * when the column finds no hole. The hole search gets a predicate that returns false for every
   * position.
   */
  public static java.util.List<BlockPos> shaftHole(ServerLevel level, Vec3 approach, BlockPos target,
                                                    BlockPos end, int width) {
    if (!TdSiege.Column.below(approach, target)) return java.util.List.of();
    TdSiege.Column column = TdSiege.Column.toward(level, approach, target, end, width);
    TdSiege.Hole hole = column != null ? column.findHole(level, end, pos -> false) : null;
    return hole != null ? hole.cells() : java.util.List.of();
  }

  @Nullable
  public static java.util.List<BlockPos> bridgeSteps(ServerLevel level, BlockPos from, BlockPos to,
                                                      int bridgeWidth, int back, int ahead, int persist, int clearance,
                                                      boolean wantPlace,
                                                      net.minecraft.world.level.levelgen.structure.BoundingBox clip) {
    // The bridge is planned against the level's currently active target.
    BlockPos target = com.veltera.overgrownvegetation.td.TdEvents.activeTarget(level);
    TdBridges.Plan plan = TdBridges.planForTests(level, from, to, target,
      bridgeWidth, back, ahead, persist, clearance, clip);
    if (plan == null) return null;
    // Keeps only steps whose place() flag equals wantPlace, so one call lists placements and
    // another lists the rest. Returns null when no plan is produced.
    return plan.steps().stream().filter(step -> step.place() == wantPlace).map(TdBridges.Step::pos).toList();
  }

  @Nullable
  public static TdBridges.Project startBridge(ServerLevel level, BlockPos from, BlockPos to,
                                              int bridgeWidth, int back, int ahead, int persist, int clearance,
                                              net.minecraft.world.level.levelgen.structure.BoundingBox clip) {
    return TdBridges.startForTests(level, from, to, bridgeWidth, back, ahead, persist, clearance,
      clip);
  }

  /**
   * Otherwise all five values are packed into a single Shape.
   */
  public static void setBridgeShape(int back, int ahead, int persist,
                                    int clearance, @Nullable net.minecraft.world.level.levelgen.structure.BoundingBox clip) {
    // A negative back passes null in place of a shape.
    TdBridges.setShapeForTests(back < 0 ? null
      : new TdBridges.Shape(back, ahead, persist, clearance, clip));
  }

  @Nullable
  public static TdBridges.Project bridgeOf(ServerLevel level, UUID id) {
    // Looks up the bridge project with this id in the given level.
    return TdBridges.projectOf(level, id);
  }

  public static String siegeDebug(ServerLevel level, UUID swarmId) {
    // Returns TdSiege's debug state string for the swarm with this id.
    return TdSiege.debugState(level, swarmId);
  }

  public static void collectDrops(TargetStorage storage,
                                  java.util.Iterator<net.minecraft.world.entity.item.ItemEntity> items) {
    // Passes the storage and item iterator straight to TdLootCollector.collect.
    TdLootCollector.collect(storage, items);
  }

  /**
   * Private so the class holds only static hooks and is never instantiated.
   */
  private TdTestAccess() {}
}
