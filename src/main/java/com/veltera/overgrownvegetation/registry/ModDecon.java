package com.veltera.overgrownvegetation.registry;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.RegisterCapabilitiesEvent;
import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.survival.decon.DeconRecipe;
import com.veltera.overgrownvegetation.survival.decon.WasherBlock;
import com.veltera.overgrownvegetation.survival.decon.WasherBlockEntity;
import com.veltera.overgrownvegetation.survival.decon.WasherBlockItem;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The decontamination surface: its recipe type and serializer, the gear-dirt data
 * component and the Ley Washer block, item and block entity.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModDecon {
    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModDecon() {}

    /** Reserved entry point; calling it loads the class so its registrations run. */
    public static void init() {}

    /** Decontamination recipe type. */
    public static final DeferredHolder<RecipeType<?>, RecipeType<DeconRecipe>> RECIPE_TYPE =
        ModRecipes.TYPES.register("decontamination",
            () -> RecipeType.simple(OvergrownVegetation.id("decontamination")));

    /** Decontamination recipe serializer. */
    public static final DeferredHolder<RecipeSerializer<?>, DeconRecipe.Serializer> RECIPE_SERIALIZER =
        ModRecipes.SERIALIZERS.register("decontamination", DeconRecipe.Serializer::new);

    /**
     * Amount of dirt carried by a piece of gear; persisted and synced to clients.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> GEAR_DIRT =
        ModDataComponents.COMPONENTS.registerComponentType("gear_dirt",
            builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Ley Washer: the decontamination machine; needs the correct tool to drop.
     */
    public static final DeferredBlock<WasherBlock> WASHER = ModBlocks.BLOCKS.registerBlock(
        "ley_washer",
        WasherBlock::new,
        BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283818_)
            .m_60913_(3.5f, 6.0f)
            .m_60999_()
            .m_60955_()
            .m_60918_(SoundType.f_154663_));

    /** The Ley Washer's item. */
    public static final DeferredItem<WasherBlockItem> WASHER_ITEM = ModItems.ITEMS.register(
        "ley_washer",
        () -> new WasherBlockItem(WASHER.get(), new Item.Properties()));

    /**
     * The supplier reads WASHER only when the register runs, after blocks exist. Reading it at
     * class load would hit an unregistered block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WasherBlockEntity>> WASHER_BE =
        ModBlockEntities.BLOCK_ENTITY_TYPES.register("ley_washer",
            () -> BlockEntityType.Builder.m_155273_(WasherBlockEntity::new, ModDecon.WASHER.get())
                .m_58966_(null));

    /** Exposes the washer's energy and item ports on every side. */
    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // side is ignored, so the same energy port answers on every face. That includes queries
        // with a null side.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, WASHER_BE.get(),
            (be, side) -> be.energyPort());
        // As with energy, one item port serves every face. Insertion and extraction from any side
        // go through be.itemPort().
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, WASHER_BE.get(),
            (be, side) -> be.itemPort());
    }

    /**
     * Adds only the washer item. The recipe, serializer and GEAR_DIRT component have no tab entry.
     */
    public static void acceptItems(CreativeModeTab.Output output) {
        // WASHER_ITEM.get() requires items to be registered, so call this only while tab contents
        // are built.
        output.m_246326_(WASHER_ITEM.get());
    }
}
