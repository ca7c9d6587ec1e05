package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.defense.RepellentLamps;
import com.veltera.overgrownvegetation.entity.InvaderNavigation;
import com.veltera.overgrownvegetation.entity.VelophyllGroundSporeGoal;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Runs one swarm's think tick: vanguard election, despawn, mode transitions, envelope,
 * formation, target handback, pacing, spreading and remnant merging.
 */
final class SwarmController {

    /** The slowdown modifier {@link #pace} puts on the vanguard. */
    static final ResourceLocation PACE_ID =
            OvergrownVegetation.id("swarm_pace");

    // ---- Vanguard election ----

    /** Ground rank: role order, then arbora first, then slot and UUID. */
    private static final Comparator<Swarm.Member> GROUND_RANK = Comparator
            .comparingInt((Swarm.Member member) -> member.role.order)
            .thenComparingInt(member -> SwarmRole.isArbora(member.mob.getType()) ? 0 : 1)
            .thenComparingInt(member -> member.slot)
            .thenComparing(member -> member.mob.getUUID());

    /** Air rank: slot, then UUID. */
    private static final Comparator<Swarm.Member> AIR_RANK = Comparator
            .comparingInt((Swarm.Member member) -> member.slot)
            .thenComparing(member -> member.mob.getUUID());

    /**
     * Order in which ground followers get their formation spots.
     */
    private static final Comparator<Swarm.Member> FORMATION_ORDER = Comparator
            .comparingInt((Swarm.Member member) -> member.role.order)
            .thenComparingInt(member -> member.slot)
            .thenComparing(member -> member.mob.getUUID());

    // ---- Siege envelope & breach ----

    /** Keeps siege envelope caps a hair under three blocks. */
    private static final float SIEGE_ENVELOPE_EPSILON = 0.01F;

    /** Clear space between formation rows. */
    private static final double ROW_GAP = 0.5;

    /** Extra reach height the vanguard keeps once the siege has arrived. */
    private static final double ARRIVED_HEIGHT_SLACK = 1.0;

    /** Extra horizontal reach, beyond the block ring radius, for a vanguard not yet arrived. */
    private static final double VANGUARD_BLOCK_SLACK = 2.0;

    /** Speed-match tolerance: smaller pace changes are ignored to avoid churning the modifier. */
    private static final double PACE_EPSILON = 0.005;

    /** Minimum horizontal distance at which an air vanguard counts as having reached its destination. */
    private static final double AIR_REACH = 16.0;

    /** Within this horizontal distance an air vanguard that has flown past its destination counts as arrived. */
    private static final double AIR_PASS_REACH = 32.0;

    private SwarmController() {}

    static void think(Swarm swarm, long now) {
        SwarmTable table = Swarm.table();
        ServerLevel level = swarm.level();
        prune(swarm, level);
        if (swarm.isEmpty()) {
            return;
        }

        List<Swarm.Member> active = new ArrayList<>(swarm.members.size());
        for (Swarm.Member member : swarm.members.values()) {
            member.active = member.mob.isAlive() && level.isPositionEntityTicking(member.mob.blockPosition());
            if (member.active) {
                active.add(member);
            }
        }

        elect(swarm, active, now, table);

        // The first think after (re)building fires the rebuilt event once.
        if (!swarm.firstThinkDone) {
            swarm.firstThinkDone = true;
            SwarmManager.fireRebuilt(swarm);
        }

        // Despawn runs after the election, so the rebuilt event has already fired. If any mob was
        // discarded, the rest of this think is skipped and the next prune drops those mobs without
        // counting departures.
        if (despawn(swarm)) {
            return;
        }
        Mob vanguard = swarm.vanguard;
        // Without a vanguard or any active member, nothing past this point runs, apart from
        // clearing dirty.
        if (vanguard == null || active.isEmpty()) {
            swarm.dirty = false;
            return;
        }

        SwarmTargeting.think(swarm, active, vanguard, now);
        updateMode(swarm, active, vanguard, now, table);
        // Order matters on the ground: formation reads the envelope width, and the trail is
        // recorded from the vanguard before followers are placed along it.
        if (swarm.kind() == Swarm.Kind.GROUND) {
            envelope(swarm, active, vanguard, table);
            trackVanguard(swarm, vanguard, now);
            SwarmPaths.recordTrail(swarm);
            formation(swarm, active, vanguard, table);
        } else {
            airFormation(swarm, active, vanguard);
        }
        // Target handback must come before laggards and pace, which read handed, blockEngaged and
        // vanguardEngaged as set here.
        handTargets(swarm, active, vanguard, now, table);
        if (swarm.kind() == Swarm.Kind.GROUND) {
            laggards(swarm, active, vanguard, table);
            pace(swarm, active, vanguard);
        }
        if (swarm.mode == Swarm.Mode.WANDER) {
            wander(swarm, vanguard, table);
        }
        if (swarm.mode == Swarm.Mode.SPREAD) {
            tickSpread(swarm, active, now, table);
        }
        remnants(swarm, active, now, table);
        writePeak(swarm);
        swarm.dirty = false;
    }

    // ---- Registry upkeep & despawn ----

    /**
     * Drops removed and detached members. A member that vanished without being killed or
     * discarded (no removal reason, or unloaded to its chunk) is noted as a departure.
     */
    private static void prune(Swarm swarm, ServerLevel level) {
        // Iterates a copy because members are removed from the map inside the loop.
        for (Swarm.Member member : List.copyOf(swarm.members.values())) {
            Mob mob = member.mob;
            // A member counts as detached when it is removed or when the level maps its UUID to a
            // different instance, so a stale Mob object is dropped even if another copy of the
            // entity is loaded.
            boolean detached = mob.isRemoved() || level.getEntity(mob.getUUID()) != mob;
            SwarmMembership membership = OvAttach.getExistingData(mob, ModAttachments.SWARM).orElse(null);
            boolean stillMine = membership != null && swarm.id().equals(membership.id());
            if (!detached && stillMine) {
                continue;
            }
            swarm.members.remove(mob);
            // Only a silent disappearance (no removal reason, or unloaded with its chunk) is a
            // departure; killed or discarded members are just dropped.
            if (detached && (mob.getRemovalReason() == null
                    || mob.getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK)) {
                swarm.noteDeparture(mob.getUUID(), level.getGameTime());
            }
            if (swarm.vanguard == mob) {
                swarm.vanguard = null;
            }
            // A mob still in the level that left the swarm loses its pace modifier.
            if (!detached) {
                removePace(mob);
            }
        }
    }

