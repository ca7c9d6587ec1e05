/*
 * Registers one group of mod content: a corpse block and item for each G1Species, a parasitized
 * monster type and spawn egg for each species, and developed, rooted and nursery variants built
 * from their own enums. It also registers skill projectiles and effects, two more blocks, a
 * particle, and a standalone guardian with its egg. All of these go into shared deferred
 * registries from static field initializers and static blocks, so initializing the class runs
 * every registration once, in textual order. The per-species maps (ENTITIES, ATTRIBUTES, EGG_BASE
 * and the per-variant holder and egg maps) are filled during that pass. They are read later by the
 * lookup methods, by acceptEggs and by the attribute-creation handler. Entity sizes and attributes
 * pass through MobStats, keyed by each type's id.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.block.CorruptedCorpseBlockEntity;
import com.veltera.overgrownvegetation.block.CorruptedEggBlock;
import com.veltera.overgrownvegetation.block.GeoCorruptedCorpseBlock;
import com.veltera.overgrownvegetation.block.RootsilkWebBlock;
import com.veltera.overgrownvegetation.corpse.G1Species;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.director.G1Fate;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.NurseryParasitized;
import com.veltera.overgrownvegetation.entity.ParasitizedBabyZombie;
import com.veltera.overgrownvegetation.entity.ParasitizedChicken;
import com.veltera.overgrownvegetation.entity.ParasitizedCow;
import com.veltera.overgrownvegetation.entity.ParasitizedCreeper;
import com.veltera.overgrownvegetation.entity.ParasitizedEnderman;
import com.veltera.overgrownvegetation.entity.ParasitizedIronGolem;
import com.veltera.overgrownvegetation.entity.ParasitizedPig;
import com.veltera.overgrownvegetation.entity.ParasitizedSheep;
import com.veltera.overgrownvegetation.entity.ParasitizedSkeleton;
import com.veltera.overgrownvegetation.entity.ParasitizedSpider;
import com.veltera.overgrownvegetation.entity.ParasitizedVillager;
import com.veltera.overgrownvegetation.entity.ParasitizedWarden;
import com.veltera.overgrownvegetation.entity.ParasitizedZombie;
import com.veltera.overgrownvegetation.entity.RootGuardian;
import com.veltera.overgrownvegetation.entity.RootedParasitized;
import com.veltera.overgrownvegetation.entity.g1.G1Developed;
import com.veltera.overgrownvegetation.entity.g1.G1Nursery;
import com.veltera.overgrownvegetation.entity.g1.G1Rooted;
import com.veltera.overgrownvegetation.entity.g1.skill.G1MilkPuddle;
import com.veltera.overgrownvegetation.entity.g1.skill.G1RootSpike;
import com.veltera.overgrownvegetation.entity.g1.skill.G1RootsilkBolt;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SeedPod;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeBolt;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeCloud;
import com.veltera.overgrownvegetation.entity.g1.skill.G1SporeLump;
import com.veltera.overgrownvegetation.item.GeoCorpseBlockItem;
import com.veltera.overgrownvegetation.port.entity.OvEntityType;
import com.veltera.overgrownvegetation.port.registries.DeferredBlock;
import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredItem;
import com.veltera.overgrownvegetation.port.registries.DeferredSpawnEggItem;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Contenidos de G1: cadáveres, gemelos parasitados, desarrollados, enraizados,
 * guardería, proyectiles, bloques, partículas y spawn eggs, registrados sobre
 * los registros compartidos de {@link ModBlocks}, {@link ModBlockEntities},
 * {@link ModEntities}, {@link ModItems} y {@link ModParticles}.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModG1 {

    /**
     * No instances are made; the class exists only for its static registration, which runs on
     * first use of the class, such as the empty init() call.
     */
    private ModG1() {
    }

    /** Toca la clase para que se ejecute su registro estático. */
    public static void init() {
    }

    /** Propiedades de los bloques {@code *_corpse}, todas iguales. */
    private static BlockBehaviour.Properties corpseProperties() {
        // Called once per corpse block by the static loop below, so changing a value here changes
        // the corpse of every species.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283889_)
                .m_60913_(1.2F, 3.0F)
                .m_60918_(SoundType.f_154669_)
                .m_60955_().m_278166_(PushReaction.BLOCK);
    }

    // === Cadáveres Geo (1 bloque por especie) =========================================

    private static final Map<G1Species, DeferredBlock<Block>> CORPSES =
            new EnumMap<>(G1Species.class);

    static {
        // Walks the species enum in declaration order and registers a block and an item for each
        // value; an asset name "x" yields the id "x_corpse" for both.
        for (G1Species s : G1Species.values()) {
            // The block holder is put into CORPSES within the same iteration, before the item's
            // factory can run, because that factory looks the block up again by species.
            CORPSES.put(s, ModBlocks.BLOCKS.registerBlock(s.assetName() + "_corpse",
                    GeoCorruptedCorpseBlock::new, corpseProperties()));
            // Its item, under the same id, places the corpse block.
            ModItems.ITEMS.registerItem(s.assetName() + "_corpse", p -> new GeoCorpseBlockItem(CORPSES.get(s).get(), p));
        }
    }

    // === BlockEntity compartida de los cadáveres ======================================
    // 1 BlockEntity validada por TODOS los bloques corpse.
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CorruptedCorpseBlockEntity>>
            CORRUPTED_CORPSE = ModBlockEntities.BLOCK_ENTITY_TYPES.register("overgrown_corpse",
                    () -> BlockEntityType.Builder.m_155273_(CorruptedCorpseBlockEntity::new,
                            java.util.stream.Stream.concat(CORPSES.values().stream(), ModBlocks.NETHER_CORPSES.stream())
                                    .map(DeferredHolder::get).toArray(Block[]::new)).m_58966_(null));

    /** Cadáver de {@code s}. */
    public static DeferredBlock<Block> corpse(G1Species s) {
        // Returns the holder stored by the loop above. The same map's values, joined with
        // ModBlocks.NETHER_CORPSES, make up the valid-block list of the shared corpse block entity
        // type, and that list is read only when the type's supplier runs.
        return CORPSES.get(s);
    }

    // === Gemelos parasitados =========================================================

    private static final Map<G1Species, Supplier<EntityType<? extends AbstractParasitizedMonster>>>
            ENTITIES = new EnumMap<>(G1Species.class);

    /**
     * Atributos por especie; se aplican sobre ellos los valores de
     * {@link MobStats#apply} al crear los atributos.
     */
    private static final Map<G1Species, Supplier<net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder>>
            ATTRIBUTES = new EnumMap<>(G1Species.class);

    /**
     * Each entity() call registers the type and also records the species in ENTITIES and
     * ATTRIBUTES, so these fields must stay below the declarations of those two maps; the sizes
     * given here are defaults passed to MobStats.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedZombie>> PARASITIZED_ZOMBIE =
            entity(G1Species.ZOMBIE, ParasitizedZombie::new, 0.6F, 1.95F, ParasitizedZombie::createAttributes);
    /**
     * The baby zombie's defaults are exactly half the zombie's: 0.3 by 0.975 against 0.6 by 1.95.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedBabyZombie>> PARASITIZED_BABY_ZOMBIE =
            entity(G1Species.BABY_ZOMBIE, ParasitizedBabyZombie::new, 0.3F, 0.975F, ParasitizedBabyZombie::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedVillager>> PARASITIZED_VILLAGER =
            entity(G1Species.VILLAGER, ParasitizedVillager::new, 0.6F, 1.95F, ParasitizedVillager::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedCow>> PARASITIZED_COW =
            entity(G1Species.COW, ParasitizedCow::new, 0.9F, 1.4F, ParasitizedCow::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedPig>> PARASITIZED_PIG =
            entity(G1Species.PIG, ParasitizedPig::new, 0.9F, 0.9F, ParasitizedPig::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedSheep>> PARASITIZED_SHEEP =
            entity(G1Species.SHEEP, ParasitizedSheep::new, 0.9F, 1.3F, ParasitizedSheep::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedChicken>> PARASITIZED_CHICKEN =
            entity(G1Species.CHICKEN, ParasitizedChicken::new, 0.4F, 0.7F, ParasitizedChicken::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedCreeper>> PARASITIZED_CREEPER =
            entity(G1Species.CREEPER, ParasitizedCreeper::new, 0.6F, 1.7F, ParasitizedCreeper::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedSkeleton>> PARASITIZED_SKELETON =
            entity(G1Species.SKELETON, ParasitizedSkeleton::new, 0.6F, 1.99F, ParasitizedSkeleton::createAttributes);
    /**
     * The spider is the only species here that is wider than it is tall, at 1.4 wide by 0.9 high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedSpider>> PARASITIZED_SPIDER =
            entity(G1Species.SPIDER, ParasitizedSpider::new, 1.4F, 0.9F, ParasitizedSpider::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedEnderman>> PARASITIZED_ENDERMAN =
            entity(G1Species.ENDERMAN, ParasitizedEnderman::new, 0.6F, 2.9F, ParasitizedEnderman::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedIronGolem>> PARASITIZED_IRON_GOLEM =
            entity(G1Species.IRON_GOLEM, ParasitizedIronGolem::new, 1.4F, 2.7F, ParasitizedIronGolem::createAttributes);
    public static final DeferredHolder<EntityType<?>, EntityType<ParasitizedWarden>> PARASITIZED_WARDEN =
            entity(G1Species.WARDEN, ParasitizedWarden::new, 0.9F, 2.9F, ParasitizedWarden::createAttributes);

    /**
     * Shared helper for the PARASITIZED_* constants; it registers one MONSTER type per species and
     * records the lookups that the egg block and the attribute handler depend on.
     */
    private static <T extends AbstractParasitizedMonster> DeferredHolder<EntityType<?>, EntityType<T>> entity(
            G1Species s, net.minecraft.world.entity.EntityType.EntityFactory<T> factory, float w, float h,
            Supplier<net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder> attrs) {
        // 1 entity-type por especie; tamaño y escala de spawn ajustables vía MobStats
        // con la llave entityId.
        String key = s.entityId();
        // The builder lambda runs only when the registry resolves the entry, so MobStats is
        // queried for width, height and spawn scale at that time, with the species entity id as
        // key and w and h passed along with it.
        DeferredHolder<EntityType<?>, EntityType<T>> holder =
                ModEntities.ENTITY_TYPES.register(key, () -> OvEntityType.Builder.of(factory, MobCategory.MONSTER)
                        .sized(MobStats.width(key, w), MobStats.height(key, h))
                        .spawnDimensionsScale(MobStats.spawnScale(key))
                        .clientTrackingRange(8).build(key));
        // Stores a method reference rather than the resolved type, so the map can be filled at
        // class load and the type is fetched only when the supplier is invoked.
        ENTITIES.put(s, holder::get);
        // The attribute supplier is kept unevaluated; the attribute-creation handler calls it when
        // the event fires.
        ATTRIBUTES.put(s, attrs);
        // Callers keep this typed holder in a public constant, while the maps hold the same entry
        // under a wider type for lookup by species.
        return holder;
    }

    /** Tipo de entidad parasitada de {@code s}. */
    public static java.util.function.Supplier<EntityType<? extends AbstractParasitizedMonster>> entity(
            G1Species s) {
        // Returns the supplier stored by the private overload; the entity type itself is resolved
        // only when get() is called on it.
        return ENTITIES.get(s);
    }

    // === Spawn eggs ===================================================================

    /** Color de las manchas de los huevos de los parasitados. */
    private static final int EGG_SPOTS = 0x7B2D8C;
    /**
     * Color base del huevo de cada especie; los desarrollados, enraizados y la
     * guardería toman de aquí el color base de su especie.
     */
    private static final Map<G1Species, Integer> EGG_BASE = new EnumMap<>(G1Species.class);

    /**
     * Filled by egg(); acceptEggs walks its values in species ordinal order, since an EnumMap
     * iterates its keys that way.
     */
    private static final Map<G1Species,
            DeferredItem<DeferredSpawnEggItem>> EGGS =
            new EnumMap<>(G1Species.class);

    /**
     * Records the base colour before registering the egg, because the developed, rooted and
     * nursery loops further down read EGG_BASE by species.
     */
    private static void egg(G1Species s,
            DeferredHolder<EntityType<?>, ? extends EntityType<? extends AbstractParasitizedMonster>> type,
            int base) {
        // The base colour is stored even if a later call overwrites it, so the last egg() call for
        // a species wins.
        EGG_BASE.put(s, base);
        // The id is the species entity id plus "_spawn_egg", and every species egg pairs its own
        // base colour with EGG_SPOTS.
        EGGS.put(s, ModItems.ITEMS.registerItem(s.entityId() + "_spawn_egg",
                p -> new DeferredSpawnEggItem(type, base, EGG_SPOTS, p)));
    }

    static {
        // This block must run after EGG_BASE and all PARASITIZED_* fields are initialized, which
        // the textual order ensures; zombie and baby zombie share one base colour.
        egg(G1Species.ZOMBIE, PARASITIZED_ZOMBIE, 0x3B6642);
        egg(G1Species.BABY_ZOMBIE, PARASITIZED_BABY_ZOMBIE, 0x3B6642);
        egg(G1Species.VILLAGER, PARASITIZED_VILLAGER, 0x56603A);
        egg(G1Species.COW, PARASITIZED_COW, 0x4A3123);
        egg(G1Species.PIG, PARASITIZED_PIG, 0xF0A5A5);
        egg(G1Species.SHEEP, PARASITIZED_SHEEP, 0xE6E6E6);
        egg(G1Species.CHICKEN, PARASITIZED_CHICKEN, 0x9A9A86);
        egg(G1Species.CREEPER, PARASITIZED_CREEPER, 0x0DA70B);
        egg(G1Species.SKELETON, PARASITIZED_SKELETON, 0xA9A99A);
        egg(G1Species.SPIDER, PARASITIZED_SPIDER, 0x342D27);
        egg(G1Species.ENDERMAN, PARASITIZED_ENDERMAN, 0x1E2A1C);
        egg(G1Species.IRON_GOLEM, PARASITIZED_IRON_GOLEM, 0x8A8A7E);
        // A species missing from this list would have no EGG_BASE entry, and its variant eggs
        // would then take the zombie colour through the getOrDefault fallback below.
        egg(G1Species.WARDEN, PARASITIZED_WARDEN, 0x0F2A2E);
    }

    /**
     * Versiones DESARROLLADAS. Se registran a partir de {@link G1Developed}
     * (1 tipo de entidad + 1 spawn egg por valor).
     */
    private static final Map<G1Developed, DeferredHolder<EntityType<?>, EntityType<DevelopedParasitized>>>
            DEVELOPED = new EnumMap<>(G1Developed.class);
    /** Spawn eggs de los desarrollados (color base de su especie). */
    private static final Map<G1Developed,
            DeferredItem<DeferredSpawnEggItem>> DEVELOPED_EGGS =
            new EnumMap<>(G1Developed.class);
    /** Manchas de los huevos de los desarrollados. */
    private static final int DEV_SPOTS = 0x2F5A1E;

    static {
        // Registers one entity type and one spawn egg for each G1Developed value; the size comes
        // from the value's width and height fields, passed to MobStats under its id.
        for (G1Developed d : G1Developed.values()) {
            // The id serves as the registry key, the MobStats key and the prefix of the egg id.
            String k = d.id();
            // var keeps the holder's full generic type, so the same object can go into DEVELOPED
            // and into the egg factory.
            var holder = ModEntities.ENTITY_TYPES.register(k, () -> OvEntityType.Builder.of(
                            DevelopedParasitized::new, MobCategory.MONSTER)
                    .sized(MobStats.width(k, d.width), MobStats.height(k, d.height))
                    .spawnDimensionsScale(MobStats.spawnScale(k))
                    .clientTrackingRange(8).build(k));
            // Stored for developed(d) and for the attribute handler, which builds this type's
            // attributes from DevelopedParasitized.attributes(d).
            DEVELOPED.put(d, holder);
            // Color base del spawn egg = el de su especie; si falta, el del zombi.
            int base = EGG_BASE.getOrDefault(d.base(), 0x3B6642);
            // For example, a developed value whose base species is COW gets the base colour
            // 0x4A3123 with DEV_SPOTS as the second colour.
            DEVELOPED_EGGS.put(d, ModItems.ITEMS.registerItem(k + "_spawn_egg",
                    p -> new DeferredSpawnEggItem(holder, base, DEV_SPOTS, p)));
        }
    }

    // === Proyectiles y efectos de habilidades ========================================

    public static final DeferredHolder<EntityType<?>, EntityType<G1SporeCloud>> SPORE_CLOUD =
            ModEntities.ENTITY_TYPES.register("g1_spore_cloud", () -> OvEntityType.Builder.of(
                            G1SporeCloud::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).noSummon().fireImmune()
                    .clientTrackingRange(8).updateInterval(20).build("g1_spore_cloud"));

    /**
     * The type argument of of() is given explicitly here; the lump is the smallest of these
     * effects, at 0.25 by 0.25, with update interval 10 against the cloud's 20.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<G1SporeLump>> SPORE_LUMP =
            ModEntities.ENTITY_TYPES.register("g1_spore_lump", () -> OvEntityType.Builder.<G1SporeLump>of(
                            G1SporeLump::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).noSummon()
                    .clientTrackingRange(4).updateInterval(10).build("g1_spore_lump"));

    /**
     * The puddle is wide and flat, at 2.4 by 0.1, and like the cloud it is marked noSummon and
     * fire immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<G1MilkPuddle>> MILK_PUDDLE =
            ModEntities.ENTITY_TYPES.register("g1_milk_puddle", () -> OvEntityType.Builder.of(
                            G1MilkPuddle::new, MobCategory.MISC)
                    .sized(2.4F, 0.1F).noSummon().fireImmune()
                    .clientTrackingRange(6).updateInterval(20).build("g1_milk_puddle"));

    /** Bloque del Huevo Corrompido. */
    public static final DeferredBlock<CorruptedEggBlock> CORRUPTED_EGG =
            ModBlocks.BLOCKS.registerBlock("corrupted_egg", CorruptedEggBlock::new,
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283856_)
                            .m_60978_(0.5F).m_60918_(SoundType.f_222466_)
                            .m_60955_().m_222994_()
                            .m_278166_(PushReaction.DESTROY));

    // ── Partículas (Fluff) ───────────────
    public static final DeferredHolder<net.minecraft.core.particles.ParticleType<?>,
            net.minecraft.core.particles.SimpleParticleType> FLUFF =
            ModParticles.PARTICLE_TYPES.register("g1_fluff",
                    () -> new net.minecraft.core.particles.SimpleParticleType(false));

    /** Añade a la pestaña todos los spawn eggs de G1. */
    public static void acceptEggs(net.minecraft.world.item.CreativeModeTab.Output output) {
        // Tab order is species eggs in enum order, then developed eggs, rooted eggs, the guardian
        // egg and, last, nursery eggs.
        for (var e : EGGS.values()) {
            output.m_246326_(e.get());
        }
        for (var e : DEVELOPED_EGGS.values()) {
            output.m_246326_(e.get());
        }
        // ROOTED_EGGS and the maps after it are declared further down; a method body may read them
        // because it runs only after class initialization has filled them.
        for (var e : ROOTED_EGGS.values()) {
            output.m_246326_(e.get());
        }
        // The guardian egg is a single field rather than a map, so it is added on its own between
        // the rooted and nursery loops.
        output.m_246326_(ROOT_GUARDIAN_EGG.get());
        for (var e : NURSERY_EGGS.values()) {
            output.m_246326_(e.get());
        }
    }

    /** Holder del tipo de entidad de un desarrollado. */
    public static DeferredHolder<EntityType<?>, EntityType<DevelopedParasitized>> developed(G1Developed d) {
        // Present for every G1Developed value, since the static loop registers each one.
        return DEVELOPED.get(d);
    }

    /**
     * Unlike the cloud, lump, puddle and the two bolts, the seed pod is not marked noSummon.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<G1SeedPod>> SEED_POD =
            ModEntities.ENTITY_TYPES.register("g1_seed_pod", () -> OvEntityType.Builder.of(
                            G1SeedPod::new, MobCategory.MISC)
                    .sized(0.4F, 0.45F).clientTrackingRange(6).updateInterval(10)
                    .build("g1_seed_pod"));

    /**
     * This bolt has the longest client tracking range of the skill entities, 10, with update
     * interval 10.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<G1SporeBolt>> SPORE_BOLT =
            ModEntities.ENTITY_TYPES.register("g1_spore_bolt", () -> OvEntityType.Builder.<G1SporeBolt>of(
                            G1SporeBolt::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F).noSummon().clientTrackingRange(10).updateInterval(10)
                    .build("g1_spore_bolt"));

    // ── Rootsilk Web: bloque + su item con el mismo id ──
    public static final DeferredBlock<RootsilkWebBlock> ROOTSILK_WEB =
            ModBlocks.BLOCKS.registerBlock("rootsilk_web", RootsilkWebBlock::new,
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283915_)
                            .m_60978_(4.0F)
                            .m_60918_(SoundType.f_154673_)
                            .m_280606_()
                            .m_60910_()
                            .m_60955_()
                            .m_278166_(PushReaction.DESTROY));
    /**
     * The block item shares the web's id and is built from the block holder, so it must be
     * declared after ROOTSILK_WEB.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ROOTSILK_WEB_ITEM =
            ModItems.ITEMS.registerSimpleBlockItem(ROOTSILK_WEB);
    /**
     * Update interval 5 is the shortest among the entities registered in this class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<G1RootsilkBolt>> ROOTSILK_BOLT =
            ModEntities.ENTITY_TYPES.register("g1_rootsilk_bolt", () -> OvEntityType.Builder.<G1RootsilkBolt>of(
                            G1RootsilkBolt::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F).noSummon().clientTrackingRange(6).updateInterval(5)
                    .build("g1_rootsilk_bolt"));

    /** Pincho de raíz; {@code noSave}: no se guarda con el chunk. */
    public static final DeferredHolder<EntityType<?>, EntityType<G1RootSpike>> ROOT_SPIKE =
            ModEntities.ENTITY_TYPES.register("g1_root_spike", () -> OvEntityType.Builder.of(
                            G1RootSpike::new, MobCategory.MISC)
                    .sized(0.4F, 1.4F).noSave().fireImmune()
                    .clientTrackingRange(6).updateInterval(20).build("g1_root_spike"));

    // ── Parasitados ENRAIZADOS ─────────────────────
    private static final Map<G1Rooted,
            DeferredHolder<EntityType<?>, EntityType<RootedParasitized>>> ROOTED =
            new EnumMap<>(G1Rooted.class);
    /** Spawn eggs de los enraizados (color base de su especie). */
    private static final Map<G1Rooted,
            DeferredItem<DeferredSpawnEggItem>> ROOTED_EGGS =
            new EnumMap<>(G1Rooted.class);
    /**
     * Second colour of the rooted eggs, paired with each base species' colour from EGG_BASE.
     */
    private static final int ROOTED_SPOTS = 0x5A4126;
    static {
        // Same pattern as the developed loop, but rooted types use client tracking range 10 and
        // take no spawn scale from MobStats.
        for (G1Rooted r : G1Rooted.values()) {
            // The id is used as the registry key, the MobStats key and the prefix of the egg id.
            String k = r.id();
            var holder = ModEntities.ENTITY_TYPES.register(k, () -> OvEntityType.Builder.of(
                            RootedParasitized::new, MobCategory.MONSTER)
                    .sized(MobStats.width(k, r.width), MobStats.height(k, r.height))
                    .clientTrackingRange(10).build(k));
            ROOTED.put(r, holder);
            // Spawn egg: color base de su especie.
            int rBase = EGG_BASE.getOrDefault(r.base(), 0x3B6642);
            ROOTED_EGGS.put(r, ModItems.ITEMS.registerItem(k + "_spawn_egg",
                    p -> new DeferredSpawnEggItem(holder, rBase, ROOTED_SPOTS, p)));
            // Also passes the holder to G1Fate under the value's base species, during the same
            // static pass.
            G1Fate.registerRooted(r.base(), holder);
        }
    }
    /** Holder del tipo de entidad de un enraizado. */
    public static DeferredHolder<EntityType<?>, EntityType<RootedParasitized>> rooted(G1Rooted r) {
        // Present for every G1Rooted value, since the static loop registers each one.
        return ROOTED.get(r);
    }

    /**
     * Holders for the nursery types; read by nursery() and by the attribute handler.
     */
    private static final Map<G1Nursery,
            DeferredHolder<EntityType<?>, EntityType<NurseryParasitized>>> NURSERY =
            new EnumMap<>(G1Nursery.class);
    /** Spawn eggs de la guardería (color base de su especie). */
    private static final Map<G1Nursery,
            DeferredItem<DeferredSpawnEggItem>> NURSERY_EGGS =
            new EnumMap<>(G1Nursery.class);
    private static final int NURSERY_SPOTS = 0xBCC100;
    static {
        // Mirrors the developed loop, including the zombie fallback colour, and, like the rooted
        // loop, passes each holder to G1Fate under its base species.
        for (G1Nursery ny : G1Nursery.values()) {
            String k = ny.id();
            var holder = ModEntities.ENTITY_TYPES.register(k, () -> OvEntityType.Builder.of(
                            NurseryParasitized::new, MobCategory.MONSTER)
                    .sized(MobStats.width(k, ny.width), MobStats.height(k, ny.height))
                    .clientTrackingRange(8).build(k));
            NURSERY.put(ny, holder);
            // For example, a nursery value whose base species is SHEEP gets the base colour
            // 0xE6E6E6 with NURSERY_SPOTS.
            int nBase = EGG_BASE.getOrDefault(ny.base(), 0x3B6642);
            NURSERY_EGGS.put(ny, ModItems.ITEMS.registerItem(k + "_spawn_egg",
                    p -> new DeferredSpawnEggItem(holder, nBase, NURSERY_SPOTS, p)));
            G1Fate.registerNursery(ny.base(), holder);
        }
    }
    /**
     * Returns the holder registered for ny by the loop above.
     */
    public static DeferredHolder<EntityType<?>, EntityType<NurseryParasitized>> nursery(G1Nursery ny) {
        return NURSERY.get(ny);
    }

    // ── Root Guardian ──
    public static final DeferredHolder<EntityType<?>, EntityType<RootGuardian>> ROOT_GUARDIAN =
            ModEntities.ENTITY_TYPES.register("root_guardian", () -> OvEntityType.Builder.of(
                            RootGuardian::new, MobCategory.MONSTER)
                    .sized(MobStats.width("root_guardian", 1.3F),
                            MobStats.height("root_guardian", 1.9F))
                    .clientTrackingRange(8).build("root_guardian"));
    /**
     * Its colours are fixed literals rather than an EGG_BASE entry; in this class the egg is
     * reached only through acceptEggs.
     */
    private static final DeferredItem<DeferredSpawnEggItem> ROOT_GUARDIAN_EGG =
            ModItems.ITEMS.registerItem("root_guardian_spawn_egg",
                    p -> new DeferredSpawnEggItem(
                            ROOT_GUARDIAN, 0x4A3A22, 0x7BA43A, p));

    /** Crea los atributos de todas las entidades de G1, ajustados por {@link MobStats#apply}. */
    @SubscribeEvent
    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // Runs on the mod event bus through the class annotation. Each species' stored supplier
        // builds a fresh attribute builder, MobStats adjusts it under the species entity id, and
        // the result is put for the type resolved from ENTITIES.
        for (G1Species s : G1Species.values()) {
            event.put(ENTITIES.get(s).get(),
                    MobStats.apply(ATTRIBUTES.get(s).get(), s.entityId()).m_22265_());
        }
        // Developed, rooted and nursery builders come from static attributes methods that take the
        // enum value, and MobStats keys them by that value's id.
        for (G1Developed d : G1Developed.values()) {
            event.put(DEVELOPED.get(d).get(),
                    MobStats.apply(DevelopedParasitized.attributes(d), d.id()).m_22265_());
        }
        for (G1Rooted r : G1Rooted.values()) {
            event.put(ROOTED.get(r).get(),
                    MobStats.apply(RootedParasitized.attributes(r), r.id()).m_22265_());
        }
        // The guardian uses the literal key "root_guardian", the same key its size lookup in
        // MobStats uses.
        event.put(ROOT_GUARDIAN.get(), MobStats.apply(RootGuardian.attributes(), "root_guardian").m_22265_());
        // The MISC skill entities registered above get no entry here; only the monster types are
        // given attributes.
        for (G1Nursery ny : G1Nursery.values()) {
            event.put(NURSERY.get(ny).get(),
                    MobStats.apply(NurseryParasitized.attributes(ny), ny.id()).m_22265_());
        }
    }
}
