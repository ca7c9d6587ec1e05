/*
 * Draws the Velophyll bomb entity as a spinning, tumbling SiegeBombModel scaled by the entity's
 * size. The model is baked once in the constructor, and each frame builds rotations from f_19797_
 * plus the partial tick before the normal entity rendering runs on the restored pose.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.VelophyllBombEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class VelophyllBombRenderer extends EntityRenderer<VelophyllBombEntity> {

    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/siege_bomb.png");
    private static final float SCALE = 0.55F;

    private final SiegeBombModel model;

    public VelophyllBombRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SiegeBombModel(context.bakeLayer(OvergrownVegetationModelLayers.SIEGE_BOMB));
        // Shadow radius in blocks.
        this.shadowRadius = 0.35F;
    }

    @Override
    public ResourceLocation getTextureLocation(VelophyllBombEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(VelophyllBombEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Adding partialTick keeps the spin smooth between ticks.
        float time = entity.f_19797_ + partialTick;
        poseStack.pushPose();
        // Yaw grows 6 degrees per tick from the entity's spinSeed, so bombs with different seeds
        // start at different angles; at time 30 that is seed + 180 degrees.
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.spinSeed() + time * 6.0F));
        // Pitch grows 2.5 degrees per tick, so at time 30 the bomb has tumbled 75 degrees.
        poseStack.mulPose(Axis.XP.rotationDegrees(time * 2.5F));
        float scale = SCALE * entity.size();
        // Size 2 gives 0.55 * 2 = 1.1. Negating X and Y flips the model on those two axes while Z
        // keeps its direction.
        poseStack.scale(-scale, -scale, scale);
        // The no-cull type draws both sides of each face.
        VertexConsumer vertices = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        this.model.render(poseStack, vertices, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Popping before super.render keeps the spin and scale off anything the base renderer
        // draws.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
