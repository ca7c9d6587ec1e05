/*
 * Serves as the Forge entry point: Forge builds this class with the mod's loading context, and the
 * constructor runs all startup wiring in a fixed order. It first hands the mod bus to
 * PortSetup.init, loads design data and sets the crafting size. Next it runs a series of
 * no-argument init calls, attaches each deferred register to the bus, and finally registers the
 * common and client config specs. The static id helper builds resource locations in the MODID
 * namespace; ModTags uses it for every tag name.
 */
package com.veltera.overgrownvegetation;

import com.veltera.overgrownvegetation.ally.AllyItems;
import com.veltera.overgrownvegetation.base.BaseBlocks;
import com.veltera.overgrownvegetation.base.gen.BaseStructures;
import com.veltera.overgrownvegetation.config.OvergrownClientConfig;
import com.veltera.overgrownvegetation.covered.CoveredBlocks;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.director.ThornHedges;
import com.veltera.overgrownvegetation.ecosystem.life.EcoBlocks;
import com.veltera.overgrownvegetation.gear.ModGear;
import com.veltera.overgrownvegetation.organ.OrganBlocks;
import com.veltera.overgrownvegetation.port.PortSetup;
import com.veltera.overgrownvegetation.purify.PurifyRegistry;
import com.veltera.overgrownvegetation.registry.ModArmorAttach;
import com.veltera.overgrownvegetation.registry.ModArmorMaterials;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModCrawlers;
import com.veltera.overgrownvegetation.registry.ModCreativeTabs;
import com.veltera.overgrownvegetation.registry.ModCreepingWall;
import com.veltera.overgrownvegetation.registry.ModCritterFlyers;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.registry.ModDecon;
import com.veltera.overgrownvegetation.registry.ModDrift;
import com.veltera.overgrownvegetation.registry.ModEntities;
import com.veltera.overgrownvegetation.registry.ModExpedition;
import com.veltera.overgrownvegetation.registry.ModFeatures;
import com.veltera.overgrownvegetation.registry.ModFlyers;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModLeapers;
import com.veltera.overgrownvegetation.registry.ModLey;
import com.veltera.overgrownvegetation.registry.ModLizards;
import com.veltera.overgrownvegetation.registry.ModMenus;
import com.veltera.overgrownvegetation.registry.ModMobEffects;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.registry.ModPhyllosens;
import com.veltera.overgrownvegetation.registry.ModPushBack;
import com.veltera.overgrownvegetation.registry.ModRecipes;
import com.veltera.overgrownvegetation.registry.ModResearch;
import com.veltera.overgrownvegetation.registry.ModRunners;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.registry.ModStilt;
import com.veltera.overgrownvegetation.registry.ModVent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(OvergrownVegetation.MODID)
public class OvergrownVegetation {
    public static final String MODID = "overgrown_vegetation";
    /**
     * Same logger name that OvergrownMixinPlugin uses for its warnings, so both write under one
     * name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("OvergrownVegetation");

    public OvergrownVegetation(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();

        // Called first, before design data loads or any register is attached. It is the only call
        // above the register block that receives the bus.
        PortSetup.init(modBus);

        // 設計データを起動時に読み込む。
        DesignData.load();

        // 作業台レシピを5x5に拡張する。
        ShapedRecipe.setCraftingSize(5, 5);

        // These no-argument calls all finish before any deferred register below is attached. Any
        // registry entries they create therefore already exist when the registers reach the bus.
        ModG1.init();
        ModStilt.init();
        ModPhyllosens.init();
        ModRunners.init();
        ModLeapers.init();
        ModCrawlers.init();
        ModFlyers.init();
        ModDrift.init();
        ModCritterFlyers.init();
        ModLizards.init();
        ModLey.init();
        ModVent.init();
        ModPushBack.init();
        ModDecon.init();
        ModExpedition.init();
        ModCreepingWall.init();
        ModGear.init();
        ModResearch.init();
        ModArmorAttach.init();
        AllyItems.init();
        BaseBlocks.init();
        PurifyRegistry.init();
        CoveredBlocks.init();

        // Register deferred registers onto the mod event bus
        ModBlocks.register(modBus);
        // Each register call attaches a deferred register to modBus, and Forge fills it during its
        // registry events. get() on those entries, as in ModEvents, works only after those events.
        ModBlockEntities.register(modBus);
        EcoBlocks.register(modBus);
        ModArmorMaterials.register(modBus);
        ModItems.register(modBus);
        OrganBlocks.register(modBus);
        ThornHedges.register(modBus);
        // Entity types attached here are read back by ModEvents when the attribute-creation event
        // fires, which Forge does after registration.
        ModEntities.register(modBus);
        ModFeatures.register(modBus);
        ModCreativeTabs.register(modBus);
        ModMobEffects.register(modBus);
        ModMenus.register(modBus);
        ModRecipes.register(modBus);
        ModSounds.register(modBus);
        ModParticles.register(modBus);
        ModAttachments.register(modBus);
        ModDataComponents.register(modBus);
        BaseStructures.register(modBus);

        // Register the common and client configs
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, OvergrownVegetationConfig.SPEC);
        // The COMMON spec applies on both sides and the CLIENT spec only on clients. Forge loads
        // each spec from its own config file.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, OvergrownClientConfig.SPEC);

        // Logged only if every step above returns without throwing.
        LOGGER.info("OvergrownVegetation (Forge 1.20.1) loaded.");
    }

    public static ResourceLocation id(String path) {
        // Example: id("giant_wood") gives overgrown_vegetation:giant_wood. The path may only use
        // characters ResourceLocation accepts (lowercase letters, digits, _, -, . and /); any
        // other character makes it throw.
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
