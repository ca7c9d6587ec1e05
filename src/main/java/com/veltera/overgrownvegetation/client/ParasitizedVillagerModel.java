/*
 * Gives the parasitized villager's GeckoLib renderer its geometry, animation and texture
 * locations. Geometry and animation are fixed per class, while the texture is chosen from the
 * villager being drawn.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ParasitizedVillager;

import net.minecraft.resources.ResourceLocation;

public class ParasitizedVillagerModel extends LodGeoModel<ParasitizedVillager> {
    /**
     * Resolved once when the class loads, so every villager shares this geometry file and its
     * animation file.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/overgrown_villager.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/overgrown_villager.animation.json");

    @Override
    public ResourceLocation getModelResource(ParasitizedVillager animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(ParasitizedVillager villager) {
        // Resolved on each call because it depends on the villager passed in, using
        // overgrown_villager as the base name.
        return MobVariantTextures.of(villager, "overgrown_villager");
    }

    @Override
    public ResourceLocation getAnimationResource(ParasitizedVillager animatable) { return ANIMATION; }
}
