package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.swarm.SwarmPaths;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pathfinding for invaders and for mobs that take part in path requests.
 *
 * <p>It decides how far a search looks ({@code max(follow-range attribute, configured range)}),
 * how many nodes it may visit (the configured budget multiplier), and which results count as a
 * failure. A failed single-target search is remembered briefly so the identical search is not
 * repeated.
 */
public final class InvaderNavigation {

    /**
     * A partial path whose end lies closer than this to the invader counts as a failure.
     */
    private static final double MIN_PROGRESS = 3.0;

    /** The body size and movement options a request searches with. */
    public record Envelope(float width, float height, boolean canClimb, boolean crawl) {
        public Envelope(float width, float height, boolean canClimb) {
            this(width, height, canClimb, false);
        }

        public int blockWidth() {
            // Example: width 0.6 gives 1 block, 1.4 gives 2, 2.0 gives 3. corridorOffset is then
            // 0.5, 1.0 and 1.5.
            return Mth.floor(width + 1.0F);
        }

        public double corridorOffset() {
            return blockWidth() * 0.5;
        }
    }

    public static PathNavigation create(AbstractOvergrownInvaderEntity invader, Level level,
            boolean wallClimb) {
        return wallClimb ? new Climber(invader, level) : new Walker(invader, level);
    }

    private InvaderNavigation() {
    }

    // ---- Reach and effort --------------------------------------------------------------------

    /** How far an invader is willing to look: the greater of its follow-range and the configured range. */
    static float pathRange(Mob mob) {
        // Example: a follow range of 16 and a configured range of 48 give 48.
        return (float) Math.max(mob.getAttributeValue(Attributes.FOLLOW_RANGE),
                (double) OvergrownVegetationConfig.COMMON.invaderPathRange.get());
    }

    /** Multiplier applied to the number of nodes a search may visit. */
    static float budget() {
        return (float) (double) OvergrownVegetationConfig.COMMON.invaderPathBudgetMultiplier.get();
    }

    /** Drops the remembered failed search of an invader navigation, if it has one. */
    static void forgetFailedSearch(PathNavigation navigation) {
        // Plain keeps no failure memory, so other navigations are left as they are.
        if (navigation instanceof Climber climber) {
            climber.failed.forget();
        } else if (navigation instanceof Walker walker) {
            walker.failed.forget();
        }
    }

    /** Judges a search result and records the outcome on the invader. */
    @Nullable
    static Path judge(AbstractOvergrownInvaderEntity invader, @Nullable Path path) {
        return judge(invader, path, true);
    }

    /**
     * Returns the path if it is usable, or null if it is empty or a partial path that ends too close
     * to the invader. When {@code noteOutcome} is set, success or failure is recorded on the invader.
     */
    @Nullable
    static Path judge(AbstractOvergrownInvaderEntity invader, @Nullable Path path, boolean noteOutcome) {
        // A null path and a path with no nodes both count as failures.
        if (path == null || path.getNodeCount() == 0) {
            if (noteOutcome) {
                invader.notePathFailure();
            }
            return null;
        }
        if (path.canReach()) {
            if (noteOutcome) {
                invader.notePathSuccess();
            }
            return path;
        }
        // Example: the invader is at (0, 64, 0) and the last node puts it at (2, 64, 0). That is 2
        // blocks, under 3, so the path fails. Exactly 3 blocks is accepted.
        Vec3 end = path.getEntityPosAtNode(invader, path.getNodeCount() - 1);
        if (invader.position().closerThan(end, MIN_PROGRESS)) {
            if (noteOutcome) {
                invader.notePathFailure();
            }
            return null;
        }
        return path;
    }

    /**
     * Runs a search with the invader's range and budget, skipping it if the identical search failed
     * recently. Outcomes are only recorded on the invader outside of a request.
     */
    @Nullable
    private static Path searchJudged(PathNavigation navigation, AbstractOvergrownInvaderEntity invader,
            FailedSearch failed, boolean canUpdate, Set<BlockPos> positions, int regionOffset,
            boolean toCoordinate, int reach, RangedSearch search) {
        float budget = budget();
        float range = pathRange(invader);
        OvergrownNodeEvaluator evaluator = navigation.getNodeEvaluator()
                instanceof OvergrownNodeEvaluator overgrown ? overgrown : null;
        // Inside a request the outcome is not noted on the invader. Judging still filters the
        // path.
        boolean outsideRequest = evaluator == null || !evaluator.hasRequest();
        if (failed.begin(navigation, invader, canUpdate, positions, regionOffset, toCoordinate, reach,
                range, budget, evaluator != null ? evaluator.requestEnvelope() : null,
                evaluator != null && evaluator.requestWaterCrossing())) {
            // Outside a request, a refused repeat counts as a failure just like the search it
            // repeats.
            if (outsideRequest) {
                invader.notePathFailure();
            }
            return null;
        }
        navigation.setMaxVisitedNodesMultiplier(budget);
        Path path = judge(invader, search.run(range), outsideRequest);
        // Called with the judged result, so a too-short partial path is held as a failed search.
        failed.end(path);
        return path;
    }

