/*
 * Builds, once and lazily, the fixed set of blocks to be covered. Each id in VANILLA_IDS is
 * resolved in the minecraft namespace, and its waxed_ counterpart is added when registered.
 * Blocks.f_50352_ is added directly, and every DyeColor is crossed with each entry of
 * DYED_SUFFIXES. The result is cached in a volatile field and handed out as an unmodifiable
 * identity set, so membership is tested by block reference. Once a set has been stored, it is
 * never rebuilt.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.OvergrownVegetation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** 染色系（テラコッタ・ステンドグラス）を含めた「覆う対象のブロック」の固定リスト。 */
public final class CoverInPlace {

    /**
     * Holds only static data and a cache, so it is never instantiated.
     */
    private CoverInPlace() {}

    /** 覆う対象のバニラブロックID（minecraft 名前空間）。 */
    public static final List<String> VANILLA_IDS =
            List.of(
                    // 木材系
                    "oak_log", "oak_wood", "stripped_oak_log", "stripped_oak_wood", "oak_planks",
                    "oak_stairs", "oak_slab", "oak_fence", "oak_fence_gate", "oak_door",
                    "oak_trapdoor", "oak_pressure_plate", "oak_button",
                    "spruce_log", "spruce_wood", "stripped_spruce_log", "stripped_spruce_wood",
                    "spruce_planks", "spruce_stairs", "spruce_slab", "spruce_fence",
                    "spruce_fence_gate", "spruce_door", "spruce_trapdoor", "spruce_pressure_plate",
                    "spruce_button",
                    "birch_log", "birch_wood", "stripped_birch_log", "stripped_birch_wood",
                    "birch_planks", "birch_stairs", "birch_slab", "birch_fence",
                    "birch_fence_gate", "birch_door", "birch_trapdoor", "birch_pressure_plate",
                    "birch_button",
                    "jungle_log", "jungle_wood", "stripped_jungle_log", "stripped_jungle_wood",
                    "jungle_planks", "jungle_stairs", "jungle_slab", "jungle_fence",
                    "jungle_fence_gate", "jungle_door", "jungle_trapdoor", "jungle_pressure_plate",
                    "jungle_button",
                    "acacia_log", "acacia_wood", "stripped_acacia_log", "stripped_acacia_wood",
                    "acacia_planks", "acacia_stairs", "acacia_slab", "acacia_fence",
                    "acacia_fence_gate", "acacia_door", "acacia_trapdoor", "acacia_pressure_plate",
                    "acacia_button",
                    "dark_oak_log", "dark_oak_wood", "stripped_dark_oak_log",
                    "stripped_dark_oak_wood", "dark_oak_planks", "dark_oak_stairs", "dark_oak_slab",
                    "dark_oak_fence", "dark_oak_fence_gate", "dark_oak_door", "dark_oak_trapdoor",
                    "dark_oak_pressure_plate", "dark_oak_button",
                    "mangrove_log", "mangrove_wood", "stripped_mangrove_log",
                    "stripped_mangrove_wood", "mangrove_planks", "mangrove_stairs", "mangrove_slab",
                    "mangrove_fence", "mangrove_fence_gate", "mangrove_door", "mangrove_trapdoor",
                    "mangrove_pressure_plate", "mangrove_button",
                    "cherry_log", "cherry_wood", "stripped_cherry_log", "stripped_cherry_wood",
                    "cherry_planks", "cherry_stairs", "cherry_slab", "cherry_fence",
                    "cherry_fence_gate", "cherry_door", "cherry_trapdoor", "cherry_pressure_plate",
                    "cherry_button",
                    // 竹系
                    "bamboo_block", "stripped_bamboo_block", "bamboo_planks", "bamboo_mosaic",
                    "bamboo_stairs", "bamboo_mosaic_stairs", "bamboo_slab", "bamboo_mosaic_slab",
                    "bamboo_fence", "bamboo_fence_gate", "bamboo_door", "bamboo_trapdoor",
                    "bamboo_pressure_plate", "bamboo_button",
                    // 菌床系
                    "crimson_stem", "crimson_hyphae", "stripped_crimson_stem",
                    "stripped_crimson_hyphae", "crimson_planks", "crimson_stairs", "crimson_slab",
                    "crimson_fence", "crimson_fence_gate", "crimson_door", "crimson_trapdoor",
                    "crimson_pressure_plate", "crimson_button",
                    "warped_stem", "warped_hyphae", "stripped_warped_stem",
                    "stripped_warped_hyphae", "warped_planks", "warped_stairs", "warped_slab",
                    "warped_fence", "warped_fence_gate", "warped_door", "warped_trapdoor",
                    "warped_pressure_plate", "warped_button",
                    // 石材系
                    "stone", "stone_stairs", "stone_slab", "stone_pressure_plate", "stone_button",
                    "cobblestone", "cobblestone_stairs", "cobblestone_slab", "cobblestone_wall",
                    "mossy_cobblestone", "mossy_cobblestone_stairs", "mossy_cobblestone_slab",
                    "mossy_cobblestone_wall", "smooth_stone", "smooth_stone_slab",
                    "stone_bricks", "cracked_stone_bricks", "stone_brick_stairs", "stone_brick_slab",
                    "stone_brick_wall", "chiseled_stone_bricks", "mossy_stone_bricks",
                    "mossy_stone_brick_stairs", "mossy_stone_brick_slab", "mossy_stone_brick_wall",
                    "granite", "granite_stairs", "granite_slab", "granite_wall",
                    "polished_granite", "polished_granite_stairs", "polished_granite_slab",
                    "diorite", "diorite_stairs", "diorite_slab", "diorite_wall",
                    "polished_diorite", "polished_diorite_stairs", "polished_diorite_slab",
                    "andesite", "andesite_stairs", "andesite_slab", "andesite_wall",
                    "polished_andesite", "polished_andesite_stairs", "polished_andesite_slab",
                    "deepslate", "cobbled_deepslate", "cobbled_deepslate_stairs",
                    "cobbled_deepslate_slab", "cobbled_deepslate_wall", "chiseled_deepslate",
                    "polished_deepslate", "polished_deepslate_stairs", "polished_deepslate_slab",
                    "polished_deepslate_wall", "deepslate_bricks", "cracked_deepslate_bricks",
                    "deepslate_brick_stairs", "deepslate_brick_slab", "deepslate_brick_wall",
                    "deepslate_tiles", "cracked_deepslate_tiles", "deepslate_tile_stairs",
                    "deepslate_tile_slab", "deepslate_tile_wall", "reinforced_deepslate",
                    "tuff", "bricks", "brick_stairs", "brick_slab", "brick_wall",
                    "packed_mud", "mud_bricks", "mud_brick_stairs", "mud_brick_slab",
                    "mud_brick_wall",
                    "sandstone", "sandstone_stairs", "sandstone_slab", "sandstone_wall",
                    "chiseled_sandstone", "smooth_sandstone", "smooth_sandstone_stairs",
                    "smooth_sandstone_slab", "cut_sandstone", "cut_sandstone_slab",
                    "red_sandstone", "red_sandstone_stairs", "red_sandstone_slab",
                    "red_sandstone_wall", "chiseled_red_sandstone", "smooth_red_sandstone",
                    "smooth_red_sandstone_stairs", "smooth_red_sandstone_slab", "cut_red_sandstone",
                    "cut_red_sandstone_slab", "sea_lantern",
                    "prismarine", "prismarine_stairs", "prismarine_slab", "prismarine_wall",
                    "prismarine_bricks", "prismarine_brick_stairs", "prismarine_brick_slab",
                    "dark_prismarine", "dark_prismarine_stairs", "dark_prismarine_slab",
                    "netherrack", "nether_bricks", "cracked_nether_bricks", "nether_brick_stairs",
                    "nether_brick_slab", "nether_brick_wall", "nether_brick_fence",
                    "chiseled_nether_bricks",
                    "red_nether_bricks", "red_nether_brick_stairs", "red_nether_brick_slab",
                    "red_nether_brick_wall",
                    "basalt", "smooth_basalt", "polished_basalt",
                    "blackstone", "gilded_blackstone", "blackstone_stairs", "blackstone_slab",
                    "blackstone_wall", "chiseled_polished_blackstone", "polished_blackstone",
                    "polished_blackstone_stairs", "polished_blackstone_slab",
                    "polished_blackstone_wall", "polished_blackstone_pressure_plate",
                    "polished_blackstone_button", "polished_blackstone_bricks",
                    "cracked_polished_blackstone_bricks", "polished_blackstone_brick_stairs",
                    "polished_blackstone_brick_slab", "polished_blackstone_brick_wall",
                    "end_stone", "end_stone_bricks", "end_stone_brick_stairs",
                    "end_stone_brick_slab", "end_stone_brick_wall",
                    "purpur_block", "purpur_pillar", "purpur_stairs", "purpur_slab",
                    // 金属系
                    "coal_block", "iron_block", "iron_bars", "iron_door", "iron_trapdoor",
                    "heavy_weighted_pressure_plate", "chain", "gold_block",
                    "light_weighted_pressure_plate", "redstone_block", "emerald_block",
                    "lapis_block", "diamond_block", "netherite_block",
                    // 鉱石系・水晶系
                    "quartz_block", "quartz_stairs", "quartz_slab", "chiseled_quartz_block",
                    "quartz_bricks", "quartz_pillar", "smooth_quartz", "smooth_quartz_stairs",
                    "smooth_quartz_slab", "amethyst_block",
                    // 銅系（waxed_ 版は blocks() で存在すれば拾う。ここは素のバニラIDのみ）
                    "copper_block", "cut_copper", "cut_copper_stairs", "cut_copper_slab",
                    "exposed_copper", "exposed_cut_copper", "exposed_cut_copper_stairs",
                    "exposed_cut_copper_slab", "weathered_copper", "weathered_cut_copper",
                    "weathered_cut_copper_stairs", "weathered_cut_copper_slab",
                    "oxidized_copper", "oxidized_cut_copper", "oxidized_cut_copper_stairs",
                    "oxidized_cut_copper_slab",
                    // 装置/機能系
                    "lever");