    private static void elect(Swarm swarm, List<Swarm.Member> active, long now, SwarmTable table) {
        Comparator<Swarm.Member> rank  = swarm.kind() == Swarm.Kind.AIR ? AIR_RANK : GROUND_RANK;
        Swarm.Member best = null;
        for (Swarm.Member member : active) {
            if (best == null || rank.compare(member, best) < 0) {
                best = member;
            }
        }
        // An incumbent is kept while it stays active, unless a FRONT can take over from another
        // role or a better-ranked member appears during the settle window.
        Swarm.Member current = swarm.vanguard != null ? swarm.members.get(swarm.vanguard) : null;
        boolean settling = now - swarm.createdTick < table.settleWindowTicks();
        // On the ground a FRONT takes the lead from a vanguard of any other role.
        boolean decapitated = swarm.kind() == Swarm.Kind.GROUND
                && current != null && current.role != SwarmRole.FRONT
                && best != null && best.role == SwarmRole.FRONT;
        // While the swarm settles, a better-ranked member takes over.
        boolean floatedFront = settling && current != null && best != null && best != current
                && rank.compare(best, current) < 0;
        if (current != null && current.active && !decapitated && !floatedFront) {
            return; // incumbent is fine
        }
        // With no active members best is null, and handing over to null clears the vanguard.
        handOver(swarm, best != null ? best.mob : null, now);
    }

    /**
     * Hands the lead to the given mob; on the ground the current leg's path is copied over for it.
     */
    static void handOver(Swarm swarm, @Nullable Mob vanguard, long electedTick) {
        Mob previous = swarm.vanguard;
        if (vanguard == previous) {
            return;
        }
        if (swarm.kind() == Swarm.Kind.GROUND && vanguard != null) {
            Path leg = swarm.currentLeg;
            // The current leg is copied for the new vanguard only while it is live and has nodes.
            // Otherwise the new vanguard starts without a handed-over path.
            swarm.handOverPath = leg != null && !leg.isDone() && leg.getNodeCount() > 0
                    ? SwarmPaths.copyPath(leg, vanguard)
                    : null;
            swarm.handOverEnvelope  = swarm.legEnvelope;
            swarm.handOverCorridorOffset = swarm.legCorridorOffset;
            swarm.handOverWater = swarm.currentLegWater;
            SwarmPaths.flushLeg(swarm);
            // Drop the part of the trail recorded past the new vanguard's position.
            if (!swarm.trail.isEmpty()) {
                swarm.trail.truncateAfter(swarm.trail.nearestSeq(vanguard.position()));
            }
            // The new vanguard no longer holds a follower's place in the formation.
            Swarm.Member member = swarm.members.get(vanguard);
            if (member != null) {
                member.cursor = -1L;
                member.formationIndex = -1;
                member.formationPoint = null;
                member.lagging = false;
            }
        }
        swarm.currentLeg       = null;
        swarm.legRoot = null;
        swarm.legRecorded  = 0;
        // The new lead starts without the old lead's repath backoff.
        swarm.legBackoffUntil  = 0;
        swarm.legFailures  = 0;
        // Navigation is stopped only on a previous vanguard still in the level and still a member.
        // Its pace modifier is removed even when it has left.
        if (previous != null && !previous.isRemoved() && swarm.members.containsKey(previous)) {
            previous.getNavigation().stop();
        }
        if (previous != null) {
            removePace(previous);
        }
        swarm.vanguard         = vanguard;
        swarm.electedTick      = electedTick;
        // Restarting the move stamp here keeps the jump between two mobs' positions from counting
        // as vanguard movement in trackVanguard.
        swarm.lastVanguardPos  = vanguard != null ? vanguard.position() : null;
        swarm.lastVanguardMoveTick = electedTick;
    }

    /**
     * Discards a despawning swarm's non-persistent members once every member has a nearest
     * player beyond the despawn range.
     */
    private static boolean despawn(Swarm swarm) {
        if (!swarm.origin().despawns()) {
            return false;
        }
        ServerLevel level = swarm.level();
        double range = OvergrownVegetationConfig.COMMON.invaderDespawnRange.get();
        double rangeSq = range * range;
        for (Swarm.Member member : swarm.members.values()) {
            // A negative distance finds the nearest player at any range. A member with no player
            // at all blocks the despawn, as does any member within range.
            Player nearest = level.getNearestPlayer(member.mob, -1.0);
            if (nearest == null || nearest.distanceToSqr(member.mob) <= rangeSq) {
                return false;
            }
        }
        // Members that require persistence stay in the swarm. If every member is persistent,
        // nothing is removed and the think continues.
        boolean removedAny = false;
        for (Mob mob : List.copyOf(swarm.members.keySet())) {
            if (mob.isRemoved() || mob.isPersistenceRequired() || mob.requiresCustomPersistence()) {
                continue;
            }
            mob.discard();
            removedAny = true;
        }
        return removedAny;
    }

    // ---- Mode transitions ----

    /**
     * SIEGE and BREACH fall back once the target block is gone; SPREAD and an idle swarm switch
     * to HUNT when a target appears; HUNT falls back to WANDER when the target is lost. An idle
     * swarm counts its idle ticks and starts a SPREAD once they reach the rolled cadence.
     */
    private static void updateMode(Swarm swarm, List<Swarm.Member> active, Mob vanguard, long now, SwarmTable table) {
        switch (swarm.mode) {
            case SIEGE, BREACH -> {
                if (swarm.targetBlock == null) {
                    swarm.mode = swarm.target != null ? Swarm.Mode.HUNT : Swarm.Mode.WANDER;
                }
            }
            case SPREAD -> {
                if (swarm.target != null) {
                    endSpread(swarm, table);
                    swarm.mode = Swarm.Mode.HUNT;
                }
            }
            case HUNT -> {
                if (swarm.target == null) {
                    swarm.mode           = Swarm.Mode.WANDER;
                    swarm.destination = null;
                    swarm.headings = List.of();
                    swarm.wanderFailedLegs = 0;
                }
            }
            default -> {
                if (swarm.target != null) {
                    swarm.mode     = Swarm.Mode.HUNT;
                    swarm.idleTicks = 0;
                } else {
                    // Each think adds one think interval, so idleTicks stays in ticks regardless
                    // of how often think runs.
                    swarm.idleTicks += table.thinkIntervalTicks();
                    // A negative cadence means none has been rolled since the swarm was built.
                    if (swarm.nextSpreadIdleTicks < 0) {
                        // No cadence rolled yet.
                        swarm.nextSpreadIdleTicks = rollSpreadCadence(swarm, table);
                    }
                    if (swarm.idleTicks >= swarm.nextSpreadIdleTicks && canStartSpread(swarm, vanguard)) {
                        startSpread(swarm, active, vanguard, now);
                    }
                }
            }
        }
    }

