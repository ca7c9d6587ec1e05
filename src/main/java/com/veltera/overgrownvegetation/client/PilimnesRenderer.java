/*
 * Draws Pilimnes at twice the size with PilimnesModel. It lays two mask glow layers over the
 * model, each driven by its own entity method, and reports a death rotation limit of 0.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.PilimnesEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class PilimnesRenderer extends GeoEntityRenderer<PilimnesEntity> {

    public PilimnesRenderer(EntityRendererProvider.Context context) {
        super(context, new PilimnesModel());
        this.withScale(2.0F);
        // f_114477_ is set to 1.2.
        this.f_114477_ = 1.2F;

        // 背骨と口の発光を別々のマスクで重ねる
        this.addRenderLayer(new MaskGlowLayer<>(this, MaskGlowLayer.mask("pilimnes_glow_spine"),
                PilimnesEntity::spineGlow));
        // The mouth layer has its own mask and driver, so it is drawn apart from the spine layer.
        this.addRenderLayer(new MaskGlowLayer<>(this, MaskGlowLayer.mask("pilimnes_glow_mouth"),
                PilimnesEntity::mouthGlow));
    }

    @Override
    protected float getDeathMaxRotation(PilimnesEntity animatable) {
        return 0.0F;
    }

}
