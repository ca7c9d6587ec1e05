/*
 * Keeps the runtime swarms of each server level in a map keyed by dimension, and rebuilds them
 * from the membership attachment stored on each mob. Forge events drive the lifecycle. A joining
 * mob with a record is registered into its swarm, which is created on first sight; a leaving mob
 * is removed. Each level tick runs the swarms' thinking on a staggered schedule and then drops
 * empty swarms, and a level unload or server stop discards the state. join and leave update the
 * attachment and the runtime together, while adoptLegacyPack only writes the attachment that
 * register, onJoin and selfHeal read.
 */
package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime state of every swarm, kept per {@link ServerLevel} on the game bus. The
 * persistent record is the {@link SwarmMembership} attachment on each mob; the
 * runtime swarms are rebuilt from it as mobs join the level.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SwarmManager {

    /**
     * Period in ticks of the self-heal check in memberTick; the entity-id stagger spreads mobs
     * across the 20 ticks.
     */
    private static final int SELF_HEAL_INTERVAL = 20;

    /**
     * Per-level state; holding the ServerLevel object lets lookups reject state left by an earlier
     * level object with the same dimension key.
     */
    private static final class LevelSwarms {
        final ServerLevel level;
        /** Swarms of this level in insertion order. */
        final LinkedHashMap<UUID, Swarm> swarms = new LinkedHashMap<>();
        /**
         * One token bucket shared by all swarms of the level, handed out through bucket().
         */
        final SwarmPaths.TokenBucket bucket = new SwarmPaths.TokenBucket();

        LevelSwarms(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * compute and computeIfPresent on the ConcurrentHashMap make the replace-or-reuse and the
     * unload removal atomic per dimension.
     */
    private static final Map<ResourceKey<Level>, LevelSwarms> LEVELS = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating.
     */
    private static final List<SwarmListener> LISTENERS = new CopyOnWriteArrayList<>();

    private SwarmManager() {
    }

    /**
     * Read-only lookup that never creates state; returns null when state is absent or belongs to
     * another level object for the same dimension.
     */
    private static @Nullable LevelSwarms existing(ServerLevel level) {
        var levelSwarms = LEVELS.get(level.dimension());
        return levelSwarms != null && levelSwarms.level == level ? levelSwarms : null;
    }

    /**
     * Used only where state may be created: register and bucket.
     */
    private static LevelSwarms forLevel(ServerLevel level) {
        // A reloaded level replaces the state left by its predecessor.
        return LEVELS.compute(level.dimension(),
                (key, levelSwarms) -> levelSwarms != null && levelSwarms.level == level
                        ? levelSwarms
                        : new LevelSwarms(level));
    }

    /**
     * Goes through forLevel, so asking for the bucket of a level with no swarms still creates its
     * entry.
     */
    static SwarmPaths.TokenBucket bucket(ServerLevel level) {
        return forLevel(level).bucket;
    }

    static SwarmTable table() {
        return DesignData.swarm();
    }

    // ═══════════════════════════════════════════ queries ═══

    public static @Nullable Swarm get(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return null;
        }
        // The attachment only names a swarm; membership also requires the runtime swarm to list
        // the mob.
        var membership = OvAttach.getExistingData(mob, ModAttachments.SWARM).orElse(null);
        if (membership == null || membership.isNone()) {
            return null;
        }
        var levelSwarms = existing(level);
        if (levelSwarms == null) {
            return null;
        }
        var swarm = levelSwarms.swarms.get(membership.id());
        // A record naming a swarm that does not list this mob yields null, so the attachment alone
        // never makes a mob count as a member.
        return swarm != null && swarm.contains(mob) ? swarm : null;
    }

    public static @Nullable Swarm get(ServerLevel level, UUID id) {
        var levelSwarms = existing(level);
        return levelSwarms != null ? levelSwarms.swarms.get(id) : null;
    }

    public static List<Swarm> swarms(ServerLevel level) {
        var levelSwarms = existing(level);
        // Returns a snapshot, so callers can iterate while swarms are added or removed.
        return levelSwarms != null ? List.copyOf(levelSwarms.swarms.values()) : List.of();
    }

    /** Number of non-empty swarms in the level. */
    public static int count(ServerLevel level) {
        var levelSwarms = existing(level);
        if (levelSwarms == null) {
            return 0;
        }
        // Empty swarms remain in the map until the next level tick removes them, so they are
        // skipped here.
        int count = 0;
        for (var swarm : levelSwarms.swarms.values()) {
            if (!swarm.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    public static int count(ServerLevel level, Swarm.Kind kind) {
        var levelSwarms = existing(level);
        if (levelSwarms == null) {
            return 0;
        }
        int count = 0;
        for (var swarm : levelSwarms.swarms.values()) {
            if (!swarm.isEmpty() && swarm.kind() == kind) {
                count++;
            }
        }
        return count;
    }

    /** How many more packs the phase's cap allows ({@link Integer#MAX_VALUE} = no cap). */
    public static int budget(ServerLevel level, int phase) {
        int cap = DesignData.phases().maxPacks(phase);
        // Example: cap 6 with 4 non-empty swarms gives 2, and with 8 swarms max(0, -2) gives 0; a
        // cap of 0 or below means unlimited.
        return cap > 0 ? Math.max(0, cap - count(level)) : Integer.MAX_VALUE;
    }

    /**
     * Whether a swarm can take {@code room} more members: it stays within its size cap,
     * has existed for at least the settle window and has no members missing.
     */
    public static boolean hasRoom(Swarm swarm, int room) {
        var table = table();
        // Example: max size 8, size 6, room 3 gives 9 > 8, so there is no room.
        if (swarm.size() + room > table.maxSize(swarm.kind())) {
            return false;
        }
        long now = swarm.level().getGameTime();
        // createdTick is the game time at which register created the swarm, so this measures the
        // swarm's age.
        return now - swarm.createdTick >= table.settleWindowTicks()
                && !swarm.membersMissing(now);
    }

    // ═══════════════════════════════════════════ membership ═══

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Subscribed at lowest priority, so it runs after handlers of higher priority for the same
        // event.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // Only presence is checked here; register discards NIL records.
        if (!OvAttach.hasData(mob, ModAttachments.SWARM)) {
            return;
        }
        register(level, mob);
    }

    /**
     * (Re)attaches a mob with a membership record to its runtime swarm, creating the
     * runtime swarm on first sight.
     */
    static @Nullable Swarm register(ServerLevel level, Mob mob) {
        var membership = OvAttach.getExistingData(mob, ModAttachments.SWARM).orElse(null);
        if (membership == null || membership.isNone()) {
            return null;
        }
        var role = SwarmRole.of(mob);
        if (role == null) {
            // No swarm role: the record is dropped.
            OvAttach.removeData(mob, ModAttachments.SWARM);
            return null;
        }
        // Every role other than AIR maps to a ground swarm.
        var kind = role == SwarmRole.AIR ? Swarm.Kind.AIR : Swarm.Kind.GROUND;
        var levelSwarms = forLevel(level);
        var swarm = levelSwarms.swarms.get(membership.id());

        // Already a member of the swarm its record points at.
        if (swarm != null && swarm.contains(mob)) {
            // An already listed mob returns early, with no slot change and no listener calls.
            return swarm;
        }
        // Wrong kind for this swarm.
        if (swarm != null && swarm.kind() != kind) {
            OvergrownVegetation.LOGGER.debug(
                    "群れ {} は {} なので {} を入れない", swarm.shortId(), swarm.kind(), mob);
            OvAttach.removeData(mob, ModAttachments.SWARM);
            return null;
        }
        // A full swarm accepts no one.
        var table = table();
        // Uses >= because the mob would add one: with max 8 and size 8 it is rejected and loses
        // its record.
        if (swarm != null && swarm.size() >= table.maxSize(kind)) {
            OvergrownVegetation.LOGGER.debug(
                    "群れ {} は上限なので {} を群れから外す", swarm.shortId(), mob);
            OvAttach.removeData(mob, ModAttachments.SWARM);
            return null;
        }

        // Removes the mob from every other swarm before adding it, so each insertion made in this
        // class leaves the mob listed by one swarm only.
        detachRuntime(level, mob, membership.id());
        long now = level.getGameTime();
        if (swarm == null) {
            // On creation, the first registering mob's record supplies origin, eventId and climber
            // for the whole swarm.
            swarm = new Swarm(membership.id(), level, kind, membership.origin(),
                    membership.eventId(), membership.climber(), now);
            levelSwarms.swarms.put(membership.id(), swarm);
        }
        int slot = membership.slot();
        // A negative slot means unassigned; the new slot is written back so it persists with the
        // mob.
        if (slot < 0) {
            slot = nextSlot(swarm);
            OvAttach.setData(mob, ModAttachments.SWARM, membership.withSlot(slot));
        }
        var member = new Swarm.Member(mob, role, slot);
        // A dead mob, or one outside an entity-ticking position, starts inactive.
        member.active = mob.isAlive() && level.isPositionEntityTicking(mob.blockPosition());
        swarm.members.put(mob, member);
        swarm.noteArrival(mob.getUUID());
        swarm.dirty = true;
        // Example: swarm peak 3, record peak 5, 4 members gives 5, so a reload never lowers the
        // peak.
        swarm.peak = Math.max(swarm.peak, Math.max(membership.peak(), swarm.members.size()));

        // Targeting is told before the listeners are.
        SwarmTargeting.onRegistered(swarm, mob);
        for (var listener : LISTENERS) {
            listener.onMemberRegistered(swarm, mob);
        }
        return swarm;
    }

    private static int nextSlot(Swarm swarm) {
        // Starting at -1 gives slot 0 for an empty swarm; gaps are not reused, so slots 0, 1 and 4
        // give 5.
        int next = -1;
        for (var member : swarm.members.values()) {
            next = Math.max(next, member.slot);
        }
        return next + 1;
    }

    /** Removes a mob from every runtime swarm other than {@code keep}. */
    private static void detachRuntime(ServerLevel level, Mob mob, @Nullable UUID keep) {
        var levelSwarms = existing(level);
        if (levelSwarms == null) {
            return;
        }
        for (var swarm : levelSwarms.swarms.values()) {
            // With a null keep, equals is always false, so every swarm is checked; leave relies on
            // this.
            if (swarm.id().equals(keep) || swarm.members.remove(mob) == null) {
                continue;
            }
            swarm.dirty = true;
            // Clears the vanguard reference so the swarm does not keep a removed mob as vanguard.
            if (swarm.vanguard == mob) {
                swarm.vanguard = null;
            }
            SwarmController.removePace(mob);
        }
    }

    /**
     * Puts a mob into the swarm with the given id, rejecting it if the swarm is of
     * another kind or full. If registration fails, the mob's previous membership is
     * restored.
     */
    public static @Nullable Swarm join(Mob mob, UUID swarmId, int slot,
                                       SwarmOrigin origin, String eventId) {
        if (!(mob.level() instanceof ServerLevel level) || mob.isRemoved()) {
            return null;
        }
        var role = SwarmRole.of(mob);
        if (role == null) {
            return null;
        }
        var kind = role == SwarmRole.AIR ? Swarm.Kind.AIR : Swarm.Kind.GROUND;
        var swarm = get(level, swarmId);
        if (swarm != null) {
            if (swarm.contains(mob)) {
                return swarm;
            }
            // Repeats register's rejections before the attachment is overwritten, so a mob already
            // known to be rejected keeps its record untouched.
            if (swarm.kind() != kind || swarm.size() >= table().maxSize(kind)) {
                return null;
            }
        }
        // Kept so it can be restored if the new membership does not register.
        var original = OvAttach.getExistingData(mob, ModAttachments.SWARM).orElse(null);
        // An explicit slot of 0 or more wins; otherwise it is one past the highest slot in the
        // swarm, or 0 for a new swarm.
        int slot2 = slot >= 0 ? slot : swarm != null ? nextSlot(swarm) : 0;
        // size() + 1 counts this mob; a new swarm starts at peak 1.
        int peak = swarm != null ? Math.max(swarm.peak, swarm.size() + 1) : 1;
        // Climber is inherited from the existing swarm; a new swarm starts as non-climber.
        boolean climber = swarm != null && swarm.climber();
        OvAttach.setData(mob, ModAttachments.SWARM,
                new SwarmMembership(swarmId, slot2, origin, eventId, peak, climber));
        var joined = register(level, mob);
        // register's rejections return before detachRuntime runs, so the old swarm still lists the
        // mob and this re-register returns at its contains check; join still returns null.
        if (joined == null && original != null && !original.isNone()) {
            OvAttach.setData(mob, ModAttachments.SWARM, original);
            register(level, mob);
        }
        return joined;
    }

    public static @Nullable Swarm join(Mob mob, Swarm swarm) {
        // Slot -1 asks for the next free slot.
        return join(mob, swarm.id(), -1, swarm.origin(), swarm.eventId());
    }

    /**
     * Gives a mob from a legacy pack a membership record, unless it already has one.
     * Air members get an id derived from the pack id, so they form their own swarm.
     */
    public static void adoptLegacyPack(Mob mob, @Nullable UUID packId) {
        if (packId == null || OvAttach.hasData(mob, ModAttachments.SWARM)) {
            return;
        }
        var role = SwarmRole.of(mob);
        if (role == null) {
            return;
        }
        // A name-based UUID of a fixed prefix plus the pack id gives every air mob of a pack the
        // same swarm id, which differs from the ground members' packId.
        var band = role == SwarmRole.AIR
                ? UUID.nameUUIDFromBytes(("overgrown_vegetation:air_swarm:" + packId)
                        .getBytes(StandardCharsets.UTF_8))
                : packId;
        // Slot -1 and peak 0 leave the slot and the peak for register to fill in.
        OvAttach.setData(mob, ModAttachments.SWARM, new SwarmMembership(band, -1, SwarmOrigin.NATURAL, "", 0));
    }

    /** Removes the mob from its swarm and drops its membership record. */
    public static void leave(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }
        // A null keep detaches the mob from every swarm; dropping the record stops onJoin and
        // selfHeal from adding it back.
        detachRuntime(level, mob, null);
        OvAttach.removeData(mob, ModAttachments.SWARM);
        SwarmController.removePace(mob);
    }

    /**
     * Server-side, every {@link #SELF_HEAL_INTERVAL} ticks (staggered by entity id),
     * runs {@link #selfHeal}.
     */
    public static void memberTick(Mob mob) {
        if (mob.level().isClientSide()) {
            return;
        }
        // floorMod stays non-negative for negative sums; example: f_19797_ 37 plus id 3 is 40, and
        // 40 mod 20 is 0, so the mob self-heals on this tick.
        if (Math.floorMod(mob.f_19797_ + mob.getId(), SELF_HEAL_INTERVAL) == 0) {
            selfHeal(mob);
        }
    }

    /** Re-registers a mob whose record points at a swarm that does not list it. */
    public static void selfHeal(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || mob.isRemoved()) {
            return;
        }
        var membership = OvAttach.getExistingData(mob, ModAttachments.SWARM).orElse(null);
        if (membership == null || membership.isNone()) {
            return;
        }
        // Looks up by the recorded id; if the swarm is gone, register recreates it from the
        // record.
        var swarm = get(level, membership.id());
        if (swarm == null || !swarm.contains(mob)) {
            register(level, mob);
        }
    }

    // ═══════════════════════════════════════════ departures ═══

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // The attachment is left on the mob, so the swarm is rebuilt from it when the mob joins a
        // level again.
        var membership = OvAttach.getExistingData(mob, ModAttachments.SWARM).orElse(null);
        if (membership == null || membership.isNone()) {
            return;
        }
        var levelSwarms = existing(level);
        var swarm = levelSwarms != null ? levelSwarms.swarms.get(membership.id()) : null;
        if (swarm == null || swarm.members.remove(mob) == null) {
            return;
        }
        swarm.dirty = true;
        var reason = mob.getRemovalReason();
        // Only an unload (or no reason) is noted as a departure.
        if (reason == null || reason == Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            swarm.noteDeparture(mob.getUUID(), level.getGameTime());
        }
        if (swarm.vanguard == mob) {
            swarm.vanguard = null;
        }
        SwarmController.removePace(mob);
    }

    public static void onMemberHurt(Mob mob, DamageSource source) {
        var swarm = get(mob);
        if (swarm != null) {
            SwarmTargeting.onMemberHurt(swarm, mob, source);
        }
    }

    // ═══════════════════════════════════════════ ticking ═══

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var levelSwarms = existing(level);
        if (levelSwarms == null || levelSwarms.swarms.isEmpty()) {
            return;
        }
        // Swarms only think while the tick rate runs normally.
        if (!level.tickRateManager().runsNormally()) {
            return;
        }
        // Each swarm thinks once per interval, staggered by its id hash.
        long now = level.getGameTime();
        int every = table().thinkIntervalTicks();
        // Example: interval 10 at game time 1234 gives slot 4, so only swarms whose id hash mod 10
        // is 4 think this tick.
        long slot = Math.floorMod(now, (long) every);
        // Iterates a copy, so changes to the map during think do not disturb the loop.
        for (var swarm : List.copyOf(levelSwarms.swarms.values())) {
            if (!swarm.isEmpty() && Math.floorMod(swarm.id().hashCode(), every) == slot) {
                SwarmController.think(swarm, now);
            }
        }
        // Cleanup runs after thinking; listeners are told only after the swarm has left the map.
        for (Iterator<Swarm> iterator = levelSwarms.swarms.values().iterator(); iterator.hasNext();) {
            var swarm = iterator.next();
            if (swarm.isEmpty()) {
                iterator.remove();
                for (var listener : LISTENERS) {
                    listener.onSwarmRemoved(swarm);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Removes only the state of this exact level object, so unloading an old level keeps
            // its replacement's state.
            LEVELS.computeIfPresent(level.dimension(),
                    (key, levelSwarms) -> levelSwarms.level == level ? null : levelSwarms);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every level's state and resets the path counters, so no runtime state carries
        // over to a later server start.
        LEVELS.clear();
        SwarmPaths.resetCounters();
    }

    // ═══════════════════════════════════════════ listeners ═══

    public static void addListener(SwarmListener listener) {
        // The contains check keeps a listener from being registered, and so notified, twice.
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(SwarmListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Package-private hook for swarm code to announce a rebuilt swarm to every listener.
     */
    static void fireRebuilt(Swarm swarm) {
        for (var listener : LISTENERS) {
            listener.onSwarmRebuilt(swarm);
        }
    }
}
