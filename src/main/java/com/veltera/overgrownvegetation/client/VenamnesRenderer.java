/*
 * Draws the Venamnes at 2.5 times model size with two emissive mask layers, whose strength comes
 * from the entity's mouth and tendon glow values.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.VenamnesEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class VenamnesRenderer extends GeoEntityRenderer<VenamnesEntity> {
    public VenamnesRenderer(EntityRendererProvider.Context context) {
        super(context, new VenamnesModel());
        this.withScale(2.5F);
        this.f_114477_ = 1.0F;
        /// Emissive mask layers for the mouth and tendons.
        this.addRenderLayer(new MaskGlowLayer<>(this,
                MaskGlowLayer.mask("venamnes_glow_mouth"), VenamnesEntity::mouthGlow));

        this.addRenderLayer(new MaskGlowLayer<>(this,
                MaskGlowLayer.mask("venamnes_glow_tendon"), VenamnesEntity::tendonGlow));
    }

    @Override
    protected float getDeathMaxRotation(VenamnesEntity animatable) {
        // A zero maximum gives the death pose no sideways topple.
        return 0.0F;
    }
}
