/*
 * Draws the lithopleura husk item with GeckoLib. It uses a private nested model that returns the
 * same geometry, texture and animation files as LithopleuraHuskModel does for the block entity,
 * and the texture is shared with the living lithopleura.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.item.LithopleuraHuskItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class LithopleuraHuskItemRenderer extends GeoItemRenderer<LithopleuraHuskItem> {
    public LithopleuraHuskItemRenderer() {
        super(new Model());
        // Has GeckoLib use its alternate lighting when the item is drawn in GUI slots.
        useAlternateGuiLighting();
    }

    /**
     * Every resource is fixed, so each husk item stack renders the same way.
     */
    private static final class Model extends GeoModel<LithopleuraHuskItem> {
        private static final ResourceLocation GEO = OvergrownVegetation.id("geo/lithopleura_husk.geo.json");
        private static final ResourceLocation TEXTURE = OvergrownVegetation.id("textures/entity/lithopleura.png");
        private static final ResourceLocation ANIMATION = OvergrownVegetation.id("animations/overgrown_corpse.animation.json");

        @Override
        public ResourceLocation getModelResource(LithopleuraHuskItem animatable) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(LithopleuraHuskItem animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(LithopleuraHuskItem animatable) {
            return ANIMATION;
        }
    }
}
