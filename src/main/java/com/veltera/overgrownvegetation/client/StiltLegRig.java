/*
 * Places the stilt's legs for one frame. It lowers the root bone by posyDrop and inverts the
 * root's transform. For each leg it maps the walker's world foot contact into the root's local
 * space, solves femur, tibia and foot angles with StiltLegIK.solve, and blends them into the bones
 * by weight. The matrix helpers share one layout: 3x4 row-major arrays whose entries 3, 7 and 11
 * hold the translation.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.stilt.StiltLegIK;
import com.veltera.overgrownvegetation.entity.stilt.StiltWalker;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

// Drives the stilt's leg bones with StiltLegIK, using the bone chain as posed
// this frame and aiming each foot at the ground contact the walker reports.
public final class StiltLegRig {
    private StiltLegRig() {
    }

    // ik[n] = {shoulder, femur, tibia, foot} bone names; joint[n] offsets the foot pivot.
    public static void apply(GeoModel<?> model, Mob mob, StiltWalker.Client ground,
                              String[][] ik, double[][] joint, float posyDrop, float partial, float weight) {
        GeoBone root = (GeoBone) model.getAnimationProcessor().getBone("root");
        if (root == null) {
            return;
        }
        // lower the root first so the transform below sees the dropped pose
        root.setPosY(root.getPosY() - posyDrop);
        root.resetStateChanges();
        // The root drop above is kept even when this returns; without ready contacts or with no
        // weight, the legs keep their existing pose.
        if (ground == null || !ground.ready() || weight <= 0F) {
            return;
        }
        // world -> bone-local (model units)
        double[] worldToBone = StiltLegRig.invertRigid(boneMatrix(root));
        // Position and yaw are blended by partial between the two values passed to each Mth call,
        // so foot targets follow the frame time.
        double bodyX = Mth.m_14139_(partial, mob.f_19854_, mob.m_20185_());
        double bodyY = Mth.m_14139_(partial, mob.f_19855_, mob.m_20186_());
        double bodyZ = Mth.m_14139_(partial, mob.f_19856_, mob.m_20189_());
        float bodyYaw = Mth.m_14189_(partial, mob.f_20884_, mob.f_20883_) * Mth.f_14135_;
        double yawSin = -Mth.m_14031_(bodyYaw);
        double yawCos = Mth.m_14089_(bodyYaw);
        double yawInvSin = Mth.m_14089_(bodyYaw);
        double yawInvCos = Mth.m_14031_(bodyYaw);
        // the knee hangs along gravity in bone space
        double[] kneeDir = StiltLegRig.mulDir(worldToBone, 0, -1, 0);
        for (int i = 0; i < ik.length; i++) {
            GeoBone shoulder = (GeoBone) model.getAnimationProcessor().getBone(ik[i][0]);
            GeoBone femur = (GeoBone) model.getAnimationProcessor().getBone(ik[i][1]);
            GeoBone tibia = (GeoBone) model.getAnimationProcessor().getBone(ik[i][2]);
            GeoBone foot = (GeoBone) model.getAnimationProcessor().getBone(ik[i][3]);
            if (shoulder == null || femur == null || tibia == null || foot == null) {
                continue;
            }
            // Contacts are looked up by the row index i, so joint needs an entry for every ik row.
            Vec3 worldTip = ground.foot(i, mob.f_19797_, partial);
            if (worldTip == null) {
                continue;
            }
            // world -> the body's yawed frame -> bone-local
            double horizontal = worldTip.f_82479_ - bodyX;
            double vertical = worldTip.f_82480_ - bodyY;
            double forward = worldTip.f_82481_ - bodyZ;
            // The world offset is rotated by the body yaw into the body's frame, with both
            // horizontal results negated.
            double targetX = -(horizontal * yawInvSin + forward * yawInvCos);
            double targetZ = -(horizontal * yawSin + forward * yawCos);
            // Offsets are in blocks; ×16 turns them into model units before the root-to-bone
            // mapping, so a foot 0.5 blocks below the body gives vertical −8.
            double[] goalBone = StiltLegRig.apply(worldToBone, targetX * 16.0, vertical * 16.0, targetZ * 16.0);
            // the chain's current pivots
            double[] frameA = new double[]{femur.getPivotX(), femur.getPivotY(), femur.getPivotZ()};
            double[] frameB = new double[]{tibia.getPivotX(), tibia.getPivotY(), tibia.getPivotZ()};
            double[] frameC = new double[]{foot.getPivotX(), foot.getPivotY(), foot.getPivotZ()};
            // The nine returned angles are read in femur, tibia, foot order below.
            double[] angles = StiltLegIK.solve(frameA, frameB, frameC, StiltLegIK.add(frameC, joint[i]), goalBone, kneeDir);
            // The shoulder is zeroed every frame so any animated rotation on it cannot stack onto
            // the solved leg.
            shoulder.setRotX(0F);
            shoulder.setRotY(0F);
            shoulder.setRotZ(0F);
            set(femur, angles[0], angles[1], angles[2], weight);
            set(tibia, angles[3], angles[4], angles[5], weight);
            set(foot, angles[6], angles[7], angles[8], weight);
            shoulder.resetStateChanges();
        }
    }

    /**
     * Blends from the bone's current rotation toward the solved one: weight 1 replaces it, 0.5
     * lands halfway.
     */
    private static void set(GeoBone bone, double x, double y, double z, float weight) {
        bone.setRotX(Mth.m_14179_(weight, bone.getRotX(), (float) x));
        bone.setRotY(Mth.m_14179_(weight, bone.getRotY(), (float) y));
        bone.setRotZ(Mth.m_14179_(weight, bone.getRotZ(), (float) z));
        bone.resetStateChanges();
    }

    // 3x4 row-major rigid transform: the bone's rotation about its pivot plus
    // its position offset.
    static double[] boneMatrix(GeoBone bone) {
        double[] rotation = StiltLegIK.matrix(bone.getRotX(), bone.getRotY(), bone.getRotZ());
        double px = bone.getPivotX();
        double py = bone.getPivotY();
        double pz = bone.getPivotZ();
        // t = p − R·p makes the rotation turn about the pivot instead of the origin, and the
        // bone's position offset is then added in.
        double tx = px - (rotation[0] * px + rotation[1] * py + rotation[2] * pz) - bone.getPosX();
        double ty = py - (rotation[3] * px + rotation[4] * py + rotation[5] * pz) + bone.getPosY();
        double tz = pz - (rotation[6] * px + rotation[7] * py + rotation[8] * pz) + bone.getPosZ();
        return new double[]{rotation[0], rotation[1], rotation[2], tx,
                rotation[3], rotation[4], rotation[5], ty,
                rotation[6], rotation[7], rotation[8], tz};
    }

    /**
     * Transforms a point, adding r[3], r[7] and r[11] as translation.
     */
    static double[] apply(double[] r, double x, double y, double z) {
        return new double[]{r[0] * x + r[1] * y + r[2] * z + r[3],
                r[4] * x + r[5] * y + r[6] * z + r[7],
                r[8] * x + r[9] * y + r[10] * z + r[11]};
    }

    /**
     * Skips the translation column, which is why apply uses it for the knee direction: a direction
     * must not shift with the root's offset.
     */
    static double[] mulDir(double[] r, double x, double y, double z) {
        return new double[]{r[0] * x + r[1] * y + r[2] * z,
                r[4] * x + r[5] * y + r[6] * z,
                r[8] * x + r[9] * y + r[10] * z};
    }

    static double[] invertRigid(double[] r) {
        // The inverse of a rigid transform is the transposed rotation with translation −Rᵀt; this
        // holds only when the rotation block is orthonormal.
        double[] out = new double[]{r[0], r[4], r[8], 0, r[1], r[5], r[9], 0, r[2], r[6], r[10], 0};
        out[3] = -(out[0] * r[3] + out[1] * r[7] + out[2] * r[11]);
        out[7] = -(out[4] * r[3] + out[5] * r[7] + out[6] * r[11]);
        out[11] = -(out[8] * r[3] + out[9] * r[7] + out[10] * r[11]);
        return out;
    }
}
