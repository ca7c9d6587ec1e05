/*
 * Registers recipe types and serializers in two deferred registers: three recipe kinds get both a
 * type and a serializer, and sap crystal treatment gets only a serializer. Each type is built with
 * RecipeType.simple from the mod id it is registered under. register(bus) attaches both registers.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.crafting.FactorExtractionRecipe;
import com.veltera.overgrownvegetation.crafting.PoweredArmorTableRecipe;
import com.veltera.overgrownvegetation.crafting.SapCrystalTreatmentRecipe;
import com.veltera.overgrownvegetation.crafting.SizedCraftingRecipe;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.eventbus.api.IEventBus;

// Recipe serializers and types.
public final class ModRecipes {
    /**
     * Serializers and types are separate registries, so a type and its serializer may share an id,
     * as every pair here does.
     */
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.f_256764_, "overgrown_vegetation");
    public static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.f_256954_, "overgrown_vegetation");

    /** Factor extractor: one ingredient stack in, a factor out after a set time. */
    public static final DeferredHolder<RecipeType<?>, RecipeType<FactorExtractionRecipe>> FACTOR_EXTRACTION_TYPE =
            TYPES.register("factor_extraction", () -> RecipeType.simple(OvergrownVegetation.id("factor_extraction")));
    /**
     * The constructor reference is itself the supplier, so a new Serializer is created when the
     * register fills its entries, not when the class loads.
     */
    public static final DeferredHolder<RecipeSerializer<?>, FactorExtractionRecipe.Serializer> FACTOR_EXTRACTION_SERIALIZER =
            SERIALIZERS.register("factor_extraction", FactorExtractionRecipe.Serializer::new);

    /** Powered armor table: sized ingredient lists crafted at the table. */
    public static final DeferredHolder<RecipeType<?>, RecipeType<PoweredArmorTableRecipe>> POWERED_ARMOR_TABLE_TYPE =
            TYPES.register("powered_armor_table", () -> RecipeType.simple(OvergrownVegetation.id("powered_armor_table")));
    public static final DeferredHolder<RecipeSerializer<?>, PoweredArmorTableRecipe.Serializer> POWERED_ARMOR_TABLE_SERIALIZER =
            SERIALIZERS.register("powered_armor_table", PoweredArmorTableRecipe.Serializer::new);

    /** Smithing-table treatment of contaminable gear with sap crystal (a smithing recipe, no own type). */
    public static final DeferredHolder<RecipeSerializer<?>, SapCrystalTreatmentRecipe.Serializer> SAP_CRYSTAL_TREATMENT_SERIALIZER =
            SERIALIZERS.register("sap_crystal_treatment", SapCrystalTreatmentRecipe.Serializer::new);

    /** 5x5 crafting recipes of the research table. */
    public static final DeferredHolder<RecipeType<?>, RecipeType<SizedCraftingRecipe>> SIZED_CRAFTING_TYPE =
            TYPES.register("sized_crafting", () -> RecipeType.simple(OvergrownVegetation.id("sized_crafting")));
    /**
     * SizedCraftingRecipe supplies both the serializer class and, through SIZED_CRAFTING_TYPE, the
     * type used to look its recipes up.
     */
    public static final DeferredHolder<RecipeSerializer<?>, SizedCraftingRecipe.Serializer> SIZED_CRAFTING_SERIALIZER =
            SERIALIZERS.register("sized_crafting", SizedCraftingRecipe.Serializer::new);

    /**
     * Both registers must be attached; a recipe whose serializer is registered but whose type is
     * not would have no registered type to be filed under.
     */
    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
        TYPES.register(bus);
    }

    /**
     * The class is never instantiated; all of its members are static.
     */
    private ModRecipes() {
    }
}
