package com.veltera.overgrownvegetation.base.road;

import com.veltera.overgrownvegetation.base.build.BaseSite;
import com.veltera.overgrownvegetation.base.build.BaseSites;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Engineer crews for unfinished roads: each end of a road whose base can pay, whose
 * frontier position is entity-ticking and has a player nearby, gets up to two engineers
 * at the frontier. Crews are dismissed as soon as their end no longer qualifies.
 *
 * Crews that stray past {@link #TELEPORT_RANGE} are teleported back; otherwise they walk to
 * the frontier, look at it and swing their arms. Spawned crew members are tracked in
 * {@link #LIVE}; crew-tagged soldiers that are not tracked are refused on join.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoadCrews {

    /** Entity tag marking road crew members. */
    public static final String CREW_TAG = "overgrown_vegetation.road_crew";

    /** How close a player must be to a road's frontier for a crew to be kept there. */
    static final double VIEW_RANGE = 80;
    /** Engineers per road end. */
    static final int CREW_SIZE = 2;

    private static final double TELEPORT_RANGE = 24;

    /** Key (`road.id << 1 | side`) → crew UUIDs. */
    private static final Long2ObjectOpenHashMap<List<UUID>> CREWS = new Long2ObjectOpenHashMap<>();
    /** UUIDs of crew members spawned by this class. */
    private static final Set<UUID> LIVE = new HashSet<>();

    private RoadCrews() {
    }

    /** One key per road end: low bit 0 for the site A end, 1 for the site B end. */
    private static long key(AlliedRoad road, boolean ofA) {
        // The cast precedes the shift so large ids do not overflow int. For example, id 5 gives 10
        // for the A end and 11 for the B end.
        return (long) road.id << 1 | (ofA ? 0 : 1);
    }

    /**
     * Every end must qualify again on each call, or its crew is dismissed.
     */
    static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        RoadLedger ledger = RoadLedger.get(server);
        BaseSites sites = BaseSites.get(server);
        com.veltera.overgrownvegetation.data.BaseRoadConfig cfg =
                com.veltera.overgrownvegetation.data.DesignData.defense().baseRoad();
        Set<Long> wanted = new HashSet<>();
        for (AlliedRoad road : ledger.roads()) {
            if (road.done()) {   // finished road: no crew
                continue;
            }
            for (boolean ofA : new boolean[] { true, false }) {
                BaseSite own = sites.byId(ofA ? road.siteA : road.siteB);
                if (own == null || !RoadWorks.canPay(own, cfg)) {
                    continue;
                }
                int frontier = road.frontier(ofA);
                BlockPos end = new BlockPos(road.pointX(frontier),
                        (int) Math.floor(road.surfaceY(frontier)), road.pointZ(frontier));
                if (!level.isPositionEntityTicking(end) || !playerNear(level, end)) {
                    continue;
                }
                long key = key(road, ofA);
                wanted.add(key);
                keep(level, road, ofA, frontier, end, key);
            }
        }
        // The keys are copied so entries can be removed while looping.
        for (Long stale : new ArrayList<>(CREWS.keySet())) {
            if (!wanted.contains(stale)) {   // road done, cannot pay, endpoint not ticking, or no player near
                dismiss(level, CREWS.remove(stale));
            }
        }
    }

    private static boolean playerNear(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator()
                    && player.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5) <= VIEW_RANGE * VIEW_RANGE) {
                return true;
            }
        }
        return false;
    }

    private static void keep(ServerLevel level, AlliedRoad road, boolean ofA, int frontier,
                             BlockPos end, long key) {
        List<UUID> members = CREWS.computeIfAbsent(key, unused -> new ArrayList<>());
        members.removeIf(uuid -> {   // dead or unloaded members lose their seat
            Entity e = level.getEntity(uuid);
            if (e != null && e.isAlive()) {
                return false;
            }
            LIVE.remove(uuid);
            return true;
        });
        // Unit vector perpendicular to the road direction at the frontier.
        int other = ofA ? Math.min(road.length() - 1, frontier + 1) : Math.max(0, frontier - 1);
        double dx = road.pointX(other) - road.pointX(frontier);
        double dz = road.pointZ(other) - road.pointZ(frontier);
        double len = Math.max(1e-6, Math.hypot(dx, dz));
        // This is (-dz, dx) normalised. For a road heading +x it is (0, 1), so members stand 2
        // blocks either side along z.
        double px = -dz / len;
        double pz = dx / len;
        while (members.size() < CREW_SIZE) {
            // The first seat goes to the +1 flank and the second to -1.
            int side = members.size() % 2 == 0 ? 1 : -1;
            BlockPos spot = ground(level, end.getX() + (int) Math.round(px * 2 * side),
                    end.getZ() + (int) Math.round(pz * 2 * side), end.getY());
            com.veltera.overgrownvegetation.ally.SoldierEntity crew =
                    com.veltera.overgrownvegetation.ally.AllyEntities.type(
                            com.veltera.overgrownvegetation.ally.SoldierKind.ENGINEER)
                            .create(level, null, spot,
                                    net.minecraft.world.entity.MobSpawnType.EVENT, false, false);
            // Creation failure stops filling for this tick.
            if (crew == null) {
                break;
            }
            crew.addTag(CREW_TAG);
            crew.restrictTo(end, 6);   // keep the crew near the frontier
            // Registered before addFreshEntity, because that fires the join event and onJoin
            // cancels crew-tagged soldiers missing from LIVE.
            LIVE.add(crew.getUUID());
            // On refusal the seat stays empty and is retried on the next tick.
            if (!level.addFreshEntity(crew)) {
                LIVE.remove(crew.getUUID());
                break;
            }
            members.add(crew.getUUID());
        }
        for (UUID uuid : members) {
            if (!(level.getEntity(uuid) instanceof com.veltera.overgrownvegetation.ally.SoldierEntity crew)) {
                continue;
            }
            double strayed = crew.distanceToSqr(end.getX() + 0.5, end.getY(), end.getZ() + 0.5);
            // Compared squared: 24² = 576. The 9.0 below is 3².
            if (strayed > TELEPORT_RANGE * TELEPORT_RANGE) {
                BlockPos spot = ground(level, end.getX(), end.getZ(), end.getY());
                crew.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            } else if (strayed > 9.0 && crew.getTarget() == null) {
                // More than three blocks away and not fighting: walk to the frontier.
                crew.getNavigation().moveTo(end.getX() + 0.5, end.getY(), end.getZ() + 0.5, 0.8);
            }
            // The restriction is reapplied every call, since the frontier moves as the road is
            // built.
            crew.restrictTo(end, 6);
            if (crew.getTarget() == null) {   // working animation only while not fighting
                crew.getLookControl().setLookAt(end.getX() + 0.5, end.getY(), end.getZ() + 0.5);
                // About one call in three plays a swing.
                if (level.random.nextInt(3) == 0) {
                    crew.swing(level.random.nextBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                }
            }
        }
    }

    /** Surface position of the column, or one above `nearY` if the surface is more than six blocks off. */
    private static BlockPos ground(ServerLevel level, int x, int z, int nearY) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, Math.abs(top - nearY) <= 6 ? top : nearY + 1, z);
    }

    private static void dismiss(ServerLevel level, List<UUID> members) {
        if (members == null) {
            return;
        }
        for (UUID uuid : members) {
            LIVE.remove(uuid);
            Entity e = level.getEntity(uuid);
            if (e != null) {
                // discard removes the member without a death.
                e.discard();
            }
        }
    }

    /** Crew-tagged soldiers that were not spawned by this class (e.g. loaded from disk) are refused. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        // LIVE is emptied on server stop, so crew members saved with the world are refused when
        // they load again.
        if (!e.getLevel().isClientSide()
                && e.getEntity() instanceof com.veltera.overgrownvegetation.ally.SoldierEntity crew
                && crew.getTags().contains(CREW_TAG)
                && !LIVE.contains(crew.getUUID())) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent e) {
        // Only the tracking is cleared here; the entities themselves are not discarded.
        CREWS.clear();
        LIVE.clear();
    }
}
