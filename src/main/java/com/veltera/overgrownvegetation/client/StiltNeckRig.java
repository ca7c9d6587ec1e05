package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.stilt.StiltNeck;

import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

// Poses the stilt's neck segments and head bones from a StiltNeck pose.
public final class StiltNeckRig {
    private StiltNeckRig() {
    }

    /**
     * The feedback tilt applies even when pose is null or weight is 0. The segments and the head
     * are posed only when both are present.
     */
    public static void apply(GeoModel<?> model, StiltNeck.Shape shape, String rotPivot, String[] segment, String head,
                              StiltNeck.Pose pose, float weight, double feedback) {
        GeoBone pivot = (GeoBone) model.getAnimationProcessor().getBone(rotPivot);
        // Feedback is in degrees; the pivot tilt subtracts from its current rotation rather than
        // replacing it.
        if (pivot != null && Math.abs(feedback) > 0.001) {
            // tilt the pivot bone back by the feedback angle (degrees)
            pivot.setRotX(pivot.getRotX() - (float) Math.toRadians(feedback));
            pivot.resetStateChanges();
        }
        if (pose == null || weight <= 0F) {
            return;
        }
        // Every segment receives the same rotation.
        double[] segmentEuler = pose.qEuler();
        // every segment after the first is pulled in as the neck shortens
        float kinkY = (float) (-shape.telescope() * (1.0 - pose.s()));
        for (int i = 0; i < segment.length; i++) {
            GeoBone bone = (GeoBone) model.getAnimationProcessor().getBone(segment[i]);
            if (bone == null) {
                continue;
            }
            bone.setRotX(Mth.m_14179_(weight, bone.getRotX(), (float) segmentEuler[0]));
            bone.setRotY(Mth.m_14179_(weight, bone.getRotY(), (float) segmentEuler[1]));
            bone.setRotZ(Mth.m_14179_(weight, bone.getRotZ(), (float) segmentEuler[2]));
            // The first segment keeps its Y position. Example: telescope 2 and s 0.75 give kinkY
            // -0.5; s 1 gives 0.
            if (i > 0) {
                bone.setPosY(Mth.m_14179_(weight, bone.getPosY(), kinkY));
            }
            bone.resetStateChanges();
        }
        // The head takes its own rotation from the pose and is skipped if the bone is missing.
        GeoBone headBone = (GeoBone) model.getAnimationProcessor().getBone(head);
        if (headBone != null) {
            double[] headEuler = pose.headEuler();
            headBone.setRotX(Mth.m_14179_(weight, headBone.getRotX(), (float) headEuler[0]));
            headBone.setRotY(Mth.m_14179_(weight, headBone.getRotY(), (float) headEuler[1]));
            headBone.setRotZ(Mth.m_14179_(weight, headBone.getRotZ(), (float) headEuler[2]));
            headBone.resetStateChanges();
        }
    }
}
