/*
 * Draws Petrolacosaurus through GeckoLib with its model and a wider ground shadow.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.PetrolacosaurusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class PetrolacosaurusRenderer extends GeoEntityRenderer<PetrolacosaurusEntity> {
    public PetrolacosaurusRenderer(EntityRendererProvider.Context context) {
        // Each renderer instance creates its own model object.
        super(context, new PetrolacosaurusModel());
        // A radius of 0.8 matches the spider and is wider than the villager's and zombie's 0.5.
        this.shadowRadius = 0.8F;
    }
}
