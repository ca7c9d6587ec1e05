/*
 * Draws the parasitized spider through GeckoLib with its model and a wider ground shadow.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ParasitizedSpider;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ParasitizedSpiderRenderer extends GeoEntityRenderer<ParasitizedSpider> {
    public ParasitizedSpiderRenderer(EntityRendererProvider.Context context) {
        // Each renderer instance creates its own model object.
        super(context, new ParasitizedSpiderModel());
        // A radius of 0.8 is wider than the 0.5 used by the villager and zombie renderers.
        this.shadowRadius = 0.8F;
    }
}
