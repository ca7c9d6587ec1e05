/*
 * Registers one monster entity type, the stilt Phyllosens, and supplies its attributes when the
 * mod-bus attribute event fires. init() only loads the class so the static holder is created, and
 * the event handler later resolves that holder with get().
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.StiltPhyllosensEntity;
import com.veltera.overgrownvegetation.port.entity.OvEntityType;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registry and attribute wiring for the stilt Phyllosens entity.
 */
@Mod.EventBusSubscriber(
        modid = "overgrown_vegetation",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModStilt {
    private ModStilt() {}

    /**
     * Called only to load this class so its static registrations run.
     */
    public static void init() {
    }

    /**
     * This builder calls neither spawnDimensionsScale nor eyeHeight. Its 1.5f by 1.5f size is
     * passed to MobStats together with the phyllosens_stilt id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StiltPhyllosensEntity>> PHYLLOSENS_STILT =
            ModEntities.ENTITY_TYPES.register("phyllosens_stilt",
                    () -> OvEntityType.Builder.of(StiltPhyllosensEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("phyllosens_stilt", 1.5f), MobStats.height("phyllosens_stilt", 1.5f))
                            .clientTrackingRange(10).build("phyllosens_stilt"));

    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // The attributes come from StiltPhyllosensEntity.createAttributes(), finished with
        // m_22265_ and stored for the resolved type.
        event.put(PHYLLOSENS_STILT.get(), StiltPhyllosensEntity.createAttributes().m_22265_());
    }
}
