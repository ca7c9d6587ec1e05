/*
 * Draws Phyllosens with PhyllosensModel, sets f_114477_, adds a G1Glow layer, and reports a death
 * rotation limit of 0.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.PhyllosensEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class PhyllosensRenderer extends GeoEntityRenderer<PhyllosensEntity> {

    public PhyllosensRenderer(EntityRendererProvider.Context context) {
        super(context, new PhyllosensModel());

        this.f_114477_ = 1.6F;

        // The layer's predicate returns false for every entity.
        this.addRenderLayer(new G1Glow<>(this, entity -> false));
    }

    @Override
    protected float getDeathMaxRotation(PhyllosensEntity animatable) {
        return 0F;
    }
}
