/*
 * Spawns groups of mod mobs that share one swarm id. Each public swarm entry point first runs
 * plan, which drops types with no role, drops types whose ground or air kind differs from the
 * first accepted one, and caps the list at the table's size for that kind. Members are then placed
 * one by one, either by random search around a center or at given positions, and addMember stamps
 * each with a SwarmMembership holding the id, its index and the planned total. finish then
 * corrects the recorded peak to the real count and hands over an initial target, while spawnLoose
 * spawns a single mob with no swarm data.
 */
package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.SpawnFit;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

public final class SwarmSpawner {
    /**
     * Random positions tried per member before giving up on it; spawnLoose uses the same limit.
     */
    private static final int TRIES_PER_MEMBER = 8;
    /**
     * Placed spawns try lifting y by 0, 2, 4 and so on up to 12, so at most seven heights per
     * placement.
     */
    private static final int PLACED_MAX_RISE = 12;
    private static final int PLACED_RISE_STEP = 2;
    /**
     * Largest allowed vertical gap in blocks between the found surface and the center's Y; a
     * surface 9 blocks above or below is rejected.
     */
    private static final int MAX_DY = 8;

    /**
     * A failed spawn carries a null id and an empty member list.
     */
    public record Result(@Nullable UUID id, List<Mob> members) {
        public boolean spawned() {
            return id != null && !members.isEmpty();
        }

        @Nullable
        public Swarm swarm(ServerLevel level) {
            // Null when the id is null or the manager has no swarm under it.
            return id != null ? SwarmManager.get(level, id) : null;
        }
    }

    public static Result spawn(ServerLevel level, BlockPos center, List<? extends EntityType<?>> members, SwarmOrigin origin, String tag,
            @Nullable LivingEntity target) {
        return spawn(level, center, members, origin, tag, target, null);
    }

    public static Result spawn(ServerLevel level, BlockPos center, List<? extends EntityType<?>> members, SwarmOrigin origin, String tag,
            @Nullable LivingEntity target, @Nullable Consumer<Mob> configure) {
        // A null tag becomes empty, which makes addMember skip hunt-target and event tagging.
        String safeTag = tag != null ? tag : "";
        List<EntityType<?>> planned = plan(members, EntityType::getKey, t -> t);
        if (planned.isEmpty()) {
            return new Result(null, List.of());
        }

        UUID id = UUID.randomUUID();
        RandomSource random = level.random;
        // Search radius grows with group size: 8 planned members give 3 + 8/4 = 5, so offsets run
        // from -5 to 5 blocks on each axis.
        int spread = 3 + planned.size() / 4;
        List<Mob> spawned = new ArrayList<>(planned.size());
        for (EntityType<?> type : planned) {
            // The index passed is the count spawned so far, so a failed member leaves no gap:
            // successful members are numbered 0, 1, 2 and so on, while total stays the planned
            // size.
            Mob mob = spawnOne(level, type, center, spread, random, id, spawned.size(), planned.size(), origin, safeTag, configure);
            if (mob != null) {
                spawned.add(mob);
            }
        }
        return finish(level, id, spawned, planned.size(), target);
    }

    public record Placement(EntityType<?> type, double x, double y, double z, float yaw) {
    }

    public static Result spawnPlaced(ServerLevel level, List<Placement> placements, SwarmOrigin origin, String tag,
            @Nullable Consumer<Mob> configure) {
        String safeTag = tag != null ? tag : "";
        // Placements are filtered by their type the same way as plain types, keeping each
        // placement's position and yaw.
        List<Placement> planned = plan(placements, p -> EntityType.getKey(p.type()), Placement::type);
        if (planned.isEmpty()) {
            return new Result(null, List.of());
        }

        UUID id = UUID.randomUUID();
        List<Mob> spawned = new ArrayList<>(planned.size());
        for (Placement placement : planned) {
            Mob mob = spawnPlacedOne(level, placement, id, spawned.size(), planned.size(), origin, safeTag, configure);
            if (mob != null) {
                spawned.add(mob);
            }
        }
        // Placed spawns never receive an initial target.
        return finish(level, id, spawned, planned.size(), null);
    }

