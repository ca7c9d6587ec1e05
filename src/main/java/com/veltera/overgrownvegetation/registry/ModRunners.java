/*
 * Declares two monster entity types, Venamnes and Clipeimnes, pairs each with a spawn egg, and
 * supplies their attributes when the mod-bus attribute event fires. Calling init() loads the
 * class, and the static fields then initialize in textual order, so each type is handed to
 * ModEntities.ENTITY_TYPES before its egg goes to ModItems.ITEMS. The builder lambdas run later,
 * when those registers fill. acceptEggs and onEntityAttributeCreation both resolve holders with
 * get(), so they depend on that registration having run first.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.ClipeimnesEntity;
import com.veltera.overgrownvegetation.entity.VenamnesEntity;
import com.veltera.overgrownvegetation.port.entity.OvEntityType;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.port.registries.DeferredSpawnEggItem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registry and attribute wiring for the runner mobs, Venamnes and Clipeimnes,
 * with their spawn eggs.
 */
@Mod.EventBusSubscriber(
        modid = "overgrown_vegetation",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModRunners {
    /**
     * The class only holds static registrations, so it is never instantiated.
     */
    private ModRunners() {}

    /**
     * Called only to load this class so its static registrations run.
     */
    public static void init() {
    }

    // ── Venamnes ─────────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<VenamnesEntity>> VENAMNES =
            ModEntities.ENTITY_TYPES.register("venamnes",
                    () -> OvEntityType.Builder.of(VenamnesEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("venamnes", 1.2f), MobStats.height("venamnes", 2.4f))
                            .spawnDimensionsScale(MobStats.spawnScale("venamnes"))
                            .eyeHeight(2.2f).clientTrackingRange(10).build("venamnes"));
    /**
     * The egg receives the VENAMNES holder itself rather than VENAMNES.get(), so the entity type
     * is not resolved while the item is being built.
     */
    public static final DeferredItem<DeferredSpawnEggItem> VENAMNES_SPAWN_EGG = ModItems.ITEMS.registerItem(
            "venamnes_spawn_egg",
            properties -> new DeferredSpawnEggItem(VENAMNES, 0x3B2E22, 0x7A1E1A, properties));

    // ── Clipeimnes ───────────────────────────────────────────────────────────
    public static final DeferredHolder<EntityType<?>, EntityType<ClipeimnesEntity>> CLIPEIMNES =
            ModEntities.ENTITY_TYPES.register("clipeimnes",
                    () -> OvEntityType.Builder.of(ClipeimnesEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("clipeimnes", 1.4f), MobStats.height("clipeimnes", 2.6f))
                            .spawnDimensionsScale(MobStats.spawnScale("clipeimnes"))
                            .eyeHeight(2.4f).clientTrackingRange(10).build("clipeimnes"));
    /**
     * This follows the same pattern as the Venamnes egg, pointing at the CLIPEIMNES holder with
     * its own pair of hex arguments.
     */
    public static final DeferredItem<DeferredSpawnEggItem> CLIPEIMNES_SPAWN_EGG = ModItems.ITEMS.registerItem(
            "clipeimnes_spawn_egg",
            properties -> new DeferredSpawnEggItem(CLIPEIMNES, 0x3A4220, 0xB8D838, properties));

    /**
     * Adds both runner spawn eggs to a Creative tab.
     */
    public static void acceptEggs(CreativeModeTab.Output output) {
        // Venamnes is added before Clipeimnes, so the two eggs appear in that order in whatever
        // tab passes this output.
        output.m_246326_(VENAMNES_SPAWN_EGG.get());
        output.m_246326_(CLIPEIMNES_SPAWN_EGG.get());
    }

    /**
     * A runner type added above without a matching put here would get no attributes from this
     * class.
     */
    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // Each put pairs a resolved type with the result of that entity's own createAttributes(),
        // finished through m_22265_.
        event.put(VENAMNES.get(), VenamnesEntity.createAttributes().m_22265_());
        event.put(CLIPEIMNES.get(), ClipeimnesEntity.createAttributes().m_22265_());
    }
}
