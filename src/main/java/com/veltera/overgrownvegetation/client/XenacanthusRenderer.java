/*
 * Renders the Xenacanthus through GeckoLib with XenacanthusModel and a fixed 0.7 shadow radius,
 * with no extra layers or overrides.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.XenacanthusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class XenacanthusRenderer extends GeoEntityRenderer<XenacanthusEntity> {

    public XenacanthusRenderer(EntityRendererProvider.Context context) {
        super(context, new XenacanthusModel());
        this.shadowRadius = 0.7F;
    }
}
