package com.veltera.overgrownvegetation.entity.cling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The locomotion core for clinging mobs. It owns the movement decisions (paths, modes, kinematic
 * cling travel) and exposes a small surface ({@link #follow}/{@link #moveTo}/{@link #handlesTravel}/
 * {@link #release}) for behaviors to call.
 *
 * <p>Two travel modes: {@link Mode#FLOOR} walks on the ground through the mob's move control,
 * {@link Mode#CLING} travels along surface-graph nodes with kinematic interpolation.</p>
 *
 * <p>Paths come from {@link SurfacePaths} asynchronously and are adopted per the mover's mode.
 * {@link SurfaceGraph.Kind#DROP} steps are walked over the edge and fallen down.</p>
 */
public final class ClingMover {

    /**
     * Clearance used in clingPoint so the hitbox sits just off a face plane or the ceiling rather
     * than exactly on it.
     */
    private static final double EPS = 0.01;
    /**
     * Minimum ticks between path requests; a forced repath ignores this cooldown.
     */
    private static final int REPATH_MIN = 10;
    /**
     * The goal centre must move more than this many blocks before a new path is requested
     * (compared squared, so 2.25).
     */
    private static final double REPATH_MOVED = 1.5;
    private static final int FLOOR_STEP_LIMIT = 40;     // ticks before a stuck floor step is aborted
    private static final int FLOOR_AIR_LIMIT = 12;      // ticks off floor before releasing to free mode

    /** Travel speed multiplier inside foliage. */
    public static final double FOLIAGE_SPEED = 0.6;
    public static final double CLING_SPEED = 1.0;

    public enum Mode {
        FLOOR,      // on the ground; too long in the air releases to FREE
        CLING,      // attached to a block: surface-graph travel
        FREE        // airborne / between surfaces: vanilla physics, tryAttach grabs on contact
    }

    /**
     * Entity-side effects the mover needs: anchor, forward facing and move speed.
     */
    public interface Body {
        void setClingAnchor(int anchor);
        void setClingForward(Vec3 forward);
        void setMoveSpeed(float speed);
    }

    private final Mob mob;
    private final Body body;

    /**
     * Starts airborne; the first live tick's tryAttach decides whether the mob stands on the floor
     * or clings.
     */
    private Mode mode = Mode.FREE;
    @Nullable private SurfaceNode node;

    private final Deque<SurfacePathfinder.Step> queue = new ArrayDeque<>();
    @Nullable private SurfacePathfinder.Step current;
    // Kinematics state for CLING travel.
    private final List<Vec3> waypoints = new ArrayList<>(2);
    /**
     * Kept in step with waypoints: same length, and entries are added and removed together so
     * index 0 always belongs to the next waypoint.
     */
    private final List<Integer> waypointAnchors = new ArrayList<>(2);
    private int stepTicks;

    // The follow target, entity or fixed point, never both.
    @Nullable private Entity followEntity;
    @Nullable private Vec3 followPos;
    private double reach = 1.0;
    private double speedMod = 1.0;
    /**
     * Goal centre the last request was made for, measured against REPATH_MOVED.
     */
    @Nullable private Vec3 requestedFor;
    private int repathCooldown;
    private boolean forceRepath;
    @Nullable private CompletableFuture<SurfacePathfinder.Result> pending;
    /**
     * Node the in-flight request started from; adopt compares it with where the mob is by the time
     * the result arrives.
     */
    @Nullable private SurfaceNode pendingStart;
    @Nullable private SurfacePathfinder.Result lastResult;

    private int grabCooldown;
    private boolean noCeilingGrab;   // set by release(): blocks ceiling grabs until the next attach
    private int airTicks;
    private int currentAnchor = 7;   // no anchor
    private Vec3 lastForward = new Vec3(0, 0, 1);

    // Largest gap between the hitbox and a face plane at which a grab attaches.
    private static final double GRAB_REACH = 0.12;

    public ClingMover(Mob mob, Body body) {
        this.mob = mob;
        this.body = body;
    }

    // ---------------------------------------------------------------------------------------------
    //  Queries / commands
    // ---------------------------------------------------------------------------------------------

    public Mode mode() { return mode; }

    /** Whether this mover takes over the entity's travel entirely. Only true cling travel does; the
     *  mover still ticks in floor mode (see tick). */
    public boolean handlesTravel() { return mode == Mode.CLING; }

    public boolean onFloor() { return mode == Mode.FLOOR; }

    /** Travelling the interior of a foliage structure (i.e. currently on a foliage node, not mid-leap). */
    public boolean inFoliage() {
        return mode == Mode.CLING && node != null && node.isFoliage()
                && (current == null || current.node().isFoliage());
    }

    @Nullable public SurfaceNode node() { return node; }

    /** The most recent pathfinding result. */
    @Nullable
    public SurfacePathfinder.Result lastResult() { return lastResult; }

    public int anchor() { return currentAnchor; }

    public void follow(Entity target, double speedMod, double reach) {
        // A repath is forced only when the target changes, so calling this every tick with the
        // same entity does not request a path each tick.
        if (followEntity != target) forceRepath = true;
        this.followEntity = target;
        this.followPos = null;
        this.speedMod = speedMod;
        this.reach = reach;
    }

    /**
     * Travel toward a fixed point until within {@code reach}, then idle.
     */
    public void moveTo(Vec3 target, double speedMod) {
        moveTo(target, speedMod, 0.5);
    }

    public void moveTo(Vec3 target, double speedMod, double reach) {
        // Forces a repath when there was no fixed target before or the new one is more than 0.5
        // blocks away (0.25 squared).
        if (followPos == null || followPos.m_82557_(target) > 0.25) forceRepath = true;
        this.followEntity = null;
        this.followPos = target;
        this.speedMod = speedMod;
        this.reach = reach;
    }

    /** One-line FSM state for the debug overlay. */
    public String debugState() {
        return mode + " " + node + (current != null ? " ->" + current.kind() + ":" + current.node() : "")
                + " q" + queue.size() + (pending != null ? " pending" : "");
    }

    /**
     * The step in progress and the mode are kept, so a running step still completes after stop.
     */
    public void stop() {
        followEntity = null;
        followPos = null;
        queue.clear();
        pending = null;
        pendingStart = null;
    }

    public boolean isIdle() {
        return current == null && queue.isEmpty();
    }

    /**
     * Let go of the surface. The take-off vector is set by the caller; the mover goes airborne
     * and ceiling re-grabs stay allowed.
     */
    public void release(int cooldownTicks) {
        release(cooldownTicks, true);
    }

    /**
     * Release from the surface.
     * @param allowCeilingGrab whether this body may re-grab ceilings before it next attaches.
     */
    public void release(int cooldownTicks, boolean allowCeilingGrab) {
        this.noCeilingGrab = !allowCeilingGrab;
        mode = Mode.FREE;
        current = null;
        queue.clear();
        waypoints.clear();
        // A later release with a shorter cooldown never shortens one already running.
        grabCooldown = Math.max(grabCooldown, cooldownTicks);
        currentAnchor = 7;
        // Notifies the body directly instead of through setAnchor, so it is told even when the
        // anchor was already 7.
        body.setClingAnchor(currentAnchor);
        forceRepath = true;
    }

    // ---------------------------------------------------------------------------------------------
    //  Tick
    // ---------------------------------------------------------------------------------------------

    /** Call once per server tick. */
    public void tick() {
        // Does nothing unless the level is a ServerLevel.
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;

        // The grab cooldown counts down even on ticks that return early below.
        if (grabCooldown > 0) grabCooldown--;
        if (!mob.m_6084_()) {
            // Death detaches the body.
            if (mode != Mode.FREE) release(0);
            return;
        }

        if (mob.m_20069_() || mob.m_20077_()) {
            // In fluids: any surface state resets and the mob steers straight at its goal.
            if (mode != Mode.FREE) release(0);
            Vec3 swim = goalCenter();
            if (swim != null) mob.m_21566_().m_6849_(swim.f_82479_, swim.f_82480_, swim.f_82481_, speedMod);
            body.setMoveSpeed((float) mob.m_20184_().m_165924_());
            return;
        }

        // tryAttach may change the mode, so the mode is checked again right after.
        if (mode == Mode.FREE) tryAttach(level);

        // Still free air: vanilla physics runs untouched (gravity included).
        if (mode == Mode.FREE) {
            body.setMoveSpeed((float) mob.m_20184_().m_165924_());
            return;
        }

        if (mode == Mode.FLOOR) {
            if (mob.m_20096_()) {
                airTicks = 0;
                if (current == null) {
                    // Keep the floor node in sync with where vanilla physics put the body.
                    SurfaceNode here = floorNodeHere(level);
                    if (here != null) node = here;
                }
            } else if (++airTicks > FLOOR_AIR_LIMIT) {
                release(0);
                return;
            }
        }
        if (mode == Mode.CLING) {
            // Clinging: no accumulated fall distance, never counted as on the ground.
            mob.f_19789_ = 0.0F;
            mob.m_6853_(false);
        }
        // Path results are adopted before advancing, so a newly arrived queue is used in the same
        // tick.
        updatePath(level);
        advance(level);
    }

    // ---------------------------------------------------------------------------------------------
    //  Attach / detach
    // ---------------------------------------------------------------------------------------------

    /** Grab a nearby surface, or stand on the ground. */
    private void tryAttach(ServerLevel level) {
        // The cooldown blocks standing on the floor as well as grabbing faces.
        if (grabCooldown > 0) return;
        BlockPos occ = mob.m_20183_();
        if (mob.m_20096_()) {
            mode = Mode.FLOOR;
            noCeilingGrab = false;
            airTicks = 0;
            SurfaceNode here = floorNodeHere(level);
            node = here != null ? here : SurfaceNode.of(occ, Direction.DOWN);
            setAnchor(Direction.DOWN.m_122411_());
            forceRepath = true;
            return;
        }
        // A foliage cell attaches at once, with no gap check.
        if (ClingRules.isFoliageCell(level, occ)) {
            attachCling(SurfaceNode.foliage(occ));
            return;
        }
        if (!ClingRules.canOccupy(level, occ)) return;
        AABB bb = mob.m_20191_();
        // The first face in GRAB_ORDER within reach wins: walls before the ceiling. DOWN is never
        // grabbed here because the floor is handled above.
        for (Direction face : GRAB_ORDER) {
            if (face == Direction.UP && noCeilingGrab) continue;
            if (!ClingRules.isAnchor(level, occ, face)) continue;
            double plane = ClingRules.facePlane(level, occ, face);
            // Gap between the hitbox side and the face plane, positive while apart. The default of
            // 1.0 is above GRAB_REACH, so any other face never attaches.
            double gap = switch (face) {
                case UP -> plane - bb.f_82292_;
                case EAST -> plane - bb.f_82291_;
                case WEST -> bb.f_82288_ - plane;
                case SOUTH -> plane - bb.f_82293_;
                case NORTH -> bb.f_82290_ - plane;
                default -> 1.0;
            };
            if (gap <= GRAB_REACH) {
                attachCling(SurfaceNode.of(occ, face));
                return;
            }
        }
    }

    private static final Direction[] GRAB_ORDER = {
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP};

    private void attachCling(SurfaceNode at) {
        mode = Mode.CLING;
        noCeilingGrab = false;
        node = at;
        current = null;
        waypoints.clear();
        mob.m_20256_(Vec3.f_82478_);
        setAnchor(at.anchor());
        forceRepath = true;
    }

    /** The floor node the mob effectively stands on, the body cell, or one above it. */
    @Nullable
    private SurfaceNode floorNodeHere(BlockGetter level) {
        // Sampled 0.1 above the feet so a body resting exactly on a block top maps to the cell
        // above that block.
        BlockPos occ = BlockPos.m_274561_(mob.m_20185_(), mob.m_20186_() + 0.1, mob.m_20189_());
        if (ClingRules.canOccupy(level, occ) && ClingRules.hasFloor(level, occ))
            return SurfaceNode.of(occ, Direction.DOWN);
        BlockPos above = occ.m_7494_();
        if (ClingRules.canOccupy(level, above) && ClingRules.hasFloor(level, above))
            return SurfaceNode.of(above, Direction.DOWN);
        return null;
    }

    private void setAnchor(int anchor) {
        if (anchor != currentAnchor) {
            currentAnchor = anchor;
            body.setClingAnchor(anchor);
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  Goal + path
    // ---------------------------------------------------------------------------------------------

    @Nullable
    private Vec3 goalCenter() {
        // A dead follow entity yields no goal centre, so nothing is steered or faced.
        if (followEntity != null)
            return followEntity.m_6084_() ? followEntity.m_20182_() : null;
        return followPos;
    }

    @Nullable
    private SurfacePathfinder.Goal goal() {
        if (followEntity != null) {
            if (!followEntity.m_6084_() || followEntity.m_213877_()) return null;
            return new SurfacePathfinder.Goal(followEntity.m_20191_(), reach);
        }
        if (followPos != null)
            return new SurfacePathfinder.Goal(new AABB(followPos, followPos).m_82400_(0.05), reach);
        return null;
    }

    /** Request a path from the current position when idle or the target moved; adopt finished results. */
    private void updatePath(ServerLevel level) {
        // A request that failed with a runtime exception yields null and is simply dropped.
        // Clearing pending lets a new request go out.
        if (pending != null && pending.isDone()) {
            SurfacePathfinder.Result done = null;
            try { done = pending.getNow(null); } catch (RuntimeException ignored) {}
            SurfaceNode start = pendingStart;
            pending = null;
            pendingStart = null;
            if (done != null && start != null) adopt(done, start);
        }

        SurfacePathfinder.Goal goal = goal();
        if (goal == null) return;

        // The cooldown only counts down while there is a goal.
        if (repathCooldown > 0) repathCooldown--;
        // Only one request is in flight at a time.
        if (pending != null) return;

        Vec3 center = goal.box().m_82399_();
        boolean moved = requestedFor == null || requestedFor.m_82557_(center) > REPATH_MOVED * REPATH_MOVED;
        // Plans from the node the current step is heading to, so the new path starts where that
        // step will end.
        SurfaceNode at = current != null ? current.node() : node;
        // Arrived with nothing queued → stop planning.
        boolean idle = at != null && current == null && queue.isEmpty() && goal.reached(at);
        // Repath when forced, when the goal moved, or when there is nothing to do yet the goal is
        // not reached.
        boolean wantRepath = forceRepath || moved || (current == null && queue.isEmpty() && !idle);
        if (!wantRepath || (repathCooldown > 0 && !forceRepath)) return;
        // With no node yet, forceRepath stays set and the request goes out once a node exists.
        if (at == null) return;

        forceRepath = false;
        repathCooldown = REPATH_MIN;
        requestedFor = center;
        pendingStart = at;
        pending = SurfacePaths.request(level, at, goal);
    }

    private void adopt(SurfacePathfinder.Result result, SurfaceNode start) {
        lastResult = result;
        if (mode == Mode.FREE) return;          // a result that arrives after going airborne is discarded
        SurfaceNode effective = current != null ? current.node() : node;
        List<SurfacePathfinder.Step> steps = result.steps();
        int start0;
        if (start.equals(effective)) {
            start0 = 0;
        } else {
            // The mob moved since the request: find its node somewhere in the path.
            start0 = -1;
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).node().equals(effective)) { start0 = i; break; }
            }
        }
        // The mob is not on the returned path: drop it and request a new one.
        if (start0 < 0) {
            forceRepath = true;
            return;
        }
        // steps[start0] is where we already are; queue what follows. (When effective is current's
        // target, current finishes naturally and this becomes the new queue.)
        queue.clear();
        for (int i = start0 + 1; i < steps.size(); i++) queue.addLast(steps.get(i));
        // `current` (if any) is already moving toward a valid node, let it finish.
    }

    // ---------------------------------------------------------------------------------------------
    //  Advance + cling kinematics
    // ---------------------------------------------------------------------------------------------

    private void advance(ServerLevel level) {
        if (current == null) {
            current = queue.pollFirst();
            stepTicks = 0;
            waypoints.clear();
            if (current == null) {
                hold(level);
                return;
            }
            // Only a FLOOR-mode mob on a floor-walkable step walks; every other step goes
            // kinematic, which switches the mode to CLING.
            if (!(mode == Mode.FLOOR && node != null && current.kind().walksOnFloor(node, current.node()))) {
                beginKinematic(level, current);
            }
        }
        stepTicks++;
        // No waypoints means the step is walked through the move control.
        if (waypoints.isEmpty()) walkFloorStep(level, current);
        else moveKinematic(level);
    }

    /**
     * Walks one floor step through the mob's move control. DROP steps aim at their via cell until
     * past it, so the mob walks over the edge deliberately.
     */
    private void walkFloorStep(ServerLevel level, SurfacePathfinder.Step step) {
        BlockPos cell = step.node().cell();
        // Walking on (past the edge of) `via` is what carries the mob onto the destination's column.
        BlockPos aim = step.kind() == SurfaceGraph.Kind.DROP && step.via() != null && !pastVia(step)
                ? step.via() : cell;
        double ax = aim.m_123341_() + 0.5, az = aim.m_123343_() + 0.5;
        double floor = ClingRules.floorY(level, cell);
        // Re-aimed every tick.
        mob.m_21566_().m_6849_(ax, floor, az, speedMod);
        // Completion is position-based: on the destination column, near its floor, on the ground.
        double dx = (cell.m_123341_() + 0.5) - mob.m_20185_(), dz = (cell.m_123343_() + 0.5) - mob.m_20189_();
        // Arrival needs the body within 0.35 blocks horizontally of the cell centre and within
        // 0.75 of the floor height.
        boolean arrived = dx * dx + dz * dz < 0.35 * 0.35 && Math.abs(mob.m_20186_() - floor) < 0.75;
        if (arrived && mob.m_20096_()) {
            node = step.node();
            current = null;
        } else if (stepTicks > FLOOR_STEP_LIMIT) {
            // Stuck: drop the step and let the next request find another way.
            current = null;
            queue.clear();
            forceRepath = true;
        }
        Vec3 v = mob.m_20184_();
        body.setMoveSpeed((float) v.m_165924_());
    }

    private boolean pastVia(SurfacePathfinder.Step step) {
        BlockPos via = step.via();
        double dx = (via.m_123341_() + 0.5) - mob.m_20185_(), dz = (via.m_123343_() + 0.5) - mob.m_20189_();
        // Past the via cell once within 0.3 blocks of its centre horizontally, or once 0.2 below
        // its base, meaning the mob has started falling.
        return dx * dx + dz * dz < 0.3 * 0.3 || mob.m_20186_() < via.m_123342_() - 0.2;
    }

    private void beginKinematic(ServerLevel level, SurfacePathfinder.Step step) {
        if (mode != Mode.CLING) {
            mode = Mode.CLING;
            mob.m_20256_(Vec3.f_82478_);
        }
        waypoints.clear();
        waypointAnchors.clear();
        SurfaceNode dest = step.node();
        // A step with a via cell first moves along the current face, offset to the via cell.
        if (step.via() != null && node != null && node.face() != null) {
            // Same offset from the face as the current cling point, shifted by the whole-block
            // difference to the via cell.
            Vec3 at = clingPoint(level, node);
            BlockPos offset = step.via().m_121996_(node.cell());
            waypoints.add(at.m_82520_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_()));
            waypointAnchors.add(node.anchor());
        }
        waypoints.add(clingPoint(level, dest));
        waypointAnchors.add(dest.anchor());
        // The anchor follows the first waypoint; later ones switch it as each is reached.
        setAnchor(waypointAnchors.get(0));
    }

    private void moveKinematic(ServerLevel level) {
        // Foliage speed applies when either the current node or the step's destination is foliage.
        double base = blocksPerTick() * (!current.node().isFoliage() && (node == null || !node.isFoliage()) ? CLING_SPEED : FOLIAGE_SPEED);
        Vec3 pos = mob.m_20182_();
        double dist = base;
        Vec3 actual = Vec3.f_82478_;
        // Spends the tick's distance budget across waypoints, so a short first leg does not waste
        // the rest. For example, with a budget of 0.2 and the first waypoint 0.05 away, the mob
        // reaches it and goes 0.15 toward the next.
        while (dist > 1.0E-6 && !waypoints.isEmpty()) {
            Vec3 target = waypoints.get(0);
            Vec3 delta = target.m_82546_(pos);
            double len = delta.m_82553_();
            if (len <= dist) {
                actual = actual.m_82549_(delta);
                pos = target;
                dist -= len;
                waypoints.remove(0);
                waypointAnchors.remove(0);
                if (!waypointAnchors.isEmpty()) setAnchor(waypointAnchors.get(0));
            } else {
                Vec3 part = delta.m_82490_(dist / len);
                actual = actual.m_82549_(part);
                pos = pos.m_82549_(part);
                dist = 0;
            }
        }
        mob.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // Velocity is set to the displacement actually travelled this tick, not to the full
        // budget.
        mob.m_20256_(actual);

        // Travel heading: the travel projected into the anchor face's tangent plane, kept only when
        // enough of the motion lies in that plane.
        if (actual.m_82556_() > 1.0E-6) {
            Vec3 forward = actual;
            // Anchors below 6 are faces; 6 and above have no face, so the raw travel is used.
            if (currentAnchor < 6) {   // face anchor: project out the component along the face normal
                Vec3 across = Vec3.m_82528_(Direction.m_122376_(currentAnchor).m_122436_());
                forward = actual.m_82546_(across.m_82490_(actual.m_82526_(across)));
            }
            // The squared ratio 0.09 means the in-plane part must exceed 0.3 of the travel length.
            // Otherwise the previous heading is kept, for example on a move mostly straight off
            // the face.
            if (forward.m_82556_() > 0.09 * actual.m_82556_() && forward.m_82556_() > 1.0E-8) {
                lastForward = forward.m_82541_();
                body.setClingForward(lastForward);
            }
        }

        body.setMoveSpeed((float) actual.m_82553_());

        // The step ends when every waypoint is consumed; arriving on a floor node returns to FLOOR
        // mode.
        if (waypoints.isEmpty()) {
            node = current.node();
            current = null;
            if (node.isFloor()) {
                mode = Mode.FLOOR;
                airTicks = 0;
                setAnchor(Direction.DOWN.m_122411_());
            }
        }
    }

    /** Destination reached with nothing queued: hold firm, face toward the goal. */
    private void hold(ServerLevel level) {
        if (mode == Mode.CLING && node != null) {
            Vec3 snap = clingPoint(level, node).m_82546_(mob.m_20182_());
            double dist = snap.m_82553_();
            // Pull back toward the cling point, at most 0.1 blocks per tick.
            if (dist > 1.0E-4) {
                // Capped correction: a body 0.4 blocks off its cling point takes 4 ticks to
                // settle.
                Vec3 corrected = dist > 0.1 ? snap.m_82490_(0.1 / dist) : snap;
                mob.m_6034_(mob.m_20185_() + corrected.f_82479_, mob.m_20186_() + corrected.f_82480_, mob.m_20189_() + corrected.f_82481_);
            }
            mob.m_20256_(Vec3.f_82478_);
            // Face the goal within the face's tangent plane.
            Vec3 en = goalCenter();
            if (en != null && node.face() != null) {
                // The opposite of the face direction; its component is removed so the facing stays
                // in the surface plane.
                Vec3 normal = Vec3.m_82528_(node.face().m_122424_().m_122436_());
                Vec3 toEnemy = en.m_82546_(mob.m_20182_());
                Vec3 tangent = toEnemy.m_82546_(normal.m_82490_(toEnemy.m_82526_(normal)));
                if (tangent.m_82556_() > 1.0E-4) {
                    lastForward = tangent.m_82541_();
                    body.setClingForward(lastForward);
                }
            }
        }
        body.setMoveSpeed(0f);
    }

    // ---------------------------------------------------------------------------------------------
    //  Speed + geometry
    // ---------------------------------------------------------------------------------------------

    /** Per-tick travel distance for kinematic movement, derived from the movement speed attribute
     *  and the current speed modifier. */
    public double blocksPerTick() {
        double move = mob.m_21133_(Attributes.f_22279_) * speedMod;
        // Quadratic in speed. A speed attribute of 0.25 with speedMod 1.0 gives 0.98*0.0625/0.454
        // ≈ 0.135 blocks per tick, and doubling speedMod quadruples it.
        return 0.98 * move * move / 0.45399999999999996;
    }

    /** World position of the mob standing on {@code node}, mode-aware (walking / clinging /
     *  foliage engulfment). */
    public Vec3 clingPoint(BlockGetter level, SurfaceNode node) {
        BlockPos occ = node.cell();
        double w = mob.m_20205_(), h = mob.m_20206_();
        double cx = occ.m_123341_() + 0.5, cz = occ.m_123343_() + 0.5;
        if (node.isFoliage()) {
            // Inside foliage: body centered vertically in the cell.
            return new Vec3(cx, occ.m_123342_() + Math.max(0.0, (1.0 - h) * 0.5), cz);
        }
        Direction face = node.face();
        if (face == Direction.DOWN) return new Vec3(cx, ClingRules.floorY(level, occ), cz);
        double plane = ClingRules.facePlane(level, occ, face);
        if (face == Direction.UP)
            // Hang with the hitbox top just below the ceiling plane (or the cell top).
            return new Vec3(cx, Math.min(occ.m_123342_() + 1.0, plane) - h - EPS, cz);
        // Half the width plus EPS keeps the hitbox side just clear of the wall plane.
        double pad = w * 0.5 + EPS;
        double bottom = occ.m_123342_() + EPS;
        return switch (face) {
            // Clamped to the cell: with width 0.6 and a west plane at x=10.0, the centre is at
            // 10.31.
            case WEST -> new Vec3(Math.max(plane + pad, occ.m_123341_()), bottom, cz);
            case EAST -> new Vec3(Math.min(plane - pad, occ.m_123341_() + 1), bottom, cz);
            case NORTH -> new Vec3(cx, bottom, Math.max(plane + pad, occ.m_123343_()));
            case SOUTH -> new Vec3(cx, bottom, Math.min(plane - pad, occ.m_123343_() + 1));
            default -> new Vec3(cx, bottom, cz);
        };
    }
}
