/*
 * Renders the siege bomb entity as a baked SiegeBombModel that tumbles continuously, sized by
 * siegeBombScale, which is read from config on every frame. The constructor bakes the model layer
 * once. render rotates and scales a pushed pose, draws with a cutout no-cull texture, pops the
 * pose, then hands off to the base renderer.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.SiegeBombEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class SiegeBombRenderer extends EntityRenderer<SiegeBombEntity> {
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/siege_bomb.png");
    private final SiegeBombModel model;

    public SiegeBombRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SiegeBombModel(context.bakeLayer(OvergrownVegetationModelLayers.SIEGE_BOMB));
        this.shadowRadius = 0.6F;
    }

    @Override
    public ResourceLocation getTextureLocation(SiegeBombEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(SiegeBombEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        float scale = OvergrownVegetationConfig.COMMON.siegeBombScale.get().floatValue();
        // age is the entity's f_19797_ value plus partialTick, so the rotation advances smoothly
        // between ticks.
        float age = entity.f_19797_ + partialTick;
        poseStack.pushPose();
        // spinSeed offsets the starting yaw, so bombs with different seeds do not turn in step;
        // yaw turns 4 degrees and pitch 1.5 degrees per unit of age.
        poseStack.mulPose(Axis.YP.rotationDegrees(entity.spinSeed() + age * 4.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(age * 1.5F));
        // The negative X and Y factors mirror the model on those axes while keeping its size at
        // scale.
        poseStack.scale(-scale, -scale, scale);
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        model.render(poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        poseStack.popPose();
        // This call comes after popPose, so the base rendering uses the entity's unrotated,
        // unscaled pose.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
