package com.veltera.overgrownvegetation.entity.stilt;

import com.veltera.overgrownvegetation.entity.forest.CoarseDetour;
import com.veltera.overgrownvegetation.entity.forest.ForestMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Walking logic for a mob standing on stilt legs. The server side plans a route with
 * {@link StiltPlanner}, moves the body only as far as the planted feet can still reach, and
 * swings one leg at a time to a new foothold. {@link Client} interpolates the feet on the client.
 */
public final class StiltWalker {
    public interface Holder {
        StiltWalker stiltWalker();
        /** Push the stance snapshot to trackers (server only). */
        void sendGait(CompoundTag tag);
    }

    final Mob mob;
    final Holder holder;
    public final StiltParams p;

    private final int legs;
    private final Vec3[] foot;
    private boolean ready;
    private int swingLeg = -1;
    private int swingT, swingLen, seq;
    private int lastLeg = -1;
    private Vec3 swingTo;

    /** Current route; null = no goal, or waiting for the next planning slice. */
    @Nullable private List<StiltPlanner.Node> path;
    private int pathIdx;
    /** Where the body is heading. Null = hold position. */
    @Nullable private Vec3 goal;
    private double speedMod = 1.0;
    private boolean reaches;
    private long nextPlan;
    private int stall, gaitWait, replans;
    private double bestGap = Double.MAX_VALUE;
    /** Scales the home stance of every leg (wider or narrower straddle). */
    public double stanceScale = 1.0;

    /**
     * When {@link #goal} is null, hold the body centre this many blocks above the average foot
     * height. {@link Double#NaN} = no override. Ignored while a {@link #goTo goal} is set.
     */
    public double heightOverride = Double.NaN;
    /**
     * When {@link #goal} is null, turn the body toward this yaw (degrees) at half the normal
     * turn rate. {@link Double#NaN} = no override.
     */
    public double faceYaw = Double.NaN;

    /** A planner search carried across ticks; each slice spends its own time budget. */
    @Nullable private StiltPlanner.Search search;
    /** Game time until which the current goal is known to be unreachable; 0 = none. */
    private long unreachUntil;

    /** Body height the walker is steering toward. */
    private double targetB = Double.NaN;
    private double open = 1;
    private Vec3 vel = Vec3.f_82478_;
    /** Target ground speed this tick (blocks/tick) and the step scale actually applied — gauges. */
    private double lastWant, lastScale;
    /** Why the last findFoot call skipped candidates: {no foothold, out of reach, out of reach from the current hip, crowded}. */
    private int whyNo, whyLand, whyNow, whyCrowd;
    private int whyLeg = -1;

    /** One-line state for debugging — gait counters and which feet are out of reach. */
    public String debug() {
        StringBuilder feetStr = new StringBuilder();
        Vec3 b = mob.m_20182_();
        for (int i = 0; i < legs; i++) {
            if (foot[i] == null) continue;
            Vec3 f = foot[i];
            Vec3 h = hip(i, b, mob.m_146908_());
            feetStr.append(String.format(Locale.ROOT, " 足%d(%+.1f,%+.1f,%+.1f%s)", i,
                f.f_82479_ - b.f_82479_, f.f_82480_ - b.f_82480_, f.f_82481_ - b.f_82481_, reachable(h, f, 0) ? "" : " 届かない"));
        }
        return String.format(Locale.ROOT,
            "速さ %.3f 支え %.2f 速さ実 %.3f 宙 %d 待ち %d 詰まり %d 探し直し %d 節 %d/%d 胴の目標 %.2f%s"
                + " 探した脚%d なし%d 下り%d 今%d 近い%d",
            lastWant, lastScale, Math.hypot(vel.f_82479_, vel.f_82481_), swingLeg, gaitWait,
            stall, replans, pathIdx, path == null ? -1 : path.size(), targetB, feetStr,
            whyLeg, whyNo, whyLand, whyNow, whyCrowd);
    }

    // --- profiling ---------------------------------------------------------------------------
    public static volatile long tickNanos, ticks;
    public static volatile long footSearches;

    public static volatile long maxTickSum, maxOneNanos, maxFeetNanos;
    private static long sumTick = Long.MIN_VALUE;
    /** Breakdown of the tick currently being summed; {@link #roll} closes it when a new tick starts. */
    private static long tickSum, curPlan, curPlans, curCapped, curFeet, curForest, curWalkers, curStand, curGc, curMove, curLook;

    private static long gcMillis() {
        long s = 0;
        // Negative collection times are treated as 0 so they can't reduce the total.
        for (GarbageCollectorMXBean g : ManagementFactory.getGarbageCollectorMXBeans()) s += Math.max(0, g.getCollectionTime());
        return s;
    }

    /** 開発スイッチが入っている時だけ GC 時間を観測する */
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");

    public static volatile String worstTick = "-";

    /** 外から測った CPU 時間を、その tick の合計に「見る」として算入する */
    public static void addLook(long gameTime, long nanos) {
        // Roll first so the time lands in the tick it belongs to.
        roll(gameTime); tickSum += nanos; curLook += nanos;
    }

    public static volatile long plans, cappedPlans, skippedPlans;
    @Nullable
    public StiltPlanner.Plan lastPlan;

    /** Cached every 20 ticks: whether any player is within {@link #NEAR} blocks. */
    private long nearAt = -1000;
    private boolean near;

    static final double NEAR = 48;

    public static boolean alwaysNear;

    private boolean nearPlayer(ServerLevel level) {
        if (alwaysNear) return true;
        long now = level.m_46467_();
        // The result is reused for 20 ticks. The distance test compares squared distances.
        if (now - nearAt < 20) return near;
        nearAt = now;
        near = false;
        for (Player pl : level.m_6907_())
            if (pl.m_20280_(mob) <= NEAR * NEAR) { near = true; break; }
        return near;
    }

