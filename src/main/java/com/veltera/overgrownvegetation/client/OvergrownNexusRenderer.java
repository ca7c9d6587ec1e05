/*
 * Builds the nexus renderer around a new OvergrownNexusModel and sets its shadow radius to 2.0.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.OvergrownNexusEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** 枯荣枢机渲染器：使用 2 格半径阴影。 */
public class OvergrownNexusRenderer extends GeoEntityRenderer<OvergrownNexusEntity> {
    public OvergrownNexusRenderer(EntityRendererProvider.Context context) {
        super(context, new OvergrownNexusModel());
        this.shadowRadius = 2.0F;
    }
}
