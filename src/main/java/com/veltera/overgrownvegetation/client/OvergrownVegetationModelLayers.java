/*
 * Holds the model layer locations this mod uses. Each one combines a path under the mod's id with
 * the layer name "main". Layer definitions are registered and baked under these same objects, so a
 * key must match on both sides to be found.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import net.minecraft.client.model.geom.ModelLayerLocation;

/**
 * 模型のレイヤー定義（{@code ModelLayerLocation}）。
 */
public final class OvergrownVegetationModelLayers {
    public static final ModelLayerLocation EROSION_DEFAULT =
            main("erosion_default");
    public static final ModelLayerLocation EROSION_SLIM =
            main("erosion_slim");
    public static final ModelLayerLocation SIEGE_BOMB =
            main("siege_bomb");
    public static final ModelLayerLocation EXTRA_ARMOR_HEAD =
            main("extra_armor_head");
    public static final ModelLayerLocation EXTRA_ARMOR_BODY =
            main("extra_armor_body");
    public static final ModelLayerLocation EXTRA_ARMOR_WAIST =
            main("extra_armor_waist");
    public static final ModelLayerLocation EXTRA_ARMOR_FEET =
            main("extra_armor_feet");

    /**
     * For example, "siege_bomb" becomes OvergrownVegetation.id("siege_bomb") with the layer
     * "main".
     */
    private static ModelLayerLocation main(String path) {
        return new ModelLayerLocation(OvergrownVegetation.id(path), "main");
    }

    private OvergrownVegetationModelLayers() {
    }
}
