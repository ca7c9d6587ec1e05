/*
 * Each frame, after the animation has posed the bones, this reads the foot planter's body height,
 * pitch, roll and foot positions for the partial tick. It moves the body bone to match, then bends
 * each of the four legs so its toe lands on its planted foot. The body moves first because foot
 * targets are converted from world space into the space under body and bone20, so the legs are
 * solved against the body as just moved. Each leg is solved by a damped least-squares search over
 * four angles (hip X and Y, knee X, toe X), warm-started from the entity's stored solution and
 * blended with the animated pose by the planter weight. Toe offsets and reach limits are measured
 * from the geometry and kept in static fields shared by every entity, keyed on the first toe bone
 * instance.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.FalcimnesEntity;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Procedural IK: tilts and lifts the body after the foot planter and plants the four legs on the
 * planted feet.
 */
public final class FalcimnesLegRig {
    private FalcimnesLegRig() {}

    /** {hip, knee, toe} bone names per leg. */
    static final String[][] LEGS = {
        {"leg", "bone13", "bone15"},
        {"leg2", "bone17", "bone19"},
        {"leg3", "bone26", "bone28"},
        {"leg4", "bone30", "bone32"}
    };

    /** Point the body turns about, in model pixels. */
    static final float HUB_Y = 25.2f;

    /**
     * Z of the hub; the hub's X is taken as 0, so only Y and Z are offset from the body pivot.
     */
    static final float HUB_Z = -0.9f;

    /** Knee (A) and toe (B) pitch limits, degrees. */
    static final double A_MIN = 10, A_MAX = 65, B_MIN = -120, B_MAX = -10;

    /** How far each hip axis may leave its animated angle, degrees. */
    static final double ROOT_X = 60, ROOT_Y = 70;

    /** Damping toward the animated pose, scaled per joint by {@code REG}. */
    static final double LAMBDA = 1.0e-5;

    /**
     * Per-joint weights on LAMBDA in the order hip X, hip Y, knee, toe; a larger value holds that
     * joint closer to its animated angle, so the knee resists most and the toe least.
     */
    static final double[] REG = {1.5, 1.0, 2.5, 0.6};

    /** Camera distance within which the legs are marked as rendered. */
    public static final double NEAR = 40.0;

    /** Logs the body's height, pitch and roll each frame for an entity named "walk". Off by default. */
    private static final boolean DEV_LOG = Boolean.getBoolean("ov.devbridge");

    /** Fraction of the body's pitch taken back out of the neck. */
    static final float NECK_COUNTER = 0.5f;

    /** Toe offset in the toe bone's space, per leg — measured once from the cube's lowest face. */
    private static float[][] toeOffsets;

    /** Outward reach limit per leg: just under the straightened chain. */
    private static double[] reachLimits;

    /**
     * First leg's toe bone as it was when toeOffsets and reachLimits were measured; a different
     * bone instance triggers a new measurement. All three fields are static, so one cache serves
     * every entity.
     */
    private static GeoBone toesBone;

