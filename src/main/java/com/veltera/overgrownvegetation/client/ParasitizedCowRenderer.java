/*
 * Wraps a new ParasitizedCowModel in a GeckoLib entity renderer and sets a shadow radius of 0.7.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ParasitizedCow;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** 被寄生牛渲染器。 */
public class ParasitizedCowRenderer extends GeoEntityRenderer<ParasitizedCow> {
    public ParasitizedCowRenderer(EntityRendererProvider.Context context) {
        super(context, new ParasitizedCowModel());
        this.shadowRadius = 0.7F;
    }
}
