/*
 * Draws the Arbora queen through GeckoLib, taking its files from ArboraQueenModel and casting an
 * enlarged ground shadow.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.ArboraQueenEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ArboraQueenRenderer extends GeoEntityRenderer<ArboraQueenEntity> {

    public ArboraQueenRenderer(EntityRendererProvider.Context context) {
        // The radius is set after super, so it overwrites whatever the base constructor assigned.
        super(context, new ArboraQueenModel());
        // wide shadow
        this.shadowRadius = 1.2F;
    }
}
