package com.veltera.overgrownvegetation.registry;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.RegisterCapabilitiesEvent;
import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.survival.vent.AirFilterItem;
import com.veltera.overgrownvegetation.survival.vent.VentBlock;
import com.veltera.overgrownvegetation.survival.vent.VentBlockEntity;
import com.veltera.overgrownvegetation.survival.vent.VentBlockItem;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Ley Ventilator block, its item and block entity, the Air Filter item,
 * and the energy and item capabilities the ventilator exposes.
 */
@Mod.EventBusSubscriber(
        modid = "overgrown_vegetation",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModVent {
    private ModVent() {}

    /**
     * Called only to load this class so its static registrations run.
     */
    public static void init() {
    }

    /** Integer data component stored on items, persisted and synced to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> FILTER_WASHES = ModDataComponents.COMPONENTS.registerComponentType("filter_washes", builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * The Ley Ventilator — a two-part block that needs the right tool, does not
     * occlude, and cannot be pushed by pistons.
     */
    public static final DeferredBlock<VentBlock> VENTILATOR = ModBlocks.BLOCKS.registerBlock("ley_ventilator",
        VentBlock::new,
        BlockBehaviour.Properties.m_284310_()
            .m_284180_(MapColor.f_283818_)
            .m_60913_(3.5F, 6.0F)
            .m_60999_()
            .m_60955_()
            .m_278166_(PushReaction.BLOCK)
            .m_60918_(SoundType.f_154663_));

    /**
     * This uses a supplier, not registerSimpleBlockItem, because the item is a VentBlockItem.
     * VENTILATOR.get() is resolved only when the item registers.
     */
    public static final DeferredItem<VentBlockItem> VENTILATOR_ITEM = ModItems.ITEMS.register("ley_ventilator",
        () -> new VentBlockItem(VENTILATOR.get(), new Item.Properties()));

    /** Air filter item, stacking to 16. */
    public static final DeferredItem<AirFilterItem> AIR_FILTER = ModItems.ITEMS.registerItem("air_filter", AirFilterItem::new, new Item.Properties().m_41487_(16));

    /**
     * The supplier defers VENTILATOR.get() to block-entity registration. The type is built without
     * a data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VentBlockEntity>> VENTILATOR_BE =
            ModBlockEntities.BLOCK_ENTITY_TYPES.register("ley_ventilator",
                    () -> BlockEntityType.Builder.m_155273_(VentBlockEntity::new, VENTILATOR.get()).m_58966_(null));

    // The block entity exposes energy and item ports directly; the non-LOWER
    // part of the block forwards both capabilities to the block entity at its base position.
    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The energy port ignores side, while the item port below takes it.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                VENTILATOR_BE.get(),
                (be, side) -> be.energyPort());
        event.registerBlock(
                Capabilities.EnergyStorage.BLOCK,
                (level, pos, state, be, side) -> {
                    // A LOWER part gets nothing from this provider. Any other part forwards to the
                    // block entity at basePos.
                    if (state.m_61143_(VentBlock.PART) == VentBlock.Part.LOWER) return null;
                    BlockEntity upper = level.m_7702_(VentBlock.basePos(pos, state));
                    // This yields null when no VentBlockEntity sits at the base position, so a
                    // forwarded query never throws.
                    return upper instanceof VentBlockEntity vent ? vent.energyPort() : null;
                },
                VENTILATOR.get());
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                VENTILATOR_BE.get(),
                (be, side) -> be.itemPort(side));
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> {
                    if (state.m_61143_(VentBlock.PART) == VentBlock.Part.LOWER) return null;
                    BlockEntity upper = level.m_7702_(VentBlock.basePos(pos, state));
                    // The queried side is passed on unchanged, so itemPort sees the face asked on
                    // the forwarding part, not a face of the base.
                    return upper instanceof VentBlockEntity vent ? vent.itemPort(side) : null;
                },
                VENTILATOR.get());
    }

    /**
     * Unlike ModResearch, nothing here is gated on an experimental feature.
     */
    public static void acceptItems(CreativeModeTab.Output output) {
        output.m_246326_(VENTILATOR_ITEM.get());
        output.m_246326_(AIR_FILTER.get());
    }
}
