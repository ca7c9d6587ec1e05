/*
 * Draws the parasitized villager through GeckoLib, slightly shrunk, with a small shadow.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ParasitizedVillager;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ParasitizedVillagerRenderer extends GeoEntityRenderer<ParasitizedVillager> {
    public ParasitizedVillagerRenderer(EntityRendererProvider.Context context) {
        super(context, new ParasitizedVillagerModel());
        this.shadowRadius = 0.5F;
        // Draws the model at 0.9375, or 15/16, of its authored size; the shadow radius on the line
        // above is set on its own.
        withScale(0.9375f);
    }
}
