/*
 * Poses a sprawling-legged body model on the client each frame. apply first tilts and raises the
 * body bone from the foot planter. For each leg it can resolve, it then moves the planted foot's
 * world position into that leg's parent-bone frame and fits four joint angles so the foot's lowest
 * vertex reaches it. solve runs a damped, bounded Gauss–Newton search that calls toe for forward
 * kinematics, seeded from the entity's stored solution when that is fresh. loadSoles must succeed
 * before any leg is solved. Results are blended with the animated pose by the planter's weight and
 * written back into the entity's solution array.
 */
package com.veltera.overgrownvegetation.client.runner;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;
import com.veltera.overgrownvegetation.entity.runner.LongBodyRunner;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.model.GeoModel;

/**
 * 横に張り出した脚を持つ胴体モデル向けの表示用 IK。
 * 胴体の傾きと高さを FootPlanter の値で補正し、各脚の 4 つの回転角を
 * 減衰付きガウス・ニュートン法で解いて足裏を置き場へ合わせる。
 */
public final class SprawlLegRig {

    /**
     * Per leg, the bone names in the order upper, lower, foot; loadSoles reads legs[0], so at
     * least one leg is required.
     */
    private final String[][] legs;
    /**
     * Per leg, the bone names whose matrices are chained in order to give the frame the foot
     * target is expressed in; bones that are not found are skipped.
     */
    private final String[][] parents;
    private final String body;
    private final double renderScale;
    /**
     * Per solved angle, in the tt order upper Y, upper Z, lower Z, lower X, the allowed swing in
     * degrees either side of the rest angle.
     */
    private final double[] range;
    /**
     * Per solved angle, the weight pulling it back toward rest; it is given per degree squared and
     * converted to radians in solve and cost.
     */
    private final double[] reg;

    static final double LAMBDA = 1.0e-5;

    /**
     * Sole point per leg in foot-bone px; it stays null until loadSoles succeeds for every leg.
     */
    private double[][] sole;
    private double[] reach;
    /**
     * The first leg's foot bone at the last successful load; a different object means the model
     * was rebuilt.
     */
    private GeoBone soleBone;

    /**
     * Keeps the arrays as passed, so legs, parents, range and reg must line up index by index.
     */
    public SprawlLegRig(String[][] legs, String[][] parents, String body,
                        double renderScale, double[] range, double[] reg) {
        this.legs = legs;
        this.parents = parents;
        this.body = body;
        this.renderScale = renderScale;
        this.range = range;
        this.reg = reg;
    }

