/*
 * Models a neck as a chain of equal segments whose angles, in degrees from straight up, bend it
 * within a vertical plane that is then swung around the base by a yaw. solve starts from a seed
 * angle table such as WATCH or one of the PEEK tables and fits the angles so the tip approaches a
 * target in that plane, staying near the seed, and returns a Pose. joint, jointFile and headWorld
 * turn a Pose back into positions. Points move between three frames: the plane (r, y), file space
 * around the base in units of 1/16 block, and world space around a boss position and its yaw.
 * headRotation derives a head pitch and yaw from the pose yaw and the last segment angle.
 */
package com.veltera.overgrownvegetation.entity.tower;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TowerNeck {

    /**
     * base is the neck root in file coordinates {x, y, z}; only its y enters the plane math, while
     * x and z place the plane when mapping out of it.
     */
    public record Shape(double[] base, int segments, double seg) {
        public double length() {
            return segments * seg;
        }
    }

    /**
     * Ten segments of 24 give a full length of 240, so solve clamps targets to 240 × 0.92 = 220.8
     * from the base.
     */
    public static final Shape PHYLLOSENS =
            new Shape(new double[] { 0, 212, -2 }, 10, 24.0);

    public static final double REACH_FRACTION = 0.92;

    /**
     * Seed angles in degrees, one per segment. solve reads the first segments entries, so a seed
     * table must be at least that long. Each value is an absolute angle from vertical, not a bend
     * relative to the previous segment.
     */
    public static final double[] WATCH = {
            -10, -20, -22, -15, 0, 20, 45, 80, 120, 150
    };

    public static final double[] PEEK_GAP = {
            -7, 13, 52, 97, 129, 133, 122, 108, 115, 134
    };

    public static final double[] PEEK_TOP = {
            27, 85, 144, 179, 189, 187, 187, 185, 179, 165
    };

    public static final double[] PEEK_SIDE = {
            109, 143, 178, 197, 193, 173, 147, 131, 128, 128
    };

    /**
     * Penalty weights in solve: W_SEED holds each angle near its seed, and W_BEND holds each
     * change in relative bend near the seed's bend.
     */
    static final double W_SEED = 60;
    static final double W_BEND = 140;

    private TowerNeck() {}

    public record Pose(double[] th, double yaw, double tipR, double tipY, double miss) {

        /**
         * Relative bend at joint i in degrees, meaning the angle change from segment i-1 to
         * segment i; segment 0 is measured against vertical.
         */
        public double bend(int i) {
            return i == 0 ? th[0] : th[i] - th[i - 1];
        }

        public Pose withYaw(double y) {
            return new Pose(th, y, tipR, tipY, miss);
        }
    }

    /**
     * Forward kinematics in the plane: sums the first j segments, with sin giving radial reach r
     * and cos giving height, so angle 0 points straight up. j = 0 returns the base height at r =
     * 0. th needs at least j entries, in degrees.
     */
    public static double[] joint(Shape sh, double[] th, int j) {
        double r = 0, y = sh.base()[1];
        for (int i = 0; i < j; i++) {
            double a = Math.toRadians(th[i]);
            r += sh.seg() * Math.sin(a);
            y += sh.seg() * Math.cos(a);
        }
        return new double[] { r, y };
    }

    /**
     * Swings the plane around the base by yaw: yaw 0 sends positive r toward -z and yaw 90 toward
     * -x. fileToPlane undoes it.
     */
    public static double[] planeToFile(Shape sh, double r, double y, double yaw) {
        double s = Math.toRadians(yaw);
        return new double[] {
                sh.base()[0] - r * Math.sin(s),
                y,
                sh.base()[2] - r * Math.cos(s)
        };
    }

    public static double[] jointFile(Shape sh, Pose p, int j) {
        double[] b = joint(sh, p.th(), j);
        return planeToFile(sh, b[0], b[1], p.yaw());
    }

    // Damped least-squares IK: pulls the tip toward the (reach-clamped) target while
    // keeping the angles close to the seed pose and the bends between segments small.
    public static Pose solve(Shape sh, double[] watch, double tr, double ty, double yaw) {
        int n = sh.segments();
        // The plane origin is the base at r = 0, so r is horizontal distance from the base.
        double r0 = 0, y0 = sh.base()[1];
        double dr = tr - r0, dy = ty - y0;
        double d = Math.sqrt(dr * dr + dy * dy);
        double cap = sh.length() * REACH_FRACTION;
        // Targets beyond the cap are pulled in along the same direction. With PHYLLOSENS, r = 300,
        // y = 212 gives d = 300 > 220.8, so the goal becomes r = 220.8, y = 212.
        if (d > cap) {
            dr *= cap / d;
            dy *= cap / d;
        }
        double gr = r0 + dr;
        double gy = y0 + dy;

        double[] th0 = new double[n], th = new double[n];
        for (int i = 0; i < n; i++) {
            th0[i] = Math.toRadians(watch[i]);
            th[i] = th0[i];
        }
        double L = sh.seg();
        double[][] M = new double[n][n];
        double[] b = new double[n];

        // Each pass solves (JᵀJ + penalties) Δθ = Jᵀe − penalty gradients: a Gauss-Newton step on
        // the tip error plus the seed and bend penalties.
        for (int iter = 0; iter < 24; iter++) {
            double pr = r0, py = y0;
            for (int i = 0; i < n; i++) {
                double a = th[i];
                pr += L * Math.sin(a);
                py += L * Math.cos(a);
            }
            double er = gr - pr, ey = gy - py;
            double err = Math.sqrt(er * er + ey * ey);

            double w;
            // The penalty weight relaxes over time: full for 8 passes, a quarter through pass 15,
            // then 0.04, so the tip can reach poses far from the seed. Once the error drops under
            // 4, the weight returns to full so the pose settles near the seed.
            if (iter < 8 || err < 4) w = 1.00;
            else if (iter < 16) w = 0.25;
            else w = 0.04;

            for (int i = 0; i < n; i++) {
                // Partial derivatives of the tip r and y with respect to angle i.
                double ixi = L * Math.cos(th[i]), ixj = -L * Math.sin(th[i]);
                for (int jj = 0; jj < n; jj++) {
                    double jxj = L * Math.cos(th[jj]), jxk = -L * Math.sin(th[jj]);
                    M[i][jj] = ixi * jxj + ixj * jxk;
                }
                M[i][i] += w * W_SEED;
                b[i] = ixi * er + ixj * ey - w * W_SEED * (th[i] - th0[i]);
            }
            for (int i = 0; i < n; i++) {
                // Deviation from the seed minus the previous segment's deviation. For segment 0 it
                // is the deviation itself, so the bend term also anchors the first angle.
                double prev = i == 0 ? 0 : (th[i - 1] - th0[i - 1]);
                double dLoc = (th[i] - th0[i]) - prev;
                M[i][i] += w * W_BEND;
                b[i] -= w * W_BEND * dLoc;
                // Adds the remaining entries of the quadratic penalty on neighbouring deviations,
                // keeping M symmetric.
                if (i > 0) {
                    M[i][i - 1] -= w * W_BEND;
                    M[i - 1][i] -= w * W_BEND;
                    M[i - 1][i - 1] += w * W_BEND;
                    b[i - 1] += w * W_BEND * dLoc;
                }
            }

            double[] dx = gauss(M, b, n);
            double mx = 0;
            for (double v : dx) mx = Math.max(mx, Math.abs(v));
            // Scales the whole step so no angle moves more than 0.35 rad per pass; a raw maximum
            // of 0.7 is halved.
            double s = mx > 0.35 ? (0.35 / mx) : 1.0;
            for (int i = 0; i < n; i++) th[i] += dx[i] * s;
            // Stops early only when steps are negligible and either the tip is within 4 or the
            // weights are in their last stage; otherwise all 24 passes run.
            if (mx < 1e-4 && (err < 4 || iter >= 16)) break;
        }

        double[] out = new double[n];
        double pr = r0, py = y0;
        for (int i = 0; i < n; i++) {
            out[i] = Math.toDegrees(th[i]);
            pr += L * Math.sin(th[i]);
            py += L * Math.cos(th[i]);
        }
        // miss is measured against the unclamped target, so it includes any distance lost to the
        // reach cap.
        double miss = Math.sqrt((pr - tr) * (pr - tr) + (py - ty) * (py - ty));
        return new Pose(out, yaw, pr, py, miss);
    }

    /**
     * Builds a Pose directly from the given angles without solving; th is cloned and miss is 0.
     */
    public static Pose of(Shape sh, double[] th, double yaw) {
        double[] t = joint(sh, th, sh.segments());
        return new Pose(th.clone(), yaw, t[0], t[1], 0);
    }

    // Gaussian elimination with partial pivoting; singular pivots yield 0.
    private static double[] gauss(double[][] A, double[] b, int n) {
        // Works on an augmented copy, so the caller's M and b are left untouched.
        double[][] a = new double[n][n + 1];
        for (int i = 0; i < n; i++) {
            System.arraycopy(A[i], 0, a[i], 0, n);
            a[i][n] = b[i];
        }
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int i = c + 1; i < n; i++)
                if (Math.abs(a[i][c]) > Math.abs(a[p][c])) p = i;
            double[] t = a[c];
            a[c] = a[p];
            a[p] = t;
            double d = a[c][c];
            // A near-zero pivot column is skipped, and back-substitution then sets that unknown to
            // 0 instead of dividing by it.
            if (Math.abs(d) < 1e-12) continue;
            for (int i = c + 1; i < n; i++) {
                double f = a[i][c] / d;
                if (f == 0) continue;
                for (int k = c; k <= n; k++) a[i][k] -= f * a[c][k];
            }
        }
        double[] x = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double s = a[i][n];
            for (int k = i + 1; k < n; k++) s -= a[i][k] * x[k];
            x[i] = Math.abs(a[i][i]) < 1e-12 ? 0 : s / a[i][i];
        }
        return x;
    }

    /**
     * Rotates the view direction about the vertical axis by the pose yaw, then about the x axis by
     * the last segment angle. It normalises the result and reads pitch from its y and yaw from its
     * x and z. A zero-length view returns {0, 0}.
     */
    public static double[] headRotation(Pose p, double[] view) {
        double y = Math.toRadians(p.yaw());
        double last = Math.toRadians(p.th()[p.th().length - 1]);
        double cy = Math.cos(y), sy = Math.sin(y);
        double x1 = cy * view[0] - sy * view[2];
        double y1 = view[1];
        double z1 = sy * view[0] + cy * view[2];
        double cl = Math.cos(last), sl = Math.sin(last);
        double x2 = x1, y2 = cl * y1 - sl * z1, z2 = sl * y1 + cl * z1;
        double len = Math.sqrt(x2 * x2 + y2 * y2 + z2 * z2);
        if (len < 1e-9) return new double[] { 0, 0 };
        x2 /= len;
        y2 /= len;
        z2 /= len;
        double pitch = Math.toDegrees(Math.asin(Mth.m_14008_(-y2, -1.0, 1.0)));
        double yaw = Math.toDegrees(Math.atan2(-x2, -z2));
        return new double[] { pitch, yaw };
    }

    /**
     * Maps a file-space point to world: it divides by 16, flips z, rotates by the boss yaw and
     * offsets from the boss position. toFile applies the reverse steps.
     */
    public static Vec3 toWorld(double[] v, Vec3 boss, float yaw) {
        double fx = v[0] / 16.0;
        double fy = v[1] / 16.0;
        double fz = -v[2] / 16.0;
        float r = yaw * Mth.DEG_TO_RAD;
        double c = Mth.m_14089_(r), s = Mth.m_14031_(r);
        return new Vec3(
                boss.f_82479_ + fx * c + fz * (-s),
                boss.f_82480_ + fy,
                boss.f_82481_ + fx * s + fz * c
        );
    }

    public static double[] toFile(Vec3 w, Vec3 boss, float yaw) {
        float r = yaw * Mth.DEG_TO_RAD;
        double c = Mth.m_14089_(r), s = Mth.m_14031_(r);
        double dx = w.f_82479_ - boss.f_82479_;
        double dz = w.f_82481_ - boss.f_82481_;
        double lx = dx * c + dz * s;
        double lz = -(dx * (-s) + dz * c);
        return new double[] { lx * 16.0, (w.f_82480_ - boss.f_82480_) * 16.0, lz * 16.0 };
    }

    /**
     * Applies the same rotation and z flip as toFile, without translation or scaling, so
     * directions keep their length.
     */
    public static double[] dirToFile(Vec3 v, float yaw) {
        float r = yaw * Mth.DEG_TO_RAD;
        double c = Mth.m_14089_(r), s = Mth.m_14031_(r);
        double lx = v.f_82479_ * c + v.f_82481_ * s;
        double lz = v.f_82479_ * (-s) + v.f_82481_ * c;
        return new double[] { lx, v.f_82480_, -lz };
    }

    /**
     * Returns {horizontal distance from the base, height, yaw}. The yaw matches the convention of
     * planeToFile, and a point straight above the base gets yaw 0.
     */
    public static double[] fileToPlane(Shape sh, double[] pt) {
        double dr = pt[0] - sh.base()[0];
        double dz = pt[2] - sh.base()[2];
        double d = Math.sqrt(dr * dr + dz * dz);
        double yaw = d < 1e-6 ? 0 : Math.toDegrees(Math.atan2(-dr, -dz));
        return new double[] { d, pt[1], yaw };
    }

    public static Vec3 baseWorld(Shape sh, Vec3 boss, float yaw) {
        return toWorld(sh.base(), boss, yaw);
    }

    /**
     * Composes plane to file to world for the solved tip, using the pose yaw inside the file frame
     * and the boss yaw for world.
     */
    public static Vec3 headWorld(Shape sh, Pose p, Vec3 boss, float yaw) {
        return toWorld(planeToFile(sh, p.tipR(), p.tipY(), p.yaw()), boss, yaw);
    }
}
