package com.veltera.overgrownvegetation.entity.flyer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A flock of sky flyers and its shared state. Members keep their membership while perched, and the
 * flock-level coordination lives here:
 * <ul>
 *   <li>PATROL: one shared waypoint, picked from the leader's position, steers the whole flock.
 *   <li>PATROL -&gt; ROOST when the leader wants to rest and a roost is found, or a member has perched.
 *   <li>ROOST -&gt; WAKE when the leader no longer wants to rest; members take off with staggered delays.
 *   <li>WAKE -&gt; PATROL once no member is perched; FLEE after a flush or a spook, then back to patrolling.
 * </ul>
 */
public final class Flock {
    public enum State { PATROL, ROOST, WAKE, FLEE }

    /** How long the flock scatters after its leader dies. */
    public static final int SCATTER_TICKS = 30;
    /** Radius in blocks around home that patrol waypoints are kept within. */
    public static final double HOME_RADIUS = 64.0;

    /** Distance range of a new patrol waypoint. */
    public static final double PATROL_MIN = 40, PATROL_MAX = 80;
    /** Spread in degrees either side of the leader's fan center for a new waypoint. */
    public static final double PATROL_FAN = 50.0;
    /** Patience in ticks before re-aiming if the group never closes in on its goal. */
    public static final int PATROL_GIVE_UP = 400;

    /** Roost search radius, and the wider radius used when too few perches turn up... */
    public static final int ROOST_RADIUS = 24;
    public static final int ROOST_RADIUS_WIDE = 40;
    /** ...and the minimum spacing between perches. */
    public static final double PERCH_GAP = 3.0;

    /** Ticks a startled flock stays fleeing before it may settle again. */
    public static final int FLEE_TICKS = 90;

    /** Cap on the staggered takeoff delay when the flock wakes. */
    public static final int WAKE_SPREAD = 60;

    /**
     * Weak keys let a level that never fires Unload still be collected. Each inner map is keyed by
     * flock id.
     */
    private static final Map<ServerLevel, Map<UUID, Flock>> BY_LEVEL = new WeakHashMap<>();

    public final UUID id;

    /** Members in slot order (index = slot). Built by {@link #add}, pruned in {@link #tick}. */
    final List<SkyFlyer> members = new ArrayList<>();
    /** Slot key per member, parallel to {@link #members} and kept sorted ascending. */
    private final List<Integer> keys = new ArrayList<>();

    BlockPos home;
    double layer;
    State state = State.PATROL;
    /** Remaining scatter ticks after the leader died. */
    int scatter;

    /** Most recent alert point and how long it stays fresh. */
    double alertX, alertZ;
    int alertTicks;

    private long lastTick = Long.MIN_VALUE;
    private SkyFlyer lastLeader; // last tick's front bird

    // The shared patrol waypoint the whole flock steers by.
    double patrolX, patrolZ;
    boolean hasPatrol;
    boolean returningHome;
    private int patrolTicks;
    double fleeHeading;
    int fleeTicks;

    /** Delay before a failed roost pick is retried; also spreads the first pick across flocks. */
    static final int ROOST_SPREAD = 100;

    /** Countdown to the next roost pick while patrolling. */
    private int roostRetry;
    /** Last tick's roost need, and whether a tick has run yet. */
    private boolean wantedRoost, seenTick;
    /** Where the flock last settled or picked its roost. */
    BlockPos roostCenter;

    private Flock(UUID id, BlockPos home, double layer) {
        this.id = id;
        this.home = home;
        this.layer = layer;
    }

    /**
     * Returns the existing flock for this id if there is one. In that case home and layer from
     * this call are ignored.
     */
    static Flock obtain(ServerLevel level, UUID id, BlockPos home, double layer) {
        return BY_LEVEL.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(id, k -> new Flock(k, home, layer));
    }

    static Flock find(ServerLevel level, UUID id) {
        var map = BY_LEVEL.get(level);
        return map == null ? null : map.get(id);
    }

    public int size() { return members.size(); }
    public SkyFlyer leader() { return members.isEmpty() ? null : members.get(0); }
    /** A member's slot in this flock, or -1 if it isn't in it. */
    public int slotOf(SkyFlyer m) { return members.indexOf(m); }
    public State state() { return state; }

    /** Read-only member list for aggregate queries; never mutate via this. */
    public List<SkyFlyer> membersView() { return Collections.unmodifiableList(members); }

