package com.veltera.overgrownvegetation.difficulty;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.research.Research;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Rules for experimental (hidden/locked) recipe visibility. */
public final class ExperimentalRecipes {
    /** Recipes gated behind the armor attachments feature. */
    public static final Set<ResourceLocation> ATTACHMENT_RECIPES = Set.of(
            OvergrownVegetation.id("attachment_bench"),
            OvergrownVegetation.id("storage_belt"),
            OvergrownVegetation.id("bark_plate"),
            OvergrownVegetation.id("conduit_sash"));

    /** True when the recipe isn't obtainable in this world yet: either its research is unfinished,
     * or it's an attachment recipe whose feature flag is off. */
    public static boolean locked(MinecraftServer server, ResourceLocation recipeId) {
        // Unfinished research locks first; an attachment recipe stays locked while its feature is
        // off, even after its research is done.
        if (Research.recipeLocked(server, recipeId)) return true;
        return ATTACHMENT_RECIPES.contains(recipeId)
                && !ExperimentalFeatures.enabled(server, ExperimentalFeatures.Feature.ARMOR_ATTACHMENTS);
    }

    private ExperimentalRecipes() {}
}
