/*
 * Gives GeckoLib fixed locations for the spelaeopleura's geometry, texture and animation files,
 * each built once through OvergrownVegetation.id. Every getter ignores its animatable argument and
 * returns the same constant, so all spelaeopleura entities share one look.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.SpelaeopleuraEntity;

import net.minecraft.resources.ResourceLocation;

public class SpelaeopleuraModel extends LodGeoModel<SpelaeopleuraEntity> {

    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/spelaeopleura.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/entity/spelaeopleura.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/spelaeopleura.animation.json");

    @Override
    public ResourceLocation getModelResource(SpelaeopleuraEntity animatable) {
        return MODEL;
    }

    /**
     * Unlike the sporophyll model, which chooses a variant texture per entity, this always returns
     * the single texture.
     */
    @Override
    public ResourceLocation getTextureResource(SpelaeopleuraEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SpelaeopleuraEntity animatable) {
        return ANIMATION;
    }
}