    /**
     * The idle count a spread waits for next: drawn at random from the table's cadence range.
     */
    private static int rollSpreadCadence(Swarm swarm, SwarmTable table) {
        int min = table.spreadCadenceMinTicks();
        int max = table.spreadCadenceMaxTicks();
        // Inclusive range, e.g. min 200 and max 400 draws 200..400. When max is not above min the
        // result is always min.
        return min + (max > min ? swarm.level().random.nextInt(max - min + 1) : 0);
    }

    // ---- Envelope ----

    /**
     * Derives the leg envelope from the largest FRONT/SUPPORT ground member (the vanguard if
     * there is none), capped during a siege. Climbing needs every ground member to be a climber.
     */
    private static void envelope(Swarm swarm, List<Swarm.Member> active, Mob vanguard, SwarmTable table) {
        float width = 0f;
        float height = 0f;
        boolean climbOnly = true;
        for (Swarm.Member member : active) {
            if (!member.role.isGround()) {
                continue;
            }
            // climbOnly starts true, so it stays true when no ground member is active.
            climbOnly &= SwarmRole.canClimb(member.mob.getType());
            // Only FRONT and SUPPORT bodies size the envelope.
            if (member.role == SwarmRole.FRONT || member.role == SwarmRole.SUPPORT) {
                width = Math.max(width, member.mob.getBbWidth());
                height = Math.max(height, member.mob.getBbHeight());
            }
        }
        // No active FRONT or SUPPORT ground member: the vanguard's own box sizes the envelope.
        if (width <= 0) {
            width = vanguard.getBbWidth();
            height = vanguard.getBbHeight();
        }
        height = (float) Math.min(height, table.envelopeMaxHeight());
        if (swarm.mode == Swarm.Mode.SIEGE || swarm.mode == Swarm.Mode.BREACH) {
            // Kept just under three, so a siege envelope never reaches a three-block size.
            float cap = 2.99F;
            width   = Math.min(width, cap);
            height = Math.min(height, cap);
        }
        boolean siegeDisciplined = swarm.mode == Swarm.Mode.SIEGE || swarm.mode == Swarm.Mode.BREACH;
        // Climbing is allowed while hunting, or during a siege by a climbing swarm.
        boolean canClimb = climbOnly && (swarm.mode == Swarm.Mode.HUNT || siegeDisciplined && swarm.climber);
        // Crawling only for a climbing siege swarm whose envelope is under a block wide.
        boolean crawls = canClimb && siegeDisciplined && swarm.climber
                && Mth.floor(width + 1f) == 1;
        // Crawling example: width 0.6 gives floor(1.6) = 1 and crawls, while width 1.0 gives
        // floor(2.0) = 2 and does not.
        swarm.envelope = new InvaderNavigation.Envelope(width, height, canClimb, crawls);
    }

    // ---- Vanguard tracking ----

    /**
     * Stamps the vanguard's position and the tick whenever it has moved at least a block.
     */
    private static void trackVanguard(Swarm swarm, Mob vanguard, long now) {
        Vec3 position = vanguard.position();
        // A one-block threshold (squared distance 1.0) means small shuffles do not refresh
        // lastVanguardMoveTick.
        if (swarm.lastVanguardPos == null || swarm.lastVanguardPos.distanceToSqr(position) >= 1.0) {
            swarm.lastVanguardPos  = position;
            swarm.lastVanguardMoveTick = now;
        }
    }

    // ---- Formation ----

    /**
     * Assigns ground followers spots behind the vanguard along the trail: rows of a centre spot,
     * with side lanes filled where the follower fits.
     */
    private static void formation(Swarm swarm, List<Swarm.Member> active, Mob vanguard, SwarmTable table) {
        List<Swarm.Member> ground = new ArrayList<>(active.size());
        for (Swarm.Member member : active) {
            if (member.mob == vanguard || !member.role.isGround()) {
                if (member.mob == vanguard) {
                    member.formationIndex = -1;
                    member.formationPoint = null;
                    member.formationSeq = -1;
                    member.lagging = false;
                }
                continue;
            }
            ground.add(member);
        }
        ground.sort(FORMATION_ORDER);

        Trail trail = swarm.trail;
        float radians   = vanguard.getYRot() * Mth.DEG_TO_RAD;
        Vec3 heading = new Vec3(Mth.sin(radians), 0.0, -Mth.cos(radians)); // points behind the vanguard
        double columnSpacing = table.formationSpacing();
        int lanes  = table.lanes();
        double laneSpread   = table.laneOffset();

        // Each row sits behind the previous one by the spacing, or further when the bodies are wide.
        double rowDepth    = 0;
        double vanguardWidth    = vanguard.getBbWidth();
        double anchorWidth = swarm.envelope != null ? swarm.envelope.width() : vanguard.getBbWidth();
        double prevWidth   = 0;
        // Starting at lanes means the first follower cannot take a side lane and opens the first
        // row.
        int slot   = lanes;
        Trail.Anchor anchor = null;
        int index  = 0;
        for (Swarm.Member member : ground) {
            double width = member.mob.getBbWidth();
            boolean assigned = false;
            // The slot advances even when a lane does not fit, so a rejected lane stays skipped
            // for later followers in the same row. Each row offers lanes - 1 side spots.
            while (anchor != null && slot < lanes && !assigned) {
                double lateral = laneLateral(slot++, laneSpread);
                Vec3 side   = new Vec3(-anchor.tangent().z, 0.0, anchor.tangent().x);
                Vec3 point  = anchor.pos().add(side.scale(lateral));
                if (laneFits(swarm, member.mob, anchor.pos(), point, anchorWidth, Math.abs(lateral))) {
                    assign(member, anchor, point, true, rowDepth);
                    prevWidth = Math.max(prevWidth, width);
                    assigned  = true;
                }
            }
            if (!assigned) {
                // Row depth example: spacing 1.5, vanguard width 1.4, follower width 0.6 gives
                // max(1.5, (1.4 + 0.6) / 2 + 0.5) = 1.5 behind the vanguard. Later rows use the
                // widest body of the previous row.
                rowDepth += Math.max(columnSpacing, ((anchor == null ? vanguardWidth : prevWidth) + width) * 0.5 + ROW_GAP);
                anchor    = trail.behindNewest(rowDepth, heading);
                prevWidth = width;
                // The follower just placed takes the row's centre spot, so side lanes start at
                // slot 1.
                slot      = 1;
                assign(member, anchor, anchor.pos(), false, rowDepth);
            }
            member.formationIndex = index++;
        }
    }

