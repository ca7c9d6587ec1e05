/*
 * Holds tag keys that let code test membership in data-pack tags for damage types, items, blocks
 * and entity types, all in the mod namespace through OvergrownVegetation.id. A key holds only a
 * registry and a name. The matching JSON file loaded with the data pack decides which entries
 * belong to it, so a key with no file acts as an empty tag. Every field is a static final constant
 * created when the class first loads, and the private constructor stops instances being made.
 */
package com.veltera.overgrownvegetation;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * データパックのタグをコードから参照するためのタグキー集。
 */
public final class ModTags {

    /**
     * The type parameter marks these as damage-type tags, built with TagKey.m_203882_ on the
     * registry key Registries.f_268580_. Their files therefore go in the damage_type tag folder of
     * the overgrown_vegetation namespace.
     */
    public static final TagKey<DamageType> SIEGE_BOSS_ATTACK = TagKey.m_203882_(
            Registries.f_268580_, OvergrownVegetation.id("siege_boss_attack"));

    public static final TagKey<DamageType> ARMOR_PIERCING = TagKey.m_203882_(
            Registries.f_268580_, OvergrownVegetation.id("armor_piercing"));

    /**
     * Its position among the fields has no effect; it only blocks instances of this constant
     * holder.
     */
    private ModTags() {
    }

    /**
     * ItemTags.create builds an item-registry key, so this tag is read from
     * data/overgrown_vegetation/tags/items/spore_contaminable.json.
     */
    public static final TagKey<Item> SPORE_CONTAMINABLE = ItemTags.create(
            OvergrownVegetation.id("spore_contaminable"));

    public static final TagKey<Item> SPORE_CONTAMINATION_IMMUNE = ItemTags.create(
            OvergrownVegetation.id("spore_contamination_immune"));

    public static final TagKey<Item> ADAPTATION_RECORDS = ItemTags.create(
            OvergrownVegetation.id("adaptation_records"));

    /**
     * A slash in the path makes a nested tag. This one reads
     * data/overgrown_vegetation/tags/items/adaptation_records/defense.json and stays separate from
     * ADAPTATION_RECORDS unless that file lists it with a # reference.
     */
    public static final TagKey<Item> ADAPTATION_RECORDS_DEFENSE = ItemTags.create(
            OvergrownVegetation.id("adaptation_records/defense"));

    public static final TagKey<Item> ADAPTATION_RECORDS_TOUGHNESS = ItemTags.create(
            OvergrownVegetation.id("adaptation_records/toughness"));

    public static final TagKey<Item> ADAPTATION_RECORDS_DURABILITY = ItemTags.create(
            OvergrownVegetation.id("adaptation_records/durability"));

    public static final TagKey<Item> OVERGROWTH_BANE = ItemTags.create(
            OvergrownVegetation.id("overgrowth_bane"));

    public static final TagKey<Item> TWO_HANDED = ItemTags.create(OvergrownVegetation.id("two_handed"));

    /**
     * This is a block tag, unlike SWINGS_THROUGH_FOLIAGE below, which is an item tag. The two use
     * different registries, so block ids go in the blocks folder and item ids in the items folder.
     */
    public static final TagKey<Block> NOT_SWING_THROUGH = BlockTags.create(
            OvergrownVegetation.id("not_swing_through"));

    public static final TagKey<Item> SWINGS_THROUGH_FOLIAGE = ItemTags.create(
            OvergrownVegetation.id("swings_through_foliage"));

