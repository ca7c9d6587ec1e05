/*
 * Wraps a new ParasitizedSheepModel in a GeckoLib entity renderer and sets a shadow radius of 0.7.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ParasitizedSheep;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** 被寄生羊渲染器。 */
public class ParasitizedSheepRenderer extends GeoEntityRenderer<ParasitizedSheep> {
    public ParasitizedSheepRenderer(EntityRendererProvider.Context context) {
        super(context, new ParasitizedSheepModel());
        this.shadowRadius = 0.7F;
    }
}