    /** 染色ブロックの {色}_XXX パターン。 */
    public static final List<String> DYED_SUFFIXES = List.of("terracotta", "stained_glass", "stained_glass_pane");

    /**
     * Cache for blocks(), null until the first build finishes; volatile makes a set written by one
     * thread visible to the others.
     */
    private static volatile Set<Block> blocks;

    /**
     * Returns the cached set, building it on first use. Two threads that find the cache still null
     * may both build a set; each stores its own, and the last write stays. Whatever the registry
     * lookups return on that first build is kept for the rest of the run, so ids registered later
     * are not picked up.
     */
    public static Set<Block> blocks() {
        // Reads the volatile field once into a local, so the null check and the returned value
        // refer to the same set.
        Set<Block> set = blocks;
        if (set == null) {
            // Identity-based set: blocks are matched by reference, not by equals, and a block
            // reached through more than one id is stored only once.
            Set<Block> s = Collections.newSetFromMap(new IdentityHashMap<>());
            // Ids are resolved in list order; a repeated id would add the same block again, which
            // the set ignores.
            for (String id : VANILLA_IDS) {
                // withDefaultNamespace places the bare id in the minecraft namespace, e.g.
                // "oak_log" becomes minecraft:oak_log.
                Block b = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.withDefaultNamespace(id));
                // A lookup that yields Blocks.f_50016_ is treated as a missing id: it is logged
                // and skipped, and no waxed_ probe is made for it.
                if (b == Blocks.f_50016_) {
                    OvergrownVegetation.LOGGER.error(
                            "記録で覆うブロック minecraft:{} が無い。飛ばす。", id);
                    continue;
                }
                // Only ids that passed the check above reach the set.
                s.add(b);
                // waxed_ 版が登録されていれば一緒に覆う対象に含める。
                ResourceLocation waxedId = ResourceLocation.withDefaultNamespace("waxed_" + id);
                // The waxed_ variant is added only when m_7804_ reports that id present; for
                // "cut_copper" the probe is minecraft:waxed_cut_copper, and ids with no such entry
                // add nothing here.
                if (BuiltInRegistries.f_256975_.m_7804_(waxedId)) {
                    s.add(BuiltInRegistries.f_256975_.m_7745_(waxedId));
                }
            }
            // Added unconditionally, outside the id list and without the missing-id check.
            s.add(Blocks.f_50352_);
            // Every DyeColor is combined with each of the three suffixes; e.g. a color whose
            // m_41065_() string is "red" probes red_terracotta, red_stained_glass and
            // red_stained_glass_pane.
            for (DyeColor c : DyeColor.values()) {
                for (String suffix : DYED_SUFFIXES) {
                    ResourceLocation id = ResourceLocation.withDefaultNamespace(c.m_41065_() + "_" + suffix);
                    // Unlike the vanilla list, absent dyed ids are skipped silently, with no log
                    // entry.
                    if (BuiltInRegistries.f_256975_.m_7804_(id)) {
                        s.add(BuiltInRegistries.f_256975_.m_7745_(id));
                    }
                }
            }
            // Wrapped read-only so callers cannot change the shared cache; the underlying identity
            // set is referenced only inside this method.
            set = Collections.unmodifiableSet(s);
            // Stored only after the set is complete, so the unlocked fast path above never returns
            // a partly filled set.
            blocks = set;
        }
        return set;
    }
}
