package com.veltera.overgrownvegetation.entity.leap;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Fits a creature to terrain: a pitch/roll of the whole body plus an independent height offset per foot, found by
 * probing the ground at the front, the back and under every foot. Ground can go {@value #MAX_FOOT} blocks each way
 * under a foot.
 */
public final class GroundFit {

    static final double MAX_PITCH = Math.toRadians(35);
    static final double MAX_ROLL = Math.toRadians(25);
    static final double MAX_LIFT = 1.0;
    static final double MAX_FOOT = 1.2;
    static final double EASE = 0.35;
    static final double PROBE_UP = 1.6;
    static final double PROBE_DOWN = 2.5;

    private double front = 1;
    private double back = 1;
    /** Foot offsets, body-local {lateral, longitudinal}, multiplied by the mob's scale when probing. */
    private double[][] feet = new double[0][];

    private double pitch;
    private double roll;
    private double lift;
    private double prevPitch;
    private double prevRoll;
    private double prevLift;

    private double[] foot = new double[0];
    private double[] prevFoot = new double[0];

    private boolean ready;

    /** @param feet body-local {lateral, longitudinal} foot offsets. */
    public void configure(double front, double back, double[][] feet) {
        this.front = front;
        this.back = back;
        this.feet = feet;
        this.foot = new double[feet.length];
        this.prevFoot = new double[feet.length];
        ready = true;
    }

    public boolean ready() {
        return ready;
    }

    // Last measured targets, reused for a while as long as the mob stays in place.
    private double[] targetFoot = new double[0];
    private double[] groundHeights = new double[0];
    private double probeX, probeY, probeZ;
    private double targetPitch;
    private double targetRoll;
    private double targetLift;
    private float probeYaw;
    private float probeScale;
    private int sinceProbe;
    private boolean hasTarget;

    /**
     * @param probe whether this tick measures the ground
     */
    public void tick(Mob mob, boolean probe) {
        if (!ready) return;

        prevPitch = pitch;
        prevRoll = roll;
        prevLift = lift;
        // Previous values are saved before any update, so the partial-tick getters interpolate
        // from the last tick to this one.
        System.arraycopy(foot, 0, prevFoot, 0, foot.length);

        double tp = 0, tr = 0, tl = 0;
        // The targets are reallocated whenever configure has changed the number of feet; foot and
        // prevFoot are already sized there.
        if (targetFoot.length != feet.length) {
            targetFoot = new double[feet.length];
            groundHeights = new double[feet.length];
        }
        double[] tf = targetFoot;
        // A still mob reuses its last measurement for up to 20 ticks. It must stay within 0.02
        // blocks on each axis and 1 degree of yaw, at the same scale. Only ticks asked to probe
        // qualify.
        boolean steady = probe && hasTarget && sinceProbe < 20
                && Math.abs(mob.m_20185_() - probeX) < 0.02 && Math.abs(mob.m_20189_() - probeZ) < 0.02
                && Math.abs(mob.m_20186_() - probeY) < 0.02 && Math.abs(Mth.m_14177_(mob.m_146908_() - probeYaw)) < 1.0
                && mob.m_6134_() == probeScale;
        if (steady) {
            // no measurement this tick: chase the one taken before
            sinceProbe++;
            tp = targetPitch;
            tr = targetRoll;
            tl = targetLift;
        } else if (probe) {
            sinceProbe = 0;
            probeX = mob.m_20185_();
            probeY = mob.m_20186_();
            probeZ = mob.m_20189_();
            probeYaw = mob.m_146908_();
            probeScale = mob.m_6134_();
            double growth = mob.m_6134_();
            // Degrees to radians. Yaw 0 gives forward (0, 1) along +Z, and the lateral axis is
            // forward turned a quarter turn.
            float rad = mob.m_146908_() * Mth.DEG_TO_RAD;
            double fx = -Mth.m_14031_(rad), fz = Mth.m_14089_(rad);
            double rx = -Mth.m_14089_(rad), rz = -Mth.m_14031_(rad);
            double bodyY = mob.m_20186_();
            double hFront = ground(mob, mob.m_20185_() + fx * front * growth, bodyY, mob.m_20189_() + fz * front * growth);
            double hBack = ground(mob, mob.m_20185_() - fx * back * growth, bodyY, mob.m_20189_() - fz * back * growth);
            double[] hFeet = groundHeights;
            double sumL = 0, sumR = 0, xL = 0, xR = 0;
            int nL = 0, nR = 0;
            for (int i = 0; i < feet.length; i++) {
                double fzOff = feet[i][0] * growth, fwdOff = feet[i][1] * growth;
                // A positive longitudinal offset places the foot behind the origin, since it is
                // subtracted along forward.
                hFeet[i] = ground(mob, mob.m_20185_() + rx * fzOff - fx * fwdOff, bodyY,
                        mob.m_20189_() + rz * fzOff - fz * fwdOff);
                // Negative lateral offsets form one side; zero and positive offsets form the
                // other.
                if (fzOff < 0) {
                    sumL += hFeet[i];
                    xL += fzOff;
                    nL++;
                } else {
                    sumR += hFeet[i];
                    xR += fzOff;
                    nR++;
                }
            }
            // Pitch is positive when the front probe is higher. Example: front = back = 1 at scale
            // 1, with front ground 1 block above back, gives atan2(1, 2), about 26.6 degrees.
            tp = Mth.m_14008_(Math.atan2(hFront - hBack, (front + back) * growth), -MAX_PITCH, MAX_PITCH);
            double centre = 0;
            if (nL > 0 && nR > 0) {
                double l = sumL / nL;
                double rt = sumR / nR;
                // The lateral gap between the two side averages is floored at 0.1, so sides that
                // nearly coincide cannot swing the roll to its limit.
                tr = Mth.m_14008_(Math.atan2(l - rt, Math.max(xR / nR - xL / nL, 0.1)), -MAX_ROLL, MAX_ROLL);
                centre = (l + rt) * 0.5;
            } else {
                // all feet on one side: no pair to roll by, hold level and use the front/back centre
                tr = 0;
                centre = (hFront + hBack) * 0.5;
            }
            // Half of the result is the front/back line read at the origin, each probe weighted by
            // the other's distance. Example: front 1, back 3, heights 2 and 0 give 1.5. The other
            // half is the centre from above.
            centre = (hFront * back + hBack * front) / (front + back) * 0.5 + centre * 0.5;
            tl = Mth.m_14008_(centre - bodyY, -MAX_LIFT, MAX_LIFT);
            double tanPitch = Math.tan(tp), tanRoll = Math.tan(tr);
            for (int i = 0; i < feet.length; i++) {
                double offZ = feet[i][0] * growth;
                double level = bodyY + tl - feet[i][1] * growth * tanPitch - offZ * tanRoll;
                // What the fitted lift, pitch and roll leave unexplained is the foot's own offset,
                // clamped to plus or minus MAX_FOOT.
                tf[i] = Mth.m_14008_(hFeet[i] - level, -MAX_FOOT, MAX_FOOT);
            }
            targetPitch = tp;
            targetRoll = tr;
            targetLift = tl;
            hasTarget = true;
        } else {
            // not measuring: settle level
            hasTarget = false;
            // Targets stay 0 here, so body and feet ease back to level, and the next probe
            // measures afresh.
            Arrays.fill(tf, 0.0);
        }

        // Each tick closes 35% of the gap to the target; after three ticks about 73% is closed.
        pitch += (tp - pitch) * EASE;
        roll += (tr - roll) * EASE;
        lift += (tl - lift) * EASE;
        for (int i = 0; i < tf.length; i++) {
            foot[i] += (tf[i] - foot[i]) * EASE;
        }
    }

    public double pitch(float partialTick) {
        return Mth.m_14139_(partialTick, prevPitch, pitch);
    }

    public double roll(float partialTick) {
        return Mth.m_14139_(partialTick, prevRoll, roll);
    }

    public double lift(float partialTick) {
        return Mth.m_14139_(partialTick, prevLift, lift);
    }

    /** Ground height under this foot minus the level the fitted body puts it at, in blocks. Positive means up. */
    public double footError(int foot, float partialTick) {
        // Indices at or past the foot count read as 0.
        return foot < this.foot.length ? Mth.m_14139_(partialTick, prevFoot[foot], this.foot[foot]) : 0;
    }

    /**
     * The ground height below the creature, or {@link #PROBE_DOWN} below it if nothing is found.
     */
    public static double groundBelow(Mob mob) {
        return ground(mob, mob.m_20185_(), mob.m_20186_(), mob.m_20189_());
    }

    // Walks the block column down from PROBE_UP above yRef and returns the top of the first collision shape that
    // is not above that starting height, never lower than PROBE_DOWN below yRef.
    static double ground(Mob mob, double x, double yRef, double z) {
        Level level = mob.m_9236_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        // Example: yRef 64.0 scans block rows 65 down to 61 and accepts tops up to 65.6.
        double limit = yRef + PROBE_UP;
        for (int y = Mth.m_14107_(limit); y >= Mth.m_14107_(yRef - PROBE_DOWN); y--) {
            cursor.m_122178_(bx, y, bz);
            VoxelShape shape = level.m_8055_(cursor).m_60742_(level, cursor, CollisionContext.m_82749_());
            // Shapes without collision are skipped.
            if (shape.m_83281_()) continue;
            double top = y + shape.m_83297_(Direction.Axis.Y);
            // A shape reaching above the start height is passed over, so the walk finds the
            // surface beneath it. The result is floored at yRef - PROBE_DOWN because the lowest
            // row scanned can end below that.
            if (top <= limit + 1.0e-6) return Math.max(top, yRef - PROBE_DOWN);
        }
        return yRef - PROBE_DOWN;
    }
}