    /** [][dx,dz] in block units. Centre first, then rings of eight out to 2.4 blocks. */
    private static final double[][] RING;
    static {
        double[] radii = {0, 0.6, 1.2, 1.8, 2.4};
        ArrayList<double[]> ps = new ArrayList<>();
        for (double r : radii) {
            int n = r == 0 ? 1 : 8;
            for (int i = 0; i < n; i++) {
                // The 1.2 ring is turned by π/8 so its points sit between the spokes of the 0.6
                // and 1.8 rings. RING holds 1 + 4×8 = 33 points; a ring count of 9 covers the
                // centre and the 0.6 ring.
                double a = 2 * Math.PI * i / n + (r == 1.2 ? Math.PI / 8 : 0);
                ps.add(new double[] {Math.cos(a) * r, Math.sin(a) * r});
            }
        }
        RING = ps.toArray(new double[0][]);
    }

    public StiltWalker(Mob mob, Holder holder, StiltParams p) {
        this.mob = mob;
        this.holder = holder;
        this.p = p;
        legs = p.homeLeft.length;
        // Leg count comes from homeLeft. The other per-leg arrays in p are indexed with the same
        // i.
        foot = new Vec3[legs];
    }

    public void goTo(double x, double y, double z, double sp) {
        goal = new Vec3(x, y, z);
        search = null;
        unreachUntil = 0;
        speedMod = sp;
        path = null;
        pathIdx = 0;
        replans = stall = gaitWait = 0;
        nextPlan = 0;
        bestGap = Double.MAX_VALUE;
    }

    /**
     * The unreachable timer and retry counters are kept; goTo resets them.
     */
    public void stop() { goal = null; path = null; search = null; }

    public boolean moving() { return goal != null; }

    /** Whether the current path ends at the goal rather than as close as the planner got. */
    public boolean reaches() { return reaches; }

    @Nullable
    public List<StiltPlanner.Node> path() { return path; }

    public Vec3 foot(int i) { return foot[i]; }
    public int swingLeg() { return swingLeg; }
    public boolean ready() { return ready; }

    public Vec3 center() { return mob.m_20182_().m_82520_(0, p.bodyHalf, 0); }

    /** Hip position of leg {@code i} for a body at {@code pos} facing {@code yaw}. */
    public Vec3 hip(int i, Vec3 pos, float yaw) {
        float r = yaw * Mth.DEG_TO_RAD;
        // hipLeft is applied along (cos r, sin r) and hipFwd along (−sin r, cos r), so both
        // offsets turn with the body.
        double sx = -Mth.m_14031_(r), sz = Mth.m_14089_(r);
        double fx = Mth.m_14089_(r), fz = Mth.m_14031_(r);
        double l = p.hipLeft[i], f = p.hipFwd[i];
        return new Vec3(pos.f_82479_ + fx * l + sx * f, pos.f_82480_ + p.bodyHalf + p.hipUp, pos.f_82481_ + fz * l + sz * f);
    }

    // --- tick --------------------------------------------------------------------------------

    public void tick() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        long t0 = System.nanoTime();
        long gc0 = DEV ? gcMillis() : 0;
        if (!ready) {
            // ready is set before sync() so the first snapshot already carries the planted feet.
            long s = System.nanoTime(); standUp(level); curStand += System.nanoTime() - s; ready = true; sync();
        }

        Vec3 pos = mob.m_20182_();
        float yaw = mob.m_146908_();

        // --- plan: follow the current route, or continue the search for one ---------------
        double tx = 0, tz = 0, spd = 0;
        if (goal != null) {
            if (path == null && level.m_46467_() >= nextPlan) replan(level);

            if (path != null) {
                while (pathIdx < path.size()) {
                    StiltPlanner.Node n = path.get(pathIdx);
                    double dx = n.cx() - pos.f_82479_, dz = n.cz() - pos.f_82481_;
                    boolean at = Math.abs(pos.f_82480_ - n.b()) < 0.6;
                    // Nodes are only passed once the body has reached their height.
                    if (!at) break;
                    // 0.09 = 0.3², so a node counts as passed within 0.3 blocks horizontally.
                    if (dx * dx + dz * dz < 0.09) { pathIdx++; continue; }
                    // Cut the corner when close and already nearer to the next node than this one is.
                    if (pathIdx + 1 < path.size()) {
                        StiltPlanner.Node nn = path.get(pathIdx + 1);
                        if (Math.hypot(nn.cx() - pos.f_82479_, nn.cz() - pos.f_82481_) < Math.hypot(nn.cx() - n.cx(), nn.cz() - n.cz())
                            && dx * dx + dz * dz < 1.0) { pathIdx++; continue; }
                    }
                    break;
                }
                if (pathIdx >= path.size()) {
                    // End of the route: done if it reached the goal or we are close; otherwise
                    // plan again after a pause, up to the allowed number of tries.
                    double gdx = goal.f_82479_ - pos.f_82479_, gdz = goal.f_82481_ - pos.f_82481_;
                    // Within 2 blocks of the goal horizontally counts as arrived.
                    if (reaches || gdx * gdx + gdz * gdz < 2 * 2 || replans >= p.unreachableTries) {
                        stop();
                    } else {
                        path = null;
                        // Wait at least 20 ticks, or until a known unreachable entry expires if
                        // that is later.
                        nextPlan = Math.max(level.m_46467_() + 20, unreachUntil);
                        replans++;
                    }
                } else {
                    // Look ahead up to four nodes and steer at the farthest one that is level
                    // with the current node and whose straight line passes near the nodes in between.
                    StiltPlanner.Node near_ = path.get(pathIdx);
                    StiltPlanner.Node aim = near_;
                    for (int i = pathIdx + 1; i < Math.min(path.size(), pathIdx + 5); i++) {
                        StiltPlanner.Node n = path.get(i);
                        // Only nodes within 0.3 of the current node's height qualify. The line
                        // tested runs from the body to the candidate, and each skipped node must
                        // lie within 0.6 of it.
                        boolean ok = Math.abs(n.b() - near_.b()) < 0.3;
                        for (int j = pathIdx; ok && j < i; j++) {
                            StiltPlanner.Node a = path.get(j);
                            ok = Math.abs(a.b() - near_.b()) < 0.3
                                && offLine(pos.f_82479_, pos.f_82481_, n.cx(), n.cz(), a.cx(), a.cz()) < 0.6;
                        }
                        if (!ok) break;
                        aim = n;
                    }
                    tx = aim.cx() - pos.f_82479_;
                    tz = aim.cz() - pos.f_82481_;
                    targetB = near_.b();
                    open = near_.open();
                    spd = speed(level, near_);
                }
            }
        }