    /** {@code PathNavigation.createPath(Set, int, boolean, int, float)} with the range supplied. */
    @FunctionalInterface
    private interface RangedSearch {
        @Nullable Path run(float pathRange);
    }

    // ---- The one request --------------------------------------------------------------------

    /**
     * Remembers the path a request produced and, once the navigation follows it, the envelope and
     * water rule it was found with, so that recomputing it searches under the same rules.
     */
    static final class RequestMemo {
        /** The last path a request produced, until the navigation applies a path. */
        @Nullable
        private Path produced;
        @Nullable
        private Envelope producedEnvelope;
        private boolean producedWater;
        /** The path followed for a request, and the path it started from. */
        @Nullable
        private Path walking;
        @Nullable
        private Path root;
        @Nullable
        private Envelope envelope;
        private boolean water;

        /** A request produced this path. */
        void produced(Path path, @Nullable Envelope envelope, boolean water) {
            this.produced = path;
            this.producedEnvelope = envelope;
            this.producedWater = water;
        }

        /** A path has been handed to the navigation, one way or the other. */
        void applied(@Nullable Path start, @Nullable Path landed) {
            // The request path is adopted only if the navigation was handed exactly the produced
            // path (by identity) and still holds a path afterwards. Any other moveTo, including a
            // null or rejected one, forgets the request.
            if (start != null && start == produced && landed != null) {
                walking = landed;
                root = landed;
                envelope = producedEnvelope;
                this.water = producedWater;
            } else {
                forgetWalking();
            }
            // Produced is cleared on every apply, so a path produced earlier can never be adopted
            // by a later moveTo.
            produced = null;
            producedEnvelope = null;
            producedWater = false;
        }

        /** Whether {@code path} is the one being followed for a request. */
        boolean covers(@Nullable Path path) {
            return path != null && path == walking;
        }

        /** Whether {@code path} is the request's current path and {@code from} the one it started as. */
        boolean continues(@Nullable Path path, @Nullable Path from) {
            // Root stays the first path the request was followed as. A recompute replaces walking
            // but not root, so the original from keeps matching.
            return path != null && path == walking && from != null && from == root;
        }

        /**
         * Recomputes the current path under the request's envelope and water rule.
         *
         * <p>If no path comes back, the request is forgotten; a new path replaces the followed one.
         */
        void recompute(Mob mob, Runnable repath, Supplier<Path> current) {
            // Captured before the repath so a replaced path can be told apart from the same one.
            Path before = current.get();
            OvergrownNodeEvaluator evaluator = mob.getNavigation().getNodeEvaluator()
                    instanceof OvergrownNodeEvaluator overgrown ? overgrown : null;
            // The water maluses are saved before they are zeroed. They are restored in the finally
            // block even if the repath throws.
            float malus = water ? mob.getPathfindingMalus(BlockPathTypes.WATER) : 0.0F;
            float border = water ? mob.getPathfindingMalus(BlockPathTypes.WATER_BORDER) : 0.0F;
            if (water) {
                mob.setPathfindingMalus(BlockPathTypes.WATER, 0.0F);
                mob.setPathfindingMalus(BlockPathTypes.WATER_BORDER, 0.0F);
            }
            if (evaluator != null) {
                // beginRequest is always paired with endRequest in the finally block, so a failed
                // search never leaves the evaluator inside a request.
                evaluator.beginRequest(envelope, water);
            }
            try {
                repath.run();
            } finally {
                if (evaluator != null) {
                    evaluator.endRequest();
                }
                if (water) {
                    mob.setPathfindingMalus(BlockPathTypes.WATER, malus);
                    mob.setPathfindingMalus(BlockPathTypes.WATER_BORDER, border);
                }
            }
            Path after = current.get();
            // A null result ends the request. A new path becomes the followed one and keeps the
            // old root.
            if (after == null) {
                forgetWalking();
            } else if (after != before) {
                walking = after;
            }
        }

        private void forgetWalking() {
            walking = null;
            root = null;
            envelope = null;
            water = false;
        }
    }

