/*
 * Registers the mob drop items as static final fields in ModItems.ITEMS, all during class
 * initialisation, which the empty init() triggers. Two helpers build the registrations: simple
 * gives default properties and food adds food properties from a nutrition and saturation pair.
 * all() lists the 27 fields in tab order, and acceptItems walks that list to add each item to a
 * creative tab.
 */
package com.veltera.overgrownvegetation.gear;

import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.List;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

/**
 * Mob drop items. Most register as plain items; the meats are simple foods.
 */
public final class ModMobDrops {

  /**
   * Only static members are used, so no instances are made.
   */
  private ModMobDrops() {}

  /** Touches the class, registering every drop through its static initialiser. */
  public static void init() {}

  /**
   * Registers an item with default properties under the given id.
   */
  private static DeferredItem<Item> simple(String id) {
    return ModItems.ITEMS.registerSimpleItem(id, new Item.Properties());
  }

  /**
   * Builds the food properties from the two numbers and attaches them; for example
   * cooked_phasmid_meat passes 5 and 0.6F.
   */
  private static DeferredItem<Item> food(String id, int nutrition, float saturation) {
    return ModItems.ITEMS.registerSimpleItem(
        id,
        new Item.Properties()
            .m_41489_(
                new FoodProperties.Builder()
                    .m_38760_(nutrition)
                    .m_38758_(saturation)
                    .m_38767_()));
  }

  /**
   * Fields initialise top to bottom, so the drops register in this declaration order; the helpers
   * above are static methods and work here regardless of their position.
   */
  public static final DeferredItem<Item> ARTHROPLEURA_PLATE = simple("arthropleura_plate");
  public static final DeferredItem<Item> SNAIL_SLIME = simple("snail_slime");
  /**
   * Each raw meat is paired with a cooked form: raw gives 2 nutrition and cooked gives 5, with
   * higher saturation.
   */
  public static final DeferredItem<Item> PHASMID_MEAT = food("phasmid_meat", 2, 0.1F);
  public static final DeferredItem<Item> COOKED_PHASMID_MEAT = food("cooked_phasmid_meat", 5, 0.6F);
  public static final DeferredItem<Item> WING_MEMBRANE = simple("wing_membrane");
  public static final DeferredItem<Item> MEGANEURA_WING = simple("meganeura_wing");
  public static final DeferredItem<Item> VENOM_GLAND = simple("venom_gland");
  public static final DeferredItem<Item> SILK_GLAND = simple("silk_gland");
  public static final DeferredItem<Item> SMALL_MEAT = food("small_meat", 2, 0.2F);
  public static final DeferredItem<Item> COOKED_SMALL_MEAT = food("cooked_small_meat", 5, 0.7F);
  public static final DeferredItem<Item> SCALED_HIDE = simple("scaled_hide");
  public static final DeferredItem<Item> SAIL_MEMBRANE = simple("sail_membrane");
  public static final DeferredItem<Item> LIGHT_RIB = simple("light_rib");
  public static final DeferredItem<Item> SCYTHE_SHARD = simple("scythe_shard");
  public static final DeferredItem<Item> CONE_SCALE = simple("cone_scale");
  public static final DeferredItem<Item> HEAT_SAC = simple("heat_sac");
  public static final DeferredItem<Item> SPORE_CONE = simple("spore_cone");
  public static final DeferredItem<Item> THERMAL_MEMBRANE = simple("thermal_membrane");
  public static final DeferredItem<Item> COLONY_SEED = simple("colony_seed");
  public static final DeferredItem<Item> SCYTHE_BLADE = simple("scythe_blade");
  public static final DeferredItem<Item> GLOWING_TENDON = simple("glowing_tendon");
  public static final DeferredItem<Item> HYDRAULIC_PULVINUS = simple("hydraulic_pulvinus");
  public static final DeferredItem<Item> SHIELD_SCALE = simple("shield_scale");
  public static final DeferredItem<Item> HYDRAULIC_SPINE = simple("hydraulic_spine");
  public static final DeferredItem<Item> GLOWING_SPINE_TIP = simple("glowing_spine_tip");
  public static final DeferredItem<Item> LIGHT_CORE = simple("light_core");
  public static final DeferredItem<Item> EGG_SAC = simple("egg_sac");

  /** Every drop, in creative-tab order. */
  public static List<DeferredItem<Item>> all() {
    // Returns a new immutable list per call; a drop added as a field but left out of this list is
    // still registered yet never added to the tab.
    return List.of(
        ARTHROPLEURA_PLATE,
        SNAIL_SLIME,
        PHASMID_MEAT,
        COOKED_PHASMID_MEAT,
        WING_MEMBRANE,
        MEGANEURA_WING,
        VENOM_GLAND,
        SILK_GLAND,
        SMALL_MEAT,
        COOKED_SMALL_MEAT,
        SCALED_HIDE,
        SAIL_MEMBRANE,
        LIGHT_RIB,
        SCYTHE_SHARD,
        CONE_SCALE,
        HEAT_SAC,
        SPORE_CONE,
        THERMAL_MEMBRANE,
        COLONY_SEED,
        SCYTHE_BLADE,
        GLOWING_TENDON,
        HYDRAULIC_PULVINUS,
        SHIELD_SCALE,
        HYDRAULIC_SPINE,
        GLOWING_SPINE_TIP,
        LIGHT_CORE,
        EGG_SAC);
  }

  /**
   * Called from ModGear.acceptItems after the gear; each get() needs the item to be registered
   * already.
   */
  public static void acceptItems(CreativeModeTab.Output output) {
    for (DeferredItem<Item> item : all()) {
      output.m_246326_(item.get());
    }
  }
}
