package com.veltera.overgrownvegetation.swarm;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.InvaderNavigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A group of invaders directed as one force: a vanguard that walks the route, followers that steer
 * along the vanguard's trail, and commands (target, siege, breach, spread) set once on the swarm
 * instead of on every member.
 */
public final class Swarm {

    /** "No such tick": distant past, far from {@link Long#MIN_VALUE} so arithmetic does not wrap. */
    static final long NEVER = -(1L << 61);

    // === Identity ===
    /** What moves the members: ground swarms march along a trail, air swarms fly in formation. */
    public enum Kind { GROUND, AIR }

    public enum Mode { HUNT, SPREAD, WANDER, SIEGE, BREACH }

    /** Why the swarm holds its current target; a lower rank takes precedence. */
    public enum TargetReason {
        HUNT(0),
        WATCHED(1),
        RETALIATION(2),
        PLAYER(3),
        OTHER(4);

        public final int rank;

        TargetReason(int rank) {
            this.rank = rank;
        }
    }

    private final UUID id;
    private final ServerLevel level;
    private final Kind kind;
    final SwarmOrigin origin;
    final String eventId;
    final boolean climber;

    // === Membership ===
    /** State of one swarm member. */
    static final class Member {
        final Mob mob;
        final SwarmRole role;
        /** Ordinal within the swarm. */
        int slot;
        boolean active;

        // === Formation bookkeeping ===
        /** Index in the current formation; {@code -1} while not in formation. */
        int formationIndex = -1;
        /** Trail sequence the member's formation point belongs to; {@code -1} while unset. */
        long formationSeq = -1L;
        @Nullable Vec3 formationPoint;
        boolean inLane;
        double rowDepth;
        boolean lagging;

        // === Follow cursor ===
        /**
         * Trail sequence the member is steering toward - an absolute sequence rather than an index, so
         * it stays valid while the trail drops old points. {@code -1} until first seen; then seeded with
         * the trail point nearest the member (see {@link Swarm#followerSteerPoint}).
         */
        long cursor = -1L;

        // === Per-tick goals ===
        @Nullable LivingEntity handed;
        /** The member's own local target; valid until {@link #localUntil}. */
        @Nullable LivingEntity localTarget;
        long localUntil;
        /** Position in the engage ring: index within it, the ring's size and its base angle. */
        int engageIndex;
        int engageCount;
        double engageBaseAngle;
        /** The target the current ring slot was assigned for. */
        @Nullable LivingEntity ringTarget;
        /** The member holds a slot in the ring around the target block. */
        boolean blockEngaged;
        /** Spot assigned while spreading, and whether the member has started and finished there. */
        @Nullable BlockPos spreadSpot;
        boolean spreadStarted;
        boolean spreadFinished;
        int recoveryFailures;
        int recoveryFallbacks;
        /** Air formation index: even indices fly to one side, odd ones to the other. */
        int airIndex = -1;
        Member(Mob mob, SwarmRole role, int slot) {
            this.mob = mob;
            this.role = role;
            this.slot = slot;
        }
    }

    /**
     * A LinkedHashMap keeps join order, which members(), activeMembers() and memberStates()
     * follow.
     */
    final LinkedHashMap<Mob, Member> members = new LinkedHashMap<>();

    // === Lifecycle ===
    final long createdTick;
    boolean firstThinkDone;
    boolean dirty;
    /** UUIDs of members that left recently: entries clear when the member returns, and the whole set
     *  is dropped once the settle window after the last departure has passed. */
    final Set<UUID> departed = new HashSet<>();
    long lastDepartureTick = NEVER;
    /** Largest size the swarm has reached. */
    int peak;
    int peakWritten;
    @Nullable Mob vanguard;
    /** Game time the current vanguard was elected. */
    long electedTick;

    // === Hand-over ===
    @Nullable Path handOverPath;
    @Nullable InvaderNavigation.Envelope handOverEnvelope;
    double handOverCorridorOffset = 0.5;
    boolean handOverWater;

    // === Goals ===
    @Nullable LivingEntity target;
    TargetReason targetReason = TargetReason.OTHER;
    long targetSince;
    @Nullable LivingEntity cachedOther;
    long lastTargetSearch = NEVER;
    long lastOtherSearch = NEVER;
    boolean anyGuided;
    /** Player the swarm retaliates against, until {@link #retaliationUntil}. */
    @Nullable UUID retaliationPlayer;
    long retaliationUntil;

    /** The player this swarm hunts. */
    @Nullable UUID huntTarget;
    int huntLostTicks;
    int huntFailedLegs;

    final List<String> givenUpHunts = new ArrayList<>(1);
    /** Targets this swarm gave up on, ignored until the stored game time passes. */
    final Map<UUID, Long> gaveUpUntil = new HashMap<>();

