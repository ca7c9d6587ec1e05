package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.item.InfectionProbeItem;
import com.veltera.overgrownvegetation.item.LianaItem;
import com.veltera.overgrownvegetation.item.ProtectiveMaskItem;
import com.veltera.overgrownvegetation.item.SporeMeterItem;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;
import com.veltera.overgrownvegetation.port.registries.DeferredSpawnEggItem;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.food.Foods;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PlaceOnWaterBlockItem;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Item registry for the mod. Every item, including those declared in other registry classes, is
 * added to ITEMS, and nothing is created until register(eventBus) runs.
 */
public final class ModItems {
    private ModItems() {}

    /**
     * This must stay above the static block and the fields below. Java runs static initializers in
     * textual order, so moving it lower would leave ITEMS null when they call it.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("overgrown_vegetation");

    static {
        // Gives each block in ModBlocks.displayOrder() an item, in that order, before any item
        // declared below. A block listed twice would be registered twice under the same name.
        ModBlocks.displayOrder().forEach(block -> {
            // This is an identity comparison against the holder, so it matches only if
            // displayOrder() hands back the same holder instances as the ModBlocks fields.
            if (block == ModBlocks.OVERGROWN_LIANA) {
                // The item takes the block's own id, so block and item always share a name.
                ITEMS.registerItem(block.getId().m_135815_(), properties -> new LianaItem(block.get(), properties), new Item.Properties());
            } else if (block == ModBlocks.ALGAE_FILM
                    || block == ModBlocks.SPORE_FILM
                    || block == ModBlocks.SEA_SPORE_BAND
                    || block == ModBlocks.LAVA_FERN_MAT) {
                // These four blocks get a PlaceOnWaterBlockItem instead of the default block item.
                ITEMS.registerItem(block.getId().m_135815_(),
                        properties -> new PlaceOnWaterBlockItem(block.get(), properties),
                        new Item.Properties());
            } else {
                // Every other block gets the plain block item.
                ITEMS.registerSimpleBlockItem(block);
            }
        });
    }

    public static final DeferredItem<DeferredSpawnEggItem> HIVE_NODE_SPAWN_EGG = ITEMS.registerItem("hive_node_spawn_egg",
            properties -> new DeferredSpawnEggItem(ModEntities.HIVE_NODE, 0x2B1D14, 0x4CE05A, properties),
            new Item.Properties());

    public static final DeferredItem<DeferredSpawnEggItem> FALCIMNES_SPAWN_EGG = ITEMS.registerItem("falcimnes_spawn_egg",
            properties -> new DeferredSpawnEggItem(ModEntities.FALCIMNES, 0x2F3A14, 0x9C8A2E, properties),
            new Item.Properties());

    public static final DeferredItem<DeferredSpawnEggItem> ARBORA_SPAWN_EGG = ITEMS.registerItem("arbora_spawn_egg",
            properties -> new DeferredSpawnEggItem(ModEntities.ARBORA, 0x4A5A2C, 0x8FA34C, properties),
            new Item.Properties());

    public static final DeferredItem<DeferredSpawnEggItem> BLIGHT_FERN_SPAWN_EGG = ITEMS.registerItem("blight_fern_spawn_egg",
            properties -> new DeferredSpawnEggItem(ModEntities.BLIGHT_FERN, 0x3F5A28, 0x7B2D8C, properties),
            new Item.Properties());

    /**
     * Uses an anonymous BlockItem subclass whose m_5812_ returns true for every stack, whatever
     * its contents.
     */
    public static final DeferredItem<BlockItem> GIANT_OVERGROWN_SAPLING_ITEM = ITEMS.registerItem("giant_overgrown_sapling",
            properties -> new BlockItem(ModBlocks.GIANT_OVERGROWN_SAPLING.get(), properties) {
                @Override
                public boolean m_5812_(ItemStack stack) {
                    return true;
                }
            },
            new Item.Properties());

    public static final DeferredItem<Item> SPORE = ITEMS.registerSimpleItem("spore", new Item.Properties());
    public static final int FILTER_DURABILITY = 256;

    /**
     * DoubleHighBlockItem places both halves of the two-block-tall door.
     */
    public static final DeferredItem<BlockItem> OVERGROWN_DOOR_ITEM = ITEMS.registerItem("overgrown_door",
            properties -> new DoubleHighBlockItem(ModBlocks.OVERGROWN_DOOR.get(), properties),
            new Item.Properties());

    public static final DeferredItem<BlockItem> OVERGROWN_CHEST_ITEM = ITEMS.registerItem("overgrown_chest",
            properties -> new BlockItem(ModBlocks.OVERGROWN_CHEST.get(), properties),
            new Item.Properties());

