package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.entity.InvaderNavigation;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.raid.SmallRaidHunt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Path requests of the swarm layer. A ground swarm's vanguard asks for legs
 * ({@link #requestLeg}), followers ask for recovery paths
 * ({@link #requestRecovery}), and the navigation recompute gate asks through
 * {@link #acquireRecompute}; all of them spend from a shared per-tick token
 * bucket. Vanguards are served first: losing the head loses the formation.
 */
public final class SwarmPaths {

    public enum RequestKind { LEG, RECOVERY }

    /**
     * NARROWED means the full envelope was blocked and the next legs are solved in the slim one.
     * NOT_IN_SWARM is also returned to a mob that is in the swarm but is not allowed to make this
     * request.
     */
    public enum Status { OK, NO_TOKEN, NOT_READY, BACKOFF, FAILED, NARROWED, NOT_IN_SWARM }

    /** Result of a leg request; paths are only handed out on OK. */
    public record LegResult(Status status, @Nullable Path path) {
        /**
         * A non-OK status never carries a path, and OK needs one as well.
         */
        public boolean ok() { return status == Status.OK && path != null; }

        @Nullable
        public Path path() { return path; }
    }

    /** What a follower's failed recovery means for its membership. */
    public enum RecoveryOutcome {
        /** Still a member: try again. */
        CONTINUE,
        /** Still a member, moved back along the trail. */
        FALLBACK,
        /** Left the swarm, or was not in it. */
        EJECTED,
    }

    // ---- global counters ---------------------------------------------------

    private static final long[] REQUESTS = new long[RequestKind.values().length];

    /** Token requests the bucket refused since the last reset. */
    private static long denied;

    private SwarmPaths() {
    }

    public static long requests(RequestKind kind) {
        return REQUESTS[kind.ordinal()];
    }

    public static long denied() {
        return denied;
    }

    public static void resetCounters() {
        Arrays.fill(REQUESTS, 0L);
        denied = 0;
    }

    // ---- leg sizing --------------------------------------------------------

    /** Spacing, in blocks, of the surface samples {@link #waterOnRoute} takes. */
    private static final double WATER_PROBE_STEP = 2.0;

    /** How many legs run in the slim envelope once the full one was blocked. */
    static final int SLIM_LEGS = 6;

    /** Spent recovery budgets after which a follower of a TD swarm leaves. */
    static final int TD_RELEASE_FALLBACKS = 2;

    /** An unreached path ending within this many blocks of the mob counts as blocked. */
    private static final double BLOCKED_END_DISTANCE = 3.0;

    /** Horizontal blocks of arrival at, or progress toward, the leg goal that count as progress. */
    private static final double LEG_PROGRESS = 2.0;

    /** The furthest a leg end may move vertically when snapped onto the ground. */
    private static final double SURFACE_SNAP_RANGE = 12.0;

    /** How far back toward the mob the dry-surface search may step. */
    private static final int DRY_BACKTRACK = 8;

    /**
     * Plan the vanguard's next leg toward {@code absolute}, at most
     * {@code maxLength} out horizontally. Only the vanguard of a ground swarm
     * may ask.
     */
    public static LegResult requestLeg(Mob vanguard, Swarm swarm, Vec3 absolute, double maxLength) {
        // The cheap checks run before tryAcquire, so a request that is refused for these reasons
        // spends no token.
        if (!(vanguard.level() instanceof ServerLevel level)
                || swarm.vanguard() != vanguard || swarm.kind() != Swarm.Kind.GROUND) {
            return new LegResult(Status.NOT_IN_SWARM, null);
        }
        if (level.getGameTime() < swarm.legBackoffUntil) {
            return new LegResult(Status.BACKOFF, null);
        }
        if (!InvaderNavigation.canSearchNow(vanguard)) {
            return new LegResult(Status.NOT_READY, null);
        }
        if (!tryAcquire(level, vanguard, true)) {
            return new LegResult(Status.NO_TOKEN, null);
        }
        count(swarm, RequestKind.LEG);

        // Switching between aiming at the siege block and aiming elsewhere
        // restarts the blocked-leg count.
        BlockPos targetBlock = swarm.mode() == Swarm.Mode.SIEGE ? swarm.targetBlock() : null;
        // The squared tolerance is 1.0E-4, so absolute must lie within 0.01 blocks of the block's
        // bottom centre to count as aiming at it.
        boolean atTarget = targetBlock != null && absolute.distanceToSqr(Vec3.atBottomCenterOf(targetBlock)) < 1.0E-4;
        if (atTarget != swarm.lastLegAtBlock) {
            swarm.lastLegAtBlock = atTarget;
            swarm.consecutiveBlockedLegs = 0;
        }

        // The leg goal, clipped to the leg length and snapped onto the ground.
        Vec3 end = legEnd(level, vanguard.position(), absolute, maxLength);
        BlockPos endCell = BlockPos.containing(end);
        boolean crossing = swarm.nextLegWater && modeMaySwim(swarm);

        // Once the full envelope was blocked, the next SLIM_LEGS legs are
        // solved in the mob's own slimmer envelope.
        InvaderNavigation.Envelope base = swarm.envelope();
        InvaderNavigation.Envelope slim = slimEnvelope(base, vanguard);
        boolean sealedIn = slim != null && swarm.slimLegs > 0;
        InvaderNavigation.Envelope leg = sealedIn ? slim : base;
        // A token is already spent here, so a NARROWED or FAILED outcome still costs the tick's
        // budget.
        Path path = InvaderNavigation.withRequest(vanguard, leg, crossing,
                () -> vanguard.getNavigation().createPath(endCell, 1));
        // A slim leg uses up one of the SLIM_LEGS whether or not it found a path.
        if (sealedIn) {
            swarm.slimLegs--;
        } else if (slim != null && blockedLeg(vanguard, path)) {
            swarm.slimLegs = SLIM_LEGS;
            return new LegResult(Status.NARROWED, null);
        }

        if (path == null || path.getNodeCount() == 0) {
            swarm.consecutiveBlockedLegs++;
            // No path at all: with water on the route and a mode that may
            // swim, the next leg is asked as a swimming one; otherwise the
            // leg counts as failed.
            if (!crossing && modeMaySwim(swarm) && waterOnRoute(level, vanguard.position(), end)) {
                swarm.nextLegWater = true;
            } else {
                swarm.nextLegWater = false;
                noteLegOutcome(swarm, false);
            }
            return new LegResult(Status.FAILED, null);
        } else {
            BlockPos pathTarget = path.getTarget();
            // Aimed at the siege block, a path that claims to reach it but ends above the leg end
            // is scored like an unreached one.
            boolean nodeDrop = atTarget && path.canReach()
                    && pathTarget != null && pathTarget.getY() > endCell.getY();
            // A reached path is progress unless, aimed at the siege block, it
            // ends above the leg end; otherwise a path that stopped close to
            // the mob counts as blocked.
            if (!path.canReach() || nodeDrop) {
                Node stop = path.getEndNode();
                if (stop != null && vanguard.position().distanceToSqr(stop.x + .5, stop.y, stop.z + .5)
                        <= BLOCKED_END_DISTANCE * BLOCKED_END_DISTANCE) {
                    swarm.consecutiveBlockedLegs++;
                } else {
                    swarm.consecutiveBlockedLegs = 0;
                }
            } else {
                swarm.consecutiveBlockedLegs = 0;
            }
            // Pending values are only set on OK. followLeg consumes them once the navigation
            // accepts the path.
            swarm.pendingLegGoal = end;
            swarm.pendingEnvelope = leg;
            swarm.pendingCorridorOffset = corridorOffset(leg, vanguard);
            swarm.pendingLegWater = crossing;
        }
        return new LegResult(Status.OK, path);
    }

    /** The envelope narrowed to the mob's own size, or null if that is no narrower. */
    private static @Nullable InvaderNavigation.Envelope slimEnvelope(
            @Nullable InvaderNavigation.Envelope base, Mob vanguard) {
        if (base == null) {
            return null;
        }
        float slimWidth = Math.min(base.width(), vanguard.getBbWidth());
        float slimHeight = Math.min(base.height(), vanguard.getBbHeight());
        InvaderNavigation.Envelope slim = new InvaderNavigation.Envelope(
                slimWidth, slimHeight, base.canClimb(), base.crawl());
        // Height is compared by whole blocks. With base height 2.9 and mob height 1.8, floor(3.9)
        // = 3 against floor(2.8) = 2, so the slim envelope is narrower. If neither width nor
        // height drops a block, there is no slim envelope, and a blocked leg never narrows.
        if (slim.blockWidth() >= base.blockWidth()
                && Mth.floor(slimHeight + 1) >= Mth.floor(base.height() + 1)) {
            return null;
        }
        return slim;
    }

    /**
     * Whether {@code path} buys no ground: no path at all, or an unreached one
     * that stopped within {@link #BLOCKED_END_DISTANCE} of the mob.
     */
    private static boolean blockedLeg(Mob vanguard, @Nullable Path path) {
        if (path == null || path.getNodeCount() == 0) {
            return true;
        }
        if (path.canReach()) {
            return false;
        }
        Node stop = path.getEndNode();
        return stop != null && vanguard.position().distanceToSqr(stop.x + .5, stop.y, stop.z + .5)
                <= BLOCKED_END_DISTANCE * BLOCKED_END_DISTANCE;
    }

    /** The offset of trail points for a leg walked under {@code envelope}. */
    private static double corridorOffset(@Nullable InvaderNavigation.Envelope envelope, Mob vanguard) {
        return envelope != null
                ? envelope.corridorOffset()
                : (int) (vanguard.getBbWidth() + 1) * 0.5;
    }

    /** Hand a planned leg to the vanguard's navigation and start its bookkeeping. */
    public static boolean followLeg(Mob vanguard, Swarm swarm, Path path, double speed) {
        if (swarm.vanguard() != vanguard) {
            return false;
        }
        // Passed nodes of the old leg are folded into the trail before the new path replaces
        // currentLeg.
        recordTrail(swarm);
        if (!vanguard.getNavigation().moveTo(path, speed)) {
            return false;
        }
        // The recorded goal is the requested leg end, or the path's target
        // when none is pending.
        startLegBookkeeping(swarm, vanguard, vanguard.getNavigation().getPath(),
                swarm.pendingLegGoal != null ? swarm.pendingLegGoal : Vec3.atBottomCenterOf(path.getTarget()),
                swarm.pendingEnvelope, swarm.pendingCorridorOffset, swarm.pendingLegWater);
        swarm.pendingLegGoal = null;
        swarm.pendingEnvelope = null;
        return true;
    }

    /**
     * Adopt the path handed over to the swarm as the vanguard's current leg,
     * instead of planning a new one.
     */
    public static boolean resumeHandedOverLeg(Mob vanguard, Swarm swarm, double speed) {
        Path path = swarm.handOverPath;
        // The handed-over path is cleared before any check, so it is tried at most once, even when
        // it is rejected.
        swarm.handOverPath = null;
        if (path == null || path.isDone() || swarm.vanguard() != vanguard) {
            return false;
        }
        InvaderNavigation.adoptRequest(vanguard, path, swarm.handOverEnvelope, swarm.handOverWater);
        if (!vanguard.getNavigation().moveTo(path, speed)) {
            return false;
        }
        Node end = path.getEndNode();
        Vec3 goal = end != null ? new Vec3(end.x + .5, end.y, end.z + .5) : vanguard.position();
        startLegBookkeeping(swarm, vanguard, vanguard.getNavigation().getPath(),
                goal, swarm.handOverEnvelope, swarm.handOverCorridorOffset, swarm.handOverWater);
        return true;
    }

    /**
     * Point the leg bookkeeping at {@code active}. Nodes before its next node
     * index count as already recorded.
     */
    private static void startLegBookkeeping(Swarm swarm, Mob vanguard, @Nullable Path active, Vec3 goal,
            @Nullable InvaderNavigation.Envelope envelope, double corridorOffset, boolean crossing) {
        swarm.currentLeg = active;
        swarm.legRoot = active;
        swarm.legEnvelope = envelope;
        // Nodes the path has already passed when it is adopted are never appended to the trail.
        swarm.legRecorded = active != null ? Math.max(0, active.getNextNodeIndex()) : 0;
        swarm.legCorridorOffset = corridorOffset;
        swarm.currentLegWater = crossing;
        swarm.legGoal = goal;
        swarm.legStartDistance = horizontalDistance(vanguard.position(), goal);
        // The swimming leg that was asked for is now under way.
        if (crossing) {
            swarm.nextLegWater = false;
        }
    }

    /**
     * Settle a leg's outcome: failed legs stretch the re-request backoff, count
     * against the current target, and make a wandering swarm head somewhere
     * else ({@link SwarmController#reHead}) after enough of them.
     */
    public static void noteLegOutcome(Swarm swarm, boolean reached) {
        SwarmTable table = Swarm.table();
        long now = swarm.level().getGameTime();
        // Failed legs are counted per target; a new target starts from zero.
        boolean hunting = swarm.mode() == Swarm.Mode.HUNT && swarm.targetReason() == Swarm.TargetReason.HUNT;
        // Only a HUNT swarm chasing a target for a reason other than HUNT, or a SIEGE swarm, has
        // per-target failures. For every other mode the target is null and the count is reset.
        LivingEntity target = (swarm.mode() == Swarm.Mode.HUNT && !hunting)
                || swarm.mode() == Swarm.Mode.SIEGE ? swarm.target() : null;
        if (target == null || !target.getUUID().equals(swarm.targetFailedLegsFor)) {
            swarm.targetFailedLegs = 0;
            swarm.targetFailedLegsFor = target != null ? target.getUUID() : null;
        }
        if (reached) {
            swarm.legFailures = 0;
            swarm.wanderFailedLegs = 0;
            swarm.legBackoffUntil = 0;
            swarm.targetFailedLegs = 0;
            if (hunting) {
                swarm.huntFailedLegs = 0;
            }
            return;
        }
        // A hunt counts its own failed legs; any other target is given up once
        // SmallRaidHunt judges it unreachable.
        if (hunting) {
            swarm.huntFailedLegs++;
        } else if (target != null && SmallRaidHunt.unreachable(++swarm.targetFailedLegs)) {
            swarm.giveUpTarget(target);
        }
        // The backoff is looked up with the failure count before it is incremented. The first
        // failure uses legBackoffTicks(0).
        swarm.legBackoffUntil = now + table.legBackoffTicks(swarm.legFailures);
        swarm.legFailures++;
        if (swarm.mode() == Swarm.Mode.WANDER) {
            swarm.wanderFailedLegs++;
            Mob vanguard = swarm.vanguard();
            if (swarm.wanderFailedLegs >= table.failedLegsBeforeReheading() && vanguard != null) {
                // Re-heading also clears the backoff, so the new heading is tried at once.
                SwarmController.reHead(swarm, vanguard);
                swarm.legBackoffUntil = 0;
                swarm.legFailures = 0;
            }
        }
    }

    /** Whether the vanguard reached its leg goal or closed {@link #LEG_PROGRESS} blocks on it. */
    public static boolean legMadeProgress(Mob vanguard, Swarm swarm) {
        Vec3 goal = swarm.legGoal;
        if (goal == null) {
            return false;
        }
        double d = horizontalDistance(vanguard.position(), goal);
        // Either rule counts. With legStartDistance 10, a distance of 7.9 is progress, and so is
        // any distance of 2 or less.
        return d <= LEG_PROGRESS || d <= swarm.legStartDistance - LEG_PROGRESS;
    }

    /**
     * Where the next leg ends: {@code absolute} itself when it is within
     * {@code maxLength}, otherwise the point {@code maxLength} along the way,
     * moved onto dry ground near it when its chunk is loaded.
     */
    private static Vec3 legEnd(ServerLevel level, Vec3 from, Vec3 absolute, double maxLength) {
        double dx = absolute.x - from.x;
        double dz = absolute.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal <= maxLength) {
            return absolute;
        }
        // The vertical change is scaled by the horizontal fraction. From (0,64,0) toward
        // (30,70,40), horizontal 50 and maxLength 10 give a factor of 0.2 and an end of (6, 65.2,
        // 8).
        Vec3 end = new Vec3(
                from.x + dx * (maxLength / horizontal),
                from.y + (absolute.y - from.y) * (maxLength / horizontal),
                from.z + dz * (maxLength / horizontal));
        int x = Mth.floor(end.x);
        int z = Mth.floor(end.z);
        // getChunkNow does not load the chunk. In an unloaded chunk the clipped point is returned
        // unsnapped.
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk != null) {
            BlockPos surface = TreeCanopyGroundFinder.findDrySurfaceToward(
                    level, x, z, from.x, from.z, DRY_BACKTRACK);
            if (surface != null && (surface.getX() != x || surface.getZ() != z)) {
                end = new Vec3(surface.getX() + .5, end.y, surface.getZ() + .5);
            }
            int groundY = surface != null
                    ? surface.getY()
                    : chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            // If the ground is more than 12 blocks above or below the clipped point, y is left as
            // it was, though x and z may already have moved to the dry column.
            if (Math.abs(groundY - end.y) <= SURFACE_SNAP_RANGE) {
                return new Vec3(end.x, groundY, end.z);
            }
        }
        return end;
    }

    /** Only HUNT and SIEGE legs may swim. */
    private static boolean modeMaySwim(Swarm swarm) {
        Swarm.Mode mode = swarm.mode();
        return mode == Swarm.Mode.HUNT || mode == Swarm.Mode.SIEGE;
    }

    /**
     * Whether the surface along the straight line to {@code absolute}, sampled
     * every {@link #WATER_PROBE_STEP} blocks, is water anywhere. An unloaded
     * chunk ends the probe with no.
     */
    private static boolean waterOnRoute(ServerLevel level, Vec3 from, Vec3 absolute) {
        double dx = absolute.x - from.x;
        double dz = absolute.z - from.z;
        // At least one sample is taken. A distance of 9 gives ceil(4.5) = 5 samples at fractions
        // 0.2 to 1.0. Starting at i = 1 skips the mob's own column and always probes the end.
        int samples = Math.max(1, Mth.ceil(Math.sqrt(dx * dx + dz * dz) / WATER_PROBE_STEP));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int i = 1; i <= samples; i++) {
            double f = (double) i / samples;
            int x = Mth.floor(from.x + dx * f);
            int z = Mth.floor(from.z + dz * f);
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) {
                return false;
            }
            // The MOTION_BLOCKING heightmap counts fluids, so the sampled block is the top of the
            // water column rather than the bed below it.
            cursor.set(x, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15), z);
            if (chunk.getFluidState(cursor).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    // ---- trail recording ---------------------------------------------------

    /**
     * Fold the vanguard's passed leg nodes into the trail. Without a leg, the
     * vanguard's own position is recorded each time it has moved a block.
     */
    static void recordTrail(Swarm swarm) {
        Mob vanguard = swarm.vanguard();
        if (vanguard == null || swarm.kind() != Swarm.Kind.GROUND) {
            return;
        }
        Trail trail = swarm.trail();
        Path leg = swarm.currentLeg;
        Path navigation = vanguard.getNavigation().getPath();
        // The navigation moved on from the recorded leg. Its passed nodes are saved first. A
        // replacement path from the same request continues the leg from its node 0, while legRoot
        // stays the original request.
        if (leg != null && navigation != leg) {
            appendPassed(swarm, leg);
            if (navigation != null && InvaderNavigation.continuesRequest(vanguard, navigation, swarm.legRoot)) {
                swarm.currentLeg = navigation;
                swarm.legRecorded = 0;
                leg = navigation;
            } else {
                swarm.currentLeg = null;
                leg = null;
            }
        }
        if (leg != null) {
            appendPassed(swarm, leg);
            // Anchor an empty trail at the vanguard's position.
            if (trail.isEmpty()) {
                trail.append(vanguard.position(), Trail.Kind.WALK);
            }
            return;
        }

        // No leg: sample the vanguard's own position.
        Vec3 here = vanguard.position();
        Vec3 newest = trail.newest();
        if (newest == null) {
            trail.append(here, Trail.Kind.WALK);
            return;
        }
        double dx = here.x - newest.x;
        double dz = here.z - newest.z;
        double dy = here.y - newest.y;
        // A new point is appended once the vanguard has moved a full block horizontally or
        // vertically. It is a CLIMB only when it rose more than a block with under a block of
        // horizontal movement.
        if (dx * dx + dz * dz >= 1.0 || Math.abs(dy) >= 1.0) {
            Trail.Kind kind = vanguard.isInWater() ? Trail.Kind.SWIM
                    : (dy > 1.0 && dx * dx + dz * dz < 1.0 ? Trail.Kind.CLIMB : Trail.Kind.WALK);
            trail.append(here, kind);
        }
    }

    /**
     * Append the nodes a leg has walked past, from the first not yet recorded,
     * shifted by the leg's corridor offset.
     */
    private static void appendPassed(Swarm swarm, Path leg) {
        Trail trail = swarm.trail();
        // The next node index may equal the node count on a finished path, and it is capped there.
        int next = Math.min(leg.getNextNodeIndex(), leg.getNodeCount());
        double offset = swarm.legCorridorOffset;
        InvaderNavigation.Envelope envelope = swarm.legEnvelope;
        // Only crawling legs check the ground under each node.
        ServerLevel level = envelope != null && envelope.crawl() ? swarm.level() : null;
        // legRecorded only grows, so a node is never appended twice, even after a repath rewinds
        // the next node index.
        for (int i = Math.max(0, swarm.legRecorded); i < next; i++) {
            Node node = leg.getNode(i);
            // The previous node is read from the path even when it was recorded on an earlier
            // call, so kinds stay the same however the appends are split.
            Node previous = i > 0 ? leg.getNode(i - 1) : null;
            trail.append(node.x + offset, node.y, node.z + offset, kindOf(level, node, previous));
        }
        swarm.legRecorded = Math.max(swarm.legRecorded, next);
    }

    /** Record what is left of the current leg's passed nodes and drop the leg. */
    static void flushLeg(Swarm swarm) {
        Path leg = swarm.currentLeg;
        if (leg != null && swarm.kind() == Swarm.Kind.GROUND) {
            appendPassed(swarm, leg);
        }
        swarm.currentLeg = null;
    }

    private static Trail.Kind kindOf(@Nullable ServerLevel level, Node node, @Nullable Node previous) {
        if (node.f_77282_ == net.minecraft.world.level.pathfinder.BlockPathTypes.WATER) {
            return Trail.Kind.SWIM;
        }
        // A vertical step within the same column is a climb.
        if (previous != null && previous.x == node.x && previous.z == node.z && previous.y != node.y) {
            return Trail.Kind.CLIMB;
        }
        // On a crawling leg, a node that does not stand on anything is a climb too.
        if (level != null && previous != null && !standsOn(level, node)) {
            return Trail.Kind.CLIMB;
        }
        return Trail.Kind.WALK;
    }

    /**
     * Whether the block under {@code node} blocks motion or holds fluid. An
     * unloaded chunk counts as ground.
     */
    private static boolean standsOn(ServerLevel level, Node node) {
        BlockPos below = new BlockPos(node.x, node.y - 1, node.z);
        LevelChunk chunk = level.getChunkSource().getChunkNow(below.getX() >> 4, below.getZ() >> 4);
        // An unloaded column counts as ground, so no climb is recorded in it. A fluid below also
        // counts as ground.
        return chunk == null || chunk.getBlockState(below).blocksMotion()
                || !chunk.getFluidState(below).isEmpty();
    }

    // ---- recovery requests -------------------------------------------------

    /** Plan a path back to {@code anchor} for a follower (never the vanguard). */
    public static LegResult requestRecovery(Mob follower, Swarm swarm, Vec3 anchor) {
        if (!(follower.level() instanceof ServerLevel level) || !swarm.contains(follower) || swarm.isVanguard(follower)) {
            return new LegResult(Status.NOT_IN_SWARM, null);
        }
        if (!InvaderNavigation.canSearchNow(follower)) {
            return new LegResult(Status.NOT_READY, null);
        }
        if (!tryAcquire(level, follower, false)) {
            return new LegResult(Status.NO_TOKEN, null);
        }
        count(swarm, RequestKind.RECOVERY);
        // The follower swims iff its next trail point is a swim.
        boolean swims = swarm.followerNextKind(follower) == Trail.Kind.SWIM;
        BlockPos goal = BlockPos.containing(anchor);

        // A crawling leg gives the follower a crawling envelope of its own
        // size; a leg that allows no climbing gives a climber a non-climbing
        // one; otherwise the follower's own navigation decides.
        InvaderNavigation.Envelope envelope = swarm.legEnvelope != null ? swarm.legEnvelope : swarm.envelope();
        InvaderNavigation.Envelope grant;
        if (envelope != null && envelope.crawl()) {
            grant = new InvaderNavigation.Envelope(follower.getBbWidth(), follower.getBbHeight(), true, true);
        } else if (!swarm.legAllowsClimb() && SwarmRole.canClimb(follower.getType())) {
            grant = new InvaderNavigation.Envelope(follower.getBbWidth(), follower.getBbHeight(), false);
        } else {
            grant = null;
        }
        Path path = InvaderNavigation.withRequest(follower, grant, swims,
                () -> follower.getNavigation().createPath(goal, 1));
        if (path == null || path.getNodeCount() == 0) {
            return new LegResult(Status.FAILED, null);
        }
        return new LegResult(Status.OK, path);
    }

    /**
     * Settle a follower's recovery attempt. After
     * {@link SwarmTable#recoveryMaxFailures} failures in a row the follower
     * either falls back along the trail (origins that keep stragglers) or
     * leaves the swarm; a TD swarm's follower leaves once
     * {@link #TD_RELEASE_FALLBACKS} such budgets are spent.
     */
    public static RecoveryOutcome noteRecoveryOutcome(Mob follower, Swarm swarm, boolean reached) {
        Swarm.Member member = swarm.member(follower);
        if (member == null) {
            return RecoveryOutcome.EJECTED;
        }
        // A success clears both counters, so only unbroken runs of failures lead to ejection.
        if (reached) {
            member.recoveryFailures = 0;
            member.recoveryFallbacks = 0;
            return RecoveryOutcome.CONTINUE;
        }
        member.recoveryFailures++;
        if (member.recoveryFailures < Swarm.table().recoveryMaxFailures()) {
            return RecoveryOutcome.CONTINUE;
        }
        // A spent budget resets the failure count. With recoveryMaxFailures 3, every third failure
        // in a row reaches the checks below.
        member.recoveryFailures = 0;
        // Fallbacks are only counted for TD swarms, because the increment is short-circuited. A TD
        // swarm that keeps stragglers falls back on its first spent budget and leaves on its
        // second.
        if (swarm.origin() == SwarmOrigin.TD && ++member.recoveryFallbacks >= TD_RELEASE_FALLBACKS) {
            SwarmManager.leave(follower);
            return RecoveryOutcome.EJECTED;
        }
        if (swarm.origin().keepsStragglers()) {
            swarm.retreatCursor(follower);
            return RecoveryOutcome.FALLBACK;
        }
        SwarmManager.leave(follower);
        return RecoveryOutcome.EJECTED;
    }

    // ---- shared token bucket ----------------------------------------------

    static final class TokenBucket {
        /**
         * Per-level state, as returned by SwarmManager.bucket. It is only touched through acquire.
         */
        private long tick = Long.MIN_VALUE;
        private int used;
        // Waiting mobs per class, in arrival order, with the tick they last asked.
        private final LinkedHashMap<Integer, Long> vanguards = new LinkedHashMap<>();
        private final LinkedHashMap<Integer, Long> followers = new LinkedHashMap<>();

        /**
         * Spend one of the tick's {@code perTick} tokens if {@code mobId} is
         * among the first waiters the remaining tokens cover; waiting
         * vanguards come before any follower. A denied mob is queued and
         * retries on a later tick.
         */
        boolean acquire(int mobId, boolean vanguard, long now, int perTick) {
            // The first call of each game tick resets the spend and purges stale waiters. The
            // Long.MIN_VALUE start makes the very first call count as a new tick.
            if (now != tick) {
                tick = now;
                used = 0;
                purge(vanguards, now);
                purge(followers, now);
            }
            int remaining = perTick - used;
            // With no tokens left, the mob is still queued so that it holds its place for the next
            // tick.
            if (remaining <= 0) {
                enqueue(vanguard ? vanguards : followers, mobId, now);
                return false;
            }
            int myRank = rank(mobId, vanguard);
            // Rank counts every queued waiter ahead, even ones that have not asked yet this tick,
            // so tokens stay reserved for them. With perTick 4 and one token used, 3 remain: a new
            // follower behind two queued vanguards and no queued followers gets rank 2 and is
            // served; behind three it waits.
            if (myRank < remaining) {
                used++;
                (vanguard ? vanguards : followers).remove(mobId);
                return true;
            }
            enqueue(vanguard ? vanguards : followers, mobId, now);
            return false;
        }

        /** Waiting position: all queued vanguards come before any follower. */
        private int rank(int mobId, boolean vanguard) {
            int n = 0;
            for (int id : vanguards.keySet()) {
                if (vanguard && id == mobId) {
                    return n;
                }
                n++;
            }
            if (vanguard) {
                return n;
            }
            for (int id : followers.keySet()) {
                if (id == mobId) {
                    return n;
                }
                n++;
            }
            return n;
        }

        private static void enqueue(LinkedHashMap<Integer, Long> queue, int mobId, long now) {
            // Re-queuing keeps the mob's place and refreshes its tick.
            queue.put(mobId, now);
        }

        private static void purge(LinkedHashMap<Integer, Long> queue, long now) {
            // Drop mobs that have not asked for more than two ticks.
            queue.entrySet().removeIf(entry -> now - entry.getValue() > 2);
        }
    }

    /**
     * Recompute gate for the navigation: a swarm member spends a token, as a
     * leg for the vanguard or a recovery for a follower. A mob outside any
     * swarm always gets through.
     */
    public static boolean acquireRecompute(Mob mob) {
        // Outside a server level there is no bucket, and the recompute is allowed.
        if (!(mob.level() instanceof ServerLevel level)) {
            return true;
        }
        Swarm swarm = SwarmManager.get(mob);
        if (swarm == null) {
            return true;
        }
        boolean vanguard = swarm.isVanguard(mob);
        if (!tryAcquire(level, mob, vanguard)) {
            return false;
        }
        count(swarm, vanguard ? RequestKind.LEG : RequestKind.RECOVERY);
        return true;
    }

    static boolean tryAcquire(ServerLevel level, Mob mob, boolean vanguard) {
        boolean acquired = SwarmManager.bucket(level).acquire(mob.getId(), vanguard,
                level.getGameTime(), Swarm.table().tokensPerTick());
        if (!acquired) {
            // This counts every refusal, so a mob that waits several ticks adds one per tick it
            // asks.
            denied++;
        }
        return acquired;
    }

    private static void count(Swarm swarm, RequestKind kind) {
        REQUESTS[kind.ordinal()]++;
        swarm.pathRequests[kind.ordinal()]++;
    }

    /** Copy {@code source} for {@code follower}, starting at the node nearest to it. */
    static Path copyPath(Path source, Mob follower) {
        int size = source.getNodeCount();
        // The new list holds the same Node objects as the source, so changes to a node show in
        // both paths.
        List<Node> nodes = new ArrayList<>(size);
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            nodes.add(source.getNode(i));
            double d = follower.position().distanceToSqr(source.getEntityPosAtNode(follower, i));
            // The strict comparison keeps the earliest node on ties. An empty source leaves the
            // next index at 0.
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        Path copy = new Path(nodes, source.getTarget(), source.canReach());
        copy.setNextNodeIndex(best);
        return copy;
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
