/*
 * Builds the GeckoLib renderer for the spelaeopleura from its model, with a fixed 0.5 shadow
 * radius and the glow layer added so that bones are also drawn emissively.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.SpelaeopleuraEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SpelaeopleuraRenderer extends GeoEntityRenderer<SpelaeopleuraEntity> {

    public SpelaeopleuraRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SpelaeopleuraModel());
        this.shadowRadius = 0.5f;
        addRenderLayer(new SpelaeopleuraGlowLayer(this)); // glow overlay
    }
}
