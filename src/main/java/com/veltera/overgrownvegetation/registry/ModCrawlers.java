/*
 * Registers ten entity types into ModEntities.ENTITY_TYPES: nine crawler mobs, each with a spawn
 * egg in ModItems.ITEMS, and a strobila_cone type that has neither an egg nor attributes. All of
 * it happens in static field initializers, so nothing is registered until the class loads, which
 * init() forces. Each mob's builder runs inside a supplier and reads its size and spawn scale from
 * MobStats at that point. acceptEggs hands the nine eggs to ModCreativeTabs in field order, and
 * onEntityAttributeCreation puts attributes for the same nine types on the mod bus.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.ArthropleuraEntity;
import com.veltera.overgrownvegetation.entity.GestatrixEntity;
import com.veltera.overgrownvegetation.entity.GiantSnailEntity;
import com.veltera.overgrownvegetation.entity.GregariaEntity;
import com.veltera.overgrownvegetation.entity.ProtophasmaEntity;
import com.veltera.overgrownvegetation.entity.PulmonoscorpiusEntity;
import com.veltera.overgrownvegetation.entity.StenodictyaNymphEntity;
import com.veltera.overgrownvegetation.entity.StrobilaCone;
import com.veltera.overgrownvegetation.entity.StrobilaEntity;
import com.veltera.overgrownvegetation.entity.VesicariaEntity;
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
 * The crawler family. Each mob's size and spawn scale are read through
 * {@link MobStats}, with the values given here as defaults.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModCrawlers {

    /**
     * The builder sits in a supplier, so MobStats is consulted when the register calls it, not
     * when this class loads. The second argument to width and height is the default, here 0.8 wide
     * by 0.6 tall. The name string recurs as register key, MobStats key and build argument, so
     * renaming an entry means changing every occurrence. eyeHeight and clientTrackingRange are
     * fixed literals, not read through MobStats, so a changed height does not move the eye.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VesicariaEntity>> VESICARIA =
            ModEntities.ENTITY_TYPES.register("vesicaria", () -> OvEntityType.Builder
                    .<VesicariaEntity>of(VesicariaEntity::new, MobCategory.MONSTER)
                    .sized(MobStats.width("vesicaria", 0.8f),
                            MobStats.height("vesicaria", 0.6f))
                    .spawnDimensionsScale(MobStats.spawnScale("vesicaria"))
                    .eyeHeight(0.35f)
                    .clientTrackingRange(8)
                    .build("vesicaria"));
    /**
     * The egg is given the VESICARIA holder itself rather than VESICARIA.get(), so no entity type
     * is resolved when this field initializes; the props passed in are whatever registerItem
     * supplies to the lambda.
     */
    public static final DeferredItem<DeferredSpawnEggItem> VESICARIA_SPAWN_EGG =
            ModItems.ITEMS.registerItem("vesicaria_spawn_egg",
                    props -> new DeferredSpawnEggItem(VESICARIA, 0x3A2E1E, 0xA4E100, props));

    /**
     * Same pattern as VESICARIA with defaults of 0.7 by 0.45 and eye height 0.3, still MONSTER and
     * tracked at range 8.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GregariaEntity>> GREGARIA =
            ModEntities.ENTITY_TYPES.register("gregaria", () -> OvEntityType.Builder
                    .<GregariaEntity>of(GregariaEntity::new, MobCategory.MONSTER)
                    .sized(MobStats.width("gregaria", 0.7f),
                            MobStats.height("gregaria", 0.45f))
                    .spawnDimensionsScale(MobStats.spawnScale("gregaria"))
                    .eyeHeight(0.3f)
                    .clientTrackingRange(8)
                    .build("gregaria"));
    public static final DeferredItem<DeferredSpawnEggItem> GREGARIA_SPAWN_EGG =
            ModItems.ITEMS.registerItem("gregaria_spawn_egg",
                    props -> new DeferredSpawnEggItem(GREGARIA, 0x2E3A16, 0x9AC81E, props));

    /**
     * Taller than wide, 0.95 by 1.2 by default, with a tracking range of 10 instead of 8; the cone
     * type declared after its egg is registered separately with a fixed size.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StrobilaEntity>> STROBILA =
            ModEntities.ENTITY_TYPES.register("strobila", () -> OvEntityType.Builder
                    .<StrobilaEntity>of(StrobilaEntity::new, MobCategory.MONSTER)
                    .sized(MobStats.width("strobila", 0.95f),
                            MobStats.height("strobila", 1.2f))
                    .spawnDimensionsScale(MobStats.spawnScale("strobila"))
                    .eyeHeight(0.7f)
                    .clientTrackingRange(10)
                    .build("strobila"));
    /**
     * Egg for STROBILA only; the strobila_cone type declared next gets none, and is absent from
     * acceptEggs as well.
     */
    public static final DeferredItem<DeferredSpawnEggItem> STROBILA_SPAWN_EGG =
            ModItems.ITEMS.registerItem("strobila_spawn_egg",
                    props -> new DeferredSpawnEggItem(STROBILA, 0x3A3F14, 0x8C7A2E, props));

    // strobila_cone — MISC category and not summonable by command.
    public static final DeferredHolder<EntityType<?>, EntityType<StrobilaCone>> STROBILA_CONE =
            ModEntities.ENTITY_TYPES.register("strobila_cone", () -> OvEntityType.Builder
                    .<StrobilaCone>of(StrobilaCone::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .noSummon()
                    .clientTrackingRange(6)
                    .updateInterval(10)
                    .build("strobila_cone"));

    /**
     * The widest default footprint in this class, 1.6 by 1.0, and like STROBILA tracked at range
     * 10; it is the last MONSTER entry, while the remaining five mobs use CREATURE.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GestatrixEntity>> GESTATRIX =
            ModEntities.ENTITY_TYPES.register("gestatrix", () -> OvEntityType.Builder
                    .<GestatrixEntity>of(GestatrixEntity::new, MobCategory.MONSTER)
                    .sized(MobStats.width("gestatrix", 1.6f),
                            MobStats.height("gestatrix", 1.0f))
                    .spawnDimensionsScale(MobStats.spawnScale("gestatrix"))
                    .eyeHeight(0.7f)
                    .clientTrackingRange(10)
                    .build("gestatrix"));
    public static final DeferredItem<DeferredSpawnEggItem> GESTATRIX_SPAWN_EGG =
            ModItems.ITEMS.registerItem("gestatrix_spawn_egg",
                    props -> new DeferredSpawnEggItem(GESTATRIX, 0x3A2A1C, 0xB4D23C, props));

    /**
     * First of the five CREATURE mobs; the category is fixed in code, unlike the size, which
     * MobStats may replace.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PulmonoscorpiusEntity>> PULMONOSCORPIUS =
            ModEntities.ENTITY_TYPES.register("pulmonoscorpius", () -> OvEntityType.Builder
                    .<PulmonoscorpiusEntity>of(PulmonoscorpiusEntity::new, MobCategory.CREATURE)
                    .sized(MobStats.width("pulmonoscorpius", 1.0f),
                            MobStats.height("pulmonoscorpius", 0.6f))
                    .spawnDimensionsScale(MobStats.spawnScale("pulmonoscorpius"))
                    .eyeHeight(0.4f)
                    .clientTrackingRange(8)
                    .build("pulmonoscorpius"));
    public static final DeferredItem<DeferredSpawnEggItem> PULMONOSCORPIUS_SPAWN_EGG =
            ModItems.ITEMS.registerItem("pulmonoscorpius_spawn_egg",
                    props -> new DeferredSpawnEggItem(PULMONOSCORPIUS, 0x3A2E1C, 0x6B6A2A, props));

    /**
     * Square default box of 0.5 by 0.5 with eye height 0.3.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ProtophasmaEntity>> PROTOPHASMA =
            ModEntities.ENTITY_TYPES.register("protophasma", () -> OvEntityType.Builder
                    .<ProtophasmaEntity>of(ProtophasmaEntity::new, MobCategory.CREATURE)
                    .sized(MobStats.width("protophasma", 0.5f),
                            MobStats.height("protophasma", 0.5f))
                    .spawnDimensionsScale(MobStats.spawnScale("protophasma"))
                    .eyeHeight(0.3f)
                    .clientTrackingRange(8)
                    .build("protophasma"));
    public static final DeferredItem<DeferredSpawnEggItem> PROTOPHASMA_SPAWN_EGG =
            ModItems.ITEMS.registerItem("protophasma_spawn_egg",
                    props -> new DeferredSpawnEggItem(PROTOPHASMA, 0x2F4A1C, 0x7A5C34, props));

    /**
     * Smallest default box in this class, 0.45 by 0.3, with eye height 0.2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StenodictyaNymphEntity>> STENODICTYA_NYMPH =
            ModEntities.ENTITY_TYPES.register("stenodictya_nymph", () -> OvEntityType.Builder
                    .<StenodictyaNymphEntity>of(StenodictyaNymphEntity::new, MobCategory.CREATURE)
                    .sized(MobStats.width("stenodictya_nymph", 0.45f),
                            MobStats.height("stenodictya_nymph", 0.3f))
                    .spawnDimensionsScale(MobStats.spawnScale("stenodictya_nymph"))
                    .eyeHeight(0.2f)
                    .clientTrackingRange(8)
                    .build("stenodictya_nymph"));
    public static final DeferredItem<DeferredSpawnEggItem> STENODICTYA_NYMPH_SPAWN_EGG =
            ModItems.ITEMS.registerItem("stenodictya_nymph_spawn_egg",
                    props -> new DeferredSpawnEggItem(STENODICTYA_NYMPH, 0x2A4418, 0x8EA834, props));

    /**
     * Default 0.7 wide by 0.9 tall; eye height 0.7 sits 0.2 below the default top.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GiantSnailEntity>> GIANT_SNAIL =
            ModEntities.ENTITY_TYPES.register("giant_snail", () -> OvEntityType.Builder
                    .<GiantSnailEntity>of(GiantSnailEntity::new, MobCategory.CREATURE)
                    .sized(MobStats.width("giant_snail", 0.7f),
                            MobStats.height("giant_snail", 0.9f))
                    .spawnDimensionsScale(MobStats.spawnScale("giant_snail"))
                    .eyeHeight(0.7f)
                    .clientTrackingRange(8)
                    .build("giant_snail"));
    public static final DeferredItem<DeferredSpawnEggItem> GIANT_SNAIL_SPAWN_EGG =
            ModItems.ITEMS.registerItem("giant_snail_spawn_egg",
                    props -> new DeferredSpawnEggItem(GIANT_SNAIL, 0x3A2E1C, 0x8C8250, props));

    /**
     * Long and low: 1.1 by 0.55 by default, with eye height 0.35.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArthropleuraEntity>> ARTHROPLEURA =
            ModEntities.ENTITY_TYPES.register("arthropleura", () -> OvEntityType.Builder
                    .<ArthropleuraEntity>of(ArthropleuraEntity::new, MobCategory.CREATURE)
                    .sized(MobStats.width("arthropleura", 1.1f),
                            MobStats.height("arthropleura", 0.55f))
                    .spawnDimensionsScale(MobStats.spawnScale("arthropleura"))
                    .eyeHeight(0.35f)
                    .clientTrackingRange(8)
                    .build("arthropleura"));
    public static final DeferredItem<DeferredSpawnEggItem> ARTHROPLEURA_SPAWN_EGG =
            ModItems.ITEMS.registerItem("arthropleura_spawn_egg",
                    props -> new DeferredSpawnEggItem(ARTHROPLEURA, 0x33281A, 0x7E8A2C, props));

    /** Adds this family's spawn eggs to a creative tab. */
    public static void acceptEggs(CreativeModeTab.Output out) {
        // The order of these calls follows field declaration order; ModCreativeTabs calls this
        // between ModLeapers and ModFlyers, so these nine eggs appear at that point in the plants
        // tab. A new egg field is not shown in the tab until a line is added here.
        out.m_246326_(VESICARIA_SPAWN_EGG.get());
        out.m_246326_(GREGARIA_SPAWN_EGG.get());
        out.m_246326_(STROBILA_SPAWN_EGG.get());
        out.m_246326_(GESTATRIX_SPAWN_EGG.get());
        out.m_246326_(PULMONOSCORPIUS_SPAWN_EGG.get());
        out.m_246326_(PROTOPHASMA_SPAWN_EGG.get());
        out.m_246326_(STENODICTYA_NYMPH_SPAWN_EGG.get());
        out.m_246326_(GIANT_SNAIL_SPAWN_EGG.get());
        out.m_246326_(ARTHROPLEURA_SPAWN_EGG.get());
    }

    /**
     * Private constructor: the class holds only static members.
     */
    private ModCrawlers() {}

    /** No-op; calling it loads this class so its entries get registered. */
    public static void init() {}

    /**
     * Runs on the mod bus and puts attributes for the nine egg-bearing mob types; strobila_cone
     * gets none here. A mob type added above with its own createAttributes needs a matching put,
     * since this handler covers only the types it names.
     */
    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // Each line resolves the holder with get() and passes the builder from createAttributes()
        // through m_22265_ before the put, so the event receives one value per entity type.
        event.put(VESICARIA.get(), VesicariaEntity.createAttributes().m_22265_());
        event.put(GREGARIA.get(), GregariaEntity.createAttributes().m_22265_());
        event.put(STROBILA.get(), StrobilaEntity.createAttributes().m_22265_());
        event.put(GESTATRIX.get(), GestatrixEntity.createAttributes().m_22265_());
        event.put(PULMONOSCORPIUS.get(), PulmonoscorpiusEntity.createAttributes().m_22265_());
        event.put(PROTOPHASMA.get(), ProtophasmaEntity.createAttributes().m_22265_());
        event.put(STENODICTYA_NYMPH.get(), StenodictyaNymphEntity.createAttributes().m_22265_());
        event.put(GIANT_SNAIL.get(), GiantSnailEntity.createAttributes().m_22265_());
        event.put(ARTHROPLEURA.get(), ArthropleuraEntity.createAttributes().m_22265_());
    }
}
