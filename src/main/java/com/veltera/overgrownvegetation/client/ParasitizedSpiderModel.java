/*
 * Gives the parasitized spider's GeckoLib renderer its geometry, animation and texture locations.
 * Geometry and animation are fixed per class, while the texture is chosen from the entity being
 * drawn.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.ParasitizedSpider;

import net.minecraft.resources.ResourceLocation;

public class ParasitizedSpiderModel extends LodGeoModel<ParasitizedSpider> {
    /**
     * Built once when the class loads and returned for every spider, so all spiders share this one
     * geometry file.
     */
    private static final ResourceLocation MODEL =
            OvergrownVegetation.id("geo/overgrown_spider.geo.json");
    private static final ResourceLocation ANIMATION =
            OvergrownVegetation.id("animations/overgrown_spider.animation.json");

    @Override
    public ResourceLocation getModelResource(ParasitizedSpider animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(ParasitizedSpider spider) {
        // Looked up on each call because it depends on the spider passed in, with overgrown_spider
        // as the shared base name.
        return MobVariantTextures.of(spider, "overgrown_spider");
    }

    @Override
    public ResourceLocation getAnimationResource(ParasitizedSpider animatable) { return ANIMATION; }
}
