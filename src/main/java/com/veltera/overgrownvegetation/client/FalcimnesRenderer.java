/*
 * Renders the Falcimnes entity through GeckoLib with a FalcimnesModel and a wide shadow, and keeps
 * the body upright while it dies.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.FalcimnesEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class FalcimnesRenderer extends GeoEntityRenderer<FalcimnesEntity> {

    public FalcimnesRenderer(EntityRendererProvider.Context context) {
        super(context, new FalcimnesModel());
        // The shadow radius is in blocks, so this shadow spans 3.4 blocks across.
        this.shadowRadius = 1.7f;
    }

    // No death tilt.
    @Override
    protected float getDeathMaxRotation(FalcimnesEntity entity) {
        return 0.0f;
    }
}
