/*
 * Holds, for each of five Nether biomes, the vanilla key plus two mod keys built from a shared
 * suffix, and offers lookups in both directions. Each constant builds its mod keys once in the
 * constructor, so every lookup compares against ready-made ResourceKeys. of() matches any of a
 * variant's three keys and falls back to WASTES, while fromKey() matches only the two mod keys and
 * returns null otherwise.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * The vanilla, Overgrowth and Overgrown biome keys for each base Nether
 * biome — the Nether counterpart of {@link OvergrowthVariant}.
 */
public enum NetherOvergrowthVariant {
    WASTES("nether_wastes", Biomes.f_48209_),
    CRIMSON("crimson_forest", Biomes.f_48200_),
    WARPED("warped_forest", Biomes.f_48201_),
    SOUL_VALLEY("soul_sand_valley", Biomes.f_48199_),
    BASALT("basalt_deltas", Biomes.f_48175_);

    private final ResourceKey<Biome> vanilla;
    private final ResourceKey<Biome> overgrowth;
    private final ResourceKey<Biome> overgrown;

    NetherOvergrowthVariant(String suffix, ResourceKey<Biome> vanilla) {
        this.vanilla = vanilla;
        // For WASTES, the suffix nether_wastes gives the paths overgrowth_nether_wastes and
        // overgrown_nether_wastes, each passed through OvergrownVegetation.id.
        this.overgrowth = key("overgrowth_" + suffix);
        this.overgrown = key("overgrown_" + suffix);
    }

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256952_, OvergrownVegetation.id(path));
    }

    public ResourceKey<Biome> overgrowth() { return overgrowth; }
    public ResourceKey<Biome> overgrown() { return overgrown; }

    public ResourceKey<Biome> key(OvergrowthVariant.Stage stage) {
        // Any stage other than OVERGROWTH, including null, gets the overgrown key.
        return stage == OvergrowthVariant.Stage.OVERGROWTH ? overgrowth : overgrown;
    }

    /** Maps a Nether biome (vanilla, overgrowth or overgrown) to its variant, or WASTES when unknown. */
    public static NetherOvergrowthVariant of(Holder<Biome> biome) {
        // The scan runs in declaration order and returns the first variant for which m_203565_
        // holds against any of its three keys.
        for (NetherOvergrowthVariant v : values()) {
            if (biome.m_203565_(v.vanilla) || biome.m_203565_(v.overgrowth)
                    || biome.m_203565_(v.overgrown)) {
                return v;
            }
        }
        // An unmatched biome also yields WASTES, so this result alone cannot tell an unknown biome
        // from a real Wastes one.
        return WASTES;
    }

    /** The variant an {@code overgrowth_*}/{@code overgrown_*} key belongs to, or null. */
    @Nullable
    public static NetherOvergrowthVariant fromKey(ResourceKey<Biome> key) {
        for (NetherOvergrowthVariant v : values()) {
            // Vanilla keys are not checked here, so passing one returns null even though of()
            // would map it.
            if (key.equals(v.overgrowth) || key.equals(v.overgrown)) {
                return v;
            }
        }
        return null;
    }

    /** Every Overgrown Nether biome key. */
    public static List<ResourceKey<Biome>> overgrownKeys() {
        // Each call builds a new list of five keys in declaration order, and the caller may change
        // it without affecting the enum.
        List<ResourceKey<Biome>> keys = new ArrayList<>();
        for (NetherOvergrowthVariant v : values()) {
            keys.add(v.overgrown);
        }
        return keys;
    }

    /** Every Overgrowth Nether biome key. */
    public static List<ResourceKey<Biome>> overgrowthKeys() {
        List<ResourceKey<Biome>> keys = new ArrayList<>();
        for (NetherOvergrowthVariant v : values()) {
            keys.add(v.overgrowth);
        }
        return keys;
    }
}