    /** Failed legs counted toward {@link #targetFailedLegsFor}. */
    int targetFailedLegs;
    @Nullable UUID targetFailedLegsFor;
    /** Game time of the last engage hit any member landed. */
    long lastEngageHitTick = NEVER;
    /** Who that hit was against. */
    @Nullable UUID lastEngageHitTarget;

    // === Navigation state ===
    Mode mode = Mode.WANDER;
    /** SIEGE mode's objective. */
    @Nullable BlockPos targetBlock;
    /** BREACH mode's objective, set by {@link #setBreach}. */
    @Nullable BlockPos breachPos;
    /** Override for the table's siege engage radius; negative means unset. */
    double siegeEngageRadius = -1;
    @Nullable Vec3 destination;
    List<Vec3> headings = List.of();
    int headingIndex;
    /** {@code NaN} before the first heading. */
    double lastHeadingAngle = Double.NaN;
    int wanderFailedLegs;
    int idleTicks;
    int nextSpreadIdleTicks = -1;
    long spreadStartTick;
    @Nullable BlockPos spreadCentre;
    /** Points along the vanguard's route that the followers steer along. */
    final Trail trail;
    /** Route envelope of the current route, or null. */
    @Nullable InvaderNavigation.Envelope envelope;
    /** Some follower is lagging behind its formation point. */
    boolean anyLagging;
    /** Ticks the vanguard has waited for laggers; capped by the table's wait cap. */
    int waitTicks;
    double paceSpeed;
    /** The vanguard is engaged in a fight. */
    boolean vanguardEngaged;
    /** The swarm has arrived at its siege target. */
    boolean siegeArrived;
    long siegeArrivalHoldUntil = NEVER;
    @Nullable Vec3 lastVanguardPos;
    long lastVanguardMoveTick;
    @Nullable Path currentLeg;
    @Nullable Path legRoot;
    @Nullable InvaderNavigation.Envelope legEnvelope;
    int legRecorded;
    double legCorridorOffset = 0.5;
    @Nullable Vec3 legGoal;
    double legStartDistance;
    long legBackoffUntil;
    int legFailures;
    /** Consecutive legs that ended blocked. */
    int consecutiveBlockedLegs;
    int slimLegs;
    boolean lastLegAtBlock;
    boolean nextLegWater;
    boolean currentLegWater;
    @Nullable Vec3 pendingLegGoal;
    @Nullable InvaderNavigation.Envelope pendingEnvelope;
    double pendingCorridorOffset = 0.5;
    boolean pendingLegWater;
    @Nullable AABB testBounds;
    /** Path requests made, counted by kind. */
    final long[] pathRequests = new long[SwarmPaths.RequestKind.values().length];

    /** Horizontal radius within which a follower counts as beside its cursor point. */
    private static final double CURSOR_REACH = 1.0;
    /** Vertical tolerance for {@link #horizontalNear}. */
    private static final double CURSOR_REACH_DY = 1.5;
    /** Squared horizontal distance and vertical tolerance for arriving at a formation point. */
    private static final double ARRIVE_SQ = 0.6 * 0.6;
    private static final double ARRIVE_DY = 3.0;
    /** How many points ahead of its cursor a follower may pick up the trail. */
    private static final long LOOKAHEAD_POINTS = 4;
    /** Gap between a ring member and the edge of what it surrounds. */
    private static final double ENGAGE_REACH_PAD = 0.6;
    /** Reach box around a mob for hitting blocks: sideways, down and up. */
    public static final double BLOCK_REACH_SIDE = 0.8;
    public static final double BLOCK_REACH_DOWN = 1;
    public static final double BLOCK_REACH_UP = 1.5;
    /** Downward reach while standing on top of a block whose top is open - see {@link #canReachBlock}. */
    public static final double BLOCK_REACH_DOWN_OPEN = 2;

    Swarm(UUID id, ServerLevel level, Kind kind, SwarmOrigin origin, String eventId, boolean climber, long createdTick) {
        this.id = id;
        this.level = level;
        this.kind = kind;
        this.origin = origin;
        this.eventId = eventId;
        this.climber = climber;
        this.createdTick = createdTick;
        // The trail's capacity is fixed when the swarm is created. A later change to the table
        // does not resize it.
        this.trail = new Trail(table().trailCapacity());
        // Count the vanguard's stillness from the swarm's creation.
        this.lastVanguardMoveTick = createdTick;
    }

    /** Read on every call rather than cached in the swarm. */
    static SwarmTable table() {
        // Because the table is read on each call, changes to the design data reach existing
        // swarms, except for the trail capacity.
        return DesignData.swarm();
    }