    /**
     * A delayed recompute of a request path needs a path-updatable navigation and a recompute slot
     * from the swarm; an immediate one is always allowed.
     */
    private static boolean mayRecomputeRequest(Mob mob, boolean delayed, boolean canUpdate) {
        if (!delayed) {
            return true;
        }
        // Short-circuit: no swarm slot is taken when the path cannot be updated.
        return canUpdate && SwarmPaths.acquireRecompute(mob);
    }

    /** Runs {@code search} under the request's rules and records a produced path with the navigation. */
    @Nullable
    public static Path withRequest(Mob mob, @Nullable Envelope envelope, boolean water, Supplier<Path> search) {
        Path path = runWithOverride(mob, envelope, water, search);
        if (path == null) {
            return null;
        }
        // Only RequestAware navigations record the path. Others just return it.
        if (mob.getNavigation() instanceof RequestAware aware) {
            aware.requestMemo().produced(path, envelope, water);
        }
        return path;
    }

    /** Records a path produced elsewhere as the answer to a request. */
    public static void adoptRequest(Mob mob, Path path, @Nullable Envelope envelope, boolean water) {
        if (mob.getNavigation() instanceof RequestAware aware) {
            aware.requestMemo().produced(path, envelope, water);
        }
    }

    /** Whether {@code path} is still the request path that started as {@code from}. */
    public static boolean continuesRequest(Mob mob, @Nullable Path path, @Nullable Path from) {
        return mob.getNavigation() instanceof RequestAware aware && aware.requestMemo().continues(path, from);
    }

    /** {@code run}, under the envelope and the water rule of a request. */
    @Nullable
    private static Path runWithOverride(Mob mob, @Nullable Envelope envelope, boolean water, Supplier<Path> run) {
        OvergrownNodeEvaluator evaluator = mob.getNavigation().getNodeEvaluator()
                instanceof OvergrownNodeEvaluator overgrown ? overgrown : null;
        float malus = 0.0F;
        float border = 0.0F;
        // The water rule zeroes both the WATER and WATER_BORDER maluses only for the search. The
        // previous values return in the finally block.
        if (water) {
            malus = mob.getPathfindingMalus(BlockPathTypes.WATER);
            border = mob.getPathfindingMalus(BlockPathTypes.WATER_BORDER);
            mob.setPathfindingMalus(BlockPathTypes.WATER, 0.0F);
            mob.setPathfindingMalus(BlockPathTypes.WATER_BORDER, 0.0F);
        }
        if (evaluator != null) {
            evaluator.beginRequest(envelope, water);
        }
        try {
            return run.get();
        } finally {
            if (evaluator != null) {
                evaluator.endRequest();
            }
            if (water) {
                mob.setPathfindingMalus(BlockPathTypes.WATER, malus);
                mob.setPathfindingMalus(BlockPathTypes.WATER_BORDER, border);
            }
        }
    }

    /** A navigation that keeps a {@link RequestMemo}. */
    interface RequestAware {
        RequestMemo requestMemo();
    }

    // ---- The gates --------------------------------------------------------------------------

    /**
     * Whether the mob may start a path search now: never while clinging, and with ground navigation
     * only while on the ground, in liquid, or riding.
     */
    public static boolean canSearchNow(Mob mob) {
        if (mob instanceof AbstractOvergrownInvaderEntity invader && invader.isClinging()) {
            return false;
        }
        if (mob.getNavigation() instanceof GroundPathNavigation) {
            // WallClimberNavigation is also a GroundPathNavigation, so climbers are held to this
            // rule too.
            return mob.onGround() || mob.isInLiquid() || mob.isPassenger();
        }
        return true;
    }

    /** Ground navigation for invaders. */
    private static final class Walker extends GroundPathNavigation implements RequestAware {
        private final AbstractOvergrownInvaderEntity invader;
        private final FailedSearch failed = new FailedSearch();
        private final RequestMemo memo = new RequestMemo();

        Walker(AbstractOvergrownInvaderEntity invader, Level level) {
            super(invader, level);
            this.invader = invader;
        }

        @Override
        public RequestMemo requestMemo() {
            return memo;
        }

        @Override
        protected PathFinder createPathFinder(int maxVisitedNodes) {
            // The superclass constructor calls this before this class's fields are initialised, so
            // it must not use invader, failed or memo.
            this.nodeEvaluator = new OvergrownNodeEvaluator();
            this.nodeEvaluator.setCanPassDoors(true);
            return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
        }

        @Override
        protected Path createPath(Set<BlockPos> positions, int regionOffset, boolean toCoordinate, int reach) {
            return searchJudged(this, invader, failed, this.canUpdatePath(), positions, regionOffset,
                    toCoordinate, reach,
                    range -> Walker.super.createPath(positions, regionOffset, toCoordinate, reach, range));
        }

