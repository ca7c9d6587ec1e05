/*
 * Gives the parasitized zombie's GeckoLib renderer its geometry, animation and texture locations.
 * Geometry and animation are fixed per class, while the texture is chosen from the zombie being
 * drawn.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ParasitizedZombie;

import net.minecraft.resources.ResourceLocation;

public class ParasitizedZombieModel extends LodGeoModel<ParasitizedZombie> {
    /**
     * Resolved once when the class loads and returned for every zombie, so all zombies share this
     * geometry file.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/overgrown_zombie.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/overgrown_zombie.animation.json");

    @Override
    public ResourceLocation getModelResource(ParasitizedZombie animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(ParasitizedZombie zombie) {
        // Resolved on each call because it depends on the zombie passed in, with overgrown_zombie
        // as the base name.
        return MobVariantTextures.of(zombie, "overgrown_zombie");
    }

    @Override
    public ResourceLocation getAnimationResource(ParasitizedZombie animatable) { return ANIMATION; }
}