    public UUID id() {
        return id;
    }

    public ServerLevel level() {
        return level;
    }

    public Kind kind() {
        return kind;
    }

    public SwarmOrigin origin() {
        return origin;
    }

    public String eventId() {
        return eventId;
    }

    public boolean climber() {
        return climber;
    }

    public int size() {
        return members.size();
    }

    public boolean isEmpty() {
        return members.isEmpty();
    }

    /** Largest size this swarm has reached. */
    public int peak() {
        return peak;
    }

    // === Departure memory ===

    /** Record that a member left. */
    void noteDeparture(UUID uuid, long now) {
        departed.add(uuid);
        lastDepartureTick = now;
    }

    /** A departed member came back. */
    void noteArrival(UUID uuid) {
        departed.remove(uuid);
    }

    /**
     * Whether members that left recently may still return. Once the table's settle window after the
     * last departure has passed, the memory is cleared and the answer is no.
     */
    boolean membersMissing(long gameTime) {
        if (departed.isEmpty()) {
            return false;
        }
        // Once the window has passed, the whole memory is cleared, including members still
        // expected back. Because NEVER is only -(2^61), subtracting it here cannot wrap.
        if (gameTime - lastDepartureTick >= table().settleWindowTicks()) {
            departed.clear();
            return false;
        }
        return true;
    }

    public List<Mob> members() {
        // This is a snapshot copy. Later joins or departures do not show up in it.
        return List.copyOf(members.keySet());
    }

    /** Members currently flagged active. */
    public List<Mob> activeMembers() {
        List<Mob> a = new ArrayList<>(members.size());
        for (Member m : members.values()) {
            if (m.active) {
                a.add(m.mob);
            }
        }
        return a;
    }

    /** Count of {@link #activeMembers}. */
    public int activeCount() {
        int n = 0;
        for (Member m : members.values()) {
            if (m.active) {
                n++;
            }
        }
        return n;
    }

    public boolean contains(Mob mob) {
        return members.containsKey(mob);
    }

    public boolean isActive(Mob mob) {
        Member m = members.get(mob);
        return m != null && m.active;
    }

    /** Package access to a member's state. */
    @Nullable
    Member member(Mob mob) {
        return members.get(mob);
    }

    @Nullable
    public SwarmRole role(Mob mob) {
        Member m = members.get(mob);
        return m != null ? m.role : null;
    }

    public int slot(Mob mob) {
        Member m = members.get(mob);
        return m != null ? m.slot : -1;
    }

    // === Vanguard ===

    /** The member leading the swarm, or null. */
    @Nullable
    public Mob vanguard() {
        return vanguard;
    }

    public boolean isVanguard(Mob mob) {
        return mob == vanguard;
    }

    /** Followers steer along the trail instead of walking the route themselves. */
    public boolean isFollower(Mob mob) {
        // With no vanguard, every member counts as a follower.
        return mob != vanguard && members.containsKey(mob);
    }

    /** Whether the vanguard is engaged in a fight. */
    public boolean isVanguardEngaged() {
        return vanguardEngaged;
    }

    /** Game ticks since the vanguard last moved. */
    public long ticksSinceVanguardMoved() {
        // This starts counting from creation until the vanguard first moves.
        return level.getGameTime() - lastVanguardMoveTick;
    }

    // === Commands ===

    @Nullable
    public LivingEntity target() {
        return target;
    }

    public TargetReason targetReason() {
        return targetReason;
    }

    public Mode mode() {
        return mode;
    }

    @Nullable
    public Vec3 destination() {
        return destination;
    }

    /**
     * Where the lead walks: a living target while hunting or sieging, the target block while sieging
     * without one, the destination otherwise. Null while spreading or breaching.
     */
    @Nullable
    public Vec3 leadGoal() {
        return switch (mode) {
            // A dead or missing hunt target falls back to the destination.
            case HUNT -> target != null && target.isAlive() ? target.position() : destination;
            case SPREAD, BREACH -> null;
            case SIEGE -> {
                if (target != null && target.isAlive()) {
                    yield target.position();
                }
                // The lead walks to the bottom centre of the block, at its floor height.
                yield targetBlock != null ? Vec3.atBottomCenterOf(targetBlock) : null;
            }
            default -> destination;
        };
    }

    /** The current route envelope, or null. */
    @Nullable
    public InvaderNavigation.Envelope envelope() {
        return envelope;
    }

    /**
     * Whether climbing is allowed: decided by the current leg's envelope, else the swarm's envelope;
     * true when neither is set.
     */
    public boolean legAllowsClimb() {
        // The leg's envelope takes precedence over the swarm's.
        InvaderNavigation.Envelope e = legEnvelope != null ? legEnvelope : envelope;
        return e == null || e.canClimb();
    }

