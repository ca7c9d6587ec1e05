/*
 * Supplies fixed resources for the Venamnes and layers procedural motion over each frame's
 * keyframed pose. After the parent animation runs, gait sway scaled by the foot planter's weight
 * nudges the hips, body, neck and tail bones; the leg chain rig and body bend rig then apply on
 * top; and last, the root bone is lowered by the entity's swim sink. Each step reads the bone
 * values left by the one before and adds to them, so the order of these calls decides the final
 * pose.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.runner.BodyBendRig;
import com.veltera.overgrownvegetation.client.runner.LegChainRig;
import com.veltera.overgrownvegetation.entity.VenamnesEntity;
import com.veltera.overgrownvegetation.entity.legs.FootPlanter;
import com.veltera.overgrownvegetation.entity.runner.GaitSway;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class VenamnesModel extends GeoModel<VenamnesEntity> {
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/venamnes.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/venamnes.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/venamnes.animation.json");

    // Procedural leg chains and neck/tail bend.
    private final LegChainRig legs = new LegChainRig(
            new String[][]{{"thigh_l", "shin_l", "tars_l", "foot_l"}, {"thigh_r", "shin_r", "tars_r","foot_r"}},
            new String[]{"root", "hips"},
            2.5,
            new double[]{60, 20, 75, 75},
            new double[]{1.5, 2.0, 1.0, 0.8}, true);
    private final BodyBendRig bend = new BodyBendRig(
            new String[]{"neck0", "neck1", "neck2", "head"},
            new String[]{"j_neck0", "j_neck1", "j_neck2", "j_head"},
            new String[]{"tail0", "tail1", "tail2", "tail3"},
            new String[]{null, null, null, "j_tail3"});

    @Override
    public ResourceLocation getModelResource(VenamnesEntity e) { return MODEL; }
    @Override
    public ResourceLocation getTextureResource(VenamnesEntity e) { return TEXTURE; }
    @Override
    public ResourceLocation getAnimationResource(VenamnesEntity e) { return ANIMATION; }

    @Override
    public void setCustomAnimations(VenamnesEntity entity, long instanceId, AnimationState<VenamnesEntity> state) {
        super.setCustomAnimations(entity, instanceId, state);
        float pt = state.getPartialTick();
        /// Gait sway first, then the rigs on top of it
        applySway(entity, pt);
        legs.apply(this, entity, pt);
        bend.apply(this, entity, pt);
        /// Last: lower the whole body while swimming
        float sink = entity.swimSink(pt);
        // The root bone is only looked up when sink is above 0.001, so a surfaced Venamnes skips
        // the lookup.
        GeoBone root = sink > 0.001F
                ? (GeoBone) this.getAnimationProcessor().getBone("root") : null;
        if (root != null) {
            // 7.68 model units per unit of sink: a sink of 0.5 lowers the root by 3.84.
            root.setPosY(root.getPosY() - 7.68F * sink);
            root.resetStateChanges();
        }
    }

    /// Neck and tail chains that carry the gait sway.
    private static final String[] FRONT = {"neck0", "neck1", "neck2", "head"};
    private static final String[] TAIL = {"tail0", "tail1", "tail2", "tail3"};

    private void applySway(VenamnesEntity entity, float pt) {
        // Sway is scaled by the foot planter's weight and skipped while it is not ready.
        FootPlanter planter = entity.footPlanter();
        // With no planter, or one not yet ready, no bone is changed.
        if (planter == null || !planter.ready()) { return; }
        float o = planter.weight(pt);
        if (o <= 0.001F) { return; }
        GaitSway sway = entity.sway();
        // Sway channels are read as degrees; at weight 0.5, a channel value of 10 becomes about
        // 0.087 radians.
        float deg = (float) (Math.PI / 180) * o; // degrees to radians, scaled by the planter weight
        // Vertical sway converted from blocks to model pixels at the 2.5 scale.
        GeoBone hips = (GeoBone) this.getAnimationProcessor().getBone("hips");
        if (hips != null) {
            // Channel 0 is vertical: 0.1 blocks becomes 0.1 * 16 / 2.5 = 0.64 units, then times
            // the weight; channels 1 and 2 add yaw and a negated roll.
            hips.setPosY(hips.getPosY() + (float) (sway.get(0, pt) * 16.0 / 2.5) * o);
            hips.setRotY(hips.getRotY() + (float) sway.get(1, pt) * deg);
            hips.setRotZ(hips.getRotZ() - (float) sway.get(2, pt) * deg);
            hips.resetStateChanges();
        }
        
        add("body", (float) sway.get(3, pt) * deg, 0.0F);
        // Channel 5 yaw is split evenly over the four front bones, so neck and head together turn
        // by the full amount.
        float pick = (float) sway.get(5, pt) * deg / FRONT.length;
        for (int i = 0; i < FRONT.length; i++) {
            add(FRONT[i], i == 0 ? (float) sway.get(4, pt) * deg : 0.0F, pick); // only the first neck bone pitches
        }
        for (int i = 0; i < TAIL.length; i++) {
            // Only tail0 and tail2 dip, from channels 10 and 11, negated into X rotation; each
            // tail bone yaws from its own channel, 6 through 9.
            float dip = i == 0 ? (float) sway.get(10, pt) : i == 2 ? (float) sway.get(11, pt) : 0.0F;
            add(TAIL[i], -dip * deg, (float) sway.get(6 + i, pt) * deg);
        }
    }
    
    /// Adds rotation on top of the bone's current pose.
    private void add(String bone, float rx, float ry) {
        // A bone missing from the model is skipped, so the rest of the pose still applies.
        GeoBone b = (GeoBone) this.getAnimationProcessor().getBone(bone);
        if (b == null) { return; }
        b.setRotX(b.getRotX() + rx);
        b.setRotY(b.getRotY() + ry);
        b.resetStateChanges();
    }
}
