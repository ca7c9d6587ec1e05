package com.veltera.overgrownvegetation.client;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.CoelurosauravusEntity;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Gliding pose: while airborne the body dips by
 * {@link CoelurosauravusEntity#getGlidePitch} about the X axis and rolls by
 * {@link CoelurosauravusEntity#getGlideRoll} about the Z axis, pivoting at
 * mid-height. Both angles are eased inside {@link #shown} and return to zero
 * on the ground.
 */
public class CoelurosauravusRenderer extends GeoEntityRenderer<CoelurosauravusEntity> {

    /** Per-frame ease toward the target pose (0..1); higher = snappier. */
    private static final float PITCH_EASE = 0.25F;
    /**
     * Roll eases at about half the pitch rate, so banks build and settle more slowly.
     */
    private static final float ROLL_EASE = 0.12F;

    /** Current eased [pitch, roll] per entity, weakly keyed so removed
     *  entities drop their state. */
    private final Map<CoelurosauravusEntity, float[]> shown =
            new MapMaker().weakKeys().makeMap();

    public CoelurosauravusRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CoelurosauravusModel());
        this.shadowRadius = 0.4F;
    }

    @Override
    protected void applyRotations(CoelurosauravusEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw,
                                  float partialTick, float scale) {
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick, scale);

        boolean airborne = entity.isAirborne();
        // New entities start at the level pose [0, 0].
        float[] angles = shown.computeIfAbsent(entity, e -> new float[2]);
        // Eased once per render call, not per tick, so the settling speed follows the frame rate.
        // With 0.25 toward 20 degrees from 0, the angle goes 5, then 8.75.
        angles[0] = Mth.lerp(PITCH_EASE, angles[0], airborne ? entity.getGlidePitch() : 0.0F);
        angles[1] = Mth.lerp(ROLL_EASE, angles[1], airborne ? entity.getGlideRoll() : 0.0F);
        float pitch = angles[0];
        float roll = angles[1];
        // Below 0.05 degrees on both axes, the rotation is skipped.
        if (Math.abs(pitch) < 0.05F && Math.abs(roll) < 0.05F) {
            return; // level pose needs no extra rotation
        }
        // Divide out the render scale so the pivot lands at mid-height.
        float pivotY = entity.getBbHeight() * 0.5F / scale;
        // Translating up, rotating and translating back makes both rotations pivot at mid-height
        // instead of at the feet.
        poseStack.translate(0.0F, pivotY, 0.0F);
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch)); // nose up/down
        poseStack.mulPose(Axis.ZP.rotationDegrees(roll));  // bank lean
        poseStack.translate(0.0F, -pivotY, 0.0F);
    }
}
