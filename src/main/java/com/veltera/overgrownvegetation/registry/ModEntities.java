package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.FalcimnesEntity;
import com.veltera.overgrownvegetation.entity.FalcimnesRiftEntity;
import com.veltera.overgrownvegetation.entity.FalcimnesWaveEntity;
import com.veltera.overgrownvegetation.entity.HiveNodeEntity;
import com.veltera.overgrownvegetation.port.entity.OvEntityType;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;

/** Registers the mod's entity types. */
public final class ModEntities {

    /**
     * Every entity type in this class and in ModDrift and ModCritterFlyers is added here. The
     * namespace string must match the mod id used in the Mod* class annotations,
     * "overgrown_vegetation". If it differs, the types land under another namespace.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
        DeferredRegister.create(Registries.f_256939_, "overgrown_vegetation");

    /**
     * HiveNode: a large, fire-immune monster.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HiveNodeEntity>> HIVE_NODE =
        ENTITY_TYPES.register(
            "hive_node",
            () -> OvEntityType.Builder.<HiveNodeEntity>of(HiveNodeEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("hive_node", 3.0f), MobStats.height("hive_node", 3.0f))
                .clientTrackingRange(16)
                .updateInterval(3)
                .fireImmune()
                .build("hive_node"));

    /**
     * BlightFern: a monster whose size can be overridden through {@link MobStats}.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlightFernEntity>> BLIGHT_FERN =
        ENTITY_TYPES.register(
            "blight_fern",
            () -> OvEntityType.Builder.<BlightFernEntity>of(BlightFernEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("blight_fern", 1.4f), MobStats.height("blight_fern", 2.6f))
                .spawnDimensionsScale(MobStats.spawnScale("blight_fern"))
                .clientTrackingRange(12)
                .updateInterval(3)
                .build("blight_fern"));

    /**
     * Falcimnes: a monster whose eye sits above its hitbox.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FalcimnesEntity>> FALCIMNES =
        ENTITY_TYPES.register(
            "falcimnes",
            () -> OvEntityType.Builder.<FalcimnesEntity>of(FalcimnesEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("falcimnes", 1.3f), MobStats.height("falcimnes", 2.1f))
                .eyeHeight(2.6f)
                .spawnDimensionsScale(MobStats.spawnScale("falcimnes"))
                .clientTrackingRange(12).updateInterval(2)
                .build("falcimnes"));

    /**
     * Arbora: a block-sized monster.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArboraEntity>> ARBORA =
        ENTITY_TYPES.register(
            "arbora",
            () -> OvEntityType.Builder.<ArboraEntity>of(ArboraEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("arbora", 0.98f), MobStats.height("arbora", 0.98f))
                .spawnDimensionsScale(MobStats.spawnScale("arbora"))
                .clientTrackingRange(10).updateInterval(2)
                .build("arbora"));

    // === Falcimnes ability entities ===

    /** Travelling wave from a falcimnes ability; not saved with the world. */
    public static final DeferredHolder<EntityType<?>, EntityType<FalcimnesWaveEntity>> FALCIMNES_WAVE =
        ENTITY_TYPES.register("falcimnes_wave",
            () -> OvEntityType.Builder.<FalcimnesWaveEntity>of(FalcimnesWaveEntity::new, MobCategory.MISC)
                .sized(0.5f, 0.5f).clientTrackingRange(8).updateInterval(1).noSave().fireImmune()
                .build("falcimnes_wave"));

    /** Rift from a falcimnes ability; not saved with the world. */
    public static final DeferredHolder<EntityType<?>, EntityType<FalcimnesRiftEntity>> FALCIMNES_RIFT =
        ENTITY_TYPES.register("falcimnes_rift",
            () -> OvEntityType.Builder.<FalcimnesRiftEntity>of(FalcimnesRiftEntity::new, MobCategory.MISC)
                .sized(0.5f, 0.5f).clientTrackingRange(10).updateInterval(20).noSave().fireImmune()
                .build("falcimnes_rift"));

    /**
     * Call once with the mod event bus during mod construction, before registry events fire.
     * ModDrift and ModCritterFlyers add their types to ENTITY_TYPES from their own static
     * initializers. Their init() must therefore run before registration, or their entries are left
     * out.
     */
    public static void register(IEventBus modEventBus) {
        // Attaches the register to the bus, so the suppliers above run only when the entity-type
        // registry event fires.
        ENTITY_TYPES.register(modEventBus);
    }

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModEntities() {}
}
