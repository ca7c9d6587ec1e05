/*
 * Draws Clipeimnes at double size with a shadow radius of 1.2, adds a glow layer from the entity's
 * glow value, and keeps dying bodies upright.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ClipeimnesEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ClipeimnesRenderer extends GeoEntityRenderer<ClipeimnesEntity> {

    public ClipeimnesRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ClipeimnesModel());
        withScale(2.0f);
        // Glow from the species' mask texture, driven by the entity's glow value.
        addRenderLayer(new MaskGlowLayer<>(this,
                MaskGlowLayer.mask("clipeimnes_glowmask"), ClipeimnesEntity::glow));
        // Shadow radius.
        this.f_114477_ = 1.2f;
    }

    /**
     * A maximum death rotation of 0 stops the body tipping over as it dies.
     */
    @Override
    protected float getDeathMaxRotation(ClipeimnesEntity entity) { return 0; }
}
