package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmMembership;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmRole;
import com.veltera.overgrownvegetation.swarm.SwarmSpawner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Entry points for event-spawned swarms: types with a swarm role are grouped into ground/air
 * swarms capped at the kind's max size, types without a role spawn as individuals, and every
 * mob is tagged with its event origin.
 */
public final class EventSwarms {
    private EventSwarms() {}

    /** Requested types split into ground swarm members, air swarm members and role-less individuals. */
    public record Split(List<EntityType<?>> ground, List<EntityType<?>> air,
                        List<EntityType<?>> individuals) {}

    /** Partition requested types: ground swarm members / air fliers / one-per-call others. */
    public static Split split(List<? extends EntityType<?>> types) {
        List<EntityType<?>> ground = new ArrayList<>();
        List<EntityType<?>> air = new ArrayList<>();
        List<EntityType<?>> individuals = new ArrayList<>();
        for (EntityType<?> type : types) {
            SwarmRole role = SwarmRole.of(type);
            // A role-less type spawns alone. Any non-AIR role counts as ground.
            if (role == null) individuals.add(type);
            else if (role == SwarmRole.AIR) air.add(type);
            else ground.add(type);
        }
        return new Split(ground, air, individuals);
    }

    /** Chunk types into batches <= the kind's max size, sorted by role order and dealt round-robin. */
    public static List<List<EntityType<?>>> batches(List<EntityType<?>> groundTypes, Swarm.Kind kind) {
        List<List<EntityType<?>>> out = new ArrayList<>();
        if (groundTypes.isEmpty()) return out;
        int max = Math.max(1, DesignData.swarm().maxSize(kind));
        // A list that fits in one swarm keeps its given order.
        if (groundTypes.size() <= max) {
            out.add(new ArrayList<>(groundTypes));
            return out;
        }
        List<EntityType<?>> sorted = new ArrayList<>(groundTypes);
        // Role-less types sort last. The sort is stable, so equal roles keep the caller's order.
        sorted.sort(Comparator.comparingInt(EventSwarms::roleOrder));
        // Ceiling division. Example: 10 types with max 4 give 3 batches.
        int batches = (sorted.size() + max - 1) / max;
        for (int i = 0; i < batches; i++) out.add(new ArrayList<>());
        // Round-robin spreads each role across batches. In the 10/4 example, batches get 4, 3 and
        // 3 types.
        for (int i = 0; i < sorted.size(); i++) out.get(i % batches).add(sorted.get(i));
        return out;
    }

    private static int roleOrder(EntityType<?> type) {
        SwarmRole role = SwarmRole.of(type);
        return role != null ? role.order : Integer.MAX_VALUE;
    }

    /**
     * Spawn mobs at pre-resolved positions. Role-less types spawn as individuals; ground and air
     * types are grouped into swarms of at most the kind's max size, each sharing an id.
     *
     * @param sourceId event id the mobs are tagged with; null/empty leaves them untagged
     * @param target optional initial chase target
     * @return number of mobs actually added to the world
     */
    public static int spawnPlaced(ServerLevel level, List<Placement> placements, SwarmOrigin origin,
                                  @Nullable String sourceId, @Nullable LivingEntity target) {
        // A null id becomes empty, which markEvent treats as "leave untagged".
        String linkSourceId = sourceId != null ? sourceId : "";
        List<Placement> ground = new ArrayList<>();
        List<Placement> air = new ArrayList<>();
        int spawned = 0;
        for (Placement placement : placements) {
            SwarmRole role = SwarmRole.of(placement.type);
            if (role == null) {
                Mob mob = create(level, placement.type, placement.pos, origin);
                if (mob == null) continue;
                markEvent(mob, origin, linkSourceId);
                if (level.addFreshEntity(mob)) {
                    spawned++;
                    // The chase target is set only after the mob is actually in the world and the
                    // target is still alive.
                    if (target != null && target.isAlive()) mob.setTarget(target);
                }
            } else if (role == SwarmRole.AIR) {
                air.add(placement);
            } else {
                ground.add(placement);
            }
        }
        spawned += spawnPlacedKind(level, ground, Swarm.Kind.GROUND, origin, linkSourceId, target);
        spawned += spawnPlacedKind(level, air, Swarm.Kind.AIR, origin, linkSourceId, target);
        return spawned;
    }

