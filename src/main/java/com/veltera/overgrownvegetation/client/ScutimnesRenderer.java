package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.entity.ScutimnesEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * スクティムネスのレンダラー。モデルの原点が体の後ろにあるので、回したあとで前へずらす
 * (遠くの群れの絵 {@code HordeSprites} も同じだけずらす)。
 */
public class ScutimnesRenderer extends GeoEntityRenderer<ScutimnesEntity> {

    /** 回した後に前へずらす量(ブロック)。 */
    static final float SHIFT_Z = 0.875F;

    public ScutimnesRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ScutimnesModel());
        // About half the body width (1.03 blocks).
        this.shadowRadius = 0.55F;
    }

    @Override
    protected void applyRotations(ScutimnesEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick);
        // Applied after the rotation, so the shift follows the body's facing.
        poseStack.m_252880_(0.0F, 0.0F, SHIFT_Z);
    }
}
