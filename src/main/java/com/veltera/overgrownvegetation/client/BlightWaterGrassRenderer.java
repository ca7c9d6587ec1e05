/*
 * Renders the blight water grass entity with BlightWaterGrassModel through GeckoLib, setting a 0.9
 * shadow radius and overriding nothing else.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.BlightWaterGrassEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class BlightWaterGrassRenderer extends GeoEntityRenderer<BlightWaterGrassEntity> {

    private static final float SHADOW_RADIUS = 0.9F;

    public BlightWaterGrassRenderer(EntityRendererProvider.Context context) {
        super(context, new BlightWaterGrassModel());
        this.shadowRadius = SHADOW_RADIUS;
    }
}
