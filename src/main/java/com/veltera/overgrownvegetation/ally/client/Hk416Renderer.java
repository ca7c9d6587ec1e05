/*
 * Draws the HK416 item through GeckoLib. A nested model returns fixed geometry, texture and
 * animation locations, the same for every item instance, and the renderer wraps that model.
 */
package com.veltera.overgrownvegetation.ally.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.ally.Hk416Item;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * GeckoLib item renderer for the HK416, using its geo model, texture and
 * animation files.
 */
public class Hk416Renderer extends GeoItemRenderer<Hk416Item> {

    /**
     * Package-visible so SoldierRenderer can build a dedicated cutout render type for the held
     * rifle from this same texture.
     */
    static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/item/hk416.png");

    public Hk416Renderer() {
        super(new Model());
        // Selects GeckoLib's alternate lighting for when the item is drawn in a GUI.
        useAlternateGuiLighting();
    }

    private static final class Model extends GeoModel<Hk416Item> {
        private static final ResourceLocation GEO = OvergrownVegetation.id("geo/hk416.geo.json");
        private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/hk416.animation.json");

        @Override
        public ResourceLocation getModelResource(Hk416Item animatable) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(Hk416Item animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(Hk416Item animatable) {
            return ANIMATION;
        }
    }
}
