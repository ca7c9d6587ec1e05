/*
 * Declares the base's blocks, their block items, block entity types, creative tab entries and the
 * ammo crate's item handler capability, all through deferred registers, so the real objects are
 * created at registration time. Static fields initialise in declaration order when the class
 * loads, which is what init triggers. Most blocks are gathered into ALL, which drives item
 * creation, while the terminal is registered separately and added to the tab last. Two mod-bus
 * listeners fill the creative tab and attach the capability.
 */
package com.veltera.overgrownvegetation.base;

import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModCreativeTabs;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.items.wrapper.InvWrapper;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;

/**
 * The base's building materials and blocks, with their items, block entities
 * and creative-tab entries.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BaseBlocks {

    /**
     * Each call builds a new properties object copied from stone, so each asphalt variant gets its
     * own copy: hardness 1.5, blast resistance 6.
     */
    private static BlockBehaviour.Properties asphalt() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
                .mapColor(MapColor.COLOR_BLACK)
                .strength(1.5f, 6.0f);
    }

    /**
     * Concrete is far tougher, with hardness 8 and blast resistance 100, and it drops only when
     * mined with the correct tool.
     */
    private static BlockBehaviour.Properties concrete() {
        return BlockBehaviour.Properties.ofFullCopy(Blocks.LIGHT_GRAY_CONCRETE)
                .mapColor(MapColor.COLOR_LIGHT_GRAY)
                .requiresCorrectToolForDrops()
                .strength(8.0f, 100.0f);
    }

    public static final DeferredBlock<Block> ASPHALT =
            ModBlocks.BLOCKS.registerSimpleBlock("asphalt", asphalt());
    public static final DeferredBlock<Block> ASPHALT_SLAB =
            ModBlocks.BLOCKS.registerBlock("asphalt_slab", SlabBlock::new, asphalt());
    /**
     * The stair factory reads ASPHALT's default state with get() only when the register creates
     * the block, so ASPHALT, registered just above, must already exist by then.
     */
    public static final DeferredBlock<Block> ASPHALT_STAIRS =
            ModBlocks.BLOCKS.registerBlock("asphalt_stairs",
                    props -> new StairBlock(ASPHALT.get().defaultBlockState(), props), asphalt());

    public static final DeferredBlock<Block> REINFORCED_CONCRETE =
            ModBlocks.BLOCKS.registerSimpleBlock("reinforced_concrete", concrete());
    public static final DeferredBlock<Block> REINFORCED_CONCRETE_SLAB =
            ModBlocks.BLOCKS.registerBlock("reinforced_concrete_slab", SlabBlock::new, concrete());
    public static final DeferredBlock<Block> REINFORCED_CONCRETE_STAIRS =
            ModBlocks.BLOCKS.registerBlock("reinforced_concrete_stairs",
                    props -> new StairBlock(REINFORCED_CONCRETE.get().defaultBlockState(), props), concrete());
    /**
     * forceSolidOn marks the wall as solid regardless of its shape.
     */
    public static final DeferredBlock<Block> REINFORCED_CONCRETE_WALL =
            ModBlocks.BLOCKS.registerBlock("reinforced_concrete_wall", WallBlock::new, concrete().forceSolidOn());

    /** Sandbag revetment. */
    public static final DeferredBlock<Block> SANDBAGS =
            ModBlocks.BLOCKS.registerSimpleBlock("sandbags", BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .sound(SoundType.WOOL)
                    .strength(2.0f, 30.0f));

    /** Chain-link fence panel — soldiers' line-of-sight passes through it. */
    public static final DeferredBlock<Block> CHAIN_LINK_FENCE =
            ModBlocks.BLOCKS.registerBlock("chain_link_fence", IronBarsBlock::new,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BARS)
                            .mapColor(MapColor.METAL)
                            .sound(SoundType.CHAIN));

    /** A block of plate steel. */
    public static final DeferredBlock<Block> STEEL_PLATE =
            ModBlocks.BLOCKS.registerSimpleBlock("steel_plate", BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                    .mapColor(MapColor.METAL));

    /** The camp's ammunition locker: an inventory block. */
    public static final DeferredBlock<Block> AMMO_CRATE =
            ModBlocks.BLOCKS.registerBlock("ammo_crate", AmmoCrateBlock::new,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.BARREL)
                            .mapColor(MapColor.COLOR_GREEN)
                            .requiresCorrectToolForDrops());

    /** Base lighting at full light level. */
    public static final DeferredBlock<Block> FLOODLIGHT =
            ModBlocks.BLOCKS.registerBlock("floodlight", FloodlightBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .sound(SoundType.LANTERN)
                            .strength(3.5f, 6.0f)
                            .requiresCorrectToolForDrops()
                            .noOcclusion()
                            .lightLevel(state -> 15));

    /**
     * The jamming lamp: bright when bare, dim when COVERED.
     */
    public static final DeferredBlock<Block> JAMMING_LAMP =
            ModBlocks.BLOCKS.registerBlock("jamming_lamp", JammingLampBlock::new,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.LANTERN)
                            .mapColor(MapColor.COLOR_RED)
                            .noOcclusion()
                            .lightLevel(state -> state.getValue(JammingLampBlock.COVERED) ? 3 : 15));

    /**
     * This order becomes the order of the block items and of their creative tab entries.
     * BASE_TERMINAL is declared later and is not included, so code iterating all() never sees it.
     */
    private static final List<DeferredBlock<Block>> ALL = List.of(
            ASPHALT, ASPHALT_SLAB, ASPHALT_STAIRS,
            REINFORCED_CONCRETE, REINFORCED_CONCRETE_SLAB, REINFORCED_CONCRETE_STAIRS, REINFORCED_CONCRETE_WALL,
            SANDBAGS, CHAIN_LINK_FENCE, STEEL_PLATE, AMMO_CRATE, FLOODLIGHT, JAMMING_LAMP);

    /** Block items for every block in ALL. */
    private static final List<DeferredItem<BlockItem>> ITEMS = ALL.stream()
            .map(block -> ModItems.ITEMS.registerSimpleBlockItem(block, new Item.Properties()))
            .toList();

    /**
     * Returns the immutable List.of, so callers cannot add or remove blocks through it.
     */
    public static List<DeferredBlock<Block>> all() {
        return ALL;
    }

    /**
     * The supplier runs at registration, after blocks exist, so AMMO_CRATE.get() resolves there.
     * The ammo crate is the type's only valid block, and build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AmmoCrateBlockEntity>> AMMO_CRATE_ENTITY =
            ModBlockEntities.BLOCK_ENTITY_TYPES.register("ammo_crate",
                    () -> BlockEntityType.Builder.of(AmmoCrateBlockEntity::new, AMMO_CRATE.get()).build(null));

    /**
     * Same pattern, with the jamming lamp as the only valid block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JammingLampBlockEntity>> JAMMING_LAMP_ENTITY =
            ModBlockEntities.BLOCK_ENTITY_TYPES.register("jamming_lamp",
                    () -> BlockEntityType.Builder.of(JammingLampBlockEntity::new, JAMMING_LAMP.get()).build(null));

    /** The assembled base's control point. */
    public static final DeferredBlock<Block> BASE_TERMINAL =
            ModBlocks.BLOCKS.registerBlock("base_terminal", BaseTerminalBlock::new,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK)
                            .mapColor(MapColor.COLOR_GRAY)
                            .strength(8.0f, 100.0f)
                            .lightLevel(state -> 7));

    /** Item for the terminal, kept out of ALL/ITEMS. */
    private static final DeferredItem<BlockItem> BASE_TERMINAL_ITEM =
            ModItems.ITEMS.registerSimpleBlockItem(BASE_TERMINAL, new Item.Properties());

    /**
     * The supplier calls BASE_TERMINAL.get() only at registration time, once the terminal block
     * exists.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BaseTerminalBlockEntity>> BASE_TERMINAL_ENTITY =
            ModBlockEntities.BLOCK_ENTITY_TYPES.register("base_terminal",
                    () -> BlockEntityType.Builder.of(BaseTerminalBlockEntity::new, BASE_TERMINAL.get()).build(null));

    @SubscribeEvent
    public static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // ResourceKey instances are interned, so == works as an equality check here, and every
        // other tab is ignored.
        if (event.getTabKey() == ModCreativeTabs.HUMANITY.getKey()) {
            // The cast selects the accept(ItemLike) overload. ALL's items go in list order, and
            // the terminal follows them.
            ITEMS.forEach(item -> event.accept((ItemLike) item.get()));
            event.accept((ItemLike) BASE_TERMINAL_ITEM.get());
        }
    }

    /** The ammo crate exposes its inventory as an item handler. */
    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The side is ignored, so every face, and a query with no face, gets a wrapper over the
        // same crate inventory, and inserts and extracts act directly on its slots.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, AMMO_CRATE_ENTITY.get(),
                (be, side) -> new InvWrapper(be));
    }

    private BaseBlocks() {}

    /** An empty init that only triggers the class load (and thus the registrations above). */
    public static void init() {}
}
