/*
 * Poses a sprawling lizard-style leg rig each render frame so that every foot's sole lands on the
 * world point chosen by the runner's FootPlanter. apply first tilts and lifts the body bone, then,
 * for each leg, converts the planted foot into the leg's parent-bone space and runs a small damped
 * least-squares solve over four hip and knee angles. Sole points and reach lengths are read from
 * the model's cube geometry by loadSoles and cached until the foot bone object changes. The
 * per-leg angles are written back to the runner as the warm start for the next frame.
 */
package com.veltera.overgrownvegetation.client.lizard;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.runner.LegChainRig;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;
import com.veltera.overgrownvegetation.entity.lizard.LizardRunner;
import com.veltera.overgrownvegetation.entity.runner.LongBodyRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
 * 匍匐型の足 IK。胴の傾きと高さを足置き (FootPlanter) に合わせ、各足の hip / knee (/ ankle) を
 * 足裏が接地点へ届くよう解く。
 */
public final class SprawlLegRig {

    /** legs[i] = {hip, knee, ankle}。ankle 無しの足は {hip, knee} */
    private final String[][] legs;
    /** parents[i] = その足の骨の上から胴までの骨の名 */
    private final String[][] parents;
    /**
     * Name of the bone that takes the planter's pitch, roll and vertical lift before any leg is
     * solved.
     */
    private final String body;
    /** ブロック単位を模型の px 座標へ戻す率 */
    private final double renderScale;
    /** 各関節の可動域 半幅 度 (hip Y / hip Z / knee X / knee Z) */
    private final double[] range;
    /** 各関節を安静角へ引き戻す重み (hip Y / hip Z / knee X / knee Z) */
    private final double[] reg;

    /**
     * Damping scale for the rest-pose pull. In cost and solve it is multiplied by reg[i] and by
     * the square of degrees per radian, so with reg 1 a 10 degree offset adds 1e-5 * 100 = 0.001
     * px squared.
     */
    static final double LAMBDA = 1e-5;
    /** この距離 (block) 以内で描かれたら足を描いたと記録する */
    public static final double NEAR = 48.0;

    /**
     * Stores the arrays as given, without copying. The solver reads range and reg at indices 0 to
     * 3, so each needs at least four entries, and parents needs one entry per leg.
     */
    public SprawlLegRig(String[][] legs, String[][] parents, String body, double renderScale,
                        double[] range, double[] reg) {
        this.legs = legs;
        this.parents = parents;
        this.body = body;
        this.renderScale = renderScale;
        this.range = range;
        this.reg = reg;
    }

