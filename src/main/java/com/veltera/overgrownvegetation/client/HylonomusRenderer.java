/*
 * Draws hylonomus entities with GeckoLib through HylonomusModel, casting a shadow 0.6 blocks in
 * radius.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.HylonomusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class HylonomusRenderer extends GeoEntityRenderer<HylonomusEntity> {
    public HylonomusRenderer(EntityRendererProvider.Context context) {
        super(context, new HylonomusModel());
        this.shadowRadius = 0.6F;
    }
}
