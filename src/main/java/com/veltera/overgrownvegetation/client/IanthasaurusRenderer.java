/*
 * Draws ianthasaurus entities with GeckoLib through IanthasaurusModel, casting a shadow 0.9 blocks
 * in radius.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.IanthasaurusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class IanthasaurusRenderer extends GeoEntityRenderer<IanthasaurusEntity> {
    public IanthasaurusRenderer(EntityRendererProvider.Context context) {
        super(context, new IanthasaurusModel());
        this.shadowRadius = 0.9F;
    }
}
