/*
 * Wraps a new ParasitizedPigModel in a GeckoLib entity renderer and sets a shadow radius of 0.7.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ParasitizedPig;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** 被寄生猪渲染器。 */
public class ParasitizedPigRenderer extends GeoEntityRenderer<ParasitizedPig> {
    public ParasitizedPigRenderer(EntityRendererProvider.Context context) {
        super(context, new ParasitizedPigModel());
        this.shadowRadius = 0.7F;
    }
}
