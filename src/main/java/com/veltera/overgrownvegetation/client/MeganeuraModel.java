/*
 * GeckoLib model for the meganeura entity. It returns the same fixed geometry, texture and
 * animation locations for every entity, and picks its render type by passing the supplied texture
 * to RenderType.m_110473_.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.MeganeuraEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class MeganeuraModel extends GeoModel<MeganeuraEntity> {

    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/meganeura.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/meganeura.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/meganeura.animation.json");

    @Override
    public ResourceLocation getModelResource(MeganeuraEntity e) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(MeganeuraEntity e) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(MeganeuraEntity e) {
        return ANIMATION;
    }

    // 半透明RenderType
    @Override
    public RenderType getRenderType(MeganeuraEntity e, ResourceLocation texture) {
        // This uses the texture argument rather than the TEXTURE constant, so whatever texture the
        // renderer supplies is the one drawn.
        return RenderType.m_110473_(texture);
    }
}
