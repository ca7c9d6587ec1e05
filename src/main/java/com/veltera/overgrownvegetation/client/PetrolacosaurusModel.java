/*
 * Gives the Petrolacosaurus GeckoLib renderer its geometry, animation and texture locations.
 * Geometry and animation are fixed per class, while the texture is chosen from the entity being
 * drawn.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.PetrolacosaurusEntity;

import net.minecraft.resources.ResourceLocation;

public class PetrolacosaurusModel extends LodGeoModel<PetrolacosaurusEntity> {
    /**
     * Resolved once when the class loads and returned for every entity, so all of them share this
     * geometry file.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/petrolacosaurus.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/petrolacosaurus.animation.json");

    @Override
    public ResourceLocation getModelResource(PetrolacosaurusEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(PetrolacosaurusEntity lacosaur) {
        // Resolved on each call because it depends on the entity passed in, with petrolacosaurus
        // as the base name.
        return MobVariantTextures.of(lacosaur, "petrolacosaurus");
    }

    @Override
    public ResourceLocation getAnimationResource(PetrolacosaurusEntity animatable) { return ANIMATION; }
}