    public Trail trail() {
        return trail;
    }

    public double paceSpeed() {
        return paceSpeed;
    }

    // === Formation ===

    /** The member's index in the current formation, or -1. */
    public int formationIndex(Mob mob) {
        Member m = members.get(mob);
        return m != null ? m.formationIndex : -1;
    }

    /** The spot this member holds in the formation, or null. */
    @Nullable
    public Vec3 formationPoint(Mob mob) {
        Member m = members.get(mob);
        return m != null ? m.formationPoint : null;
    }

    /** The trail sequence of the member's formation point, or -1. */
    public long formationSeq(Mob mob) {
        Member m = members.get(mob);
        return m != null ? m.formationSeq : -1;
    }

    /** Follower currently lagging behind its formation point. */
    public boolean isLagging(Mob mob) {
        Member m = members.get(mob);
        return m != null && m.lagging;
    }

    /** Swarm-level counterpart of {@link #isLagging}. */
    public boolean anyLagging() {
        return anyLagging;
    }

    /** The vanguard waits for laggers while wandering, hunting or sieging, up to the table's wait cap,
     *  unless it is engaged in a fight. */
    public boolean shouldVanguardWait() {
        // waitTicks is compared against the cap, so once it reaches the cap the vanguard moves on
        // even with laggers.
        return anyLagging && waitTicks < table().waitCapTicks()
                && (mode == Mode.WANDER || mode == Mode.HUNT || mode == Mode.SIEGE)
                && !vanguardEngaged;
    }

    /**
     * The point a ground follower steers toward this tick: the trail point at its cursor, or its
     * formation point once the trail up to its formation sequence is walked. Null for the vanguard,
     * non-ground swarms, and once the member has arrived at its formation point.
     *
     * <p>The cursor only moves forward: it picks up the trail a few points ahead and advances past points
     * the member stands beside. It is re-seeded from the nearest trail point only when it no longer lies
     * on the trail.
     */
    @Nullable
    public Vec3 followerSteerPoint(Mob mob) {
        Member m = members.get(mob);
        if (m == null || mob == vanguard || kind != Kind.GROUND) {
            return null;
        }
        Vec3 seat = m.formationPoint;
        // With no trail, or no formation sequence, there is nothing to follow, so the follower
        // heads straight for its formation point.
        if (trail.isEmpty() || m.formationSeq < 0L) {
            return seat != null && !arrived(mob.position(), seat) ? seat : null;
        }

        Vec3 p = mob.position();
        // The formation sequence can be ahead of the newest recorded trail point, so the cursor is
        // clamped to what exists. Otherwise the loop below would ask for points the trail has not
        // recorded yet.
        long tailSeq = Math.min(m.formationSeq, trail.newestSeq());
        if (!trail.has(m.cursor)) {
            // A fresh cursor is -1 and a dropped cursor points at a trimmed sequence. Both cases
            // seed from the nearest point over the whole trail, which is the only place the cursor
            // may jump backwards.
            m.cursor = trail.nearestSeq(p); // first sight, or the cursor fell off the trail
        }
        // Pick up the trail a few points ahead of the cursor; never move the cursor back.
        long reach = trail.nearestSeq(p, m.cursor, Math.min(m.cursor + LOOKAHEAD_POINTS, tailSeq + 1));
        if (reach > m.cursor) {
            m.cursor = reach;
        }
        // Advance past points the member already stands beside.
        while (m.cursor < tailSeq && horizontalNear(p, m.cursor, CURSOR_REACH)) {
            m.cursor++;
        }
        // This uses >= rather than == because the cursor never moves back. If a new formation
        // gives a lower formation sequence, the cursor may already sit past it.
        if (m.cursor >= tailSeq) {
            // Trail walked up to the formation point: steer to the formation point itself.
            return seat != null && !arrived(p, seat) ? seat : null;
        }
        return trail.point(m.cursor);
    }

    /** The {@link Trail.Kind} of the member's cursor point, or null when it is not on the trail. */
    @Nullable
    public Trail.Kind followerNextKind(Mob mob) {
        Member m = members.get(mob);
        return m == null || !trail.has(m.cursor) ? null : trail.kind(m.cursor);
    }

    /** The member's trail cursor, or -1. */
    public long followerCursor(Mob mob) {
        Member m = members.get(mob);
        return m != null ? m.cursor : -1L;
    }

    /** Reset this member's trail cursor to the trail point nearest where it now stands. */
    public void retreatCursor(Mob mob) {
        Member m = members.get(mob);
        if (m != null && !trail.isEmpty()) {
            // Unlike followerSteerPoint, this may move the cursor backwards, to whichever trail
            // point is nearest.
            m.cursor = trail.nearestSeq(mob.position());
        }
    }

