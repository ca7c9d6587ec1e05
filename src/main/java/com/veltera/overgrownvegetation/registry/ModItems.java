/*
 * Registers the mod's items into one deferred item register, ITEMS, which ModLeapers and ModLey
 * also add to. Static initializers run in source order: first a block item for each block from
 * ModBlocks.displayOrder(), then spawn eggs, foods, drops, instruments, materials, ammunition,
 * armor, cartridge factors, accessories and workshop block items. Each public field keeps a
 * DeferredItem handle whose get() yields the built item, and the lambdas passed in build their
 * items when the register calls them rather than when the field is set. register(eventBus) adds id
 * aliases and then attaches ITEMS to the bus.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.item.ArmorAccessory;
import com.veltera.overgrownvegetation.item.ArmorAccessoryItem;
import com.veltera.overgrownvegetation.item.CartridgeFactor;
import com.veltera.overgrownvegetation.item.CartridgeItem;
import com.veltera.overgrownvegetation.item.FactorItem;
import com.veltera.overgrownvegetation.item.InfectionProbeItem;
import com.veltera.overgrownvegetation.item.LianaItem;
import com.veltera.overgrownvegetation.item.LithopleuraHuskItem;
import com.veltera.overgrownvegetation.item.PackScannerItem;
import com.veltera.overgrownvegetation.item.PhaseMeterItem;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.item.PlantArmorItem;
import com.veltera.overgrownvegetation.item.PoweredArmorBlueprintItem;
import com.veltera.overgrownvegetation.item.PoweredArmorItem;
import com.veltera.overgrownvegetation.item.ProtectiveMaskItem;
import com.veltera.overgrownvegetation.item.SporeInfectionSyringeItem;
import com.veltera.overgrownvegetation.item.SporeMeterItem;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;
import com.veltera.overgrownvegetation.port.registries.DeferredSpawnEggItem;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.food.Foods;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PlaceOnWaterBlockItem;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModItems {
    private ModItems() {}

    /**
     * The single item register for the "overgrown_vegetation" namespace. It is declared first
     * because every later initializer, including both static blocks and the factor() and
     * accessory() helpers, writes into it; a field placed above it would find it still null. Other
     * classes' items join it only if those classes are initialized before it is attached; calling
     * their empty init() methods is enough to do that.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("overgrown_vegetation");

    static {
        // This block sits above the first field, so block items take the first places in the
        // register's order, in the order displayOrder() gives. Each listed block gets exactly one
        // item: the liana gets a LianaItem, four film and mat blocks get a PlaceOnWaterBlockItem,
        // and every other block gets a simple block item. The checks use ==, so only the very same
        // holder objects held in ModBlocks match.
        ModBlocks.displayOrder().forEach(block -> {
            if (block == ModBlocks.OVERGROWN_LIANA) {
                // The item id is the block id passed through m_135815_, so block and item share
                // one name; block.get() is read inside the lambda, when the item is built.
                ITEMS.registerItem(block.getId().m_135815_(), properties -> new LianaItem(block.get(), properties), new Item.Properties());
            } else if (block == ModBlocks.ALGAE_FILM
                    || block == ModBlocks.SPORE_FILM
                    || block == ModBlocks.SEA_SPORE_BAND
                    || block == ModBlocks.LAVA_FERN_MAT) {
                ITEMS.registerItem(block.getId().m_135815_(),
                        properties -> new PlaceOnWaterBlockItem(block.get(), properties),
                        new Item.Properties());
            } else {
                // Here the register takes the id from the block handle itself, so nothing in this
                // branch names the item.
                ITEMS.registerSimpleBlockItem(block);
            }
        });
    }

    /**
     * Each spawn egg gets its entity holder, not the entity type, so the type only has to exist
     * once the egg is built; the two int arguments are passed to DeferredSpawnEggItem unchanged.
     */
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
     * The sapling's item is an anonymous BlockItem subclass whose m_5812_ override returns true
     * for every stack, whatever the stack holds.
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
    /**
     * A compile-time constant, so any class that reads it gets 256 copied in at compile time and
     * must be recompiled if it changes. It is the m_41503_ argument of SPORE_FILTER below.
     */
    public static final int FILTER_DURABILITY = 256;

    /**
     * The door uses DoubleHighBlockItem instead of a plain BlockItem, so its item is tied to a
     * two-block-tall block.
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
     * ItemNameBlockItem places the glow vines block while the item keeps its own id,
     * "overgrown_glowberry"; it shares the Foods.f_150381_ food properties with VINE_FRUIT and
     * UNDEVELOPED_SEED.
     */
    public static final DeferredItem<ItemNameBlockItem> OVERGROWN_GLOWBERRY = ITEMS.registerItem("overgrown_glowberry",
            properties -> new ItemNameBlockItem(ModBlocks.OVERGROWN_GLOW_VINES.get(), properties),
            new Item.Properties().m_41489_(Foods.f_150381_));

    public static final DeferredItem<Item> VINE_FRUIT = ITEMS.registerSimpleItem("vine_fruit", new Item.Properties().m_41489_(Foods.f_150381_));
    public static final DeferredItem<Item> UNDEVELOPED_SEED = ITEMS.registerSimpleItem("undeveloped_seed", new Item.Properties().m_41489_(Foods.f_150381_));

    /**
     * This block item is the only one here with a food built from scratch: the builder gets 6 from
     * m_38760_ and 0.6f from m_38758_, and then two calls that take no arguments.
     */
    public static final DeferredItem<BlockItem> LARGE_UNDEVELOPED_FRUIT_ITEM = ITEMS.registerItem("large_undeveloped_fruit",
            properties -> new BlockItem(ModBlocks.LARGE_UNDEVELOPED_FRUIT.get(), properties),
            new Item.Properties().m_41489_(new FoodProperties.Builder()
                    .m_38760_(6)
                    .m_38758_(0.6f)
                    .m_38765_()
                    .m_38767_()));

    /**
     * The drops below use default properties, except OVERGROWN_ENDER_PEARL, which passes 16 to
     * m_41487_.
     */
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

    /**
     * The rooted fern's block item is registered by hand with its own id here, outside the
     * displayOrder() loop.
     */
    public static final DeferredItem<BlockItem> BLIGHT_FERN_ROOTED_ITEM = ITEMS.registerItem(
            "blight_fern_rooted",
            properties -> new BlockItem(ModBlocks.BLIGHT_FERN_ROOTED.get(), properties),
            new Item.Properties());

    /**
     * Each of the four instruments is built with a constructor reference and passes 1 to m_41487_.
     * PACK_SCANNER, the syringes, the accessories and the blueprint and cartridge use the same
     * setting.
     */
    public static final DeferredItem<SporeMeterItem> SPORE_METER = ITEMS.registerItem("spore_meter",
            SporeMeterItem::new,
            new Item.Properties().m_41487_(1));

    public static final DeferredItem<ProtectiveMaskItem> PROTECTIVE_MASK = ITEMS.registerItem("protective_mask",
            ProtectiveMaskItem::new,
            new Item.Properties().m_41487_(1));

    public static final DeferredItem<InfectionProbeItem> INFECTION_PROBE = ITEMS.registerItem("infection_probe",
            InfectionProbeItem::new,
            new Item.Properties().m_41487_(1));

    public static final DeferredItem<PhaseMeterItem> PHASE_METER = ITEMS.registerItem("phase_meter",
            PhaseMeterItem::new,
            new Item.Properties().m_41487_(1));

    /** Creative-only: reveals the pack of the nearest swarm mob. */
    public static final DeferredItem<PackScannerItem> PACK_SCANNER = ITEMS.registerItem("pack_scanner",
            PackScannerItem::new,
            new Item.Properties().m_41487_(1));

    /** Creative-only syringes, one per spore infection level: spore_infection_syringe_1 sets amplifier 0. */
    public static final List<DeferredItem<SporeInfectionSyringeItem>> SPORE_INFECTION_SYRINGES =
            IntStream.rangeClosed(0, EffectTable.MAX_LEVEL_INDEX)
                    .mapToObj(amplifier -> ITEMS.registerItem("spore_infection_syringe_" + (amplifier + 1),
                            properties -> new SporeInfectionSyringeItem(amplifier, properties),
                            new Item.Properties().m_41487_(1)))
                    .toList();

    // ========== Materials ==========

    /** Repair materials of the ModTiers tool tiers. */
    public static final DeferredItem<Item> CHLOROPHYLLITE = ITEMS.registerSimpleItem("chlorophyllite", new Item.Properties());
    /**
     * Registered directly after CHLOROPHYLLITE, under the same Materials heading.
     */
    public static final DeferredItem<Item> CHLOROPHYLLITE_ALLOY = ITEMS.registerSimpleItem("chlorophyllite_alloy", new Item.Properties());
    public static final DeferredItem<Item> SUNLIGHT_ALLOY = ITEMS.registerSimpleItem("sunlight_alloy", new Item.Properties());

    // ========== Human Defences ==========

    /** Gun turret ammunition. */
    public static final DeferredItem<Item> AUTOCANNON_ROUND = ITEMS.registerSimpleItem("autocannon_round", new Item.Properties());
    /** Siege cannon ammunition. */
    public static final DeferredItem<Item> SIEGE_SHELL = ITEMS.registerSimpleItem("siege_shell", new Item.Properties());
    /**
     * Filter for the spore devices and the mask. It wears down like durability, so a spent filter
     * shows its FILTER_DURABILITY as used up.
     */
    public static final DeferredItem<Item> SPORE_FILTER = ITEMS.registerSimpleItem("spore_filter",
            new Item.Properties().m_41503_(FILTER_DURABILITY));

    // ========== Plant & Powered Armor ==========

    public static final DeferredItem<PlantArmorItem> PLANT_ARMOR = ITEMS.registerItem("plant_armor",
            properties -> new PlantArmorItem(ModArmorMaterials.PLANT_ARMOR.getDelegate(), properties),
            new Item.Properties().m_41503_(PlantArmor.Stage.ONE.durability));

    /** One powered armor piece per armor slot; durability from the design data armor table "powered_armor". */
    private static final Map<ArmorItem.Type, DeferredItem<PoweredArmorItem>> POWERED_ARMOR = new EnumMap<>(ArmorItem.Type.class);

    static {
        // Covers the four slots in a fixed order, and each id comes out as "powered_armor_" plus
        // type.getName(). Unlike registerItem, register takes a supplier that builds its own
        // Properties, so the durability lookup DesignData.gear().armor("powered_armor") runs only
        // when the item is built. A slot missing from this array never gets a map entry. The block
        // must come after the EnumMap field: moved above it, put() would run on a null map.
        for (ArmorItem.Type type : new ArmorItem.Type[] {
                ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE, ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS}) {
            // The durability is read when the item is built, so a loaded gear table applies.
            POWERED_ARMOR.put(type, ITEMS.register("powered_armor_" + type.getName(),
                    () -> new PoweredArmorItem(ModArmorMaterials.POWERED_ARMOR.getDelegate(), type,
                            new Item.Properties().m_41503_(DesignData.gear().armor("powered_armor").durability(type)))));
        }
    }

    /** The powered armor item for a slot, or null for a slot without one. */
    @Nullable
    public static Item poweredArmorItem(ArmorItem.Type type) {
        // EnumMap.get yields null for any slot the static block did not fill. The null check
        // returns null instead of calling get() on nothing, so poweredArmorItem(type) never throws
        // for a missing slot.
        DeferredItem<PoweredArmorItem> item = POWERED_ARMOR.get(type);
        return item == null ? null : item.get();
    }

    /** Powered armor blueprint; a blank one is written at the powered armor table. */
    public static final DeferredItem<PoweredArmorBlueprintItem> POWERED_ARMOR_BLUEPRINT = ITEMS.registerItem("powered_armor_blueprint",
            PoweredArmorBlueprintItem::new, new Item.Properties().m_41487_(1));

    /** Empty cartridge; factors are loaded into it at the powered armor table. */
    public static final DeferredItem<CartridgeItem> CARTRIDGE = ITEMS.registerItem("cartridge",
            CartridgeItem::new, new Item.Properties().m_41487_(1));

    /**
     * The five factor items are built through factor() further down, which works in a field
     * initializer because methods exist before static initialization starts, and ITEMS is already
     * set by then.
     */
    public static final DeferredItem<FactorItem> FACTOR_IMPACT = factor("factor_impact", CartridgeFactor.IMPACT);
    public static final DeferredItem<FactorItem> FACTOR_PIERCE = factor("factor_pierce", CartridgeFactor.PIERCE);
    public static final DeferredItem<FactorItem> FACTOR_BLAST = factor("factor_blast", CartridgeFactor.BLAST);
    public static final DeferredItem<FactorItem> FACTOR_TOXIN = factor("factor_toxin", CartridgeFactor.TOXIN);
    public static final DeferredItem<FactorItem> FACTOR_SPORE = factor("factor_spore", CartridgeFactor.SPORE);

    /**
     * The accessory items go through accessory(); two of the ids end in "extension" rather than
     * "accessory", and the registered ids are these literals as written.
     */
    public static final DeferredItem<ArmorAccessoryItem> NIGHT_VISION_ACCESSORY = accessory("night_vision_accessory", ArmorAccessory.NIGHT_VISION);
    public static final DeferredItem<ArmorAccessoryItem> ENEMY_SENSE_ACCESSORY = accessory("enemy_sense_accessory", ArmorAccessory.ENEMY_SENSE);
    public static final DeferredItem<ArmorAccessoryItem> SWIFT_ACCESSORY = accessory("swift_accessory", ArmorAccessory.SWIFT);
    public static final DeferredItem<ArmorAccessoryItem> CUSHION_ACCESSORY = accessory("cushion_accessory", ArmorAccessory.CUSHION);
    public static final DeferredItem<ArmorAccessoryItem> MINING_EXTENSION = accessory("mining_extension", ArmorAccessory.MINING);
    public static final DeferredItem<ArmorAccessoryItem> ANCHOR_EXTENSION = accessory("anchor_extension", ArmorAccessory.ANCHOR);

    /** Block items of the two workshop blocks. */
    public static final DeferredItem<BlockItem> POWERED_ARMOR_TABLE_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.POWERED_ARMOR_TABLE);
    /**
     * Like every registerSimpleBlockItem call here, the id comes from the block handle, and the
     * block is resolved only when the item is built.
     */
    public static final DeferredItem<BlockItem> FACTOR_EXTRACTOR_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.FACTOR_EXTRACTOR);
    /** Block item of the siege cannon. */
    public static final DeferredItem<BlockItem> SIEGE_CANNON_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.SIEGE_CANNON);

    /** Block items of the blocks a player builds and nothing else hands out. */
    public static final DeferredItem<BlockItem> RESEARCH_TABLE_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.RESEARCH_TABLE);
    /**
     * The remaining workshop and defence blocks each get a plain block item, added to the register
     * in this order.
     */
    public static final DeferredItem<BlockItem> DECONTAMINATOR_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.DECONTAMINATOR);
    public static final DeferredItem<BlockItem> BEAM_SHIELD_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.BEAM_SHIELD);
    public static final DeferredItem<BlockItem> GUN_TURRET_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.GUN_TURRET);
    public static final DeferredItem<BlockItem> SPORE_PURIFIER_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.SPORE_PURIFIER);
    public static final DeferredItem<BlockItem> SPORE_DIFFUSER_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.SPORE_DIFFUSER);
    public static final DeferredItem<BlockItem> TARGET_BLOCK_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.TARGET_BLOCK);
    public static final DeferredItem<BlockItem> REPELLENT_LAMP_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.REPELLENT_LAMP);
    public static final DeferredItem<BlockItem> BARBED_WIRE_ITEM = ITEMS.registerSimpleBlockItem(ModBlocks.BARBED_WIRE);
    /** The husk's item, drawn by its GeckoLib renderer. */
    public static final DeferredItem<LithopleuraHuskItem> LITHOPLEURA_HUSK_ITEM = ITEMS.registerItem("lithopleura_husk",
            properties -> new LithopleuraHuskItem(ModBlocks.LITHOPLEURA_HUSK.get(), properties), new Item.Properties());

    /**
     * Builds a fresh Properties for each call, and the lambda captures the factor, so every
     * FactorItem is bound to the one CartridgeFactor it was given.
     */
    private static DeferredItem<FactorItem> factor(String id, CartridgeFactor factor) {
        return ITEMS.registerItem(id, properties -> new FactorItem(factor, properties), new Item.Properties());
    }

    /**
     * Unlike factor(), this helper passes 1 to m_41487_ for every accessory, and the lambda binds
     * the single ArmorAccessory given.
     */
    private static DeferredItem<ArmorAccessoryItem> accessory(String id, ArmorAccessory accessory) {
        return ITEMS.registerItem(id, properties -> new ArmorAccessoryItem(accessory, properties),
                new Item.Properties().m_41487_(1));
    }

    /**
     * Calling this static method initializes ModItems first, so every field and both static blocks
     * have already added their items. The three aliases point two vine ids at "wall_lycopsid" and
     * the lichen id at "hanging_moss". They are added before the register is attached to the bus,
     * and attaching it is the final step.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.addAlias(OvergrownVegetation.id("overgrown_creeping_vine"), OvergrownVegetation.id("wall_lycopsid"));
        ITEMS.addAlias(OvergrownVegetation.id("overgrown_thorn_vine"), OvergrownVegetation.id("wall_lycopsid"));
        ITEMS.addAlias(OvergrownVegetation.id("overgrown_shelf_lichen"), OvergrownVegetation.id("hanging_moss"));
        ITEMS.register(eventBus);
    }
}
