/*
 * Solves a four-joint telescoping neck for a stilt walker and maps points between model space
 * (units of 1/16 block) and world space. `solve` picks one rotation that is applied again at each
 * joint, plus a telescope extension `s`, so that the tip tilts toward a target and reaches its
 * distance. It then works out a head rotation so the head looks at a goal point. `tip` is the
 * forward model shared by the solver and by `tipLength`. `toWorld` and `toBody` are inverses of
 * each other, built on the same body tilt and yaw basis.
 */
package com.veltera.overgrownvegetation.entity.stilt;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class StiltNeck {
    private StiltNeck() {
    }

    /**
     * Geometry of one neck; all lengths and points are in model units. `length(s)` gives the
     * straight, unbent length: the three telescoping segments shrink by `telescope*(1-s)` each,
     * and the last segment stays fixed.
     */
    public record Shape(
            double[] bodyPivot,
            double bodyRestTiltDeg,
            double[] neckBase,
            double seg,
            double telescope,
            double[] viewAxis,
            double rootShift,
            double maxBendDeg) {

        public double length(double s) {
            return seg * 4 - telescope * 3 * (1 - s);
        }
    }

    /**
     * With `seg` 16 and `telescope` 11, the neck spans 64 units fully extended and 64-33=31 fully
     * retracted. The view axis normalises to about (0, 0.707, -0.707).
     */
    public static final Shape PHYLLOSENS = new Shape(
            new double[] {0, 104, 0},
            25,
            new double[] {0, 143, -1},
            16,
            11,
            normalize(new double[] {0, 5, -5}),
            92,
            150);

    /**
     * `q` is the rotation used at each joint, stored as a 9-element row-major 3x3 matrix, and
     * `head` is the tip position in model space.
     */
    public record Pose(double[] q, double s, double[] headRot, double[] head) {
        public double[] qEuler() {
            return StiltLegIK.euler(q);
        }

        public double[] headEuler() {
            return StiltLegIK.euler(headRot);
        }
    }

    /**
     * A zero distance to the target falls back to straight up, and a parallel up/dir pair falls
     * back to the x axis. The bend angle is capped at `maxBendDeg`.
     */
    public static Pose solve(Shape shape, double[] target, double[] goal) {
        double[] base = shape.neckBase();
        double[] toTarget = StiltLegIK.sub(target, base);
        double d = StiltLegIK.len(toTarget);
        double[] up = {0, 1, 0};
        double[] dir = d < 1e-6 ? up : StiltLegIK.scale(toTarget, 1 / d);
        double[] preAxis = StiltLegIK.cross(up, dir);
        double preAngle = Math.acos(Mth.m_14008_(StiltLegIK.dot(up, dir), -1, 1));
        double[] axis;
        if (StiltLegIK.len(preAxis) < 1e-6) {
            axis = new double[] {1, 0, 0};
        } else {
            axis = StiltLegIK.scale(preAxis, 1 / StiltLegIK.len(preAxis));
        }
        double limit = Math.min(preAngle, Math.toRadians(shape.maxBendDeg()));
        // With equal segments the tip chord tilts by about (1+2+3+4)/4 = 2.5 times the per-joint
        // angle, which is why the total bend is divided by 2.5.
        double angle = limit / 2.5;
        double s = 1;
        // Iteratively refine the per-joint bend and telescope extension so the tip lands on the target direction
        for (int iter = 0; iter < 4; iter++) {
            double[] rot = rot(axis, angle);
            double far = tipLength(shape, rot, 1);
            double near = tipLength(shape, rot, 0);
            // Picks `s` by linear interpolation between the retracted and extended tip distances,
            // so the tip distance matches `d`, then clamps it to [0,1].
            s = Mth.m_14008_(far - near < 1e-6 ? 1 : (d - near) / (far - near), 0, 1);
            double[] tip = tip(shape, rot, s);
            double[] unit = unit(StiltLegIK.sub(tip, base));
            // Corrects the per-joint angle by the gap between the wanted tilt and the tip's actual
            // tilt, using the same 2.5 factor.
            angle += (limit - Math.acos(Mth.m_14008_(StiltLegIK.dot(up, unit), -1, 1))) / 2.5;
        }
        double[] rot = rot(axis, angle);
        double[] tip = tip(shape, rot, s);
        // Segment i is turned by rot^(i+1), so rot^4 is the last segment's frame. Multiplying by
        // its transpose expresses the goal direction in that frame.
        double[] rot4 = StiltLegIK.matmul(StiltLegIK.matmul(rot, rot), StiltLegIK.matmul(rot, rot));
        double[] want = unit(StiltLegIK.sub(goal, tip));
        double[] aim = StiltLegIK.mul(StiltLegIK.transpose(rot4), want);
        double[] headRot = StiltLegIK.arc(shape.viewAxis(), aim);
        return new Pose(rot, s, headRot, tip);
    }

    /**
     * Steps along the segments, turning each one by one more copy of `rot` than the one before.
     * Only the first three segments telescope.
     */
    public static double[] tip(Shape shape, double[] rot, double s) {
        double seg = shape.seg() - shape.telescope() * (1 - s);
        double[] p = shape.neckBase().clone();
        double[] r = rot;
        double[] segs = {seg, seg, seg, shape.seg()};
        for (int i = 0; i < 4; i++) {
            p = StiltLegIK.add(p, StiltLegIK.mul(r, new double[] {0, segs[i], 0}));
            r = StiltLegIK.matmul(r, rot);
        }
        return p;
    }

    private static double tipLength(Shape shape, double[] rot, double s) {
        return StiltLegIK.len(StiltLegIK.sub(tip(shape, rot, s), shape.neckBase()));
    }

    /**
     * Rodrigues axis-angle formula; `axis` must be unit length for the result to be a rotation.
     */
    static double[] rot(double[] axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1 - c;
        double x = axis[0];
        double y = axis[1];
        double z = axis[2];
        return new double[] {
            c + x * x * t, x * y * t - z * s, x * z * t + y * s,
            y * x * t + z * s, c + y * y * t, y * z * t - x * s,
            z * x * t - y * s, z * y * t + x * s, c + z * z * t
        };
    }

    static double[] unit(double[] v) {
        double l = StiltLegIK.len(v);
        // A near-zero vector returns up instead of dividing by zero.
        return l < 1e-9 ? new double[] {0, 1, 0} : StiltLegIK.scale(v, 1 / l);
    }

    static double[] normalize(double[] v) {
        return unit(v);
    }

    private static double[] bodyTilt(Shape shape, double extraDeg) {
        // Tilts by the negated sum of the rest tilt and the extra degrees, passed as the first of
        // three Euler angles.
        return StiltLegIK.matrix(-Math.toRadians(shape.bodyRestTiltDeg() + extraDeg), 0, 0);
    }

    public static Vec3 toWorld(Shape shape, double[] bones, Vec3 eye, float yawDeg, double extraDeg) {
        // Rotates the point about `bodyPivot`, then maps model x and z onto the yaw basis and
        // model y, minus `rootShift`, onto height, all divided by 16. Example: the pivot (0,104,0)
        // lands 12/16 = 0.75 blocks above `eye`.
        double[] p = StiltLegIK.add(shape.bodyPivot(),
                StiltLegIK.mul(bodyTilt(shape, extraDeg), StiltLegIK.sub(bones, shape.bodyPivot())));
        double fwd = -p[0] / 16;
        double up = -p[2] / 16;
        double right = (p[1] - shape.rootShift()) / 16;
        float rad = yawDeg * Mth.DEG_TO_RAD;
        double nx = -Mth.m_14031_(rad);
        double nz = Mth.m_14089_(rad);
        double rx = Mth.m_14089_(rad);
        double rz = Mth.m_14031_(rad);
        return new Vec3(
                eye.f_82479_ + rx * fwd + nx * up,
                eye.f_82480_ + right,
                eye.f_82481_ + rz * fwd + nz * up);
    }

    public static double[] toBody(Shape shape, Vec3 world, Vec3 eye, float yawDeg, double extraDeg) {
        float rad = yawDeg * Mth.DEG_TO_RAD;
        double nx = -Mth.m_14031_(rad);
        double nz = Mth.m_14089_(rad);
        double rx = Mth.m_14089_(rad);
        double rz = Mth.m_14031_(rad);
        double dx = world.f_82479_ - eye.f_82479_;
        double dz = world.f_82481_ - eye.f_82481_;
        // Projects the world offset onto the same yaw basis, scales by 16 and adds back
        // `rootShift`. The transpose undoes the tilt as long as that matrix is a pure rotation.
        double[] local = {
            -(dx * rx + dz * rz) * 16,
            (world.f_82480_ - eye.f_82480_) * 16 + shape.rootShift(),
            -(dx * nx + dz * nz) * 16
        };
        return StiltLegIK.add(shape.bodyPivot(),
                StiltLegIK.mul(StiltLegIK.transpose(bodyTilt(shape, extraDeg)),
                        StiltLegIK.sub(local, shape.bodyPivot())));
    }

    public static Vec3 baseWorld(Shape shape, Vec3 eye, float yawDeg, double extraDeg) {
        return toWorld(shape, shape.neckBase(), eye, yawDeg, extraDeg);
    }

    public static double reach(Shape shape) {
        // For PHYLLOSENS this is 64/16 = 4 blocks, and `minReach` is 31/16 ≈ 1.94 blocks.
        return shape.length(1) / 16;
    }

    public static double minReach(Shape shape) {
        return shape.length(0) / 16;
    }
}