        double dist = Math.sqrt(tx * tx + tz * tz);
        double mx = 0, mz = 0, moy = 0;

        double targetB = this.targetB;
        if (goal == null && !Double.isNaN(heightOverride)) {
            // No destination: hold the body at heightOverride above the feet.
            targetB = groundRef(pos) + heightOverride - p.bodyHalf;
        }
        if (!Double.isNaN(targetB)) {
            // Keep 0.1 below the reach limit and 0.05 above the floor so rounding can't put the
            // body exactly on the edge.
            double hi = reachTop(pos, yaw) - 0.1;
            double lo = feetFloor() + 0.05;
            // No height band the planted legs allow: stay where we are.
            targetB = lo > hi ? pos.f_82480_ : Mth.m_14008_(targetB, lo, hi);
            moy = Mth.m_14008_(targetB - pos.f_82480_, -p.maxVy, p.maxVy);
        }
        if (dist > 1e-4 && spd > 0) {
            // Slow down while the body still has to change height a lot.
            double rise = Double.isNaN(targetB) ? 0 : Math.abs(targetB - pos.f_82480_);
            // A height change of more than 0.5 cuts the speed to 15%, and the step never
            // overshoots the aim point.
            double s = Math.min(spd * (rise > 0.5 ? 0.15 : 1), dist);
            mx = tx / dist * s;
            mz = tz / dist * s;
        }

        // --- heading -------------------------------------------------------------------------
        float newYaw = yaw;
        if (dist > 0.05 && spd > 0) {
            // 57.2957… converts radians to degrees.
            float want = (float) (Mth.m_14136_(-tx, tz) * Mth.RAD_TO_DEG);
            newYaw = yaw + Mth.m_14036_(Mth.m_14177_(want - yaw), (float) -p.maxTurn, (float) p.maxTurn);
            // Don't charge sideways: while still pointing far off the line, mostly turn.
            if (Math.abs(Mth.m_14177_(want - newYaw)) > 45) { mx *= 0.2; mz *= 0.2; }
        } else if (goal == null && !Double.isNaN(faceYaw)) {
            // No move to make: turn toward the requested yaw at half the turn rate.
            newYaw = yaw + Mth.m_14036_(Mth.m_14177_((float) faceYaw - yaw),
                (float) -p.maxTurn * 0.5f, (float) p.maxTurn * 0.5f);
        }
        // Shorten the step by how far the planted feet still allow the body to travel this way.
        double len = Math.hypot(mx, mz);
        if (len > 1e-6) {
            double k = slack(pos, newYaw, mx / len, mz / len);
            // k=3 (nothing limits the step) gives 1; k=0.85 gives 0.5; k≤0.15 gives 0. Full speed
            // needs at least 1.55 blocks of slack.
            double g = Mth.m_14008_((k - 0.15) / 1.4, 0, 1);
            mx *= g;
            mz *= g;
        }

        // Halve the step twice, then give up, until every planted foot can still hold the body.
        double scale = 1;
        for (int tries = 0; tries < 4 && scale > 0; tries++) {
            Vec3 np = pos.m_82520_(mx * scale, moy * scale, mz * scale);
            if (supported(np, newYaw)) break;
            // Tries step scales 1, 0.5 and 0.25. After the third failure scale becomes 0 and the
            // loop ends without testing it, which leaves only the heading change.
            scale *= tries < 2 ? 0.5 : 0;
        }
        // Can't move and can't hold the new heading either: keep the old yaw.
        if (scale == 0 && !supported(pos, newYaw)) { scale = 0; newYaw = yaw; }

        // Count ticks where the feet held back a wanted step.
        if (scale < 1 && (mx != 0 || mz != 0)) gaitWait++; else gaitWait = 0;

        lastWant = spd;
        lastScale = scale;

        // Move through vanilla collision; velocity is carried by the feet, not by physics.
        Vec3 requestVel = new Vec3(mx * scale, moy * scale, mz * scale);
        Vec3 beforePos = mob.m_20182_();
        if (requestVel.m_82556_() > 1.0e-8) {
            long swP0 = System.nanoTime();
            mob.m_6478_(MoverType.SELF, requestVel);
            curMove += System.nanoTime() - swP0;
        }
        // Velocity is zeroed so physics adds no drift; all motion comes from the explicit move.
        mob.m_20256_(Vec3.f_82478_);
        mob.m_146922_(newYaw);
        mob.f_20883_ = newYaw;
        mob.f_20885_ = newYaw;

        Vec3 afterPos = mob.m_20182_();
        // Exponential smoothing: 60% previous velocity plus 40% of the actual displacement. home()
        // uses this to lead the feet.
        vel = vel.m_82490_(0.6).m_82549_(afterPos.m_82546_(beforePos).m_82490_(0.4));

        if (goal != null && spd > 0) {
            double moved = Math.hypot(afterPos.f_82479_ - beforePos.f_82479_, afterPos.f_82481_ - beforePos.f_82481_);
            // Counts up when the body moved less than 0.004 in both the horizontal and vertical
            // directions, and decays by 2 per tick otherwise, never below 0.
            stall = moved < 0.004 && Math.abs(afterPos.f_82480_ - beforePos.f_82480_) < 0.004 ? stall + 1 : Math.max(0, stall - 2);
            // Stuck, or the feet kept holding the body back too long: drop the route and search again.
            if (stall > 60 || gaitWait > 160) { stall = 0; gaitWait = 0; replans++; path = null; search = null;
                nextPlan = level.m_46467_() + 10; if (replans > 5) { stop(); } }
        }

