/*
 * Checks that entries from the mod's data files are in the server's dynamic registries, read
 * through the shared test run's overworld. These are the spore damage type's message id, one
 * forced-tree configured feature per overgrowth variant, the giant tree and tree fern features,
 * and the allied base structure with its structure set. Each lookup starts the run first if it has
 * not yet happened.
 */
package com.veltera.overgrownvegetation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.veltera.overgrownvegetation.base.gen.AlliedBaseStructure;
import com.veltera.overgrownvegetation.base.gen.BaseStructures;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.registry.OvergrowthVariant;
import com.veltera.overgrownvegetation.worldgen.ForcedTreeFeature;
import com.veltera.overgrownvegetation.worldgen.GiantTreeFeature;
import com.veltera.overgrownvegetation.worldgen.TreeFernFeature;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.junit.jupiter.api.Test;

/** The start registers the entries of the mod's data files (data/overgrown_vegetation/...) in the server's registries. */
class DataRegistriesTest {

    @Test
    void damageTypeOfTheModsDataIsFoundByItsKey() throws Exception {
        // The message id is the translation key under which the death message is worded.
        assertEquals("overgrown_vegetation.spore_infection", ModDamageTypes.sporeInfection(TestServer.overworld()).getMsgId());
    }

    @Test
    void treeFeaturesAndTheAlliedBaseAreFound() throws Exception {
        RegistryAccess access = TestServer.overworld().registryAccess();
        var features = access.registryOrThrow(Registries.CONFIGURED_FEATURE);
        for (OvergrowthVariant variant : OvergrowthVariant.values()) {
            // The variant's name is the failure message, so a failure names the variant whose
            // feature is wrong.
            assertInstanceOf(ForcedTreeFeature.Config.class, features.getOrThrow(variant.treeFeature()).config(), variant.name());
        }
        assertInstanceOf(GiantTreeFeature.Config.class, features.getOrThrow(ModBlocks.GIANT_OVERGROWN_TREE_FEATURE).config());
        // get returns null for a missing id instead of throwing, so a missing fern fails inside
        // assertInstanceOf with a type message.
        ConfiguredFeature<?, ?> fern = features.get(OvergrownVegetation.id("tree_fern"));
        assertInstanceOf(TreeFernFeature.Config.class, fern == null ? null : fern.config());
        assertInstanceOf(AlliedBaseStructure.class, access.registryOrThrow(Registries.STRUCTURE).getOrThrow(BaseStructures.ALLIED_BASE_STRUCTURE));
        StructureSet set = access.registryOrThrow(Registries.STRUCTURE_SET).getOrThrow(BaseStructures.ALLIED_BASE_SET);
        // Asserted first so that get(0) below cannot throw on an empty set.
        assertFalse(set.structures().isEmpty());
        assertInstanceOf(AlliedBaseStructure.class, set.structures().get(0).structure().value());
        assertInstanceOf(RandomSpreadStructurePlacement.class, set.placement());
    }
}
