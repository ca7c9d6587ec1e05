/*
 * Draws the parasitized zombie through GeckoLib with its model and a 0.5 ground shadow.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ParasitizedZombie;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ParasitizedZombieRenderer extends GeoEntityRenderer<ParasitizedZombie> {
    public ParasitizedZombieRenderer(EntityRendererProvider.Context context) {
        // Each renderer instance creates its own model object.
        super(context, new ParasitizedZombieModel());
        this.shadowRadius = 0.5F;
    }
}