    /** Adds a member at slot {@code key}; keeps {@link #members} and {@link #keys} sorted by key.
     *  A negative key takes the next slot past the highest. */
    void add(SkyFlyer m, int key) {
        // Repeat adds are ignored, so a member holds at most one slot.
        if (members.contains(m)) return;
        // Example: keys [0, 2, 5] turn a negative key into 6. An empty flock starts at 0.
        if (key < 0) key = keys.isEmpty() ? 0 : keys.get(keys.size() - 1) + 1;
        int idx = 0;
        while (idx < keys.size() && keys.get(idx) <= key) idx++;
        members.add(idx, m);
        keys.add(idx, key);
    }

    void remove(SkyFlyer m) {
        // Both lists drop the same index so they stay parallel.
        int idx = members.indexOf(m);
        if (idx >= 0) { members.remove(idx); keys.remove(idx); }
    }

    /** Once per server tick per flock (guarded): prune members, handle a dead leader, count down
     *  timers and run the state machine. */
    void tick(ServerLevel level) {
        long now = level.m_46467_();
        // Several members may call tick in one tick; only the first call with a given m_46467_()
        // value runs.
        if (now == lastTick) return;
        lastTick = now;

        // Walking backwards keeps index removal from skipping a member. Members whose flock field
        // points elsewhere or that sit in another level are also pruned here.
        for (int i = members.size() - 1; i >= 0; i--) {
            SkyFlyer m = members.get(i);
            if (m.m_213877_() || !m.m_6084_() || m.flock != this || m.m_9236_() != level) {
                members.remove(i);
                keys.remove(i);
            }
        }
        // An emptied flock drops itself from the registry. A later obtain with the same id builds
        // a fresh flock.
        if (members.isEmpty()) {
            var map = BY_LEVEL.get(level);
            if (map != null) map.remove(id);
            return; // empty: drop the flock
        }

        SkyFlyer lead = members.get(0); // members are slot-ordered; slot 0 is the leader
        // A change of front bird triggers the scatter only if the previous one reports m_21224_().
        // Any other change just hands slot 0 over.
        if (lastLeader != null && lastLeader != lead && lastLeader.m_21224_()) {
            scatter = SCATTER_TICKS; // the leader died: scatter
            for (SkyFlyer m : members) m.onScatter();
            hasPatrol = false;
        }
        lastLeader = lead;
        if (scatter > 0) scatter--;
        if (alertTicks > 0) alertTicks--;

        // The leader's roost need drives the whole flock.
        boolean wantsRoost = lead.wantsRoost();
        // This fires only on the tick the need first appears, never on the very first tick, and
        // only in PATROL. floorMod keeps a negative hash in range: hash -7 gives 93, so the first
        // pick waits 94 ticks.
        if (wantsRoost && !wantedRoost && seenTick && state == State.PATROL) {
            roostRetry = 1 + Math.floorMod(id.hashCode(), 100); // staggers the first roost pick per flock
        }
        wantedRoost = wantsRoost;
        seenTick = true;

        RandomSource rng = level.m_213780_();
        switch (state) {
            case PATROL -> {
                // This check runs before the roost countdown, so a member that landed on its own
                // pulls the flock down. The flock goes to ROOST, or to WAKE if the leader is not
                // tired.
                if (anyPerched()) {
                    // A member already landed: the flock gathers there.
                    state = wantsRoost ? State.ROOST : State.WAKE;
                    if (state == State.WAKE) scheduleWake(rng);
                    roostCenter = lead.m_20183_();
                    break;
                }
                if (wantsRoost) {
                    // roostRetry is 0 when no stagger was set, so the pre-decrement picks at once.
                    // After a failed pick it waits ROOST_SPREAD ticks.
                    if (--roostRetry <= 0) pickRoost(level, lead.m_20183_());
                } else {
                    updatePatrol(lead, rng);
                }
            }
            case FLEE -> {
                // pickRoost may already have switched to ROOST, which the state check preserves.
                // The patrol waypoint is cleared either way.
                if (--fleeTicks <= 0) {
                    if (wantsRoost) pickRoost(level, lead.m_20183_());
                    if (state == State.FLEE) state = State.PATROL;
                    hasPatrol = false;
                }
            }
            case ROOST -> {
                if (!wantsRoost) { state = State.WAKE; scheduleWake(rng); }
            }
            case WAKE -> {
                // Wanting rest again returns to ROOST; members keep their perches.
                if (wantsRoost) { state = State.ROOST; break; }
                // Every member off its perch: back to patrolling.
                if (!anyPerched()) {
                    state = State.PATROL;
                    hasPatrol = false; // pick a fresh patrol point next tick
                    // Perches are cleared only once every member is off, so stragglers still know
                    // where they sat.
                    for (SkyFlyer m : members) m.perch = null;
                }
            }
        }
    }