    /**
     * Alternating right/left lanes hugging the column line: 1 = +offset, 2 = -offset, …
     */
    private static double laneLateral(int slot, double offset) {
        // Examples: slot 1 gives +offset, 2 gives -offset, 3 gives +2 * offset, 4 gives -2 *
        // offset.
        int ring = (slot + 1) / 2;
        double sign = slot % 2 == 1 ? 1.0 : -1.0;
        return sign * ring * offset;
    }

    /**
     * Records a member's formation spot: the trail seq, the point, whether it is a side lane and
     * the row depth.
     */
    private static void assign(Swarm.Member member, Trail.Anchor anchor, Vec3 point, boolean lane, double depth) {
        member.formationSeq  = anchor.seq();
        member.formationPoint = point;
        member.inLane  = lane;
        member.rowDepth = depth;
    }

    /**
     * A side spot fits when the follower stays inside the anchor width at that offset; otherwise
     * its chunk must be loaded, the body must fit there and halfway from the anchor, there must
     * be ground just below, and the spot must be outside any lamp.
     */
    private static boolean laneFits(Swarm swarm, Mob mob, Vec3 from, Vec3 to, double width, double lateral) {
        // Fast path: the follower's box stays inside the anchor envelope at this offset. Example:
        // envelope 3.0 at lateral 0.75 leaves 3.0 - 1.5 = 1.5, so a body up to 1.5 wide fits
        // without any world checks.
        if (mob.getBbWidth() <= width - 2.0 * lateral) {
            return true;
        }
        ServerLevel level = swarm.level();
        // Block coordinates shifted right by 4 give the chunk coordinates.
        if (level.getChunkSource().getChunkNow(Mth.floor(to.x) >> 4, Mth.floor(to.z) >> 4) == null) {
            return false; // unloaded: unknown ground is not free ground
        }
        // 0.05 margin so merely touching boxes don't count as collisions.
        AABB hull = mob.getDimensions(mob.getPose()).makeBoundingBox(to).deflate(0.05);
        if (!level.noCollision(mob, hull)) {
            return false;
        }
        // The halfway point between anchor and spot must be clear too.
        if (!level.noCollision(mob, mob.getDimensions(mob.getPose()).makeBoundingBox(from.lerp(to, 0.5)).deflate(0.05))) {
            return false;
        }
        // Probes a 1.2-high slab just under the footprint. If it has no collision, there is
        // nothing to stand on.
        if (level.noCollision(new AABB(hull.minX, hull.minY - 1.2, hull.minZ,
                hull.maxX, hull.minY - 0.001, hull.maxZ))) {
            return false; // no ground under the footprint
        }
        return !insideLamp(level, to);
    }

    /**
     * Air formation: every active member but the vanguard gets an index in air rank order.
     */
    private static void airFormation(Swarm swarm, List<Swarm.Member> active, Mob vanguard) {
        List<Swarm.Member> air = new ArrayList<>(active.size());
        for (Swarm.Member member : swarm.members.values()) {
            // Inactive members are reset too, so none keeps a stale index.
            member.airIndex = -1;
        }
        for (Swarm.Member member : active) {
            if (member.mob != vanguard) {
                air.add(member);
            }
        }
        air.sort(AIR_RANK);
        for (int i = 0; i < air.size(); i++) {
            air.get(i).airIndex = i;
        }
    }

    // ---- Target handback ----