    public static final TagKey<Item> OVERGROWTH_WARD = ItemTags.create(OvergrownVegetation.id("overgrowth_ward"));
    public static final TagKey<Item> OVERGROWTH_RESISTANT = ItemTags.create(OvergrownVegetation.id("overgrowth_resistant"));
    /**
     * BlockTags.create gives block-registry keys, read from
     * data/overgrown_vegetation/tags/blocks/, for example base_structure.json for BASE_STRUCTURE.
     */
    public static final TagKey<Block> BASE_STRUCTURE = BlockTags.create(OvergrownVegetation.id("base_structure"));
    public static final TagKey<Block> CORRUPTED = BlockTags.create(OvergrownVegetation.id("corrupted"));
    public static final TagKey<Block> NETHER_COVER_GROUND_TOP = BlockTags.create(
            OvergrownVegetation.id("nether_cover_ground_top"));
    public static final TagKey<Block> NETHER_COVERABLE = BlockTags.create(
            OvergrownVegetation.id("nether_coverable"));
    public static final TagKey<Block> BRANCH_CONNECTABLE = BlockTags.create(
            OvergrownVegetation.id("branch_connectable"));
    public static final TagKey<Block> HUSK_IMMUNE = BlockTags.create(OvergrownVegetation.id("husk_immune"));
    public static final TagKey<Block> SPORE_POOL = BlockTags.create(OvergrownVegetation.id("spore_pool"));
    public static final TagKey<Block> UNCLINGABLE = BlockTags.create(OvergrownVegetation.id("unclingable"));
    public static final TagKey<Block> BURROWABLE_FOLIAGE = BlockTags.create(OvergrownVegetation.id("burrowable_foliage"));
    public static final TagKey<Block> CAVE_CREAK_ROOTS = BlockTags.create(OvergrownVegetation.id("cave_creak_roots"));
    public static final TagKey<Block> LEY_VEIN_REPLACEABLE = BlockTags.create(OvergrownVegetation.id("ley_vein_replaceable"));
    /** Stone-like and deepslate-like blocks the climax ore placer may turn into ore. */
    public static final TagKey<Block> CLIMAX_ORE_REPLACEABLE = BlockTags.create(OvergrownVegetation.id("climax_ore_replaceable"));
    /**
     * This key is separate from CLIMAX_ORE_REPLACEABLE above. Being in one tag does not put a
     * block in the other unless a tag file includes it.
     */
    public static final TagKey<Block> CLIMAX_DEEPSLATE_ORE_REPLACEABLE = BlockTags.create(OvergrownVegetation.id("climax_deepslate_ore_replaceable"));
    /** Nest digging: blocks dug out, blocks cleared, and blocks the lining never replaces. */
    public static final TagKey<Block> NEST_DIGGABLE = BlockTags.create(OvergrownVegetation.id("nest_diggable"));
    public static final TagKey<Block> NEST_CLEARABLE = BlockTags.create(OvergrownVegetation.id("nest_clearable"));
    public static final TagKey<Block> NEST_LINING_KEEP = BlockTags.create(OvergrownVegetation.id("nest_lining_keep"));
    public static final TagKey<Block> CORRUPTION_IMMUNE = BlockTags.create(OvergrownVegetation.id("corruption_immune"));
    public static final TagKey<Block> ROAD_BLOCKS = BlockTags.create(OvergrownVegetation.id("road_blocks"));
    public static final TagKey<Block> BOMB_SHATTERS = BlockTags.create(OvergrownVegetation.id("bomb_shatters"));
    public static final TagKey<Block> OVERGROWN_LEAVES = BlockTags.create(OvergrownVegetation.id("overgrown_leaves"));

    public static final TagKey<Block> GIANT_WOOD = BlockTags.create(OvergrownVegetation.id("giant_wood"));
    public static final TagKey<Block> GIANT_SILHOUETTE_WOOD = BlockTags.create(OvergrownVegetation.id("giant_silhouette_wood"));
    public static final TagKey<Block> GIANT_SILHOUETTE_LEAVES = BlockTags.create(OvergrownVegetation.id("giant_silhouette_leaves"));
    public static final TagKey<Block> GROWTH_HANGING_ONLY = BlockTags.create(OvergrownVegetation.id("growth_hanging_only"));
    public static final TagKey<Block> NOT_CAVE_ROOF = BlockTags.create(OvergrownVegetation.id("not_cave_roof"));
    public static final TagKey<Block> CAVE_ROCK = BlockTags.create(OvergrownVegetation.id("cave_rock"));
    /**
     * The field name and the tag path differ: the file is
     * data/overgrown_vegetation/tags/blocks/conceals_entities.json, not concealing.json.
     */
    public static final TagKey<Block> CONCEALING = BlockTags.create(OvergrownVegetation.id("conceals_entities"));
    public static final TagKey<Block> PHALANGIOTARBUS_PERCH = BlockTags.create(OvergrownVegetation.id("phalangiotarbus_perch"));
    public static final TagKey<Block> DRAGONFLY_PERCH = BlockTags.create(OvergrownVegetation.id("dragonfly_perch"));
    public static final TagKey<Block> CLIMBABLE_TRUNK = BlockTags.create(OvergrownVegetation.id("climbable_trunk"));
    public static final TagKey<Block> STENODICTYA_FOOD = BlockTags.create(OvergrownVegetation.id("stenodictya_food"));

