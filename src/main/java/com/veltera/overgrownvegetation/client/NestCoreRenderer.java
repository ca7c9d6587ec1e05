/*
 * Draws the nest core through GeckoLib with NestCoreModel and casts no ground shadow.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.NestCoreEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class NestCoreRenderer extends GeoEntityRenderer<NestCoreEntity> {

    public NestCoreRenderer(EntityRendererProvider.Context context) {
        // A single model instance is built here and used for every nest core this renderer draws.
        super(context, new NestCoreModel());
        this.shadowRadius = 0.0F; // no shadow
    }
}
