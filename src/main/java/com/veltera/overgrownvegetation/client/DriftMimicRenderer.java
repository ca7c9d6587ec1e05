/*
 * Draws the drift mimic through GeckoLib with DriftMimicModel, with no shadow and an added
 * glow-mask layer whose brightness comes from DriftMimicEntity::glow. The rotation hook calls
 * PortRenderScale.of, lets the parent apply its rotations, and then translates the pose by
 * SUBMERGE on Y and 0.875 on Z. The death hook returns zero.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.veltera.overgrownvegetation.drift.DriftMimicEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * 漂いのレンダラー。発光マスクの層を重ねる。
 */
public class DriftMimicRenderer extends GeoEntityRenderer<DriftMimicEntity> {

    /** 描くときに下げる深さ。 */
    static final float SUBMERGE = 0.2F;

    public DriftMimicRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DriftMimicModel());
        this.f_114477_ = 0.0F; // 影なし
        // 発光マスクの層(明るさはエンティティの glow から)
        this.addRenderLayer(new MaskGlowLayer<>(this,
                MaskGlowLayer.mask("drift_mimic_glowmask"), DriftMimicEntity::glow));
    }

    /** 通常の回転の後に位置をずらす。 */
    @Override
    protected void applyRotations(DriftMimicEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        PortRenderScale.of(entity);
        super.applyRotations(entity, poseStack, ageInTicks, rotationYaw, partialTick);
        // The translation runs after the parent rotations, so the offset lies in the rotated frame
        // and turns with the body.
        poseStack.m_252880_(0.0F, SUBMERGE, 0.875F);
    }

    /** 死んでも倒れない。 */
    @Override
    protected float getDeathMaxRotation(DriftMimicEntity animatable) {
        return 0.0F;
    }
}