    /**
     * Every angle read here is the pose left by earlier steps, and every change is layered on it.
     * Returns without touching bones when the planter is missing or not ready, or either body bone
     * is absent; the rendered flag is set before the weight check, so a zero weight still counts
     * as drawn.
     */
    public static void apply(GeoModel<FalcimnesEntity> model, FalcimnesEntity entity, AnimationState<FalcimnesEntity> state) {
        FootPlanter planter = entity.footPlanter();
        float partialTick = state.getPartialTick();
        if (planter == null || !planter.ready()) return;
        float weight = planter.weight(partialTick);
        GeoBone body = (GeoBone) model.getAnimationProcessor().getBone("body");
        GeoBone body2 = (GeoBone) model.getAnimationProcessor().getBone("bone20");
        if (body == null || body2 == null) return;
        // Near the camera: tell the entity its legs are being drawn.
        if (Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82557_(entity.m_20182_()) < NEAR * NEAR) {
            entity.markLegsRendered();
        }
        // Below this weight the blend would have no visible effect, so neither the body nor the
        // legs are touched.
        if (weight <= 0.001f) return;
        // Floored so the divisions by scale stay finite; world offsets in blocks become model
        // pixels as value / scale * 16.
        double scale = Math.max(entity.m_6134_(), 0.05f);
        float bodyPitch = (float) planter.bodyPitch(partialTick) * weight;
        float bodyRoll = (float) planter.bodyRoll(partialTick) * weight;
        // Capped in both directions, relative to the entity's scale.
        double baseY = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        // Example at scale 1: the planter asks for 3 blocks above the interpolated Y, the clamp to
        // [-2, 1.2] keeps 1.2, so bodyDy is 19.2 pixels at full weight.
        double rise = Mth.m_14008_(planter.bodyWorldY(partialTick) - baseY, -2.0 * scale, 1.2 * scale);
        float bodyDy = (float) (rise / scale * 16.0) * weight;
        float dPitch = bodyPitch;
        float dRoll = -bodyRoll;
        // Posture tweak as lift in pixels, then pitch and roll in degrees, converted to radians
        // below.
        float[] tweak = FalcimnesPostureRig.body(entity);
        // At full squeeze (1) the posture tweak drops out entirely, while the planter's pitch,
        // roll and height still apply.
        float bodyFade = weight * entity.postureFade * (1f - entity.squeeze(partialTick));
        float lift = bodyDy + tweak[0] * bodyFade;
        dPitch += -tweak[1] * Mth.DEG_TO_RAD * bodyFade;
        dRoll += tweak[2] * Mth.DEG_TO_RAD * bodyFade;
        // Added to the animated rotation rather than replacing it.
        body.setRotX(body.getRotX() + dPitch);
        body.setRotZ(body.getRotZ() + dRoll);
        // Rotate about the hub rather than the body's own pivot: shift by how far the pivot moves.
        float[] rest = {body.getPivotX() - 0, body.getPivotY() - HUB_Y, body.getPivotZ() - HUB_Z};
        // Pitch about X and then roll about Z applied to the pivot's offset from the hub; the
        // difference from the unrotated offset is how far the pivot would swing, and moving the
        // bone by it makes the turn appear centred on the hub.
        float[] turned = rotZX(rest, dRoll, dPitch);
        float dx = turned[0] - rest[0];
        float dy = turned[1] - rest[1];
        float dz = turned[2] - rest[2];
        // X is subtracted, consistent with boneMatrix, which negates getPosX.
        body.setPosX(body.getPosX() - dx);
        body.setPosY(body.getPosY() + dy + lift);
        body.setPosZ(body.getPosZ() + dz);
        body.resetStateChanges();
        GeoBone neck = (GeoBone) model.getAnimationProcessor().getBone("neck");
        if (neck != null) {
            // Example: a body pitch of 0.2 rad lowers the neck's X rotation by 0.1 rad.
            neck.setRotX(neck.getRotX() - dPitch * NECK_COUNTER);
            neck.resetStateChanges();
        }
        // The logged height is the one actually applied, baseY plus the weighted rise, next to the
        // unblended baseY.
        if (DEV_LOG && entity.m_8077_() && entity.m_7770_().getString().equals("walk"))
            OvergrownVegetation.LOGGER.info(String.format(Locale.ROOT,
                "FALC_BODY %.3f %.4f %.4f %.4f %.4f", entity.f_19797_ + partialTick,
                baseY + rise * weight, bodyPitch, bodyRoll, baseY));
        GeoBone stance = (GeoBone) model.getAnimationProcessor().getBone("stance");
        // Without a stance bone the chain starts at body.
        double[] stanceMatrix = stance != null
            ? boneMatrix(stance, null) : null;
        // Composes stance, body and bone20 as just moved and inverts the result, so foot targets
        // land in bone20's space, where toe() evaluates each leg. invertRigid only transposes the
        // rotation, so this relies on the composed matrix having no scale.
        double[] worldToHub = invertRigid(boneMatrix(body2, boneMatrix(body, stanceMatrix)));
        double fx = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
        double fy = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
        double fz = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
        // Interpolated yaw in radians; its sine and cosine turn the world offset into the model's
        // facing.
        float yaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_) * Mth.DEG_TO_RAD;
        double nx = -Mth.m_14031_(yaw);
        double ny = Mth.m_14089_(yaw);
        double cos = Mth.m_14089_(yaw);
        double sin = Mth.m_14031_(yaw);
        // Must run before the loop reads toeOffsets and reachLimits.
        loadToes(model);
        // Per-leg angle sets kept by the entity between frames; each entry is overwritten below.
        double[][] legs = entity.legSolution();
        for (int i = 0; i < LEGS.length; i++) {
            GeoBone hip = (GeoBone) model.getAnimationProcessor().getBone(LEGS[i][0]);
            GeoBone knee = (GeoBone) model.getAnimationProcessor().getBone(LEGS[i][1]);
            GeoBone toe = (GeoBone) model.getAnimationProcessor().getBone(LEGS[i][2]);
            // Also skips every leg when the toe measurement has not succeeded yet.
            if (hip == null || knee == null || toe == null || toeOffsets == null) continue;
            Vec3 foot = planter.foot(i, partialTick);
            double ox = foot.f_82479_ - fx;
            double oy = foot.f_82480_ - fy;
            double oz = foot.f_82481_ - fz;
            // World offset in blocks turned by yaw, negated on X and Z, and converted to pixels,
            // with the target 0.01 blocks below the foot. Example with yaw 0 and scale 1: an
            // offset of (0.5, 0, 1) becomes (-8, -0.16, -16) before worldToHub.
            double[] local = apply(worldToHub,
                -(ox * cos + oz * sin) / scale * 16,
                (oy - 0.01) / scale * 16,
                -(ox * nx + oz * ny) / scale * 16);
            // Pulls an unreachable target in first so the solver aims at a point the chain can
            // nearly touch instead of stretching toward it.
            clampToReach(local, hip, reachLimits[i]);
            // The animated angles serve as both the damping target and the blend start.
            double[] current = {hip.getRotX(), hip.getRotY(), knee.getRotX(), toe.getRotX()};
            // Warm start from the last solution only when the entity reports it fresh; cloned so
            // the solver never writes into the stored array or into current.
            double[] solved = legs[i] != null && entity.legSolutionFresh() ? legs[i].clone() : current.clone();
            solve(solved, current, hip, knee, toe, toeOffsets[i], local);
            // Stored unblended, so the next frame starts from the full solution whatever the
            // weight.
            legs[i] = solved;
            // Blend between the animated pose and the solved one by the planter's weight.
            hip.setRotX(lerp(weight, current[0], solved[0]));
            hip.setRotY(lerp(weight, current[1], solved[1]));
            knee.setRotX(lerp(weight, current[2], solved[2]));
            toe.setRotX(lerp(weight, current[3], solved[3]));
            hip.resetStateChanges();
            knee.resetStateChanges();
            toe.resetStateChanges();
        }
        // Called once after every leg has been processed.
        entity.markLegSolution();
    }

    /**
     * Pulls the goal {@code t} back inside the chain's outward reach {@code reach} around the hip
     * pivot, in model pixels.
     */
    static void clampToReach(double[] t, GeoBone hip, double reach) {
        double dx = t[0] - hip.getPivotX(), dy = t[1] - hip.getPivotY(), dz = t[2] - hip.getPivotZ();
        double dSq = dx * dx + dy * dy + dz * dz;
        // Goals already inside the reach are left unchanged.
        if (dSq <= reach * reach) return;
        // Well within the vertical reach: keep the height and pull in horizontally.
        if (Math.abs(dy) < reach * 0.98) {
            // Example with reach 10, dy 6 and horizontal distance 10: want is 8 and s is 0.8, so
            // the goal keeps its height and ends exactly 10 from the pivot. A goal straight above
            // or below (horiz near 0) gets s = 0 and moves onto the pivot's vertical line.
            double horiz = Math.sqrt(dx * dx + dz * dz);
            double want = Math.sqrt(reach * reach - dy * dy);
            double s = horiz > 1e-6 ? want / horiz : 0;
            t[0] = hip.getPivotX() + dx * s;
            t[2] = hip.getPivotZ() + dz * s;
        } else {
            // Near the vertical limit there is little horizontal room left, so the whole offset is
            // scaled onto the reach sphere.
            double s = reach / Math.sqrt(dSq);
            t[0] = hip.getPivotX() + dx * s;
            t[1] = hip.getPivotY() + dy * s;
            t[2] = hip.getPivotZ() + dz * s;
        }
    }

    private static float lerp(float f, double a, double b) {
        return (float) (a + (b - a) * f);
    }

    /**
     * Damped least squares on the toe's error, damped toward the animated pose {@code rest} and
     * clamped to the joint limits. {@code a} holds the start angles and receives the result.
     */
    static void solve(double[] a, double[] rest, GeoBone hip, GeoBone knee, GeoBone toe, float[] tip, double[] tL) {
        // Hip limits are windows of ±60° and ±70° around the animated angles; knee and toe limits
        // are absolute, 10° to 65° and -120° to -10°.
        double[] lo = {rest[0] - Math.toRadians(ROOT_X), rest[1] - Math.toRadians(ROOT_Y), Math.toRadians(A_MIN), Math.toRadians(B_MIN)};
        double[] hi = {rest[0] + Math.toRadians(ROOT_X), rest[1] + Math.toRadians(ROOT_Y), Math.toRadians(A_MAX), Math.toRadians(B_MAX)};
        // J is 3x4 row-major (x, y, z rows, one column per joint), h the 4x4 normal matrix and g
        // the right-hand side, reused across at most 8 iterations.
        double[] J = new double[12];
        double[] h = new double[16];
        double[] g = new double[4];
        for (int iter = 0; iter < 8; iter++) {
            double[] end = toe(a, hip, knee, toe, tip);
            double ex = tL[0] - end[0], ey = tL[1] - end[1], ez = tL[2] - end[2];
            // Stops once the toe is within 0.05 pixels of the goal (squared 0.0025), but not
            // before one step is tried, so damping still pulls toward rest when the start already
            // fits.
            if (ex * ex + ey * ey + ez * ez < 0.0025 && iter > 0) return;
            // Forward differences with a 1e-3 radian step; each joint is restored before the next
            // is perturbed.
            for (int j = 0; j < 4; j++) {
                double t = a[j];
                a[j] = t + 1e-3;
                double[] e2 = toe(a, hip, knee, toe, tip);
                a[j] = t;
                J[j] = (e2[0] - end[0]) / 1e-3;
                J[4 + j] = (e2[1] - end[1]) / 1e-3;
                J[8 + j] = (e2[2] - end[2]) / 1e-3;
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) h[i * 4 + j] = J[i] * J[j] + J[4 + i] * J[4 + j] + J[8 + i] * J[8 + j];
                // Weights are per squared degree, converted to radians: 1e-5 × (180/π)² ≈ 0.033,
                // so the knee (REG 2.5) gets about 0.082 and the toe (0.6) about 0.020.
                double damp = LAMBDA * REG[i] * (180 / Math.PI) * (180 / Math.PI);
                // The extra 1e-6 keeps the diagonal positive even when a joint does not move the
                // toe.
                h[i * 4 + i] += damp + 1e-6;
                // Error pulled back through J, minus the pull of the damping toward rest.
                g[i] = J[i] * ex + J[4 + i] * ey + J[8 + i] * ez - damp * (a[i] - rest[i]);
            }
            double[] step = solve4(h, g);
            // A singular system ends the search with the angles as they stand.
            if (step == null) return;
            // Accept the step only if it lowers the damped cost, halving it up to three times.
            double cost = cost(a, rest, ex, ey, ez);
            // prev keeps the pre-step angles so a rejected search can restore them.
            double[] prev = a.clone();
            boolean accepted = false;
            for (double s = 1; s >= 0.125; s *= 0.5) {
                // Tries scales 1, 0.5, 0.25 and 0.125; each joint's move is capped at 0.35 rad and
                // then clamped to its limits before the cost is compared.
                for (int i = 0; i < 4; i++) a[i] = Mth.m_14008_(prev[i] + Mth.m_14008_(step[i] * s, -0.35, 0.35), lo[i], hi[i]);
                double[] e2 = toe(a, hip, knee, toe, tip);
                if (cost(a, rest, tL[0] - e2[0], tL[1] - e2[1], tL[2] - e2[2]) < cost) {
                    accepted = true;
                    break;
                }
            }
            if (!accepted) {
                // No scale lowered the cost: keep the last accepted angles and stop.
                System.arraycopy(prev, 0, a, 0, 4);
                return;
            }
        }
    }

    /**
     * The objective the solver minimises: squared toe error in pixels plus each angle's damped
     * squared distance from rest, with the same weights as in solve.
     */
    private static double cost(double[] a, double[] rest, double ex, double ey, double ez) {
        double c = ex * ex + ey * ey + ez * ez;
        for (int i = 0; i < 4; i++) c += LAMBDA * REG[i] * (180 / Math.PI) * (180 / Math.PI) * (a[i] - rest[i]) * (a[i] - rest[i]);
        return c;
    }

    /**
     * Forward kinematics of one leg: hip turned by the trial X and Y with its current Z, then knee
     * and toe by their trial X with their current Y and Z, each about its pivot; the toe offset
     * tip comes out in the hip's parent space.
     */
    static double[] toe(double[] a, GeoBone hip, GeoBone knee, GeoBone toe, float[] tip) {
        double[] m = local(hip, a[0], a[1], hip.getRotZ(), null);
        m = local(knee, a[2], knee.getRotY(), knee.getRotZ(), m);
        m = local(toe, a[3], toe.getRotY(), toe.getRotZ(), m);
        return apply(m, tip[0], tip[1], tip[2]);
    }

    /**
     * Solves h·x = g by Gaussian elimination with partial pivoting on copies, so the caller's
     * arrays stay unchanged; returns null when a pivot falls below 1e-12.
     */
    static double[] solve4(double[] h, double[] g) {
        double[] m = h.clone();
        double[] r = g.clone();
        for (int i = 0; i < 4; i++) {
            int p = i;
            for (int k = i + 1; k < 4; k++) if (Math.abs(m[k * 4 + i]) > Math.abs(m[p * 4 + i])) p = k;
            if (Math.abs(m[p * 4 + i]) < 1e-12) return null;
            if (p != i) {
                for (int c = 0; c < 4; c++) {
                    double t = m[i * 4 + c];
                    m[i * 4 + c] = m[p * 4 + c];
                    m[p * 4 + c] = t;
                }
                double t = r[i];
                r[i] = r[p];
                r[p] = t;
            }
            for (int k = i + 1; k < 4; k++) {
                double f = m[k * 4 + i] / m[i * 4 + i];
                for (int c = i; c < 4; c++) m[k * 4 + c] -= f * m[i * 4 + c];
                r[k] -= f * r[i];
            }
        }
        double[] x = new double[4];
        // Back substitution on the upper-triangular result.
        for (int i = 3; i >= 0; i--) {
            double s = r[i];
            for (int c = i + 1; c < 4; c++) s -= m[i * 4 + c] * x[c];
            x[i] = s / m[i * 4 + i];
        }
        return x;
    }

    /**
     * Rotation about the pivot plus the bone's position offset, with X negated to match the body
     * offset made in apply; composed after parent when one is given.
     */
    static double[] boneMatrix(GeoBone b, double[] parent) {
        double[] m = local(b, b.getRotX(), b.getRotY(), b.getRotZ(), null);
        m[3] += -(double) b.getPosX();
        m[7] += b.getPosY();
        m[11] += b.getPosZ();
        return parent == null ? m : mul(parent, m);
    }

    /** 3x4 row-major matrix rotating about {@code b}'s pivot (Z·Y·X), composed after {@code parent}. */
    static double[] local(GeoBone b, double rx, double ry, double rz, double[] parent) {
        double cx = Math.cos(rx), sx = Math.sin(rx);
        double cy = Math.cos(ry), sy = Math.sin(ry);
        double cz = Math.cos(rz), sz = Math.sin(rz);
        // R = Rz·Ry·Rx written out element by element.
        double r00 = cz * cy, r01 = cz * sy * sx - sz * cx, r02 = cz * sy * cx + sz * sx;
        double r10 = sz * cy, r11 = sz * sy * sx + cz * cx, r12 = sz * sy * cx - cz * sx;
        double r20 = -sy, r21 = cy * sx, r22 = cy * cx;
        // The translation p - R·p leaves the pivot fixed under the rotation.
        double px = b.getPivotX(), py = b.getPivotY(), pz = b.getPivotZ();
        double[] m = new double[] {
            r00, r01, r02, px - (r00 * px + r01 * py + r02 * pz),
            r10, r11, r12, py - (r10 * px + r11 * py + r12 * pz),
            r20, r21, r22, pz - (r20 * px + r21 * py + r22 * pz)
        };
        return parent == null ? m : mul(parent, m);
    }

    /**
     * Composes two 3x4 affine matrices as if each had a fourth row 0 0 0 1, so the result applies
     * b first and then a.
     */
    static double[] mul(double[] a, double[] b) {
        double[] r = new double[12];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 4; j++)
                r[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + (j == 3 ? a[i * 4 + 3] : 0);
        return r;
    }

    static double[] apply(double[] m, double x, double y, double z) {
        return new double[] {m[0] * x + m[1] * y + m[2] * z + m[3],
            m[4] * x + m[5] * y + m[6] * z + m[7],
            m[8] * x + m[9] * y + m[10] * z + m[11]};
    }

    /**
     * Inverse of a rotation-plus-translation matrix: transposed rotation and translation -Rᵀt,
     * valid only when the rotation part has no scale or shear.
     */
    static double[] invertRigid(double[] m) {
        double[] r = new double[] {m[0], m[4], m[8], 0, m[1], m[5], m[9], 0, m[2], m[6], m[10], 0};
        r[3] = -(r[0] * m[3] + r[1] * m[7] + r[2] * m[11]);
        r[7] = -(r[4] * m[3] + r[5] * m[7] + r[6] * m[11]);
        r[11] = -(r[8] * m[3] + r[9] * m[7] + r[10] * m[11]);
        return r;
    }

    /** X first, then Z. */
    static float[] rotZX(float[] v, float rz, float rx) {
        // Turns y and z about X by rx, then x and y about Z by rz; z is untouched by the second
        // turn.
        double cx = Math.cos(rx), sx = Math.sin(rx);
        double y1 = v[1] * cx - v[2] * sx, z1 = v[1] * sx + v[2] * cx;
        double cz = Math.cos(rz), sz = Math.sin(rz);
        return new float[] {(float) (v[0] * cz - y1 * sz), (float) (v[0] * sz + y1 * cz), (float) z1};
    }

    private static double dist(GeoBone b, double x, double y, double z) {
        return Math.sqrt(sq(b.getPivotX() - x) + sq(b.getPivotY() - y) + sq(b.getPivotZ() - z));
    }

    private static double sq(double v) {
        return v * v;
    }

    /**
     * The toe is the centre of the toe cube's lowest face, in model pixels, plus the chain's reach.
     * Measured once per model.
     */
    private static void loadToes(GeoModel<FalcimnesEntity> model) {
        // The first leg's toe bone stands for the whole model: if it is the instance already
        // measured, the cached values are kept.
        GeoBone probe = (GeoBone) model.getAnimationProcessor().getBone(LEGS[0][2]);
        if (probe == null || probe == toesBone) return;
        float[][] toes = new float[LEGS.length][];
        double[] reaches = new double[LEGS.length];
        for (int i = 0; i < LEGS.length; i++) {
            GeoBone toe = (GeoBone) model.getAnimationProcessor().getBone(LEGS[i][2]);
            // A missing or cubeless toe leaves the previous cache in place, and the next frame
            // tries again.
            if (toe == null || toe.getCubes().isEmpty()) return;
            GeoCube cube = toe.getCubes().get(0);
            double min = Double.MAX_VALUE;
            for (GeoQuad q : cube.quads()) if (q != null) for (GeoVertex v : q.vertices()) min = Math.min(min, v.position().y());
            // The sole: average of the lowest corners.
            double cx = 0, cz = 0;
            int n = 0;
            // Corners within 1e-4 of the lowest Y form the sole.
            for (GeoQuad q : cube.quads()) if (q != null) for (GeoVertex v : q.vertices()) if (v.position().y() < min + 1e-4) {
                cx += v.position().x();
                cz += v.position().z();
                n++;
            }
            // Vertex positions are scaled by 16 to match the pixel units of the pivots.
            toes[i] = new float[] {(float) (cx / n * 16), (float) (min * 16), (float) (cz / n * 16)};
            GeoBone hip = (GeoBone) model.getAnimationProcessor().getBone(LEGS[i][0]);
            GeoBone knee = (GeoBone) model.getAnimationProcessor().getBone(LEGS[i][1]);
            // Sum of hip-to-knee, knee-to-toe and toe-to-sole lengths, at 95%, so a clamped goal
            // stays just short of a straight leg. Example: segments 10, 12 and 4 give a limit of
            // 24.7.
            reaches[i] = 0.95 * (dist(knee, hip.getPivotX(), hip.getPivotY(), hip.getPivotZ())
                + dist(toe, knee.getPivotX(), knee.getPivotY(), knee.getPivotZ())
                + Math.sqrt(sq(toes[i][0] - toe.getPivotX()) + sq(toes[i][1] - toe.getPivotY()) + sq(toes[i][2] - toe.getPivotZ())));
        }
        // Assigned only after all legs succeed, so the cache never holds a partial set.
        toeOffsets = toes;
        reachLimits = reaches;
        toesBone = probe;
    }

}
