/*
 * Points GeckoLib at fixed model, texture and animation locations, whatever the animatable.
 * showParts switches the water and spray bones on the baked model.
 */
package com.veltera.overgrownvegetation.client.decon;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/** 洗い器のモデル・絵・動きの在処(置いた洗い器とアイテムで共用) */
public final class WasherModel<T extends GeoAnimatable> extends GeoModel<T> {
    /**
     * All three are constants, so every user of this class shares one baked model and must set
     * bone visibility itself.
     */
    private static final ResourceLocation MODEL = OvergrownVegetation.id("geo/ley_washer.geo.json");
    private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/ley_washer.png");
    private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/ley_washer.animation.json");

    /** 水としぶきの骨を見せるか隠すかを決める(モデルは使い回すので毎回呼ぶ) */
    static void showParts(BakedGeoModel model, boolean water, boolean sprayOut) {
        // A bone missing from the model is skipped.
        model.getBone("water").ifPresent(b -> b.setHidden(!water));
        model.getBone("spray").ifPresent(b -> b.setHidden(!sprayOut));
    }

    @Override
    public ResourceLocation getModelResource(T animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(T animatable) { return TEXTURE; }

    @Override
    public ResourceLocation getAnimationResource(T animatable) { return ANIMATION; }
}
