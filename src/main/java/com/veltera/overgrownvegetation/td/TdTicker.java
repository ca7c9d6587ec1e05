/*
 * Runs a siege event against a target block, driven from the overworld's tick. While no event is
 * live, it periodically looks for a loaded target near overgrown chunks and, when the cooldown,
 * phase and world biomass allow, starts a warning. After the warning the event turns ACTIVE and
 * gets a biomass budget. The budget buys virtual swarms placed on a ring around the target; each
 * tick pass moves them inward and turns them into real mobs once they near the target or a player.
 * Real attackers are tracked per dimension in the static LOADED map through join and leave events.
 * The event ends in victory, defeat, cancellation or abandonment, and unspent biomass goes back to
 * the world when the event took it from there.
 */
package com.veltera.overgrownvegetation.td;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.base.build.BaseWatch;
import com.veltera.overgrownvegetation.corruption.NoisyCorruptionBurst;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobStat;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.defense.SporeAlarms;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.ecosystem.EcosystemData;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.OvergrownSpawnProfile;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.swarm.Swarm;
import com.veltera.overgrownvegetation.swarm.SwarmListener;
import com.veltera.overgrownvegetation.swarm.SwarmManager;
import com.veltera.overgrownvegetation.swarm.SwarmOrigin;
import com.veltera.overgrownvegetation.swarm.SwarmRole;
import com.veltera.overgrownvegetation.swarm.SwarmSpawner;
import com.veltera.overgrownvegetation.swarm.SwarmTable;
import com.veltera.overgrownvegetation.util.TickPhases;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/**
 * Static-only handler on the Forge bus; all persistent event state lives in TdData, and only the
 * tracked mobs and a test switch are held here.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TdTicker {

    /**
     * Ticks between bookkeeping passes; this interval and the two below are all checked through
     * TickPhases.isDue with the same phase value 13.
     */
    static final int BOOKKEEPING_INTERVAL = 20;
    /**
     * Ticks between virtual swarm moves; moveVirtual also uses it as the elapsed time, so speeds
     * are in blocks per tick.
     */
    static final int MOVE_INTERVAL = 5;
    static final int TRIGGER_INTERVAL = 100;

    /**
     * Height above ground at which air virtual swarms are kept; it is re-added whenever their y is
     * re-snapped to the ground.
     */
    private static final double AIR_ALTITUDE = 16.0;
    /**
     * A virtual swarm that fails to spawn this many times has its cost returned to the budget and
     * is dropped; earlier failures only start a sidestep.
     */
    private static final int MAX_MATERIALIZE_FAILURES = 8;
    /**
     * Scale of a sidestep; the actual offset is a random 0.5 to 1.0 times this, in radians.
     */
    private static final double NUDGE_ANGLE = 0.3490658503988659;
    /**
     * Lower bound on sidestep speed, so very slow swarms still slide out of a blocked spot.
     */
    private static final double SIDESTEP_MIN_SPEED = 0.2;

    /**
     * Ticks added after the slowest opening swarm's expected arrival; the sum sets how long
     * per-tick materialization lasts.
     */
    public static final int OPENING_BURST_TICKS = 20 * 5;
    /**
     * Cap on an arrival estimate, so one far-pushed swarm cannot stretch the burst past 2400 ticks
     * plus the margin.
     */
    static final int OPENING_MAX_ARRIVAL_TICKS = 20 * 120;
    /**
     * Swarms materialized per call during the opening burst, both on non-bookkeeping ticks and
     * inside bookkeeping.
     */
    public static final int OPENING_PER_TICK = 8;
    /**
     * Swarms materialized per bookkeeping pass once the burst is over.
     */
    static final int MAX_MATERIALIZE_PER_BOOKKEEPING = 8;
    /**
     * Largest radius of one corruption sphere in defeatBurst; bigger radii are covered by several
     * spheres.
     */
    private static final int DEFEAT_SUB_RADIUS = 8;
    /**
     * Chance per player per bookkeeping pass of hearing the march sound from the nearest virtual
     * swarm.
     */
    private static final float MARCH_SOUND_CHANCE = 0.3f;

    /**
     * Tracked attacker mobs per dimension. An entry is only used while it belongs to the same
     * ServerLevel instance, so a reloaded level starts fresh. The map is cleared when an event
     * ends and when the server stops.
     */
    private static final Map<ResourceKey<Level>, LevelMobs> LOADED = new HashMap<>();
    /**
     * When true, bookkeeping treats the target as having a player nearby, so the event never
     * pauses or gets abandoned.
     */
    private static boolean ignorePlayersForTests;

    private TdTicker() {
    }

    /**
     * Attackers of one level keyed by UUID, plus the game time each one was first seen outside the
     * materialize radius while the event had nothing left to send.
     */
    private static final class LevelMobs {
        final ServerLevel level;
        final Map<UUID, Mob> mobs = new HashMap<>();
        final Map<UUID, Long> farSince = new HashMap<>();

        LevelMobs(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * Re-points swarms at the active target whenever SwarmManager rebuilds one or adds a member to
     * it, so real swarms keep sieging after rebuilds.
     */
    private static final SwarmListener LISTENER = new SwarmListener() {
        @Override
        public void onSwarmRebuilt(Swarm swarm) {
            applySiege(swarm, null);
        }

        @Override
        public void onMemberRegistered(Swarm swarm, Mob mob) {
            applySiege(swarm, mob);
        }
    };

    /**
     * Registers the listener once per server start, before any level ticks.
     */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        SwarmManager.addListener(LISTENER);
    }

    /**
     * Advances the event and decides which of trigger, movement, bookkeeping and burst
     * materialization run this tick.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only the overworld's tick drives the event, even when the event itself lives in another
        // dimension, which is looked up below.
        if (!(event.getLevel() instanceof ServerLevel level) || level != level.getServer().overworld()) {
            return;
        }
        // Skips frozen or stepped tick rates, so no event time passes while the tick rate manager
        // holds the game.
        if (!level.tickRateManager().runsNormally()) {
            return;
        }
        long gameTime = level.getGameTime();
        boolean bookkeeping = TickPhases.isDue(gameTime, 13, BOOKKEEPING_INTERVAL);
        boolean move = TickPhases.isDue(gameTime, 13, MOVE_INTERVAL);
        MinecraftServer server = level.getServer();
        TdData data = TdData.get(server);
        TdData.Event live = data.live();
        // Peaceful cancels any live event with a refund and keeps the cooldown held on every tick,
        // so no new event can start until peaceful ends.
        boolean peaceful = Peaceful.is(level);
        if (peaceful) {
            if (live != null) {
                cancel(server, data, live, TdData.Outcome.CANCELLED, gameTime);
                live = null;
            }
            data.holdCooldown(gameTime, DesignData.td().cooldownTicks());
        }
        // During the opening burst of an active, unpaused event, materialization runs every tick
        // rather than only on bookkeeping ticks.
        boolean burst = live != null && gameTime < live.burstUntil && live.state() == TdData.State.ACTIVE && !live.paused();
        // Most ticks end here; nothing below runs unless one of the three phases is due.
        if (!bookkeeping && !move && !burst) {
            return;
        }
        // Without a live event, client horde views are cleared on each bookkeeping tick, and a
        // trigger is only tried on the slower trigger interval.
        if (live == null) {
            if (bookkeeping) {
                TdHordeSync.clearAll(server);
            }
            if (peaceful || !TickPhases.isDue(gameTime, 13, TRIGGER_INTERVAL)) {
                return;
            }
            tryTrigger(level, data, gameTime);
            return;
        }
        // The event keeps its own dimension key; if that level is gone the event cannot continue
        // and is cancelled with a refund.
        ServerLevel dimension = server.getLevel(live.dimension());
        if (dimension == null) {
            OvergrownVegetation.LOGGER.warn("TD: イベントのディメンション {} が無いので中止する", live.dimension().location());
            cancel(server, data, live, TdData.Outcome.CANCELLED, gameTime);
            return;
        }
        TdTable table = DesignData.td();
        // Swarms only advance while the event is active and unpaused; a paused event's swarms stay
        // where they are.
        if (move && live.state() == TdData.State.ACTIVE && !live.paused()) {
            moveVirtual(dimension, data, live, table, MOVE_INTERVAL);
        }
        // Bookkeeping does its own materialization and horde sync, so the burst-only branch runs
        // on the other ticks and syncs only when at least one swarm became real.
        if (bookkeeping) {
            bookkeeping(dimension, data, live, table, gameTime);
        } else if (burst && materialize(dimension, data, live, table, OPENING_PER_TICK) > 0) {
            TdHordeSync.send(dimension, live, table);
        }
    }


    /**
     * Tries to start a warning, checked in order: cooldown over, TD enabled for the current phase,
     * world biomass at least startBiomass, then a usable target.
     */
    private static void tryTrigger(ServerLevel level, TdData data, long gameTime) {
        TdTable table = DesignData.td();
        if (!data.cooldownOver(gameTime, table.cooldownTicks())) {
            return;
        }
        PhaseData phase = PhaseData.get(level);
        if (!DesignData.phases().tdEnabled(phase.getPhase())) {
            return;
        }
        if (EcosystemData.get(level.getServer()).biomass() < table.startBiomass()) {
            return;
        }
        BlockPos target = pickTarget(level, phase, table);
        if (target != null) {
            startWarning(level, data, target, gameTime);
        }
    }

    /**
     * Picks a loaded target with an overgrown chunk nearby. The first such target is kept unless a
     * later one has a player within the pause radius. The scan stops at the first target with a
     * player. With targets A (no player) and B (player), B wins; with neither near a player, A
     * wins; null when no target has overgrowth nearby.
     */
    @Nullable
    static BlockPos pickTarget(ServerLevel level, PhaseData phase, TdTable table) {
        BlockPos picked = null;
        boolean inRange = false;
        for (BlockPos at : TdTargets.loaded(level)) {
            if (!hasOvergrownNear(phase, at, table.overgrownSearchRadius())) {
                continue;
            }
            boolean nearPlayers = hasPlayerWithin(level, Vec3.atCenterOf(at), table.pauseWithoutPlayersRadius());
            if (picked == null || (nearPlayers && !inRange)) {
                picked = at;
                inRange = nearPlayers;
            }
            if (inRange) {
                break;
            }
        }
        return picked;
    }

    /**
     * Checks chunks in a square of ceil(radius / 16) chunks around the target, keeping only those
     * whose center lies within radius + 8 blocks. The half-chunk slack lets a chunk that only
     * partly overlaps the circle count. For example, radius 40 scans 3 chunks each way with a
     * 48-block limit.
     */
    static boolean hasOvergrownNear(PhaseData phase, BlockPos at, double radius) {
        int centerX = at.getX() >> 4;
        int centerZ = at.getZ() >> 4;
        int chunkRadius = Mth.ceil(radius / 16.0);
        double limit = radius + 8.0;
        double limitSq = limit * limit;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                // The addition binds before the shift, so this is the chunk's world origin plus 8,
                // its center.
                double chunkX = (centerX + dx << 4) + 8.0;
                double chunkZ = (centerZ + dz << 4) + 8.0;
                double distX = chunkX - (at.getX() + 0.5);
                double distZ = chunkZ - (at.getZ() + 0.5);
                if (distX * distX + distZ * distZ > limitSq) {
                    continue;
                }
                if (phase.isOvergrownChunk(new ChunkPos(centerX + dx, centerZ + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the event in WARNING state and fixes its phase and direction now, so the warning
     * report and the later activation use the same direction.
     */
    private static void startWarning(ServerLevel level, TdData data, BlockPos target, long gameTime) {
        TdData.Event event = data.begin(UUID.randomUUID(), level.dimension(), target,
                TdData.State.WARNING, gameTime);
        event.phase = PhaseData.get(level).getPhase();
        event.direction = rollDirection(level, target, DesignData.td(), level.random);
        event.directionChosen = true;
        data.setDirty();
        TdHostiles.clear(level, event);
        TargetBlockEntity.syncLock(level, target);

        // Warning length in whole seconds, at least 1: 600 ticks shows 30, and anything under 40
        // ticks shows 1.
        int seconds = Math.max(1, DesignData.td().warningTicks() / 20);
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.overgrown_vegetation.td.warning", target.getX(), target.getY(), target.getZ(), seconds),
                false);
        BaseWatch.report(level, target, event.direction, EcosystemData.get(level.getServer()).biomass());
        SporeAlarms.warn(level, Component.translatable("message.overgrown_vegetation.alarm.td"), Vec3.atCenterOf(target));
        playHorn(level, target);
        OvergrownVegetation.LOGGER.info("TD: 予告 — ターゲット {}、向き {}(イベント {})", target, event.direction.japanese(), event.eventId());
    }

    /**
     * Starts a warning at the given target without the trigger checks; refused when an event is
     * already live or the level is peaceful.
     */
    public static boolean forceWarning(ServerLevel level, BlockPos target) {
        TdData data = TdData.get(level.getServer());
        if (data.live() != null || Peaceful.is(level)) {
            return false;
        }
        startWarning(level, data, target, level.getGameTime());
        return true;
    }

    /**
     * Moves an event to ACTIVE. An explicit direction wins; otherwise the direction chosen at
     * warning time is kept; otherwise one is rolled. A null budget takes all world biomass, sets
     * the world to zero and makes the event refundable. An explicit budget leaves world biomass
     * alone and is never refunded.
     */
    private static void activate(ServerLevel level, TdData data, TdData.Event event, long gameTime,
                                 @Nullable Double budget, @Nullable TdDirection direction) {
        event.direction = direction != null ? direction
                : event.directionChosen
                ? event.direction : rollDirection(level, event.target(), DesignData.td(), level.random);
        event.directionChosen = true;

        EcosystemData ecosystem = EcosystemData.get(level.getServer());
        if (budget == null) {
            event.budget = Math.max(0, ecosystem.biomass());
            ecosystem.setBiomass(0);
            event.refundable = true;
        } else {
            event.budget = Math.max(0, budget);
            event.refundable = false;
        }
        // Denominator for the boss bar progress, at least 1: a budget of 250.7 gives 250.
        event.initialTotal = Math.max(1, Math.floor(event.budget));
        event.state = TdData.State.ACTIVE;
        event.stateSince = gameTime;
        // Setting the next spawn time to now lets the first bookkeeping pass spawn swarms and run
        // the opening at once.
        event.nextSwarmTick = gameTime;
        event.opened = false;
        // No burst until opening computes a real end time.
        event.burstUntil = Long.MIN_VALUE;
        event.alive = 0;
        event.aliveCost = 0;
        event.killed = 0;
        event.virtual.clear();
        // A shown value of -1 matches no real floor, so the next boss bar update always rewrites
        // the name.
        data.setShownRemaining(-1);
        data.setDirty();
        // The target's hit points reset only if its block entity can be found now.
        TargetBlockEntity target = TdTargets.get(level, event.target());
        if (target != null) {
            target.resetHp();
        }
        level.getServer().getPlayerList().broadcastSystemMessage(
                event.direction.around()
                        ? Component.translatable("message.overgrown_vegetation.td.started", biomassText(event.budget))
                        : Component.translatable("message.overgrown_vegetation.td.started_from",
                                event.direction.label(), biomassText(event.budget)),
                false);
        playHorn(level, event.target());
        OvergrownVegetation.LOGGER.info("TD: 侵攻開始 — ターゲット {}、予算 {}(払い戻し {})、向き {}",
                event.target(), String.format("%.1f", event.budget), event.refundable, event.direction.japanese());
    }

    /**
     * Starts an active event at once, skipping the warning message, horn and report but still
     * raising spore alarms. It is refused under the same conditions as forceWarning.
     */
    public static boolean forceStart(ServerLevel level, BlockPos target, @Nullable Double budget,
                                     @Nullable TdDirection direction) {
        TdData data = TdData.get(level.getServer());
        if (data.live() != null || Peaceful.is(level)) {
            return false;
        }
        long gameTime = level.getGameTime();
        TdData.Event event = data.begin(UUID.randomUUID(), level.dimension(), target,
                TdData.State.WARNING, gameTime);
        event.phase = PhaseData.get(level).getPhase();
        SporeAlarms.warn(level, Component.translatable("message.overgrown_vegetation.alarm.td"), Vec3.atCenterOf(target));
        activate(level, data, event, gameTime, budget, direction);
        TargetBlockEntity.syncLock(level, target);
        TdHostiles.clear(level, event);
        return true;
    }

    /**
     * Cancels the live event, warning or active, with the usual refund; false when none is live.
     */
    public static boolean forceStop(MinecraftServer server) {
        TdData data = TdData.get(server);
        TdData.Event event = data.live();
        if (event == null) {
            return false;
        }
        cancel(server, data, event, TdData.Outcome.CANCELLED, server.overworld().getGameTime());
        return true;
    }

    /**
     * Replaces the active event's budget. initialTotal is never lowered, only raised to the new
     * remaining total, so progress stays within range. The event's level is used when loaded, else
     * the overworld.
     */
    public static boolean setBudget(MinecraftServer server, double budget) {
        TdData data = TdData.get(server);
        TdData.Event event = data.active();
        if (event == null) {
            return false;
        }
        event.budget = Math.max(0, budget);
        ServerLevel level = server.getLevel(event.dimension());
        event.initialTotal = Math.max(event.initialTotal,
                Math.floor(remainingBiomass(level != null ? level : server.overworld(), event)));
        data.setShownRemaining(-1);
        data.setDirty();
        return true;
    }


    /**
     * One bookkeeping pass. In order it checks the target, updates the pause, handles the warning
     * countdown, runs spawning, materializing and straggler cleanup, checks for victory, and then
     * refreshes particles, boss bar and horde sync. The last three run even while paused.
     */
    private static void bookkeeping(ServerLevel level, TdData data, TdData.Event event, TdTable table, long gameTime) {
        // A missing target ends an active event as a defeat, but a warning only gets called off.
        if (!targetPresent(level, event.target())) {
            OvergrownVegetation.LOGGER.info("TD: ターゲット {} が無くなっていた", event.target());
            if (event.state() == TdData.State.ACTIVE) {
                defeat(level, data, event);
            } else {
                cancel(level.getServer(), data, event, TdData.Outcome.CANCELLED, gameTime);
            }
            return;
        }
        // The event is paused while no non-spectator is within pauseWithoutPlayersRadius;
        // pausedSince holds when the pause began, or -1.
        boolean accessible = ignorePlayersForTests
                || hasPlayerWithin(level, Vec3.atCenterOf(event.target()), table.pauseWithoutPlayersRadius());
        if (!accessible && event.pausedSince < 0) {
            event.pausedSince = gameTime;
            data.setDirty();
        } else if (accessible && event.pausedSince >= 0) {
            event.pausedSince = -1;
            data.setDirty();
        }
        // Being paused longer than abandonTicks ends the event as abandoned.
        if (event.paused() && gameTime - event.pausedSince > table.abandonTicks()) {
            cancel(level.getServer(), data, event, TdData.Outcome.ABANDONED, gameTime);
            return;
        }

        if (event.state() == TdData.State.WARNING) {
            // Paused time still counts toward the warning; activation simply waits for the first
            // unpaused pass after warningTicks.
            if (!event.paused() && gameTime - event.stateSince() >= table.warningTicks()) {
                activate(level, data, event, gameTime, null, null);
            }
            return;
        }

        if (!event.paused()) {
            spawnVirtual(level, data, event, table, gameTime);
            materialize(level, data, event, table, gameTime < event.burstUntil
                    ? OPENING_PER_TICK : MAX_MATERIALIZE_PER_BOOKKEEPING);
            stragglers(level, data, event, table, gameTime);
            // Victory needs every part of the force spent: the budget too small to buy a lead, no
            // virtual swarms, no counted live attackers and none tracked in this level.
            if (event.budget < cheapest(level, event)
                    && event.virtual.isEmpty() && event.alive <= 0 && loadedAttackers(level) == 0) {
                victory(level, data, event, gameTime);
                return;
            }
        }
        present(level, event, table);
        updateBossBar(level, data, event, table);
        TdHordeSync.send(level, event, table);
    }

    // A target in an unloaded chunk counts as still standing.
    private static boolean targetPresent(ServerLevel level, BlockPos target) {
        if (level.getChunkSource().getChunkNow(target.getX() >> 4, target.getZ() >> 4) == null) {
            return true;
        }
        return level.getBlockState(target).getBlock() instanceof TargetBlock;
    }

    /**
     * Adds virtual swarms at most once per swarmSpawnIntervalTicks, running the opening first on
     * the event's first spawn pass.
     */
    private static void spawnVirtual(ServerLevel level, TdData data, TdData.Event event, TdTable table, long gameTime) {
        if (gameTime < event.nextSwarmTick) {
            return;
        }
        event.nextSwarmTick = gameTime + table.swarmSpawnIntervalTicks();
        data.setDirty();
        if (!event.opened) {
            opening(level, data, event, table, gameTime);
        }
        int loaded = loadedAttackers(level);
        // Member room is the concurrency cap minus loaded attackers, but never less than
        // virtualReserve, so swarms keep queuing while the field is full. For example, cap 40, 30
        // loaded and reserve 20 give 20.
        int budget = Math.max(table.virtualReserve(), concurrentCap(level, table) - loaded);
        double minimum = cheapest(level, event);
        // Stops when the budget can no longer buy a lead, the swarm limit is reached, or a spawn
        // attempt fails.
        while (event.budget >= minimum && event.virtual.size() < table.maxVirtualSwarms()) {
            int before = event.virtualSize();
            // Capacity shrinks as virtualSize grows. Spawning is forced when nothing is loaded and
            // nothing is virtual, so at least one swarm appears even if larger than capacity.
            if (!spawnOneVirtual(level, data, event, table, budget - before, loaded + before == 0,
                    table.virtualSpawnMin(), table.virtualSpawnMax())) {
                return;
            }
        }
    }

    private static int concurrentCap(ServerLevel level, TdTable table) {
        return WorldDifficultyData.tdConcurrentCap(level.getServer(), table);
    }

    /**
     * Fills the field right away. Swarms are placed between the hold ring and just inside the
     * materialize radius, until the cap or the budget runs out, with no swarm-count limit and no
     * forcing. The burst then lasts until the slowest of them should arrive, plus
     * OPENING_BURST_TICKS.
     */
    private static void opening(ServerLevel level, TdData data, TdData.Event event, TdTable table, long gameTime) {
        event.opened = true;
        data.setDirty();
        int loaded = loadedAttackers(level);
        double minimum = cheapest(level, event);
        double ring = holdRing(table);
        // With materialize radius 24 the hold ring is 20 and depth 23, so swarms start 20 to 23
        // blocks out unless pushed out of sight.
        double depth = Math.max(ring, table.materializeRadius() - 1.0);
        int swarms = 0;
        int members = 0;
        long deepestArrival = 0;
        while (event.budget >= minimum) {
            int before = event.virtualSize();
            if (!spawnOneVirtual(level, data, event, table,
                    concurrentCap(level, table) - loaded - before, false, ring, depth)) {
                break;
            }
            swarms++;
            members += event.virtualSize() - before;
            // The newest swarm is the last in the list, so its arrival estimate is taken right
            // after it is added.
            deepestArrival = Math.max(deepestArrival, ticksToMaterialize(
                    event.virtual.get(event.virtual.size() - 1), event, table));
        }
        if (swarms > 0) {
            event.burstUntil = gameTime + deepestArrival + OPENING_BURST_TICKS;
            OvergrownVegetation.LOGGER.info(
                    "TD: 始めの一斉投入 — {} 群れ・{} 体(読み込まれている攻め手 {}、上限 {})、実体化の輪まで最長 {} 秒",
                    swarms, members, loaded, concurrentCap(level, table), deepestArrival / 20);
        }
    }

    /**
     * Estimated ticks until a swarm crosses the materialize radius: the horizontal gap beyond the
     * radius divided by speed, plus one move interval, capped at OPENING_MAX_ARRIVAL_TICKS. For
     * example, distance 60, radius 24 and speed 0.2 give 36 / 0.2 + 5 = 185 ticks. Speed is
     * floored at 0.001, and a swarm already inside needs 0.
     */
    static long ticksToMaterialize(TdData.VirtualSwarm swarm, TdData.Event event, TdTable table) {
        double dx = swarm.x - (event.target().getX() + 0.5);
        double dz = swarm.z - (event.target().getZ() + 0.5);
        double gap = Math.sqrt(dx * dx + dz * dz) - table.materializeRadius();
        if (gap <= 0.0) {
            return 0;
        }
        return (long) Math.min(OPENING_MAX_ARRIVAL_TICKS, Math.ceil(gap / Math.max(swarm.speed, 0.001) + MOVE_INTERVAL));
    }

    /**
     * Cheapest lead for the event's recorded phase, or the current phase when none was recorded.
     */
    static double cheapest(ServerLevel level, TdData.Event event) {
        int phase = event.phase >= 0 ? event.phase : PhaseData.get(level).getPhase();
        return cheapestLead(phase, DesignData.td(), DesignData.swarm());
    }

    /**
     * Smallest cost of a first member that any roll could start with. Because spawnOneVirtual
     * takes members in order, a budget below this can buy nothing, so it is the threshold for
     * treating the budget as spent. Air templates count only when air swarms are possible and a
     * full one fits maxAirAttackers. Ground climber and plain templates count according to
     * climberShare. The result is at least 1, and exactly 1 when no template applies.
     */
    static double cheapestLead(int phase, TdTable table, SwarmTable swarm) {
        List<EntityType<?>> pool = MobStats.overgrownSpawnPool(phase);
        boolean airOk = table.airSwarmShare() > 0 && swarm.maxSize(Swarm.Kind.AIR) <= table.maxAirAttackers();
        double leads = Double.MAX_VALUE;
        if (!airOk || table.airSwarmShare() < 1) {
            if (table.climberShare() < 1) {
                leads = Math.min(leads, leadCost(templateFor(swarm, phase, Swarm.Kind.GROUND, false), pool));
            }
            if (table.climberShare() > 0) {
                leads = Math.min(leads, leadCost(templateFor(swarm, phase, Swarm.Kind.GROUND, true), pool));
            }
        }
        if (airOk) {
            leads = Math.min(leads, leadCost(templateFor(swarm, phase, Swarm.Kind.AIR, false), pool));
        }
        return leads == Double.MAX_VALUE ? 1 : Math.max(1, leads);
    }

    /**
     * Cheapest member a template roll could begin with. If any member with max of at least 1 is in
     * the phase pool, only pool members count, as in rollTemplate. Members are walked in order:
     * one with positive chance may or may not appear, but one with min of at least 1 always
     * appears, so the scan stops there. Returns MAX_VALUE when nothing qualifies.
     */
    private static double leadCost(@Nullable SwarmTable.Template template, List<EntityType<?>> pool) {
        if (template == null) {
            return Double.MAX_VALUE;
        }
        boolean overlaps = false;
        for (SwarmTable.MemberSpec spec : template.members()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(spec.id()).orElse(null);
            if (type != null && spec.max() >= 1 && pool.contains(type)) {
                overlaps = true;
                break;
            }
        }
        double cheapest = Double.MAX_VALUE;
        for (SwarmTable.MemberSpec spec : template.members()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(spec.id()).orElse(null);
            if (type == null || spec.max() < 1 || (overlaps && !pool.contains(type))) {
                continue;
            }
            double chance = spec.chance() != null ? spec.chance() : OvergrownSpawnProfile.spawnChance(type);
            if (spec.min() >= 1 || chance > 0.0) {
                cheapest = Math.min(cheapest, MobStats.tdCost(type));
            }
            if (spec.min() >= 1) {
                break;
            }
        }
        return cheapest;
    }


    /**
     * Total still threatening the target: biomass on the way plus the cost of attackers alive now;
     * the boss bar shows this.
     */
    public static double remainingBiomass(ServerLevel level, TdData.Event event) {
        return comingBiomass(level, event) + event.aliveCost();
    }

    /**
     * Unspent budget counts only while it can still buy a lead; virtual swarms count at their
     * member cost.
     */
    public static double comingBiomass(ServerLevel level, TdData.Event event) {
        double pending = event.budget >= cheapest(level, event) ? event.budget : 0.0;
        return pending + virtualCost(event);
    }

    /**
     * Floors to whole biomass with a small tolerance and root-locale grouping: 1234.9999999 shows
     * as "1,235", 12345.6 as "12,345", and negatives as "0".
     */
    public static String biomassText(double value) {
        return String.format(Locale.ROOT, "%,d", (long) Math.floor(Math.max(0.0, value) + 1e-6));
    }

    /**
     * Member cost of one virtual swarm. An id that does not resolve to a registered type costs 1
     * per member, matching the refund in typesOf, and negative counts add nothing.
     */
    private static double virtualCost(TdData.VirtualSwarm swarm) {
        double total = 0;
        for (Object2IntMap.Entry<String> entry : swarm.counts.object2IntEntrySet()) {
            ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            total += Math.max(0, entry.getIntValue()) * (type == null ? 1.0 : MobStats.tdCost(type));
        }
        return total;
    }

    private static double virtualCost(TdData.Event event) {
        double total = 0;
        for (TdData.VirtualSwarm swarm : event.virtualSwarms()) {
            total += virtualCost(swarm);
        }
        return total;
    }

    /**
     * Rolls one swarm and charges the budget for it. Without force it needs positive capacity and
     * must not exceed it. Members are taken in rolled order while the running cost stays within
     * budget: with budget 10 and costs 4, 4, 3 it takes two for 8, since the third would make 11.
     * The swarm is placed on the spawn ring at ground height near the ring point, plus
     * AIR_ALTITUDE for air.
     */
    static boolean spawnOneVirtual(ServerLevel level, TdData data, TdData.Event event, TdTable table,
                                           int capacity, boolean force,
                                           double minDistance, double maxDistance) {
        if (!force && capacity <= 0) {
            return false;
        }
        RandomSource random = level.random;
        int phase = event.phase >= 0 ? event.phase : PhaseData.get(level).getPhase();
        // Air rosters are allowed only if current air attackers plus a maximum-size air swarm stay
        // within maxAirAttackers.
        boolean airAllowed = airAttackers(level, event) + DesignData.swarm().maxSize(Swarm.Kind.AIR) <= table.maxAirAttackers();
        Roster roster = rollRoster(phase, table, DesignData.swarm(), random, airAllowed);
        if (roster == null) {
            return false;
        }
        List<EntityType<?>> members = roster.types();
        double needed = 0.0;
        int take = 0;
        while (take < members.size() && needed + MobStats.tdCost(members.get(take)) <= event.budget) {
            needed += MobStats.tdCost(members.get(take));
            take++;
        }
        if (take == 0 || !force && take > capacity) {
            return false;
        }
        members = members.subList(0, take);
        double[] ring = ringPoint(level, event, table, random, minDistance, maxDistance);
        boolean air = roster.kind() == Swarm.Kind.AIR;
        // Falls back to one block above the target when the ring point's chunk is not loaded.
        double groundY = groundY(level, ring[0], ring[1], event.target().getY() + 1.0);
        TdData.VirtualSwarm swarm = new TdData.VirtualSwarm(UUID.randomUUID(), air,
                ring[0], groundY + (air ? AIR_ALTITUDE : 0.0), ring[1],
                speedOf(members, air, table));
        swarm.climber = roster.climber();
        for (EntityType<?> type : members) {
            swarm.counts.addTo(EntityType.getKey(type).toString(), 1);
        }
        event.budget -= needed;
        event.virtual.add(swarm);
        data.setDirty();
        return true;
    }

    /**
     * Looks up the phase's template, falling back to the entry returned for phase
     * Integer.MAX_VALUE when the phase has none.
     */
    @Nullable
    private static SwarmTable.Template templateFor(SwarmTable table, int phase, Swarm.Kind kind, boolean climber) {
        if (climber) {
            SwarmTable.Template climb = table.climbTemplate(phase);
            return climb != null ? climb : table.climbTemplate(Integer.MAX_VALUE);
        }
        SwarmTable.Template template = table.template(phase, kind);
        return template != null ? template : table.template(Integer.MAX_VALUE, kind);
    }

    record Roster(Swarm.Kind kind, boolean climber, List<EntityType<?>> types) {
    }

    @Nullable
    static Roster rollRoster(int phase, TdTable table, SwarmTable swarm, RandomSource random) {
        return rollRoster(phase, table, swarm, random, true);
    }

    /**
     * Rolls the kind against airSwarmShare and, for ground, a climber roll against climberShare.
     * An empty climber roll retries as plain ground, and an empty roll then tries the other kind,
     * never switching into air when air is not allowed. Returns null when all are empty. Ground
     * rosters get escorts appended.
     */
    @Nullable
    static Roster rollRoster(int phase, TdTable table, SwarmTable swarm, RandomSource random, boolean airAllowed) {
        List<EntityType<?>> pool = MobStats.overgrownSpawnPool(phase);
        Swarm.Kind kind = airAllowed && random.nextDouble() < table.airSwarmShare()
                ? Swarm.Kind.AIR : Swarm.Kind.GROUND;
        boolean climber = kind == Swarm.Kind.GROUND && random.nextDouble() < table.climberShare();
        List<EntityType<?>> picked = rollTemplate(swarm, phase, kind, climber, pool, random);
        if (picked.isEmpty() && climber) {
            climber = false;
            picked = rollTemplate(swarm, phase, kind, false, pool, random);
        }
        if (picked.isEmpty()) {
            Swarm.Kind other = kind == Swarm.Kind.AIR ? Swarm.Kind.GROUND : Swarm.Kind.AIR;
            if (other == Swarm.Kind.AIR && !airAllowed) {
                return null;
            }
            kind = other;
            picked = rollTemplate(swarm, phase, kind, false, pool, random);
        }
        if (picked.isEmpty()) {
            return null;
        }
        if (kind == Swarm.Kind.GROUND) {
            addEscorts(picked, table, pool, random);
        }
        return new Roster(kind, climber, picked);
    }

    // Prefers the rolled members that are in the phase's pool; falls back to the whole roll.
    private static List<EntityType<?>> rollTemplate(SwarmTable swarm, int phase, Swarm.Kind kind, boolean climber,
                                                    List<EntityType<?>> pool, RandomSource random) {
        SwarmTable.Template template = templateFor(swarm, phase, kind, climber);
        if (template == null) {
            return new ArrayList<>();
        }
        // The roll is bounded by the kind's maximum swarm size from SwarmTable.
        List<EntityType<?>> expanded = new ArrayList<>(template.roll(random, null, swarm.maxSize(kind)));
        List<EntityType<?>> inPool = new ArrayList<>(expanded);
        inPool.removeIf(type -> !pool.contains(type));
        return inPool.isEmpty() ? expanded : inPool;
    }

    /**
     * Rolls each mob group from 5 to 9 separately against its escort chance. For each success it
     * adds one random member that is in the phase pool, has no swarm role and is not excluded, so
     * a roster gains up to five escorts. Having no role, escorts later spawn as loose mobs.
     */
    private static void addEscorts(List<EntityType<?>> picked, TdTable table, List<EntityType<?>> pool,
                                   RandomSource random) {
        for (int group = 5; group <= 9; group++) {
            double chance = table.escortChance(group);
            if (chance <= 0.0 || random.nextDouble() >= chance) {
                continue;
            }
            MobGroup mobGroup = MobGroup.byNumber(group);
            if (mobGroup == null) {
                continue;
            }
            List<EntityType<?>> candidates = new ArrayList<>();
            for (EntityType<?> type : mobGroup.members()) {
                if (pool.contains(type) && SwarmRole.of(type) == null
                        && !table.escortExcluded(EntityType.getKey(type))) {
                    candidates.add(type);
                }
            }
            if (!candidates.isEmpty()) {
                picked.add(candidates.get(random.nextInt(candidates.size())));
            }
        }
    }

    /**
     * Air swarms move at the flat airSpeed. Ground swarms move at their slowest member's movement
     * speed, or 0.25 when it is unset or not positive, times groundSpeedFactor. For example,
     * speeds 0.3 and 0.23 with factor 0.5 give 0.115 blocks per tick.
     */
    private static double speedOf(List<EntityType<?>> members, boolean air, TdTable table) {
        if (air) {
            return table.airSpeed();
        }
        double slowest = Double.MAX_VALUE;
        for (EntityType<?> type : members) {
            MobStat stat = DesignData.mobs().forId(EntityType.getKey(type).getPath());
            double speed = stat.movementSpeed != null && stat.movementSpeed > 0 ? stat.movementSpeed : 0.25;
            slowest = Math.min(slowest, speed);
        }
        if (slowest == Double.MAX_VALUE) {
            slowest = 0.25;
        }
        return slowest * table.groundSpeedFactor();
    }

    /**
     * Returns an x, z spawn point. The angle falls in the widest gap between existing virtual
     * swarms, around the whole circle or within the directional fan. The distance comes from
     * spawnDistance, pushed past the sight of nearby viewers.
     */
    private static double[] ringPoint(ServerLevel level, TdData.Event event, TdTable table,
                                      RandomSource random, double minDistance, double maxDistance) {
        BlockPos target = event.target();
        double x = target.getX() + 0.5;
        double z = target.getZ() + 0.5;
        List<Double> taken = new ArrayList<>(event.virtual.size());
        for (TdData.VirtualSwarm swarm : event.virtual) {
            taken.add(Math.atan2(swarm.z - z, swarm.x - x));
        }
        double angle = event.direction.around()
                ? pickAngle(taken, random)
                : pickAngleInFan(taken, event.direction.bearing(), Math.toRadians(table.directionalSpread()), random);
        double distance = spawnDistance(x, z, angle, minDistance, maxDistance,
                TdSight.around(level, target), table.virtualSpawnBeyondSight(),
                table.virtualSpawnFarthest(), random);
        return new double[]{x + Math.cos(angle) * distance, z + Math.sin(angle) * distance};
    }

    static double[] ringPointForTests(ServerLevel level, TdData.Event event, TdTable table, RandomSource random) {
        return ringPoint(level, event, table, random, table.virtualSpawnMin(), table.virtualSpawnMax());
    }

    /**
     * Picks a uniform distance between the bounds. When beyond is non-negative and there are
     * viewers, it pushes the point out of their sight widened by a margin of beyond times 1 to 2.
     * The push is limited to farthest but never below the picked distance. For example, picked 40
     * and pushed 70 with farthest 64 give 64; pushed 55 gives 55.
     */
    static double spawnDistance(double originX, double originZ, double angle,
                                double minDistance, double maxDistance,
                                List<TdSight.Viewer> viewers, double beyond, double farthest,
                                RandomSource random) {
        double distance = minDistance + random.nextDouble() * Math.max(0, maxDistance - minDistance);
        if (beyond < 0 || viewers.isEmpty()) {
            return distance;
        }
        double margin = beyond * (1.0 + random.nextDouble());
        double pushed = outOfSight(originX, originZ, Math.cos(angle), Math.sin(angle),
                distance, viewers, margin);
        return pushed > distance ? Math.min(pushed, Math.max(farthest, distance)) : distance;
    }

    // Pushes the point along the ray until it lies outside every viewer's widened sight circle.
    static double outOfSight(double originX, double originZ, double dirX, double dirZ,
                             double along, List<TdSight.Viewer> viewers, double margin) {
        // The ray is origin + t·(dirX, dirZ), so dirX, dirZ must be a unit vector for t to be a
        // block distance. A viewer's circle of radius sight + margin meets the ray at t = dot ±
        // root. A point strictly between those crossings is inside the circle and is moved to the
        // far one. Exit only grows, so once past a circle's far crossing it never re-enters that
        // circle; one pass per viewer plus a final check is enough.
        double exit = along;
        for (int pass = 0; pass <= viewers.size(); pass++) {
            boolean nudged = false;
            for (TdSight.Viewer viewer : viewers) {
                double relX = viewer.x() - originX;
                double relZ = viewer.z() - originZ;
                double dot = relX * dirX + relZ * dirZ;
                double r = viewer.sight() + margin;
                // Discriminant of the ray-circle intersection; zero or less means the ray's line
                // misses the circle or only touches it, so nothing is hidden.
                double disc = dot * dot - (relX * relX + relZ * relZ) + r * r;
                if (disc <= 0) {
                    continue;
                }
                double root = Math.sqrt(disc);
                if (exit > dot - root && exit < dot + root) {
                    exit = dot + root;
                    nudged = true;
                }
            }
            if (!nudged) {
                break;
            }
        }
        return exit;
    }

    private static final double TWO_PI = Math.PI * 2.0;

    /**
     * Normalizes the taken angles to [0, 2pi), sorts them and finds the widest gap, including the
     * wrap from the last angle back to the first plus 2pi. Equal gaps are broken uniformly, with
     * the nth tie replacing the pick with chance 1/n. It returns a point in the middle half of the
     * gap. With 0 and pi/2 taken, the gap of 3pi/2 gives an angle between 0.875pi and 1.625pi;
     * results may exceed 2pi, which cos and sin accept.
     */
    static double pickAngle(List<Double> taken, RandomSource random) {
        if (taken.isEmpty()) {
            return random.nextDouble() * TWO_PI;
        }
        double[] sorted = new double[taken.size()];
        for (int i = 0; i < sorted.length; i++) {
            double angle = taken.get(i) % TWO_PI;
            sorted[i] = angle < 0 ? angle + TWO_PI : angle;
        }
        Arrays.sort(sorted);
        double bestGap = -1.0;
        double bestStart = sorted[0];
        int ties = 0;
        for (int i = 0; i < sorted.length; i++) {
            double next = i + 1 < sorted.length ? sorted[i + 1] : sorted[0] + TWO_PI;
            double gap = next - sorted[i];
            if (gap > bestGap + 1e-9) {
                bestGap = gap;
                bestStart = sorted[i];
                ties = 1;
            } else if (Math.abs(gap - bestGap) <= 1e-9) {
                ties++;
                if (random.nextInt(ties) == 0) {
                    bestStart = sorted[i];
                }
            }
        }
        return bestStart + bestGap * (0.25 + 0.5 * random.nextDouble());
    }

    /**
     * Same widest-gap choice, but only inside plus or minus spread around the bearing, with the
     * fan edges acting as bounds and swarms outside the fan ignored. With spread 0.5 and one swarm
     * at offset 0.1, the gap from -0.5 to 0.1 wins, giving bearing - 0.35 to bearing - 0.05.
     */
    static double pickAngleInFan(List<Double> taken, double bearing, double spread, RandomSource random) {
        List<Double> offsets = new ArrayList<>(taken.size());
        for (double angle : taken) {
            double delta = angleBetween(bearing, angle);
            if (Math.abs(delta) <= spread) {
                offsets.add(delta);
            }
        }
        java.util.Collections.sort(offsets);
        double start = -spread;
        double bestStart = -spread;
        double bestWidth = -1.0;
        int ties = 0;
        for (int i = 0; i <= offsets.size(); i++) {
            double end = i < offsets.size() ? offsets.get(i) : spread;
            double width = end - start;
            if (width > bestWidth + 1e-9) {
                bestWidth = width;
                bestStart = start;
                ties = 1;
            } else if (Math.abs(width - bestWidth) <= 1e-9) {
                ties++;
                if (random.nextInt(ties) == 0) {
                    bestStart = start;
                }
            }
            start = end;
        }
        return bearing + bestStart + bestWidth * (0.25 + 0.5 * random.nextDouble());
    }

    /**
     * Rolls the event's direction, weighting sectors by overgrown chunks within
     * overgrownSearchRadius of the target.
     */
    static TdDirection rollDirection(ServerLevel level, BlockPos target, TdTable table,
                                             RandomSource random) {
        PhaseData phase = PhaseData.get(level);
        return rollDirection(() -> overgrownSectors(target.getX() + 0.5, target.getZ() + 0.5,
                table.overgrownSearchRadius(), phase::isOvergrownChunk),
                table.directionalShare(), table.directionalOvergrownBias(), random);
    }

    /**
     * Returns AROUND with chance 1 - share. The sector counts are only computed when a directional
     * attack is rolled, and a NaN share also yields AROUND.
     */
    static TdDirection rollDirection(Supplier<double[]> sectorsSupplier, double share, double bias, RandomSource random) {
        if (!(random.nextDouble() < share)) {
            return TdDirection.AROUND;
        }
        return pickSector(sectorsSupplier.get(), bias, random);
    }

    /**
     * Each sector's chance mixes bias times its share of the overgrown chunks with (1 - bias) / 8
     * spread evenly, or is 1/8 each when nothing is overgrown. For example, bias 0.5 with counts 6
     * and 2 out of 8 gives 0.4375, 0.1875 and 0.0625 for the rest. The last sector absorbs
     * rounding left in the draw.
     */
    static TdDirection pickSector(double[] sectors, double bias, RandomSource random) {
        double total = 0;
        for (double weight : sectors) {
            total += Math.max(0, weight);
        }
        double draw = random.nextDouble();
        for (int i = 0; i < TdDirection.COMPASS.length; i++) {
            double chance = total > 0
                    ? bias * Math.max(0, sectors[i]) / total + (1.0 - bias) / 8.0
                    : 1.0 / 8.0;
            draw -= chance;
            if (draw < 0) {
                return TdDirection.COMPASS[i];
            }
        }
        return TdDirection.COMPASS[TdDirection.COMPASS.length - 1];
    }

    /**
     * Counts overgrown chunks per compass sector by the direction of each chunk center from the
     * point. Centers farther than radius are skipped, with no half-chunk slack, and so are centers
     * within 8 blocks, whose direction says little.
     */
    static double[] overgrownSectors(double centerX, double centerZ, double radius,
                                     Predicate<ChunkPos> overgrown) {
        double[] sectors = new double[TdDirection.COMPASS.length];
        int chunkX = Mth.floor(centerX) >> 4;
        int chunkZ = Mth.floor(centerZ) >> 4;
        int chunkRadius = Mth.ceil(radius / 16.0);
        double limitSq = radius * radius;
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                double offsetX = ((chunkX + dx) << 4) + 8.0 - centerX;
                double offsetZ = ((chunkZ + dz) << 4) + 8.0 - centerZ;
                double distSq = offsetX * offsetX + offsetZ * offsetZ;
                if (distSq > limitSq || distSq < 64.0) {
                    continue;
                }
                if (overgrown.test(new ChunkPos(chunkX + dx, chunkZ + dz))) {
                    sectors[TdDirection.sectorOf(Math.atan2(offsetZ, offsetX))]++;
                }
            }
        }
        return sectors;
    }

    /**
     * Signed shortest turn from one angle to another, in (-pi, pi]. Java's remainder keeps the
     * dividend's sign, so both wraps are needed: from 0.1 to 6.2 gives 6.1 - 2pi, about -0.18.
     */
    static double angleBetween(double from, double to) {
        double diff = (to - from) % TWO_PI;
        if (diff > Math.PI) {
            diff -= TWO_PI;
        } else if (diff <= -Math.PI) {
            diff += TWO_PI;
        }
        return diff;
    }

    /**
     * Air attackers counted against maxAirAttackers: tracked mobs with the AIR role plus every
     * member of air virtual swarms.
     */
    static int airAttackers(ServerLevel level, TdData.Event event) {
        int count = 0;
        LevelMobs levelMobs = existing(level);
        if (levelMobs != null) {
            for (Mob mob : levelMobs.mobs.values()) {
                if (SwarmRole.of(mob) == SwarmRole.AIR) {
                    count++;
                }
            }
        }
        for (TdData.VirtualSwarm swarm : event.virtual) {
            if (swarm.air) {
                count += swarm.size();
            }
        }
        return count;
    }

    /**
     * Moves each virtual swarm straight at the target by speed times elapsed ticks, stopping at
     * the hold ring. With speed 0.2 over 5 ticks that is 1 block, but only 0.4 when the swarm is
     * 0.4 beyond the ring. Sidestepping swarms are rotated instead. y is re-snapped to the ground
     * only where the chunk is loaded and otherwise kept.
     */
    private static void moveVirtual(ServerLevel level, TdData data, TdData.Event event,
                                    TdTable table, int elapsedTicks) {
        if (event.virtual.isEmpty()) {
            return;
        }
        double targetX = event.target().getX() + 0.5;
        double targetZ = event.target().getZ() + 0.5;
        double ring = holdRing(table);
        for (TdData.VirtualSwarm swarm : event.virtual) {
            if (!Double.isNaN(swarm.sidestepAngle)) {
                sidestep(level, swarm, targetX, targetZ, ring, elapsedTicks);
                continue;
            }
            double dx = targetX - swarm.x;
            double dz = targetZ - swarm.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance <= ring) {
                continue;
            }
            double step = Math.min(swarm.speed * elapsedTicks, distance - ring);
            swarm.x += dx / distance * step;
            swarm.z += dz / distance * step;
            double y = groundY(level, swarm.x, swarm.z, Double.NaN);
            if (!Double.isNaN(y)) {
                swarm.y = y + (swarm.air ? AIR_ALTITUDE : 0.0);
            }
        }
        data.setDirty();
    }

    /**
     * Turns up to faucetBudget virtual swarms into real mobs and returns how many succeeded. A
     * swarm qualifies when it is within materializeRadius of the target horizontally or a player
     * is within playerMaterializeRadius, it is not sidestepping, its chunk is loaded and its spawn
     * spot is entity-ticking.
     */
    private static int materialize(ServerLevel level, TdData data, TdData.Event event,
                                    TdTable table, int faucetBudget) {
        if (event.virtual.isEmpty()) {
            return 0;
        }
        double targetX = event.target().getX() + 0.5;
        double targetZ = event.target().getZ() + 0.5;
        double materializeSq = table.materializeRadius() * table.materializeRadius();
        double playerSq = table.playerMaterializeRadius() * table.playerMaterializeRadius();
        int materialized = 0;
        Iterator<TdData.VirtualSwarm> iterator = event.virtual.iterator();
        while (iterator.hasNext()) {
            if (materialized >= faucetBudget) {
                break;
            }
            TdData.VirtualSwarm swarm = iterator.next();
            int size = swarm.size();
            // Empty swarms, for example after typesOf removed every unknown id, are dropped
            // without counting toward the limit.
            if (size <= 0) {
                iterator.remove();
                data.setDirty();
                continue;
            }
            if (!Double.isNaN(swarm.sidestepAngle)) {
                continue;
            }
            double distX = swarm.x - targetX;
            double distZ = swarm.z - targetZ;
            boolean near = distX * distX + distZ * distZ <= materializeSq
                    || playerNear(level, swarm.x, swarm.y, swarm.z, playerSq);
            if (!near) {
                continue;
            }
            int loadedNow = loadedAttackers(level);
            // A swarm that would push loaded attackers over the cap waits. When none are loaded it
            // is let through even if larger than the cap, so an oversized swarm cannot stall the
            // event.
            if (loadedNow > 0 && loadedNow + size > concurrentCap(level, table)) {
                continue;
            }
            int clusterX = Mth.floor(swarm.x);
            int clusterZ = Mth.floor(swarm.z);
            LevelChunk target = level.getChunkSource().getChunkNow(clusterX >> 4, clusterZ >> 4);
            if (target == null) {
                continue;
            }
            BlockPos spawnAt = TreeCanopyGroundFinder.findSpawnSurface(level, clusterX, clusterZ);
            if (spawnAt == null) {
                spawnAt = BlockPos.containing(swarm.x, groundY(level, swarm.x, swarm.z, swarm.y), swarm.z);
            }
            if (!level.isPositionEntityTicking(spawnAt)) {
                continue;
            }
            List<EntityType<?>> members = typesOf(swarm, event);
            if (members.isEmpty()) {
                iterator.remove();
                data.setDirty();
                continue;
            }
            // Members with a swarm role spawn together as a swarm; role-less ones, such as
            // escorts, spawn loose one by one at the same spot.
            List<EntityType<?>> airMembers = new ArrayList<>(members.size());
            List<EntityType<?>> groundMembers = new ArrayList<>(2);
            for (EntityType<?> type : members) {
                (SwarmRole.of(type) != null ? airMembers : groundMembers).add(type);
            }
            int spawned = 0;
            double spawnedCost = 0.0;
            Swarm formed = null;
            if (!airMembers.isEmpty()) {
                // Air swarms use formation placements around their virtual position; ground swarms
                // spawn at the found surface and mark members as climbers when the virtual swarm
                // was one.
                SwarmSpawner.Result result = swarm.air
                        ? SwarmSpawner.spawnPlaced(level, airPlacements(level, swarm, targetX, targetZ),
                                SwarmOrigin.TD, event.eventId(), null)
                        : SwarmSpawner.spawn(level, spawnAt, airMembers,
                                SwarmOrigin.TD, event.eventId(), null,
                                swarm.climber() ? TdTicker::markClimber : null);
                spawned += result.members().size();
                for (Mob mob : result.members()) {
                    spawnedCost += MobStats.tdCost(mob.getType());
                }
                formed = result.swarm(level);
            }
            for (EntityType<?> type : groundMembers) {
                if (SwarmSpawner.spawnLoose(level, type, spawnAt,
                        SwarmOrigin.TD, event.eventId()) != null) {
                    spawned++;
                    spawnedCost += MobStats.tdCost(type);
                }
            }
            if (spawned > 0) {
                materialized++;
                event.alive += spawned;
                event.aliveCost += spawnedCost;
                if (formed != null && !event.target().equals(formed.targetBlock())) {
                    formed.setSiege(event.target());
                }
                // Members that failed to spawn go back to the budget: a swarm costing 30 that
                // spawned 22 returns 8.
                double surplus = virtualCost(swarm) - spawnedCost;
                if (surplus > 0.0) {
                    event.budget += surplus;
                }
                iterator.remove();
                data.setDirty();
            } else {
                // A swarm where nothing spawned sidesteps around the target and tries again; after
                // MAX_MATERIALIZE_FAILURES tries its whole cost returns to the budget.
                swarm.failures++;
                if (swarm.failures >= MAX_MATERIALIZE_FAILURES) {
                    event.budget += virtualCost(swarm);
                    iterator.remove();
                    OvergrownVegetation.LOGGER.debug("TD: 仮想の群れを置けないので予算へ戻した({} 体)", swarm.size());
                } else {
                    startSidestep(swarm, event, table, targetX, targetZ, level.random);
                }
                data.setDirty();
            }
        }
        return materialized;
    }

    /**
     * Places each role-bearing slot of the formation from the same view id and counts TdHordeSync
     * uses, rotated to face the target. When the swarm sits on the target, the facing defaults to
     * (0, 1). Slot heights come from the canopy top, or 6 blocks below the swarm when that chunk
     * is not loaded.
     */
    static List<SwarmSpawner.Placement> airPlacements(ServerLevel level, TdData.VirtualSwarm swarm,
                                                      double targetX, double targetZ) {
        List<HordeFormation.Slot> slots = HordeFormation.slots(TdHordeSync.viewId(swarm),
                TdHordeSync.counts(swarm));
        double dx = targetX - swarm.x;
        double dz = targetZ - swarm.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        float dirX = len > 1.0e-6 ? (float) (dx / len) : 0.0f;
        float dirZ = len > 1.0e-6 ? (float) (dz / len) : 1.0f;
        float yaw = HordeFormation.yaw(dirX, dirZ);
        List<SwarmSpawner.Placement> placements = new ArrayList<>(slots.size());
        for (HordeFormation.Slot slot : slots) {
            if (SwarmRole.of(slot.type()) == null) {
                continue;
            }
            double x = HordeFormation.x(swarm.x, dirX, dirZ, slot);
            double z = HordeFormation.z(swarm.z, dirX, dirZ, slot);
            double top = canopyTop(level, x, z, swarm.y - 6.0);
            placements.add(new SwarmSpawner.Placement(slot.type(), x,
                    HordeFormation.airY(swarm.y, top, slot), z, yaw + slot.yawJitter()));
        }
        return placements;
    }

    private static double canopyTop(ServerLevel level, double x, double z, double fallback) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        LevelChunk chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) {
            return fallback;
        }
        // Top of motion-blocking blocks, leaves included, plus one, so air members are placed
        // above tree canopies.
        return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, bx & 15, bz & 15) + 1;
    }

    /**
     * Sets the climber flag only on mobs that already carry swarm membership data.
     */
    private static void markClimber(Mob mob) {
        OvAttach.getExistingData(mob, ModAttachments.SWARM)
                .ifPresent(membership -> OvAttach.setData(mob, ModAttachments.SWARM, membership.withClimber(true)));
    }

    // Radius at which virtual swarms stop advancing toward the target.
    static double holdRing(TdTable table) {
        // Materialize radius 24 gives 20; it never drops below 4, so radius 6 also gives 4.
        return Math.max(4.0, table.materializeRadius() - 4.0);
    }

    /**
     * Expands a swarm's counts into one entry per member. Ids that do not parse or register are
     * removed and refunded at 1 per member, matching what virtualCost charged for them.
     */
    private static List<EntityType<?>> typesOf(TdData.VirtualSwarm swarm, TdData.Event event) {
        List<EntityType<?>> types = new ArrayList<>();
        Iterator<Object2IntMap.Entry<String>> iterator = swarm.counts.object2IntEntrySet().iterator();
        while (iterator.hasNext()) {
            Object2IntMap.Entry<String> entry = iterator.next();
            ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            if (type == null) {
                event.budget += Math.max(0, entry.getIntValue());
                iterator.remove();
                continue;
            }
            for (int i = 0; i < entry.getIntValue(); i++) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Picks a new angle around the target offset from the swarm's current angle. The side is fixed
     * on the first sidestep and kept afterwards. For directional events a target angle outside the
     * fan flips the side, and if still outside it is clamped to the fan edge, so sidesteps never
     * leave the attack sector.
     */
    private static void startSidestep(TdData.VirtualSwarm swarm, TdData.Event event, TdTable table,
                                      double targetX, double targetZ, RandomSource random) {
        if (swarm.sidestepSign == 0) {
            swarm.sidestepSign = random.nextBoolean() ? 1 : -1;
        }
        double angle = Math.atan2(swarm.z - targetZ, swarm.x - targetX);
        double offset = (0.5 + random.nextDouble() * 0.5) * NUDGE_ANGLE;
        double chosen = angle + swarm.sidestepSign * offset;
        if (!event.direction.around()) {
            double bearing = event.direction.bearing();
            double spread = Math.toRadians(table.directionalSpread());
            if (Math.abs(angleBetween(bearing, chosen)) > spread) {
                swarm.sidestepSign = -swarm.sidestepSign;
                chosen = angle + swarm.sidestepSign * offset;
                double delta = angleBetween(bearing, chosen);
                if (Math.abs(delta) > spread) {
                    chosen = bearing + Math.copySign(spread, delta);
                }
            }
        }
        swarm.sidestepAngle = chosen;
    }

    static void startSidestepForTests(TdData.VirtualSwarm swarm, TdData.Event event, TdTable table,
                                      double targetX, double targetZ, RandomSource random) {
        startSidestep(swarm, event, table, targetX, targetZ, random);
    }

    static double sidestepSpeed(TdData.VirtualSwarm swarm) {
        return Math.max(SIDESTEP_MIN_SPEED, swarm.speed);
    }

    /**
     * Rotates the swarm around the target at its current radius, never inside the hold ring,
     * covering speed times elapsed ticks of arc. With speed 0.2, 5 ticks and radius 20, that is
     * 0.05 radians per move. On reaching the goal the angle becomes NaN, so straight movement and
     * materialization resume.
     */
    private static void sidestep(ServerLevel level, TdData.VirtualSwarm swarm,
                                 double targetX, double targetZ, double ring, int elapsedTicks) {
        double dx = swarm.x - targetX;
        double dz = swarm.z - targetZ;
        double distance = Math.max(Math.sqrt(dx * dx + dz * dz), ring);
        double current = Math.atan2(dz, dx);
        double diff = angleBetween(current, swarm.sidestepAngle);
        double maxStep = sidestepSpeed(swarm) * elapsedTicks / distance;
        double next;
        if (Math.abs(diff) <= maxStep) {
            next = swarm.sidestepAngle;
            swarm.sidestepAngle = Double.NaN;
        } else {
            next = current + Math.signum(diff) * maxStep;
        }
        swarm.x = targetX + Math.cos(next) * distance;
        swarm.z = targetZ + Math.sin(next) * distance;
        double y = groundY(level, swarm.x, swarm.z, Double.NaN);
        if (!Double.isNaN(y)) {
            swarm.y = y + (swarm.air ? AIR_ALTITUDE : 0.0);
        }
    }


    /**
     * Runs only once the event has nothing left to send. Until then it resets the far timers.
     * Afterwards it corrects the alive count toward what is tracked and discards real attackers
     * that stay outside the materialize radius for strayDiscardTicks.
     */
    private static void stragglers(ServerLevel level, TdData data, TdData.Event event,
                                   TdTable table, long gameTime) {
        LevelMobs levelMobs = existing(level);
        boolean barren = event.budget < cheapest(level, event) && event.virtual.isEmpty();
        if (!barren) {
            if (levelMobs != null) {
                levelMobs.farSince.clear();
            }
            event.noLoadedSince = -1;
            return;
        }
        int loaded = levelMobs != null ? levelMobs.mobs.size() : 0;
        // Alive is raised to the tracked count if it fell below, recomputing the cost from the
        // tracked mobs.
        if (event.alive < loaded) {
            event.alive = loaded;
            event.aliveCost = loadedCost(levelMobs);
            data.setDirty();
        }
        // Counted attackers that are not loaded are dropped from the count after
        // strayDiscardTicks, so the victory check is not held up by mobs in unloaded chunks.
        if (event.alive > loaded) {
            if (event.noLoadedSince < 0) {
                event.noLoadedSince = gameTime;
            } else if (gameTime - event.noLoadedSince >= table.strayDiscardTicks()) {
                OvergrownVegetation.LOGGER.info(
                        "TD: 読み込まれていない攻め手 {} 体を数から外した", event.alive - loaded);
                event.alive = loaded;
                event.aliveCost = loadedCost(levelMobs);
                event.noLoadedSince = -1;
                data.setDirty();
            }
        } else {
            event.noLoadedSince = -1;
        }
        if (levelMobs == null || levelMobs.mobs.isEmpty()) {
            return;
        }
        double targetX = event.target().getX() + 0.5;
        double targetZ = event.target().getZ() + 0.5;
        double materializeSq = table.materializeRadius() * table.materializeRadius();
        // Discarding fires onLeave, which removes entries from this map, so iteration runs over a
        // copy.
        for (Mob mob : List.copyOf(levelMobs.mobs.values())) {
            if (mob.isRemoved() || !mob.isAlive()) {
                continue;
            }
            double distX = mob.getX() - targetX;
            double distZ = mob.getZ() - targetZ;
            UUID id = mob.getUUID();
            if (distX * distX + distZ * distZ <= materializeSq) {
                levelMobs.farSince.remove(id);
                continue;
            }
            long farSince = levelMobs.farSince.computeIfAbsent(id, key -> gameTime);
            if (gameTime - farSince >= table.strayDiscardTicks()) {
                // Discarded mobs are removed from the alive count by onLeave but are not counted
                // as killed, since the reason is not KILLED.
                mob.discard();
            }
        }
    }


    /**
     * Ends the event as a victory, returning any unspent budget to the world if the budget came
     * from it. No virtual swarms remain at this point.
     */
    private static void victory(ServerLevel level, TdData data, TdData.Event event, long gameTime) {
        double refund = event.refundable ? Math.max(0.0, event.budget) : 0.0;
        int killed = event.killed;
        data.end(event, TdData.Outcome.VICTORY, gameTime);
        if (refund > 0.0) {
            EcosystemData.get(level.getServer()).addBiomass(refund);
        }
        afterEnd(level.getServer(), event);
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.overgrown_vegetation.td.victory", killed), false);
        OvergrownVegetation.LOGGER.info("TD: 勝ち — ターゲット {}、倒した攻め手 {}",
                event.target(), killed);
    }

    /**
     * Ends the event as a defeat, breaks the target block and spreads corruption around it.
     * Unspent budget plus virtual swarm cost is refunded when the event took world biomass.
     */
    static void defeat(ServerLevel level, TdData data, TdData.Event event) {
        long gameTime = level.getGameTime();
        TdTable table = DesignData.td();
        BlockPos target = event.target();
        double refund = event.refundable ? Math.max(0.0, event.budget) + virtualCost(event) : 0.0;
        data.end(event, TdData.Outcome.DEFEAT, gameTime);
        // The defeating marker is set only while the block is removed, and cleared in finally even
        // if removal throws.
        data.setDefeating(level.dimension(), target);
        try {
            if (level.getBlockState(target).getBlock() instanceof TargetBlock) {
                level.removeBlock(target, false);
            }
        } finally {
            data.setDefeating(null, null);
        }
        defeatBurst(level, target, table.defeatCorruptionRadius(),
                table.defeatCorruptionNoise());
        if (refund > 0.0) {
            EcosystemData.get(level.getServer()).addBiomass(refund);
        }
        afterEnd(level.getServer(), event);
        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.overgrown_vegetation.td.defeat", target.getX(), target.getY(), target.getZ()),
                false);
        level.playSound(null, target, SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 2.0f, 0.6f);
        OvergrownVegetation.LOGGER.info("TD: 負け — ターゲット {} が壊された(世界へ返したバイオマス {})",
                target, String.format("%.1f", refund));
    }

    /**
     * Ends the event with the given outcome. Only an event that was ACTIVE and refundable returns
     * budget plus virtual swarm cost, because a warning never took biomass. The message is chosen
     * by whether it was still a warning, then by abandonment.
     */
    static void cancel(MinecraftServer server, TdData data, TdData.Event event,
                       TdData.Outcome outcome, long gameTime) {
        boolean startedActive = event.state() == TdData.State.ACTIVE;
        double refund = startedActive && event.refundable
                ? Math.max(0.0, event.budget) + virtualCost(event) : 0.0;
        data.end(event, outcome, gameTime);
        if (refund > 0.0) {
            EcosystemData.get(server).addBiomass(refund);
        }
        afterEnd(server, event);
        String key = !startedActive ? "message.overgrown_vegetation.td.called_off"
                : outcome == TdData.Outcome.ABANDONED ? "message.overgrown_vegetation.td.abandoned"
                : "message.overgrown_vegetation.td.cancelled";
        server.getPlayerList().broadcastSystemMessage(
                Component.translatable(key, biomassText(refund)), false);
        OvergrownVegetation.LOGGER.info("TD: {} — ターゲット {}(世界へ返したバイオマス {})",
                outcome.key(), event.target(), String.format("%.1f", refund));
    }

    /**
     * Cleanup shared by every ending: releases the event's tagged mobs and updates the target
     * lock. It clears the siege on swarms of this event or aimed at this target, and drops all
     * tracked mobs in every dimension.
     */
    private static void afterEnd(MinecraftServer server, TdData.Event event) {
        EventMobs.releaseOrigin(server, EventMobs.Kind.TD, event.eventId());
        ServerLevel level = server.getLevel(event.dimension());
        if (level != null) {
            TargetBlockEntity.syncLock(level, event.target());
            for (Swarm swarm : SwarmManager.swarms(level)) {
                boolean ours = swarm.origin() == SwarmOrigin.TD && event.eventId().equals(swarm.eventId());
                if (ours || event.target().equals(swarm.targetBlock())) {
                    swarm.clearSiege();
                }
            }
        }
        LOADED.clear();
    }


    // Covers the corruption radius with smaller spheres on a grid, nearest first.
    static void defeatBurst(ServerLevel level, BlockPos target, int defeatCorruptionRadius, double noise) {
        if (defeatCorruptionRadius <= 0) {
            return;
        }
        int sphere = Math.min(DEFEAT_SUB_RADIUS, defeatCorruptionRadius);
        int spacing = Math.max(1, sphere);
        // Grid sphere centers lie within this radius. Radius 20 gives spheres of 8 on an 8-block
        // grid reaching 16 blocks, two steps each way. Radius 5 gives one sphere of 5 at the
        // center.
        int offsetRadius = Math.max(0, defeatCorruptionRadius - sphere + spacing / 2);
        int rings = offsetRadius / spacing;
        List<int[]> offsets = new ArrayList<>();
        for (int ox = -rings; ox <= rings; ox++) {
            for (int oy = -rings; oy <= rings; oy++) {
                for (int oz = -rings; oz <= rings; oz++) {
                    int x = ox * spacing;
                    int yOffset = oy * spacing;
                    int z = oz * spacing;
                    if (x * x + yOffset * yOffset + z * z <= offsetRadius * offsetRadius) {
                        offsets.add(new int[] {x, yOffset, z});
                    }
                }
            }
        }
        offsets.sort(Comparator.comparingInt(o -> o[0] * o[0] + o[1] * o[1] + o[2] * o[2]));
        Vec3 center = Vec3.atCenterOf(target);
        for (int[] o : offsets) {
            NoisyCorruptionBurst.deathSphere(level, center.add(o[0], o[1], o[2]), sphere,
                    noise);
        }
    }


    /**
     * Shows virtual swarms to nearby non-spectators. Each swarm within presentationRadius gets
     * spore particles, 4 to 16 by size. Sometimes a leaf-break sound comes from the nearest
     * swarm's direction, at most 12 blocks from the eye and sent only to that player.
     */
    private static void present(ServerLevel level, TdData.Event event, TdTable table) {
        if (event.virtual.isEmpty() || table.presentationRadius() <= 0.0) {
            return;
        }
        double radiusSq = table.presentationRadius() * table.presentationRadius();
        RandomSource random = level.random;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            TdData.VirtualSwarm nearest = null;
            double nearestSq = Double.MAX_VALUE;
            for (TdData.VirtualSwarm swarm : event.virtual) {
                double distSq = player.distanceToSqr(swarm.x, swarm.y, swarm.z);
                if (distSq > radiusSq) {
                    continue;
                }
                int count = Mth.clamp(swarm.size(), 4, 16);
                level.sendParticles(player, ModParticles.OVERGROWN_SPORE.get(), true,
                        swarm.x, swarm.y + 1.5, swarm.z, count, 2.5, 1.0, 2.5, 0.01);
                if (distSq < nearestSq) {
                    nearestSq = distSq;
                    nearest = swarm;
                }
            }
            if (nearest != null && random.nextFloat() < MARCH_SOUND_CHANCE) {
                Vec3 eye = player.getEyePosition();
                Vec3 offset = new Vec3(nearest.x - eye.x, nearest.y - eye.y, nearest.z - eye.z);
                double dist = offset.length();
                Vec3 sound = dist > 0.001
                        ? eye.add(offset.scale(Math.min(12.0, dist) / dist)) : eye;
                player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.AZALEA_LEAVES_BREAK), SoundSource.HOSTILE, sound.x,
                        sound.y, sound.z, 0.8f, 0.5f, random.nextLong()));
            }
        }
    }

    /**
     * Sends the horn to each player within bossBarRadius horizontally, 13 blocks toward the target
     * at the player's own height; every player gets the same seed.
     */
    private static void playHorn(ServerLevel level, BlockPos target) {
        Vec3 targetPos = Vec3.atCenterOf(target);
        double radius = DesignData.td().bossBarRadius();
        long seed = level.random.nextLong();
        for (ServerPlayer player : level.players()) {
            Vec3 playerPos = player.position();
            double horizontalDist = Math.sqrt(
                    (targetPos.x - playerPos.x) * (targetPos.x - playerPos.x) + (targetPos.z - playerPos.z) * (targetPos.z - playerPos.z));
            if (horizontalDist > radius) {
                continue;
            }
            double soundX = horizontalDist > 0.001
                    ? playerPos.x + 13.0 / horizontalDist * (targetPos.x - playerPos.x)
                    : playerPos.x;
            double soundZ = horizontalDist > 0.001
                    ? playerPos.z + 13.0 / horizontalDist * (targetPos.z - playerPos.z)
                    : playerPos.z;
            player.connection.send(new ClientboundSoundPacket(SoundEvents.RAID_HORN, SoundSource.NEUTRAL,
                    soundX, player.getY(), soundZ, 64.0f, 1.0f, seed));
        }
    }

    /**
     * Shows remaining biomass. The name is rebuilt only when the floored value changes. Progress
     * is remaining over initialTotal clamped to 0 to 1, so 125 out of 500 shows a quarter. Players
     * within bossBarRadius in 3D are added and all others removed.
     */
    private static void updateBossBar(ServerLevel level, TdData data, TdData.Event event, TdTable table) {
        ServerBossEvent bar = data.bossEvent();
        double remaining = remainingBiomass(level, event);
        long shown = (long) Math.floor(remaining + 1e-6);
        if (shown != data.shownRemaining()) {
            bar.setName(Component.translatable("event.overgrown_vegetation.td.boss",
                    biomassText(remaining)));
            data.setShownRemaining(shown);
        }
        bar.setProgress(Mth.clamp((float) (remaining / Math.max(1, event.initialTotal)), 0.0f, 1.0f));
        bar.setVisible(true);
        Vec3 targetPos = Vec3.atCenterOf(event.target());
        double radiusSq = table.bossBarRadius() * table.bossBarRadius();
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(targetPos) <= radiusSq) {
                near.add(player);
                if (!bar.getPlayers().contains(player)) {
                    bar.addPlayer(player);
                }
            }
        }
        for (ServerPlayer player : List.copyOf(bar.getPlayers())) {
            if (!near.contains(player)) {
                bar.removePlayer(player);
            }
        }
    }


    /**
     * Tracks a joining mob only if it is persistent and tagged for the active event in the event's
     * dimension. Ground and role-less pathfinding mobs get the assault goal. Re-joining replaces
     * the entry by UUID.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (!mob.isPersistenceRequired() || EventMobs.taggedAt(mob, EventMobs.Kind.TD) < 0L) {
            return;
        }
        TdData.Event active = TdData.get(level.getServer()).active();
        if (active == null || !active.dimension().equals(level.dimension())
                || !EventMobs.has(mob, EventMobs.Kind.TD, active.eventId())) {
            return;
        }
        forLevel(level).mobs.put(mob.getUUID(), mob);
        SwarmRole role = SwarmRole.of(mob);
        if ((role == null || role.isGround()) && mob instanceof PathfinderMob pathfinder) {
            TdAssaultGoal.install(pathfinder);
        }
    }

    /**
     * Always untracks the mob, but only destroying removals change the counts, so chunk unloads
     * keep a mob counted. An untracked mob still counts if it is persistent and tagged for the
     * active event.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        LevelMobs levelMobs = existing(level);
        boolean tracked = false;
        if (levelMobs != null) {
            // Removes only if the entry is this exact mob instance, so a newer instance with the
            // same UUID stays tracked.
            tracked = levelMobs.mobs.remove(mob.getUUID(), mob);
            levelMobs.farSince.remove(mob.getUUID());
        }
        Entity.RemovalReason reason = mob.getRemovalReason();
        if (reason == null || !reason.shouldDestroy()) {
            return;
        }
        if (!tracked && (!mob.isPersistenceRequired() || EventMobs.taggedAt(mob, EventMobs.Kind.TD) < 0L)) {
            return;
        }
        TdData data = TdData.get(level.getServer());
        TdData.Event active = data.active();
        if (active == null) {
            return;
        }
        if (!tracked && !EventMobs.has(mob, EventMobs.Kind.TD, active.eventId())) {
            return;
        }
        // Alive never goes below zero, and cost resets to zero when alive reaches zero, so
        // rounding or untracked removals cannot leave leftover cost.
        active.alive = Math.max(0, active.alive - 1);
        active.aliveCost = active.alive > 0
                ? Math.max(0.0, active.aliveCost - MobStats.tdCost(mob.getType())) : 0.0;
        if (reason == Entity.RemovalReason.KILLED) {
            active.killed++;
        }
        data.setDirty();
    }

    // Points a swarm belonging to the active event at its target.
    static void applySiege(Swarm swarm, @Nullable Mob mob) {
        // Swarms already aimed at the active target, or in another dimension, are left alone.
        ServerLevel level = swarm.level();
        if (level == null) {
            return;
        }
        TdData.Event active = TdData.get(level.getServer()).active();
        if (active == null || !active.dimension().equals(level.dimension())
                || active.target().equals(swarm.targetBlock())) {
            return;
        }
        String eventId = active.eventId();
        // A swarm belongs to the event by origin and id. Otherwise a new member's event tag
        // decides, or, on rebuild, any member's tag.
        boolean ours = swarm.origin() == SwarmOrigin.TD && eventId.equals(swarm.eventId());
        if (!ours) {
            if (mob != null) {
                ours = EventMobs.has(mob, EventMobs.Kind.TD, eventId);
            } else {
                for (Mob member : swarm.members()) {
                    if (EventMobs.has(member, EventMobs.Kind.TD, eventId)) {
                        ours = true;
                        break;
                    }
                }
            }
        }
        if (ours) {
            swarm.setSiege(active.target());
        }
    }

    /**
     * 3D distance from the point, ignoring spectators.
     */
    static boolean hasPlayerWithin(ServerLevel level, Vec3 center, double radius) {
        double radiusSq = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.distanceToSqr(center) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * A radius of zero turns player-triggered materialization off.
     */
    private static boolean playerNear(ServerLevel level, double x, double y, double z, double radiusSq) {
        if (radiusSq <= 0.0) {
            return false;
        }
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.distanceToSqr(x, y, z) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ground height at a column. The fallback is returned when the chunk is not loaded. Otherwise
     * it prefers the tree-aware spawn surface and then the heightmap that ignores leaves, plus
     * one.
     */
    private static double groundY(ServerLevel level, double x, double z, double fallback) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        LevelChunk chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) {
            return fallback;
        }
        BlockPos surface = TreeCanopyGroundFinder.findSpawnSurface(level, bx, bz);
        return surface != null ? (double) surface.getY()
                : chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15) + 1;
    }

    @Nullable
    private static LevelMobs existing(ServerLevel level) {
        LevelMobs levelMobs = LOADED.get(level.dimension());
        return levelMobs != null && levelMobs.level == level ? levelMobs : null;
    }

    /**
     * Creates or replaces the entry when none exists or it belongs to an older instance of the
     * level.
     */
    private static LevelMobs forLevel(ServerLevel level) {
        LevelMobs levelMobs = LOADED.get(level.dimension());
        if (levelMobs == null || levelMobs.level != level) {
            levelMobs = new LevelMobs(level);
            LOADED.put(level.dimension(), levelMobs);
        }
        return levelMobs;
    }

    /**
     * Number of attackers tracked in this level right now, which is what the concurrency cap is
     * measured against.
     */
    public static int loadedAttackers(ServerLevel level) {
        LevelMobs levelMobs = existing(level);
        return levelMobs != null ? levelMobs.mobs.size() : 0;
    }

    /**
     * Sum of the member costs of tracked attackers, used when stragglers resets the alive cost.
     */
    private static double loadedCost(@Nullable LevelMobs levelMobs) {
        double total = 0.0;
        if (levelMobs != null) {
            for (Mob mob : levelMobs.mobs.values()) {
                total += MobStats.tdCost(mob.getType());
            }
        }
        return total;
    }

    public static void setIgnorePlayersForTests(boolean ignorePlayersForTests) {
        TdTicker.ignorePlayersForTests = ignorePlayersForTests;
    }

    /**
     * Drops the level's entry only if it belongs to this instance, leaving a newer instance's
     * entry intact.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            LevelMobs levelMobs = LOADED.get(level.dimension());
            if (levelMobs != null && levelMobs.level == level) {
                LOADED.remove(level.dimension());
            }
        }
    }

    /**
     * Static state outlives the server, so it is reset here to keep a later server start in the
     * same process from seeing old mobs or the test switch.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LOADED.clear();
        ignorePlayersForTests = false;
    }
}
