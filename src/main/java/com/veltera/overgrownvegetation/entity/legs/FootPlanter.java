/*
 * Plans where each foot of a legged entity stands, animates its steps, and derives a body height,
 * pitch and roll from the planted feet. Each call to tick builds a yaw-turned target per foot from
 * its home offsets and the entity's motion, raycasts down for ground, and decides with hysteresis
 * whether a foot hangs free. It then moves swinging feet along an arc and starts new steps one leg
 * group at a time. The body values are eased by damped springs, and the accessors blend previous
 * and current tick values by a partial-tick fraction for rendering.
 */
package com.veltera.overgrownvegetation.entity.legs;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FootPlanter {

    /**
     * Per-leg sideways offset before scaling by modelScale; its length sets the leg count, so
     * homeFwd and group must be at least as long.
     */
    private final double[] homeLeft;

    /**
     * Per-leg forward offset; its sign also sorts a leg into front or back when pitch is derived,
     * with zero counting as back.
     */
    private final double[] homeFwd;

    /**
     * Gait group of each leg, 0 or 1, since sinceLanding has two slots and the other group is
     * found as 1 - g.
     */
    private final int[] group;
    private final int n;

    /**
     * Distance, times modelScale and measured by error, past which a planted foot needs a step;
     * 2.2 times it hurries the step.
     */
    public double stepAt = 0.45;

    /**
     * Height, times modelScale, that a swinging foot rises above the higher of its start and end
     * points.
     */
    public double lift = 0.35;

    /**
     * Ticks of look-ahead: velocity and yaw change are multiplied by this to place targets ahead
     * of the body.
     */
    public double lead = 6.0;

    /**
     * Top and bottom of the ground ray above and below the body centre, both times modelScale.
     */
    public double probeUp = 1.3;

    public double probeDown = 2.6;

    public double lateral = 1.0;

    /**
     * Fixed swing length in ticks when positive; zero lets speed choose 4 to 7 ticks.
     */
    public int swingTicks = 0;

    /**
     * Ticks one group must have stood since landing before the other group may start, unless
     * hurried.
     */
    public int restGap = 0;

    public static final double FOLLOW = 0.85;

    /**
     * planted is the resting spot, from the swing start, now the current and prev the previous
     * tick's position used for render interpolation.
     */
    private final Vec3[] planted;
    private final Vec3[] from;
    private final Vec3[] now;
    private final Vec3[] prev;
    private final boolean[] swinging;

    private final boolean[] hanging;
    private final int[] groundStreak;
    private final int[] noGroundStreak;
    /**
     * Set by ground() to whether its latest call found no ground; read straight after each call.
     */
    private boolean lastHang;
    private final float[] swingT;
    private final int[] swingLen;

    private boolean ready;

    /**
     * Ticks since each group last landed a foot, started high so restGap never blocks the first
     * step.
     */
    private final int[] sinceLanding = { 1000, 1000 };
    private double lift0, lift1, pitch0, pitch1, roll0, roll1;
    private float weight0, weight1;
    private Vec3 lastPos;
    private float lastYaw;

    public FootPlanter(double[] homeLeft, double[] homeFwd, int[] group) {
        this.homeLeft = homeLeft;
        this.homeFwd = homeFwd;
        this.group = group;
        this.n = homeLeft.length;
        planted = new Vec3[n];
        from = new Vec3[n];
        now = new Vec3[n];
        prev = new Vec3[n];
        swinging = new boolean[n];
        hanging = new boolean[n];
        groundStreak = new int[n];
        noGroundStreak = new int[n];
        swingT = new float[n];
        swingLen = new int[n];
    }

    public int legs() {
        return n;
    }

    public void tick(LivingEntity entity, boolean moving, double modelScale) {
        Level level = entity.m_9236_();

        Vec3 pos = entity.m_20182_();
        float yaw = entity.f_20883_;
        // Keep last tick's values so the accessors can interpolate across this tick.
        for (int i = 0; i < n; i++)
            prev[i] = now[i];
        lift0 = lift1;
        pitch0 = pitch1;
        roll0 = roll1;
        vLift0 = vLift;
        vPitch0 = vPitch;
        vRoll0 = vRoll;
        weight0 = weight1;
        // Weight moves 0.25 per tick, so it takes four ticks to go fully in or out; at zero the
        // feet snap.
        weight1 = Mth.m_14036_(weight1 + (moving ? 0.25F : -0.25F), 0.0F, 1.0F);

        // The first tick has no previous position, so velocity and turn are zero; the yaw change
        // is wrapped so crossing the ±180 seam counts as a small turn.
        Vec3 vel = lastPos == null ? Vec3.f_82478_ : pos.m_82546_(lastPos);
        float dyaw = lastPos == null ? 0.0F : Mth.m_14177_(yaw - lastYaw);
        // Moving more than 4 blocks in one tick (squared length over 16) counts as a teleport.
        boolean teleported = lastPos != null && vel.m_82556_() > 16.0;
        lastPos = pos;
        lastYaw = yaw;

        // First tick, a large jump or no weight: snap every foot straight to its resting spot.
        if (!ready || teleported || weight1 <= 0.0F) {
            for (int i = 0; i < n; i++) {
                Vec3 want = desired(pos, yaw, i, Vec3.f_82478_, 0.0F, modelScale);
                Vec3 p = ground(level, want, pos, yaw, modelScale);
                // Unlike the ticking path there is no hysteresis here: a foot with no ground hangs
                // at once.
                boolean h = lastHang;
                if (h)
                    p = hangPoint(pos, yaw, i, modelScale);
                hanging[i] = h;
                groundStreak[i] = 0;
                noGroundStreak[i] = 0;
                wantY[i] = p.f_82480_;
                planted[i] = p;
                now[i] = p;
                // On the first tick or after a teleport prev jumps too, so rendering does not
                // sweep a foot across the gap; when weight merely reaches zero, prev keeps the old
                // spot and the foot glides over the partial tick.
                if (!ready || teleported)
                    prev[i] = p;
                swinging[i] = false;
            }
            ready = true;
            updateBody(pos, modelScale, true);
            return;
        }

        double h = Math.sqrt(vel.f_82479_ * vel.f_82479_ + vel.f_82481_ * vel.f_82481_);
        // Swing length shrinks with horizontal speed per tick: at scale 1 and speed 0.1, 7 - 2.5 =
        // 4.5 rounds to 5 ticks; standing still gives 7, and 0.12 or more gives 4.
        int len = swingTicks > 0 ? swingTicks
                : Mth.m_14045_((int) Math.round(7 - (h / modelScale) * 25), 4, 7);

        Vec3[] tgt = new Vec3[n];
        boolean[] wantHang = new boolean[n];
        for (int i = 0; i < n; i++) {
            Vec3 want = desired(pos, yaw, i, vel, dyaw, modelScale);
            Vec3 touch = ground(level, want, pos, yaw, modelScale);
            // lastHang now reflects this foot's probe; each streak counts up while its state
            // holds, and the other is reset.
            if (lastHang)
                noGroundStreak[i]++;
            else
                groundStreak[i]++;

            if (lastHang)
                groundStreak[i] = 0;
            else
                noGroundStreak[i] = 0;

            // Hysteresis: switch between hanging and standing only after several consistent ticks.
            boolean h2 = hanging[i]
                    ? groundStreak[i] < GROUND_AFTER
                    : noGroundStreak[i] >= HANG_AFTER;
            wantHang[i] = h2;
            // A foot that lost ground but has not yet switched to hanging keeps its planted spot
            // as target rather than the fallback point from ground().
            tgt[i] = h2 ? hangPoint(pos, yaw, i, modelScale) : (lastHang ? planted[i] : touch);
        }

        // wantY holds eight entries, which limits this planter to eight legs.
        for (int i = 0; i < n; i++)
            wantY[i] = tgt[i].f_82480_;

        // The swing's end follows the current target each tick, so a moving body is tracked until
        // landing.
        for (int i = 0; i < n; i++) {
            if (!swinging[i])
                continue;
            swingT[i] += 1f / swingLen[i];
            if (swingT[i] >= 1f) {
                swinging[i] = false;
                planted[i] = tgt[i];
                now[i] = tgt[i];
                hanging[i] = wantHang[i];
                sinceLanding[group[i]] = 0;
            } else {
                now[i] = arc(from[i], tgt[i], swingT[i], modelScale);
            }
        }

        // Feet that stay hanging ease 30% of the remaining distance toward the hang point each
        // tick instead of stepping.
        for (int i = 0; i < n; i++) {
            if (swinging[i] || !hanging[i] || !wantHang[i])
                continue;
            now[i] = now[i].m_165921_(tgt[i], 0.30);
            planted[i] = now[i];
        }

        sinceLanding[0]++;
        sinceLanding[1]++;
        // Group 0 is checked first, and a swing it starts is seen as otherSwinging by group 1 in
        // the same tick, so both start together only when group 1 is hurried.
        for (int g = 0; g < 2; g++) {
            boolean groupSwinging = false;
            boolean otherSwinging = false;
            boolean need = false;
            boolean hurry = false;
            for (int i = 0; i < n; i++) {
                if (swinging[i]) {
                    if (group[i] == g)
                        groupSwinging = true;
                    else
                        otherSwinging = true;
                }
                if (group[i] != g || swinging[i])
                    continue;
                if (hanging[i] && wantHang[i])
                    continue;
                if (hanging[i] != wantHang[i]) {
                    need = true;
                    continue;
                }
                // At stepAt 0.45 and scale 1, a step is needed beyond 0.45 and hurried beyond
                // 0.99.
                double d = error(planted[i], tgt[i]);
                if (d > stepAt * modelScale)
                    need = true;
                if (d > stepAt * modelScale * 2.2)
                    hurry = true;
            }
            if (groupSwinging || !need)
                continue;

            // Wait for the other group to land and rest, unless a foot has fallen far behind.
            if ((otherSwinging || sinceLanding[1 - g] < restGap) && !hurry)
                continue;
            for (int i = 0; i < n; i++) {
                if (group[i] != g || swinging[i])
                    continue;
                if (hanging[i] && wantHang[i])
                    continue;
                // Feet within a quarter of stepAt (0.1125 at scale 1) that are not changing state
                // stay put while the rest of their group steps.
                if (hanging[i] == wantHang[i] && error(planted[i], tgt[i]) <= stepAt * modelScale * 0.25)
                    continue;
                swinging[i] = true;
                swingT[i] = 0f;
                swingLen[i] = len;
                from[i] = now[i];
            }
        }

        for (int i = 0; i < n; i++)
            if (!swinging[i] && !hanging[i])
                now[i] = planted[i];

        updateBody(pos, modelScale, false);
    }

    // Fractions of the forward and sideways offset tried in turn when looking for ground.
    private static final double[][] PULLS = {
            { 1.0, 1.0 }, { 0.6, 1.0 }, { 0.2, 1.0 }, { 1.0, 0.7 }, { 0.6, 0.7 }, { 0.2, 0.7 },
            { 0.4, 0.45 },
    };

    /**
     * Ticks without ground before a standing foot hangs, and ticks with ground before a hanging
     * foot stands again.
     */
    private static final int HANG_AFTER = 3;
    private static final int GROUND_AFTER = 2;
    private static final double DOWN_REACH = 0.3;
    private static final double UP_REACH = 1.0;
    private static final double SPRING_Y = 0.50;
    private static final double SPRING_A = 0.45;
    private static final double MAX_VY = 0.18;
    private static final double MAX_VA = 0.06;
    private static final double LOOK_AHEAD = 0.35;

    /**
     * Spring velocities now and at the previous tick, used as Hermite tangents by the accessors.
     */
    private double vLift, vPitch, vRoll;
    private double vLift0, vPitch0, vRoll0;

    /**
     * A free-hanging foot's spot: 80% of its home offsets, turned by yaw, and 1.2 times scale
     * below the centre.
     */
    private Vec3 hangPoint(Vec3 center, float yaw, int i, double s) {
        float r = yaw * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
        double sx = Mth.m_14089_(r), sz = Mth.m_14031_(r);
        double right = homeLeft[i] * lateral * s * 0.8;
        double fwd = homeFwd[i] * s * 0.8;
        return new Vec3(
                center.f_82479_ + sx * right + fx * fwd,
                center.f_82480_ - 1.2 * s,
                center.f_82481_ + sz * right + fz * fwd);
    }

    /**
     * Home offsets turned by yaw plus lead ticks of turn rate and pushed ahead by lead ticks of
     * velocity, at body height; with lead 6, moving 0.1 per tick aims the foot 0.6 further ahead
     * and turning 5 degrees per tick rotates it 30 degrees.
     */
    private Vec3 desired(Vec3 center, float yaw, int i, Vec3 vel, float dyaw, double s) {

        float spin = dyaw * (float) lead;
        float r = (yaw + spin) * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
        double sx = Mth.m_14089_(r), sz = Mth.m_14031_(r);
        double fwd = homeFwd[i] * s;
        double left = homeLeft[i] * lateral * s;
        double px = center.f_82479_ + sx * left + fx * fwd + vel.f_82479_ * lead;
        double pz = center.f_82481_ + sz * left + fz * fwd + vel.f_82481_ * lead;

        return new Vec3(px, center.f_82480_, pz);
    }

    /**
     * Height counts 1.5 times in the square, so a change of level triggers a step sooner: dx 0.3
     * and dy 0.2 give sqrt(0.09 + 0.06), about 0.39.
     */
    private static double error(Vec3 have, Vec3 want) {
        double dx = have.f_82479_ - want.f_82479_, dz = have.f_82481_ - want.f_82481_,
                dy = have.f_82480_ - want.f_82480_;

        return Math.sqrt(dx * dx + dz * dz + 1.5 * dy * dy);
    }

    private Vec3 arc(Vec3 a, Vec3 b, float t, double s) {
        // Smoothstep easing for the ground track, plus a sine bump that is zero at both ends and
        // reaches arcY at mid swing.
        double e = t * t * (3.0 - 2.0 * t);
        double x = Mth.m_14139_(e, a.f_82479_, b.f_82479_);
        double z = Mth.m_14139_(e, a.f_82481_, b.f_82481_);
        double y = Mth.m_14139_(e, a.f_82480_, b.f_82480_);
        double arcY = Math.max(a.f_82480_, b.f_82480_) + lift * s;
        double peak = y + (arcY - y) * Math.sin(Math.PI * t);
        return new Vec3(x, peak, z);
    }

    /**
     * The offset to want is split into forward and sideways parts along the yaw axes, and each
     * PULLS pair scales them in turn, drawing the probe inward until a ray hits; if all seven
     * miss, lastHang is set and want is returned at body height.
     */
    private Vec3 ground(Level level, Vec3 want, Vec3 center, float yaw, double s) {

        lastHang = false;
        float r = yaw * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
        double sx = Mth.m_14089_(r), sz = Mth.m_14031_(r);
        double dx = want.f_82479_ - center.f_82479_, dz = want.f_82481_ - center.f_82481_;
        double fwd = dx * fx + dz * fz;
        double side = dx * sx + dz * sz;
        for (double[] pass : PULLS) {

            double px = center.f_82479_ + fx * fwd * pass[0] + sx * side * pass[1];
            double pz = center.f_82481_ + fz * fwd * pass[0] + sz * side * pass[1];
            double ny = probe(level, px, pz, center.f_82480_ + probeUp * s, center.f_82480_ - probeDown * s);
            if (!Double.isNaN(ny) && !Double.isInfinite(ny))
                return new Vec3(px, ny, pz);
        }

        lastHang = true;
        return new Vec3(want.f_82479_, center.f_82480_, want.f_82481_);
    }

    // Returns the hit height, negative infinity on a miss, or NaN when the ray starts inside a block.
    private static double probe(Level level, double x, double z, double top,
            double bottom) {
        Vec3 a = new Vec3(x, top, z), b = new Vec3(x, bottom, z);
        // Block collision shapes are hit and fluids ignored.
        ClipContext ctx = new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null);
        BlockHitResult hit = level.m_45547_(ctx);
        if (hit.m_6662_() != HitResult.Type.BLOCK)
            return Double.NEGATIVE_INFINITY;

        if (hit.m_82436_())
            return Double.NaN;
        return hit.m_82450_().f_82480_;
    }

    private void updateBody(Vec3 center, double s, boolean snap) {
        double y = 0, fp = 0, fn = 0, lp = 0, ln = 0;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        int count = 0, fPC = 0, fNC = 0, lPC = 0, lNC = 0;
        double fPX = 0, fNX = 0, lPX = 0, lNX = 0;

        for (int i = 0; i < n; i++) {
            if (hanging[i])
                continue;
            // A swinging foot counts with its eased height, without the arc lift, so the body does
            // not bob with each raised foot.
            double cur = swinging[i]
                    ? Mth.m_14139_(swingT[i] * swingT[i] * (3.0 - 2.0 * swingT[i]), from[i].f_82480_, wantY[i])
                    : now[i].f_82480_;

            // Blending 35% toward the target height lets the body anticipate where the feet are
            // heading.
            double stable = Mth.m_14139_(0.35, cur, wantY[i]);
            y += stable;
            count++;
            minY = Math.min(minY, stable);
            maxY = Math.max(maxY, stable);
            if (homeFwd[i] > 0) {
                fp += stable;
                fPX += homeFwd[i];
                fPC++;
            } else {
                fn += stable;
                fNX += homeFwd[i];
                fNC++;
            }
            if (homeLeft[i] > 0) {
                lp += stable;
                lPX += homeLeft[i] * lateral;
                lPC++;
            } else {
                ln += stable;
                lNX += homeLeft[i] * lateral;
                lNC++;
            }
        }

        double targetY = center.f_82480_;
        double targetPitch = 0;
        double targetRoll = 0;
        if (count > 0) {

            // Average foot height, kept within reach of the highest and lowest planted feet.
            targetY = Math.min(Math.max(y / count, maxY - 1.0 * s), minY + 0.3 * s);

            // If foot heights spread more than 1.3s, the minY + 0.3s cap wins over the maxY - 1.0s
            // floor; the result is then kept from 1.8s below to 0.8s above the centre.
            targetY = Mth.m_14008_(targetY, center.f_82480_ - 1.8 * s, center.f_82480_ + 0.8 * s);
        }
        // Slope between mean front and back foot heights over their mean forward spacing, needing
        // feet on both sides; front feet 0.5 higher with offsets 1 and -1 give atan2(0.5, 2),
        // about 0.245, scaled below to about 0.21 rad.
        if (fPC > 0 && fNC > 0)
            targetPitch = Math.atan2(fp / fPC - fn / fNC, (fPX / fPC - fNX / fNC) * s);
        if (lPC > 0 && lNC > 0)
            targetRoll = Math.atan2(lp / lPC - ln / lNC, (lPX / lPC - lNX / lNC) * s);

        targetPitch = Mth.m_14008_(targetPitch * 0.85, -0.45, 0.45);
        targetRoll = Mth.m_14008_(targetRoll * 0.85, -0.30, 0.30);
        // Snapping sets both ticks and zeroes every velocity, so no motion carries over.
        if (snap) {
            lift0 = targetY;
            lift1 = targetY;
            pitch0 = targetPitch;
            pitch1 = targetPitch;
            roll0 = targetRoll;
            roll1 = targetRoll;
            vLift0 = vPitch0 = vRoll0 = vLift = vPitch = vRoll = 0.0;
            return;
        }

        // Damped springs toward the targets, integrated in four substeps.
        for (int sub = 0; sub < 4; sub++) {
            double dt = 0.25;
            vLift += (0.25 * (targetY - lift1) - 1.0 * vLift) * dt;
            vLift = Mth.m_14008_(vLift, -MAX_VY * s, MAX_VY * s);
            lift1 += vLift * dt;

            vPitch += (0.2025 * (targetPitch - pitch1) - 0.9 * vPitch) * dt;
            vPitch = Mth.m_14008_(vPitch, -MAX_VA, MAX_VA);
            pitch1 += vPitch * dt;

            vRoll += (0.2025 * (targetRoll - roll1) - 0.9 * vRoll) * dt;
            vRoll = Mth.m_14008_(vRoll, -MAX_VA, MAX_VA);
            roll1 += vRoll * dt;
        }
    }

    /**
     * Cubic Hermite blend from p0 to p1 with tangents v0 and v1, matching the spring velocities at
     * both ticks so motion stays smooth between them.
     */
    private static double hermite(float t, double p0, double v0, double p1, double v1) {
        double t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * p0
                + (t3 - 2 * t2 + t) * v0
                + (-2 * t3 + 3 * t2) * p1
                + (t3 - t2) * v1;
    }

    private final double[] wantY = new double[8];

    public boolean ready() {
        return ready;
    }

    /**
     * Straight blend of last and current tick position; before the first tick both are null, as
     * ready() reports.
     */
    public Vec3 foot(int i, float a) {
        Vec3 start = prev[i] == null ? now[i] : prev[i];
        return start.m_165921_(now[i], a);
    }

    public double bodyWorldY(float a) {
        return hermite(a, lift0, vLift0, lift1, vLift);
    }

    public double bodyPitch(float a) {
        return hermite(a, pitch0, vPitch0, pitch1, vPitch);
    }

    public double bodyRoll(float a) {
        return hermite(a, roll0, vRoll0, roll1, vRoll);
    }

    public float weight(float a) {
        return Mth.m_14179_(a, weight0, weight1);
    }

    public boolean swinging(int i) {
        return swinging[i];
    }

    public float swingProgress(int i) {
        return swinging[i] ? swingT[i] : 0f;
    }

    public boolean hanging(int i) {
        return hanging[i];
    }
}
