/*
 * Holds the resource keys of the mod's biomes and answers membership questions over them with
 * fixed sets. Jungle, swamp and fungal swamp keys come from OvergrowthVariant and the Nether ones
 * from NetherOvergrowthVariant, while standalone biomes are built by key. Holder checks first turn
 * the holder into a key through keyOf and return false when it has none, then test the matching
 * set; the key variants test the set directly.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Keys for the overgrown biomes and membership checks over them.
 */
public final class ModBiomes {
    /**
     * Taken from the JUNGLE variant rather than key, so the id is whatever OvergrowthVariant
     * builds and changes there change these keys too.
     */
    public static final ResourceKey<Biome> OVERGROWN = OvergrowthVariant.JUNGLE.overgrown();
    public static final ResourceKey<Biome> OVERGROWN_OCEAN = key("overgrown_ocean");
    public static final ResourceKey<Biome> OVERGROWTH = OvergrowthVariant.JUNGLE.overgrowth();
    /**
     * Built by key but placed in none of the sets below, so every set-based check here returns
     * false for it.
     */
    public static final ResourceKey<Biome> BURNT_WASTELAND = key("burnt_wasteland");
    public static final ResourceKey<Biome> OVERGROWTH_OCEAN = key("overgrowth_ocean");

    // Rivers
    public static final ResourceKey<Biome> OVERGROWN_RIVER = OvergrowthVariant.JUNGLE.overgrownRiver();
    public static final ResourceKey<Biome> OVERGROWTH_RIVER = OvergrowthVariant.JUNGLE.overgrowthRiver();

    // Swamp
    public static final ResourceKey<Biome> OVERGROWN_SWAMP = OvergrowthVariant.SWAMP.overgrown();
    public static final ResourceKey<Biome> OVERGROWTH_SWAMP = OvergrowthVariant.SWAMP.overgrowth();
    public static final ResourceKey<Biome> OVERGROWN_SWAMP_RIVER = OvergrowthVariant.SWAMP.overgrownRiver();
    public static final ResourceKey<Biome> OVERGROWTH_SWAMP_RIVER = OvergrowthVariant.SWAMP.overgrowthRiver();

    // Fungal swamp
    public static final ResourceKey<Biome> OVERGROWN_FUNGAL_SWAMP = OvergrowthVariant.FUNGAL_SWAMP.overgrown();
    public static final ResourceKey<Biome> OVERGROWTH_FUNGAL_SWAMP = OvergrowthVariant.FUNGAL_SWAMP.overgrowth();
    public static final ResourceKey<Biome> OVERGROWN_FUNGAL_SWAMP_RIVER = OvergrowthVariant.FUNGAL_SWAMP.overgrownRiver();
    public static final ResourceKey<Biome> OVERGROWTH_FUNGAL_SWAMP_RIVER = OvergrowthVariant.FUNGAL_SWAMP.overgrowthRiver();

    // End
    public static final ResourceKey<Biome> OVERGROWN_END = key("overgrown_end");

    // Climax (deep) biomes
    public static final ResourceKey<Biome> ENGULFED_CRYSTAL = key("engulfed_crystal");

    /** Every overgrown-family biome. */
    public static final List<ResourceKey<Biome>> ALL = List.of(
            OVERGROWN, OVERGROWTH,
            OVERGROWN_RIVER, OVERGROWTH_RIVER,
            OVERGROWN_OCEAN, OVERGROWTH_OCEAN,
            OVERGROWN_SWAMP, OVERGROWTH_SWAMP,
            OVERGROWN_SWAMP_RIVER, OVERGROWTH_SWAMP_RIVER,
            OVERGROWN_FUNGAL_SWAMP, OVERGROWTH_FUNGAL_SWAMP,
            OVERGROWN_FUNGAL_SWAMP_RIVER, OVERGROWTH_FUNGAL_SWAMP_RIVER,
            NetherOvergrowthVariant.WASTES.overgrown(),
            NetherOvergrowthVariant.WASTES.overgrowth(),
            NetherOvergrowthVariant.CRIMSON.overgrown(),
            NetherOvergrowthVariant.CRIMSON.overgrowth(),
            NetherOvergrowthVariant.WARPED.overgrown(),
            NetherOvergrowthVariant.WARPED.overgrowth(),
            NetherOvergrowthVariant.SOUL_VALLEY.overgrown(),
            NetherOvergrowthVariant.SOUL_VALLEY.overgrowth(),
            NetherOvergrowthVariant.BASALT.overgrown(),
            NetherOvergrowthVariant.BASALT.overgrowth(),
            OVERGROWN_END);

    /** Fully overgrown biomes (overgrowth-stage biomes excluded). */
    private static final Set<ResourceKey<Biome>> FULLY_OVERGROWN = Set.of(
            OVERGROWN, OVERGROWN_RIVER, OVERGROWN_OCEAN,
            OVERGROWN_SWAMP, OVERGROWN_SWAMP_RIVER,
            OVERGROWN_FUNGAL_SWAMP, OVERGROWN_FUNGAL_SWAMP_RIVER,
            // Nether
            NetherOvergrowthVariant.WASTES.overgrown(),
            NetherOvergrowthVariant.CRIMSON.overgrown(),
            NetherOvergrowthVariant.WARPED.overgrown(),
            NetherOvergrowthVariant.SOUL_VALLEY.overgrown(),
            NetherOvergrowthVariant.BASALT.overgrown(),
            // End
            OVERGROWN_END);

