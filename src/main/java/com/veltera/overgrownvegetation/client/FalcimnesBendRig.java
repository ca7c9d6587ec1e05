/*
 * Turns the eight angles that entity.bend() writes into the shared ANGLES buffer for the partial
 * tick into extra Y rotations on named bones. The angles are treated as cumulative along each
 * chain, so each bone gets the difference from the angle before it. The neck-to-head chain turns
 * in one direction, and the bone21 chain with bone33 and the two wings turns in the other. bone21
 * is also moved so that it turns about a joint at z = BONE21_JOINT_Z.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.FalcimnesEntity;

import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * ファルシムネスの体をモデル上で曲げる。角度(度)は entity.bend() から受け取り、
 * 首・胴・頭の列と bone21 以降の列のボーンにY回転として足す。
 */
public final class FalcimnesBendRig {

    private FalcimnesBendRig() {}

    static final float LEFT = 1.0F;

    /** wing/wing2 は bone22 の角度のこの割合だけ振る。 */
    static final float WING_SHARE = 0.6F;

    /** 開発用の表示切り替え。 */
    private static final boolean DEV = Boolean.getBoolean("ov.devbridge");

    /**
     * Slots 0 to 3 hold the neck chain and slots 4 to 7 hold the bone21 chain.
     */
    private static final float[] ANGLES = new float[8]; /* bend().angles() の受け取り先(毎回の確保を避ける) */

    /** bone21 を回す関節の z 座標。 */
    static final float BONE21_JOINT_Z = 5.25F;

    public static void apply(GeoModel<FalcimnesEntity> model, FalcimnesEntity entity, AnimationState<FalcimnesEntity> state) {
        // Skips all work unless the body is bent now or was bent before.
        if (!entity.bend().bent() && !entity.bend().wasBent()) return;
        entity.bend().angles(state.getPartialTick(), ANGLES);
        float n1 = ANGLES[0], n2 = ANGLES[1], b3 = ANGLES[2], b31 = ANGLES[3];
        // bone と bone2 で n1 から n2 までの角を分け合う
        float mix = Mth.m_14179_(0.7331119F, n1, n2);
        yaw(model, "neck", n1, true);
        yaw(model, "bone", mix - n1, true);
        yaw(model, "bone2", n2 - mix, true);
        yaw(model, "bone3", b3 - n2, true);
        yaw(model, "head", b31 - b3, true);

        float b21 = ANGLES[4], b22 = ANGLES[5], b23 = ANGLES[6], b24 = ANGLES[7];
        yaw(model, "bone21", b21, false);
        // When DEV is off, name is "", so the pivot shift always runs.
        String name = DEV && entity.m_8077_() ? entity.m_7770_().getString() : "";
        // bone21 は関節の位置で回るよう位置をずらす(開発用の名前 bendtest_old ではずらさない)
        if (!name.equals("bendtest_old")) {
            shiftPivot(model, "bone21", b21, BONE21_JOINT_Z);
        }
        // 開発用: 名前が bendtest で始まるときは翼を隠す
        if (DEV) {
            for (String wing : new String[]{"wing", "wing2"}) {
                GeoBone bone = (GeoBone) model.getAnimationProcessor().getBone(wing);
                if (bone != null) bone.setHidden(name.startsWith("bendtest"));
            }
        }
        yaw(model, "bone22", b22 - b21, false);
        yaw(model, "bone23", b23 - b22, false);
        yaw(model, "bone24", b24 - b23, false);
        // bone33 takes the same step as bone24, both measured from b23.
        yaw(model, "bone33", b24 - b23, false);
        // The wings take a share of the absolute b22 angle rather than a difference; for example,
        // b22 = 20 gives 12 degrees on each wing.
        yaw(model, "wing", b22 * WING_SHARE, false);
        yaw(model, "wing2", b22 * WING_SHARE, false);
    }

    /** ボーンを z=pivotZ の関節の回りに ang(度)回したときの位置のずれを、ボーンの位置に足す。 */
    private static void shiftPivot(GeoModel<FalcimnesEntity> model, String boneName, float ang, float pivotZ) {
        if (ang == 0) return;
        GeoBone bone = (GeoBone) model.getAnimationProcessor().getBone(boneName);
        if (bone == null) return;
        // Example: with ang = 90, a bone pivot z of 9.25 and joint z 5.25, j = 4, dx = 4·sin(−π/2)
        // = −4 and dz = 4·(0 − 1) = −4, so PosX rises by 4 and PosZ falls by 4.
        float rad = -1.0F * ang * Mth.DEG_TO_RAD;
        float j = bone.getPivotZ() - pivotZ;
        float dx = j * Mth.m_14031_(rad);
        float dz = j * (Mth.m_14089_(rad) - 1.0F);
        bone.setPosX(bone.getPosX() - dx);
        bone.setPosZ(bone.getPosZ() + dz);
        bone.resetStateChanges();
    }

    /** ボーンのY回転に ang(度)を足す。ccw が false なら向きを反転する。ボーンが無ければ何もしない。 */
    private static void yaw(GeoModel<FalcimnesEntity> model, String boneName, float ang, boolean ccw) {
        if (ang == 0) return;
        GeoBone bone = (GeoBone) model.getAnimationProcessor().getBone(boneName);
        if (bone == null) return;
        float sign = ccw ? 1.0F : -1.0F;
        // Adds to the rotation the bone already has, so the bend is layered on top of the
        // animation instead of replacing it.
        bone.setRotY(bone.getRotY() + sign * ang * Mth.DEG_TO_RAD); // deg2rad
        bone.resetStateChanges();
    }
}