    /**
     * Example: [ARBORA, VELOPHYLL, SPOROPHYLL] takes GROUND from ARBORA, logs and drops VELOPHYLL,
     * and keeps [ARBORA, SPOROPHYLL]. Order is kept, so when the cap trims, the last entries are
     * lost.
     */
    private static <T> List<T> plan(List<? extends T> members, Function<T, Object> keyOf, Function<T, EntityType<?>> typeOf) {
        List<T> planned = new ArrayList<>();
        Swarm.Kind kind = null;
        for (T member : members) {
            SwarmRole role = SwarmRole.of(typeOf.apply(member));
            if (role == null) {
                OvergrownVegetation.LOGGER.warn("群れに入らない種は群れとして湧かせません: {}", keyOf.apply(member));
                continue;
            }
            Swarm.Kind memberKind = role == SwarmRole.AIR ? Swarm.Kind.AIR : Swarm.Kind.GROUND;
            if (kind == null) {
                kind = memberKind;
            } else if (memberKind != kind) {
                OvergrownVegetation.LOGGER.warn("地上と空の種は同じ群れにしません(空の群れは別に湧かせる): {}", keyOf.apply(member));
                continue;
            }
            planned.add(member);
        }
        // With nothing accepted there is no kind to look up a cap for; the empty list makes
        // callers return an empty result.
        if (kind == null) {
            return planned;
        }
        int cap = SwarmManager.table().maxSize(kind);
        // Example: 10 accepted with a cap of 6 keeps the first 6, copied out of the sublist view.
        return planned.size() > cap ? new ArrayList<>(planned.subList(0, cap)) : planned;
    }

    private static Result finish(ServerLevel level, UUID id, List<Mob> spawned, int requested, @Nullable LivingEntity target) {
        if (spawned.isEmpty()) {
            return new Result(null, List.of());
        }
        // If the manager has no swarm under this id, peak and target are skipped but the members
        // are still returned.
        Swarm swarm = SwarmManager.get(level, id);
        if (swarm != null) {
            swarm.peak = spawned.size();
            // addMember stored the planned total in each membership; when some members failed,
            // every survivor's membership is rewritten with the real count, so 5 planned and 4
            // spawned gives a peak of 4.
            if (spawned.size() < requested) {
                for (Mob mob : spawned) {
                    OvAttach.getExistingData(mob, ModAttachments.SWARM)
                            .ifPresent(m -> OvAttach.setData(mob, ModAttachments.SWARM, m.withPeak(spawned.size())));
                }
            }
            swarm.peakWritten = spawned.size();
            // A target that is no longer alive when spawning finishes is ignored.
            if (target != null && target.isAlive()) {
                applyInitialTarget(swarm, target);
            }
        }
        return new Result(id, List.copyOf(spawned));
    }

    public static void applyInitialTarget(Swarm swarm, LivingEntity target) {
        if (swarm.origin().huntsInitialTarget()) {
            swarm.commandTarget(target);
        } else {
            swarm.offerTarget(target);
        }
    }

    /**
     * Rolls a member list from the template for the given kind, bounded by the table's maximum
     * size, then goes through spawn, so plan still filters and caps it; an unknown template id
     * gives an empty result.
     */
    public static Result spawnTemplate(ServerLevel level, BlockPos center, int templateId, Swarm.Kind kind, SwarmOrigin origin,
            String tag, @Nullable LivingEntity target, @Nullable Integer sizeOverride, @Nullable Consumer<Mob> configure) {
        SwarmTable table = SwarmManager.table();
        SwarmTable.Template template = table.template(templateId, kind);
        if (template == null) {
            return new Result(null, List.of());
        }
        List<EntityType<?>> members = template.roll(level.random, sizeOverride, table.maxSize(kind));
        return spawn(level, center, members, origin, tag, target, configure);
    }

    @Nullable
    private static Mob spawnOne(ServerLevel level, EntityType<?> type, BlockPos center, int spread, RandomSource random, UUID id,
            int index, int total, SwarmOrigin origin, String tag, @Nullable Consumer<Mob> configure) {
        // Each attempt picks fresh offsets; a rejected attempt moves on, and eight rejections
        // return null for this member.
        for (int attempt = 0; attempt < TRIES_PER_MEMBER; attempt++) {
            // The first member's first try goes exactly on the center
            int offX = (attempt == 0 && index == 0) ? 0 : random.nextInt(spread * 2 + 1) - spread;
            int offZ = (attempt == 0 && index == 0) ? 0 : random.nextInt(spread * 2 + 1) - spread;

            int worldX = center.getX() + offX;
            int worldZ = center.getZ() + offZ;
            // getChunkNow does not load chunks, so columns in unloaded chunks are skipped; x >> 4
            // turns a block coordinate into its chunk coordinate.
            if (level.getChunkSource().getChunkNow(worldX >> 4, worldZ >> 4) == null) {
                continue;
            }

            BlockPos ground = TreeCanopyGroundFinder.findSpawnSurface(level, worldX, worldZ);
            // Rejects a missing surface, one too far from the center's height, and any fluid at
            // the surface or in the block above it.
            if (ground == null || Math.abs(ground.getY() - center.getY()) > MAX_DY
                    || !level.getFluidState(ground).isEmpty() || !level.getFluidState(ground.above()).isEmpty()) {
                continue;
            }
            if (!SpawnFit.fits(level, type, ground)) {
                continue;
            }

            Entity created = type.create(level, null, ground, origin.spawnType(), false, false);
            // A created entity that is not a Mob is discarded and this member is abandoned without
            // further attempts.
            if (!(created instanceof Mob mob)) {
                if (created != null) {
                    created.discard();
                }
                return null;
            }
            mob.setYRot(random.nextFloat() * 360.0F);
            return addMember(level, mob, id, index, total, origin, tag, configure);
        }
        return null;
    }

