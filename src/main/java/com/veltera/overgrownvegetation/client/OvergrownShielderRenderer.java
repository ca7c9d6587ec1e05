/*
 * Wraps a new OvergrownShielderModel in a GeckoLib entity renderer with a shadow radius of 1.8.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.OvergrownShielderEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** 枯荣盾卫渲染器。 */
public class OvergrownShielderRenderer extends GeoEntityRenderer<OvergrownShielderEntity> {
    public OvergrownShielderRenderer(EntityRendererProvider.Context context) {
        super(context, new OvergrownShielderModel());
        this.shadowRadius = 1.8F;
    }
}
