/*
 * Supplies the Clipeimnes entity's GeckoLib model, texture and animation files, then adds
 * procedural motion on top of the animation each frame. The three resource getters return the same
 * constants for every entity. `setCustomAnimations` passes one partial tick to two rigs held per
 * model instance: the leg rig runs first, then the body-bend rig.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.runner.BodyBendRig;
import com.veltera.overgrownvegetation.client.runner.SprawlLegRig;
import com.veltera.overgrownvegetation.entity.ClipeimnesEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class ClipeimnesModel extends GeoModel<ClipeimnesEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/clipeimnes.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/clipeimnes.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/clipeimnes.animation.json");

    // Four sprawled legs: per side a middle and a back leg, each leg > shin > foot,
    // hung off the thorax (middle) or the abdomen (back).
    private final SprawlLegRig legs = new SprawlLegRig(
            new String[][]{
                    {"leg_m_l", "shin_m_l", "foot_m_l"},
                    {"leg_m_r", "shin_m_r", "foot_m_r"},
                    {"leg_b_l", "shin_b_l", "foot_b_l"},
                    {"leg_b_r", "shin_b_r", "foot_b_r"}},
            new String[][]{
                    {"root", "thorax"}, {"root", "thorax"},
                    {"root", "abdomen"}, {"root", "abdomen"}},
            "root", 2.0,
            new double[]{55, 45, 60, 30}, new double[]{1.0, 1.5, 1.0, 2.0});

    // Neck and head in front, a four-segment tail behind.
    private final BodyBendRig bend = new BodyBendRig(
            new String[]{"neck", "head", null, null},
            new String[]{null, null, null, null},
            new String[]{"tail1", "tail2", "tail3", "tail4"},
            new String[]{null, null, null, null});

    /**
     * Every getter ignores the entity and returns a shared constant, so all Clipeimnes use one
     * geo, texture and animation file.
     */
    @Override public ResourceLocation getModelResource(ClipeimnesEntity animatable) { return MODEL; }
    @Override public ResourceLocation getTextureResource(ClipeimnesEntity animatable) { return TEXTURE; }
    @Override public ResourceLocation getAnimationResource(ClipeimnesEntity animatable) { return ANIMATION; }

    @Override
    public void setCustomAnimations(ClipeimnesEntity animatable, long instanceId,
                                    AnimationState<ClipeimnesEntity> animationState) {
        // The base hook runs before either rig, so the rigs act on whatever it has set.
        super.setCustomAnimations(animatable, instanceId, animationState);
        // The same partial tick goes to both rigs.
        float pt = animationState.getPartialTick();
        // Legs are applied before the bend, so the bend rig sees bones the leg rig has already
        // touched.
        legs.apply(this, animatable, pt);
        bend.apply(this, animatable, pt);
    }
}