    /**
     * Hands each non-SUPPORT member its target: a still-valid local target, else the swarm's
     * target when it is within the member's role reach. FRONT members in engage range of a target
     * share a ring around it; once the vanguard is at the siege block, the FRONTs near it share a
     * ring around the block.
     */
    private static void handTargets(Swarm swarm, List<Swarm.Member> active, Mob vanguard, long now, SwarmTable table) {
        // A dead swarm target is treated as no shared target.
        LivingEntity shared = swarm.target != null && swarm.target.isAlive() ? swarm.target : null;
        for (Swarm.Member member : active) {
            Mob mob = member.mob;
            LivingEntity handed = null;
            if (member.role != SwarmRole.SUPPORT) {
                LivingEntity local = member.localTarget;
                if (local != null && (now >= member.localUntil || !local.isAlive()
                        || !SwarmTargeting.withinRole(member, local, table.clearMargin()))) {
                    member.localTarget = local = null;
                }
                if (local != null) {
                    handed = local;
                } else if (shared != null) {
                    // A member already on the shared target gets the clear margin as slack, so it
                    // does not drop the target right at the edge of its reach. Switching onto it
                    // needs strict reach.
                    boolean own = mob.getTarget() == shared;
                    // A ranged scout only switches onto the shared target with a clear line of sight.
                    if (SwarmTargeting.withinRole(member, shared, own ? table.clearMargin() : 0.0)
                            && (own || member.role != SwarmRole.RANGED_SCOUT || mob.hasLineOfSight(shared))) {
                        handed = shared;
                    }
                }
            }
            member.handed = handed;
            // setTarget is called only on a change, so an unchanged target is not reset every
            // think.
            if (mob.getTarget() != handed) {
                mob.setTarget(handed);
            }
        }

        // --- Engage rings ---
        Map<LivingEntity, List<Swarm.Member>> reached = new IdentityHashMap<>();
        List<Swarm.Member> nearBlock = new ArrayList<>();
        double engageDist = table.engageRadius() + table.clearMargin();
        BlockPos siegePos = siegeBlock(swarm);
        Vec3 blockCentre = siegePos != null ? Vec3.atBottomCenterOf(siegePos) : null;
        // vanguardAtBlock reads swarm.siegeArrived before the next line overwrites it, so it sees
        // last think's result and applies the looser arrival test (height slack, engage ring) to a
        // vanguard that had already arrived.
        boolean arrived = siegePos != null && vanguardAtBlock(swarm, vanguard, siegePos, blockCentre, engageDist, now);
        // siegeArrived is only ever true in SIEGE. BREACH always passes vanguardAtBlock but never
        // sets it.
        swarm.siegeArrived = arrived && swarm.mode == Swarm.Mode.SIEGE;
        for (Swarm.Member member : active) {
            // Whether the member was already on the block ring last think.
            boolean blocked = member.blockEngaged;
            member.engageIndex   = 0;
            member.engageCount   = 0;
            member.blockEngaged = false;
            if (member.role != SwarmRole.FRONT) {
                continue;
            }
            boolean shielder = SwarmRole.isShielder(member.mob.getType());
            if (member.handed != null && !shielder
                    && member.mob.distanceToSqr(member.handed) <= engageDist * engageDist) {
                reached.computeIfAbsent(member.handed, t -> new ArrayList<>()).add(member);
            } else if (arrived && member.handed == null) {
                // A member already on the block ring last think uses the wider engage distance, so
                // it does not flicker on and off at the edge.
                double ring = blocked ? engageDist : table.engageRadius();
                // While arrived, the vanguard always joins the block ring, whatever its distance.
                if (member.mob == vanguard || (member.mob.position().distanceToSqr(blockCentre) <= ring * ring
                        && (!swarm.climber || Swarm.canReachBlock(member.mob, siegePos)
                                || clearToBlock(swarm.level(), member.mob, siegePos)))) {
                    nearBlock.add(member);
                }
            }
        }
        for (Map.Entry<LivingEntity, List<Swarm.Member>> entry : reached.entrySet()) {
            LivingEntity target = entry.getKey();
            List<Swarm.Member> ringers = entry.getValue();
            ringers.sort(AIR_RANK);
            double base = Double.NaN;
            // Reusing the base angle of an existing ring keeps members in their places as the ring
            // changes size. NaN marks that no ring exists yet.
            for (Swarm.Member member : ringers) {
                // Keep the base angle of a ring already formed around this target.
                if (member.ringTarget == target) {
                    base = member.engageBaseAngle;
                    break;
                }
            }
            // The first base angle points from the target toward the ringers' centroid, so members
            // spread from the side they came from.
            if (Double.isNaN(base)) {
                Vec3 centre = centroid(ringers);
                base = Math.atan2(centre.z - target.getZ(), centre.x - target.getX());
            }
            for (int i = 0; i < ringers.size(); i++) {
                Swarm.Member member = ringers.get(i);
                member.engageIndex  = i;
                member.engageCount  = ringers.size();
                member.engageBaseAngle = base;
                member.ringTarget  = target;
            }
        }
        // The block ring, based on the vanguard's bearing from the block.
        if (!nearBlock.isEmpty() && siegePos != null) {
            nearBlock.sort(AIR_RANK);
            double base = Math.atan2(vanguard.getZ() - (siegePos.getZ() + 0.5), vanguard.getX() - (siegePos.getX() + 0.5));
            for (int i = 0; i < nearBlock.size(); i++) {
                Swarm.Member member = nearBlock.get(i);
                member.blockEngaged = true;
                member.engageIndex   = i;
                member.engageCount   = nearBlock.size();
                member.engageBaseAngle  = base;
            }
        }
        // Members not on a target ring lose their ring target.
        for (Swarm.Member member : active) {
            // Block-ring members and unringed members forget their ring target, so a later target
            // ring computes a fresh base angle.
            if (member.engageCount == 0 || member.blockEngaged) {
                member.ringTarget = null;
            }
        }

        Swarm.Member leadSlot = swarm.members.get(vanguard);
        // vanguardEngaged is what lets pace skip slowing the vanguard.
        swarm.vanguardEngaged = leadSlot != null && leadSlot.role == SwarmRole.FRONT
                && (leadSlot.handed != null && vanguard.distanceToSqr(leadSlot.handed) <= engageDist * engageDist
                        || leadSlot.blockEngaged);
    }

    /**
     * The block a siege works on: the breach spot during BREACH when one is set, else the target
     * block; null outside SIEGE and BREACH.
     */
    @Nullable
    private static BlockPos siegeBlock(Swarm swarm) {
        if ((swarm.mode != Swarm.Mode.SIEGE && swarm.mode != Swarm.Mode.BREACH) || swarm.targetBlock == null) {
            return null;
        }
        return swarm.mode == Swarm.Mode.BREACH && swarm.breachPos != null
                ? swarm.breachPos
                : swarm.targetBlock;
    }

    /**
     * Whether the vanguard counts as at the siege block: always during BREACH; otherwise after the
     * arrival hold, within reach height and ring distance (more lenient once arrived), and, for a
     * climbing swarm, able to reach or see the block.
     */
    private static boolean vanguardAtBlock(Swarm swarm, Mob vanguard, BlockPos block, Vec3 blockCentre, double engageDist, long now) {
        if (swarm.mode == Swarm.Mode.BREACH) {
            return true;
        }
        // During the arrival hold the vanguard never counts as arrived.
        if (now < swarm.siegeArrivalHoldUntil) {
            return false;
        }
        if (!Swarm.withinBlockReachHeight(vanguard, block, swarm.siegeArrived ? ARRIVED_HEIGHT_SLACK : 0.0)) {
            return false;
        }
        double ring = swarm.siegeArrived
                ? engageDist
                : Swarm.blockRingRadius(vanguard) + VANGUARD_BLOCK_SLACK;
        if (vanguard.position().distanceToSqr(blockCentre) > ring * ring) {
            return false;
        }
        return !swarm.climber || Swarm.canReachBlock(vanguard, block)
                || clearToBlock(swarm.level(), vanguard, block);
    }

    /**
     * Whether a ray from the member's mid-height to the block's centre hits nothing or the block
     * itself.
     */
    private static boolean clearToBlock(ServerLevel level, Mob member, BlockPos block) {
        Vec3 eye = member.position().add(0.0, member.getBbHeight() * 0.5, 0.0);
        BlockHitResult hit = level.clip(new ClipContext(
                eye,
                Vec3.atCenterOf(block),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                member));
        // Fluids are ignored. A ray that hits some other collider first means the block is out of
        // view.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(block);
    }

    /**
     * Horizontal centroid of the members.
     */
    private static Vec3 centroid(List<Swarm.Member> members) {
        double x = 0.0;
        double z = 0.0;
        for (Swarm.Member member : members) {
            x += member.mob.getX();
            z += member.mob.getZ();
        }
        // The max guards the division for an empty list, which yields the origin.
        int n = Math.max(1, members.size());
        return new Vec3(x / n, 0.0, z / n);
    }

    // ---- Laggards ----