    /** Whether any member is perched or settling onto a perch (modes 1 and 2). */
    private boolean anyPerched() {
        for (SkyFlyer m : members) {
            int mode = m.mode();
            if (mode == 2 || mode == 1) return true;
        }
        return false;
    }

    /** Assigns each member its own takeoff delay, growing by a random step up to {@link #WAKE_SPREAD},
     *  so a wake-up leaves piecemeal. */
    private void scheduleWake(RandomSource rng) {
        // The leader (slot 0) leaves at 0 and each later slot waits longer. The step is 4 plus
        // rng.m_188503_(10), and no delay exceeds WAKE_SPREAD.
        int offset = 0;
        for (SkyFlyer m : members) {
            m.takeoffDelay = offset;
            offset = Math.min(WAKE_SPREAD, offset + 4 + rng.m_188503_(10));
        }
    }

    /**
     * Picks perches near {@code start} and hands each member a distinct one in slot order; members
     * beyond the number of perches found get none. Retries later if nothing is found.
     */
    void pickRoost(ServerLevel level, BlockPos start) {
        int n = members.size();
        // The leader scores spots for the whole group; without a leader the probe runs with a default
        // clearance.
        SkyFlyer lead = leader();
        // This clearance only feeds the leaderless probe; with a leader, the leader's own search
        // is used.
        double gap = lead != null ? lead.perchClearUp() : 6.0;
        List<BlockPos> spots = lead != null
                ? lead.findPerchSpots(level, start, ROOST_RADIUS, n, PERCH_GAP)
                : SkyProbe.findPerches(level, start, ROOST_RADIUS, n, PERCH_GAP, gap);
        // The wide search runs only when perches are short, and its result is kept only if it
        // found more.
        if (spots.size() < n) { // too few: search wider
            List<BlockPos> wide = lead != null
                    ? lead.findPerchSpots(level, start, ROOST_RADIUS_WIDE, n, PERCH_GAP)
                    : SkyProbe.findPerches(level, start, ROOST_RADIUS_WIDE, n, PERCH_GAP, gap);
            if (wide.size() > spots.size()) spots = wide;
        }
        // On an empty result the state stays unchanged. Any partial result still roosts the flock.
        if (spots.isEmpty()) { roostRetry = ROOST_SPREAD; return; } // nothing found: look again later
        // Perches go out in slot order, so the leader gets the first spot, which also becomes
        // roostCenter. Slots past the spot count get a null perch.
        for (int i = 0; i < n; i++) {
            SkyFlyer m = members.get(i);
            m.perch = i < spots.size() ? spots.get(i) : null;
        }
        roostCenter = spots.get(0);
        state = State.ROOST;
    }

    /** Records a recent threat point. */
    void alert(double x, double z) {
        alertX = x;
        alertZ = z;
        // The alert stays fresh for 12 ticks, counted down in tick. A newer alert overwrites the
        // point and restarts the count.
        alertTicks = 12;
    }

    /** Flushes a roosting or waking flock: every member drops its perch and takes off after a small
     *  random delay, and the flock flees away from ({@code x}, {@code z}). A no-op in other states. */
    void flush(ServerLevel level, double x, double z) {
        if (state != State.ROOST && state != State.WAKE) return;
        SkyFlyer lead = leader();
        if (lead == null) return;
        RandomSource rng = level.m_213780_();
        for (SkyFlyer m : members) {
            m.perch = null;
            m.takeoffDelay = rng.m_188503_(4); // still quick, but not perfectly simultaneous
            m.startTakeoff();
        }
        // The vector runs from the threat to the leader, so the flock heads away from (x, z).
        fleeHeading = FlightBody.yawOf(lead.m_20185_() - x, lead.m_20189_() - z);
        fleeTicks = FLEE_TICKS;
        state = State.FLEE;
        hasPatrol = false;
    }

    /** Startles a patrolling or fleeing flock into fleeing along {@code fleeHeading} degrees. A no-op
     *  in ROOST/WAKE. */
    public void spook(double fleeHeading) {
        // A flush covers the perched states; a spook covers only the airborne ones.
        if (state != State.PATROL && state != State.FLEE) return;
        this.fleeHeading = fleeHeading;
        fleeTicks = FLEE_TICKS;
        state = State.FLEE;
        hasPatrol = false;
    }

    /** Points the shared patrol waypoint at ({@code x}, {@code z}). */
    public void steerPatrol(double x, double z) {
        patrolX = x;
        patrolZ = z;
        hasPatrol = true;
        // Patience is reset, so this point holds for PATROL_GIVE_UP ticks unless the leader
        // reaches it first.
        patrolTicks = PATROL_GIVE_UP;
    }

