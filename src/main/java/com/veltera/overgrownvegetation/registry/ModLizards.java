/*
 * Registers five MONSTER-category mob types and a small MISC-category PilimnesSpine type into
 * ModEntities.ENTITY_TYPES, and a spawn egg for each of the five mobs into ModItems.ITEMS. Every
 * registration is a static field, so the entries are added when the class is initialized, in the
 * order the fields appear. Each mob's width and height come from MobStats, keyed by its id with
 * the literal floats passed in, and a spawn-dimension scale comes from there too. acceptEggs feeds
 * the eggs to a creative tab, and onEntityAttributeCreation pairs each mob type with its attribute
 * set; both call get() on the holders, so they depend on registration having run.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.CoelurosauravusEntity;
import com.veltera.overgrownvegetation.entity.HylonomusEntity;
import com.veltera.overgrownvegetation.entity.IanthasaurusEntity;
import com.veltera.overgrownvegetation.entity.PetrolacosaurusEntity;
import com.veltera.overgrownvegetation.entity.PilimnesEntity;
import com.veltera.overgrownvegetation.entity.PilimnesSpine;
import com.veltera.overgrownvegetation.port.entity.OvEntityType;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.port.registries.DeferredSpawnEggItem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod-bus subscription is what delivers EntityAttributeCreationEvent to the static handler at
 * the end of the class; the field registrations do not depend on it.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModLizards {
    private ModLizards() {}
    /**
     * The body is empty, but calling any static method initializes the class first, so this call
     * runs every static initializer below and adds all the entries to their deferred registers.
     */
    public static void init() {}

    // --- Pilimnes ---
    public static final DeferredHolder<EntityType<?>, EntityType<PilimnesEntity>> PILIMNES =
            ModEntities.ENTITY_TYPES.register("pilimnes", () ->
                    OvEntityType.Builder.of(PilimnesEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("pilimnes", 1.3f), MobStats.height("pilimnes", 1.6f))
                            .spawnDimensionsScale(MobStats.spawnScale("pilimnes"))
                            .eyeHeight(1.5f)
                            .clientTrackingRange(10)
                            .build("pilimnes"));

    /**
     * Unlike the mob types, the spine has a fixed 0.25 by 0.25 size with no MobStats lookup, and
     * it is the only type here given noSummon and updateInterval(1).
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PilimnesSpine>> PILIMNES_SPINE =
            ModEntities.ENTITY_TYPES.register("pilimnes_spine", () ->
                    OvEntityType.Builder.<PilimnesSpine>of(PilimnesSpine::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f)
                            .noSummon()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("pilimnes_spine"));

    /**
     * The egg receives the PILIMNES holder itself rather than PILIMNES.get(), so registering the
     * egg reads no entity type at this point.
     */
    public static final DeferredItem<DeferredSpawnEggItem> PILIMNES_SPAWN_EGG =
            ModItems.ITEMS.registerItem("pilimnes_spawn_egg",
                    p -> new DeferredSpawnEggItem(PILIMNES, 0x33401E, 0xB8D82A, p));

    /**
     * Eggs reach the output in the order of the calls below, one per mob and none for the spine;
     * each get() needs item registration to have filled the holder first.
     */
    public static void acceptEggs(net.minecraft.world.item.CreativeModeTab.Output output) {
        output.m_246326_(PILIMNES_SPAWN_EGG.get());
        // These egg fields are declared further down, which is allowed inside a method body; class
        // initialization has set them before any outside caller can run this method.
        output.m_246326_(PETROLACOSAURUS_SPAWN_EGG.get());
        output.m_246326_(IANTHASAURUS_SPAWN_EGG.get());
        output.m_246326_(HYLONOMUS_SPAWN_EGG.get());
        output.m_246326_(COELUROSAURAVUS_SPAWN_EGG.get());
    }

    // --- Petrolacosaurus ---
    public static final DeferredHolder<EntityType<?>, EntityType<PetrolacosaurusEntity>> PETROLACOSAURUS =
            ModEntities.ENTITY_TYPES.register("petrolacosaurus", () ->
                    OvEntityType.Builder.of(PetrolacosaurusEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("petrolacosaurus", 0.6f), MobStats.height("petrolacosaurus", 0.4f))
                            .spawnDimensionsScale(MobStats.spawnScale("petrolacosaurus"))
                            .eyeHeight(0.3f)
                            .clientTrackingRange(9)
                            .build("petrolacosaurus"));

    // --- Ianthasaurus ---
    public static final DeferredHolder<EntityType<?>, EntityType<IanthasaurusEntity>> IANTHASAURUS =
            ModEntities.ENTITY_TYPES.register("ianthasaurus", () ->
                    OvEntityType.Builder.of(IanthasaurusEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("ianthasaurus", 0.7f), MobStats.height("ianthasaurus", 0.6f))
                            .spawnDimensionsScale(MobStats.spawnScale("ianthasaurus"))
                            .eyeHeight(0.3f)
                            .clientTrackingRange(9)
                            .build("ianthasaurus"));

    /**
     * Both eggs come after both entity holders; the textual order of the static fields is the
     * order their register calls run.
     */
    public static final DeferredItem<DeferredSpawnEggItem> PETROLACOSAURUS_SPAWN_EGG =
            ModItems.ITEMS.registerItem("petrolacosaurus_spawn_egg",
                    p -> new DeferredSpawnEggItem(PETROLACOSAURUS, 0x5A4A30, 0xA08A5A, p));
    public static final DeferredItem<DeferredSpawnEggItem> IANTHASAURUS_SPAWN_EGG =
            ModItems.ITEMS.registerItem("ianthasaurus_spawn_egg",
                    p -> new DeferredSpawnEggItem(IANTHASAURUS, 0x4A5A36, 0xA0583A, p));

    // --- Hylonomus ---
    public static final DeferredHolder<EntityType<?>, EntityType<HylonomusEntity>> HYLONOMUS =
            ModEntities.ENTITY_TYPES.register("hylonomus", () ->
                    OvEntityType.Builder.of(HylonomusEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("hylonomus", 0.4f), MobStats.height("hylonomus", 0.3f))
                            .spawnDimensionsScale(MobStats.spawnScale("hylonomus"))
                            .eyeHeight(0.22f)
                            .clientTrackingRange(8)
                            .build("hylonomus"));

    public static final DeferredItem<DeferredSpawnEggItem> HYLONOMUS_SPAWN_EGG =
            ModItems.ITEMS.registerItem("hylonomus_spawn_egg",
                    p -> new DeferredSpawnEggItem(HYLONOMUS, 0x55462E, 0xB09A68, p));

    // --- Coelurosauravus ---
    public static final DeferredHolder<EntityType<?>, EntityType<CoelurosauravusEntity>> COELUROSAURAVUS =
            ModEntities.ENTITY_TYPES.register("coelurosauravus", () ->
                    OvEntityType.Builder.of(CoelurosauravusEntity::new, MobCategory.MONSTER)
                            .sized(MobStats.width("coelurosauravus", 0.7f), MobStats.height("coelurosauravus", 0.4f))
                            .spawnDimensionsScale(MobStats.spawnScale("coelurosauravus"))
                            .eyeHeight(0.3f)
                            .clientTrackingRange(10)
                            .build("coelurosauravus"));

    public static final DeferredItem<DeferredSpawnEggItem> COELUROSAURAVUS_SPAWN_EGG =
            ModItems.ITEMS.registerItem("coelurosauravus_spawn_egg",
                    p -> new DeferredSpawnEggItem(COELUROSAURAVUS, 0x4E5A2C, 0xC9A35A, p));

    /**
     * Each mob type gets the set produced by calling m_22265_ on its own createAttributes()
     * result, and PILIMNES_SPINE gets no entry. A mob type added above without a matching line
     * here would get no attribute set from this class.
     */
    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        event.put(PILIMNES.get(), PilimnesEntity.createAttributes().m_22265_());
        event.put(PETROLACOSAURUS.get(), PetrolacosaurusEntity.createAttributes().m_22265_());
        event.put(IANTHASAURUS.get(), IanthasaurusEntity.createAttributes().m_22265_());
        event.put(HYLONOMUS.get(), HylonomusEntity.createAttributes().m_22265_());
        event.put(COELUROSAURAVUS.get(), CoelurosauravusEntity.createAttributes().m_22265_());
    }
}
