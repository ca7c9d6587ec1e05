/*
 * Registers the ley energy content. Two item data components hold a stored energy int and a wire
 * start position, alongside three blocks and their items, two block entity types and a world-gen
 * feature, all placed into shared registers owned by other registry classes. Suppliers call
 * PUMP.get() and PYLON.get(), so each block must be built before the item or block entity that
 * uses it. registerCapabilities exposes the pump's energy port and the battery's ENERGY-backed
 * storage, and acceptItems adds the items plus a pre-charged battery to a creative tab.
 */
package com.veltera.overgrownvegetation.registry;

import com.mojang.serialization.Codec;
import com.veltera.overgrownvegetation.ley.LeyBatteryItem;
import com.veltera.overgrownvegetation.ley.LeyFlowerBlock;
import com.veltera.overgrownvegetation.ley.LeyFlowerFeature;
import com.veltera.overgrownvegetation.ley.LeyPumpBlock;
import com.veltera.overgrownvegetation.ley.LeyPumpBlockEntity;
import com.veltera.overgrownvegetation.ley.LeyPylonBlock;
import com.veltera.overgrownvegetation.ley.LeyPylonBlockEntity;
import com.veltera.overgrownvegetation.ley.LeyPylonItem;
import com.veltera.overgrownvegetation.ley.LeyWireItem;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.RegisterCapabilitiesEvent;
import com.veltera.overgrownvegetation.port.component.DataComponentType;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.port.energy.ComponentEnergyStorage;
import com.veltera.overgrownvegetation.port.network.ByteBufCodecs;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;

import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModLey {
    private ModLey() {
    }

    public static void init() {
    }

    /**
     * The battery's charge lives on the stack in this component: it is saved with Codec.INT and
     * synced with VAR_INT, and both ComponentEnergyStorage and acceptItems read and write it.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ENERGY =
            ModDataComponents.COMPONENTS.registerComponentType("ley_energy",
                    builder -> builder.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Stored as a GlobalPos, so the saved point includes its dimension as well as its position; it
     * is saved and synced like ENERGY.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> WIRE_START =
            ModDataComponents.COMPONENTS.registerComponentType("ley_wire_start",
                    builder -> builder.persistent(GlobalPos.f_122633_).networkSynchronized(ByteBufCodecs.GLOBAL_POS));

    /**
     * The flower uses OffsetType.XZ, so each placed flower is shifted sideways by its position,
     * and PushReaction.DESTROY, so a piston breaks it instead of moving it.
     */
    public static final DeferredBlock<LeyFlowerBlock> FLOWER = ModBlocks.BLOCKS.registerBlock("ley_flower", LeyFlowerBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283916_).m_60910_().m_60966_().m_60918_(SoundType.f_56740_)
                    .m_222979_(BlockBehaviour.OffsetType.XZ).m_278166_(PushReaction.DESTROY));
    public static final DeferredBlock<LeyPumpBlock> PUMP = ModBlocks.BLOCKS.registerBlock("ley_pump", LeyPumpBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283818_).m_60913_(3.0F, 6.0F).m_60918_(SoundType.f_154663_));
    public static final DeferredBlock<LeyPylonBlock> PYLON = ModBlocks.BLOCKS.registerBlock("ley_pylon", LeyPylonBlock::new,
            BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283825_).m_60913_(2.0F, 3.0F).m_60955_().m_60918_(SoundType.f_56736_));

    public static final DeferredItem<BlockItem> FLOWER_ITEM = ModItems.ITEMS.registerSimpleBlockItem(FLOWER);
    public static final DeferredItem<BlockItem> PUMP_ITEM = ModItems.ITEMS.registerSimpleBlockItem(PUMP);
    /**
     * Uses a supplier that builds its own Properties and calls PYLON.get() inside it, so the pylon
     * block must exist before this item is built.
     */
    public static final DeferredItem<LeyPylonItem> PYLON_ITEM = ModItems.ITEMS.register("ley_pylon",
            () -> new LeyPylonItem(PYLON.get(), new Item.Properties()));
    public static final DeferredItem<LeyBatteryItem> BATTERY = ModItems.ITEMS.registerItem("ley_battery", LeyBatteryItem::new,
            new Item.Properties().m_41487_(1));
    /**
     * Unlike the battery, the wire passes 64 to m_41487_.
     */
    public static final DeferredItem<LeyWireItem> WIRE = ModItems.ITEMS.registerItem("ley_wire", LeyWireItem::new,
            new Item.Properties().m_41487_(64));

    /**
     * PUMP.get() runs inside the supplier, so the pump block has to be registered before the
     * register builds this type. Null is passed to m_58966_ unchanged.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LeyPumpBlockEntity>> PUMP_BE =
            ModBlockEntities.BLOCK_ENTITY_TYPES.register("ley_pump",
                    () -> BlockEntityType.Builder.m_155273_(LeyPumpBlockEntity::new, PUMP.get()).m_58966_(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LeyPylonBlockEntity>> PYLON_BE =
            ModBlockEntities.BLOCK_ENTITY_TYPES.register("ley_pylon",
                    () -> BlockEntityType.Builder.m_155273_(LeyPylonBlockEntity::new, PYLON.get()).m_58966_(null));

    public static final DeferredHolder<Feature<?>, LeyFlowerFeature> FLOWER_FEATURE =
            ModFeatures.FEATURES.register("ley_flowers", () -> new LeyFlowerFeature(NoneFeatureConfiguration.f_67815_));

    /** Wires the pump's energy port and the battery item into the port capability system. */
    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Every side gets the same answer: the lambda ignores direction and returns
        // pump.energyPort().
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, PUMP_BE.get(),
                (pump, direction) -> pump.energyPort());
        // Each query wraps the stack in a new ComponentEnergyStorage that reads and writes ENERGY,
        // limited by capacity() and maxTransfer(). Because the charge is kept on the stack,
        // separate wrappers see the same value.
        event.registerItem(Capabilities.EnergyStorage.ITEM,
                (stack, ignored) -> new ComponentEnergyStorage(stack, ENERGY.get(),
                        LeyBatteryItem.capacity(), LeyBatteryItem.maxTransfer()),
                BATTERY.get());
    }

    /**
     * Lists the five ley items, then adds a second battery stack whose ENERGY is set to
     * capacity(), so the tab shows the battery twice: once as a default stack and once full.
     */
    public static void acceptItems(CreativeModeTab.Output output) {
        output.m_246326_(FLOWER_ITEM.get());
        output.m_246326_(PUMP_ITEM.get());
        output.m_246326_(PYLON_ITEM.get());
        output.m_246326_(WIRE.get());
        output.m_246326_(BATTERY.get());
        ItemStack full = new ItemStack(BATTERY.get());
        OvItemData.set(full, ENERGY.get(), LeyBatteryItem.capacity());
        output.m_246342_(full);
    }

    /**
     * Direction.values() returns a new array on each call, and this field keeps one shared copy.
     * The array is public and can be changed, so writing into it would change it for every user.
     */
    public static final Direction[] DIRECTIONS = Direction.values();
}
