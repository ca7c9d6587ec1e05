package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.entity.PhalangiotarbusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class PhalangiotarbusRenderer extends GeoEntityRenderer<PhalangiotarbusEntity> {
    public PhalangiotarbusRenderer(EntityRendererProvider.Context context) {
        super(context, new PhalangiotarbusModel());
        // Shadow radius 0.9, the widest among these renderers.
        this.shadowRadius = 0.9F;
    }

    @Override
    protected void applyRotations(PhalangiotarbusEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // super runs first, so the base facing is already applied and the flip and pitch below act
        // in the entity's local axes.
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
        /// hang inverted from a ceiling, faded by the ceiling amount
        final float ceilingAmount = animatable.getCeilingAmount(partialTick);
        // Below 0.001 the transforms are skipped entirely, so a faded-out flip costs nothing.
        if (ceilingAmount > 0.001F) {
            /// lift by the bounding box height so the flipped body hangs where it clings
            poseStack.translate(0, animatable.getBbHeight() / nativeScale * ceilingAmount, 0);
            // The rotation reaches 180 degrees only at a ceiling amount of 1. Halfway through, the
            // body is on its side.
            poseStack.mulPose(Axis.ZP.rotationDegrees(180 * ceilingAmount));
        }
        /// tip toward vertical on a climb: pitch the body around its bounding box mid height,
        /// faded by the climb amount. Applied after the base facing so the local axes are known
        final float climbAmount = animatable.getClimbAmount(partialTick);
        if (climbAmount > 0.001F) {
            /// shift along local -Z by about half the bounding box width
            final float shift = (animatable.getBbWidth() * 0.5F - 0.1F) * climbAmount / nativeScale;
            if (shift > 0) poseStack.translate(0, 0, -shift);
            final float halfHeightPx = animatable.getBbHeight() * 0.5F / nativeScale;
            // Up to mid height, pitch, then back down, so the pitch turns about the box centre
            // instead of the feet.
            poseStack.translate(0, halfHeightPx, 0);
            poseStack.mulPose(Axis.XP.rotationDegrees(90 * climbAmount));
            poseStack.translate(0, -halfHeightPx, 0);
        }
    }
}
