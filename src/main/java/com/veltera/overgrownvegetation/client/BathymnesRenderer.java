/*
 * Renders the Bathymnes entity through GeckoLib with BathymnesModel, a 1.2 shadow radius and an
 * auto-glowing layer, and cancels the usual sideways tip-over on death.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.BathymnesEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * 异鼍实体渲染器（带自发光层）。
 */
public class BathymnesRenderer extends GeoEntityRenderer<BathymnesEntity> {

    public BathymnesRenderer(EntityRendererProvider.Context context) {
        super(context, new BathymnesModel());
        this.shadowRadius = 1.2F;
        // The glowing layer is created with this renderer, so it draws the same model again for
        // the glow pass.
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /** 死亡时不做倒地旋转。 */
    @Override
    protected float getDeathMaxRotation(BathymnesEntity entity) {
        // A zero maximum angle means the death tilt stays at zero, so the body stays upright while
        // it dies.
        return 0.0F;
    }
}