    private static int spawnPlacedKind(ServerLevel level, List<Placement> placements, Swarm.Kind kind,
                                       SwarmOrigin origin, String sourceId, @Nullable LivingEntity target) {
        if (placements.isEmpty()) return 0;
        int max = Math.max(1, DesignData.swarm().maxSize(kind));
        int spawned = 0;
        // Chunks follow placement order with no role sorting, unlike batches(), so positions stay
        // grouped as the caller placed them.
        for (int offset = 0; offset < placements.size(); offset += max) {
            List<Placement> batch = placements.subList(offset, Math.min(placements.size(), offset + max));
            UUID swarmId = UUID.randomUUID();
            // Index within the swarm counts only mobs actually added.
            int added = 0;
            for (Placement placement : batch) {
                Mob mob = create(level, placement.type, placement.pos, origin);
                if (mob == null) continue;
                // Membership is set before adding so the mob joins with it. A failed add does not
                // use up an index, though the recorded size stays the planned batch size.
                OvAttach.setData(mob, ModAttachments.SWARM, new SwarmMembership(swarmId, added, origin, sourceId, batch.size()));
                markEvent(mob, origin, sourceId);
                if (level.addFreshEntity(mob)) {
                    added++;
                    spawned++;
                }
            }
            // No swarm is looked up for an all-failed batch. The lookup may still return null.
            Swarm swarm = added > 0 ? SwarmManager.get(level, swarmId) : null;
            if (swarm != null && target != null && target.isAlive()) {
                SwarmSpawner.applyInitialTarget(swarm, target);
            }
        }
        return spawned;
    }

    /** One mob position resolved by the caller. */
    public record Placement(EntityType<?> type, BlockPos pos) {}

    /**
     * Spawn a single mob that joins an existing swarm, with an optional hook to configure it
     * before it is tagged and added.
     */
    @Nullable
    public static Mob spawnJoining(ServerLevel level, EntityType<?> type, BlockPos pos,
                                   Swarm swarm, @Nullable Consumer<Mob> configure) {
        Mob mob = create(level, type, pos, swarm.origin());
        if (mob == null) return null;
        OvAttach.setData(mob, ModAttachments.SWARM, new SwarmMembership(
                swarm.id(), -1, swarm.origin(), swarm.eventId(), swarm.peak(), swarm.climber()));
        // The hook runs before tagging and adding, so its changes are saved with the tag and
        // present on spawn.
        if (configure != null) configure.accept(mob);
        markEvent(mob, swarm.origin(), swarm.eventId());
        return level.addFreshEntity(mob) ? mob : null;
    }

    @Nullable
    private static Mob create(ServerLevel level, EntityType<?> type, BlockPos pos, SwarmOrigin origin) {
        Entity entity = type.create(
                level, null, pos, origin.spawnType(), false, false);
        if (!(entity instanceof Mob mob)) {
            // A type that does not create a Mob is discarded, so no stray entity is left behind.
            if (entity != null) entity.discard();
            return null;
        }
        mob.setYRot(level.getRandom().nextFloat() * 360f);
        return mob;
    }

    /**
     * Tags event-born mobs with their event origin (non-empty sourceId only). Small raiders
     * also get the event id as their hunt target.
     */
    private static void markEvent(Mob mob, SwarmOrigin origin, String sourceId) {
        if (sourceId.isEmpty()) return;
        if (origin == SwarmOrigin.SMALL_RAID) {
            // The hunt target must be set before tagging. For small raids, tag() checks it and
            // would release the mob at once without it.
            OvAttach.setData(mob, ModAttachments.HUNT_TARGET, sourceId);
        }
        EventMobs.Kind kind = origin.eventKind();
        if (kind != null) EventMobs.tag(mob, kind, sourceId);
    }
}
