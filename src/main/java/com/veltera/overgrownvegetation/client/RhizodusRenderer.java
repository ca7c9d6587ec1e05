package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.RhizodusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer for the {@link RhizodusEntity}, drawn with a GeckoLib model.
 */
public class RhizodusRenderer extends GeoEntityRenderer<RhizodusEntity> {
    public RhizodusRenderer(EntityRendererProvider.Context context) {
        super(context, new RhizodusModel());
        // Shadow radius in blocks, larger than the Protophasma's 0.3.
        this.shadowRadius = 0.7F;
    }
}
