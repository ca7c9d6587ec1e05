/*
 * Draws spine projectiles at 1.8 times model size with no shadow. Each one is turned to point
 * along its current velocity, in place of the default yaw-based rotation.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.entity.AcumnesSpine;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AcumnesSpineRenderer extends GeoEntityRenderer<AcumnesSpine> {

    /**
     * The direction the model's tip is taken to face before rotation; rotationTo maps it onto the
     * direction of flight.
     */
    private static final Vector3f FORWARD = new Vector3f(0, 0, -1);

    public AcumnesSpineRenderer(EntityRendererProvider.Context context) {
        super(context, new AcumnesSpineModel());
        this.withScale(1.8f);
        this.shadowRadius = 0f;
    }

    @Override
    protected void applyRotations(AcumnesSpine entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        Vec3 velocity = entity.getDeltaMovement();
        // Below a squared speed of 1.0E-6 (a speed of 0.001) normalizing is not reliable, so a
        // nearly still spine keeps its unrotated pose.
        if (velocity.lengthSqr() < 1.0E-6) return;
        Vector3f direction = new Vector3f((float) velocity.x, (float) velocity.y, (float) velocity.z).normalize();
        // Shortest-arc rotation: velocity (0, 0, 1) is opposite to FORWARD and gives a half-turn.
        Quaternionf rotation = new Quaternionf().rotationTo(FORWARD, direction);
        poseStack.mulPose(rotation);
    }
}
