/*
 * Registers the Meganeura flyer by queuing its entity type on the shared ModEntities register and
 * its spawn egg on ModItems. The mod bus then supplies its default attributes through the event
 * handler below. The egg is built around the MEGANEURA holder rather than a resolved type, so both
 * entries can be queued in the same static pass before anything is registered. Only acceptEggs and
 * the attribute handler call get(), so those two work only once registration has run.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.MeganeuraEntity;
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
 * Critter-tier flyers: the Meganeura entity type, its spawn egg and its attributes.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModCritterFlyers {
    /**
     * Never instantiated; only the static members are used.
     */
    private ModCritterFlyers() {}

    /** Reserved entry point; calling it loads the class so its registrations run. */
    public static void init() {}

    /**
     * Meganeura — a dragonfly-like monster; its size can be overridden through {@link MobStats}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MeganeuraEntity>> MEGANEURA =
        ModEntities.ENTITY_TYPES.register(
            "meganeura",
            () -> OvEntityType.Builder.of(MeganeuraEntity::new, MobCategory.MONSTER)
                .sized(
                    MobStats.width("meganeura", 1.00f), MobStats.height("meganeura", 0.50f))
                .spawnDimensionsScale(MobStats.spawnScale("meganeura"))
                .eyeHeight(0.30f)
                .clientTrackingRange(10)
                .updateInterval(1)
                .build("meganeura"));

    /** Meganeura spawn egg. */
    public static final DeferredItem<DeferredSpawnEggItem> MEGANEURA_SPAWN_EGG =
        ModItems.ITEMS.registerItem(
            "meganeura_spawn_egg",
            properties -> new DeferredSpawnEggItem(
                MEGANEURA, 0x2F3A1A, 0xD8B23A, properties));

    /**
     * Adds the egg to a creative tab's output. Because it calls get() on the item holder, it must
     * not run before item registration has completed.
     */
    public static void acceptEggs(CreativeModeTab.Output output) {
        output.m_246326_(MEGANEURA_SPAWN_EGG.get());
    }

    /**
     * The class-level EventBusSubscriber annotation hooks this handler to the mod bus. Without
     * this entry the Meganeura type would have no default attribute set.
     */
    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // createAttributes() returns a builder, and the trailing call turns it into the finished
        // supplier that the event stores for this type.
        event.put(MEGANEURA.get(), MeganeuraEntity.createAttributes().m_22265_());
    }

}
