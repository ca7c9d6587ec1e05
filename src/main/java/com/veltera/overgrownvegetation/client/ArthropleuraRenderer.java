/*
 * Renders the Arthropleura with its GeckoLib model and a shadow radius of 0.7; scale and rotation
 * keep the renderer defaults.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ArthropleuraEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ArthropleuraRenderer extends GeoEntityRenderer<ArthropleuraEntity> {
    public ArthropleuraRenderer(EntityRendererProvider.Context context) {
        super(context, new ArthropleuraModel());
        this.shadowRadius = 0.7f;
    }
}
