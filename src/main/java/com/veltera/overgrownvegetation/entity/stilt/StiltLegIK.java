/*
 * Poses a three-bone leg so that its toe reaches a target. solve measures the rest bone lengths,
 * clamps the pelvis-to-ankle distance, places the knee where two circles meet in the plane holding
 * a pole, then builds one rotation per bone with arc and turns each into Euler angles. Each child
 * rotation is taken in its parent's already rotated frame, which is the nesting that forward
 * applies in reverse to compute the toe position for a set of angles.
 */
package com.veltera.overgrownvegetation.entity.stilt;

/**
 * Inverse kinematics for a three-bone leg.
 *
 * <p>This is pure math on double[]: 3-vectors and row-major 3&times;3 matrices,
 * with no Minecraft types.  The knee bends towards a pole that moves up and
 * outwards as the leg folds.</p>
 */
public final class StiltLegIK {
    private StiltLegIK() {
    }

    /**
     * @return {kx,ky,kz, ex,ey,ez, fx,fy,fz, stretch} - three sets of Euler angles
     *         (radians) for the leg bones, then how far past full reach the goal was.
     */
    public static double[] solve(double[] pelvis, double[] knee, double[] ankle, double[] toe, double[] target, double[] up) {
        double a = dist(pelvis, knee), b = dist(knee, ankle), c = dist(ankle, toe);
        // The ankle aims one foot length back from the target along up.
        double[] goal = sub(new double[]{target[0] - up[0] * c, target[1] - up[1] * c, target[2] - up[2] * c}, pelvis);
        double rawD = len(goal);
        double stretch = 0;
        // The 0.01 margins keep the knee triangle from going flat. For example, with a=b=1 and a
        // goal 2.5 away, d becomes 1.99 and stretch becomes 0.51.
        double maxReach = a + b - 0.01, minReach = Math.abs(a - b) + 0.01;
        double d = rawD;
        if (d > maxReach) {
            stretch = d - maxReach;
            d = maxReach;
        } else if (d < minReach) {
            d = minReach;
        }
        // A goal on the pelvis has no direction, so the leg points straight down.
        double[] uhat = len(goal) < 1.0E-6 ? new double[]{0, -1, 0} : scale(goal, 1.0 / len(goal));
        double[] Q = add(pelvis, scale(uhat, d));

        // The sign of the pelvis x mirrors the pole for legs on either side.
        double x = pelvis[0] >= 0 ? 1 : -1;
        // frac stays zero until d drops below 0.85(a+b). At d=(a+b)/2 it is 0.35, which puts the
        // pole at {1.05x, 1.475, 0.79}.
        double frac = Math.max(0, 0.85 - d / (a + b));

        double[] pole = {x * (0.35 + 2.0 * frac), 0.25 + 3.5 * frac, 1.0 - 0.6 * frac};
        // Only the part of the pole across the leg axis sets the bend direction; if the pole lies
        // on the axis, +z is used.
        double[] poleProj = sub(pole, scale(uhat, dot(pole, uhat)));
        if (len(poleProj) < 1.0E-6) poleProj = new double[]{0, 0, 1};
        double[] pnorm = scale(poleProj, 1.0 / len(poleProj));

        // This is where the two circles meet, from a²−along² = b²−(d−along)². For example, a=b=1
        // and d=1.2 give along=0.6 and rY=0.8. Math.max guards against rounding below zero.
        double along = (a * a - b * b + d * d) / (2.0 * d);
        double rY = Math.sqrt(Math.max(0, a * a - along * along));
        double[] kneeW = add(pelvis, add(scale(uhat, along), scale(pnorm, rY)));

        // transpose undoes a rotation, so each target direction is expressed in the frame left by
        // the bones above it. Without it, the shin and foot rotations would be applied twice.
        double[] KR = arc(unit(sub(knee, pelvis)), unit(sub(kneeW, pelvis)));
        double[] ER = arc(unit(sub(ankle, knee)), mul(transpose(KR), unit(sub(Q, kneeW))));
        double[] FR = arc(unit(sub(toe, ankle)), mul(transpose(matmul(KR, ER)), up));
        double[] ek = euler(KR), ee = euler(ER), ef = euler(FR);
        return new double[]{ek[0], ek[1], ek[2], ee[0], ee[1], ee[2], ef[0], ef[1], ef[2], stretch};
    }