    /** Follow speed: the table's catch-up speed while farther than the catch-up distance from the
     *  formation point, 1 otherwise. */
    public double followSpeed(Mob mob) {
        Member m = members.get(mob);
        if (m == null || m.formationPoint == null) {
            // A speed of 1 is the normal follow speed, used when there is no formation point.
            return 1;
        }
        double catchUp = table().catchUpDistance();
        // Squared distances avoid a square root. A catch-up distance of 6 compares against 36.
        return mob.position().distanceToSqr(m.formationPoint) > catchUp * catchUp ? table().catchUpSpeed() : 1;
    }

    /** {@code pos} within {@code radius} horizontally of the trail point {@code seq} and within
     *  {@link #CURSOR_REACH_DY} of it vertically. */
    private boolean horizontalNear(Vec3 pos, long seq, double radius) {
        double dx = pos.x - trail.x(seq);
        double dz = pos.z - trail.z(seq);
        double dy = pos.y - trail.y(seq);
        // The horizontal test uses the given radius, while the vertical tolerance is always
        // CURSOR_REACH_DY.
        return dx * dx + dz * dz <= radius * radius && Math.abs(dy) <= CURSOR_REACH_DY;
    }

    /** Whether {@code pos} counts as having arrived at {@code stand}. */
    private static boolean arrived(Vec3 pos, Vec3 stand) {
        double dx = pos.x - stand.x;
        double dz = pos.z - stand.z;
        // Arrival allows 0.6 horizontally but 3 vertically, so a point across a step or drop still
        // counts.
        return dx * dx + dz * dz <= ARRIVE_SQ && Math.abs(pos.y - stand.y) <= ARRIVE_DY;
    }

    // === Division of labour ===

    /** The target handed to this member, or null. */
    @Nullable
    public LivingEntity handedTarget(Mob mob) {
        Member m = members.get(mob);
        return m != null ? m.handed : null;
    }

    /** The member's own local target while it is still valid, else null. */
    @Nullable
    public LivingEntity localTarget(Mob mob) {
        Member m = members.get(mob);
        // Strict <: the local target lapses on the localUntil tick itself.
        return m != null && m.localTarget != null && level.getGameTime() < m.localUntil
                ? m.localTarget : null;
    }

    /**
     * The handed target of a FRONT member that is not a shielder, while it lives and stays within the
     * engage radius plus the clear margin; else null.
     */
    @Nullable
    public LivingEntity engageTarget(Mob mob) {
        Member m = members.get(mob);
        // Shielders never engage, even in the FRONT role.
        if (m == null || m.role != SwarmRole.FRONT || SwarmRole.isShielder(mob.getType())) {
            return null;
        }
        // Hysteresis past the claim radius, so membership does not flicker at the boundary.
        if (m.handed == null || !m.handed.isAlive()) {
            return null;
        }
        // The keep radius exceeds the claim radius by the clear margin. For example, an engage
        // radius of 8 and a margin of 2 keep the target out to 10 blocks (squared 100).
        double keepRadius = table().engageRadius() + table().clearMargin();
        if (mob.distanceToSqr(m.handed) > keepRadius * keepRadius) {
            return null;
        }
        return m.handed;
    }

    /** This member's slot on the ring around its engage target, or null. */
    @Nullable
    public Vec3 engageSlot(Mob mob) {
        Member m = members.get(mob);
        LivingEntity engaged = engageTarget(mob);
        if (m == null || engaged == null || m.engageCount <= 0) {
            return null;
        }
        // Radius = half of each width plus the pad. For example, two mobs 0.6 wide give 0.3 + 0.3
        // + 0.6 = 1.2.
        double radius = engaged.getBbWidth() * 0.5 + mob.getBbWidth() * 0.5 + ENGAGE_REACH_PAD;
        // The ring is split evenly from the base angle. With 4 slots and base 0, index 1 sits at
        // π/2 and index 2 at π.
        double angle = m.engageBaseAngle + 2 * Math.PI * m.engageIndex / m.engageCount;
        // The slot takes the target's height, so it rises and falls with the target.
        return new Vec3(engaged.getX() + Math.cos(angle) * radius, engaged.getY(),
                engaged.getZ() + Math.sin(angle) * radius);
    }

