/*
 * Registers the drift mimic by queuing its entity type on the shared ModEntities register and its
 * spawn egg on ModItems, then supplies its default attributes when the mod bus fires the attribute
 * event. The egg takes the DRIFT_MIMIC holder rather than a resolved type, so both entries can be
 * declared in one static pass. The eye height is a fixed 0.90 and is not read from MobStats, so it
 * stays at 0.90 whatever height MobStats gives; with no override that is 0.30 below the 1.20 top.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.drift.DriftMimicEntity;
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
 * The Drift: the drift mimic entity type, its spawn egg and its attributes.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModDrift {
    /**
     * Never instantiated; only the static members are used.
     */
    private ModDrift() {}

    /** Reserved entry point; calling it loads the class so its registrations run. */
    public static void init() {}

    /**
     * Drift mimic: a wide, flat monster; its size can be overridden through {@link MobStats}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DriftMimicEntity>> DRIFT_MIMIC =
        ModEntities.ENTITY_TYPES.register(
            "drift_mimic",
            () -> OvEntityType.Builder.of(DriftMimicEntity::new, MobCategory.MONSTER)
                .sized(
                    MobStats.width("drift_mimic", 4.50f),
                    MobStats.height("drift_mimic", 1.20f))
                .spawnDimensionsScale(MobStats.spawnScale("drift_mimic"))
                .eyeHeight(0.90f)
                .clientTrackingRange(12)
                .updateInterval(3)
                .build("drift_mimic"));

    /** Drift mimic spawn egg. */
    public static final DeferredItem<DeferredSpawnEggItem> DRIFT_MIMIC_SPAWN_EGG =
        ModItems.ITEMS.registerItem(
            "drift_mimic_spawn_egg",
            properties -> new DeferredSpawnEggItem(
                DRIFT_MIMIC, 0x6E6250, 0x2E4A22, properties));

    /**
     * Lists the egg in a creative tab's output. The get() call means this may only run after item
     * registration.
     */
    public static void acceptEggs(CreativeModeTab.Output output) {
        output.m_246326_(DRIFT_MIMIC_SPAWN_EGG.get());
    }

    /**
     * The class-level EventBusSubscriber annotation hooks this handler to the mod bus. Without
     * this entry the drift mimic type would have no default attribute set.
     */
    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // The builder from createAttributes() is finished by the trailing call, and the resulting
        // supplier is stored against the resolved type.
        event.put(DRIFT_MIMIC.get(), DriftMimicEntity.createAttributes().m_22265_());
    }

}