    public void apply(GeoModel<?> model, LongBodyRunner runner, float partialTick) {
        FootPlanter planter = runner.footPlanter();
        if (planter == null || !planter.ready() || runner.legSolution() == null) return;
        AnimationProcessor proc = model.getAnimationProcessor();
        GeoBone bodyBone = (GeoBone) proc.getBone(body);
        if (bodyBone == null) return;
        // Records that the legs were drawn when the camera is within NEAR blocks; the squared
        // distance is compared against 48 * 48 = 2304. This runs before the weight check, so it is
        // still recorded when the pose is not changed.
        if (Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
                .m_82557_(runner.m_20182_()) < NEAR * NEAR) runner.markLegsRendered();

        float weight = planter.weight(partialTick);
        if (weight <= 0.001f) return;

        // bh is block height per model unit; dividing by renderScale gives back the floored value,
        // so the lift is clamped to between -1.5 and 1 times that value in blocks.
        double bh = Math.max(runner.m_6134_(), 0.05f) * renderScale;
        float pitch = (float) planter.bodyPitch(partialTick) * weight;
        float roll = (float) planter.bodyRoll(partialTick) * weight;
        double groundY = Mth.m_14139_(partialTick, runner.f_19855_, runner.m_20186_());
        // crouch 分は胴の持ち上げから差し引く
        double crouchY = runner instanceof LizardRunner lz ? lz.crouch(partialTick) : 0.0;
        double bodyLift = Mth.m_14008_(planter.bodyWorldY(partialTick) - groundY - crouchY,
                -1.5 * bh / renderScale, bh / renderScale);
        // Blocks become pixels via 16 / bh. For example, with bh 1, a lift of 0.25 block at weight
        // 1 gives 4 px.
        float liftPx = (float) (bodyLift / bh * 16.0) * weight;

        bodyBone.setRotX(bodyBone.getRotX() + pitch);
        bodyBone.setRotZ(bodyBone.getRotZ() - roll);
        bodyBone.setPosY(bodyBone.getPosY() + liftPx);
        bodyBone.resetStateChanges();

        // 足の接地点を体の向きに沿った座標へ移すための基準
        double cx = Mth.m_14139_(partialTick, runner.f_19854_, runner.m_20185_());
        double cy = Mth.m_14139_(partialTick, runner.f_19855_, runner.m_20186_());
        double cz = Mth.m_14139_(partialTick, runner.f_19856_, runner.m_20189_());
        // Forward (fx, fz) is (-sin yaw, cos yaw) and right (rx, rz) is (cos yaw, sin yaw); bx and
        // bz project a world offset onto these axes.
        float yaw = Mth.m_14189_(partialTick, runner.f_20884_, runner.f_20883_) * Mth.DEG_TO_RAD;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = Mth.m_14089_(yaw), rz = Mth.m_14031_(yaw);

        loadSoles(model);
        // sole stays null until loadSoles succeeds once, so nothing below runs without sole and
        // reach data.
        if (sole == null) return;

        double[][] sol = runner.legSolution();
        // Runs only over legs known to both the rig and the planter, taking the smaller count.
        for (int i = 0; i < legs.length && i < planter.legs(); i++) {
            String[] bones = legs[i];
            GeoBone hip = (GeoBone) proc.getBone(bones[0]);
            GeoBone knee = (GeoBone) proc.getBone(bones[1]);
            GeoBone ankle = bones.length > 2 ? (GeoBone) proc.getBone(bones[2]) : null;
            // A leg whose hip, knee, or named ankle bone is missing is left untouched.
            if (hip == null || knee == null || (bones.length > 2 && ankle == null)) continue;

            double[] parent = null;
            // Folds the listed bone matrices in order, skipping absent bones. If none are found,
            // the leg is skipped.
            for (String name : parents[i]) {
                GeoBone b = (GeoBone) proc.getBone(name);
                if (b != null) parent = LegChainRig.boneMatrix(b, parent);
            }
            if (parent == null) continue;
            double[] invParent = LegChainRig.invertRigid(parent);

            Vec3 toe = planter.foot(i, partialTick);
            double x = toe.f_82479_ - cx, y = toe.f_82480_ - cy, z = toe.f_82481_ - cz;
            double bx = x * rx + z * rz;
            double bz = x * fx + z * fz;
            // Target is moved into model pixels with X and Z negated, lowered by 0.01 block, and
            // then expressed in the hip's parent space through the rigid inverse.
            double[] rel = LegChainRig.apply(invParent, -bx / bh * 16.0, (y - 0.01) / bh * 16.0, -bz / bh * 16.0);
            // The unclamped target is kept so the dev miss measurement compares against where the
            // foot really should be.
            double[] relTruth = rel.clone();
            LegChainRig.clampToReach(rel, hip, reach[i]);

            // basePose is the pose the animation produced this frame and is the blend source;
            // baseL is the rest pose from the initial snapshot and is the solver's centre and
            // limit origin.
            double[] basePose = {hip.getRotY(), hip.getRotZ(), knee.getRotX(), knee.getRotZ()};
            double[] baseL = {hip.getInitialSnapshot().getRotY(), hip.getInitialSnapshot().getRotZ(),
                    knee.getInitialSnapshot().getRotX(), knee.getInitialSnapshot().getRotZ()};
            // The ankle's rest X has the body pitch subtracted, so the foot counters the body tilt
            // applied above.
            double[] baseToe = ankle != null
                    ? new double[] {ankle.getInitialSnapshot().getRotX() - pitch,
                                    ankle.getInitialSnapshot().getRotZ(), ankle.getInitialSnapshot().getRotY()}
                    : null;
            double[] baseT = ankle != null
                    ? new double[] {ankle.getRotX(), ankle.getRotZ(), ankle.getRotY()} : null;
            // Warm start: the previous angles are reused only when they exist, have four entries
            // and the runner reports them as fresh; otherwise the solve starts from rest.
            double[] theta = sol[i] != null && sol[i].length == 4 && runner.legSolutionFresh()
                    ? sol[i].clone() : baseL.clone();
            solve(theta, baseL, hip, knee, ankle, baseToe, sole[i], rel);
            // Stored back into the runner's array, so the next frame's warm start sees this
            // result.
            sol[i] = theta;

            // DEV のみ: 名前に "reach" を含む個体で足先の外れを記録する
            if (DEV_HOOKS && runner.m_8077_() && runner.m_7770_().getString().contains("reach")) {
                double[] toeAt = toe(theta, baseL, hip, knee, ankle, baseToe, sole[i]);
                double ddx = toeAt[0] - relTruth[0], ddy = toeAt[1] - relTruth[1], ddz = toeAt[2] - relTruth[2];
                // Miss is converted from pixels back to blocks by dividing by 16 and multiplying
                // by bh.
                double miss = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz) / 16.0 * bh;
                // A detail string is built only for the first two legs and only when their largest
                // miss grows.
                if (miss > missMax[i] && i < 2) {
                    double lx = rel[0] - relTruth[0], ly = rel[1] - relTruth[1], lz = rel[2] - relTruth[2];
                    missWhy[i] = String.format(Locale.ROOT,
                            "[\u524d %+.2f \u4e0a %+.2f \u7e2e\u3081 %.2f %s Y %.0f Z %.0f X2 %.0f Z2 %.0f]",
                            bz, y, Math.sqrt(lx * lx + ly * ly + lz * lz) / 16.0 * bh,
                            planter.swinging(i) ? "\u5b99" : "\u7740",
                            Math.toDegrees(theta[0]), Math.toDegrees(theta[1]),
                            Math.toDegrees(theta[2]), Math.toDegrees(theta[3]));
                }
                missMax[i] = Math.max(missMax[i], miss);
            }

            // Blends from the animated pose toward the solution. For example, weight 0.5, from 0.2
            // and to 0.6 gives 0.4.
            hip.setRotY(lerp(weight, basePose[0], theta[0]));
            hip.setRotZ(lerp(weight, basePose[1], theta[1]));
            knee.setRotX(lerp(weight, basePose[2], theta[2]));
            knee.setRotZ(lerp(weight, basePose[3], theta[3]));
            hip.resetStateChanges();
            knee.resetStateChanges();
            if (ankle != null) {
                // Ankle angles are derived from theta, not solved, so they follow the same
                // compensation the solver assumed.
                double[] ik = foot(theta, baseL, baseToe);
                ankle.setRotX(lerp(weight, baseT[0], ik[0]));
                ankle.setRotZ(lerp(weight, baseT[1], ik[1]));
                ankle.setRotY(lerp(weight, baseT[2], ik[2]));
                ankle.resetStateChanges();
            }
        }
        runner.markLegSolution();
        // Logs at most once per distinct f_19797_ value, then clears the maxima and reasons so
        // each log covers one interval.
        if (DEV_HOOKS && runner.f_19797_ != missTick
                && runner.m_8077_() && runner.m_7770_().getString().contains("reach")) {
            OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                    "LIZ_REACH t %d \u901f\u3055 %.3f \u4f4e\u304f %.2f \u5916\u308c \u5de6\u524d %.3f \u53f3\u524d %.3f \u5de6\u5f8c %.3f \u53f3\u5f8c %.3f",
                    runner.f_19797_, runner.clientForwardSpeed(), crouchY, missMax[0], missMax[1], missMax[2], missMax[3])
                    + " " + missWhy[0] + " " + missWhy[1]);
            Arrays.fill(missMax, 0.0);
            Arrays.fill(missWhy, "");
            missTick = runner.f_19797_;
        }
    }

    /**
     * Identity of the foot bone the cached sole and reach data were built from.
     */
    private GeoBone soleFor;
    /**
     * Largest miss per leg in blocks since the last log; four slots, one per logged leg.
     */
    private final double[] missMax = new double[4];
    private final String[] missWhy = {"", ""};
    private int missTick = -1;

    /**
     * Read once from the ov.devbridge system property; all miss tracking and logging is skipped
     * when it is false.
     */
    private static final boolean DEV_HOOKS = Boolean.getBoolean("ov.devbridge");

    private static float lerp(float w, double from, double to) {
        return (float) (from + (to - from) * w);
    }

    /** 4 関節角を減衰最小二乗 (Levenberg-Marquardt 風) で解き、足先を target へ寄せる */
    private void solve(double[] theta, double[] baseL, GeoBone hip, GeoBone knee, GeoBone ankle, double[] baseT,
                       float[] solePoint, double[] target) {
        // Unknowns in order: hip Y, hip Z, knee X, knee Z. Each is bounded to its rest angle plus
        // or minus range[i] degrees.
        int m = 4;
        double[] lo = new double[m], hi = new double[m];
        for (int i = 0; i < m; i++) {
            lo[i] = baseL[i] - Math.toRadians(range[i]);
            hi[i] = baseL[i] + Math.toRadians(range[i]);
        }
        double[] jac = new double[3 * m], jtj = new double[m * m], jtr = new double[m];
        for (int iter = 0; iter < 8; iter++) {
            double[] at = toe(theta, baseL, hip, knee, ankle, baseT, solePoint);
            double ex = target[0] - at[0], ey = target[1] - at[1], ez = target[2] - at[2];
            // The break is skipped on the first pass, so at least one step is always attempted,
            // and the rest pull can act even when the toe is already within 0.05 px.
            if (ex * ex + ey * ey + ez * ez < 0.05 * 0.05 && iter > 0) break;
            // Forward-difference Jacobian: each angle is nudged by 1e-3 rad and restored before
            // the next one is probed.
            double h = 1e-3;
            for (int i = 0; i < m; i++) {
                double save = theta[i];
                theta[i] = save + h;
                double[] probe = toe(theta, baseL, hip, knee, ankle, baseT, solePoint);
                theta[i] = save;
                jac[i] = (probe[0] - at[0]) / h;
                jac[m + i] = (probe[1] - at[1]) / h;
                jac[2 * m + i] = (probe[2] - at[2]) / h;
            }
            for (int a = 0; a < m; a++) {
                for (int b = 0; b < m; b++) {
                    jtj[a * m + b] = jac[a] * jac[b] + jac[m + a] * jac[m + b] + jac[2 * m + a] * jac[2 * m + b];
                }
                double regTerm = LAMBDA * reg[a] * 57.29577951308232 * 57.29577951308232;
                // The extra 1e-6 on the diagonal keeps the 4x4 system solvable when a joint has no
                // effect on the toe.
                jtj[a * m + a] += regTerm + 1e-6;
                // The right-hand side pairs the toe error with the pull toward baseL, matching the
                // terms in cost.
                jtr[a] = jac[a] * ex + jac[m + a] * ey + jac[2 * m + a] * ez - regTerm * (theta[a] - baseL[a]);
            }
            double[] step = LegChainRig.solve4(jtj, jtr);
            if (step == null) break;
            double base = cost(theta, baseL, ex, ey, ez);
            // 歩幅を半分ずつ縮めて、コストが下がる歩みだけを採る
            double[] backup = theta.clone();
            boolean improved = false;
            for (double s = 1.0; s >= 0.125; s *= 0.5) {
                for (int i = 0; i < m; i++) {
                    // Each step component is capped at 0.35 rad, scaled by s (1, 0.5, 0.25, then
                    // 0.125), and clamped to the joint limits.
                    theta[i] = Mth.m_14008_(backup[i] + Mth.m_14008_(step[i] * s, -0.35, 0.35), lo[i], hi[i]);
                }
                double[] retry = toe(theta, baseL, hip, knee, ankle, baseT, solePoint);
                if (cost(theta, baseL, target[0] - retry[0], target[1] - retry[1], target[2] - retry[2]) < base) {
                    improved = true;
                    break;
                }
            }
            // When none of the four step sizes lowers the cost, the angles are restored and
            // iteration stops.
            if (!improved) {
                System.arraycopy(backup, 0, theta, 0, m);
                break;
            }
        }
    }

    private double cost(double[] theta, double[] baseL, double ex, double ey, double ez) {
        // Squared toe error in pixels plus the weighted squared deviation of each angle from rest.
        double c = ex * ex + ey * ey + ez * ez;
        for (int i = 0; i < 4; i++) {
            double d = theta[i] - baseL[i];
            c += LAMBDA * reg[i] * 57.29577951308232 * 57.29577951308232 * d * d;
        }
        return c;
    }

    private static double[] toe(double[] theta, double[] baseL, GeoBone hip, GeoBone knee, GeoBone ankle,
                                double[] baseT, float[] solePoint) {
        // Chains hip, knee and the optional ankle transforms, keeping each bone's unsolved axis at
        // its current value, then maps the sole point through the chain.
        double[] m = LegChainRig.local(hip, hip.getRotX(), theta[0], theta[1], null);
        m = LegChainRig.local(knee, theta[2], knee.getRotY(), theta[3], m);
        if (ankle != null) {
            double[] it = foot(theta, baseL, baseT);
            m = LegChainRig.local(ankle, it[0], it[2], it[1], m);
        }
        return LegChainRig.apply(m, solePoint[0], solePoint[1], solePoint[2]);
    }

    /** 足首の角を hip / knee の安静角からの変化分で打ち消す ({rotX, rotZ, rotY}) */
    private static double[] foot(double[] theta, double[] baseL, double[] baseT) {
        // Knee X change is removed from ankle X, hip Z and knee Z changes from ankle Z, and hip Y
        // change from ankle Y.
        return new double[] {baseT[0] - (theta[2] - baseL[2]), baseT[1] - (theta[1] - baseL[1]) - (theta[3] - baseL[3]), baseT[2] - (theta[0] - baseL[0])};
    }

    /** 各足の足裏 (足先骨の最下面の中心, px) と届く長さを模型から求める。模型が変わった時だけ読み直す */
    private void loadSoles(GeoModel<?> model) {
        AnimationProcessor proc = model.getAnimationProcessor();
        GeoBone footBone = (GeoBone) proc.getBone(legs[0][legs[0].length - 1]);
        // Returns early when the first leg's foot bone is absent or is the same object already
        // cached.
        if (footBone == null || footBone == soleFor) return;
        float[][] soles = new float[legs.length][];
        double[] reaches = new double[legs.length];
        for (int i = 0; i < legs.length; i++) {
            String[] b = legs[i];
            GeoBone fb = (GeoBone) proc.getBone(b[b.length - 1]);
            // A missing foot bone or one without cubes aborts the whole reload, leaving the
            // previous cache in place.
            if (fb == null || fb.getCubes().isEmpty()) return;
            List<double[]> verts = new ArrayList<>();
            double minY = Double.MAX_VALUE;
            for (GeoCube cube : fb.getCubes()) {
                for (GeoQuad quad : cube.quads()) {
                    if (quad == null) continue;
                    for (GeoVertex vertex : quad.vertices()) {
                        double[] px = cubeVertexPx(cube, vertex);
                        verts.add(px);
                        minY = Math.min(minY, px[1]);
                    }
                }
            }
            double sx = 0, sz = 0;
            int n = 0;
            for (double[] px : verts) {
                // Vertices within 0.05 px of the lowest one form the sole, and their X and Z are
                // averaged; the lowest vertex always qualifies.
                if (px[1] < minY + 0.05) {
                    sx += px[0];
                    sz += px[2];
                    n++;
                }
            }
            soles[i] = new float[] {(float) (sx / n), (float) minY, (float) (sz / n)};
            double len = 0;
            for (int v = 1; v < b.length; v++) {
                GeoBone p = (GeoBone) proc.getBone(b[v - 1]);
                GeoBone c = (GeoBone) proc.getBone(b[v]);
                len += Math.sqrt(sq(c.getPivotX() - p.getPivotX()) + sq(c.getPivotY() - p.getPivotY())
                        + sq(c.getPivotZ() - p.getPivotZ()));
            }
            // Reach is 95 percent of the summed pivot-to-pivot bone lengths plus the foot pivot to
            // sole distance. For example, segments of 6 and 8 with a sole 2 away give 15.2 px.
            reaches[i] = 0.95 * (len + Math.sqrt(sq(soles[i][0] - fb.getPivotX()) + sq(soles[i][1] - fb.getPivotY()) + sq(soles[i][2] - fb.getPivotZ())));
        }
        sole = soles;
        reach = reaches;
        soleFor = footBone;
    }

    private float[][] sole;
    private double[] reach;

    /** cube vertex を cube の pivot / rotation で回して px 座標へ移す。回転の無い cube はそのまま */
    static double[] cubeVertexPx(GeoCube cube, GeoVertex vertex) {
        // Vertex positions are scaled by 16 into pixels before any rotation.
        double x = vertex.position().x() * 16, y = vertex.position().y() * 16, z = vertex.position().z() * 16;
        Vec3 rot = cube.rotation();
        Vec3 pivot = cube.pivot();
        // A rotation whose squared length is below 1e-12 is treated as none.
        if (rot == null || pivot == null || rot.m_82556_() < 1e-12) return new double[] {x, y, z};
        x -= pivot.f_82479_;
        y -= pivot.f_82480_;
        z -= pivot.f_82481_;
        // Rotates about the cube pivot around X, then Y, then Z, before moving back by the pivot.
        double y1 = y * Math.cos(rot.f_82479_) - z * Math.sin(rot.f_82479_);
        double z1 = y * Math.sin(rot.f_82479_) + z * Math.cos(rot.f_82479_);
        double x2 = x * Math.cos(rot.f_82480_) + z1 * Math.sin(rot.f_82480_);
        double z2 = -x * Math.sin(rot.f_82480_) + z1 * Math.cos(rot.f_82480_);
        return new double[] {x2 * Math.cos(rot.f_82481_) - y1 * Math.sin(rot.f_82481_) + pivot.f_82479_,
                x2 * Math.sin(rot.f_82481_) + y1 * Math.cos(rot.f_82481_) + pivot.f_82480_, z2 + pivot.f_82481_};
    }

    private static double sq(double d) {
        return d * d;
    }
}