    /** This member's slot on the ring around the breach block while breaching, else around the target
     *  block; null when the member holds no block slot. */
    @Nullable
    public Vec3 blockEngageSlot(Mob mob) {
        Member m = members.get(mob);
        BlockPos block = mode == Mode.BREACH && breachPos != null ? breachPos : targetBlock;
        // engageCount must be positive before it is used as a divisor for the slot angle.
        if (m == null || block == null || !m.blockEngaged || m.engageCount <= 0) {
            return null;
        }
        double radius = blockRingRadius(mob);
        double angle = m.engageBaseAngle + 2 * Math.PI * m.engageIndex / m.engageCount;
        Vec3 centre = Vec3.atBottomCenterOf(block);
        // The slot keeps the mob's own height rather than the block's, so only the horizontal
        // position around the block is set.
        return new Vec3(centre.x + Math.cos(angle) * radius, mob.getY(), centre.z + Math.sin(angle) * radius);
    }

    /** Ring radius around a block: half a block, half the mob's width and the reach pad. */
    static double blockRingRadius(Mob mob) {
        // Example: a mob 0.6 wide gives 0.5 + 0.3 + 0.6 = 1.4 from the block's centre.
        return 0.5 + mob.getBbWidth() * 0.5 + ENGAGE_REACH_PAD;
    }

    /** Whether the block lies inside the mob's reach box. The box reaches further down when the mob
     *  stands on top of the block and the space above it is open. */
    public static boolean canReachBlock(Mob mob, BlockPos pos) {
        AABB box = mob.getBoundingBox();
        double down = BLOCK_REACH_DOWN;
        // This requires the feet to be at or above the block's top and no more than
        // BLOCK_REACH_DOWN above it, with a 0.001 tolerance. For block y 64 (top 65), feet at 65.0
        // qualify, but feet at 66.5 do not, because 65.5 > 65.001.
        if (box.minY >= pos.getY() + 1.0 - 0.001 && box.minY - BLOCK_REACH_DOWN <= pos.getY() + 1.0 + 0.001
                && openTop(mob.level(), pos)) {
            down = BLOCK_REACH_DOWN_OPEN;
        }
        return new AABB(box.minX - BLOCK_REACH_SIDE, box.minY - down, box.minZ - BLOCK_REACH_SIDE,
                box.maxX + BLOCK_REACH_SIDE, box.maxY + BLOCK_REACH_UP, box.maxZ + BLOCK_REACH_SIDE)
                .intersects(new AABB(pos));
    }

    /** Whether the block's height lies within the mob's vertical reach, widened by {@code pad}. */
    public static boolean withinBlockReachHeight(Mob mob, BlockPos pos, double pad) {
        // Unlike canReachBlock, there is no upper limit here: any mob standing at or above the
        // block's top with open space over it gets the longer downward reach.
        double down = pos.getY() + 1.0 <= mob.getY() + 0.001 && openTop(mob.level(), pos)
                ? BLOCK_REACH_DOWN_OPEN : BLOCK_REACH_DOWN;
        double low = mob.getY() - down - pad;
        double high = mob.getY() + mob.getBbHeight() + BLOCK_REACH_UP + pad;
        // The block spans [y, y + 1) and must overlap (low, high). Example: mob y 64, height 1.95,
        // pad 0 gives high 67.45 and low 63, or 62 when the top is open. Block 67 passes, block 68
        // does not.
        return pos.getY() < high && pos.getY() + 1.0 > low;
    }

    /** Whether the space above {@code pos} has no collision; an unloaded chunk counts as closed. */
    private static boolean openTop(Level level, BlockPos pos) {
        BlockPos above = pos.above();
        BlockState state;
        if (level instanceof ServerLevel serverLevel) {
            // getChunkNow returns only an already loaded chunk and never loads one. Shifting by 4
            // turns block coordinates into chunk coordinates. If the chunk is missing, the top
            // counts as closed and the shorter reach applies.
            LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(above.getX() >> 4, above.getZ() >> 4);
            if (chunk == null) {
                return false;
            }
            state = chunk.getBlockState(above);
        } else {
            state = level.getBlockState(above);
        }
        // An empty collision shape means nothing solid above, which includes air and non-colliding
        // blocks.
        return state.getCollisionShape(level, above).isEmpty();
    }

    /** Hold off siege arrival until the given tick. */
    public void holdSiegeArrival(long untilTick) {
        this.siegeArrivalHoldUntil = untilTick;
        // Holding the arrival also withdraws an arrival that was already reached.
        siegeArrived = false;
    }

    // === Targeting ===

    /** Stop pursuing the entity for the table's give-up time, dropping it as target, retaliation
     *  player and failed-leg subject. */
    public void giveUpTarget(LivingEntity entity) {
        gaveUpUntil.put(entity.getUUID(), level.getGameTime() + table().giveUpTicks());
        // This compares references, so only this exact entity object is dropped as target.
        if (target == entity) {
            target = null;
            cachedOther = null;
        }
        // The retaliation player is cleared only when the given-up entity is a player.
        if (entity instanceof Player && entity.getUUID().equals(retaliationPlayer)) {
            retaliationPlayer = null;
        }
        if (entity.getUUID().equals(targetFailedLegsFor)) {
            targetFailedLegs = 0;
            targetFailedLegsFor = null;
        }
    }

