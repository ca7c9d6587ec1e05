/*
 * Checks that one block, item, entity type (with default attributes), menu type and mob effect of
 * the mod sit in the built-in registries under the mod's namespace, once the shared test run has
 * happened.
 */
package com.veltera.overgrownvegetation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

import org.junit.jupiter.api.Test;

/** After the registry events, the registries hold the entries the code reads, under their ids. */
class RegistriesTest {

    private static ResourceLocation id(String path) {
        // Every id checked is in the mod's namespace.
        return new ResourceLocation(OvergrownVegetation.MODID, path);
    }

    @Test
    void blocksItemsEntitiesMenusAndEffectsAreRegistered() throws Exception {
        // Called only to make sure the run, and with it the registration, has happened; the
        // registries read below are static.
        TestServer.output();
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("spore_vent")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("siege_shell")));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("venamnes")));
        // Without a default-attribute supplier, the entity type's mobs could not be given their
        // attributes.
        assertTrue(DefaultAttributes.hasSupplier(BuiltInRegistries.ENTITY_TYPE.get(id("venamnes"))), "venamnes has its attributes");
        // The menu registry is found through the root registry by its key's location.
        assertTrue(BuiltInRegistries.REGISTRY.get(Registries.MENU.location()).containsKey(id("target_storage")));
        assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(id("clinging_spores")));
    }
}
