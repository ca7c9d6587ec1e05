/*
 * Maps the scaturium exoskeleton armor item to one fixed geometry, texture and animation under the
 * mod's armor folders. Each getter ignores its argument, so every stack shares the same resources.
 * Both the worn renderer and the icon renderer build this model.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.item.ScaturiumExoskeletonArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ScaturiumExoskeletonArmorModel extends GeoModel<ScaturiumExoskeletonArmorItem> {
    /**
     * Built once when the class loads, so every lookup returns the same instance.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/armor/scaturium_exoskeleton.geo.json");
    private static final ResourceLocation TEXTURE =
            OvergrownVegetation.id("textures/armor/scaturium_exoskeleton.png");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/armor/scaturium_exoskeleton.animation.json");

    @Override
    public ResourceLocation getModelResource(ScaturiumExoskeletonArmorItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ScaturiumExoskeletonArmorItem animatable) {
        // One texture for every item, with no per-variant lookup.
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ScaturiumExoskeletonArmorItem animatable) {
        return ANIMATION;
    }
}
