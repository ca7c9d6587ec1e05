/*
 * Points GeckoLib at the stilt creature's fixed model, texture and animation files, then poses
 * bones by code on top of the keyframed animation each frame. After the superclass hook, it hides
 * the dew bones. It then gives the four leg chains and their tip offsets, with the client-side
 * foot positions, to StiltLegRig. Last, it gives the neck chain and a gaze pose to StiltNeckRig.
 * One alive factor, 0 or 1, scales the leg rig and the gaze weight and lean, so a dead entity gets
 * no gaze posing.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.StiltPhyllosensEntity;
import com.veltera.overgrownvegetation.entity.StiltPhyllosensGaze;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class StiltPhyllosensModel extends GeoModel<StiltPhyllosensEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/phyllosens_stilt.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/phyllosens_stilt.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/phyllosens_stilt.animation.json");

    @Override
    public ResourceLocation getModelResource(StiltPhyllosensEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(StiltPhyllosensEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(StiltPhyllosensEntity animatable) {
        return ANIMATION;
    }

    /** [coxa, femur, tibia, tarsus] から順に。 */
    static final String[][] LEGS = {
            {"leg_fl_coxa", "leg_fl_femur", "leg_fl_tibia", "leg_fl_tarsus"},
            {"leg_fr_coxa", "leg_fr_femur", "leg_fr_tibia", "leg_fr_tarsus"},
            {"leg_bl_coxa", "leg_bl_femur", "leg_bl_tibia", "leg_bl_tarsus"},
            {"leg_br_coxa", "leg_br_femur", "leg_br_tibia", "leg_br_tarsus"},
    };
    /** tarsus ボーンから見た脚の末端。 */
    static final double[][] TIPS = {
            {-1, -8, -1},
            { 1, -8, -1},
            {-1, -8,  1},
            { 1, -8,  1},
    };
    /** 常に隠しておく雫のボーン。 */
    static final String[] DEW = {"tendril_1_dew", "tendril_2_dew", "tendril_3_dew", "tendril_4_dew"};

    @Override
    public void setCustomAnimations(StiltPhyllosensEntity entity, long instanceId, AnimationState<StiltPhyllosensEntity> animationState) {
        super.setCustomAnimations(entity, instanceId, animationState);
        // 雫のボーンは毎フレーム隠す。
        for (String dew : DEW) {
            // getBone can return null when the geo file has no bone of that name, so a missing dew
            // bone is skipped instead of throwing.
            GeoBone bone = (GeoBone) getAnimationProcessor().getBone(dew);
            if (bone != null) {
                bone.setHidden(true);
            }
        }
        // alive is 0 when entity.m_21224_() is true and 1 otherwise. It is used only as a
        // multiplier, so zero flattens every weighted term it feeds.
        float alive = entity.m_21224_() ? 0f : 1f;
        // Rows of LEGS and TIPS line up by index, so row 0 of each describes the same leg; 92.0F,
        // the partial tick and alive are passed through unchanged.
        StiltLegRig.apply(this, entity, entity.clientFeet(), LEGS, TIPS,
                92.0F, animationState.getPartialTick(), alive);

        float pt = animationState.getPartialTick();
        StiltPhyllosensGaze gaze = entity.gaze();
        // Example: a gaze weight of 0.8 gives w = 0.8 while alive and 0 once alive is 0, and w = 0
        // also stops gaze.pose from being computed below.
        float w = gaze.weight(pt) * alive;
        // Each coordinate is blended by pt between the entity's two stored values for it, so the
        // eye point moves smoothly between ticks.
        Vec3 eye = new Vec3(
                Mth.m_14139_(pt, entity.f_19854_, entity.m_20185_()),
                Mth.m_14139_(pt, entity.f_19855_, entity.m_20186_()),
                Mth.m_14139_(pt, entity.f_19856_, entity.m_20189_()));
        // Body yaw is blended the same way with its own helper and is passed to gaze.pose with the
        // eye point.
        float bodyYaw = Mth.m_14189_(pt, entity.f_20884_, entity.f_20883_);
        // 死んでいれば重みが 0 になり、注視の姿勢は渡さない。
        StiltNeckRig.apply(this, gaze.shape, "body", NECK,
                "head", w > 0f ? gaze.pose(eye, bodyYaw, pt) : null, w, gaze.lean(pt) * alive);
    }

    /** 首のボーンの順。 */
    static final String[] NECK = {"neck_1", "neck_2", "neck_3", "neck_4"};
}
