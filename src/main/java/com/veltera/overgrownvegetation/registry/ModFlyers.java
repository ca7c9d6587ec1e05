/*
 * Defines five mobs (velophyll, seminaria, stenodictya_lobata, pedicula, acumnes), each with a
 * spawn egg, plus three small MISC entity types (velophyll_bomb, seminaria_seed, acumnes_spine)
 * that have no egg. The entity types go into ModEntities.ENTITY_TYPES and the eggs into
 * ModItems.ITEMS, all from static field initializers. Calling init() is what runs those
 * initializers. acceptEggs feeds the five eggs to a creative tab. The mod-bus listener gives each
 * of the five mobs its attribute set.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.AcumnesEntity;
import com.veltera.overgrownvegetation.entity.AcumnesSpine;
import com.veltera.overgrownvegetation.entity.PediculaEntity;
import com.veltera.overgrownvegetation.entity.SeminariaEntity;
import com.veltera.overgrownvegetation.entity.SeminariaSeed;
import com.veltera.overgrownvegetation.entity.StenodictyaLobataEntity;
import com.veltera.overgrownvegetation.entity.VelophyllBomb;
import com.veltera.overgrownvegetation.entity.VelophyllEntity;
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
public final class ModFlyers {
    private ModFlyers() {}

    /**
     * The body is empty on purpose: calling any static method forces class initialization, so
     * every register call below runs. It must be called while ENTITY_TYPES and ITEMS still accept
     * entries.
     */
    public static void init() {}

    /**
     * Width, height and spawn scale are looked up in MobStats by the same id as the registry name.
     * Eye height is a fixed literal, so changing velophyll's MobStats size leaves its eyes at 0.5.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VelophyllEntity>> VELOPHYLL =
            ModEntities.ENTITY_TYPES.register("velophyll", () -> OvEntityType.Builder.of(VelophyllEntity::new, MobCategory.MONSTER)
                    .sized(MobStats.width("velophyll", 1.2f), MobStats.height("velophyll", 0.8f)).spawnDimensionsScale(MobStats.spawnScale("velophyll")).eyeHeight(0.5f).clientTrackingRange(16).updateInterval(2).build("velophyll"));
    /**
     * The two hex values are the egg's base and spot colors. The egg takes the VELOPHYLL holder,
     * so it has to be declared after that field.
     */
    public static final DeferredItem<DeferredSpawnEggItem> VELOPHYLL_SPAWN_EGG =
            ModItems.ITEMS.registerItem("velophyll_spawn_egg", properties -> new DeferredSpawnEggItem(VELOPHYLL, 0x2E3A1C, 0xC8E03A, properties));

    /**
     * noSummon plus MISC marks this as a spawned-by-code entity. It has no egg and is absent from
     * both acceptEggs and the attribute listener. Its position syncs every 5 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VelophyllBomb>> VELOPHYLL_BOMB =
            ModEntities.ENTITY_TYPES.register("velophyll_bomb", () -> OvEntityType.Builder.<VelophyllBomb>of(VelophyllBomb::new, MobCategory.MISC)
                    .sized(0.4f, 0.4f).noSummon().clientTrackingRange(8).updateInterval(5).build("velophyll_bomb"));

    public static final DeferredHolder<EntityType<?>, EntityType<SeminariaSeed>> SEMINARIA_SEED =
            ModEntities.ENTITY_TYPES.register("seminaria_seed", () -> OvEntityType.Builder.<SeminariaSeed>of(SeminariaSeed::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).noSummon().clientTrackingRange(8).updateInterval(5).build("seminaria_seed"));

    public static final DeferredHolder<EntityType<?>, EntityType<SeminariaEntity>> SEMINARIA =
            ModEntities.ENTITY_TYPES.register("seminaria", () -> OvEntityType.Builder.of(SeminariaEntity::new, MobCategory.MONSTER)
                    .sized(MobStats.width("seminaria", 0.8f), MobStats.height("seminaria", 1.0f)).spawnDimensionsScale(MobStats.spawnScale("seminaria")).eyeHeight(0.6f).clientTrackingRange(16).updateInterval(2).build("seminaria"));
    public static final DeferredItem<DeferredSpawnEggItem> SEMINARIA_SPAWN_EGG =
            ModItems.ITEMS.registerItem("seminaria_spawn_egg", properties -> new DeferredSpawnEggItem(SEMINARIA, 0x3A4A1E, 0x5A1838, properties));

    public static final DeferredHolder<EntityType<?>, EntityType<StenodictyaLobataEntity>> STENODICTYA_LOBATA =
            ModEntities.ENTITY_TYPES.register("stenodictya_lobata", () -> OvEntityType.Builder.of(StenodictyaLobataEntity::new, MobCategory.CREATURE)
                    .sized(MobStats.width("stenodictya_lobata", 0.6f), MobStats.height("stenodictya_lobata", 0.4f)).spawnDimensionsScale(MobStats.spawnScale("stenodictya_lobata")).eyeHeight(0.25f).clientTrackingRange(10).updateInterval(2).build("stenodictya_lobata"));
    public static final DeferredItem<DeferredSpawnEggItem> STENODICTYA_LOBATA_SPAWN_EGG =
            ModItems.ITEMS.registerItem("stenodictya_lobata_spawn_egg", properties -> new DeferredSpawnEggItem(STENODICTYA_LOBATA, 0x2E4A1A, 0x9CB83A, properties));

    /**
     * At 3.6 by 3.6 by default this is the largest type here. It also syncs every 4 ticks instead
     * of every 2, like the other mobs do.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PediculaEntity>> PEDICULA =
            ModEntities.ENTITY_TYPES.register("pedicula", () -> OvEntityType.Builder.of(PediculaEntity::new, MobCategory.MONSTER)
                    .sized(MobStats.width("pedicula", 3.6f), MobStats.height("pedicula", 3.6f)).spawnDimensionsScale(MobStats.spawnScale("pedicula")).eyeHeight(1.8f).clientTrackingRange(16).updateInterval(4).build("pedicula"));
    public static final DeferredItem<DeferredSpawnEggItem> PEDICULA_SPAWN_EGG =
            ModItems.ITEMS.registerItem("pedicula_spawn_egg", properties -> new DeferredSpawnEggItem(PEDICULA, 0x8A9A78, 0x6A2848, properties));

    public static final DeferredHolder<EntityType<?>, EntityType<AcumnesEntity>> ACUMNES =
            ModEntities.ENTITY_TYPES.register("acumnes", () -> OvEntityType.Builder.of(AcumnesEntity::new, MobCategory.MONSTER)
                    .sized(MobStats.width("acumnes", 1.2f), MobStats.height("acumnes", 3.0f)).spawnDimensionsScale(MobStats.spawnScale("acumnes")).eyeHeight(2.5f).clientTrackingRange(16).updateInterval(2).build("acumnes"));
    public static final DeferredItem<DeferredSpawnEggItem> ACUMNES_SPAWN_EGG =
            ModItems.ITEMS.registerItem("acumnes_spawn_egg", properties -> new DeferredSpawnEggItem(ACUMNES, 0x2A3418, 0xB8D838, properties));

    /**
     * An update interval of 1 syncs the spine every tick, the tightest setting in this class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AcumnesSpine>> ACUMNES_SPINE =
            ModEntities.ENTITY_TYPES.register("acumnes_spine", () -> OvEntityType.Builder.<AcumnesSpine>of(AcumnesSpine::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f).noSummon().clientTrackingRange(8).updateInterval(1).build("acumnes_spine"));

    /**
     * Adds the five eggs to the tab output in this order, which is the order they show in the tab.
     * A new mob's egg appears only if it is added here.
     */
    public static void acceptEggs(CreativeModeTab.Output output) {
        output.m_246326_(VELOPHYLL_SPAWN_EGG.get());
        output.m_246326_(SEMINARIA_SPAWN_EGG.get());
        output.m_246326_(STENODICTYA_LOBATA_SPAWN_EGG.get());
        output.m_246326_(PEDICULA_SPAWN_EGG.get());
        output.m_246326_(ACUMNES_SPAWN_EGG.get());
    }

    /**
     * Only the five living mobs get an attribute entry; the three MISC types are left out. Any new
     * mob registered above needs a matching put here.
     */
    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // get() resolves the holder, so this runs only after the entity types are registered. Each
        // mob's createAttributes() supplies its attribute builder, and the chained call turns it
        // into the value passed to put.
        event.put(VELOPHYLL.get(), VelophyllEntity.createAttributes().m_22265_());
        event.put(SEMINARIA.get(), SeminariaEntity.createAttributes().m_22265_());
        event.put(STENODICTYA_LOBATA.get(), StenodictyaLobataEntity.createAttributes().m_22265_());
        event.put(PEDICULA.get(), PediculaEntity.createAttributes().m_22265_());
        event.put(ACUMNES.get(), AcumnesEntity.createAttributes().m_22265_());
    }
}