    /**
     * Marks ground followers that are too far from their formation point (vanguard excluded).
     * Engaged members, and all members while spreading, never lag. While anyone lags the wait
     * ticks accumulate.
     */
    private static void laggards(Swarm swarm, List<Swarm.Member> active, Mob vanguard, SwarmTable table) {
        double limit   = table.laggardDistance();
        double limitSq = limit * limit;
        boolean anyLagging = false;
        for (Swarm.Member member : active) {
            if (member.mob == vanguard || !member.role.isGround()) {
                member.lagging = false;
                continue;
            }
            // A member with no formation point yet (vanguard just handed over, or no trail anchor)
            // never lags.
            member.lagging  = member.handed == null && !member.blockEngaged && swarm.mode != Swarm.Mode.SPREAD
                    && member.formationPoint != null
                    && member.mob.position().distanceToSqr(member.formationPoint) > limitSq;
            anyLagging |= member.lagging;
        }
        swarm.anyLagging = anyLagging;
        if (anyLagging) {
            // waitTicks grows by one think interval per think while anyone lags, and resets to
            // zero as soon as nobody does.
            swarm.waitTicks = swarm.waitTicks + table.thinkIntervalTicks();
        } else {
            swarm.waitTicks = 0;
        }
    }

    // ---- Vanguard speed-matching ----