    /** Record an engage hit against the entity. */
    public void noteEngageHit(LivingEntity entity) {
        lastEngageHitTick = level.getGameTime();
        lastEngageHitTarget = entity.getUUID();
    }

    /** Whether the last engage hit was against the entity and at most {@code ticks} ago. */
    public boolean engageHitRecently(LivingEntity entity, int ticks) {
        // The window is inclusive. With no hit recorded, the stored target is null and this is
        // always false.
        return entity.getUUID().equals(lastEngageHitTarget) && level.getGameTime() - lastEngageHitTick <= ticks;
    }

    /** Whether the swarm has given up on the entity and the give-up time has not passed. */
    public boolean hasGivenUp(LivingEntity entity) {
        Long until = gaveUpUntil.get(entity.getUUID());
        // Strict <: the give-up has expired on the tick it is due.
        return until != null && level.getGameTime() < until;
    }

    /** Make the entity the swarm's target; a player becomes the hunt target. */
    public void commandTarget(LivingEntity entity) {
        // An explicit command lifts any earlier give-up on this entity.
        gaveUpUntil.remove(entity.getUUID());
        if (entity instanceof Player player) {
            huntTarget = player.getUUID();
            huntLostTicks = 0;
            huntFailedLegs = 0;
            setTarget(player, TargetReason.HUNT);
        } else {
            setTarget(entity, TargetReason.OTHER);
        }
    }

    /** Offer a target; taken when the swarm has none or the offer outranks the current reason. */
    public void offerTarget(LivingEntity entity) {
        // An offer also lifts a give-up, even when the offer is then not taken.
        gaveUpUntil.remove(entity.getUUID());
        TargetReason reason = entity instanceof Player ? TargetReason.PLAYER : TargetReason.OTHER;
        // The comparison is strict, so an equal rank never replaces the current target. A PLAYER
        // offer (rank 3) only replaces an OTHER target, never HUNT, WATCHED or RETALIATION.
        if (target == null || reason.rank < targetReason.rank) {
            setTarget(entity, reason);
        }
    }

    void setTarget(@Nullable LivingEntity target, TargetReason reason) {
        // targetSince restarts only when the entity changes. Setting the same target again keeps
        // its age.
        if (target != this.target) {
            targetSince = level.getGameTime();
        }
        this.target = target;
        // Clearing the target resets the reason to OTHER, the weakest rank.
        targetReason = target != null ? reason : TargetReason.OTHER;
    }

    /** Whether the swarm is in SPREAD mode. */
    public boolean isSpreading() {
        return mode == Mode.SPREAD;
    }

    /** This member's spread spot while spreading, else null. */
    @Nullable
    public BlockPos spreadSpot(Mob mob) {
        if (mode != Mode.SPREAD) {
            return null;
        }
        Member m = members.get(mob);
        return m != null ? m.spreadSpot : null;
    }

    /** The spread centre while spreading, else null. */
    @Nullable
    public BlockPos spreadCentre() {
        return mode == Mode.SPREAD ? spreadCentre : null;
    }

    /** Mark the member as started at its spread spot; only while spreading. */
    public void noteSpreadStarted(Mob mob) {
        Member m = members.get(mob);
        if (m != null && mode == Mode.SPREAD) {
            m.spreadStarted = true;
        }
    }

    /** Mark the member as finished at its spread spot; only while spreading. */
    public void noteSpreadFinished(Mob mob) {
        Member m = members.get(mob);
        if (m != null && mode == Mode.SPREAD) {
            m.spreadFinished = true;
        }
    }

    /** The vanguard leapt: flush the current leg and record the take-off point as a LEAP trail point. */
    public void noteVanguardLeap(Vec3 position) {
        SwarmPaths.flushLeg(this);
        trail.append(position, Trail.Kind.LEAP);
    }

    /** The member's air formation index, or -1. */
    public int airFormationIndex(Mob mob) {
        Member m = members.get(mob);
        return m != null ? m.airIndex : -1;
    }

    /**
     * Lateral offset of an air member: even indices to one side, odd ones to the other, one
     * {@link SwarmTable#airLateralSpacing} further out every two members. 0 without an air index.
     */
    public double airLateralOffset(Mob mob) {
        int i = airFormationIndex(mob);
        if (i < 0) {
            return 0;
        }
        // Example with spacing s: index 0 → +s, 1 → −s, 2 → +2s, 3 → −2s.
        int file = i / 2 + 1; // 1, 1, 2, 2, 3, 3...
        return ((i % 2 == 0) ? 1 : -1) * file * table().airLateralSpacing();
    }

