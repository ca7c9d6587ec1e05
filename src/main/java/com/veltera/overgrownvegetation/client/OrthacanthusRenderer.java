/*
 * Renders the Orthacanthus through GeckoLib with OrthacanthusModel and a ground shadow radius of
 * 0.7 blocks.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.OrthacanthusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class OrthacanthusRenderer extends GeoEntityRenderer<OrthacanthusEntity> {
    public OrthacanthusRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new OrthacanthusModel());
        this.shadowRadius = 0.7F;
    }
}
