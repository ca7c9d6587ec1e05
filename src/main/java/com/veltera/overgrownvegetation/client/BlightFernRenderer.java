/*
 * A plain geo renderer for the Blight Fern entity using BlightFernModel; it changes only the
 * shadow radius, setting it to 0.8 blocks.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.BlightFernEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class BlightFernRenderer extends GeoEntityRenderer<BlightFernEntity> {
    private static final float SHADOW_RADIUS = 0.8f;

    public BlightFernRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new BlightFernModel());
        this.f_114477_ = SHADOW_RADIUS;
    }
}