    /**
     * Slows the vanguard to the slowest ground member's unpaced speed (an attribute modifier over
     * {@link Attributes#MOVEMENT_SPEED}). Skipped while the vanguard is engaged, and removed once
     * no slowdown is needed.
     */
    private static void pace(Swarm swarm, List<Swarm.Member> active, Mob vanguard) {
        // Compare unpaced speeds, so a stale modifier neither hides the true laggard nor compounds.
        double slowest = Double.MAX_VALUE;
        for (Swarm.Member member : active) {
            if (member.role.isGround()) {
                slowest = Math.min(slowest, speedWithoutPace(member.mob));
            }
        }
        // Zero marks that no ground member was active.
        swarm.paceSpeed = slowest == Double.MAX_VALUE ? 0.0 : slowest;

        AttributeInstance speed = vanguard.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        double unpaced = speedWithoutPace(vanguard);
        double delta = 0.0; // negative = slow down, applied as ADD_MULTIPLIED_TOTAL
        // Engaged or already-slowest: no pace.
        if (!swarm.vanguardEngaged && slowest != Double.MAX_VALUE && unpaced > 1.0E-6) {
            // Pace factor example: slowest ground speed 0.20, vanguard unpaced 0.25 gives 0.20 /
            // 0.25 - 1 = -0.2, and ADD_MULTIPLIED_TOTAL scales the vanguard to 0.25 * 0.8 = 0.20.
            // The vanguard counts among the ground members, so when it is the slowest the delta is
            // 0.
            delta = Math.min(0.0, slowest / unpaced - 1.0);
        }

        AttributeModifier current = speed.getModifier(PACE_ID);
        // Slowdowns smaller than PACE_EPSILON count as none, and any existing modifier is dropped.
        if (delta > -PACE_EPSILON) {
            if (current != null) {
                speed.removeModifier(PACE_ID);
            }
            return;
        }
        // The modifier is rewritten only when the new amount differs by more than PACE_EPSILON, so
        // tiny speed jitter does not re-add it every think.
        if (current == null || Math.abs(current.amount() - delta) > PACE_EPSILON) {
            // ADD_MULTIPLIED_TOTAL scales the whole accumulated speed.
            speed.addOrUpdateTransientModifier(new AttributeModifier(PACE_ID, delta,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * A mob's movement speed with the pace modifier divided back out.
     */
    private static double speedWithoutPace(Mob mob) {
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return 0.0;
        }
        double value = speed.getValue();
        AttributeModifier own = speed.getModifier(PACE_ID);
        if (own != null && own.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                && own.amount() > -1.0) {
            // Example: a paced value of 0.20 with amount -0.2 gives 0.20 / 0.8 = 0.25. The amount
            // > -1 check keeps the divisor above zero.
            value /= 1.0 + own.amount();
        }
        return value;
    }

    /**
     * Removes the pace modifier from the mob, if it has one.
     */
    static void removePace(Mob mob) {
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && speed.getModifier(PACE_ID) != null) {
            speed.removeModifier(PACE_ID);
        }
    }

    // ---- Wander ----

    /**
     * Once the destination is reached (or there is none), picks the next one: a random roam when
     * the vanguard stands on ground that is not overgrown, otherwise the heading exits from here.
     */
    private static void wander(Swarm swarm, Mob vanguard, SwarmTable table) {
        Vec3 position = vanguard.position();
        boolean reached = swarm.destination != null && (swarm.kind() == Swarm.Kind.AIR
                ? airReached(vanguard, swarm.destination, table)
                : horizontalSq(position, swarm.destination)
                        <= table.destinationReachedDistance() * table.destinationReachedDistance());
        if (swarm.destination != null && !reached) {
            return;
        }
        // A null result (unknown) falls to the heading branch, like overgrown ground.
        Boolean overgrown = SwarmHeading.overgrownAt(swarm.level(), vanguard.blockPosition());
        if (overgrown != null && !overgrown) {
            swarm.headings = List.of();
            swarm.destination = roam(swarm, vanguard, table);
        } else {
            swarm.headings = SwarmHeading.exits(swarm.level(), position, swarm.id(), table);
            swarm.headingIndex = 0;
            swarm.destination = swarm.headings.get(0);
            swarm.lastHeadingAngle = Math.atan2(
                    swarm.destination.z - position.z,
                    swarm.destination.x - position.x);
        }
        swarm.wanderFailedLegs = 0;
    }

    /**
     * An air vanguard reaches its destination when horizontally close enough, or, within the
     * outer radius, once the destination lies behind its direction of flight.
     */
    private static boolean airReached(Mob vanguard, Vec3 destination, SwarmTable table) {
        Vec3 position = vanguard.position();
        double distSq = horizontalSq(position, destination);
        // The reach is never below AIR_REACH, even when the table's distance is smaller.
        double reach = Math.max(table.destinationReachedDistance(), AIR_REACH);
        if (distSq <= reach * reach) {
            return true;
        }
        // Beyond AIR_PASS_REACH a flown-past destination still does not count.
        if (distSq > AIR_PASS_REACH * AIR_PASS_REACH) {
            return false;
        }
        Vec3 motion = vanguard.getDeltaMovement();
        double dx = motion.x;
        double dz = motion.z;
        // Horizontal speed under 0.01 blocks per tick (squared 1e-4) counts as barely moving.
        if (dx * dx + dz * dz < 1.0E-4) {
            // Barely moving: use the facing instead.
            float radians = vanguard.getYRot() * Mth.DEG_TO_RAD;
            // (-sin, cos) of the yaw is the direction the mob faces.
            dx = -Mth.sin(radians);
            dz = Mth.cos(radians);
        }
        // Has it flown past: is the destination behind the flight direction?
        return (destination.x - position.x) * dx + (destination.z - position.z) * dz < 0;
    }

    /**
     * Moves on to the next heading, or roams once the headings run out.
     */
    static void reHead(Swarm swarm, Mob mob) {
        SwarmTable table = Swarm.table();
        swarm.headingIndex += 1;
        if (swarm.headingIndex < swarm.headings.size()) {
            Vec3 next = swarm.headings.get(swarm.headingIndex);
            swarm.destination = next;
            swarm.lastHeadingAngle = Math.atan2(next.z - mob.getZ(), next.x - mob.getX());
        } else {
            swarm.destination = roam(swarm, mob, table);
        }
        swarm.wanderFailedLegs = 0;
    }

    /**
     * A random destination at roam distance from the vanguard.
     */
    private static Vec3 roam(Swarm swarm, Mob vanguard, SwarmTable table) {
        // A NaN last bearing means no previous heading, so the first roam bearing is uniform over
        // the full circle.
        RandomSource random = swarm.level().random;
        // Each bearing turns at most ROAM_TURN from the previous one.
        double roamAngle = Double.isNaN(swarm.lastHeadingAngle)
                ? random.nextDouble() * Math.PI * 2
                : swarm.lastHeadingAngle + (random.nextDouble() * 2.0 - 1.0) * ROAM_TURN;
        // The distance is uniform in [roamMin, roamMax).
        double distance  = table.roamMin() + random.nextDouble() * (table.roamMax() - table.roamMin());
        swarm.lastHeadingAngle  = roamAngle;
        return new Vec3(vanguard.getX() + Math.cos(roamAngle) * distance,
                vanguard.getY(),
                vanguard.getZ() + Math.sin(roamAngle) * distance);
    }

    /** Max turn between consecutive roam bearings (sixty degrees either way). */
    private static final double ROAM_TURN = Math.toRadians(60.0);

    /** Number of spot rings around the spread centre. */
    private static final int SPREAD_RINGS = 4;

    /** Max height difference between a spread spot and the spread centre. */
    private static final int SPREAD_MAX_DY = 4;

    // ---- Spread ----

    /**
     * Whether a spread may start: a ground vanguard must stand on ground out of water; an air
     * vanguard needs a dry, open surface below it. The ground must not already be corrupted.
     */
    private static boolean canStartSpread(Swarm swarm, Mob vanguard) {
        ServerLevel level = swarm.level();
        BlockPos base;
        if (swarm.kind() == Swarm.Kind.GROUND) {
            if (!vanguard.onGround() || vanguard.isInWater()) {
                return false;
            }
            base = vanguard.blockPosition().below();
        } else {
            LevelChunk chunk = level.getChunkSource().getChunkNow(vanguard.getBlockX() >> 4, vanguard.getBlockZ() >> 4);
            if (chunk == null) {
                return false;
            }
            int surface = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    vanguard.getBlockX() & 15, vanguard.getBlockZ() & 15);
            base = new BlockPos(vanguard.getBlockX(), surface, vanguard.getBlockZ());
            if (!level.getFluidState(base).isEmpty()) {
                return false;
            }
            if (!VelophyllGroundSporeGoal.isOpenGround(level, vanguard.getBlockX(), vanguard.getBlockZ())) {
                return false;
            }
        }
        return !isCorrupted(level, base);
    }

    private static boolean isCorrupted(ServerLevel level, BlockPos base) {
        return level.getBlockState(base).is(ModTags.CORRUPTED) || OvergrownLayerData.isCovered(level, base);
    }

    /**
     * Starts a spread: collects usable spots at the centre and on rings around it, then the
     * vanguard first and the rest in formation order each take the nearest remaining spot.
     */
    private static void startSpread(Swarm swarm, List<Swarm.Member> active, Mob vanguard, long now) {
        swarm.mode       = Swarm.Mode.SPREAD;
        swarm.spreadStartTick = now;
        for (Swarm.Member member : swarm.members.values()) {
            member.spreadSpot    = null;
            member.spreadStarted = false;
            member.spreadFinished = false;
        }

        // Spots sit twice the corruption radius apart.
        ServerLevel level = swarm.level();
        // Example: a corruption radius of 3 gives spots 6 apart. A radius of 0 or less is treated
        // as 1, giving 2.
        double spacing = Math.max(2.0, 2.0 * Math.max(1, OvergrownVegetationConfig.COMMON.invaderCorruptionRadius.get()));
        BlockPos origin  = vanguard.blockPosition();
        int originY = origin.getY();
        // An air swarm spreads from the surface below its vanguard.
        boolean air = swarm.kind() == Swarm.Kind.AIR;
        if (air) {
            BlockPos ground = surface(level, origin.getX(), origin.getZ());
            if (ground == null) {
                return;
            }
            origin = ground;
            originY = ground.getY();
        }
        swarm.spreadCentre = origin.immutable();

        // The centre spot, then rings until there are enough spots; the ring phase comes from the swarm id.
        List<BlockPos> spots = new ArrayList<>();
        BlockPos centre = surfaceNear(level, origin.getX(), origin.getZ(), originY);
        if (centre != null && spotUsable(level, centre, air)) {
            spots.add(centre);
        }
        // floorMod keeps the phase in 0..359 degrees even for negative hash codes, so a swarm's
        // rings always start at the same angle.
        double phase   = Math.floorMod(swarm.id().hashCode(), 360) * Mth.DEG_TO_RAD;
        // The size check runs per ring, so the last ring is completed even if it overshoots the
        // member count.
        for (int ring = 1; ring <= SPREAD_RINGS && spots.size() < active.size(); ++ring) {
            double radius = ring * spacing;
            // At least six spots per ring. With circumference divided by spacing, rings 1 to 4
            // hold 6, 12, 18 and 25 spots, for at most 62 including the centre.
            int ticks  = Math.max(6, Mth.floor(2.0 * Math.PI * radius / spacing));
            for (int k = 0; k < ticks; ++k) {
                double angle = phase + k * (Math.PI * 2 / ticks);
                BlockPos spot    = surfaceNear(level,
                        Mth.floor(origin.getX() + 0.5 + Math.cos(angle) * radius),
                        Mth.floor(origin.getZ() + 0.5 + Math.sin(angle) * radius),
                        originY);
                if (spot != null && spotUsable(level, spot, air)) {
                    spots.add(spot);
                }
            }
        }

        List<Swarm.Member> order = new ArrayList<>(active);
        // Greedy nearest-spot assignment: the vanguard picks first, then followers in formation
        // order. Each spot is taken once.
        order.sort(Comparator.<Swarm.Member>comparingInt(m -> m.mob == vanguard ? 0 : 1)
                .thenComparing(FORMATION_ORDER));
        for (Swarm.Member member : order) {
            BlockPos best  = null;
            double bestD = Double.MAX_VALUE;
            for (BlockPos spot : spots) {
                // Distances are measured to the bottom centre of the spot block.
                double d = member.mob.distanceToSqr(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                if (d < bestD) {
                    bestD = d;
                    best  = spot;
                }
            }
            // Members left without a spot once spots run out keep a null spreadSpot.
            if (best != null) {
                spots.remove(best);
                member.spreadSpot = best;
            }
        }
    }

    private static void tickSpread(Swarm swarm, List<Swarm.Member> active, long now, SwarmTable table) {
        long age = now - swarm.spreadStartTick;
        // Ends at the cap, once every started member has finished, or if nobody started within the grace time.
        boolean claimed  = false;
        boolean allDone = true;
        for (Swarm.Member member : swarm.members.values()) {
            // Inactive members count too, so a started member that unloads keeps the spread from
            // ending as done.
            if (!member.spreadStarted) {
                continue;
            }
            claimed = true;
            allDone &= member.spreadFinished;
        }
        // Once the spread ends by cap, completion or grace, the swarm returns to WANDER and the
        // idle cadence is rerolled.
        if (age >= table.spreadCapTicks() || claimed && allDone || !claimed && age >= table.spreadStartGraceTicks()) {
            endSpread(swarm, table);
            swarm.mode = Swarm.Mode.WANDER;
        }
    }

    private static void endSpread(Swarm swarm, SwarmTable table) {
        swarm.idleTicks    = 0;
        swarm.nextSpreadIdleTicks = rollSpreadCadence(swarm, table);
        swarm.spreadCentre = null;
        for (Swarm.Member member : swarm.members.values()) {
            member.spreadSpot    = null;
            member.spreadStarted = false;
            member.spreadFinished = false;
        }
    }

    @Nullable
    private static BlockPos surfaceNear(ServerLevel level, int x, int z, int y) {
        BlockPos surface = surface(level, x, z);
        // Rejects surfaces more than SPREAD_MAX_DY blocks above or below the centre height, so
        // ring spots never climb cliffs or drop into pits.
        return surface != null && Math.abs(surface.getY() - y) <= SPREAD_MAX_DY ? surface : null;
    }

    @Nullable
    private static BlockPos surface(ServerLevel level, int x, int z) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) {
            return null;
        }
        // Prefer the ground found under a tree canopy, else the heightmap surface.
        BlockPos underCanopy = TreeCanopyGroundFinder.findSpawnSurface(level, x, z);
        if (underCanopy != null) {
            return underCanopy;
        }
        int height = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        // The spot is one above the heightmap height. spotUsable treats spot.below() as the
        // ground.
        return new BlockPos(x, height + 1, z);
    }