    public static final DeferredItem<BlockItem> OVERGROWN_BARREL_ITEM = ITEMS.registerItem("overgrown_barrel",
            properties -> new BlockItem(ModBlocks.OVERGROWN_BARREL.get(), properties),
            new Item.Properties());

    /**
     * The item keeps its own "overgrown_glowberry" name while placing OVERGROWN_GLOW_VINES.
     */
    public static final DeferredItem<ItemNameBlockItem> OVERGROWN_GLOWBERRY = ITEMS.registerItem("overgrown_glowberry",
            properties -> new ItemNameBlockItem(ModBlocks.OVERGROWN_GLOW_VINES.get(), properties),
            new Item.Properties().m_41489_(Foods.f_150381_));

    public static final DeferredItem<Item> VINE_FRUIT = ITEMS.registerSimpleItem("vine_fruit", new Item.Properties().m_41489_(Foods.f_150381_));
    public static final DeferredItem<Item> UNDEVELOPED_SEED = ITEMS.registerSimpleItem("undeveloped_seed", new Item.Properties().m_41489_(Foods.f_150381_));

    /**
     * This block item is also edible, with food properties built here rather than taken from
     * Foods.
     */
    public static final DeferredItem<BlockItem> LARGE_UNDEVELOPED_FRUIT_ITEM = ITEMS.registerItem("large_undeveloped_fruit",
            properties -> new BlockItem(ModBlocks.LARGE_UNDEVELOPED_FRUIT.get(), properties),
            new Item.Properties().m_41489_(new FoodProperties.Builder()
                    .m_38760_(6)
                    .m_38758_(0.6f)
                    .m_38765_()
                    .m_38767_()));

    public static final DeferredItem<Item> PLANT_FIBER = ITEMS.registerSimpleItem("plant_fiber", new Item.Properties());
    public static final DeferredItem<Item> SPORE_GLAND_TISSUE = ITEMS.registerSimpleItem("spore_gland_tissue", new Item.Properties());
    public static final DeferredItem<Item> SPORE_SAC = ITEMS.registerSimpleItem("spore_sac", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_ROTTEN_FLESH = ITEMS.registerSimpleItem("overgrown_rotten_flesh", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_BEEF = ITEMS.registerSimpleItem("overgrown_beef", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_LEATHER = ITEMS.registerSimpleItem("overgrown_leather", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_PORKCHOP = ITEMS.registerSimpleItem("overgrown_porkchop", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_MUTTON = ITEMS.registerSimpleItem("overgrown_mutton", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_WOOL = ITEMS.registerSimpleItem("overgrown_wool", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_CHICKEN = ITEMS.registerSimpleItem("overgrown_chicken", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_FEATHER = ITEMS.registerSimpleItem("overgrown_feather", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_BONE = ITEMS.registerSimpleItem("overgrown_bone", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_SPIDER_EYE = ITEMS.registerSimpleItem("overgrown_spider_eye", new Item.Properties());
    public static final DeferredItem<Item> OVERGROWN_ENDER_PEARL = ITEMS.registerSimpleItem("overgrown_ender_pearl", new Item.Properties().m_41487_(16));

    public static final DeferredItem<BlockItem> BLIGHT_FERN_ROOTED_ITEM = ITEMS.registerItem(
            "blight_fern_rooted",
            properties -> new BlockItem(ModBlocks.BLIGHT_FERN_ROOTED.get(), properties),
            new Item.Properties());

    public static final DeferredItem<SporeMeterItem> SPORE_METER = ITEMS.registerItem("spore_meter",
            SporeMeterItem::new,
            new Item.Properties().m_41487_(1));

    public static final DeferredItem<ProtectiveMaskItem> PROTECTIVE_MASK = ITEMS.registerItem("protective_mask",
            ProtectiveMaskItem::new,
            new Item.Properties().m_41487_(1));

    public static final DeferredItem<InfectionProbeItem> INFECTION_PROBE = ITEMS.registerItem("infection_probe",
            InfectionProbeItem::new,
            new Item.Properties().m_41487_(1));

    /**
     * Must run once, with the mod event bus. The aliases are added before ITEMS is handed to the
     * bus.
     */
    public static void register(IEventBus eventBus) {
        // Both vine ids resolve to the same wall_lycopsid item.
        ITEMS.addAlias(OvergrownVegetation.id("overgrown_creeping_vine"), OvergrownVegetation.id("wall_lycopsid"));
        ITEMS.addAlias(OvergrownVegetation.id("overgrown_thorn_vine"), OvergrownVegetation.id("wall_lycopsid"));
        ITEMS.addAlias(OvergrownVegetation.id("overgrown_shelf_lichen"), OvergrownVegetation.id("hanging_moss"));
        ITEMS.register(eventBus);
    }
}
