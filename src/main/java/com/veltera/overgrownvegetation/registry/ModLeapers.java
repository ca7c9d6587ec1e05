/*
 * Registers two mob entity types into ModEntities.ENTITY_TYPES and their spawn eggs into
 * ModItems.ITEMS. It also supplies their attribute sets through a mod-bus event listener. Each
 * type's builder runs inside a supplier, so the MobStats lookups by entity id happen when the
 * register builds the type. Calling the empty init() initializes the class, which runs all four
 * registrations; acceptEggs then adds the two eggs to a creative tab.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.PhalangiotarbusEntity;
import com.veltera.overgrownvegetation.entity.SaltimnesEntity;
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

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModLeapers {
    private ModLeapers() {
    }

    /**
     * Does nothing itself; calling it forces the static fields below to run, so the registrations
     * happen before the shared registers are attached.
     */
    public static void init() {
    }

    /**
     * A MONSTER-category type whose size comes from MobStats.width and height keyed by
     * "saltimnes", each given a fallback float (1.8F and 1.0F), while the eye height and tracking
     * range are fixed.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SaltimnesEntity>> SALTIMNES =
            ModEntities.ENTITY_TYPES.register("saltimnes",
                    () -> OvEntityType.Builder.of(SaltimnesEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("saltimnes", 1.8F), MobStats.height("saltimnes", 1.0F))
                            .spawnDimensionsScale(MobStats.spawnScale("saltimnes"))
                            .eyeHeight(0.8F)
                            .clientTrackingRange(10)
                            .build("saltimnes"));

    /**
     * Uses the registerItem overload without Properties and passes the SALTIMNES holder, so the
     * egg needs the entity type only once it is built.
     */
    public static final DeferredItem<DeferredSpawnEggItem> SALTIMNES_SPAWN_EGG =
            ModItems.ITEMS.registerItem("saltimnes_spawn_egg",
                    properties -> new DeferredSpawnEggItem(SALTIMNES, 0x3A4220, 0x6A2450, properties));

    /**
     * A CREATURE-category type, unlike SALTIMNES, with the same MobStats lookups under
     * "phalangiotarbus" and smaller fixed eye height and tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PhalangiotarbusEntity>> PHALANGIOTARBUS =
            ModEntities.ENTITY_TYPES.register("phalangiotarbus",
                    () -> OvEntityType.Builder.of(PhalangiotarbusEntity::new, MobCategory.CREATURE)
                            .sized(MobStats.width("phalangiotarbus", 1.0F), MobStats.height("phalangiotarbus", 0.8F))
                            .spawnDimensionsScale(MobStats.spawnScale("phalangiotarbus"))
                            .eyeHeight(0.5F)
                            .clientTrackingRange(8)
                            .build("phalangiotarbus"));

    /**
     * Registered in ModItems.ITEMS like the other eggs, with PHALANGIOTARBUS passed as a holder.
     */
    public static final DeferredItem<DeferredSpawnEggItem> PHALANGIOTARBUS_SPAWN_EGG =
            ModItems.ITEMS.registerItem("phalangiotarbus_spawn_egg",
                    properties -> new DeferredSpawnEggItem(PHALANGIOTARBUS, 0x2F3A1C, 0x8A9A3A, properties));

    /**
     * Calls get() on both eggs, so it only works once the item register has built them.
     */
    public static void acceptEggs(CreativeModeTab.Output output) {
        output.m_246326_(SALTIMNES_SPAWN_EGG.get());
        output.m_246326_(PHALANGIOTARBUS_SPAWN_EGG.get());
    }

    /**
     * Found through the class-level EventBusSubscriber on the MOD bus. Each of the two types gets
     * the attributes that its entity class's createAttributes() returns, finished by m_22265_.
     */
    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        event.put(SALTIMNES.get(), SaltimnesEntity.createAttributes().m_22265_());
        event.put(PHALANGIOTARBUS.get(), PhalangiotarbusEntity.createAttributes().m_22265_());
    }
}