    /**
     * Runs after animation; the body change is applied before any leg, so legs are solved against
     * the tilted and raised chest.
     */
    public void apply(GeoModel<?> model, LongBodyRunner e, float pt) {
        FootPlanter fp = e.footPlanter();
        // Without a ready planter or a solution array there is no target, so the animated pose is
        // left untouched.
        if (fp == null || !fp.ready() || e.legSolution() == null) {
            return;
        }

        AnimationProcessor ap = model.getAnimationProcessor();
        GeoBone chest = (GeoBone) ap.getBone(body);
        if (chest == null) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // The squared distance from the camera is compared with 1600, so legs count as rendered
        // only within 40 blocks.
        if (mc.f_91063_.m_109153_().m_90583_().m_82557_(e.m_20182_()) < 1600.0D) {
            e.markLegsRendered();
        }

        float w = fp.weight(pt);
        // A near-zero weight would blend the IK result away entirely, so the work is skipped.
        if (w <= 0.001F) {
            return;
        }

        // The entity scale is floored at 0.05 so later divisions by s stay finite; a block offset
        // divided by s and multiplied by 16 becomes model px, e.g. 0.5 block at s = 1 gives 8 px.
        double s = Math.max(e.m_6134_(), 0.05F) * this.renderScale;

        float rotx = (float) fp.bodyPitch(pt) * w;
        float rotz = (float) fp.bodyRoll(pt) * w;
        double bodyX = Mth.m_14139_(pt, e.f_19854_, e.m_20185_());
        double bodyZ = Mth.m_14139_(pt, e.f_19856_, e.m_20189_());
        double bodyRodY = Mth.m_14139_(pt, e.f_19855_, e.m_20186_());
        float yawRad = Mth.m_14189_(pt, e.f_20884_, e.f_20883_) * Mth.DEG_TO_RAD;
        // Forward vector (fX, fZ) and right vector (rX, rZ) on the ground from the interpolated
        // body yaw; at yaw 0 they are (0, 1) and (1, 0).
        double fX = -Mth.m_14031_(yawRad);
        double fZ = Mth.m_14089_(yawRad);
        double rX = Mth.m_14089_(yawRad);
        double rZ = Mth.m_14031_(yawRad);

        // The height offset is bounded to 2 blocks down and 1.2 up, both scaled by the entity
        // scale, before it moves the chest.
        double dy = Mth.m_14008_(fp.bodyWorldY(pt) - bodyRodY,
                  -2.0D * s / this.renderScale,
                  1.2D * s / this.renderScale);

        chest.setRotX(chest.getRotX() + rotx);
        chest.setRotZ(chest.getRotZ() - rotz);
        chest.setPosY(chest.getPosY() + (float) (dy / s * 16.0D) * w);
        chest.resetStateChanges();

        // Without sole points the legs keep their animated pose, while the chest change already
        // made stays.
        loadSoles(model);
        if (sole == null) {
            return;
        }

        double[][] sol = e.legSolution();
        // Only legs known both to this rig and to the planter are solved.
        for (int i = 0; i < this.legs.length && i < fp.legs(); i++) {
            GeoBone upper = (GeoBone) ap.getBone(this.legs[i][0]);
            GeoBone lower = (GeoBone) ap.getBone(this.legs[i][1]);
            GeoBone footBone = (GeoBone) ap.getBone(this.legs[i][2]);
            if (upper == null || lower == null || footBone == null) {
                continue;
            }

            double[] pm = null;
            // If none of the parent bones exists, pm stays null and the leg is skipped.
            for (String p : this.parents[i]) {
                GeoBone b = (GeoBone) ap.getBone(p);
                if (b != null) {
                    pm = LegChainRig.boneMatrix(b, pm);
                }
            }
            if (pm == null) {
                continue;
            }
            double[] pinv = LegChainRig.invertRigid(pm);

            Vec3 foot = fp.foot(i, pt);
            double lx = foot.f_82479_ - bodyX;
            double ly = foot.f_82480_ - bodyRodY;
            double lz = foot.f_82481_ - bodyZ;
            // fwd is the negated projection onto the right vector and side the negated projection
            // onto the forward vector; they become model X and Z. Example: at yaw 0, with the foot
            // 0.5 block along world X and 1 along Z, fwd = -0.5 and side = -1, so at s = 1 the
            // point is (-8, y, -16) px before pinv.
            double fwd = -(lx * rX + lz * rZ);
            double side = -(lx * fX + lz * fZ);
            // The target is taken 0.01 block below the planted point and moved into the leg's
            // parent frame by pinv.
            double[] target = LegChainRig.apply(pinv, fwd / s * 16.0D, (ly - 0.01D) / s * 16.0D, side / s * 16.0D);
            // want keeps the target before clampToReach may change it, so the logged residual
            // measures the distance to the real foothold.
            double[] want = target.clone();

            LegChainRig.clampToReach(target, upper, this.reach[i]);

            // The animated angles are saved before solving so the final blend starts from them.
            double ozU = upper.getRotZ(), oyU = upper.getRotY();
            double ozL = lower.getRotZ(), oxL = lower.getRotX();
            double ux = upper.getInitialSnapshot().getRotX();
            double lyRest = lower.getInitialSnapshot().getRotY();

            double[] tt = sol[i];
            // A stale or malformed stored solution is replaced by the rest angles; otherwise it is
            // cloned so solve works on its own copy.
            if (tt == null || tt.length != 4 || !e.legSolutionFresh()) {
                tt = new double[] {
                        upper.getInitialSnapshot().getRotY(),
                        upper.getInitialSnapshot().getRotZ(),
                        lower.getInitialSnapshot().getRotZ(),
                        lower.getInitialSnapshot().getRotX()
                };
            } else {
                tt = tt.clone();
            }

            double[] rest = {
                    upper.getInitialSnapshot().getRotY(),
                    upper.getInitialSnapshot().getRotZ(),
                    lower.getInitialSnapshot().getRotZ(),
                    lower.getInitialSnapshot().getRotX()
            };
            solve(tt, rest, upper, lower, footBone, ux, lyRest, this.sole[i], target);
            // The solved angles go back into the entity's array and seed the next frame while it
            // stays fresh.
            sol[i] = tt;

            if (LongBodyRunnerDev.ON) {
                double[] got = toe(tt, upper, lower, footBone, ux, lyRest, this.sole[i]);
                double gotX = got[0], gotY = got[1], gotZ = got[2];
                // Residual in blocks: the px distance from the solved sole to want, times s / 16.
                double resid = Math.sqrt(sq(gotX - want[0]) + sq(gotY - want[1]) + sq(gotZ - want[2])) * s / 16.0D;
                residualWorst = Math.max(residualWorst, resid);
                // A leg is planted when it is neither swinging nor hanging; planted legs get the
                // stricter 0.05-block log threshold.
                boolean planted = !fp.swinging(i) && !fp.hanging(i);
                if (planted) {
                    plantedWorst = Math.max(plantedWorst, resid);
                }
                residualSum += resid;
                residualCount++;

                // 「ikwhy」の名前タグを付けた個体に限り、外れが大きいときに詳細ログを出す。
                if ((resid > 0.3D || (planted && resid > 0.05D)) && e.m_8077_()
                        && e.m_7770_().getString().contains("ikwhy")) {
                    // arm is the straight px distance from the upper pivot to the unclamped
                    // target, logged beside reach to show whether the foothold was out of range.
                    double arm = Math.sqrt(sq(want[0] - upper.getPivotX())
                            + sq(want[1] - upper.getPivotY())
                            + sq(want[2] - upper.getPivotZ()));
                    OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                            "SPRAWL_WHY t %d 脚 %d 外れ %.2f ブロック 付け根からの距離 %.1f px(届く %.1f)宙 %s 垂らす %s 効き %.2f 回る %.1f 前へ %.3f 置き場の高さ %+.2f",
                            e.f_19797_, i, resid, arm, this.reach[i],
                            fp.swinging(i), fp.hanging(i), w, e.getTurnRate(),
                            e.clientForwardSpeed(), ly));
                }

                if (residualCount % 2000L == 0L) {
                    OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                            "SPRAWL_RES 脚 %d 回: 足先と置き場の距離 最悪 %.3f(着いている足だけ %.3f)平均 %.4f ブロック",
                            residualCount, residualWorst, plantedWorst, residualSum / residualCount));
                    residualWorst = 0.0D;
                    plantedWorst = 0.0D;
                    residualSum = 0.0D;
                    residualCount = 0L;
                }
            }

            // Blend from the animated pose toward the IK result by w. Upper X and lower Y go to
            // rest because the solver holds them fixed. footBone returns to rest to match what toe()
            // assumes.
            upper.setRotX(lerp(w, upper.getRotX(), ux));
            upper.setRotY(lerp(w, oyU, tt[0]));
            upper.setRotZ(lerp(w, ozU, tt[1]));
            lower.setRotX(lerp(w, oxL, tt[3]));
            lower.setRotY(lerp(w, lower.getRotY(), lyRest));
            lower.setRotZ(lerp(w, ozL, tt[2]));
            footBone.setRotX(lerp(w, footBone.getRotX(), footBone.getInitialSnapshot().getRotX()));
            footBone.setRotY(lerp(w, footBone.getRotY(), footBone.getInitialSnapshot().getRotY()));
            footBone.setRotZ(lerp(w, footBone.getRotZ(), footBone.getInitialSnapshot().getRotZ()));
            upper.resetStateChanges();
            lower.resetStateChanges();
            footBone.resetStateChanges();
        }
        e.markLegSolution();
    }

    /**
     * ON reads the system property once, when the class loads; only then does apply gather
     * residuals and write logs.
     */
    static final class LongBodyRunnerDev {
        static final boolean ON = Boolean.getBoolean("ov.devbridge");
    }
    /**
     * Shared by every rig instance and reset together after each summary every 2000 samples.
     */
    public static volatile double residualWorst, residualSum, plantedWorst;
    public static volatile long residualCount;

    private static float lerp(float w, double a, double b) {
        return (float) (a + (b - a) * w);
    }
    private static double sq(double v) {
        return v * v;
    }


    /**
     * Fits tt in place. Each iteration builds a finite-difference Jacobian, solves the damped
     * normal equations, then backtracks until cost drops. It stops on a small error, a null solve,
     * a step that never helps, or after 8 iterations.
     */
    private void solve(double[] tt, double[] rest, GeoBone upper, GeoBone lower, GeoBone footBone,
                         double ux, double lyRest, double[] v, double[] target) {
        // Box bounds are rest plus or minus range, with range converted from degrees.
        double[] lo = new double[4];
        double[] hi = new double[4];
        for (int i = 0; i < 4; i++) {
            lo[i] = rest[i] - Math.toRadians(this.range[i]);
            hi[i] = rest[i] + Math.toRadians(this.range[i]);
        }
        double[] J = new double[12];
        double[] A = new double[16];
        double[] b = new double[4];
        double[] dt = new double[4];

        for (int it = 0; it < 8; it++) {
            double[] tip = toe(tt, upper, lower, footBone, ux, lyRest, v);
            double ex = target[0] - tip[0];
            double ey = target[1] - tip[1];
            double ez = target[2] - tip[2];
            // 0.0025 px squared is a 0.05 px error; the check waits for it > 0, so at least one
            // step is always tried.
            if (ex * ex + ey * ey + ez * ez < 0.0025D && it > 0) {
                break;
            }

            // Forward difference with a 0.001 rad nudge per angle; J holds rows X, Y, Z, each four
            // wide.
            for (int j = 0; j < 4; j++) {
                double keep = tt[j];
                tt[j] = keep + 1.0e-3D;
                double[] p2 = toe(tt, upper, lower, footBone, ux, lyRest, v);
                tt[j] = keep;
                J[j] = (p2[0] - tip[0]) / 1.0e-3D;
                J[4 + j] = (p2[1] - tip[1]) / 1.0e-3D;
                J[8 + j] = (p2[2] - tip[2]) / 1.0e-3D;
            }

            for (int a = 0; a < 4; a++) {
                for (int c = 0; c < 4; c++) {
                    A[a * 4 + c] = J[a] * J[c] + J[4 + a] * J[4 + c] + J[8 + a] * J[8 + c];
                }
                // Multiplying reg by (180/π)², about 3283, converts it from degrees to radians;
                // with reg 1, r is about 0.033. The extra 1e-6 keeps the diagonal positive even
                // when reg is zero.
                double r = LAMBDA * this.reg[a] * (180.0D / Math.PI) * (180.0D / Math.PI);
                A[a * 4 + a] += r + 1.0e-6D;
                // b is Jᵀ times the error minus the pull toward rest, the downhill direction of
                // cost.
                b[a] = J[a] * ex + J[4 + a] * ey + J[8 + a] * ez - r * (tt[a] - rest[a]);
            }
            double[] d = LegChainRig.solve4(A, b);
            // A null result from solve4 stops the search with tt left as it is.
            if (d == null) {
                break;
            }

            // The current cost is the bar a trial step must beat; dt keeps the angles for
            // restoring.
            double cost = cost(tt, rest, ex, ey, ez);
            System.arraycopy(tt, 0, dt, 0, 4);
            boolean moved = false;
            // Tries full, half, quarter and eighth steps, capping each angle change at 0.35 rad
            // before the box clamp; for example, d = 0.8 gives 0.35, 0.35, 0.2, then 0.1.
            for (double step = 1.0D; step >= 0.125D; step *= 0.5D) {
                for (int j = 0; j < 4; j++) {
                    double v2 = dt[j] + Mth.m_14008_(d[j] * step, -0.35D, 0.35D);
                    tt[j] = Mth.m_14008_(v2, lo[j], hi[j]);
                }
                double[] p2 = toe(tt, upper, lower, footBone, ux, lyRest, v);
                if (cost(tt, rest, target[0] - p2[0], target[1] - p2[1], target[2] - p2[2]) < cost) {
                    moved = true;
                    break;
                }
            }
            // No trial step lowered the cost, so the angles are restored and solving ends.
            if (!moved) {
                System.arraycopy(dt, 0, tt, 0, 4);
                return;
            }
        }
    }

    /**
     * Squared px error plus the same rest penalty as the normal equations, so the line search and
     * the Gauss–Newton step reduce one function.
     */
    private double cost(double[] tt, double[] rest, double ex, double ey, double ez) {
        double c = ex * ex + ey * ey + ez * ez;
        for (int i = 0; i < 4; i++) {
            double t = (tt[i] - rest[i]);
            c += LAMBDA * this.reg[i] * (180.0D / Math.PI) * (180.0D / Math.PI) * t * t;
        }
        return c;
    }

    /**
     * 3 本の骨のローカル行列を順に掛けて足裏の位置を出す順運動学。
     */
    static double[] toe(double[] tt, GeoBone upper, GeoBone lower, GeoBone footBone,
                         double ux, double lyRest, double[] v) {
        // Upper X is fixed at ux, lower Y at lyRest, and footBone at its rest rotation; only the four
        // tt angles vary.
        double[] m = LegChainRig.local(upper, ux, tt[0], tt[1], null);
        // Each local matrix is given the chain built so far, so the sole point v ends up in the
        // frame that solve compares with target.
        m = LegChainRig.local(lower, tt[3], lyRest, tt[2], m);
        m = LegChainRig.local(footBone, footBone.getInitialSnapshot().getRotX(),
                footBone.getInitialSnapshot().getRotY(), footBone.getInitialSnapshot().getRotZ(), m);
        return LegChainRig.apply(m, v[0], v[1], v[2]);
    }

    /**
     * 各脚先の骨に属するキューブの頂点のうち、最も低いものを足裏の位置として取る。
     * 頂点はキューブの回転を掛けて px 単位に揃える。あわせて脚の届く長さも求める。
     */
    private void loadSoles(GeoModel<?> model) {
        AnimationProcessor ap = model.getAnimationProcessor();
        GeoBone first = (GeoBone) ap.getBone(this.legs[0][2]);
        // The cache is keyed on the first leg's foot bone object, so a rebuilt model reloads
        // soles and reach.
        if (first == null || first == this.soleBone) {
            return;
        }
        double[][] s = new double[this.legs.length][];
        double[] rc = new double[this.legs.length];
        for (int i = 0; i < this.legs.length; i++) {
            GeoBone b = (GeoBone) ap.getBone(this.legs[i][2]);
            // A missing foot bone or one without cubes abandons the load before sole or soleBone
            // change, so loading is tried again next frame.
            if (b == null || b.getCubes().isEmpty()) {
                return;
            }
            double[] best = null;
            for (GeoCube cube : b.getCubes()) {
                Vec3 pv = cube.pivot();
                Vec3 rot = cube.rotation();
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) {
                        continue;
                    }
                    for (GeoVertex vv : quad.vertices()) {
                        // Vertex positions are scaled by 16 into px and rotated about the cube
                        // pivot by the cube's own rotation.
                        double lx = vv.position().x() * 16.0D - pv.f_82479_;
                        double ly = vv.position().y() * 16.0D - pv.f_82480_;
                        double lz = vv.position().z() * 16.0D - pv.f_82481_;
                        double[] r = rotateZYX(lx, ly, lz, rot);
                        r[0] += pv.f_82479_;
                        r[1] += pv.f_82480_;
                        r[2] += pv.f_82481_;
                        // Strict less-than keeps the first of several equally low vertices.
                        if (best == null || r[1] < best[1]) {
                            best = r;
                        }
                    }
                }
            }
            if (best == null) {
                return;
            }
            s[i] = best;

            // 付け根から足裏までの骨の長さの和を、少し短めにして届く長さとする。
            GeoBone upperBone = (GeoBone) ap.getBone(this.legs[i][0]);
            GeoBone lowerBone = (GeoBone) ap.getBone(this.legs[i][1]);
            // toFoot is zero when the upper or lower bone is missing, leaving only the
            // foot-pivot-to-sole length.
            double toFoot = upperBone == null || lowerBone == null ? 0.0D
                    : dist(upperBone, lowerBone) + dist(lowerBone, b);
            // Reach is the sum of the pivot-to-pivot lengths plus the foot pivot to sole, × 0.97.
            // Example: 10 + 8 + 3 = 21 px gives 20.37 px.
            rc[i] = (toFoot + Math.sqrt(sq(best[0] - b.getPivotX())
                    + sq(best[1] - b.getPivotY())
                    + sq(best[2] - b.getPivotZ()))) * 0.97D;

            if (LongBodyRunnerDev.ON) {
                OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                        "SPRAWL_SOLE %s 足先 (%.2f, %.2f, %.2f) px("
                                + "GeckoLib の中の値。geo の X は符号が逆)届く長さ %.2f px",
                        this.legs[i][2], best[0], best[1], best[2], rc[i]));
            }
        }
        // The fields are set only after every leg has loaded, so sole and reach always have one
        // entry per leg.
        this.sole = s;
        this.reach = rc;
        this.soleBone = first;
    }

    private static double dist(GeoBone a, GeoBone b) {
        return Math.sqrt(sq(a.getPivotX() - b.getPivotX())
                + sq(a.getPivotY() - b.getPivotY())
                + sq(a.getPivotZ() - b.getPivotZ()));
    }

    /**
     * Rotates about X first, then Y, then Z, with angles in radians, and returns a new array; for
     * example, (1, 0, 0) with rotation (0, 0, π/2) gives (0, 1, 0).
     */
    static double[] rotateZYX(double x, double y, double z, Vec3 r) {
        double cx = Math.cos(r.f_82479_), sx = Math.sin(r.f_82479_);
        double cy = Math.cos(r.f_82480_), sy = Math.sin(r.f_82480_);
        double cz = Math.cos(r.f_82481_), sz = Math.sin(r.f_82481_);
        double y1 = y * cx - z * sx;
        double z1 = y * sx + z * cx;
        double x2 = x * cy + z1 * sy;
        double z2 = -x * sy + z1 * cy;
        double x3 = x2 * cz - y1 * sz;
        double y2 = x2 * sz + y1 * cz;
        return new double[] { x3, y2, z2 };
    }

}
