package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.FalcimnesRiftEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;

/**
 * Renderer for the Falcimnes ground rift. The rift has no model: its trail and eruption are the
 * particles the entity spawns on the client each tick, so nothing is drawn here.
 */
public class FalcimnesRiftRenderer extends NoopRenderer<FalcimnesRiftEntity> {

    public FalcimnesRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
