/*
 * Holds a fixed lookup from corpse blocks to the entity types they become, with one static query
 * method. The table is built once, when the class is first loaded. Callers pass a block and get
 * either its paired entity type or null.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/**
 * Maps each corrupted corpse block to the {@link EntityType} it hatches into.
 * {@link CorruptedCorpseBlockEntity} consults this table when it resolves; if no mapping exists
 * (or the hatch roll fails) the block falls back to a {@code BlightFernPlacement} instead.
 */
public final class CorpseHatchTable {
    /**
     * The map is immutable and holds twenty pairs. Block keys are resolved once, when the class
     * loads, so their registry entries must already be available. Entity types stay wrapped in
     * suppliers and are only fetched when looked up. Map.ofEntries rejects duplicate or null keys
     * with an exception, so adding the same corpse block twice fails class initialisation.
     */
    private static final Map<Block, Supplier<EntityType<?>>> MAP = Map.ofEntries(
            Map.entry(ModBlocks.OVERGROWN_COW_CORPSE.get(),             ModEntities.PARASITIZED_COW::get),
            Map.entry(ModBlocks.OVERGROWN_PIG_CORPSE.get(),             ModEntities.PARASITIZED_PIG::get),
            Map.entry(ModBlocks.OVERGROWN_SHEEP_CORPSE.get(),           ModEntities.PARASITIZED_SHEEP::get),
            Map.entry(ModBlocks.OVERGROWN_CHICKEN_CORPSE.get(),         ModEntities.PARASITIZED_CHICKEN::get),
            Map.entry(ModBlocks.OVERGROWN_CREEPER_CORPSE.get(),         ModEntities.PARASITIZED_CREEPER::get),
            Map.entry(ModBlocks.OVERGROWN_SPIDER_CORPSE.get(),          ModEntities.PARASITIZED_SPIDER::get),
            Map.entry(ModBlocks.OVERGROWN_VILLAGER_CORPSE.get(),        ModEntities.PARASITIZED_VILLAGER::get),
            Map.entry(ModBlocks.OVERGROWN_ZOMBIE_CORPSE.get(),          ModEntities.PARASITIZED_ZOMBIE::get),
            Map.entry(ModBlocks.OVERGROWN_BABY_ZOMBIE_CORPSE.get(),     ModEntities.PARASITIZED_BABY_ZOMBIE::get),
            Map.entry(ModBlocks.OVERGROWN_SKELETON_CORPSE.get(),        ModEntities.PARASITIZED_SKELETON::get),
            Map.entry(ModBlocks.OVERGROWN_ENDERMAN_CORPSE.get(),        ModEntities.PARASITIZED_ENDERMAN::get),
            Map.entry(ModBlocks.OVERGROWN_PIGLIN_CORPSE.get(),          ModEntities.PARASITIZED_PIGLIN::get),
            Map.entry(ModBlocks.OVERGROWN_PIGLIN_BRUTE_CORPSE.get(),    ModEntities.PARASITIZED_PIGLIN_BRUTE::get),
            Map.entry(ModBlocks.OVERGROWN_ZOMBIFIED_PIGLIN_CORPSE.get(), ModEntities.PARASITIZED_ZOMBIFIED_PIGLIN::get),
            Map.entry(ModBlocks.OVERGROWN_WITHER_SKELETON_CORPSE.get(), ModEntities.PARASITIZED_WITHER_SKELETON::get),
            Map.entry(ModBlocks.OVERGROWN_HOGLIN_CORPSE.get(),          ModEntities.PARASITIZED_HOGLIN::get),
            Map.entry(ModBlocks.OVERGROWN_ZOGLIN_CORPSE.get(),          ModEntities.PARASITIZED_ZOGLIN::get),
            Map.entry(ModBlocks.OVERGROWN_STRIDER_CORPSE.get(),         ModEntities.PARASITIZED_STRIDER::get),
            Map.entry(ModBlocks.OVERGROWN_IRON_GOLEM_CORPSE.get(),      ModEntities.PARASITIZED_IRON_GOLEM::get),
            Map.entry(ModBlocks.OVERGROWN_WARDEN_CORPSE.get(),          ModEntities.PARASITIZED_WARDEN::get)
    );

    /** @return the entity type the given corpse block hatches into, or null if it has no mapping. */
    @Nullable
    public static EntityType<?> hatchTypeFor(Block corpseBlock) {
        // Lookup uses the block instance as the key. A block with no entry yields null here, but a
        // null argument throws NullPointerException, because immutable maps from Map.ofEntries
        // reject null queries.
        Supplier<EntityType<?>> s = MAP.get(corpseBlock);
        // The supplier runs on every call, so each lookup fetches the current registered entity
        // type, for example the parasitized cow for the cow corpse.
        return s == null ? null : s.get();
    }

    /**
     * The private constructor stops instantiation, so the table is only used through its static
     * method.
     */
    private CorpseHatchTable() {}
}
