/*
 * Maps the reinforced chlorophyllite alloy armor item to one fixed geometry, texture and animation
 * under the mod's armor folders. Each getter ignores the item passed in, so every stack shares the
 * same resources. The same model class serves both the worn-armor renderer and the item-icon
 * renderer.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.item.ReinforcedChlorophylliteAlloyArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ReinforcedChlorophylliteAlloyArmorModel extends GeoModel<ReinforcedChlorophylliteAlloyArmorItem> {
    /**
     * Built once when the class loads, so every lookup returns the same instance.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/armor/reinforced_chlorophyllite_alloy.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/armor/reinforced_chlorophyllite_alloy.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/armor/reinforced_chlorophyllite_alloy.animation.json");

    @Override
    public ResourceLocation getModelResource(ReinforcedChlorophylliteAlloyArmorItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ReinforcedChlorophylliteAlloyArmorItem animatable) {
        // No per-variant choice here, unlike the entity models: one texture serves every item.
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ReinforcedChlorophylliteAlloyArmorItem animatable) {
        return ANIMATION;
    }
}
