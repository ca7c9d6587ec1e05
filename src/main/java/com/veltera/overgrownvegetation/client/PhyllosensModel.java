/*
 * GeckoLib model for Phyllosens, with fixed resources and per-frame bone overrides.
 * setCustomAnimations hides stump bones named by the broken mask and the core bone in some states.
 * For a living entity it then blends the neck and head toward two procedural poses: first a watch
 * pose from lockWeight and lockYaw, then a peek pose from the watch's clientPose. Each blend ends
 * with aimHead, which points the head at the look target expressed in the tower's model frame.
 * Because the peek blend runs second, it starts from whatever the lock blend left.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.PhyllosensEntity;
import com.veltera.overgrownvegetation.entity.PhyllosensWatch;
import com.veltera.overgrownvegetation.entity.tower.TowerNeck;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class PhyllosensModel extends GeoModel<PhyllosensEntity> {

    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/phyllosens.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/phyllosens.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/phyllosens.animation.json");

    /** 根元から先端へ */
    static final String[] NECK = {
            "neck_1", "neck_2", "neck_3", "neck_4", "neck_5",
            "neck_6", "neck_7", "neck_8", "neck_9", "neck_10"
    };

    /**
     * Index i here matches bit i of clientBrokenMask.
     */
    static final String[] STUMPS = { "stump_f1", "stump_f2", "stump_f3", "stump_f4" };

    @Override
    public ResourceLocation getModelResource(PhyllosensEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(PhyllosensEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(PhyllosensEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(PhyllosensEntity entity, long instanceId, AnimationState<PhyllosensEntity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);

        float partialTick = animationState.getPartialTick();

        // 千切れた茎の切り株を隠す
        int broken = entity.clientBrokenMask();
        for (int i = 0; i < STUMPS.length; i++) {
            GeoBone stump = (GeoBone) getAnimationProcessor().getBone(STUMPS[i]);
            if (stump != null) {
                // Example: mask 0b0101 hides stump_f1 and stump_f3 and shows the other two.
                stump.setHidden((broken & (1 << i)) != 0);
            }
        }

        // A dying entity is treated as DEAD whatever state() reports, which hides the core.
        PhyllosensWatch.State state = entity.m_21224_() ? PhyllosensWatch.State.DEAD : entity.state();

        GeoBone core = (GeoBone) getAnimationProcessor().getBone("core");
        if (core != null) {
            core.setHidden(switch (state) {
                case CLOSED, COLLAPSE, STUN, RISE, DEAD -> true;
                default -> false;
            });
        }

        // Dead entities keep only the visibility changes; no neck or head posing is done.
        if (entity.m_21224_()) {
            return;
        }

        Vec3 at = entity.m_20182_();
        float bodyYaw = entity.m_146908_();

        // 注視点をモデルの座標へ移す
        double[] towerFile = TowerNeck.toFile(at.m_82549_(entity.lookOffset()), at, bodyYaw);

        float lock = entity.lockWeight(partialTick);
        // With lock at 0 the keyframed neck is left untouched.
        if (lock > 0F) {
            float watchYaw = entity.lockYaw(partialTick);
            // neck_3〜neck_8 の6本でヨーを分け合う
            for (int i = 2; i <= 7; i++) {
                GeoBone bone = bone(NECK[i]);
                if (bone == null) {
                    continue;
                }
                // Each of the six bones gets a sixth of the yaw, so 60 degrees gives 10 degrees
                // per bone. The value is negated, converted to radians and blended by lock; at 0.5
                // it lands halfway between the animated value and the target.
                bone.setRotY(Mth.m_14179_(lock, bone.getRotY(), (float) -Math.toRadians(watchYaw / 6.0)));
                bone.resetStateChanges();
            }
            aimHead(TowerNeck.of(TowerNeck.PHYLLOSENS, TowerNeck.WATCH, watchYaw), towerFile, lock);
        }

        float peek = entity.peekWeight(partialTick);
        TowerNeck.Pose pose = entity.watch().clientPose();
        // Without peek weight or a client pose, the lock result (if any) is final.
        if (peek <= 0F || pose == null) {
            return;
        }
        // All ten segments get their own bend on X. Only neck_1 (i == 0) takes the pose yaw, the
        // rest are pushed toward 0 on Y, and Z is pulled toward 0, all weighted by peek.
        for (int i = 0; i < NECK.length; i++) {
            GeoBone bone = bone(NECK[i]);
            if (bone == null) {
                continue;
            }
            // 曲げは各節に配り、ヨーは neck_1 だけに掛ける
            bone.setRotX(Mth.m_14179_(peek, bone.getRotX(), (float) -Math.toRadians(pose.bend(i))));
            bone.setRotY(Mth.m_14179_(peek, bone.getRotY(), i == 0 ? (float) -Math.toRadians(pose.yaw()) : 0F));
            bone.setRotZ(Mth.m_14179_(peek, bone.getRotZ(), 0F));
            bone.resetStateChanges();
        }
        aimHead(pose, towerFile, peek);
    }

    /**
     * Returns null when the model has no bone by that name; callers skip it.
     */
    private GeoBone bone(String name) {
        return (GeoBone) getAnimationProcessor().getBone(name);
    }

    /**
     * Finds the neck tip from the pose, takes the vector from the tip to the target, and has
     * TowerNeck.headRotation turn it into X and Y angles in degrees. These are negated, converted
     * and blended by weight, with Z pulled toward 0.
     */
    private void aimHead(TowerNeck.Pose pose, double[] towerFile, float weight) {
        GeoBone head = bone("head");
        if (head == null) {
            return;
        }
        double[] tipFile = TowerNeck.planeToFile(
                TowerNeck.PHYLLOSENS, pose.tipR(), pose.tipY(), pose.yaw());
        double[] diff = {
                towerFile[0] - tipFile[0],
                towerFile[1] - tipFile[1],
                towerFile[2] - tipFile[2]
        };
        double[] rots = TowerNeck.headRotation(pose, diff);
        head.setRotX(Mth.m_14179_(weight, head.getRotX(), (float) -Math.toRadians(rots[0])));
        head.setRotY(Mth.m_14179_(weight, head.getRotY(), (float) -Math.toRadians(rots[1])));
        head.setRotZ(Mth.m_14179_(weight, head.getRotZ(), 0F));
        head.resetStateChanges();
    }
}