    /** Inverse of {@link #matrix}; near gimbal lock the last angle is zero. */
    public static double[] euler(double[] M) {
        // With matrix = Rz·Ry·Rx, M[6] is −sin(py), M[7]/M[8] give px, and M[3]/M[0] give pz.
        double P = Math.atan2(M[7], M[8]), R = Math.asin(Math.max(-1.0, Math.min(1.0, -M[6]))), Y = Math.atan2(M[3], M[0]);
        if (Math.abs(M[6]) > 0.9999) {
            // With Y forced to zero, M[4]=cos(px) and M[5]=−sin(px).
            P = Math.atan2(-M[5], M[4]);
            Y = 0;
        }
        return new double[]{P, R, Y};
    }

    public static double[] matrix(double px, double py, double pz) {
        // Rz(pz) * Ry(py) * Rx(px), row-major.
        double cx = Math.cos(px), sx = Math.sin(px), cy = Math.cos(py), sy = Math.sin(py), cz = Math.cos(pz), sz = Math.sin(pz);
        return new double[]{cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx, sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx, -sy, cy * sx, cy * cx};
    }

    /** The rotation taking unit vector {@code f} onto unit vector {@code t}. */
    static double[] arc(double[] f, double[] t) {
        double[] c = cross(f, t);
        double dt = dot(f, t);
        // For nearly opposite vectors, k=1/(1+dt) would blow up, so this takes a half turn about a
        // perpendicular axis, 2·axisᵀaxis−I. The x axis is crossed unless f lies close to it.
        if (dt < -0.99999) {
            double[] ax = Math.abs(f[0]) < 0.9 ? cross(f, new double[]{1, 0, 0}) : cross(f, new double[]{0, 1, 0});
            ax = unit(ax);
            double x = ax[0], y = ax[1], z = ax[2];
            return new double[]{2 * x * x - 1, 2 * x * y, 2 * x * z, 2 * x * y, 2 * y * y - 1, 2 * y * z, 2 * x * z, 2 * y * z, 2 * z * z - 1};
        }
        // This is I + [c]× + [c]×²/(1+dt), the rotation about f×t that carries f onto t.
        double k = 1.0 / (1.0 + dt), a = c[0], b = c[1], e = c[2];
        return new double[]{1 + k * (-b * b - e * e), -e + k * a * b, b + k * a * e,
                e + k * a * b, 1 + k * (-a * a - e * e), -a + k * b * e,
                -b + k * a * e, a + k * b * e, 1 + k * (-a * a - b * b)};
    }

    public static double[] mul(double[] M, double[] v) {
        return new double[]{M[0] * v[0] + M[1] * v[1] + M[2] * v[2], M[3] * v[0] + M[4] * v[1] + M[5] * v[2], M[6] * v[0] + M[7] * v[1] + M[8] * v[2]};
    }

    public static double[] matmul(double[] A, double[] B) {
        double[] R = new double[9];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                R[r * 3 + c] = A[r * 3] * B[c] + A[r * 3 + 1] * B[3 + c] + A[r * 3 + 2] * B[6 + c];
        return R;
    }

    /** Forward kinematics: where the toe ends up for the given angles. */
    public static double[] forward(double[] pelvis, double[] knee, double[] ankle, double[] toe, double[] a) {
        double[] K0 = matrix(a[0], a[1], a[2]);
        double[] E0 = matrix(a[3], a[4], a[5]);
        double[] F0 = matrix(a[6], a[7], a[8]);
        double[] toeFromAnkle = add(ankle, mul(F0, sub(toe, ankle)));
        double[] toeFromKnee = add(knee, mul(E0, sub(toeFromAnkle, knee)));
        return add(pelvis, mul(K0, sub(toeFromKnee, pelvis)));
    }

    // ---- small vector helpers ----
    static double[] transpose(double[] M) {
        return new double[]{M[0], M[3], M[6], M[1], M[4], M[7], M[2], M[5], M[8]};
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    public static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    public static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    static double[] scale(double[] v, double s) {
        return new double[]{v[0] * s, v[1] * s, v[2] * s};
    }

    static double len(double[] v) {
        return Math.sqrt(dot(v, v));
    }

    static double[] unit(double[] v) {
        double L = len(v);
        // A zero-length vector maps to straight down, matching the fallback in solve.
        return L < 1.0E-9 ? new double[]{0, -1, 0} : scale(v, 1.0 / L);
    }

    public static double dist(double[] a, double[] b) {
        return len(sub(a, b));
    }
}