    /**
     * A spread spot must be dry, above uncorrupted ground, open ground for an air swarm, and
     * outside any lamp.
     */
    private static boolean spotUsable(ServerLevel level, BlockPos spot, boolean air) {
        return level.getFluidState(spot).isEmpty()
                && level.getFluidState(spot.below()).isEmpty()
                && !isCorrupted(level, spot.below())
                && (!air || VelophyllGroundSporeGoal.isOpenGround(level, spot.getX(), spot.getZ()))
                && !insideLamp(level, Vec3.atBottomCenterOf(spot));
    }

    /**
     * Whether the position is within range of an active repellent lamp.
     */
    static boolean insideLamp(ServerLevel level, Vec3 pos) {
        return RepellentLamps.nearestActive(level, pos, DesignData.defense().lampRadius()) != null;
    }

    // ---- Remnants ----

    /**
     * Merges a small, settled remnant swarm into the nearest matching swarm that has room for all
     * of its members.
     */
    private static void remnants(Swarm swarm, List<Swarm.Member> active, long now, SwarmTable table) {
        if (!swarm.origin().mergesRemnants() || swarm.peak < table.remnantMinPeak()) {
            return;
        }
        // All members must be active, so a swarm with unloaded members never merges.
        if (active.isEmpty() || active.size() > table.remnantMaxActive()
                || swarm.members.size() != active.size()) {
            return;
        }
        if (now - swarm.createdTick < table.settleWindowTicks() || swarm.membersMissing(now)) {
            return;
        }
        Mob vanguard = swarm.vanguard != null ? swarm.vanguard : active.get(0).mob;
        double radius = table.remnantMergeRadius();
        Swarm best = null;
        // Starting at the squared radius admits only swarms within the merge radius.
        double bestD = radius * radius;
        for (Swarm other : SwarmManager.swarms(swarm.level())) {
            if (other == swarm || other.kind() != swarm.kind() || other.origin() != swarm.origin()
                    || other.climber() != swarm.climber()
                    || !Objects.equals(other.eventId(), swarm.eventId())
                    || !Objects.equals(other.huntTarget, swarm.huntTarget)) {
                continue;
            }
            Mob otherVanguard = other.vanguard();
            // A candidate must have room for every active member at once, so a remnant never
            // splits across swarms.
            if (otherVanguard == null || !SwarmManager.hasRoom(other, active.size())) {
                continue;
            }
            double d = otherVanguard.distanceToSqr(vanguard);
            if (d <= bestD) {
                bestD = d;
                best  = other;
            }
        }
        if (best == null) {
            return; // no swarm to merge into yet
        }
        for (Swarm.Member member : List.copyOf(active)) {
            SwarmManager.join(member.mob, best);
        }
    }

    // ---- Peak bookkeeping ----

    /**
     * Keeps members' stored peak counts current with the swarm's highest member count.
     */
    private static void writePeak(Swarm swarm) {
        swarm.peak = Math.max(swarm.peak, swarm.members.size());
        // Attachments are rewritten only when the peak grows past what was last written, and only
        // where a member's stored peak is lower.
        if (swarm.peak <= swarm.peakWritten) {
            return;
        }
        for (Swarm.Member member : swarm.members.values()) {
            SwarmMembership membership = OvAttach.getExistingData(member.mob, ModAttachments.SWARM).orElse(null);
            if (membership != null && membership.peak() < swarm.peak) {
                OvAttach.setData(member.mob, ModAttachments.SWARM, membership.withPeak(swarm.peak));
            }
        }
        swarm.peakWritten = swarm.peak;
    }

    private static double horizontalSq(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

}
