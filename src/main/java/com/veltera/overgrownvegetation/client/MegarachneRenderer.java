/*
 * Renders the Megarachne through GeckoLib with MegarachneModel and a ground shadow radius of 0.7
 * blocks.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.MegarachneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class MegarachneRenderer extends GeoEntityRenderer<MegarachneEntity> {
    public MegarachneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new MegarachneModel());
        this.shadowRadius = 0.7F;
    }
}
