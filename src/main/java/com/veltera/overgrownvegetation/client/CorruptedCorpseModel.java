package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.CorruptedCorpseBlockEntity;
import com.veltera.overgrownvegetation.client.corpse.CorpseBursts;
import com.veltera.overgrownvegetation.corpse.G1Species;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import software.bernie.geckolib.model.GeoModel;

/**
 * Resolves a corpse's .geo/.animation/.png per corpse, by its body block. Corpses whose block
 * has no species get {@code null} assets and fall back to the first species' resources.
 */
public class CorruptedCorpseModel extends GeoModel<CorruptedCorpseBlockEntity> {

    private record Assets(String species, ResourceLocation geo, ResourceLocation animation,
                          ResourceLocation texture, ResourceLocation intact) {}

    /**
     * Cache filled lazily, one entry per species. Each species' locations are built once and
     * reused.
     */
    private static final Map<G1Species, Assets> ASSETS = new EnumMap<>(G1Species.class);

    private static Assets assets(G1Species species) {
        return ASSETS.computeIfAbsent(species, s -> {
            String n = s.assetName();
            // For an asset name n this gives geo/n_corpse.geo.json,
            // animations/n_corpse.animation.json, textures/entity/n.png and
            // textures/entity/n_intact.png.
            return new Assets(n,
                    OvergrownVegetation.id("geo/" + n + "_corpse.geo.json"),
                    OvergrownVegetation.id("animations/" + n + "_corpse.animation.json"),
                    OvergrownVegetation.id("textures/entity/" + n + ".png"),
                    OvergrownVegetation.id("textures/entity/" + n + "_intact.png"));
        });
    }

    /** Every corpse texture, plain and intact, for the renderer's batched render types. */
    static List<ResourceLocation> textures() {
        // Two entries per species, plain then intact. Calling this fills the cache for every
        // species.
        List<ResourceLocation> all = new ArrayList<>();
        for (G1Species s : G1Species.values()) {
            all.add(assets(s).texture());
            all.add(assets(s).intact());
        }
        return all;
    }

    private static @Nullable Assets assetsFor(CorruptedCorpseBlockEntity block) {
        G1Species species = G1Species.ofCorpse(block.m_58900_().m_60734_());
        // Null when the body block maps to no species.
        return species == null ? null : assets(species);
    }

    /** True when this corpse has a real model (not the block-model fallback). */
    public static boolean hasGeoModel(Block body) {
        return G1Species.ofCorpse(body) != null;
    }

    /** The .geo for a corpse's body block (the item form); a block with no species gets the fallback's. */
    public static ResourceLocation geoFor(Block body) {
        return assetsOf(body).geo();
    }

    /** The plain texture for a corpse's body block; a block with no species gets the fallback's. */
    public static ResourceLocation textureFor(Block body) {
        return assetsOf(body).texture();
    }

    /** The animation file the item form uses: the fallback species', as the item has no burst to play. */
    public static ResourceLocation animation() {
        return fallback().animation();
    }

    private static Assets assetsOf(Block body) {
        G1Species species = G1Species.ofCorpse(body);
        return species == null ? fallback() : assets(species);
    }

    private static Assets fallback() {
        // Requires G1Species to have at least one constant; with none, index 0 throws.
        return assets(G1Species.values()[0]); // any resolvable geo
    }

    @Override public ResourceLocation getModelResource(CorruptedCorpseBlockEntity animatable) {
        Assets a = assetsFor(animatable);
        return (a != null ? a : fallback()).geo();
    }

    @Override public ResourceLocation getAnimationResource(CorruptedCorpseBlockEntity animatable) {
        Assets a = assetsFor(animatable);
        return (a != null ? a : fallback()).animation();
    }

    @Override public ResourceLocation getTextureResource(CorruptedCorpseBlockEntity animatable) {
        Assets a = assetsFor(animatable);
        if (a == null) return fallback().texture();
        // The intact texture is used only during the early part of a burst. Otherwise the plain
        // one is used.
        return isIntact(animatable, a.species()) ? a.intact() : a.texture();
    }

    /** True while a started burst is still before the species' texture swap tick. */
    public static boolean isIntact(CorruptedCorpseBlockEntity animatable, String species) {
        long burstStart = animatable.burstStartClientTick();
        // Long.MIN_VALUE means no burst has started. A corpse with no level is never intact.
        if (burstStart == Long.MIN_VALUE || animatable.m_58904_() == null) return false;
        // Elapsed ticks against the swap tick. For example, start 100, now 130 and swap tick 40
        // gives 30 < 40, so it is intact.
        return animatable.m_58904_().m_46467_() - burstStart < CorpseBursts.swapTick(species);
    }
}
