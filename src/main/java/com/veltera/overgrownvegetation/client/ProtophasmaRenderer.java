/*
 * Draws the Protophasma with GeckoLib's entity renderer, which gets a new ProtophasmaModel for its
 * resource lookups.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ProtophasmaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer for the {@link ProtophasmaEntity}, drawn with a GeckoLib model.
 */
public class ProtophasmaRenderer extends GeoEntityRenderer<ProtophasmaEntity> {
    public ProtophasmaRenderer(EntityRendererProvider.Context context) {
        super(context, new ProtophasmaModel());
        // A small ground shadow, 0.3 blocks across in radius.
        this.shadowRadius = 0.3F;
    }
}