        @Override
        public void recomputePath() {
            // Cleared first so the recompute is never refused by a held failure.
            failed.forget();
            if (memo.covers(this.path)) {
                // Only a recompute that runs a search now (over 20 ticks since the last, with a
                // target) needs a swarm slot and the request's rules. Other calls go straight to
                // the superclass.
                boolean delayed = this.level.getGameTime() - this.timeLastRecompute > 20L
                        && this.getTargetPos() != null;
                // When refused, the pending flag makes the navigation try again on a later tick.
                if (!mayRecomputeRequest(mob, delayed, this.canUpdatePath())) {
                    // Not allowed to recompute now; try again later.
                    this.hasDelayedRecomputation = true;
                } else if (delayed) {
                    // Routed through the memo so the new search uses the envelope and water rule
                    // the request was found with.
                    memo.recompute(mob, () -> Walker.super.recomputePath(), this::getPath);
                } else {
                    super.recomputePath();
                }
                return;
            }
            super.recomputePath();
        }

        @Override
        @Nullable
        public Path createPath(BlockPos pos, int changedStates, int reach) {
            // A repath is a fresh decision, with fresh information behind it.
            failed.forget();
            return super.createPath(pos, changedStates, reach);
        }

        @Override
        public boolean moveTo(@Nullable Path path, double speed) {
            // A null path leaves the remembered failure in place.
            if (path != null) {
                failed.forget();
            }
            boolean accepted = super.moveTo(path, speed);
            // Runs after super.moveTo so it sees the path the navigation actually kept. It also
            // runs when the path is rejected, which forgets the request.
            memo.applied(path, this.path);
            return accepted;
        }
    }

    public static PathNavigation createPlain(Mob mob, Level level) {
        return new Plain(mob, level);
    }

    /** Ground navigation for other mobs that follow request paths, without failed-search memory. */
    private static final class Plain extends GroundPathNavigation implements RequestAware {
        private final RequestMemo memo = new RequestMemo();

        Plain(Mob mob, Level level) {
            super(mob, level);
        }

        @Override
        public RequestMemo requestMemo() {
            return memo;
        }

        @Override
        protected PathFinder createPathFinder(int maxVisitedNodes) {
            this.nodeEvaluator = new OvergrownNodeEvaluator();
            this.nodeEvaluator.setCanPassDoors(true);
            return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
        }

        @Override
        public void recomputePath() {
            if (memo.covers(this.path)) {
                boolean delayed = this.level.getGameTime() - this.timeLastRecompute > 20L
                        && this.getTargetPos() != null;
                if (!mayRecomputeRequest(mob, delayed, this.canUpdatePath())) {
                    this.hasDelayedRecomputation = true;
                } else if (delayed) {
                    memo.recompute(mob, () -> Plain.super.recomputePath(), this::getPath);
                } else {
                    super.recomputePath();
                }
                return;
            }
            super.recomputePath();
        }

        @Override
        public boolean moveTo(@Nullable Path path, double speed) {
            boolean accepted = super.moveTo(path, speed);
            memo.applied(path, this.path);
            return accepted;
        }
    }

    /** Wall-climbing navigation for invaders. */
    private static final class Climber extends WallClimberNavigation implements RequestAware {
        private final AbstractOvergrownInvaderEntity invader;
        private final FailedSearch failed = new FailedSearch();
        private final RequestMemo memo = new RequestMemo();

        Climber(AbstractOvergrownInvaderEntity invader, Level level) {
            super(invader, level);
            this.invader = invader;
        }

        @Override
        public RequestMemo requestMemo() {
            return memo;
        }

        @Override
        protected PathFinder createPathFinder(int maxVisitedNodes) {
            this.nodeEvaluator = new ClimbNodeEvaluator();
            this.nodeEvaluator.setCanPassDoors(true);
            return new PathFinder(this.nodeEvaluator, maxVisitedNodes);
        }

        @Override
        protected Path createPath(Set<BlockPos> positions, int regionOffset, boolean toCoordinate, int reach) {
            return searchJudged(this, invader, failed, this.canUpdatePath(), positions, regionOffset,
                    toCoordinate, reach,
                    range -> Climber.super.createPath(positions, regionOffset, toCoordinate, reach, range));
        }

