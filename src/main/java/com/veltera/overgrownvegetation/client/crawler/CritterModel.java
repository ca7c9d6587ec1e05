/*
 * Geckolib model whose geo, texture and animation locations all come from one name string, so a
 * single class serves several species. The three locations are built once, and the getters ignore
 * the entity they are given.
 */
package com.veltera.overgrownvegetation.client.crawler;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.client.LodGeoModel;
import com.veltera.overgrownvegetation.entity.crawler.CrawlerCritter;

import net.minecraft.resources.ResourceLocation;

/**
 * 名前から geo・テクスチャ・アニメの場所を組み立てる共通モデル。
 */
public class CritterModel<T extends CrawlerCritter> extends LodGeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;

    /**
     * For the name giant_snail this passes geo/giant_snail.geo.json,
     * textures/entity/giant_snail.png and animations/giant_snail.animation.json to
     * OvergrownVegetation.id.
     */
    public CritterModel(String name) {
        this.model = OvergrownVegetation.id("geo/" + name + ".geo.json");
        this.texture = OvergrownVegetation.id("textures/entity/" + name + ".png");
        this.animation = OvergrownVegetation.id("animations/" + name + ".animation.json");
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }
}