    /** Overgrowth-stage biomes. */
    private static final Set<ResourceKey<Biome>> OVERGROWTH_STAGE = Set.of(
            OVERGROWTH, OVERGROWTH_RIVER, OVERGROWTH_OCEAN,
            OVERGROWTH_SWAMP, OVERGROWTH_SWAMP_RIVER,
            OVERGROWTH_FUNGAL_SWAMP, OVERGROWTH_FUNGAL_SWAMP_RIVER,
            // Nether
            NetherOvergrowthVariant.WASTES.overgrowth(),
            NetherOvergrowthVariant.CRIMSON.overgrowth(),
            NetherOvergrowthVariant.WARPED.overgrowth(),
            NetherOvergrowthVariant.SOUL_VALLEY.overgrowth(),
            NetherOvergrowthVariant.BASALT.overgrowth());

    /** Overgrown river biomes. */
    private static final Set<ResourceKey<Biome>> RIVER = Set.of(
            OVERGROWN_RIVER, OVERGROWTH_RIVER,
            OVERGROWN_SWAMP_RIVER, OVERGROWTH_SWAMP_RIVER,
            OVERGROWN_FUNGAL_SWAMP_RIVER, OVERGROWTH_FUNGAL_SWAMP_RIVER);

    /**
     * Hash-set copy of ALL for constant-time lookups; unlike the Set.of constants, which throw
     * during class initialization if any two variant keys coincide, Set.copyOf tolerates
     * duplicates. ENGULFED_CRYSTAL is not in ALL, so isOvergrownLike is false for the climax
     * biome.
     */
    private static final Set<ResourceKey<Biome>> ALL_SET = Set.copyOf(ALL);

    /** Climax biomes, the last stage a fully overgrown chunk is promoted to. */
    private static final Set<ResourceKey<Biome>> CLIMAX = Set.of(ENGULFED_CRYSTAL);

    /**
     * Builds a Biome registry key whose location is OvergrownVegetation.id applied to the given
     * path.
     */
    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256952_, OvergrownVegetation.id(path));
    }

    @Nullable
    private static ResourceKey<Biome> keyOf(Holder<Biome> biome) {
        // Yields null when the holder carries no key, and each caller below then returns false
        // instead of testing a set.
        return biome.m_203543_().orElse(null);
    }

    /** True for any overgrown-family biome. */
    public static boolean isOvergrownLike(Holder<Biome> biome) {
        var k = keyOf(biome);
        return k != null && ALL_SET.contains(k);
    }

    /** True for fully overgrown biomes. */
    public static boolean isFullyOvergrown(Holder<Biome> biome) {
        var k = keyOf(biome);
        return k != null && FULLY_OVERGROWN.contains(k);
    }

    public static boolean isOvergrownKey(ResourceKey<Biome> key) {
        // The immutable sets here throw NullPointerException on contains(null), so a null key
        // throws rather than returning false.
        return ALL_SET.contains(key);
    }

    public static boolean isFullyOvergrownKey(ResourceKey<Biome> key) {
        // Same null behaviour as isOvergrownKey; overgrowth-stage keys return false here.
        return FULLY_OVERGROWN.contains(key);
    }

    public static boolean isOvergrowthStage(Holder<Biome> biome) {
        var k = keyOf(biome);
        // Covers the Nether overgrowth stages too, but holds no End key, so OVERGROWN_END counts
        // as fully overgrown and never as overgrowth stage.
        return k != null && OVERGROWTH_STAGE.contains(k);
    }

    /** True for the climax biomes. */
    public static boolean isClimax(Holder<Biome> biome) {
        var k = keyOf(biome);
        return k != null && CLIMAX.contains(k);
    }

    public static boolean isOvergrownOcean(Holder<Biome> biome) {
        // Compares the holder against both ocean keys directly instead of going through keyOf, so
        // ALL_SET is not consulted.
        return biome.m_203565_(OVERGROWN_OCEAN) || biome.m_203565_(OVERGROWTH_OCEAN);
    }

    public static boolean isOvergrownRiver(Holder<Biome> biome) {
        var k = keyOf(biome);
        // Both stages of the jungle, swamp and fungal swamp rivers; no Nether keys are in this
        // set.
        return k != null && RIVER.contains(k);
    }

    public static boolean isOvergrownWatery(Holder<Biome> biome) {
        // An ocean or river of either stage passes, e.g. OVERGROWTH_SWAMP_RIVER through the river
        // branch.
        return isOvergrownOcean(biome) || isOvergrownRiver(biome);
    }

    public static boolean isSwampLike(Holder<Biome> biome) {
        var v = OvergrowthVariant.fromBiome(biome);
        // Only holders that OvergrowthVariant.fromBiome maps to a variant can pass; a null result
        // gives false.
        return v != null && v.isSwamp();
    }

    /**
     * Private so this class of static keys and checks cannot be instantiated.
     */
    private ModBiomes() {
    }
}
