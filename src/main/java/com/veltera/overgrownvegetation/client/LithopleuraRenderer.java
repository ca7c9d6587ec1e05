/*
 * Draws lithopleura entities with GeckoLib through LithopleuraModel, which shows the husk bone
 * only while the entity is molting, and casts a shadow 0.5 blocks in radius.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.entity.LithopleuraEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class LithopleuraRenderer extends GeoEntityRenderer<LithopleuraEntity> {
    public LithopleuraRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new LithopleuraModel());
        this.shadowRadius = 0.5F;
    }
}