    /**
     * Builds the same kind of entity-type key that entityTag builds, written out inline with
     * TagKey.m_203882_ on Registries.f_256939_. Both forms give equal keys for equal paths.
     */
    public static final TagKey<EntityType<?>> PHASE_INFECTABLE_ANIMALS = TagKey.m_203882_(
            Registries.f_256939_, OvergrownVegetation.id("phase_infectable_animals"));

    /**
     * Entity-type keys made through entityTag; their files go under
     * data/overgrown_vegetation/tags/entity_types/, for example group_1.json.
     */
    public static final TagKey<EntityType<?>> GROUP_1 = entityTag("group_1");

    public static final TagKey<EntityType<?>> CRITTER_PREY = entityTag("critter_prey");
    public static final TagKey<EntityType<?>> CRITTER_HUNTER = entityTag("critter_hunter");
    public static final TagKey<EntityType<?>> GROUP_2 = entityTag("group_2");
    public static final TagKey<EntityType<?>> GROUP_3 = entityTag("group_3");
    public static final TagKey<EntityType<?>> GROUP_4 = entityTag("group_4");
    public static final TagKey<EntityType<?>> GROUP_5 = entityTag("group_5");
    public static final TagKey<EntityType<?>> GROUP_6 = entityTag("group_6");
    public static final TagKey<EntityType<?>> GROUP_7 = entityTag("group_7");
    public static final TagKey<EntityType<?>> GROUP_8 = entityTag("group_8");
    public static final TagKey<EntityType<?>> LINEAGE_PARASITE = entityTag("lineage_parasite");
    public static final TagKey<EntityType<?>> LINEAGE_KIN = entityTag("lineage_kin");
    public static final TagKey<EntityType<?>> LINEAGE_PLANT = entityTag("lineage_plant");
    public static final TagKey<EntityType<?>> LINEAGE_CRITTER = entityTag("lineage_critter");
    public static final TagKey<EntityType<?>> PLANT_SIDE = entityTag("plant_side");

    /** エンティティ種別のタグキーを MOD の名前空間で作る。 */
    private static TagKey<EntityType<?>> entityTag(String path) {
        // Reads no field of this class, only OvergrownVegetation.id, so field initializers
        // declared above this method can call it while the class loads.
        return TagKey.m_203882_(Registries.f_256939_, OvergrownVegetation.id(path));
    }

    /**
     * Declared after entityTag but built the same way. Field order here only sets the order of
     * initialization, and no key depends on another.
     */
    public static final TagKey<EntityType<?>> WATER_ROT_IMMUNE = entityTag("water_rot_immune");
    public static final TagKey<EntityType<?>> SPORE_EXPOSURE_IMMUNE = entityTag("spore_exposure_immune");

    public static final TagKey<EntityType<?>> RANGED_ATTACKER = entityTag("ranged_attacker");
    public static final TagKey<EntityType<?>> PEACEFUL_ALLOWED = entityTag("peaceful_allowed");
    public static final TagKey<EntityType<?>> REFUGE_EXEMPT = entityTag("refuge_exempt");
    public static final TagKey<EntityType<?>> NETHER_NATIVE = entityTag("nether_native");

    /**
     * Reads data/overgrown_vegetation/tags/blocks/clearable_brush.json, like the other block keys.
     */
    public static final TagKey<Block> CLEARABLE_BRUSH = BlockTags.create(OvergrownVegetation.id("clearable_brush"));
}
