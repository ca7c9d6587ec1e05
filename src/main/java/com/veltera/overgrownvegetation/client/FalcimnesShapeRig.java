package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.FalcimnesEntity;
import com.veltera.overgrownvegetation.entity.FalcimnesPartTrack;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * The two shapes a Falcimnes takes for tight spots, synced from the server as squeeze and duck
 * (0..1). Squeezing through a narrow gap folds the arms in: the part table's
 * {@code squeezeArms} rotations, stepped by the squeeze, are added to the named arm bones. Ducking
 * under a wall ahead lowers the body and bends the neck down.
 */
public final class FalcimnesShapeRig {
    private FalcimnesShapeRig() {}

    /** How far full duck lowers the body, model pixels. */
    static final float DUCK_DROP = 4.0f;

    /** How far full duck bends the neck down, degrees. */
    static final float DUCK_NECK = 25.0f;

    public static void apply(GeoModel<FalcimnesEntity> model, FalcimnesEntity entity, AnimationState<FalcimnesEntity> state) {
        float partialTick = state.getPartialTick();
        float squeeze = entity.squeeze(partialTick);
        float duck = entity.duck(partialTick);
        if (squeeze > 0f) squeezeArms(model, squeeze);
        if (duck > 0f) {
            GeoBone body = (GeoBone) model.getAnimationProcessor().getBone("body");
            if (body != null) {
                body.setPosY(body.getPosY() - DUCK_DROP * duck);
                body.resetStateChanges();
            }
            GeoBone neck = (GeoBone) model.getAnimationProcessor().getBone("neck");
            if (neck != null) {
                // A positive X rotation turns the front down.
                neck.setRotX(neck.getRotX() + DUCK_NECK * Mth.DEG_TO_RAD * duck);
                neck.resetStateChanges();
            }
        }
    }

    /** Adds the table's arm rotations (one x, y, z, w quaternion per bone) for this squeeze. */
    private static void squeezeArms(GeoModel<FalcimnesEntity> model, float squeeze) {
        FalcimnesPartTrack track = FalcimnesPartTrack.get();
        String[] bones = track.squeezeArmBones;
        if (bones == null) return;
        float[] quats = new float[bones.length * 4];
        if (!track.squeezeArms(squeeze, quats)) return;
        Quaternionf q = new Quaternionf();
        Vector3f euler = new Vector3f();
        for (int i = 0; i < bones.length; i++) {
            GeoBone bone = (GeoBone) model.getAnimationProcessor().getBone(bones[i]);
            if (bone == null) continue;
            q.set(quats[i * 4], quats[i * 4 + 1], quats[i * 4 + 2], quats[i * 4 + 3]);
            // Blended keys are no longer unit length; an all-zero key means no turn.
            if (q.lengthSquared() < 1.0e-8f) continue;
            q.normalize().getEulerAnglesZYX(euler);
            bone.setRotX(bone.getRotX() + euler.x);
            bone.setRotY(bone.getRotY() + euler.y);
            bone.setRotZ(bone.getRotZ() + euler.z);
            bone.resetStateChanges();
        }
    }
}