    // === Commands (mutation) ===

    /** Siege the block. A different block than the current one resets the arrival state; any breach
     *  ends and the destination is cleared. */
    public void setSiege(BlockPos block) {
        // Re-sieging the same block keeps the arrival flag and any arrival hold. Only a new block
        // resets them.
        if (!block.equals(targetBlock)) {
            siegeArrived = false;
            siegeArrivalHoldUntil = NEVER;
        }
        // immutable() avoids holding a mutable position the caller may keep changing.
        this.targetBlock = block.immutable();
        this.breachPos = null;
        this.mode = Mode.SIEGE;
        this.destination = null;
    }

    /** Breach the block. */
    public void setBreach(BlockPos block) {
        // The target block and destination are left untouched, so endBreach can return to SIEGE.
        this.breachPos = block.immutable();
        this.mode = Mode.BREACH;
    }

    /** Leave BREACH: back to SIEGE when a target block is set, and clear the leg backoff and counters. */
    public void endBreach() {
        breachPos = null;
        if (targetBlock != null) {
            mode = Mode.SIEGE;
        }
        legBackoffUntil = 0;
        legFailures = 0;
        consecutiveBlockedLegs = 0;
    }

    /** Hold off new legs until the given tick; extends an existing hold, never shortens one. */
    public void holdLegs(long untilTick) {
        // max() ensures a shorter request never cuts an existing hold short.
        this.legBackoffUntil = Math.max(this.legBackoffUntil, untilTick);
    }

    /** Drop every leg hold and reset the leg counters. */
    public void resumeLegs() {
        this.legBackoffUntil = 0;
        this.legFailures = 0;
        this.consecutiveBlockedLegs = 0;
        this.slimLegs = 0;
    }

    /** Leave SIEGE and BREACH: back to HUNT with a target, else WANDER. */
    public void clearSiege() {
        this.targetBlock = null;
        this.breachPos = null;
        this.siegeArrived = false;
        siegeArrivalHoldUntil = NEVER;
        if (mode == Mode.SIEGE || mode == Mode.BREACH) {
            // This falls back to HUNT whenever any target is set, player or not.
            mode = target != null ? Mode.HUNT : Mode.WANDER;
        }
    }

    /** Override the table's siege engage radius. */
    public void setSiegeEngageRadius(double radius) {
        this.siegeEngageRadius = radius;
    }

    /** The override when set, else the table's siege engage radius. */
    double siegeEngageRadius() {
        // Only a negative value means unset, so an override of 0 is honoured.
        return siegeEngageRadius >= 0 ? siegeEngageRadius : table().siegeEngageRadius();
    }

    /** The block SIEGE targets, or null. */
    @Nullable
    public BlockPos targetBlock() {
        return targetBlock;
    }

    /** The block BREACH targets, or null. */
    @Nullable
    public BlockPos breachPos() {
        return breachPos;
    }

    /** Consecutive legs that ended blocked. */
    public int consecutiveBlockedLegs() {
        return consecutiveBlockedLegs;
    }

    public void setTestBounds(@Nullable AABB testBounds) {
        this.testBounds = testBounds;
    }

    // === Drive ===

    /** Leg and siege state on one line, for debugging. */
    public String debugState() {
        long now = level.getGameTime();
        return "mode=" + mode
                + " arrived=" + siegeArrived
                + " engaged=" + vanguardEngaged
                + " blocked=" + consecutiveBlockedLegs
                + " failures=" + legFailures
                + " backoff=" + Math.max(0, legBackoffUntil - now)
                + " slim=" + slimLegs
                + " holdArrival=" + Math.max(0, siegeArrivalHoldUntil - now)
                + " leg=" + (currentLeg != null)
                + " legs=" + pathRequests(SwarmPaths.RequestKind.LEG);
    }

    /** Number of path requests made, by kind. */
    public long pathRequests(SwarmPaths.RequestKind kind) {
        // The counter array is sized to RequestKind.values(), so every ordinal has a slot.
        return pathRequests[kind.ordinal()];
    }

    @Override
    public String toString() {
        // A UUID string is always 36 characters, so taking the first 8 cannot fail.
        return "Swarm[" + id.toString().substring(0, 8) + " " + kind + " " + origin + " " + mode + " size=" + members.size() + "]";
    }

    /** The first eight characters of the id. */
    public String shortId() {
        return id.toString().substring(0, 8);
    }

    List<Member> memberStates() {
        return List.copyOf(members.values());
    }

    /** Read-only view of the member states, keyed by mob. */
    Map<Mob, Member> memberView() {
        // Unlike memberStates, this view reflects later changes to the membership.
        return Collections.unmodifiableMap(members);
    }
}