    /**
     * Keeps the shared waypoint until the leader comes within 12 blocks of it or the patience runs
     * out, then picks a new one: a point near home if the leader strayed too far, otherwise a point
     * ahead within the leader's fan, clamped to {@link #HOME_RADIUS}.
     */
    private void updatePatrol(SkyFlyer leader, RandomSource rng) {
        double toWx = patrolX - leader.m_20185_(), toWz = patrolZ - leader.m_20189_();
        // 144 is 12 squared. Short-circuiting means patrolTicks counts down only while a waypoint
        // exists and is still out of reach.
        if (!hasPatrol || toWx * toWx + toWz * toWz <= 144.0 || --patrolTicks <= 0) {
            double ax = leader.m_20185_() - (home.m_123341_() + 0.5), az = leader.m_20189_() - (home.m_123343_() + 0.5);
            // 2304 is 48 squared, three quarters of HOME_RADIUS. The return point lies within 0.4
            // × 64 = 25.6 blocks of the home block's center.
            if (ax * ax + az * az > 2304.0) {
                // Strayed far: head back to a random point near home.
                double a = rng.m_188500_() * Math.PI * 2;
                double r = rng.m_188500_() * HOME_RADIUS * 0.4;
                patrolX = home.m_123341_() + 0.5 + Math.cos(a) * r;
                patrolZ = home.m_123343_() + 0.5 + Math.sin(a) * r;
                returningHome = true;
            } else {
                returningHome = false;
                double fanCenter = leader.patrolFanCenter();
                double dir = Math.toRadians(fanCenter + (rng.m_188500_() * 2 - 1) * PATROL_FAN);
                double step = Mth.m_14139_(rng.m_188500_(), PATROL_MIN, PATROL_MAX);
                // The forward vector for a yaw in degrees is (-sin, cos), as in LooseFormation.
                // dir is the fan center ±PATROL_FAN, and step is drawn between PATROL_MIN and
                // PATROL_MAX.
                double wx = leader.m_20185_() - Math.sin(dir) * step;
                double wz = leader.m_20189_() + Math.cos(dir) * step;
                // Clamp the waypoint to the home radius.
                double ax2 = wx - (home.m_123341_() + 0.5), az2 = wz - (home.m_123343_() + 0.5);
                double adist = Math.sqrt(ax2 * ax2 + az2 * az2);
                // The waypoint is pulled back along the line from home. Example: a point 100
                // blocks east of home becomes one 64 blocks east.
                if (adist > HOME_RADIUS) {
                    wx = home.m_123341_() + 0.5 + ax2 / adist * HOME_RADIUS;
                    wz = home.m_123343_() + 0.5 + az2 / adist * HOME_RADIUS;
                }
                patrolX = wx;
                patrolZ = wz;
            }
            hasPatrol = true;
            patrolTicks = PATROL_GIVE_UP;
        }

    }

    // ===================================================================
    // Unloading
    // ===================================================================

    /** Bus hooks that clear flocks when levels unload or members leave. */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation")
    public static final class Unload {
        private Unload() {}

        /** A level unloading drops all its flocks. */
        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload ev) {
            // This drops every flock of the level at once; the members' own flock fields are not
            // touched here.
            if (ev.getLevel() instanceof ServerLevel sl) BY_LEVEL.remove(sl);
        }

        /** When a member is removed from the level, take it out of its flock and drop the flock if now
         *  empty. {@code Flock.tick} also prunes members every tick. */
        @SubscribeEvent
        public static void onLeave(EntityLeaveLevelEvent ev) {
            if (!(ev.getEntity() instanceof SkyFlyer sf)) return;
            // Only members whose m_213877_() is true are handled; other leave events are left to
            // the per-tick pruning.
            if (!sf.m_213877_() || sf.flock == null) return;
            if (!(ev.getLevel() instanceof ServerLevel sl)) return;
            sf.flock.remove(sf);
            // The flock is dropped only if this removal emptied it.
            forget(sl, sf.flock);
        }
    }

    /** Drops an emptied flock from its level's map. */
    static void forget(ServerLevel level, Flock f) {
        var map = BY_LEVEL.get(level);
        if (map != null && f.members.isEmpty()) map.remove(f.id);
    }

    /** Number of flocks tracked in the level. */
    public static int count(ServerLevel level) {
        var map = BY_LEVEL.get(level);
        return map == null ? 0 : map.size();
    }
}