        long fA = System.nanoTime();
        tickFeet(level, afterPos, newYaw);
        long fB = System.nanoTime();
        long tick = fB - t0;
        tickNanos += tick;
        ticks++;
        maxFeetNanos = Math.max(maxFeetNanos, fB - fA);
        maxOneNanos = Math.max(maxOneNanos, tick);
        roll(level.m_46467_());
        tickSum += tick;
        if (DEV) curGc += gcMillis() - gc0;
        curFeet += fB - fA; curWalkers++;
    }

    public static void resetStats() {
        maxFeetNanos = maxOneNanos = maxTickSum = 0;
        tickSum = curFeet = curForest = curPlan = curWalkers = curPlans = curCapped = curStand = curGc = curMove = curLook = 0;
        worstTick = "-";
        skippedPlans = cappedPlans = plans = 0;
    }

    /** Another tick has started: close the one that was being summed, recording it if it was the worst. */
    private static void roll(long gt) {
        // Calls within the same game time keep summing. Because sumTick starts at Long.MIN_VALUE,
        // the first call always rolls.
        if (gt == sumTick) return;
        if (tickSum > maxTickSum) {
            worstTick = String.format(Locale.ROOT, "合計 %.2f ms = 経路 %.2f ms(%d 回・打ち切り %d)"
                    + "+ 足 %.2f ms + 森の地図 %.2f ms + 立ち上がり %.2f ms + 胴の移動 %.2f ms + 見る %.2f ms + そのほか %.2f ms(%d 体)・この tick の中の GC %d ms",
                tickSum / 1e6, curPlan / 1e6, curPlans, curCapped, curFeet / 1e6, curForest / 1e6, curStand / 1e6, curMove / 1e6, curLook / 1e6, (tickSum - curPlan - curFeet - curForest - curStand - curMove - curLook) / 1e6, curWalkers, curGc);
        }
        maxTickSum = Math.max(maxTickSum, tickSum);
        sumTick = gt;
        tickSum = curPlan = curPlans = curCapped = curFeet = curForest = curWalkers = curStand = curGc = curMove = curLook = 0;
    }

    /** Horizontal distance from point (px,pz) to the segment [a,b]; the projection is clamped to the ends. */
    private static double offLine(double ax, double az, double bx, double bz, double px, double pz) {
        double ux = bx - ax, uz = bz - az, l2 = ux * ux + uz * uz;
        // A zero-length segment gives the distance to its start.
        double k = l2 < 1e-9 ? 0 : Mth.m_14008_(((px - ax) * ux + (pz - az) * uz) / l2, 0, 1);
        return Math.hypot(ax + ux * k - px, az + uz * k - pz);
    }

    /** Blocks/tick here: between forest and open speed by the forest clearance, or the node's openness if unknown. */
    private double speed(ServerLevel level, StiltPlanner.Node n) {
        long tf = System.nanoTime();
        float clear = ForestMap.of(level).clearance(Mth.m_14107_(mob.m_20185_()), Mth.m_14107_(n.ground()), Mth.m_14107_(mob.m_20189_()));
        curForest += System.nanoTime() - tf;
        // NaN clearance means it is unknown, so use the node's openness; 0 gives forest speed and
        // 1 gives open speed.
        double f = Float.isNaN(clear) ? n.open() : Mth.m_14008_(clear / p.openClearance, 0, 1);
        return StiltParams.blocksPerTick(Mth.m_14139_(f, p.speedForest, p.speedOpen)) * speedMod;
    }

    // --- slices ------------------------------------------------------------------------------

    /**
     * Continue the running search, or start a new one, within the time left in the shared
     * {@link CoarseDetour} budget for this tick.
     */
    private void replan(ServerLevel level) {
        long gt = level.m_46467_();
        // Each slice is capped at 1.5 ms and must leave p.planReserveNanos of the shared budget. A
        // slice too small to be useful is retried next tick.
        long remaining = Math.min(1_500_000L, CoarseDetour.remaining(level) - p.planReserveNanos);
        if (remaining < p.planMinSliceNanos) { nextPlan = gt + 1; return; }
        Vec3 pos = mob.m_20182_();
        // Adding 0.5 before flooring rounds to the nearest cell; x=3.6 gives cell 4.
        int curX = Mth.m_14107_(pos.f_82479_ + 0.5), curZ = Mth.m_14107_(pos.f_82481_ + 0.5);
        int gx = Mth.m_14107_(goal.f_82479_ + 0.5), gz = Mth.m_14107_(goal.f_82481_ + 0.5);

        boolean redirected = false;
        if (search == null) {
            // If this goal is known unreachable from around here, search toward the closest
            // point that failed search got to instead; if we are already there, just wait.
            Unreachable.Entry blocked = Unreachable.get(level, gx, gz, curX, curZ);
            int ax = gx, az = gz;
            if (blocked != null) {
                skippedPlans++;
                unreachUntil = blocked.until();
                // Already within one cell of where the failed search ended, so searching again
                // would only lead back here. Wait until the entry expires.
                if (Math.abs(blocked.ax() - curX) <= 1 && Math.abs(blocked.az() - curZ) <= 1) {
                    nextPlan = blocked.until();
                    return;
                }
                ax = blocked.ax();
                az = blocked.az();
                redirected = true;
            }
            long sk = System.nanoTime();
            search = StiltPlanner.Search.start(level, p, curX, curZ, groundRef(pos), ax, az);
            long d = System.nanoTime() - sk;
            CoarseDetour.spend(level, d); curPlan += d;
            if (search == null) {
                replans++;
                nextPlan = gt + 40;
                if (replans > 5) stop();
                return;
            }
        } else {
            // A resumed search is redirected when its target cell differs from the goal cell.
            redirected = search.tx != gx || search.tz != gz;
        }

        long searchStart = System.nanoTime();
        StiltPlanner.Plan plan = search.run(remaining);
        long elapsed = System.nanoTime() - searchStart;
        CoarseDetour.spend(level, elapsed);
        plans++; curPlans++; curPlan += elapsed;
        // A null plan means the slice ran out of time. The search is kept and continues next tick.
        if (plan == null) {
            cappedPlans++; curCapped++;
            nextPlan = gt + 1;
            return;
        }
        search = null;
        lastPlan = plan;

        // Remember a genuine failure toward the real goal; a redirected search is not recorded.
        if (!plan.reaches() && !redirected) {
            StiltPlanner.Node last = plan.nodes().isEmpty() ? null : plan.nodes().get(plan.nodes().size() - 1);
            // An empty plan counts as having ended at the start cell.
            int lx = last == null ? curX : last.x(), lz = last == null ? curZ : last.z();
            unreachUntil = gt + p.unreachableTicks;
            Unreachable.put(level, gx, gz, curX, curZ, lx, lz, unreachUntil);
        }
        if (plan.nodes().isEmpty()) {
            replans++;
            nextPlan = Math.max(gt + 20, unreachUntil);
            if (replans > p.unreachableTries) stop();
            return;
        }
        // A plan that ends clearly closer to the goal than any before resets the retry count.
        StiltPlanner.Node tail = plan.nodes().get(plan.nodes().size() - 1);
        double gap = Math.hypot(tail.cx() - goal.f_82479_, tail.cz() - goal.f_82481_);
        // Only at least one block of improvement counts, so a search that keeps ending in the same
        // place still uses up its tries.
        if (gap < bestGap - 1) { bestGap = gap; replans = 0; }
        path = plan.nodes();
        pathIdx = 0;
        // A redirected search ends at a detour point, so it never counts as reaching the goal.
        reaches = plan.reaches() && !redirected;
        stall = 0;
    }

    /** Goals recently found unreachable, per level and goal cell, with the closest point reached. */
    static final class Unreachable {
        static final int NEAR = 24;

        record Entry(int ax, int az, int sx, int sz, long until) {}

        /**
         * Keyed weakly by level, so a level that is no longer referenced elsewhere drops out.
         * Access is synchronized because the map is static and shared.
         */
        private static final Map<ServerLevel, Long2ObjectOpenHashMap<List<Entry>>> ALL = new WeakHashMap<>();

        private static long key(int x, int z) {
            // x fills the high 32 bits and z is masked to the low 32 so a negative z can't
            // sign-extend over x; x=1, z=-1 gives 0x00000001_FFFFFFFF. The XOR acts as OR because
            // the low half of the shifted x is zero.
            return (long) x << 32 ^ z & 0xffffffffL;
        }

        /** A live entry for this goal whose start or end point is within {@link #NEAR} of (sx,sz). */
        @Nullable
        static synchronized Entry get(ServerLevel level, int gx, int gz, int sx, int sz) {
            Long2ObjectOpenHashMap<List<Entry>> map = ALL.get(level);
            if (map == null) return null;
            List<Entry> list = map.get(key(gx, gz));
            if (list == null) return null;
            long now = level.m_46467_();
            for (Entry e : list) {
                if (e.until() <= now) continue;
                // Chebyshev distance: an entry applies if either its start or its closest point
                // lies within NEAR cells of the caller.
                if (Math.max(Math.abs(e.sx() - sx), Math.abs(e.sz() - sz)) > NEAR
                    && Math.max(Math.abs(e.ax() - sx), Math.abs(e.az() - sz)) > NEAR) continue;
                return e;
            }
            return null;
        }

        static synchronized void put(ServerLevel level, int gx, int gz, int sx, int sz, int ax, int az, long until) {
            Long2ObjectOpenHashMap<List<Entry>> map = ALL.computeIfAbsent(level, l -> new Long2ObjectOpenHashMap<>());
            long now = level.m_46467_();
            // Expired entries are swept only once more than 256 goal cells are stored, which keeps
            // put() cheap.
            if (map.size() > 256) {
                map.values().forEach(list -> list.removeIf(e -> e.until() <= now));
                map.values().removeIf(List::isEmpty);
            }
            List<Entry> list = map.computeIfAbsent(key(gx, gz), k -> new ArrayList<>());
            // Each start cell keeps one live entry per goal; a newer failure from the same start
            // replaces the older one.
            list.removeIf(e -> e.until() <= now || e.sx() == sx && e.sz() == sz);
            list.add(new Entry(ax, az, sx, sz, until));
        }

        static synchronized void clear() {
            ALL.clear();
        }
    }

    public static void forgetUnreachable() {
        Unreachable.clear();
    }

    // --- reach / room ------------------------------------------------------------------------

    private double groundRef(Vec3 pos) {
        double s = 0;
        int n = 0;
        for (int i = 0; i < legs; i++) if (foot[i] != null) { s += foot[i].f_82480_; n++; }
        return n > 0 ? s / n : pos.f_82480_ - (p.preferHeight - p.bodyHalf);
    }

    /** Highest body height every planted foot can still reach. */
    private double reachTop(Vec3 pos, float yaw) {
        double top = Double.MAX_VALUE;
        for (int i = 0; i < legs; i++) {
            if (i == swingLeg || foot[i] == null) continue;
            Vec3 h = hip(i, pos, yaw);
            Vec3 f = foot[i];
            double d2 = (h.f_82479_ - f.f_82479_) * (h.f_82479_ - f.f_82479_) + (h.f_82481_ - f.f_82481_) * (h.f_82481_ - f.f_82481_);
            double dxz = Math.sqrt(Math.max(0, p.legReach * p.legReach - d2));
            // The vertical room is sqrt(reach² − horizontal²) above the ankle. Subtracting the
            // hip's offset above pos turns a hip height into a body height. With no planted feet
            // this stays at Double.MAX_VALUE.
            top = Math.min(top, f.f_82480_ + p.ankleUp + dxz - (h.f_82480_ - pos.f_82480_));
        }
        return top;
    }

    /** Lowest body height that keeps the minimum hip drop over the highest planted foot. */
    private double feetFloor() {
        double hi = -Double.MAX_VALUE;
        for (int i = 0; i < legs; i++) if (i != swingLeg && foot[i] != null) hi = Math.max(hi, foot[i].f_82480_);
        // This mirrors the minDrop - 0.4 test in reachable(): hip height pos.y + bodyHalf + hipUp
        // must stay that far above the highest planted foot. With no planted feet there is no
        // floor.
        return hi == -Double.MAX_VALUE ? -Double.MAX_VALUE : hi + p.minDrop - 0.4 - p.bodyHalf - p.hipUp;
    }

    /**
     * How far (up to 3 blocks) the body can move in direction ({@code dx},{@code dz}) before a
     * planted foot goes out of reach; 0 if one is already out of reach.
     */
    private double slack(Vec3 pos, float yaw, double dx, double dz) {
        double cap = 3.0;
        for (int i = 0; i < legs; i++) {
            if (i == swingLeg || foot[i] == null) continue;
            // Test the full 3-block step first, so legs that don't limit the move cost one check
            // each.
            boolean now = reachable(hip(i, pos.m_82520_(dx * cap, 0, dz * cap), yaw), foot[i], 0);
            if (!now) {
                if (!reachable(hip(i, pos, yaw), foot[i], 0)) return 0;
                // Largest reachable step in this direction, by bisection.
                double lo = 0, hi2 = cap;
                // Six halvings of the 3-block range narrow the limit to 3/64 ≈ 0.047 blocks. lo
                // always holds a step known to be reachable.
                for (int b = 0; b < 6; b++) {
                    double mid = (lo + hi2) * 0.5;
                    if (reachable(hip(i, pos.m_82520_(dx * mid, 0, dz * mid), yaw), foot[i], 0)) lo = mid; else hi2 = mid;
                }
                cap = Math.min(cap, lo);
            }
        }
        return cap;
    }

    /** Whether every planted foot can still reach its hip with the body at {@code pos}. */
    private boolean supported(Vec3 pos, float yaw) {
        for (int i = 0; i < legs; i++) {
            if (i == swingLeg || foot[i] == null) continue;
            if (!reachable(hip(i, pos, yaw), foot[i], 0)) return false;
        }
        return true;
    }

    /**
     * Can a leg reach from {@code hip} to the ankle above {@code f} right now.
     * {@code margin} shrinks the reach sphere; the hip must also be at least the minimum drop
     * above the foot.
     */
    boolean reachable(Vec3 hip, Vec3 f, double margin) {
        if (hip.f_82480_ - f.f_82480_ < p.minDrop - 0.4) return false;
        double dx = hip.f_82479_ - f.f_82479_, dy = hip.f_82480_ - (f.f_82480_ + p.ankleUp), dz = hip.f_82481_ - f.f_82481_;
        double r = p.legReach - margin;
        return dx * dx + dy * dy + dz * dz <= r * r;
    }

    // --- feet --------------------------------------------------------------------------------

    private void standUp(ServerLevel level) {
        Vec3 pos = mob.m_20182_();
        StiltPlanner.Node c = StiltPlanner.evaluate(level, p, Mth.m_14107_(pos.f_82479_ + 0.5), Mth.m_14107_(pos.f_82481_ + 0.5), pos.f_82480_);
        if (c == null) c = StiltPlanner.evaluate(level, p, Mth.m_14107_(pos.f_82479_ + 0.5), Mth.m_14107_(pos.f_82481_ + 0.5), pos.f_82480_ - 4);
        // Snap the body to the evaluated height only if it is no more than 2 blocks below the
        // current position. A second evaluation 4 lower covers starting above the ground.
        if (c != null && c.b() > pos.f_82480_ - 2) {
            mob.m_6034_(pos.f_82479_, c.b(), pos.f_82481_);
            targetB = c.b();
        } else {
            targetB = pos.f_82480_;
        }
        Vec3 base = mob.m_20182_();
        float yaw = mob.m_146908_();
        for (int i = 0; i < legs; i++) {
            Vec3 h = home(i, base, yaw, Vec3.f_82478_);
            Vec3 f = findFoot(level, i, h, base, yaw, base, true);
            // With no foothold, plant the foot under home at the preferred height so every leg has
            // a position.
            foot[i] = f != null ? f : new Vec3(h.f_82479_, base.f_82480_ - (p.preferHeight - p.bodyHalf), h.f_82481_);
        }
        swingLeg = -1;
    }

    private Vec3 home(int i, Vec3 pos, float yaw, Vec3 vel) {
        float r = yaw * (float) (Math.PI / 180);
        double sx = -Mth.m_14031_(r), sz = Mth.m_14089_(r);
        double fx = Mth.m_14089_(r), fz = Mth.m_14031_(r);
        double l = p.homeLeft[i] * stanceScale, f = p.homeFwd[i] * stanceScale;
        double dx = vel.f_82479_ * p.lead, dz = vel.f_82481_ * p.lead;
        double dl = Math.sqrt(dx * dx + dz * dz);
        // The lead offset is capped at 2.2 blocks however fast the body moves.
        if (dl > 2.2) { dx *= 2.2 / dl; dz *= 2.2 / dl; }
        return new Vec3(pos.f_82479_ + fx * l + sx * f + dx, pos.f_82480_, pos.f_82481_ + fz * l + sz * f + dz);
    }

    private void tickFeet(ServerLevel level, Vec3 pos, float yaw) {
        if (swingLeg >= 0) {
            // The foot is committed only when the swing ends. Until then this leg is left out of
            // every support and reach check.
            if (++swingT >= swingLen) { foot[swingLeg] = swingTo; land(level, swingTo); swingLeg = -1; }
            return;
        }
        // Nobody nearby: only move a foot that is far from home or about to lose reach, with a
        // short ring search.
        if (!nearPlayer(level)) {
            for (int i = 0; i < legs; i++) {
                Vec3 h = home(i, pos, yaw, vel);
                // standUp fills every foot, so foot[i] is non-null here.
                if (Math.hypot(foot[i].f_82479_ - h.f_82479_, foot[i].f_82481_ - h.f_82481_) < p.stepAt
                    && reachable(hip(i, pos, yaw), foot[i], 0.3)) continue;
                Vec3 f = findFoot(level, i, h, pos, yaw, pos, true, /*ring*/9);
                if (f != null) { startSwing(i, f); return; }
            }
            return;
        }
        // Wear: distance from home, plus a penalty for feet that are out of (or near the edge of) reach.
        double[] wear = new double[legs];
        for (int i = 0; i < legs; i++) {
            Vec3 h = home(i, pos, yaw, vel);
            Vec3 f = foot[i];
            wear[i] = Math.hypot(f.f_82479_ - h.f_82479_, f.f_82481_ - h.f_82481_);
            boolean bad = !reachable(hip(i, pos, yaw), f, 0);
            if (bad) wear[i] += 3;
            else if (!reachable(hip(i, pos, yaw), f, 0.5)) wear[i] += 1;
            // Don't swing the same leg twice in a row unless it really has to.
            if (i == lastLeg && !bad && wear[i] < p.stepAt * 3) wear[i] = 0;
        }
        int leg = -1;
        Vec3 f = null;
        // One retry: if the most worn leg finds no spot, try the next most worn one.
        for (int tries = 0; tries < 2 && f == null; tries++) {
            leg = -1;
            // Only legs worn beyond stepAt are candidates; if none are, no leg swings this tick.
            double worst = p.stepAt;
            for (int i = 0; i < legs; i++) if (wear[i] > worst) { worst = wear[i]; leg = i; }
            if (leg < 0) return;
            // Predict the body this many ticks ahead with the same formula as swingLen; worst=1
            // gives round(4.6)=5, limited to swingMin..swingMax.
            int cap = Mth.m_14045_((int) Math.round(3 + worst * 1.6), p.swingMin, p.swingMax);
            Vec3 h = home(leg, pos, yaw, vel);
            f = findFoot(level, leg, h, pos.m_82520_(vel.f_82479_ * cap, 0, vel.f_82481_ * cap), yaw, pos, false);
            footSearches++;
            // Clear the tried leg's wear so the retry picks the next most worn one.
            wear[leg] = 0;
        }
        if (f == null) return;
        startSwing(leg, f);
    }

    private void startSwing(int leg, Vec3 f) {
        double d = Math.hypot(f.f_82479_ - foot[leg].f_82479_, f.f_82481_ - foot[leg].f_82481_);
        swingLeg = leg;
        lastLeg = leg;
        swingT = 0;
        // 3 ticks plus 1.6 per block of travel; a 2-block step gives round(6.2)=6, limited to
        // swingMin..swingMax.
        swingLen = Mth.m_14045_((int) Math.round(3 + d * 1.6), p.swingMin, p.swingMax);
        swingTo = f;
        // seq wraps at 16 bits. The client only tests it for inequality, so the wrap doesn't
        // matter.
        seq = (seq + 1) & 0xffff;
        sync();
    }

    /**
     * Find a standable spot for this leg near {@code h}. {@code bodyAhead} is where the body is
     * expected to be when the foot lands; {@code lenient} skips the reach check from the body's
     * current position ({@code bodyNow}).
     */
    @Nullable
    private Vec3 findFoot(ServerLevel level, int leg, Vec3 h, Vec3 bodyAhead, float yaw, Vec3 bodyNow, boolean lenient) {
        return findFoot(level, leg, h, bodyAhead, yaw, bodyNow, lenient, RING.length);
    }

    @Nullable
    private Vec3 findFoot(ServerLevel level, int leg, Vec3 h, Vec3 bodyAhead, float yaw, Vec3 bodyNow, boolean lenient, int ring) {
        StiltColumns cols = StiltColumns.of(level);
        whyCrowd = 0;
        whyNow = 0;
        whyLand = 0;
        whyNo = 0;
        whyLeg = leg;
        Vec3 hipAhead = hip(leg, bodyAhead, yaw);
        Vec3 hipNow = hip(leg, bodyNow, yaw);
        // Preferred sole height under the hip at the ahead position.
        double bAhead = hipAhead.f_82480_ - (p.preferHeight - p.bodyHalf + p.hipUp);
        Vec3 best = null;
        double bestCost = Double.MAX_VALUE;
        for (int ri = 0; ri < ring; ri++) {
            double[] off = RING[ri];
            // Rings go outward, so once the best cost is below this ring's radius nothing further can beat it.
            if (best != null && bestCost <= Math.hypot(off[0], off[1])) break;
            double px = h.f_82479_ + off[0], pz = h.f_82481_ + off[1];
            int cx = Mth.m_14107_(px), cz = Mth.m_14107_(pz);
            StiltColumns.Column c = cols.at(cx, cz, bAhead);
            if (!c.foothold(p.maxWaterDepth)) { whyNo++; continue; }
            // Keep the foot off the block edges.
            double fx = Mth.m_14008_(px, cx + 0.15, cx + 0.85);
            double fz = Mth.m_14008_(pz, cz + 0.15, cz + 0.85);
            Vec3 spot = new Vec3(fx, c.surface(), fz);
            // The 0.15 margin keeps a fresh foothold slightly inside the reach sphere.
            if (!reachable(hipAhead, spot, 0.15)) { whyLand++; continue; }
            // A negative margin widens the reach by 0.6, so the foot may land somewhat beyond what
            // the body can reach now.
            if (!lenient && !reachable(hipNow, spot, -0.6)) { whyNow++; continue; }
            // Too close to another foot, or to where a swinging foot will land.
            boolean crowded = false;
            for (int j = 0; j < legs; j++) {
                if (j == leg || foot[j] == null) continue;
                // A swinging leg is counted at its landing spot, not where it left from.
                Vec3 oppLand = j == swingLeg ? swingTo : foot[j];
                if (Math.hypot(oppLand.f_82479_ - spot.f_82479_, oppLand.f_82481_ - spot.f_82481_) < 0.9) { crowded = true; break; }
            }
            if (crowded) { whyCrowd++; continue; }
            // Cost is the distance from home plus a quarter of how far the sole sits from the
            // preferred height.
            double cost = Math.hypot(off[0], off[1])
                + 0.25 * Math.abs(spot.f_82480_ - (hipAhead.f_82480_ - (p.preferHeight - p.bodyHalf + p.hipUp)));
            if (cost < bestCost) { bestCost = cost; best = spot; }
        }
        return best;
    }

    private void land(ServerLevel level, Vec3 f) {
        // Push away every living entity standing in or just above the landing spot.
        AABB box = new AABB(f.f_82479_ - 0.55, f.f_82480_ - 0.2, f.f_82481_ - 0.55, f.f_82479_ + 0.55, f.f_82480_ + 2, f.f_82481_ + 0.55);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
            other -> other != mob && other.m_6084_() && !other.m_5833_())) {
            double dx = e.m_20185_() - f.f_82479_, dz = e.m_20189_() - f.f_82481_;
            double dl = Math.sqrt(dx * dx + dz * dz);
            // An entity exactly on the spot is pushed in a random horizontal direction.
            if (dl < 1e-3) { double a = mob.m_217043_().m_188500_() * Math.PI * 2; dx = Math.cos(a); dz = Math.sin(a); dl = 1; }
            e.m_5997_(dx / dl * p.footPush, 0.15, dz / dl * p.footPush);
            // Mark the player so the server sends the new velocity to its client.
            if (e instanceof ServerPlayer sp) sp.f_19864_ = true;
        }
    }

    private void sync() {
        CompoundTag t = new CompoundTag();
        ListTag f = new ListTag();
        for (int i = 0; i < legs; i++) {
            Vec3 v = i == swingLeg ? swingTo : foot[i];
            // Three doubles per leg. A swinging leg reports its destination, and the client
            // animates toward it.
            f.add(DoubleTag.m_128500_(v.f_82479_));
            f.add(DoubleTag.m_128500_(v.f_82480_));
            f.add(DoubleTag.m_128500_(v.f_82481_));
        }
        t.m_128365_("f", f);
        t.m_128405_("sw", swingLeg);
        t.m_128405_("len", swingLen);
        t.m_128405_("seq", seq);
        holder.sendGait(t);
    }

    /**
     * Client-side feet: interpolates each swing from the server's snapshots by game time and
     * partial tick.
     */
    public static final class Client {
        private final Vec3[] from, to;
        private final int[] start;
        private final int[] len;
        private int lastSeq = -1;
        private boolean ready;
        private final double lift;

        public Client(int legs, double lift) {
            from = new Vec3[legs];
            to = new Vec3[legs];
            start = new int[legs];
            len = new int[legs];
            this.lift = lift;
        }

        public boolean ready() { return ready; }

        public void accept(CompoundTag t, int gametime, float pt) {
            // 6 is the NBT element type for doubles.
            ListTag f = t.m_128437_("f", 6);
            // Uses whole xyz triples only, and never more legs than this client was built for.
            int legs = Math.min(to.length, f.size() / 3);
            int sw = t.m_128451_("sw");
            int seq = t.m_128451_("seq");
            for (int i = 0; i < legs; i++) {
                Vec3 v = new Vec3(f.m_128772_(i * 3), f.m_128772_(i * 3 + 1), f.m_128772_(i * 3 + 2));
                // On the first snapshot, or for a leg never seen, place the foot directly with no
                // interpolation.
                if (!ready || to[i] == null) { from[i] = to[i] = v; len[i] = 0; continue; }
                // A new swing is recognised only by a changed seq. It starts from where the foot
                // is drawn now, so a snapshot that lands mid-swing doesn't make the foot jump.
                if (i == sw && seq != lastSeq) {
                    from[i] = foot(i, gametime, pt);
                    to[i] = v;
                    start[i] = gametime;
                    // At least 1 tick, so foot() never divides by zero.
                    len[i] = Math.max(1, t.m_128451_("len"));
                } else if (to[i].m_82557_(v) > 1e-6 && i != sw) {
                    // A planted foot moved without a swing: snap it to the new position.
                    from[i] = to[i] = v;
                    len[i] = 0;
                }
            }
            lastSeq = seq;
            ready = true;
        }

        public Vec3 foot(int i, int gametime, float pt) {
            if (len[i] <= 0) return to[i];
            double t = ((gametime - start[i]) + pt) / len[i];
            if (t >= 1) return to[i];
            if (t <= 0) return from[i];
            Vec3 a = from[i], b = to[i];
            double s = t * t * (3 - 2 * t);
            // Lift: arc over the line between the endpoints, peaking above whichever end is higher.
            double base = Mth.m_14139_(s, a.f_82480_, b.f_82480_);
            double apex = Math.max(a.f_82480_, b.f_82480_) + lift;
            // Height follows sin(π·t), which is 0 at both ends and peaks at t=0.5, while x and z
            // follow the eased s. At t=0.5, s=0.5 and the foot is at the apex.
            return new Vec3(Mth.m_14139_(s, a.f_82479_, b.f_82479_), base + (apex - base) * Math.sin(Math.PI * t),
                Mth.m_14139_(s, a.f_82481_, b.f_82481_));
        }

        public boolean swinging(int i, int gametime) { return len[i] > 0 && gametime - start[i] < len[i]; }
    }
}
