/*
 * GeckoLib model for plant armor that picks geo, texture and animation files by a mutable stage
 * field. Stage 1 uses the bare plant_armor names; stages 2 and 3 add an underscore suffix. The
 * stage persists between calls, so whoever renders must set it first.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.item.PlantArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * 成長ステージ別の専用モデル。
 * .geo / .animation / テクスチャを丸ごと切り替える。
 * stage1だけはサフィックスなしのアセットを使う。
 */
public class PlantArmorModel extends GeoModel<PlantArmorItem> {
    private int stage = 1;

    public void setStage(int stage) {
        // The stage is clamped to 1..3, so 0 becomes 1 and 5 becomes 3.
        this.stage = Math.max(1, Math.min(3, stage));
    }

    public int stage() {
        return stage;
    }

    private String suffix() {
        // Stage 2 yields "_2", which makes geo/armor/plant_armor_2.geo.json.
        return stage == 1 ? "" : "_" + stage;
    }

    @Override
    public ResourceLocation getModelResource(PlantArmorItem animatable) {
        return OvergrownVegetation.id("geo/armor/plant_armor" + suffix() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(PlantArmorItem animatable) {
        return OvergrownVegetation.id("textures/armor/plant_armor" + suffix() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(PlantArmorItem animatable) {
        return OvergrownVegetation.id("animations/armor/plant_armor" + suffix() + ".animation.json");
    }
}
