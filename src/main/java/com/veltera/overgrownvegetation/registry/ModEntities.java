/*
 * Owns the mod's entity-type register: ENTITY_TYPES is created first, then filled by this class's
 * static fields and by other registry classes such as ModCritterFlyers and ModDrift, and
 * register() binds it to the mod event bus. Most living types read their hitbox size and spawn
 * scale from MobStats under their id, while the helper entities use fixed sizes and the MISC
 * category. A second group of fields registers nothing and only looks up types that other classes
 * register under the same ids. After registration, the attribute handler resolves the holders and
 * supplies default attributes for the living types declared here.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.entity.AcumnesEntity;
import com.veltera.overgrownvegetation.entity.ArboraEntity;
import com.veltera.overgrownvegetation.entity.ArboraQueenEntity;
import com.veltera.overgrownvegetation.entity.ArthropleuraEntity;
import com.veltera.overgrownvegetation.entity.BathymnesEntity;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.BlightWaterGrassEntity;
import com.veltera.overgrownvegetation.entity.DorgaArchelausTitanicaEntity;
import com.veltera.overgrownvegetation.entity.ErebomnesEntity;
import com.veltera.overgrownvegetation.entity.FalcimnesEntity;
import com.veltera.overgrownvegetation.entity.FalcimnesRiftEntity;
import com.veltera.overgrownvegetation.entity.FalcimnesWaveEntity;
import com.veltera.overgrownvegetation.entity.FodimnesEntity;
import com.veltera.overgrownvegetation.entity.HiveNodeEntity;
import com.veltera.overgrownvegetation.entity.HiveRitualEntity;
import com.veltera.overgrownvegetation.entity.HiveRitualSeatEntity;
import com.veltera.overgrownvegetation.entity.HiveVineEntity;
import com.veltera.overgrownvegetation.entity.HylonomusEntity;
import com.veltera.overgrownvegetation.entity.LithopleuraEntity;
import com.veltera.overgrownvegetation.entity.MegarachneEntity;
import com.veltera.overgrownvegetation.entity.NestCoreEntity;
import com.veltera.overgrownvegetation.entity.OrthacanthusEntity;
import com.veltera.overgrownvegetation.entity.OvergrownNexusEntity;
import com.veltera.overgrownvegetation.entity.OvergrownShielderEntity;
import com.veltera.overgrownvegetation.entity.ParasitizedBabyZombie;
import com.veltera.overgrownvegetation.entity.ParasitizedBlaze;
import com.veltera.overgrownvegetation.entity.ParasitizedChicken;
import com.veltera.overgrownvegetation.entity.ParasitizedCow;
import com.veltera.overgrownvegetation.entity.ParasitizedCreeper;
import com.veltera.overgrownvegetation.entity.ParasitizedEnderman;
import com.veltera.overgrownvegetation.entity.ParasitizedGhast;
import com.veltera.overgrownvegetation.entity.ParasitizedIronGolem;
import com.veltera.overgrownvegetation.entity.ParasitizedPig;
import com.veltera.overgrownvegetation.entity.ParasitizedSheep;
import com.veltera.overgrownvegetation.entity.ParasitizedSkeleton;
import com.veltera.overgrownvegetation.entity.ParasitizedSpider;
import com.veltera.overgrownvegetation.entity.ParasitizedVillager;
import com.veltera.overgrownvegetation.entity.ParasitizedWarden;
import com.veltera.overgrownvegetation.entity.ParasitizedZombie;
import com.veltera.overgrownvegetation.entity.PediculaEntity;
import com.veltera.overgrownvegetation.entity.PetrolacosaurusEntity;
import com.veltera.overgrownvegetation.entity.PhalangiotarbusEntity;
import com.veltera.overgrownvegetation.entity.PhyllosensEntity;
import com.veltera.overgrownvegetation.entity.ProtophasmaEntity;
import com.veltera.overgrownvegetation.entity.RhizodusEntity;
import com.veltera.overgrownvegetation.entity.ScutimnesEntity;
import com.veltera.overgrownvegetation.entity.ScutimnesShockwave;
import com.veltera.overgrownvegetation.entity.SiegeBombEntity;
import com.veltera.overgrownvegetation.entity.SiegeCannonSeatEntity;
import com.veltera.overgrownvegetation.entity.SpelaeopleuraEntity;
import com.veltera.overgrownvegetation.entity.SporophyllEntity;
import com.veltera.overgrownvegetation.entity.TitanicaHitboxEntity;
import com.veltera.overgrownvegetation.entity.VelophyllBombEntity;
import com.veltera.overgrownvegetation.entity.VelophyllEntity;
import com.veltera.overgrownvegetation.entity.VoramnesEntity;
import com.veltera.overgrownvegetation.entity.XenacanthusEntity;
import com.veltera.overgrownvegetation.port.entity.OvEntityType;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the mod's entity types. */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEntities {

    /**
     * This must stay the first static field, because Java runs static initializers in text order.
     * If it came later, every register call below would run against a null register during class
     * initialization. Its generic type ties it to the entity-type registry, and all entries in
     * this class share the literal namespace.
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

    // === Invaders, nests and raids ===

    public static final DeferredHolder<EntityType<?>, EntityType<OvergrownShielderEntity>> OVERGROWN_SHIELDER =
        ENTITY_TYPES.register(
            "overgrown_shielder",
            () -> OvEntityType.Builder.<OvergrownShielderEntity>of(OvergrownShielderEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("overgrown_shielder", 2.5f), MobStats.height("overgrown_shielder", 2.0f))
                .spawnDimensionsScale(MobStats.spawnScale("overgrown_shielder"))
                .clientTrackingRange(12).updateInterval(2)
                .build("overgrown_shielder"));

    /**
     * Like most living types here, the id string appears five times: in register, in both MobStats
     * size lookups, in spawnScale and in build. A different string in any MobStats call makes that
     * lookup read another id's entry. With no MobStats override the hitbox is 2.0 wide and 3.6
     * tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SporophyllEntity>> SPOROPHYLL =
        ENTITY_TYPES.register(
            "sporophyll",
            () -> OvEntityType.Builder.<SporophyllEntity>of(SporophyllEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("sporophyll", 2.0f), MobStats.height("sporophyll", 3.6f))
                .spawnDimensionsScale(MobStats.spawnScale("sporophyll"))
                .clientTrackingRange(12).updateInterval(2)
                .build("sporophyll"));

    /**
     * With no override the hitbox is 1.03 wide and 0.9 tall. Its shockwave is a separate MISC type
     * further down, registered and saved on its own, not a part of this entity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ScutimnesEntity>> SCUTIMNES =
        ENTITY_TYPES.register(
            "scutimnes",
            () -> OvEntityType.Builder.<ScutimnesEntity>of(ScutimnesEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("scutimnes", 1.03f), MobStats.height("scutimnes", 0.9f))
                .spawnDimensionsScale(MobStats.spawnScale("scutimnes"))
                .clientTrackingRange(12).updateInterval(2)
                .build("scutimnes"));

    /**
     * Defaults to a 1.4 by 1.4 hitbox, against the 0.98 used by ARBORA. The two are separate types
     * with separate MobStats keys, so resizing one leaves the other unchanged.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArboraQueenEntity>> ARBORA_QUEEN =
        ENTITY_TYPES.register(
            "arbora_queen",
            () -> OvEntityType.Builder.<ArboraQueenEntity>of(ArboraQueenEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("arbora_queen", 1.4f), MobStats.height("arbora_queen", 1.4f))
                .spawnDimensionsScale(MobStats.spawnScale("arbora_queen"))
                .clientTrackingRange(10).updateInterval(2)
                .build("arbora_queen"));

    /**
     * Defaults to 2.0 by 2.0. Unlike HIVE_NODE and OVERGROWN_NEXUS it is not marked fireImmune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NestCoreEntity>> NEST_CORE =
        ENTITY_TYPES.register(
            "nest_core",
            () -> OvEntityType.Builder.<NestCoreEntity>of(NestCoreEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("nest_core", 2.0f), MobStats.height("nest_core", 2.0f))
                .spawnDimensionsScale(MobStats.spawnScale("nest_core"))
                .clientTrackingRange(10).updateInterval(2)
                .build("nest_core"));

    /** The nexus sizes itself (getDefaultDimensions); never despawns as it anchors a raid. */
    public static final DeferredHolder<EntityType<?>, EntityType<OvergrownNexusEntity>> OVERGROWN_NEXUS =
        ENTITY_TYPES.register(
            "overgrown_nexus",
            () -> OvEntityType.Builder.<OvergrownNexusEntity>of(OvergrownNexusEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("overgrown_nexus", 3.0f), MobStats.height("overgrown_nexus", 6.5f))
                .spawnDimensionsScale(MobStats.spawnScale("overgrown_nexus"))
                .fireImmune()
                .clientTrackingRange(16).updateInterval(2)
                .build("overgrown_nexus"));

    /** Multipart vine: its parts size themselves to the span. */
    public static final DeferredHolder<EntityType<?>, EntityType<HiveVineEntity>> HIVE_VINE =
        ENTITY_TYPES.register(
            "hive_vine",
            () -> OvEntityType.Builder.<HiveVineEntity>of(HiveVineEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("hive_vine", 0.8f), MobStats.height("hive_vine", 0.8f))
                .clientTrackingRange(10).updateInterval(2)
                .build("hive_vine"));

    /** Variant of the blight fern that grows in water; sized and tuned as the fern. */
    public static final DeferredHolder<EntityType<?>, EntityType<BlightWaterGrassEntity>> BLIGHT_WATER_GRASS =
        ENTITY_TYPES.register(
            "blight_water_grass",
            () -> OvEntityType.Builder.<BlightWaterGrassEntity>of(BlightWaterGrassEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("blight_water_grass", 1.4f), MobStats.height("blight_water_grass", 2.6f))
                .clientTrackingRange(12).updateInterval(2)
                .build("blight_water_grass"));

    /** The siege boss; its hitbox follows the siege scale (getDefaultDimensions). */
    public static final DeferredHolder<EntityType<?>, EntityType<DorgaArchelausTitanicaEntity>> DORGA_ARCHELAUS_TITANICA =
        ENTITY_TYPES.register(
            "dorga_archelaus_titanica",
            () -> OvEntityType.Builder.<DorgaArchelausTitanicaEntity>of(DorgaArchelausTitanicaEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("dorga_archelaus_titanica", 10.0f), MobStats.height("dorga_archelaus_titanica", 10.0f))
                .fireImmune()
                .clientTrackingRange(16).updateInterval(2)
                .build("dorga_archelaus_titanica"));

    // === Mobs the spawn profiles and MobStats name (OvergrownSpawnProfile) ===

    public static final DeferredHolder<EntityType<?>, EntityType<BathymnesEntity>> BATHYMNES =
        ENTITY_TYPES.register(
            "bathymnes",
            () -> OvEntityType.Builder.<BathymnesEntity>of(BathymnesEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("bathymnes", 1.25f), MobStats.height("bathymnes", 1.25f))
                .spawnDimensionsScale(MobStats.spawnScale("bathymnes"))
                .clientTrackingRange(12).updateInterval(2)
                .build("bathymnes"));

    /**
     * This entry and the ones through SPELAEOPLEURA differ only in sizes, MobCategory and tracking
     * range. The category decides which natural spawn cap each type counts against.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ErebomnesEntity>> EREBOMNES =
        ENTITY_TYPES.register(
            "erebomnes",
            () -> OvEntityType.Builder.<ErebomnesEntity>of(ErebomnesEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("erebomnes", 1.75f), MobStats.height("erebomnes", 1.05f))
                .spawnDimensionsScale(MobStats.spawnScale("erebomnes"))
                .clientTrackingRange(12).updateInterval(2)
                .build("erebomnes"));

    /**
     * The tallest default in this group, 4.25 tall on a 1.25 width. ModDamageTypes.voramnesDigest
     * takes a VoramnesEntity and passes it as the single entity of its damage source.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VoramnesEntity>> VORAMNES =
        ENTITY_TYPES.register(
            "voramnes",
            () -> OvEntityType.Builder.<VoramnesEntity>of(VoramnesEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("voramnes", 1.25f), MobStats.height("voramnes", 4.25f))
                .spawnDimensionsScale(MobStats.spawnScale("voramnes"))
                .clientTrackingRange(12).updateInterval(2)
                .build("voramnes"));

    public static final DeferredHolder<EntityType<?>, EntityType<FodimnesEntity>> FODIMNES =
        ENTITY_TYPES.register(
            "fodimnes",
            () -> OvEntityType.Builder.<FodimnesEntity>of(FodimnesEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("fodimnes", 0.65f), MobStats.height("fodimnes", 0.66f))
                .spawnDimensionsScale(MobStats.spawnScale("fodimnes"))
                .clientTrackingRange(12).updateInterval(2)
                .build("fodimnes"));

    /**
     * Tracking range drops from 12 to 10 for this entry and every entry through SPELAEOPLEURA.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MegarachneEntity>> MEGARACHNE =
        ENTITY_TYPES.register(
            "megarachne",
            () -> OvEntityType.Builder.<MegarachneEntity>of(MegarachneEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("megarachne", 1.0f), MobStats.height("megarachne", 0.7f))
                .spawnDimensionsScale(MobStats.spawnScale("megarachne"))
                .clientTrackingRange(10).updateInterval(2)
                .build("megarachne"));

    /**
     * Registered as MONSTER, whereas RHIZODUS and XENACANTHUS below use WATER_CREATURE, so its
     * natural spawns share the monster cap instead.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OrthacanthusEntity>> ORTHACANTHUS =
        ENTITY_TYPES.register(
            "orthacanthus",
            () -> OvEntityType.Builder.<OrthacanthusEntity>of(OrthacanthusEntity::new, MobCategory.MONSTER)
                .sized(MobStats.width("orthacanthus", 1.0f), MobStats.height("orthacanthus", 0.9f))
                .spawnDimensionsScale(MobStats.spawnScale("orthacanthus"))
                .clientTrackingRange(10).updateInterval(2)
                .build("orthacanthus"));

    /**
     * Its natural spawns count against the water-creature cap rather than the monster cap;
     * XENACANTHUS uses the same category.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RhizodusEntity>> RHIZODUS =
        ENTITY_TYPES.register(
            "rhizodus",
            () -> OvEntityType.Builder.<RhizodusEntity>of(RhizodusEntity::new, MobCategory.WATER_CREATURE)
                .sized(MobStats.width("rhizodus", 1.2f), MobStats.height("rhizodus", 1.2f))
                .spawnDimensionsScale(MobStats.spawnScale("rhizodus"))
                .clientTrackingRange(10).updateInterval(2)
                .build("rhizodus"));

    public static final DeferredHolder<EntityType<?>, EntityType<XenacanthusEntity>> XENACANTHUS =
        ENTITY_TYPES.register(
            "xenacanthus",
            () -> OvEntityType.Builder.<XenacanthusEntity>of(XenacanthusEntity::new, MobCategory.WATER_CREATURE)
                .sized(MobStats.width("xenacanthus", 0.8f), MobStats.height("xenacanthus", 0.7f))
                .spawnDimensionsScale(MobStats.spawnScale("xenacanthus"))
                .clientTrackingRange(10).updateInterval(2)
                .build("xenacanthus"));

    /**
     * CREATURE, the category vanilla uses for passive animals. This entry and SPELAEOPLEURA are
     * the only CREATURE types in this class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LithopleuraEntity>> LITHOPLEURA =
        ENTITY_TYPES.register(
            "lithopleura",
            () -> OvEntityType.Builder.<LithopleuraEntity>of(LithopleuraEntity::new, MobCategory.CREATURE)
                .sized(MobStats.width("lithopleura", 0.9f), MobStats.height("lithopleura", 0.5f))
                .spawnDimensionsScale(MobStats.spawnScale("lithopleura"))
                .clientTrackingRange(10).updateInterval(2)
                .build("lithopleura"));

    public static final DeferredHolder<EntityType<?>, EntityType<SpelaeopleuraEntity>> SPELAEOPLEURA =
        ENTITY_TYPES.register(
            "spelaeopleura",
            () -> OvEntityType.Builder.<SpelaeopleuraEntity>of(SpelaeopleuraEntity::new, MobCategory.CREATURE)
                .sized(MobStats.width("spelaeopleura", 0.7f), MobStats.height("spelaeopleura", 0.35f))
                .spawnDimensionsScale(MobStats.spawnScale("spelaeopleura"))
                .clientTrackingRange(10).updateInterval(2)
                .build("spelaeopleura"));

    // === Nether reanimation (NetherReanimation) ===

    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedGhast>> PARASITIZED_GHAST =
        ENTITY_TYPES.register(
            "parasitized_ghast",
            () -> OvEntityType.Builder.<ParasitizedGhast>of(ParasitizedGhast::new, MobCategory.MONSTER)
                .sized(MobStats.width("parasitized_ghast", 4.0f), MobStats.height("parasitized_ghast", 4.0f))
                .spawnDimensionsScale(MobStats.spawnScale("parasitized_ghast"))
                .fireImmune()
                .clientTrackingRange(16).updateInterval(2)
                .build("parasitized_ghast"));

    /**
     * Marked fireImmune like PARASITIZED_GHAST. With no override the hitbox is 0.6 wide and 1.8
     * tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedBlaze>> PARASITIZED_BLAZE =
        ENTITY_TYPES.register(
            "parasitized_blaze",
            () -> OvEntityType.Builder.<ParasitizedBlaze>of(ParasitizedBlaze::new, MobCategory.MONSTER)
                .sized(MobStats.width("parasitized_blaze", 0.6f), MobStats.height("parasitized_blaze", 1.8f))
                .spawnDimensionsScale(MobStats.spawnScale("parasitized_blaze"))
                .fireImmune()
                .clientTrackingRange(10).updateInterval(2)
                .build("parasitized_blaze"));

    // === Non-living helpers; noSave where they keep nothing across a reload ===

    public static final DeferredHolder<EntityType<?>, EntityType<HiveRitualEntity>> HIVE_RITUAL =
        ENTITY_TYPES.register("hive_ritual",
            () -> OvEntityType.Builder.<HiveRitualEntity>of(HiveRitualEntity::new, MobCategory.MISC)
                .sized(1.0f, 1.0f).noSummon().noSave().fireImmune().clientTrackingRange(16).updateInterval(2)
                .build("hive_ritual"));

    /**
     * noSummon keeps it out of summon commands, and noSave means it is not written with the world,
     * so none survives a reload. It updates every tick, against every two ticks for HIVE_RITUAL.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HiveRitualSeatEntity>> HIVE_RITUAL_SEAT =
        ENTITY_TYPES.register("hive_ritual_seat",
            () -> OvEntityType.Builder.<HiveRitualSeatEntity>of(HiveRitualSeatEntity::new, MobCategory.MISC)
                .sized(0.5f, 0.5f).noSummon().noSave().fireImmune().clientTrackingRange(16).updateInterval(1)
                .build("hive_ritual_seat"));

    /**
     * Unlike FALCIMNES_WAVE it has no noSave, so a shockwave that exists at save time is written
     * with the world.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ScutimnesShockwave>> SCUTIMNES_SHOCKWAVE =
        ENTITY_TYPES.register("scutimnes_shockwave",
            () -> OvEntityType.Builder.<ScutimnesShockwave>of(ScutimnesShockwave::new, MobCategory.MISC)
                .sized(0.5f, 0.5f).noSummon().fireImmune().clientTrackingRange(8).updateInterval(1)
                .build("scutimnes_shockwave"));

    /**
     * Has neither noSave nor fireImmune, so it is saved with the world and is not exempt from
     * fire, unlike the cannon seat below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SiegeBombEntity>> SIEGE_BOMB =
        ENTITY_TYPES.register("siege_bomb",
            () -> OvEntityType.Builder.<SiegeBombEntity>of(SiegeBombEntity::new, MobCategory.MISC)
                .sized(0.5f, 0.5f).noSummon().clientTrackingRange(10).updateInterval(1)
                .build("siege_bomb"));

    /**
     * Fire-immune but saved with the world, since noSave is absent.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SiegeCannonSeatEntity>> SIEGE_CANNON_SEAT =
        ENTITY_TYPES.register("siege_cannon_seat",
            () -> OvEntityType.Builder.<SiegeCannonSeatEntity>of(SiegeCannonSeatEntity::new, MobCategory.MISC)
                .sized(0.5f, 0.5f).noSummon().fireImmune().clientTrackingRange(10).updateInterval(1)
                .build("siege_cannon_seat"));

    /** One hitbox part of the titanica; sized by its part index (getDimensions). */
    public static final DeferredHolder<EntityType<?>, EntityType<TitanicaHitboxEntity>> TITANICA_HITBOX =
        ENTITY_TYPES.register("titanica_hitbox",
            () -> OvEntityType.Builder.<TitanicaHitboxEntity>of(TitanicaHitboxEntity::new, MobCategory.MISC)
                .sized(1.0f, 1.0f).noSummon().noSave().fireImmune().clientTrackingRange(16).updateInterval(1)
                .build("titanica_hitbox"));

    /**
     * Velophyll's thrown flask with its own flight (shielders, flyers, turrets). The id
     * "velophyll_bomb" belongs to ModFlyers' item projectile, so the flask is "velophyll_flask".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VelophyllBombEntity>> VELOPHYLL_BOMB =
        ENTITY_TYPES.register("velophyll_flask",
            () -> OvEntityType.Builder.<VelophyllBombEntity>of(VelophyllBombEntity::new, MobCategory.MISC)
                .sized(0.4f, 0.4f).noSummon().clientTrackingRange(8).updateInterval(1)
                .build("velophyll_flask"));

    // === Registered by the family classes; read here under their ids ===

    public static final DeferredHolder<EntityType<?>, EntityType<VelophyllEntity>> VELOPHYLL = registered("velophyll");
    /**
     * This holder and its neighbours only name an id; the type itself comes from the register call
     * in the family class that owns it. The id string here must equal that call's id exactly,
     * otherwise get() has nothing to resolve. Nothing checks that the registered type matches the
     * entity class declared in the field.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PediculaEntity>> PEDICULA = registered("pedicula");
    public static final DeferredHolder<EntityType<?>, EntityType<AcumnesEntity>> ACUMNES = registered("acumnes");
    public static final DeferredHolder<EntityType<?>, EntityType<PhyllosensEntity>> PHYLLOSENS = registered("phyllosens");
    public static final DeferredHolder<EntityType<?>, EntityType<PhalangiotarbusEntity>> PHALANGIOTARBUS = registered("phalangiotarbus");
    public static final DeferredHolder<EntityType<?>, EntityType<ProtophasmaEntity>> PROTOPHASMA = registered("protophasma");
    public static final DeferredHolder<EntityType<?>, EntityType<ArthropleuraEntity>> ARTHROPLEURA = registered("arthropleura");
    public static final DeferredHolder<EntityType<?>, EntityType<PetrolacosaurusEntity>> PETROLACOSAURUS = registered("petrolacosaurus");
    public static final DeferredHolder<EntityType<?>, EntityType<HylonomusEntity>> HYLONOMUS = registered("hylonomus");

    /** The G1 species' parasitized types (ModG1, id G1Species.entityId()). */
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedZombie>> PARASITIZED_ZOMBIE = registered("parasitized_zombie");
    /**
     * Baby zombies get their own id and class rather than sharing PARASITIZED_ZOMBIE.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedBabyZombie>> PARASITIZED_BABY_ZOMBIE = registered("parasitized_baby_zombie");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedVillager>> PARASITIZED_VILLAGER = registered("parasitized_villager");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedCow>> PARASITIZED_COW = registered("parasitized_cow");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedPig>> PARASITIZED_PIG = registered("parasitized_pig");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedSheep>> PARASITIZED_SHEEP = registered("parasitized_sheep");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedChicken>> PARASITIZED_CHICKEN = registered("parasitized_chicken");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedCreeper>> PARASITIZED_CREEPER = registered("parasitized_creeper");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedSkeleton>> PARASITIZED_SKELETON = registered("parasitized_skeleton");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedSpider>> PARASITIZED_SPIDER = registered("parasitized_spider");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedEnderman>> PARASITIZED_ENDERMAN = registered("parasitized_enderman");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedIronGolem>> PARASITIZED_IRON_GOLEM = registered("parasitized_iron_golem");
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedWarden>> PARASITIZED_WARDEN = registered("parasitized_warden");

    /**
     * The Nether species' parasitized types that CorpseHatchTable names. No entity class exists
     * for them and nothing registers these ids, so they resolve only once a type is registered
     * under them; until then their Nether corpses become a blight fern.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<?>> PARASITIZED_PIGLIN = registered("parasitized_piglin");
    /**
     * Declared with a wildcard type because there is no class to name, so callers can treat the
     * resolved value only as a generic entity type.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<?>> PARASITIZED_PIGLIN_BRUTE = registered("parasitized_piglin_brute");
    public static final DeferredHolder<EntityType<?>, EntityType<?>> PARASITIZED_ZOMBIFIED_PIGLIN = registered("parasitized_zombified_piglin");
    public static final DeferredHolder<EntityType<?>, EntityType<?>> PARASITIZED_WITHER_SKELETON = registered("parasitized_wither_skeleton");
    public static final DeferredHolder<EntityType<?>, EntityType<?>> PARASITIZED_HOGLIN = registered("parasitized_hoglin");
    public static final DeferredHolder<EntityType<?>, EntityType<?>> PARASITIZED_ZOGLIN = registered("parasitized_zoglin");
    public static final DeferredHolder<EntityType<?>, EntityType<?>> PARASITIZED_STRIDER = registered("parasitized_strider");

    /** A holder for an entity type registered under this id by another registry class. */
    private static <T extends EntityType<?>> DeferredHolder<EntityType<?>, T> registered(String id) {
        // Builds a lookup reference only and queues nothing on ENTITY_TYPES. T is inferred from
        // the field being assigned, with no runtime check against what is actually registered
        // under the id.
        return DeferredHolder.create(Registries.f_256939_, OvergrownVegetation.id(id));
    }

    /**
     * Attributes of the living types declared in this class (the first four are in ModEvents).
     */
    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // HIVE_NODE, BLIGHT_FERN, FALCIMNES and ARBORA are not handled here, and neither are the
        // MISC helpers or the types held through registered(). Every get() below resolves its
        // holder, which relies on the entity types already being registered when this event fires.
        event.put(OVERGROWN_SHIELDER.get(), OvergrownShielderEntity.createAttributes().m_22265_());
        event.put(SPOROPHYLL.get(), SporophyllEntity.createAttributes().m_22265_());
        event.put(SCUTIMNES.get(), ScutimnesEntity.createAttributes().m_22265_());
        event.put(ARBORA_QUEEN.get(), ArboraQueenEntity.createAttributes().m_22265_());
        event.put(NEST_CORE.get(), NestCoreEntity.createAttributes().m_22265_());
        event.put(OVERGROWN_NEXUS.get(), OvergrownNexusEntity.createAttributes().m_22265_());
        event.put(HIVE_VINE.get(), HiveVineEntity.createAttributes().m_22265_());
        // Reuses BlightFernEntity's attribute set, so changing the fern's attributes changes the
        // water grass as well.
        event.put(BLIGHT_WATER_GRASS.get(), BlightFernEntity.createAttributes().m_22265_());
        // TITANICA_HITBOX, the titanica's part entity, gets no entry in this method.
        event.put(DORGA_ARCHELAUS_TITANICA.get(), DorgaArchelausTitanicaEntity.createAttributes().m_22265_());
        event.put(PARASITIZED_GHAST.get(), ParasitizedGhast.createAttributes().m_22265_());
        event.put(PARASITIZED_BLAZE.get(), ParasitizedBlaze.createAttributes().m_22265_());
        event.put(BATHYMNES.get(), BathymnesEntity.createAttributes().m_22265_());
        event.put(EREBOMNES.get(), ErebomnesEntity.createAttributes().m_22265_());
        event.put(VORAMNES.get(), VoramnesEntity.createAttributes().m_22265_());
        event.put(FODIMNES.get(), FodimnesEntity.createAttributes().m_22265_());
        event.put(MEGARACHNE.get(), MegarachneEntity.createAttributes().m_22265_());
        event.put(ORTHACANTHUS.get(), OrthacanthusEntity.createAttributes().m_22265_());
        event.put(RHIZODUS.get(), RhizodusEntity.createAttributes().m_22265_());
        event.put(XENACANTHUS.get(), XenacanthusEntity.createAttributes().m_22265_());
        event.put(LITHOPLEURA.get(), LithopleuraEntity.createAttributes().m_22265_());
        event.put(SPELAEOPLEURA.get(), SpelaeopleuraEntity.createAttributes().m_22265_());
    }

    /**
     * Call once with the mod event bus during mod setup. Entries added to ENTITY_TYPES by other
     * classes are covered only if those classes, for example through their init() methods, have
     * been loaded by the time the registry's registration pass runs.
     */
    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
    }

    /**
     * Never instantiated; only the static members are used.
     */
    private ModEntities() {}
}
