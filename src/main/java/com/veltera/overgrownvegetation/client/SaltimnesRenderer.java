/*
 * Renders the Saltimnes through SaltimnesModel at 2.5 times scale, adding a glow layer built from
 * the saltimnes_glowmask mask and SaltimnesEntity::glow.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.SaltimnesEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SaltimnesRenderer extends GeoEntityRenderer<SaltimnesEntity> {

    public SaltimnesRenderer(EntityRendererProvider.Context context) {
        super(context, new SaltimnesModel());
        withScale(2.5f);
        f_114477_ = 1.4f;
        addRenderLayer(new MaskGlowLayer<>(this, MaskGlowLayer.mask("saltimnes_glowmask"),
                SaltimnesEntity::glow));
    }

    @Override
    protected float getDeathMaxRotation(SaltimnesEntity entity) {
        // A maximum of zero keeps the body from tipping over as it dies.
        return 0;
    }
}