        @Override
        public void recomputePath() {
            failed.forget();
            if (memo.covers(this.path)) {
                boolean delayed = this.level.getGameTime() - this.timeLastRecompute > 20L
                        && this.getTargetPos() != null;
                if (!mayRecomputeRequest(mob, delayed, this.canUpdatePath())) {
                    this.hasDelayedRecomputation = true;
                } else if (delayed) {
                    memo.recompute(mob, () -> Climber.super.recomputePath(), this::getPath);
                } else {
                    super.recomputePath();
                }
                return;
            }
            super.recomputePath();
        }

        @Override
        @Nullable
        public Path createPath(BlockPos pos, int changedStates, int reach) {
            failed.forget();
            return super.createPath(pos, changedStates, reach);
        }

        @Override
        public boolean moveTo(Entity entity, double speed) {
            Path path = this.createPath(entity, 1);
            // Goes through this class's moveTo(Path), so failure memory and the request memo
            // apply. A null path returns false without touching the memo.
            return path != null && this.moveTo(path, speed);
        }

        @Override
        public boolean moveTo(@Nullable Path path, double speed) {
            if (path != null) {
                failed.forget();
            }
            boolean accepted = super.moveTo(path, speed);
            memo.applied(path, this.path);
            return accepted;
        }

        // Skip the climber tick entirely while there is no path to follow.
        @Override
        public void tick() {
            if (this.isDone()) {
                return;
            }
            super.tick();
        }
    }

    /**
     * Remembers a single-target search that just failed, so that the identical search from the same
     * position and state is refused for up to 40 ticks instead of being run again.
     */
    private static final class FailedSearch {
        private boolean held;
        private boolean fresh;
        private @Nullable Vec3 pos;
        private @Nullable AABB box;
        private boolean onGround;
        private boolean inWater;
        private int maxFall;
        private long to;
        private long searchedAt;
        private int regionOffset;
        private boolean toCoordinate;
        private int reach;
        private float range;
        private float budget;
        private @Nullable Envelope envelope;
        private boolean waterCrossing;

        /**
         * True when this exact search already came back empty and must not be redone.
         */
        boolean begin(PathNavigation navigation, Mob mob, boolean canUpdate, Set<BlockPos> positions,
                int regionOffset, boolean toCoordinate, int reach, float range, float budget,
                @Nullable Envelope envelope, boolean waterCrossing) {
            Path path = navigation.getPath();
            // Only single-target searches by a mob in the world without a live path are remembered.
            fresh = positions.size() == 1 && canUpdate
                    && mob.getY() >= mob.level().getMinBuildHeight()
                    && (path == null || path.isDone());
            // Clearing held here means an ineligible search, such as a multi-target one, also
            // drops any remembered failure.
            if (!fresh) {
                held = false;
                return false;
            }
            long tick = mob.level().getGameTime();
            // The single target is packed to a long and compared with to.
            long pos = positions.iterator().next().asLong();
            Vec3 at = mob.position();
            AABB box = mob.getBoundingBox();
            boolean onGround = mob.onGround();
            boolean inWater = mob.isInWater();
            int maxFall = mob.getMaxFallDistance();
            // Every input must match the held search exactly: target, offsets, range, budget,
            // envelope, water rule, and the mob's position, box, ground, water and fall state.
            // Moving even a fraction of a block reruns the search.
            if (this.held
                    && tick - searchedAt < 40
                    && pos == to && regionOffset == this.regionOffset
                    && toCoordinate == this.toCoordinate && reach == this.reach
                    && range == this.range && budget == this.budget
                    && waterCrossing == this.waterCrossing && Objects.equals(envelope, this.envelope)
                    && onGround == this.onGround && inWater == this.inWater
                    && maxFall == this.maxFall
                    && at.equals(this.pos) && box.equals(this.box)) {
                // A refusal does not refresh searchedAt, so a failure blocks repeats for at most
                // 40 ticks from the search that failed.
                return true;
            }
            // The new key is recorded unheld; end() holds it only if this search produces nothing
            // usable.
            this.held = false;
            this.pos = at;
            this.box = box;
            this.onGround = onGround;
            this.inWater = inWater;
            this.maxFall = maxFall;
            to = pos;
            searchedAt = tick;
            this.regionOffset = regionOffset;
            this.toCoordinate = toCoordinate;
            this.reach = reach;
            this.range = range;
            this.budget = budget;
            this.envelope = envelope;
            this.waterCrossing = waterCrossing;
            return false;
        }

        /** Holds the search if it was remembered and produced no path. */
        void end(@Nullable Path path) {
            // The judged path is passed in, so a partial path ending within MIN_PROGRESS is held
            // as a failure just like an empty one.
            held = fresh && path == null;
        }

        /** Drops the remembered failure. */
        void forget() {
            held = false;
        }
    }
}
