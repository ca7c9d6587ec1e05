/*
 * Registers the conduit gear line through static final fields, so every block, item, armor
 * material and feature is handed to the shared ModBlocks, ModItems, ModArmorMaterials and
 * ModFeatures registers when the class initialises, which init() or any first touch triggers.
 * Numbers for the tier, crossbow and armor come from DesignData.gearTiers(), and both the tier and
 * the armor material use CONDUIT_PLATE as repair ingredient through suppliers read later.
 * chargeables() is the one list that drives both the energy capability registration in
 * Capabilities and the uncharged-and-charged pairs in the creative tab listing, which ends by
 * appending the mob drops.
 */
package com.veltera.overgrownvegetation.gear;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.capabilities.RegisterCapabilitiesEvent;
import com.veltera.overgrownvegetation.port.energy.ComponentEnergyStorage;
import com.veltera.overgrownvegetation.port.item.OvArmorMaterial;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.registry.ModArmorMaterials;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModFeatures;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModLey;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.ForgeTier;
import net.minecraftforge.common.TierSortingRegistry;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The conduit gear line: the fungal and conduit ores and materials, the
 * root crystal, conduit tools, weapons and armor, and the ley-charge energy
 * capability on the chargeable items.
 *
 * <p>{@link #init()} touches this class, running the static initialisers and
 * wiring the {@link ModMobDrops} half too.
 */
public final class ModGear {

  /**
   * Holds only static registrations and methods, so it is never instantiated.
   */
  private ModGear() {}

  /** Wires both halves of the line. */
  public static void init() {
    // ModMobDrops.init() has an empty body, so this call exists to force that class's static
    // initialiser, which registers every drop; ModGear itself is already initialised by this
    // static call.
    ModMobDrops.init();
  }

  // ---------------------------------------------------------------
  // Ores and materials
  // ---------------------------------------------------------------

  /** Fungal Ore, stone and deepslate variants; drops no experience. */
  public static final DeferredBlock<DropExperienceBlock> FUNGAL_ORE =
      ModBlocks.BLOCKS.registerBlock(
          "fungal_ore",
          properties -> new DropExperienceBlock(properties, ConstantInt.m_146483_(0)),
          BlockBehaviour.Properties.m_284310_()
              .m_284180_(MapColor.f_283947_)
              .m_280658_(NoteBlockInstrument.BASEDRUM)
              .m_60999_()
              .m_60913_(3.0F, 3.0F));

  /**
   * Differs from FUNGAL_ORE only in its map colour, 4.5F instead of 3.0F as the first value given
   * to m_60913_, and an added sound type; it too gives a constant 0 experience.
   */
  public static final DeferredBlock<DropExperienceBlock> DEEPSLATE_FUNGAL_ORE =
      ModBlocks.BLOCKS.registerBlock(
          "deepslate_fungal_ore",
          properties -> new DropExperienceBlock(properties, ConstantInt.m_146483_(0)),
          BlockBehaviour.Properties.m_284310_()
              .m_284180_(MapColor.f_283875_)
              .m_280658_(NoteBlockInstrument.BASEDRUM)
              .m_60999_()
              .m_60913_(4.5F, 3.0F)
              .m_60918_(SoundType.f_154677_));

  /**
   * The block handle is passed by value while the class initialises, so each block item field must
   * stay below the block field it wraps; a simple-name reference above the declaration would not
   * compile.
   */
  public static final DeferredItem<BlockItem> FUNGAL_ORE_ITEM =
      ModItems.ITEMS.registerSimpleBlockItem(FUNGAL_ORE);

  public static final DeferredItem<BlockItem> DEEPSLATE_FUNGAL_ORE_ITEM =
      ModItems.ITEMS.registerSimpleBlockItem(DEEPSLATE_FUNGAL_ORE);

  /**
   * The fungal raw metal and ingot are plain items with default properties and no special
   * behaviour here.
   */
  public static final DeferredItem<Item> RAW_FUNGAL_METAL =
      ModItems.ITEMS.registerSimpleItem("raw_fungal_metal", new Item.Properties());

  public static final DeferredItem<Item> FUNGAL_METAL_INGOT =
      ModItems.ITEMS.registerSimpleItem("fungal_metal_ingot", new Item.Properties());

  /** Conduit Ore, stone and deepslate variants; drops 0 to 2 experience. */
  public static final DeferredBlock<DropExperienceBlock> CONDUIT_ORE =
      ModBlocks.BLOCKS.registerBlock(
          "conduit_ore",
          properties -> new DropExperienceBlock(properties, UniformInt.m_146622_(0, 2)),
          BlockBehaviour.Properties.m_284310_()
              .m_284180_(MapColor.f_283947_)
              .m_280658_(NoteBlockInstrument.BASEDRUM)
              .m_60999_()
              .m_60913_(3.0F, 3.0F));

  /**
   * Same pattern as the fungal deepslate ore, but with the 0 to 2 uniform experience of
   * CONDUIT_ORE.
   */
  public static final DeferredBlock<DropExperienceBlock> DEEPSLATE_CONDUIT_ORE =
      ModBlocks.BLOCKS.registerBlock(
          "deepslate_conduit_ore",
          properties -> new DropExperienceBlock(properties, UniformInt.m_146622_(0, 2)),
          BlockBehaviour.Properties.m_284310_()
              .m_284180_(MapColor.f_283875_)
              .m_280658_(NoteBlockInstrument.BASEDRUM)
              .m_60999_()
              .m_60913_(4.5F, 3.0F)
              .m_60918_(SoundType.f_154677_));

  /** Overgrown Conduit Ore, stone and deepslate variants. */
  public static final DeferredBlock<DropExperienceBlock> OVERGROWN_CONDUIT_ORE =
      ModBlocks.BLOCKS.registerBlock(
          "overgrown_conduit_ore",
          properties -> new DropExperienceBlock(properties, UniformInt.m_146622_(0, 2)),
          BlockBehaviour.Properties.m_284310_()
              .m_284180_(MapColor.f_283784_)
              .m_280658_(NoteBlockInstrument.BASEDRUM)
              .m_60999_()
              .m_60913_(3.0F, 3.0F));

  /**
   * Shares the overgrown map colour of OVERGROWN_CONDUIT_ORE and takes the deepslate value 4.5F
   * and sound type.
   */
  public static final DeferredBlock<DropExperienceBlock> OVERGROWN_DEEPSLATE_CONDUIT_ORE =
      ModBlocks.BLOCKS.registerBlock(
          "overgrown_deepslate_conduit_ore",
          properties -> new DropExperienceBlock(properties, UniformInt.m_146622_(0, 2)),
          BlockBehaviour.Properties.m_284310_()
              .m_284180_(MapColor.f_283784_)
              .m_280658_(NoteBlockInstrument.BASEDRUM)
              .m_60999_()
              .m_60913_(4.5F, 3.0F)
              .m_60918_(SoundType.f_154677_));

  /** A small amethyst-style crystal cluster that gives off light level 2. */
  public static final DeferredBlock<net.minecraft.world.level.block.AmethystClusterBlock>
      SMALL_ROOT_CRYSTAL =
          ModBlocks.BLOCKS.registerBlock(
              "small_root_crystal",
              properties -> new net.minecraft.world.level.block.AmethystClusterBlock(3, 4, properties),
              BlockBehaviour.Properties.m_284310_()
                  .m_284180_(MapColor.f_283916_)
                  .m_280606_()
                  .m_60955_()
                  .m_60978_(1.0F)
                  .m_60918_(SoundType.f_154656_)
                  .m_60953_(state -> 2)
                  .m_278166_(PushReaction.DESTROY));

  /**
   * The four conduit ore items and the root crystal item below follow the same rule: declared
   * after the block they wrap.
   */
  public static final DeferredItem<BlockItem> CONDUIT_ORE_ITEM =
      ModItems.ITEMS.registerSimpleBlockItem(CONDUIT_ORE);

  public static final DeferredItem<BlockItem> DEEPSLATE_CONDUIT_ORE_ITEM =
      ModItems.ITEMS.registerSimpleBlockItem(DEEPSLATE_CONDUIT_ORE);

  public static final DeferredItem<BlockItem> OVERGROWN_CONDUIT_ORE_ITEM =
      ModItems.ITEMS.registerSimpleBlockItem(OVERGROWN_CONDUIT_ORE);

  public static final DeferredItem<BlockItem> OVERGROWN_DEEPSLATE_CONDUIT_ORE_ITEM =
      ModItems.ITEMS.registerSimpleBlockItem(OVERGROWN_DEEPSLATE_CONDUIT_ORE);

  public static final DeferredItem<BlockItem> SMALL_ROOT_CRYSTAL_ITEM =
      ModItems.ITEMS.registerSimpleBlockItem(SMALL_ROOT_CRYSTAL);

  public static final DeferredItem<Item> RAW_CONDUIT =
      ModItems.ITEMS.registerSimpleItem("raw_conduit", new Item.Properties());

  public static final DeferredItem<Item> CONDUIT_INGOT =
      ModItems.ITEMS.registerSimpleItem("conduit_ingot", new Item.Properties());

  /**
   * CONDUIT_PLATE is the repair ingredient of both CONDUIT_TIER and the conduit armor material,
   * each read through a supplier when asked.
   */
  public static final DeferredItem<Item> CONDUIT_PLATE =
      ModItems.ITEMS.registerSimpleItem("conduit_plate", new Item.Properties());

  public static final DeferredItem<Item> CONDUIT_ENGINE =
      ModItems.ITEMS.registerSimpleItem("conduit_engine", new Item.Properties());

  public static final DeferredItem<Item> OVERGROWN_RAW_CONDUIT =
      ModItems.ITEMS.registerSimpleItem("overgrown_raw_conduit", new Item.Properties());

  public static final DeferredItem<Item> OVERGROWN_CONDUIT_INGOT =
      ModItems.ITEMS.registerSimpleItem("overgrown_conduit_ingot", new Item.Properties());

  // ---------------------------------------------------------------
  // Tool and weapon tier (above diamond, below netherite)
  // ---------------------------------------------------------------

  public static final Tier CONDUIT_TIER =
      TierSortingRegistry.registerTier(
          new ForgeTier(
              Tiers.DIAMOND.m_6604_(),
              DesignData.gearTiers().conduit.durability,
              DesignData.gearTiers().conduit.speed,
              DesignData.gearTiers().conduit.attackBonus,
              DesignData.gearTiers().conduit.enchantability,
              null,
              () -> Ingredient.m_43929_(CONDUIT_PLATE.get())),
          OvergrownVegetation.id("conduit"),
          List.of(Tiers.DIAMOND),
          List.of(Tiers.NETHERITE));

  /**
   * The lambda reads CONDUIT_TIER only when the register builds the item, so every tool and the
   * sword share the one tier registered above diamond and below netherite.
   */
  public static final DeferredItem<ConduitTools.Pickaxe> CONDUIT_PICKAXE =
      ModItems.ITEMS.registerItem(
          "conduit_pickaxe",
          properties -> new ConduitTools.Pickaxe(CONDUIT_TIER, properties),
          new Item.Properties());

  public static final DeferredItem<ConduitTools.Axe> CONDUIT_AXE =
      ModItems.ITEMS.registerItem(
          "conduit_axe",
          properties -> new ConduitTools.Axe(CONDUIT_TIER, properties),
          new Item.Properties());

  public static final DeferredItem<ConduitTools.Shovel> CONDUIT_SHOVEL =
      ModItems.ITEMS.registerItem(
          "conduit_shovel",
          properties -> new ConduitTools.Shovel(CONDUIT_TIER, properties),
          new Item.Properties());

  public static final DeferredItem<ConduitTools.Hoe> CONDUIT_HOE =
      ModItems.ITEMS.registerItem(
          "conduit_hoe",
          properties -> new ConduitTools.Hoe(CONDUIT_TIER, properties),
          new Item.Properties());

  public static final DeferredItem<ConduitWeapons.Sword> CONDUIT_SWORD =
      ModItems.ITEMS.registerItem(
          "conduit_sword",
          properties -> new ConduitWeapons.Sword(CONDUIT_TIER, properties),
          new Item.Properties());

  /**
   * The crossbow takes no tier; its properties get 1 and the DesignData crossbow durability
   * instead.
   */
  public static final DeferredItem<ConduitWeapons.Crossbow> CONDUIT_CROSSBOW =
      ModItems.ITEMS.registerItem(
          "conduit_crossbow",
          ConduitWeapons.Crossbow::new,
          new Item.Properties()
              .m_41487_(1)
              .m_41503_(DesignData.gearTiers().crossbow.durability));

  // ---------------------------------------------------------------
  // Conduit armor
  // ---------------------------------------------------------------

  public static final DeferredHolder<ArmorMaterial, ArmorMaterial> CONDUIT_ARMOR_MATERIAL =
      ModArmorMaterials.ARMOR_MATERIALS.register(
          "conduit",
          () -> {
            // The supplier runs when the register resolves the entry, so the design values are
            // read at that point rather than at class initialisation.
            var armor = DesignData.gearTiers().armor;
            // All four armor types are filled below, so the material has a defense value for each
            // piece this class registers.
            var defense = new EnumMap<ArmorItem.Type, Integer>(ArmorItem.Type.class);
            defense.put(ArmorItem.Type.HELMET, armor.helmetDefense);
            defense.put(ArmorItem.Type.CHESTPLATE, armor.chestplateDefense);
            defense.put(ArmorItem.Type.LEGGINGS, armor.leggingsDefense);
            defense.put(ArmorItem.Type.BOOTS, armor.bootsDefense);
            // Passes a single layer named "conduit"; toughness and knockback resistance come
            // straight from the design data.
            return new OvArmorMaterial(
                defense,
                armor.enchantability,
                SoundEvents.f_11677_,
                () -> Ingredient.m_43929_(CONDUIT_PLATE.get()),
                List.of(
                    new OvArmorMaterial.Layer(OvergrownVegetation.id("conduit"))),
                armor.toughness,
                armor.knockbackResistance);
          });

  /**
   * Each piece goes through armorPiece, which pairs its armor type with the shared material and a
   * type-scaled durability.
   */
  public static final DeferredItem<ConduitArmor.Piece> CONDUIT_HELMET =
      armorPiece("conduit_helmet", ArmorItem.Type.HELMET);

  public static final DeferredItem<ConduitArmor.Piece> CONDUIT_CHESTPLATE =
      armorPiece("conduit_chestplate", ArmorItem.Type.CHESTPLATE);

  public static final DeferredItem<ConduitArmor.Piece> CONDUIT_LEGGINGS =
      armorPiece("conduit_leggings", ArmorItem.Type.LEGGINGS);

  public static final DeferredItem<ConduitArmor.Piece> CONDUIT_BOOTS =
      armorPiece("conduit_boots", ArmorItem.Type.BOOTS);

  /**
   * The durability is computed right away while the class initialises, but CONDUIT_ARMOR_MATERIAL
   * is only read inside the lambda when the item is created.
   */
  private static DeferredItem<ConduitArmor.Piece> armorPiece(
      String id, ArmorItem.Type type) {
    // For example, CONDUIT_CHESTPLATE passes CHESTPLATE, so with a design multiplier of 20 its
    // properties get 16 * 20 = 320.
    return ModItems.ITEMS.registerItem(
        id,
        properties -> new ConduitArmor.Piece(CONDUIT_ARMOR_MATERIAL, type, properties),
        new Item.Properties()
            .m_41503_(armorDurability(type, DesignData.gearTiers().armor.durabilityMultiplier)));
  }

  /**
   * Base durability per armor type (11/16/15/13 for
   * helmet/chestplate/leggings/boots) times the design-tunable multiplier.
   */
  private static int armorDurability(ArmorItem.Type type, int multiplier) {
    // A switch expression over the armor type with no default; all four constants are covered, so
    // it yields a base for each piece registered here.
    int base =
        switch (type) {
          case HELMET -> 11;
          case CHESTPLATE -> 16;
          case LEGGINGS -> 15;
          case BOOTS -> 13;
        };
    // Plain int product; BOOTS with a multiplier of 3 gives 13 * 3 = 39.
    return base * multiplier;
  }

  /** Every ley-powered item. */
  public static List<DeferredItem<? extends Item>> chargeables() {
    // Builds a fresh immutable list of ten entries on each call; its order sets the order of the
    // charged pairs in the creative tab, and its contents decide which items get the energy
    // capability.
    return List.of(
        CONDUIT_PICKAXE,
        CONDUIT_AXE,
        CONDUIT_SHOVEL,
        CONDUIT_HOE,
        CONDUIT_SWORD,
        CONDUIT_CROSSBOW,
        CONDUIT_HELMET,
        CONDUIT_CHESTPLATE,
        CONDUIT_LEGGINGS,
        CONDUIT_BOOTS);
  }

  // ---------------------------------------------------------------
  // Worldgen
  // ---------------------------------------------------------------

  /** The feature that places conduit ore. */
  public static final DeferredHolder<Feature<?>, ConduitOre.Placer> CONDUIT_ORE_FEATURE =
      ModFeatures.FEATURES.register(
          "conduit_ore", () -> new ConduitOre.Placer(NoneFeatureConfiguration.f_67815_));

  // ---------------------------------------------------------------
  // Capability registration — fires on the mod bus
  // ---------------------------------------------------------------

  /** Registers the energy capability on the chargeable gear. */
  @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class Capabilities {

    /**
     * Only the static event handler is used, so no instances are made.
     */
    private Capabilities() {}

    /**
     * The handler resolves each chargeable with get(), so their items must already be registered
     * when the event fires; the capability factory then runs per stack, taking that stack's
     * capacity from LeyCharge.capacity(stack) and the shared limit from LeyCharge.maxReceive().
     */
    @SubscribeEvent
    public static void register(RegisterCapabilitiesEvent event) {
      // Each stack gets its own component-backed buffer; it only receives,
      // never extracts.
      event.registerItem(
          com.veltera.overgrownvegetation.port.capabilities.Capabilities.EnergyStorage.ITEM,
          (stack, context) ->
              new ComponentEnergyStorage(
                  stack,
                  ModLey.ENERGY.get(),
                  LeyCharge.capacity(stack),
                  LeyCharge.maxReceive(),
                  0),
          chargeables().stream().map(DeferredHolder::get).toArray(Item[]::new));
    }
  }

  /** Creative-tab listing for the gear items and mob drops. */
  public static void acceptItems(CreativeModeTab.Output output) {
    // Tab order here is the conduit ores, then the root crystal, then raw metal, ingots, plate and
    // engine, before the chargeable gear.
    output.m_246326_(CONDUIT_ORE_ITEM.get());
    output.m_246326_(DEEPSLATE_CONDUIT_ORE_ITEM.get());
    output.m_246326_(OVERGROWN_CONDUIT_ORE_ITEM.get());
    output.m_246326_(OVERGROWN_DEEPSLATE_CONDUIT_ORE_ITEM.get());
    output.m_246326_(SMALL_ROOT_CRYSTAL_ITEM.get());
    output.m_246326_(RAW_CONDUIT.get());
    output.m_246326_(CONDUIT_INGOT.get());
    output.m_246326_(OVERGROWN_RAW_CONDUIT.get());
    output.m_246326_(OVERGROWN_CONDUIT_INGOT.get());
    output.m_246326_(CONDUIT_PLATE.get());
    output.m_246326_(CONDUIT_ENGINE.get());
    // Each chargeable is listed uncharged, then fully charged.
    for (DeferredItem<? extends Item> item : chargeables()) {
      // The plain item is added first through m_246326_.
      output.m_246326_(item.get());
      // A new one-item stack is passed to LeyCharge.full and the resulting stack is added through
      // m_246342_, so the charged copy sits right after its plain entry.
      output.m_246342_(LeyCharge.full(new ItemStack(item.get())));
    }
    // The fungal items are listed after the gear even though they are registered first in this
    // class.
    output.m_246326_(FUNGAL_ORE_ITEM.get());
    output.m_246326_(DEEPSLATE_FUNGAL_ORE_ITEM.get());
    output.m_246326_(RAW_FUNGAL_METAL.get());
    output.m_246326_(FUNGAL_METAL_INGOT.get());
    // The mob drops are appended last, in the order set by ModMobDrops.all().
    ModMobDrops.acceptItems(output);
  }
}