    @Nullable
    private static Mob spawnPlacedOne(ServerLevel level, Placement placement, UUID id, int index, int total, SwarmOrigin origin, String tag,
            @Nullable Consumer<Mob> configure) {
        // Only one column is checked, at the floored placement coordinates; an unloaded chunk
        // drops the member.
        if (level.getChunkSource().getChunkNow(Mth.floor(placement.x()) >> 4, Mth.floor(placement.z()) >> 4) == null) {
            return null;
        }
        double y = placement.y();
        boolean fitted = false;
        // Example: a placement at y 64 that fits at none of 64 to 68 but fits at 70 ends with y
        // 70; heights at or above the build limit are not tried.
        for (int rise = 0; rise <= PLACED_MAX_RISE && y + rise < level.getMaxBuildHeight(); rise += PLACED_RISE_STEP) {
            if (SpawnFit.fitsAt(level, placement.type(), placement.x(), y + rise, placement.z())) {
                y += rise;
                fitted = true;
                break;
            }
        }
        if (!fitted) {
            return null;
        }
        // create only takes a block position, so the mob is moved to the exact coordinates and yaw
        // afterwards.
        Entity created = placement.type().create(level, null, BlockPos.containing(placement.x(), y, placement.z()), origin.spawnType(),
                false, false);
        if (!(created instanceof Mob mob)) {
            if (created != null) {
                created.discard();
            }
            return null;
        }
        mob.moveTo(placement.x(), y, placement.z(), placement.yaw(), 0.0F);
        // Head and body are turned to the same yaw as the movement rotation.
        mob.setYHeadRot(placement.yaw());
        mob.setYBodyRot(placement.yaw());
        return addMember(level, mob, id, index, total, origin, tag, configure);
    }

    @Nullable
    private static Mob addMember(ServerLevel level, Mob mob, UUID id, int index, int total, SwarmOrigin origin, String tag,
            @Nullable Consumer<Mob> configure) {
        // Membership is set before configure runs and before the mob joins the level, so both
        // already find it as a swarm member.
        OvAttach.setData(mob, ModAttachments.SWARM, new SwarmMembership(id, index, origin, tag, total));
        if (configure != null) {
            configure.accept(mob);
        }
        // Only small raids with a non-empty tag store the tag as the hunt target.
        if (origin == SwarmOrigin.SMALL_RAID && !tag.isEmpty()) {
            OvAttach.setData(mob, ModAttachments.HUNT_TARGET, tag);
        }
        EventMobs.Kind eventKind = origin.eventKind();
        if (eventKind != null && !tag.isEmpty()) {
            EventMobs.tag(mob, eventKind, tag);
        }
        // If the level refuses the mob, null is returned and the caller does not count it.
        return level.addFreshEntity(mob) ? mob : null;
    }

    @Nullable
    public static Mob spawnLoose(ServerLevel level, EntityType<?> type, BlockPos center, SwarmOrigin origin, String tag) {
        // Unlike spawnOne, this places one mob with a fixed radius of 3 (offsets -3 to 3), no
        // first try on the center, no swarm membership, no configure callback and no hunt target;
        // only the event tag is applied.
        String safeTag = tag != null ? tag : "";
        RandomSource random = level.random;
        int spread = 3;
        for (int attempt = 0; attempt < TRIES_PER_MEMBER; attempt++) {
            int worldX = center.getX() + random.nextInt(spread * 2 + 1) - spread;
            int worldZ = center.getZ() + random.nextInt(spread * 2 + 1) - spread;
            if (level.getChunkSource().getChunkNow(worldX >> 4, worldZ >> 4) == null) {
                continue;
            }
            BlockPos ground = TreeCanopyGroundFinder.findSpawnSurface(level, worldX, worldZ);
            if (ground == null || Math.abs(ground.getY() - center.getY()) > MAX_DY
                    || !level.getFluidState(ground).isEmpty() || !level.getFluidState(ground.above()).isEmpty()) {
                continue;
            }
            if (!SpawnFit.fits(level, type, ground)) {
                continue;
            }
            Entity created = type.create(level, null, ground, origin.spawnType(), false, false);
            if (!(created instanceof Mob mob)) {
                if (created != null) {
                    created.discard();
                }
                return null;
            }
            mob.setYRot(random.nextFloat() * 360.0F);
            EventMobs.Kind eventKind = origin.eventKind();
            if (eventKind != null && !safeTag.isEmpty()) {
                EventMobs.tag(mob, eventKind, safeTag);
            }
            return level.addFreshEntity(mob) ? mob : null;
        }
        return null;
    }

    private SwarmSpawner() {
    }
}
