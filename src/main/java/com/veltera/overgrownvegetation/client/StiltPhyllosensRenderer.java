/*
 * Renders the stilt creature through GeckoLib with a StiltPhyllosensModel, no shadow, a glow layer
 * checked per entity against its gaze state, and a death rotation of 0.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.StiltPhyllosensEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class StiltPhyllosensRenderer extends GeoEntityRenderer<StiltPhyllosensEntity> {

    public StiltPhyllosensRenderer(EntityRendererProvider.Context context) {
        super(context, new StiltPhyllosensModel());
        // 影は描かない。
        this.f_114477_ = 0f;
        // 注視が光っているかどうかで発光レイヤーを切り替える。
        addRenderLayer(new G1Glow<>(this, e -> !e.gaze().glowing()));
    }

    @Override
    protected float getDeathMaxRotation(StiltPhyllosensEntity animatable) {
        return 0f;
    }
}
