package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ParasitizedBlaze;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** 被寄生烈焰人渲染器。 */
public class ParasitizedBlazeRenderer extends GeoEntityRenderer<ParasitizedBlaze> {
    public ParasitizedBlazeRenderer(EntityRendererProvider.Context context) {
        super(context, new ParasitizedBlazeModel());
        // Shadow radius in blocks, set after super() so it replaces the default.
        this.shadowRadius = 0.5F;
    }
}
