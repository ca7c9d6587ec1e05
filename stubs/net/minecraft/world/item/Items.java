// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Items (plain host stand-in, not the real class).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla items the code names, registered under their ids. */
public class Items {
    /**
     * Each item here is a plain Item built from bare Properties, whereas the game uses subclasses
     * such as AirItem, BlockItem (dirt, cobblestone, furnace, barrel), SwordItem, BowItem,
     * CrossbowItem, ShearsItem and ArmorItem, so instanceof checks and class-specific behaviour on
     * these fields differ from the game.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item f_41852_ = AIR;
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    /**
     * Bread and apple get no food properties here, unlike the game, where both are edible.
     */
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item SPLASH_POTION = register("splash_potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item FURNACE = register("furnace", new Item(new Item.Properties()));
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    public static final Item DANDELION = register("dandelion", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item BARREL = register("barrel", new Item(new Item.Properties()));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));
    public static final Item GOLDEN_SWORD = register("golden_sword", new Item(new Item.Properties().durability(32)));
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new Item(new Item.Properties().durability(465)));
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item MACE = register("mace", new Item(new Item.Properties().durability(500)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().durability(250)));
    public static final Item NETHERITE_AXE = register("netherite_axe", new Item(new Item.Properties().durability(2031)));
    public static final Item IRON_HELMET = register("iron_helmet", new Item(new Item.Properties().durability(165)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item(new Item.Properties().durability(240)));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item(new Item.Properties().durability(225)));
    public static final Item IRON_BOOTS = register("iron_boots", new Item(new Item.Properties().durability(195)));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new Item(new Item.Properties().durability(407)));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new Item(new Item.Properties().durability(592)));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new Item(new Item.Properties().durability(555)));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", new Item(new Item.Properties().durability(481)));
    public static final Item f_42409_ = register("iron_hoe", new Item(new Item.Properties().durability(250)));
    public static final Item f_42613_ = register("diamond_hoe", new Item(new Item.Properties().durability(1561)));
    public static final Item f_42000_ = register("stone_hoe", new Item(new Item.Properties().durability(131)));
    public static final Item f_42053_ = register("netherite_hoe", new Item(new Item.Properties().durability(2031)));
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    public static final Item f_42411_ = register("iron_shovel", new Item(new Item.Properties().durability(250)));
    public static final Item f_42127_ = register("barrier", new Item(new Item.Properties()));

    private static Item register(String id, Item item) { return Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("minecraft", id), item); }
}
